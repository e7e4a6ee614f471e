/*
 * Stand-in for the script engine's ADF load module, written for this project from the calls in
 * script.java. getAdfVariable only describes a solve; solveGroupAdf runs each in order on the
 * last response. RICHCOMPONENT paths run on the tree of rich components that the response
 * declares in its <script type="text/adf-components"> blocks (element = component type,
 * nesting = containment). INPUT and OPTION paths run on the HTML of one fragment: a CDATA
 * section of an ADF partial response, counted from 0, or the whole of a plain page.
 */
package oracle.oats.scripting.modules.adfload.api;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.oats.scripting.modules.http.api.HTTPService;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AdfLoadService {
	public enum VariableType {
		RICHCOMPONENT, INPUT, OPTION
	}

	private static final Pattern COMPONENTS = Pattern.compile("<script type=\"text/adf-components\">(.*?)</script>", Pattern.DOTALL);
	private static final Pattern FRAGMENT = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL);

	private final HTTPService http;

	public AdfLoadService(HTTPService http) {
		this.http = http;
	}

	/**
	 * The path is written with XML character references (&apos;), which are decoded here.
	 */
	public AdfVariable getAdfVariable(String name, String path, String recordedValue, int fragment, int index, VariableType type, HTTPService.EncodeOptions encode) {
		return new AdfVariable(name, Parser.unescapeEntities(path, true), fragment, index, type, encode);
	}

	public void solveGroupAdf(AdfVariable[] variables) throws Exception {
		String response = http.lastResponse();
		Document components = null;
		Map<Integer, Document> fragments = new HashMap<>();
		for (AdfVariable variable : variables) {
			Document root;
			if (variable.type == VariableType.RICHCOMPONENT) {
				if (components == null) {
					components = components(response);
				}
				root = components;
			} else {
				root = fragments.get(variable.fragment);
				if (root == null) {
					root = HTTPService.html(fragment(response, variable.fragment));
					fragments.put(variable.fragment, root);
				}
			}
			http.store(variable.name, HTTPService.select(root, variable.path), variable.index, variable.encode);
		}
	}

	private static Document components(String response) throws Exception {
		StringBuilder xml = new StringBuilder("<components>");
		Matcher block = COMPONENTS.matcher(response);
		while (block.find()) {
			xml.append(block.group(1));
		}
		xml.append("</components>");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
	}

	private static String fragment(String response, int number) {
		Matcher fragment = FRAGMENT.matcher(response);
		for (int i = 0; i <= number; i++) {
			if (!fragment.find()) {
				return i == 0 ? response : "";
			}
		}
		return fragment.group(1);
	}
}
