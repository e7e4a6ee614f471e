/*
 * Stand-in for the start of the script engine that hosts script.java, written for this
 * project. It does the host's part and no more: creates the class script, fills its
 * @ScriptService fields, runs initialize(), N iterations of run() and finish(), and prints each
 * step's time, each solve that matched nothing and each failure with its step.
 *
 * Usage: Engine ITERATIONS [FOLDER]. FOLDER holds the databanks (NAME.csv) and resource files;
 * it defaults to src/main/resources. Exits 1 if an iteration failed.
 */
package engine;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import oracle.oats.scripting.modules.basic.api.ScriptContext;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.http.api.HTTPService;

public final class Engine {
	private Engine() {
	}

	public static void main(String[] args) throws Exception {
		int failed = run(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "src/main/resources"), System.out);
		System.exit(failed == 0 ? 0 : 1);
	}

	/**
	 * Runs one virtual user for the given number of iterations and returns how many failed.
	 */
	public static int run(int iterations, Path folder, PrintStream out) throws Exception {
		ScriptContext context = new ScriptContext(folder, out);
		IteratingVUserScript script = (IteratingVUserScript) Class.forName("script").getDeclaredConstructor().newInstance();
		script.setContext(context);
		HTTPService http = new HTTPService(context);
		AdfLoadService adfload = new AdfLoadService(http);
		for (Field field : script.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(ScriptService.class)) {
				field.setAccessible(true);
				field.set(script, field.getType() == HTTPService.class ? http : adfload);
			}
		}
		script.initialize();
		int failed = 0;
		for (int iteration = 1; iteration <= iterations; iteration++) {
			context.startIteration(iteration);
			try {
				script.run();
			} catch (Exception e) {
				failed++;
				out.printf("iteration %d failed in %s: %s%n", iteration, context.step(), e.getMessage());
			}
		}
		script.finish();
		out.printf("%d iterations, %d failed%n", iterations, failed);
		return failed;
	}
}
