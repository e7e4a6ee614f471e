/*
 * Stand-in for the script engine's request header, written for this project: a name, a value
 * (both may hold {{...}} references) and what to do with it on the request.
 */
package oracle.oats.scripting.modules.http.api;

public class Header {
	public enum HeaderAction {
		/** Sets the header on the request, in place of any value it had. */
		Modify
	}

	final String name;
	final String value;
	final HeaderAction action;

	Header(String name, String value, HeaderAction action) {
		this.name = name;
		this.value = value;
		this.action = action;
	}
}
