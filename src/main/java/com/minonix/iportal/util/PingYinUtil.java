package com.minonix.iportal.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pinyin of Chinese names, through pinyin4j.
 */
public class PingYinUtil {
	/** At most this many readings are given for a name with several polyphonic characters. */
	private static final int MAX_READINGS = 16;

	/**
	 * The upper-case pinyin initials of every character, other characters kept (upper-cased).
	 * A name with polyphonic characters gives each reading, separated by "/": "重庆" gives
	 * "ZQ/CQ".
	 */
	public static String getPingYinInitialsUpperCase(String text) {
		// An empty text also gives "", from the single empty reading.
		if (text == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		List<StringBuilder> readings = new ArrayList<StringBuilder>();
		readings.add(new StringBuilder());
		for (char c : text.toCharArray()) {
			// A set drops repeated initials, so a character whose readings all start alike adds no
			// branch.
			Set<Character> initials = new LinkedHashSet<Character>();
			try {
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyins != null) {
					for (String pinyin : pinyins) {
						if (pinyin.length() > 0) {
							initials.add(pinyin.charAt(0));
						}
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				SeuLogUtil.error(e);
			}
			if (initials.isEmpty()) {
				// Characters pinyin4j has no reading for, such as letters, digits and punctuation,
				// stay as themselves, upper-cased.
				initials.add(Character.toUpperCase(c));
			}
			// Beyond the limit the character keeps only its first initial. With 16 readings so
			// far, a two-initial character would make 32, so it adds one letter instead.
			if (readings.size() * initials.size() > MAX_READINGS) {
				Character first = initials.iterator().next();
				initials.clear();
				initials.add(first);
			}
			List<StringBuilder> next = new ArrayList<StringBuilder>();
			for (StringBuilder reading : readings) {
				for (Character initial : initials) {
					// Each reading branches per initial: 2 readings and initials {Z, C} give 4.
					next.add(new StringBuilder(reading).append(initial));
				}
			}
			readings = next;
		}
		StringBuilder result = new StringBuilder();
		for (StringBuilder reading : readings) {
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(reading);
		}
		return result.toString();
	}
}
