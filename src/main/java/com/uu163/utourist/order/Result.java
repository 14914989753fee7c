/*
 * Parses the raw string once, in the constructor; the getters only return what it found.
 */
package com.uu163.utourist.order;

/**
 * Reads the Alipay SDK's answer "resultStatus={9000};memo={...};result={...}": the status code
 * (9000 is paid, -1 when it can't be read) and the memo text shown to the user.
 */
public class Result {
	private int mStatus = -1;
	private String mMemo = "";

	public Result(String raw) {
		try {
			mStatus = Integer.parseInt(value(raw, "resultStatus"));
		} catch (Exception ex) {
		}
		// memo stays "" when it is absent.
		mMemo = value(raw, "memo");
	}

	private static String value(String raw, String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0) return "";
		// Skips the key and "={". Example: in "resultStatus={9000};" the value starts 14
		// characters after the key's start and ends at the first }, which gives 9000.
		start += key.length() + 2;
		int end = raw.indexOf("}", start);
		return end < 0 ? "" : raw.substring(start, end);
	}

	public int getStatus() {
		return mStatus;
	}

	public String getResult() {
		return mMemo;
	}
}
