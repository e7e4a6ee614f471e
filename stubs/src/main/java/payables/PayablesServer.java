/*
 * Stand-in for the Payables web application and its sign-in server, written for this project
 * from what script.java sends and solves. One process on the JDK's com.sun.net.httpserver: the
 * application (/payables/...) on one port, 7001 by default, and the sign-in server (/oam/...) on
 * another, 7002 by default, both on localhost. Its accounts and reference data are its own small
 * data below. It issues fresh random tokens per session and refuses (400) a request that carries
 * a stale or missing one, renders every element that the script's solves read from its state,
 * acts on the ADF event that each post names, saves and prints the invoice on the cb33 action,
 * and keeps what happened where a test can read it.
 *
 * Usage: PayablesServer [APP_PORT [SIGN_IN_PORT]]
 */
package payables;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.nodes.Entities;

public final class PayablesServer {
	/**
	 * Two fixed accounts in code check the sign-in here; a real sign-in server checks credentials
	 * against its own user directory.
	 */
	private static final Map<String, String> ACCOUNTS = Map.of("AP.CLERK", "Ledger#2026", "AP.MANAGER", "Payables#77");
	private static final List<String> BUSINESS_UNITS = List.of("Northwind Operations", "Harbor Point Services", "Summit Ledger Group");
	/** Supplier and its sites, in the order the supplier search lists them (row key = position). */
	private static final Map<String, List<String>> SUPPLIERS = new LinkedHashMap<>();
	static {
		SUPPLIERS.put("Acme Office Supply", List.of("DENVER"));
		SUPPLIERS.put("Blue River Logistics", List.of("OMAHA"));
		SUPPLIERS.put("Cedar Paper Mills", List.of("PORTLAND"));
		SUPPLIERS.put("Delta Freight Lines", List.of("MEMPHIS"));
		SUPPLIERS.put("Evergreen Print Works", List.of("TACOMA"));
		SUPPLIERS.put("Falcon Data Systems", List.of("AUSTIN"));
		SUPPLIERS.put("Granite Network Components", List.of("BOISE", "RENO"));
		SUPPLIERS.put("Horizon Facility Care", List.of("TULSA"));
	}
	/** Option value = position. */
	private static final List<String> CURRENCIES = List.of("CAD - Canadian Dollar", "USD - US Dollar", "EUR - Euro", "DEM - Deutsche Mark", "GBP - Pound Sterling", "ISK - Iceland Krona", "JPY - Japanese Yen");
	private static final List<String> PAYMENT_TERMS = List.of("Immediate", "Net 15", "Net 30", "Net 45", "Net 60");
	private static final List<String> LINE_TYPES = List.of("Miscellaneous", "Item", "Freight");
	/** A new line's company, tax classification, ship-to location and business category, by business unit. */
	private static final Map<String, List<String>> LINE_DEFAULTS = Map.of(
			"Northwind Operations", List.of("11", "VAT STD 10", "N1- Northwind Depot", "Purchase Transaction"),
			"Harbor Point Services", List.of("21", "VAT STD 15", "H2- Harbor Point Dock", "Service Purchase"),
			"Summit Ledger Group", List.of("31", "VAT ZERO", "S3- Summit Warehouse", "Purchase Transaction"));

	private static final String FORM = "pt1:_UISform1";
	private static final String SIGN_OUT = "pt1:_UISlg1";
	private static final String CREATE_INVOICE = "pt1:USra:0:RAp1:0:RAtl1";
	private static final String OVERVIEW = "pt1:USma:0:MAnt1:0:pm1:r1:0:AP1";
	/** The invoice edit page and its header fields. */
	private static final String EDIT_PAGE = "pt1:USma:0:MAnt1:0:pm1:r1:1:ap1:";
	private static final String HEADER = EDIT_PAGE + "r2:0:";
	private static final String BUSINESS_UNIT = HEADER + "ic2";
	private static final String SUPPLIER = HEADER + "ic3";
	private static final String SITE = HEADER + "ic4";
	private static final String QUERY = SUPPLIER + "::_afrLovInternalQueryId";
	private static final String DIALOG = SUPPLIER + "::lovDialogId";
	/** The lines table and its one row. */
	private static final String LINES = EDIT_PAGE + "at2:_ATp:";
	private static final String ROW = LINES + "ta2:1:";
	private static final String COMPANY = ROW + "kfp2_LineBalancingSeg1Iterator_Company";

	private static final String SUPPLIER_ATTRIBUTES = " label=\"Supplier\" required=\"true\" autoSubmit=\"true\" popupTitle=\"Search and Select: Supplier\" contentStyle=\"width:70%\" columns=\"25\"";
	private static final String DATE = " converter=\"new TrDateTimeConverter('M/d/yy',null,'11/29/98','DATE')\" _losslessConverter=\"new TrDateTimeConverter('M/d/yyyy',null,'11/29/1998','DATE')\"";
	private static final String CURRENCY = " converter=\"new TrNumberConverter('#,##0.00;-#,##0.00','currency',null,null)\"";
	/** The line's amount (i26), description (i27), quantity (i28) and ledger amount (i37). */
	private static final String LINE_AMOUNT = component("AdfRichInputText", ROW + "i26", " label=\"Amount\" autoSubmit=\"true\" columns=\"15\" maximumLength=\"0\"" + CURRENCY);
	private static final String LINE_DESCRIPTION = component("AdfRichInputText", ROW + "i27", " label=\"Description\" autoSubmit=\"true\" columns=\"15\" maximumLength=\"0\" converter=\"AdfMissingConverter.MISSING_CONVERTER\"");
	private static final String LINE_QUANTITY = component("AdfRichInputText", ROW + "i28", " label=\"Quantity\" autoSubmit=\"true\" columns=\"15\" maximumLength=\"0\" converter=\"new TrNumberConverter('#,##0.###','number',null,null)\"");
	private static final String LINE_LEDGER_AMOUNT = component("AdfRichInputText", ROW + "i37", " label=\"Ledger Amount\" autoSubmit=\"true\" columns=\"30\" maximumLength=\"0\"" + CURRENCY);
	private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("M/d/yy");
	private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("M/d/yyyy");
	private static final Pattern FULL_ID = Pattern.compile("fullId=\"([^\"]+)\"");
	private static final Pattern EVENT_TYPE = Pattern.compile("<k v=\"type\"><s>(\\w+)</s>");
	private static final Pattern SESSION_COOKIE = Pattern.compile("JSESSIONID=([^;]+)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	/** The row key in a returnPopup payload, and the LOV table's selected row in DELTAS. */
	private static final Pattern CHOSEN_ROW = Pattern.compile("<k v=\"value\"><a n=\"\\d+\"><s>(\\d+)</s>");
	private static final Pattern SELECTED_ROW = Pattern.compile("_afrLovInternalTableId=#\\{[^#]*selectedRowKeys=(\\d+)");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** What happened: the users signed in and off, the invoices saved, every request's headers and every post's fields. */
	public final List<String> signIns = Collections.synchronizedList(new ArrayList<>());
	public final List<String> signOffs = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, String>> invoices = Collections.synchronizedList(new ArrayList<>());
	public final List<Headers> requests = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer application;
	private final HttpServer signInServer;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Set<String> signInRequests = new HashSet<>();
	private final Map<String, String> signInTokens = new HashMap<>();

	/** One browser session of the application and the state of its page's components. */
	private static final class Session {
		final String id = token("abcdefghijklmnopqrstuvwxyz0123456789", 24);
		String user;
		String afrLoop;
		String ctrlState;
		String viewState;
		/** Field values by client id, kept across posts. */
		final Map<String, String> fields = new HashMap<>();
		/** The client ids of the components rendered so far. */
		final Set<String> view = new HashSet<>();
		/** The supplier search's result rows: empty until a query runs. */
		List<String> results = List.of();
	}

	public PayablesServer(int applicationPort, int signInPort) throws IOException {
		// Without it the JDK server holds back each response's body until the client acknowledges
		// its headers, about 40 ms per post, which the script's step times would count.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		application = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), applicationPort), 0);
		signInServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), signInPort), 0);
		application.createContext("/", exchange -> serve(exchange, true));
		signInServer.createContext("/", exchange -> serve(exchange, false));
		application.start();
		signInServer.start();
	}

	public static void main(String[] args) throws IOException {
		PayablesServer server = new PayablesServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001, args.length > 1 ? Integer.parseInt(args[1]) : 7002);
		System.out.println("Payables on http://localhost:" + server.applicationPort() + "/payables, sign-in server on http://localhost:" + server.signInPort() + "/oam");
	}

	public int applicationPort() {
		return application.getAddress().getPort();
	}

	public int signInPort() {
		return signInServer.getAddress().getPort();
	}

	public void stop() {
		application.stop(0);
		signInServer.stop(0);
	}

	private void serve(HttpExchange exchange, boolean toApplication) throws IOException {
		try {
			synchronized (this) {
				requests.add(exchange.getRequestHeaders());
				try {
					if (toApplication) {
						application(exchange);
					} else {
						signIn(exchange);
					}
				} catch (RuntimeException e) {
					send(exchange, 400, "text/plain", e.getMessage() == null ? e.toString() : e.getMessage());
				}
			}
		} finally {
			exchange.close();
		}
	}

	private void signIn(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oam/server/obrareq.cgi")) {
			send(exchange, 200, "text/html", loginPage(""));
			return;
		}
		check(path.equals("/oam/server/auth_cred_submit") && exchange.getRequestMethod().equals("POST"), "no such page: " + path);
		Map<String, String> form = form(body(exchange));
		check(signInRequests.remove(form.get("request_id")), "stale or missing request_id");
		String user = form.get("userid");
		if (user == null || !ACCOUNTS.containsKey(user) || !ACCOUNTS.get(user).equals(form.get("password"))) {
			send(exchange, 200, "text/html", loginPage("<p class=\"error\">Wrong user name or password.</p>"));
			return;
		}
		signIns.add(user);
		String token = token("abcdefghijklmnopqrstuvwxyz0123456789", 32);
		signInTokens.put(token, user);
		redirect(exchange, "http://localhost:" + applicationPort() + "/payables/obrar.cgi?token=" + token);
	}

	private String loginPage(String message) {
		String requestId = token("0123456789", 19);
		signInRequests.add(requestId);
		String here = "http://localhost:" + signInPort();
		return "<!DOCTYPE html><html><head><title>Sign In</title></head><body>" + message
				+ "<form name=\"loginForm\" method=\"post\" action=\"/oam/server/auth_cred_submit\">"
				+ "<input type=\"text\" name=\"userid\"><input type=\"password\" name=\"password\">"
				+ hidden("request_id", requestId) + hidden("oam_mt", "false") + hidden("ovm", "false") + hidden("cloud", "false")
				+ hidden("registrationUrl", here + "/oam/pages/register.jsp") + hidden("trackRegistrationUrl", here + "/oam/pages/trackRegistration.jsp")
				+ hidden("buttonAction", "local") + "<input type=\"submit\" value=\"Sign In\">"
				+ "<a href=\"" + here + "/oam/pages/forgotPassword.jsp\">Forgot Password</a></form></body></html>";
	}

	private void application(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (path.equals("/payables/obrar.cgi")) {
			String user = signInTokens.remove(query.get("token"));
			check(user != null, "stale or missing sign-in token");
			Session session = session(exchange, true);
			session.user = user;
			session.ctrlState = ctrlState();
			redirect(exchange, "http://localhost:" + applicationPort() + "/payables/faces/InvoiceWorkbench?_adf.ctrl-state=" + session.ctrlState);
		} else if (!path.equals("/payables/faces/InvoiceWorkbench")) {
			// Any other application path, such as the afr/blank.html the page's iframe loads, gets
			// an empty 200 answer here, where a real application serves the resource itself.
			send(exchange, 200, "application/octet-stream", "");
		} else if (exchange.getRequestMethod().equals("GET")) {
			workbench(exchange, session(exchange, true), query);
		} else {
			Session session = session(exchange, false);
			check(session != null && session.user != null, "no signed-in session");
			check(session.ctrlState.equals(query.get("_adf.ctrl-state")), "stale or missing _adf.ctrl-state");
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String body = body(exchange);
			Map<String, String> form = contentType != null && contentType.startsWith("multipart/form-data") ? multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)) : form(body);
			posts.add(form);
			check(FORM.equals(form.get("org.apache.myfaces.trinidad.faces.FORM")), "no such form");
			check(session.viewState.equals(form.get("javax.faces.ViewState")), "stale or missing javax.faces.ViewState");
			String response = show(session, post(session, form));
			send(exchange, 200, response.startsWith("<?xml") ? "text/xml" : "text/plain", response);
		}
	}

	/**
	 * The first GET shows the page that reloads itself with an _afrLoop value; the reload is sent
	 * to the sign-in server unless it carries the session's ctrl-state, and then shows the
	 * workbench.
	 */
	private void workbench(HttpExchange exchange, Session session, Map<String, String> query) throws IOException {
		if (!query.containsKey("_afrLoop")) {
			session.afrLoop = token("0123456789", 16);
			send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><script>\n"
					+ "function _addParam(query, name, value) { return query + (query ? \"&\" : \"?\") + name + \"=\" + value; }\n"
					+ "var query = location.search;\n"
					+ "  query = _addParam(query, \"_afrLoop\", \"" + session.afrLoop + "\");\n"
					+ "location.replace(location.pathname + query);\n</script></head><body></body></html>");
			return;
		}
		check(query.get("_afrLoop").equals(session.afrLoop), "stale _afrLoop");
		session.afrLoop = null;
		if (session.user == null || !query.containsKey("_adf.ctrl-state")) {
			redirect(exchange, "http://localhost:" + signInPort() + "/oam/server/obrareq.cgi");
			return;
		}
		check(query.get("_adf.ctrl-state").equals(session.ctrlState), "stale _adf.ctrl-state");
		session.ctrlState = ctrlState();
		session.viewState = viewState();
		String components = component("AdfRichRegion", "pt1:USra", "",
				component("AdfRichRegion", "pt1:USra:0:RAp1", " viewId=\"/TasksList/TasksList1\" immediate=\"true\"", component("AdfRichCommandLink", CREATE_INVOICE, " text=\"Create Invoice\"")),
				component("AdfRichRegion", "pt1:USra:0:RAp2", "", component("AdfRichQuery", "pt1:USra:0:RAp2:0:q1", "",
						component("AdfRichInputText", "pt1:USra:0:RAp2:0:q1:value00", " label=\"Invoice Number\" shortDesc=\"\""),
						combobox("pt1:USra:0:RAp2:0:q1:value10", " Supplier or Party"), combobox("pt1:USra:0:RAp2:0:q1:value20", " Supplier Site"))))
				+ overview() + component("AdfRichCommandLink", SIGN_OUT, " text=\"Sign Out\"");
		session.view.clear();
		send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Invoices</title>" + declare(show(session, components)) + "</head><body>"
				+ "<form id=\"" + FORM + "\" name=\"" + FORM + "\" method=\"POST\" action=\"/payables/faces/InvoiceWorkbench?_adf.ctrl-state=" + session.ctrlState + "\">"
				+ hidden("org.apache.myfaces.trinidad.faces.FORM", FORM) + hidden("javax.faces.ViewState", session.viewState)
				+ "<a id=\"" + CREATE_INVOICE + "\" href=\"#\">Create Invoice</a> <a id=\"" + SIGN_OUT + "\" href=\"#\">Sign Out</a></form>"
				+ "<iframe name=\"afr::PushIframe\" src=\"/payables/afr/blank.html\" style=\"display:none\"></iframe></body></html>");
	}

	/**
	 * Applies the posted field values, then acts on the event: the component it names, its
	 * payload in event.<that id>, by type. An event without a payload is not delivered.
	 */
	private String post(Session session, Map<String, String> form) {
		for (Map.Entry<String, String> field : form.entrySet()) {
			String name = field.getKey();
			if (name.equals(BUSINESS_UNIT) || name.equals(SUPPLIER) || name.equals(SITE)) {
				check(field.getValue().equals(value(session, name)), "'" + field.getValue() + "' is not the value chosen for " + name);
			} else if (name.startsWith(EDIT_PAGE)) {
				session.fields.put(name, field.getValue());
			}
		}
		String event = form.get("event");
		check(event != null && session.view.contains(event), "event names no component of the page: " + event);
		String payload = form.get("event." + event);
		if (payload == null) {
			return partial();
		}
		Matcher type = EVENT_TYPE.matcher(payload);
		check(type.find(), "event without a type");
		Map<String, String> fields = session.fields;
		switch (event + " " + type.group(1)) {
			case CREATE_INVOICE + " action":
				fields.clear();
				fields.put(HEADER + "id5", LocalDate.now().format(SHORT_DATE));
				session.results = List.of();
				session.viewState = viewState();
				return "<?xml version=\"1.0\" ?><partial-response><content action=\"/payables/faces/InvoiceWorkbench?Adf-Page-Id=1&amp;_adf.ctrl-state=" + session.ctrlState + "\"><![CDATA["
						+ declare(overview(editPage())) + "<form id=\"" + FORM + "\" name=\"" + FORM + "\">"
						+ hidden("org.apache.myfaces.trinidad.faces.FORM", FORM) + hidden("javax.faces.ViewState", session.viewState) + "<input id=\"pt1:_GSsc::content\" name=\"pt1:_GSsc\" value=\"All\">"
						+ input(HEADER + "id2", "") + input(HEADER + "id5", value(session, HEADER + "id5"))
						+ "<input id=\"" + HEADER + "id5::lcId\" name=\"" + HEADER + "id5::lcId\" value=\"" + LocalDate.now().format(LONG_DATE) + "\">"
						+ select(HEADER + "soc1", CURRENCIES) + select(HEADER + "so3", PAYMENT_TERMS) + "</form>]]></content></partial-response>";
			case BUSINESS_UNIT + " lovInternal":
				return partial(declare(combobox(BUSINESS_UNIT, "Business Unit")) + "<table id=\"" + BUSINESS_UNIT + "::dropdownPopup::dropDownContent\">" + rows(BUSINESS_UNITS) + "</table>");
			case BUSINESS_UNIT + " returnPopup":
				fields.put(BUSINESS_UNIT, BUSINESS_UNITS.get(key(payload, CHOSEN_ROW)));
				return partial(input(BUSINESS_UNIT, fields.get(BUSINESS_UNIT)), declare(header()));
			case SUPPLIER + " launchPopup":
				session.results = List.of();
				return partial(declare(component("AdfRichInputListOfValues", SUPPLIER, SUPPLIER_ATTRIBUTES, component("AdfRichPopup", SUPPLIER + "lovPopupId", "",
						component("AdfRichDialog", DIALOG, " title=\"Search and Select: Supplier\"",
								component("AdfRichQuery", QUERY, " headerText=\"Search\" saveQueryMode=\"hidden\" maxColumns=\"1\" resultComponentId=\"::ic3_afrLovInternalTableId\" disclosed=\"true\"",
										component("AdfRichInputText", QUERY + ":value00", " label=\"Supplier\" shortDesc=\"\""), component("AdfRichInputText", QUERY + ":value10", " label=\"Site\" shortDesc=\"\"")),
								component("AdfRichTable", SUPPLIER + "_afrLovInternalTableId", "")))))
						+ input(QUERY + ":value00", "") + input(QUERY + ":value10", "") + "<table id=\"" + SUPPLIER + "_afrLovInternalTableId\"></table>");
			case QUERY + " query":
				List<String> results = new ArrayList<>();
				SUPPLIERS.forEach((supplier, sites) -> {
					if (supplier.toLowerCase(Locale.ROOT).contains(value(session, QUERY + ":value00").toLowerCase(Locale.ROOT))
							&& String.join(" ", sites).toLowerCase(Locale.ROOT).contains(value(session, QUERY + ":value10").toLowerCase(Locale.ROOT))) {
						results.add(supplier);
					}
				});
				session.results = results;
				return partial("<table id=\"" + SUPPLIER + "_afrLovInternalTableId\">" + rows(results) + "</table>");
			case DIALOG + " dialog":
				int row = key(form.getOrDefault("oracle.adf.view.rich.DELTAS", ""), SELECTED_ROW);
				if (payload.contains("<k v=\"outcome\"><s>ok</s>") && row < session.results.size()) {
					fields.put(SUPPLIER, session.results.get(row));
					fields.put(SITE, SUPPLIERS.get(fields.get(SUPPLIER)).get(0));
				}
				// Fragments: the closed popup, the supplier (1), its sites, the chosen site (3), the header.
				List<String> sites = SUPPLIERS.getOrDefault(value(session, SUPPLIER), List.of());
				return partial("<div id=\"" + SUPPLIER + "lovPopupId\"></div>", input(SUPPLIER, value(session, SUPPLIER)),
						"<table id=\"" + SITE + "::dropdownPopup::dropDownContent\">" + rows(sites) + "</table>", input(SITE, value(session, SITE)), declare(header()));
			case HEADER + "i1 valueChange":
			case HEADER + "i2 valueChange":
			case HEADER + "i4 valueChange":
				return partial(input(event, value(session, event)));
			case HEADER + "i3 autoSubmit":
				fields.put(event, amount(fields.get(event)));
				return partial(input(event, fields.get(event)) + declare(amountField()));
			case LINES + "create action":
				check(LINE_DEFAULTS.containsKey(value(session, BUSINESS_UNIT)), "choose a Business Unit first");
				List<String> defaults = LINE_DEFAULTS.get(fields.get(BUSINESS_UNIT));
				String[] names = {COMPANY, ROW + "ic27", ROW + "ic28", ROW + "ic43"};
				StringBuilder inputs = new StringBuilder();
				for (int i = 0; i < names.length; i++) {
					fields.put(names[i], defaults.get(i));
					inputs.append(input(names[i], defaults.get(i)));
				}
				fields.put(ROW + "id1", LocalDate.now().format(SHORT_DATE));
				// Fragments: the toolbar, the two totals, and the table with the new row (3).
				return partial("<button id=\"" + LINES + "delete\">Delete</button><button id=\"" + LINES + "duplicate\">Duplicate</button>",
						"<span id=\"" + EDIT_PAGE + "itemsTotal\">0.00</span>", "<span id=\"" + EDIT_PAGE + "taxTotal\">0.00</span>",
						declare(component("AdfRichTable", LINES + "ta2", "", row())) + inputs + input(ROW + "id1", fields.get(ROW + "id1")));
			case ROW + "i26 valueChange":
				fields.put(event, amount(fields.get(event)));
				return partial(declare(LINE_AMOUNT + LINE_DESCRIPTION + LINE_QUANTITY + LINE_LEDGER_AMOUNT) + input(event, fields.get(event)),
						"<span id=\"" + EDIT_PAGE + "itemsTotal\">" + fields.get(event) + "</span>" + declare(component("AdfRichSpacer", EDIT_PAGE + "s2", " width=\"4\"")));
			case EDIT_PAGE + "cb33 action":
				save(session);
				return partial(declare(overview()) + "<p>Invoice " + Entities.escape(value(session, HEADER + "i1")) + " saved.</p>");
			case SIGN_OUT + " action":
				sessions.remove(session.id);
				signOffs.add(session.user);
				return "Signed out.";
			default:
				throw new IllegalStateException("unexpected " + type.group(1) + " event on " + event);
		}
	}

	private void save(Session session) {
		Map<String, String> invoice = new LinkedHashMap<>();
		invoice.put("user", session.user);
		invoice.put("number", value(session, HEADER + "i1"));
		invoice.put("description", value(session, HEADER + "i4"));
		invoice.put("business unit", value(session, BUSINESS_UNIT));
		invoice.put("supplier", value(session, SUPPLIER));
		invoice.put("site", value(session, SITE));
		invoice.put("date", LocalDate.parse(value(session, HEADER + "id2"), SHORT_DATE).toString());
		invoice.put("terms date", LocalDate.parse(value(session, HEADER + "id5"), SHORT_DATE).toString());
		invoice.put("currency", CURRENCIES.get(Integer.parseInt(value(session, HEADER + "soc1"))));
		invoice.put("amount", amount(value(session, HEADER + "i3")));
		invoice.put("terms", PAYMENT_TERMS.get(Integer.parseInt(value(session, HEADER + "so3"))));
		invoice.put("line type", LINE_TYPES.get(Integer.parseInt(value(session, ROW + "so12"))));
		invoice.put("line amount", amount(value(session, ROW + "i26")));
		invoice.put("line date", LocalDate.parse(value(session, ROW + "id1"), SHORT_DATE).toString());
		invoice.put("line company", value(session, COMPANY));
		invoice.put("line tax classification", value(session, ROW + "ic27"));
		invoice.put("line ship-to location", value(session, ROW + "ic28"));
		invoice.put("line business category", value(session, ROW + "ic43"));
		invoices.add(invoice);
		// Saving here only appends the invoice to the in-memory list and prints it, whereas a real
		// application keeps invoices in its own storage.
		System.out.println("Invoice saved: " + invoice);
	}

	/** The header region of the invoice: id5 comes before id2, which alone shows required. */
	private static String header() {
		return component("AdfRichRegion", EDIT_PAGE + "r2", "",
				combobox(HEADER + "ic1", "Identifying PO"), combobox(BUSINESS_UNIT, "Business Unit"),
				component("AdfRichInputListOfValues", SUPPLIER, SUPPLIER_ATTRIBUTES), combobox(SITE, "Supplier Site"),
				component("AdfRichInputText", HEADER + "i1", " label=\"Number\" showRequired=\"true\" required=\"true\" autoSubmit=\"true\" columns=\"25\" maximumLength=\"0\""),
				component("AdfRichInputText", HEADER + "i2", " label=\"Invoice Group\" autoSubmit=\"true\" columns=\"25\" maximumLength=\"0\""),
				choice(HEADER + "soc1", "Currency"), amountField(), choice(HEADER + "so1", "Type"),
				component("AdfRichInputText", HEADER + "i4", " label=\"Description\" autoSubmit=\"true\" columns=\"40\" maximumLength=\"0\""),
				component("AdfRichInputDate", HEADER + "id5", " label=\"Terms Date\" required=\"true\" autoSubmit=\"true\" columns=\"18\"" + DATE),
				component("AdfRichInputDate", HEADER + "id2", " label=\"Date\" showRequired=\"true\" required=\"true\" autoSubmit=\"true\" columns=\"18\"" + DATE),
				choice(HEADER + "so3", "Payment Terms"), combobox(HEADER + "ic6", "Legal Entity"));
	}

	private static String amountField() {
		return component("AdfRichInputText", HEADER + "i3", " label=\"Amount\" simple=\"true\" required=\"true\" autoSubmit=\"true\" columns=\"16\" maximumLength=\"0\"" + CURRENCY);
	}

	private static String editPage() {
		return component("AdfRichDeclarativeComponent", EDIT_PAGE.substring(0, EDIT_PAGE.length() - 1), "", header(), component("AdfRichDeclarativeComponent", EDIT_PAGE + "at2", "", component("AdfRichPanelCollection", EDIT_PAGE + "at2:_ATp", "",
				component("AdfRichCommandToolbarButton", LINES + "create", " text=\"Add Row\""), component("AdfRichTable", LINES + "ta2", "")))
				, component("AdfRichCommandToolbarButton", EDIT_PAGE + "cb33", " text=\"Save and Close\""));
	}

	/** The fields of the new line, which sits at row index 1. */
	private static String row() {
		String dff = ROW + "df3_LinePJCDFF1Iterator_";
		return choice(ROW + "so12", "Type") + LINE_AMOUNT + combobox(ROW + "ic21", "Number") + LINE_DESCRIPTION + LINE_QUANTITY
				+ combobox(ROW + "ic24", "UOM") + choice(ROW + "so13", "Distribution Set")
				+ component("AdfRichInputText", ROW + "kf1CS", " shortDesc=\"Distribution Combination\"")
				+ component("AdfRichInputDate", ROW + "id1", " label=\"Accounting Date\" required=\"true\" autoSubmit=\"true\" columns=\"10\"" + DATE)
				+ combobox(COMPANY, "Company") + combobox(ROW + "kfp1_LineAccountSeg1Iterator_Account", "Account") + combobox(ROW + "kfp3_LineCostCtrSeg1Iterator_Department", "Department")
				+ combobox(ROW + "ic27", "Tax Classification") + combobox(ROW + "ic28", "Ship-to Location") + combobox(ROW + "ic43", "Transaction Business Category")
				+ combobox(ROW + "ic45", "Intended Use") + combobox(ROW + "ic44", "Product Fiscal Classification") + combobox(ROW + "ic31", "User-Defined Fiscal Classification")
				+ choice(ROW + "so18", "Product Type") + combobox(ROW + "ic33", "Product Category")
				+ LINE_LEDGER_AMOUNT
				+ component("AdfRichInputText", ROW + "i38", " label=\"Tax Amount\" autoSubmit=\"true\" columns=\"0\" maximumLength=\"0\"" + CURRENCY)
				+ component("AdfRichInputListOfValues", dff + "PROJECT_ID_Display", " label=\"Project Number\" autoSubmit=\"true\" contentStyle=\"width:70%\" columns=\"25\"")
				+ combobox(dff + "TASK_ID_Display", "Task Number")
				+ component("AdfRichInputDate", dff + "EXPENDITURE_ITEM_DATE", " label=\"Expenditure Item Date\" autoSubmit=\"true\" columns=\"11\"" + DATE)
				+ combobox(dff + "EXPENDITURE_TYPE_ID_Display", "Expenditure Type") + combobox(dff + "ORGANIZATION_ID_Display", "Expenditure Organization");
	}

	/** The main area with the invoices overview, which the workbench and a saved invoice show. */
	private static String overview() {
		return overview(component("AdfRichDeclarativeComponent", OVERVIEW, "",
				component("AdfRichDeclarativeComponent", OVERVIEW + ":at2", "", component("AdfRichPanelCollection", OVERVIEW + ":at2:_ATp", "", choice(OVERVIEW + ":at2:_ATp:soc1", "Invoice Entry"))),
				component("AdfRichDeclarativeComponent", OVERVIEW + ":at3", "", component("AdfRichPanelCollection", OVERVIEW + ":at3:_ATp", "", choice(OVERVIEW + ":at3:_ATp:so1", "Days Outstanding"))),
				component("AdfRichRegion", OVERVIEW + ":r3", "", component("AdfRichPanelCollection", OVERVIEW + ":r3:0:pc1", "",
						choice(OVERVIEW + ":r3:0:pc1:soc1", "Status"), choice(OVERVIEW + ":r3:0:pc1:soc2", "Time Range")))));
	}

	private static String overview(String content) {
		return component("AdfRichRegion", "pt1:USma", " viewId=\"/MainArea/MainArea1\" immediate=\"true\"",
				component("AdfRichRegion", "pt1:USma:0:MAnt1", "", component("AdfRichRegion", "pt1:USma:0:MAnt1:0:pm1:r1", "", content)));
	}

	/** A rich component: its type, client id, local id, further attributes and children. */
	private static String component(String type, String fullId, String attributes, String... children) {
		return "<" + type + " fullId=\"" + fullId + "\" id=\"" + fullId.substring(fullId.lastIndexOf(':') + 1) + "\"" + attributes + ">" + String.join("", children) + "</" + type + ">";
	}

	private static String combobox(String fullId, String label) {
		return component("AdfRichInputComboboxListOfValues", fullId, " label=\"" + label + "\"");
	}

	private static String choice(String fullId, String label) {
		return component("AdfRichSelectOneChoice", fullId, " label=\"" + label + "\"");
	}

	private static String declare(String components) {
		return "<script type=\"text/adf-components\">" + components + "</script>";
	}

	/** An ADF partial response, one fragment per component re-rendered. */
	private static String partial(String... fragments) {
		StringBuilder response = new StringBuilder("<?xml version=\"1.0\" ?><partial-response>");
		for (String fragment : fragments) {
			response.append("<fragment><![CDATA[").append(fragment).append("]]></fragment>");
		}
		return response.append("</partial-response>").toString();
	}

	private static String input(String id, String value) {
		return "<input id=\"" + id + "::content\" name=\"" + id + "\" value=\"" + Entities.escape(value) + "\">";
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Entities.escape(value) + "\">";
	}

	private static String select(String id, List<String> options) {
		StringBuilder select = new StringBuilder("<select id=\"" + id + "::content\" name=\"" + id + "\">");
		for (int i = 0; i < options.size(); i++) {
			select.append("<option value=\"").append(i).append("\">").append(Entities.escape(options.get(i))).append("</option>");
		}
		return select.append("</select>").toString();
	}

	/** Table rows keyed by position. */
	private static String rows(List<String> values) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			rows.append("<tr data-key=\"").append(i).append("\"><td>").append(Entities.escape(values.get(i))).append("</td></tr>");
		}
		return rows.toString();
	}

	/** Adds the components that a response declares to the session's page. */
	private static String show(Session session, String response) {
		Matcher id = FULL_ID.matcher(response);
		while (id.find()) {
			session.view.add(id.group(1));
		}
		return response;
	}

	private static String value(Session session, String field) {
		return session.fields.getOrDefault(field, "");
	}

	private static int key(String text, Pattern pattern) {
		Matcher key = pattern.matcher(text);
		check(key.find(), "no row key in " + text);
		return Integer.parseInt(key.group(1));
	}

	/** The amount in the converter's #,##0.00 form. */
	private static String amount(String text) {
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(new BigDecimal(text.replace(",", "")));
	}

	private static String ctrlState() {
		return token("abcdefghijklmnopqrstuvwxyz0123456789", 10) + "_" + (1 + RANDOM.nextInt(9));
	}

	private static String viewState() {
		return "!-" + token("abcdefghijklmnopqrstuvwxyz0123456789", 9);
	}

	private static String token(String alphabet, int length) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < length; i++) {
			token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return token.toString();
	}

	private static void check(boolean condition, String refusal) {
		if (!condition) {
			throw new IllegalStateException(refusal);
		}
	}

	private Session session(HttpExchange exchange, boolean create) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher id = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
		Session session = id.find() ? sessions.get(id.group(1)) : null;
		if (session == null && create) {
			session = new Session();
			sessions.put(session.id, session);
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/payables; HttpOnly");
		}
		return session;
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** An x-www-form-urlencoded text; a name given twice keeps its first value. */
	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (!pair.isEmpty()) {
				form.putIfAbsent(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A multipart/form-data body split at the boundary; a name given twice keeps its first value. */
	private static Map<String, String> multipart(String body, String boundary) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(blank < 0 ? "" : part.substring(0, blank));
			if (name.find() && part.endsWith("\r\n")) {
				form.putIfAbsent(name.group(1), part.substring(blank + 4, part.length() - 2));
			}
		}
		return form;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
