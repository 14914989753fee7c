/*
 * Null-safe blank tests, where a whitespace-only string counts as blank like null or "".
 */
package com.valrivio.common.utils;

public final class StrUtil {

	/**
	 * @return null、空串或只有空白时为true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}
