package com.sina.push.response;

import java.util.List;

/**
 * What a click does: funName 2 opens an activity (args: package, class), 3 the market page
 * (args: package), 4 and 5 a URL, 6 a dialog that downloads a file (args: URL, file name).
 */
public class ACTS {

	private final String funName;

	private final List<String> args;

	public ACTS(String funName, List<String> args) {
		this.funName = funName;
		this.args = args;
	}

	public String getFunName() {
		return funName;
	}

	/**
	 * Returns the stored list itself, since the constructor keeps the list it was given.
	 */
	public List<String> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return "ACTS [funName=" + funName + ", args=" + args + "]";
	}
}
