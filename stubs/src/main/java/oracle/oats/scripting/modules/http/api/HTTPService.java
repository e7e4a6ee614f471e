/*
 * Stand-in for the script engine's HTTP module, written for this project from the calls in
 * script.java: real HTTP over java.net.http with one cookie store per virtual user, redirects
 * followed, the Accept-Language and User-Agent on every request, {{...}} substitution in URLs,
 * names, values and headers, and the regex and HTML XPath solves on the last response.
 */
package oracle.oats.scripting.modules.http.api;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import oracle.oats.scripting.modules.basic.api.ScriptContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPService {
	/** What a solve reads: the body as text, or the header lines of every response of the request. */
	public enum Source {
		Html, ResponseHeader
	}

	/** What is done to a solved value before it is stored. */
	public enum EncodeOptions {
		None, XMLDecode
	}

	public static class Param {
		final String name;
		/** null when name is raw, already-encoded text. */
		final String value;

		Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/** The first letter of a header name and of each word after a dash. */
	private static final Pattern HEADER_WORD = Pattern.compile("(^|-)([a-z])");

	private final ScriptContext context;
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
	private String acceptLanguage;
	private String userAgent;
	private String response = "";
	private String responseHeaders = "";

	public HTTPService(ScriptContext context) {
		this.context = context;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Param param(String name, String value) {
		return new Param(name, value);
	}

	public Param param(String text) {
		return new Param(text, null);
	}

	public Param[] querystring(Param[] params) {
		return params;
	}

	public Param[] postdata(Param[] params) {
		return params;
	}

	public Header[] headers(Header[] headers) {
		return headers;
	}

	public Header header(String name, String value, Header.HeaderAction action) {
		return new Header(name, value, action);
	}

	public void get(int recId, String url, Param[] query, Header[] headers, boolean followRedirects, String requestCharset, String responseCharset) throws IOException, InterruptedException {
		send(url, query, null, headers, null, followRedirects, requestCharset, responseCharset);
	}

	public void post(int recId, String url, Param[] query, Param[] data, Header[] headers, boolean followRedirects, String requestCharset, String responseCharset) throws IOException, InterruptedException {
		send(url, query, data, headers, "application/x-www-form-urlencoded", followRedirects, requestCharset, responseCharset);
	}

	public void multipartPost(int recId, String url, Param[] query, Param[] data, Header[] headers, String boundary, boolean followRedirects, String requestCharset, String responseCharset) throws IOException, InterruptedException {
		send(url, query, data, headers, "multipart/form-data; boundary=" + boundary, followRedirects, requestCharset, responseCharset);
	}

	/**
	 * Sends the request (a POST when there is data), follows redirects with GET, and keeps the
	 * final body and the header lines of every response for the solves. A refused connection or
	 * a status of 400 or above fails the step.
	 */
	private void send(String url, Param[] query, Param[] data, Header[] headers, String contentType, boolean followRedirects, String requestCharset, String responseCharset) throws IOException, InterruptedException {
		Charset charset = Charset.forName(requestCharset);
		String target = context.eval(url);
		if (query != null) {
			target += (target.contains("?") ? "&" : "?") + encode(query, charset);
		}
		URI uri = URI.create(target);
		HttpRequest.BodyPublisher body = data == null ? null : HttpRequest.BodyPublishers.ofString(encode(data, charset), charset);
		StringBuilder headerLines = new StringBuilder();
		while (true) {
			HttpRequest.Builder request = HttpRequest.newBuilder(uri);
			if (acceptLanguage != null) {
				request.setHeader("Accept-Language", acceptLanguage);
			}
			if (userAgent != null) {
				request.setHeader("User-Agent", userAgent);
			}
			if (body != null) {
				request.POST(body).setHeader("Content-Type", contentType);
			}
			for (Header header : headers == null ? new Header[0] : headers) {
				request.setHeader(context.eval(header.name), context.eval(header.value));
			}
			HttpResponse<byte[]> answer;
			try {
				answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			} catch (IOException e) {
				throw new IOException((body == null ? "GET " : "POST ") + uri + " failed: " + (e instanceof ConnectException ? "connection refused" : e.toString()), e);
			}
			// java.net.http gives header names in lower case: they are written as Location, Set-Cookie.
			answer.headers().map().forEach((name, values) -> values.forEach(value -> headerLines.append(HEADER_WORD.matcher(name).replaceAll(word -> word.group().toUpperCase(Locale.ROOT))).append(": ").append(value).append("\r\n")));
			String location = answer.headers().firstValue("Location").orElse(null);
			if (followRedirects && answer.statusCode() / 100 == 3 && location != null) {
				uri = uri.resolve(location);
				body = null;
				headers = null;
				continue;
			}
			response = new String(answer.body(), Charset.forName(responseCharset));
			responseHeaders = headerLines.toString();
			if (answer.statusCode() >= 400) {
				throw new IllegalStateException((body == null ? "GET " : "POST ") + uri + " answered " + answer.statusCode() + ": " + response.lines().findFirst().orElse(""));
			}
			return;
		}
	}

	private String encode(Param[] params, Charset charset) {
		StringJoiner joined = new StringJoiner("&");
		for (Param param : params) {
			joined.add(param.value == null ? context.eval(param.name) : URLEncoder.encode(context.eval(param.name), charset) + "=" + URLEncoder.encode(context.eval(param.value), charset));
		}
		return joined.toString();
	}

	/**
	 * Stores group 1 of match number index of the pattern. No match fails the step, unless the
	 * solve is optional: then nothing is stored.
	 */
	public void solve(String variable, String pattern, String message, boolean optional, Source source, int index, EncodeOptions encode) {
		Matcher match = Pattern.compile(pattern).matcher(source == Source.Html ? response : responseHeaders);
		List<String> values = new ArrayList<>();
		while (values.size() <= index && match.find()) {
			values.add(match.group(1));
		}
		if (values.size() <= index && !optional) {
			throw new IllegalStateException(message.isEmpty() ? "solve " + variable + " matched nothing" : message);
		}
		store(variable, values, index, encode);
	}

	/**
	 * Stores match number index of the path on the HTML of the last response; no match stores
	 * nothing, so the default of each {{}} reference goes out.
	 */
	public void solveXPath(String variable, String path, String recordedValue, int index, EncodeOptions encode) throws ParserConfigurationException, XPathExpressionException {
		store(variable, select(html(response), path), index, encode);
	}

	public String lastResponse() {
		return response;
	}

	/**
	 * Stores match number index (the first when index is -1), or reports that the solve matched
	 * nothing.
	 */
	public void store(String variable, List<String> values, int index, EncodeOptions encode) {
		int chosen = Math.max(index, 0);
		if (chosen >= values.size()) {
			context.noMatch(variable);
		} else {
			String value = values.get(chosen);
			context.set(variable, encode == EncodeOptions.XMLDecode ? Parser.unescapeEntities(value, true) : value);
		}
	}

	/**
	 * The values of the nodes that the XPath 1.0 path selects, in document order.
	 */
	public static List<String> select(Node root, String path) throws XPathExpressionException {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, root, XPathConstants.NODESET);
		List<String> values = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}

	/**
	 * The HTML parsed into a DOM whose element names are upper case and attribute names lower
	 * case; each OPTION also gets its visible text as the attribute text.
	 */
	public static Document html(String text) throws ParserConfigurationException {
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		copy(Jsoup.parse(text), dom, dom);
		return dom;
	}

	private static void copy(org.jsoup.nodes.Element from, Document dom, Node to) {
		for (org.jsoup.nodes.Node child : from.childNodes()) {
			if (child instanceof org.jsoup.nodes.Element element) {
				Element copy = dom.createElement(element.normalName().toUpperCase(Locale.ROOT));
				element.attributes().forEach(attribute -> copy.setAttribute(attribute.getKey(), attribute.getValue()));
				if (element.nameIs("option")) {
					copy.setAttribute("text", element.text());
				}
				to.appendChild(copy);
				copy(element, dom, copy);
			} else if (child instanceof TextNode text) {
				to.appendChild(dom.createTextNode(text.getWholeText()));
			}
		}
	}
}
