/*
 * Stand-in for the script engine's per-virtual-user state, written for this project: the
 * variable store that {{...}} references read, the databanks and resource files (all looked up
 * in one folder), and the step being timed. The engine's start creates one and hands it to the
 * script and its services; what happens is printed to the given stream.
 */
package oracle.oats.scripting.modules.basic.api;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptContext {
	/** {{@resourceFile(file, charset, substitute)}} or {{name,text}}, where ",text" may be left out. */
	private static final Pattern REFERENCE = Pattern.compile("\\{\\{(?:@resourceFile\\((.+?),\\s*(.+?),\\s*(true|false)\\)|([^{},]+)(?:,(.*?))?)}}");

	private final Path dataDir;
	private final PrintStream out;
	private final Map<String, String> variables = new HashMap<>();
	private final Map<String, Databank> databanks = new HashMap<>();
	private int iteration;
	private String step;
	private long stepStart;

	public ScriptContext(Path dataDir, PrintStream out) {
		this.dataDir = dataDir;
		this.out = out;
	}

	public void startIteration(int iteration) {
		this.iteration = iteration;
		step = null;
	}

	/**
	 * The step that is being timed, or "(no step)" between steps.
	 */
	public String step() {
		return step == null ? "(no step)" : step;
	}

	void beginStep(String name) {
		step = name;
		stepStart = System.nanoTime();
	}

	void endStep() {
		out.printf("iteration %d %s: %d ms%n", iteration, step, (System.nanoTime() - stepStart) / 1_000_000);
		step = null;
	}

	Databank databank(String name) throws IOException {
		Databank databank = databanks.get(name);
		if (databank == null) {
			databank = new Databank(dataDir.resolve(name + ".csv"));
			databanks.put(name, databank);
		}
		return databank;
	}

	public void set(String variable, String value) {
		variables.put(variable, value);
	}

	public void noMatch(String variable) {
		out.printf("iteration %d %s: solve %s matched nothing%n", iteration, step(), variable);
	}

	/**
	 * Replaces each {{...}} reference in text: a variable by its value, or by the text after the
	 * comma when it has none; db.BANK.Field by that field of the databank's current record; a
	 * resource file by its content, whose own references are replaced too when asked.
	 */
	public String eval(String text) {
		Matcher reference = REFERENCE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (reference.find()) {
			String value;
			try {
				value = reference.group(1) != null ? resource(reference.group(1), reference.group(2), Boolean.parseBoolean(reference.group(3))) : lookup(reference.group(4));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read resource file " + reference.group(1) + ": " + e, e);
			}
			if (value == null) {
				value = reference.group(5) == null ? "" : reference.group(5);
			}
			reference.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		return reference.appendTail(result).toString();
	}

	private String resource(String file, String charset, boolean substitute) throws IOException {
		String content = Files.readString(dataDir.resolve(file), Charset.forName(charset));
		return substitute ? eval(content) : content;
	}

	private String lookup(String name) throws IOException {
		if (!name.startsWith("db.")) {
			return variables.get(name);
		}
		int dot = name.indexOf('.', 3);
		return databank(name.substring(3, dot)).value(name.substring(dot + 1));
	}
}
