/*
 * Runs the script through Engine.run against a PayablesServer on free loopback ports, then checks
 * what the engine printed and what the server recorded. The @BeforeAll method starts one shared
 * server and runs two iterations over a two-row databank, clerk then manager. Most tests only read
 * that shared output and the server's lists. The last three tests each build their own server and
 * folder to try a wrong password, a fixed ViewState and a stopped server. In each case data must
 * fill the folder before run, because the engine reads the databank and the post bodies from it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import engine.Engine;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import payables.PayablesServer;

/**
 * Runs script through the engine's start against the Payables stand-in started here.
 */
class CreateInvoiceScriptTest {
	private static final Path RESOURCES = Path.of("src/main/resources");
	/**
	 * User name and password columns of a databank row; both pairs match accounts the server
	 * accepts.
	 */
	private static final String CLERK = "AP.CLERK,Ledger#2026";
	private static final String MANAGER = "AP.MANAGER,Payables#77";

	private static PayablesServer server;
	private static String output;

	@BeforeAll
	static void runTwoIterations(@TempDir Path folder) throws Exception {
		// Port 0 lets the system pick free ports; applicationPort() later reads the one actually
		// bound.
		server = new PayablesServer(0, 0);
		// Expects no failures; run asserts this before returning the log.
		output = run(2, data(folder, server, CLERK, MANAGER), 0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The shipped resource files and a databank whose rows point at the server. */
	private static Path data(Path folder, PayablesServer server, String... rows) throws Exception {
		StringBuilder databank = new StringBuilder("UrlContextRoot,UserName,Password\n");
		for (String row : rows) {
			databank.append("http://localhost:").append(server.applicationPort()).append(',').append(row).append('\n');
		}
		// The engine looks a databank up as NAME.csv in this same folder.
		Files.writeString(folder.resolve("PayablesCreateInvoiceTxnDataBank.csv"), databank);
		// Resource files are resolved in the same folder as the databank, so they are copied in
		// beside it.
		for (String body : List.of("151.postData.rsc", "679.postData.rsc", "888.postData.rsc")) {
			Files.copy(RESOURCES.resolve(body), folder.resolve(body));
		}
		return folder;
	}

	private static String run(int iterations, Path folder, int expectedFailures) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int failed = Engine.run(iterations, folder, new PrintStream(out, true, StandardCharsets.UTF_8));
		String printed = out.toString(StandardCharsets.UTF_8);
		// The printed log is the assertion message, so a wrong failure count shows what happened.
		assertEquals(expectedFailures, failed, printed);
		return printed;
	}

	@Test
	void everyRequestCarriesTheLanguageAndUserAgentSetInInitialize() {
		// Guards against the loop below passing on an empty list; the list also holds the sign-in
		// server's requests.
		assertTrue(server.requests.size() > 50);
		for (var headers : server.requests) {
			assertEquals("en-US", headers.getFirst("Accept-Language"));
			assertEquals("Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)", headers.getFirst("User-Agent"));
		}
	}

	@Test
	void signInUsesTheDatabankRowsUser() {
		// A step's line is printed only when the step ends, so this shows Sign In completed.
		assertTrue(output.contains("iteration 1 [1] Sign In: "), output);
		assertEquals("AP.CLERK", server.signIns.get(0));
	}

	@Test
	void invoiceWorkbenchOpensWithEverySolveMatched() {
		assertTrue(output.contains("iteration 1 [2] Invoice Workbench: "), output);
		// Any solve without a value prints "matched nothing", in either iteration.
		assertFalse(output.contains("matched nothing"), output);
	}

	@Test
	void createInvoiceSavesWhatTheServerComputedAndTheScriptTyped() {
		String today = LocalDate.now().toString();
		// The whole map is compared, so an extra or missing field fails too; currency and terms
		// come from option positions and amounts are formatted to two decimals.
		assertEquals(Map.ofEntries(Map.entry("user", "AP.CLERK"), Map.entry("number", "test121"), Map.entry("description", "test"),
				Map.entry("business unit", "Harbor Point Services"), Map.entry("supplier", "Granite Network Components"), Map.entry("site", "BOISE"),
				Map.entry("date", today), Map.entry("terms date", today), Map.entry("currency", "USD - US Dollar"), Map.entry("amount", "5.00"),
				Map.entry("terms", "Net 45"), Map.entry("line type", "Item"), Map.entry("line amount", "5.00"), Map.entry("line date", today),
				Map.entry("line company", "21"), Map.entry("line tax classification", "VAT STD 15"), Map.entry("line ship-to location", "H2- Harbor Point Dock"),
				Map.entry("line business category", "Service Purchase")), server.invoices.get(0));
		String query = "pt1:USma:0:MAnt1:0:pm1:r1:1:ap1:r2:0:ic3::_afrLovInternalQueryId";
		// The first post whose event is the supplier search query.
		Map<String, String> search = server.posts.stream().filter(form -> query.equals(form.get("event"))).findFirst().orElseThrow();
		// The server filters on both the supplier and the site field, so the search must send
		// both.
		assertTrue(search.containsKey(query + ":value00") && search.containsKey(query + ":value10"), search.keySet().toString());
	}

	@Test
	void singleSignOffEndsEachSession() {
		// One sign-off per iteration, in databank order.
		assertEquals(List.of("AP.CLERK", "AP.MANAGER"), server.signOffs);
	}

	@Test
	void iterationsTakeTheDatabankRowsInTurn() {
		// The second saved invoice belongs to the second row's user.
		assertEquals("AP.MANAGER", server.invoices.get(1).get("user"));
		assertEquals(2, server.invoices.size());
	}

	@Test
	void aWrongPasswordFailsSignInAndTheNextRowStillPasses(@TempDir Path folder) throws Exception {
		PayablesServer own = new PayablesServer(0, 0);
		try {
			// Three iterations over two rows: 1 takes the wrong password and fails, 2 takes the
			// manager and passes, 3 wraps back to row 1 and fails, giving 2 failures.
			String printed = run(3, data(folder, own, "AP.CLERK,wrong", MANAGER), 2);
			// A wrong password gets the login page again with status 200, so the failure surfaces
			// as a solve that finds nothing.
			assertTrue(printed.contains("iteration 1 failed in [1] Sign In: solve login._afrLoop matched nothing"), printed);
			assertTrue(printed.contains("iteration 2 [4] Single Sign-Off: "), printed);
			assertTrue(printed.contains("iteration 3 failed in [1] Sign In: "), printed);
			// Only the manager ever reached a signed-in session.
			assertEquals(List.of("AP.MANAGER"), own.signIns);
		} finally {
			own.stop();
		}
	}

	@Test
	void aStaleTokenIsRefusedAndFailsTheRun(@TempDir Path folder) throws Exception {
		PayablesServer own = new PayablesServer(0, 0);
		try {
			data(folder, own, CLERK);
			Path body = folder.resolve("151.postData.rsc");
			// Replaces the reference with literal text, so the body carries a ViewState that the
			// fresh session never issued.
			Files.writeString(body, Files.readString(body).replace("{{web.input.javaxfacesViewState,!-866h5nvkq}}", "!-866h5nvkq"));
			String printed = run(1, folder, 1);
			assertTrue(printed.contains("iteration 1 failed in [3] Create Invoice - Invoices - Oracle Applications: POST "), printed);
			assertTrue(printed.contains("answered 400: stale or missing javax.faces.ViewState"), printed);
			// The refusal comes before any save, so nothing is recorded.
			assertTrue(own.invoices.isEmpty());
		} finally {
			own.stop();
		}
	}

	@Test
	void nothingListeningFailsTheFirstRequestOfSignIn(@TempDir Path folder) throws Exception {
		PayablesServer gone = new PayablesServer(0, 0);
		// Stopped before use, so nothing listens on its port and the first request is refused.
		gone.stop();
		String printed = run(1, data(folder, gone, CLERK), 1);
		assertTrue(printed.contains("iteration 1 failed in [1] Sign In: GET http://localhost:" + gone.applicationPort() + "/payables/faces/InvoiceWorkbench failed: connection refused"), printed);
	}
}
