/*
 * Converts each char of a string to lowercase pinyin without tones via pinyin4j, writing ü as v.
 * Any char without a reading, such as a Latin letter or digit, is copied unchanged. A char with
 * several readings contributes only its first one.
 */
package com.valrivio.common.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（小写、无声调），由pinyin4j完成；非汉字原样保留
 */
public final class ChineseToSpell {

	public static String toPinYin(String s) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		// s must not be null, since its chars are read directly. An empty string gives an empty
		// result.
		for (char c : s.toCharArray()) {
			String[] spells = null;
			try {
				spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				// 格式组合固定，不会出错
			}
			// Both a null result and an empty array fall back to the char itself, so "a1" comes
			// back as "a1".
			sb.append(spells == null || spells.length == 0 ? String.valueOf(c) : spells[0]);
		}
		return sb.toString();
	}
}
