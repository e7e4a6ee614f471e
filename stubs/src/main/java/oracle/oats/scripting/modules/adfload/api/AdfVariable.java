/*
 * Stand-in for the script engine's ADF variable, written for this project: the description of
 * one solve that AdfLoadService.solveGroupAdf runs.
 */
package oracle.oats.scripting.modules.adfload.api;

import oracle.oats.scripting.modules.http.api.HTTPService;

public class AdfVariable {
	final String name;
	final String path;
	final int fragment;
	final int index;
	final AdfLoadService.VariableType type;
	final HTTPService.EncodeOptions encode;

	AdfVariable(String name, String path, int fragment, int index, AdfLoadService.VariableType type, HTTPService.EncodeOptions encode) {
		this.name = name;
		this.path = path;
		this.fragment = fragment;
		this.index = index;
		this.type = type;
		this.encode = encode;
	}
}
