/*
 * Extracts the text between resultStatus={ and the next closing brace; resultStatus stays null for
 * a null answer, a missing key or an unclosed brace.
 */
package com.dalvarel.platform.pay.alipay;

/**
 * Alipay's answer, as PayTask.pay returns it: resultStatus={9000};memo={...};result={...}
 */
public class Result {
	private static final String STATUS_KEY = "resultStatus={";

	public String resultStatus;

	public Result(String rawResult) {
		int start = rawResult == null ? -1 : rawResult.indexOf(STATUS_KEY);
		if (start < 0) return;
		// Searching from start skips the key's own brace, so resultStatus={9000} yields 9000.
		start += STATUS_KEY.length();
		int end = rawResult.indexOf('}', start);
		if (end >= 0) resultStatus = rawResult.substring(start, end);
	}
}
