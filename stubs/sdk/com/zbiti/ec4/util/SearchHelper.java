// Stands in for the contact search helper com.zbiti.ec4.util.SearchHelper: matches contacts by
// name, by pinyin (full syllables, initials or a mix, through pinyin4j) and by phone-like strings.
package com.zbiti.ec4.util;

import android.os.Handler;
import android.os.Looper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchHelper {

	/**
	 * Hits are the indexes given to addContact, name hits first. For every hit, subStringHash holds
	 * the text to show (the name's pinyin with "/" between syllables, or the matched phone string)
	 * and matchPosHash the positions of its matched characters.
	 */
	public interface OnSearchResultListener {
		void onSearchResult(int[] nameHitsArr, int[] phoneHitsArr, Hashtable<Integer, String> subStringHash,
				Hashtable<Integer, int[]> matchPosHash);
	}

	private static SearchHelper instance;

	private final List<Contact> contacts = new ArrayList<Contact>();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	private OnSearchResultListener listener;

	private SearchHelper() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized SearchHelper getInstance() {
		if (instance == null) {
			instance = new SearchHelper();
		}
		return instance;
	}

	public synchronized void setOnSearchResultListener(OnSearchResultListener listener) {
		this.listener = listener;
	}

	/** Forgets every contact. */
	public synchronized void resetTree() {
		contacts.clear();
	}

	/** Forgets every contact and the listener; the next getInstance() starts afresh. */
	public void destroyTree() {
		synchronized (this) {
			contacts.clear();
			listener = null;
		}
		synchronized (SearchHelper.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** phones may be null; each non-null entry is matched as typed (case-insensitive). */
	public synchronized void addContact(String name, int index, String[] phones) {
		contacts.add(new Contact(name == null ? "" : name, index, phones));
	}

	/**
	 * Matches the query (case and spaces ignored) and hands the result to the listener on the main
	 * thread. A contact that matches by name is not also listed as a phone hit.
	 */
	public void searchContact(String query) {
		String q = query == null ? "" : query.replaceAll("\\s", "").toLowerCase();
		List<Integer> nameHits = new ArrayList<Integer>();
		List<Integer> phoneHits = new ArrayList<Integer>();
		final Hashtable<Integer, String> subStrings = new Hashtable<Integer, String>();
		final Hashtable<Integer, int[]> matchPos = new Hashtable<Integer, int[]>();
		final OnSearchResultListener l;
		synchronized (this) {
			l = listener;
			if (q.length() > 0) {
				for (Contact c : contacts) {
					int[] pos = c.matchName(q);
					if (pos != null) {
						nameHits.add(c.index);
						subStrings.put(c.index, c.pinyin);
						matchPos.put(c.index, pos);
						continue;
					}
					if (c.phones == null) {
						continue;
					}
					for (String phone : c.phones) {
						if (phone == null) {
							continue;
						}
						int at = phone.toLowerCase().indexOf(q);
						if (at >= 0) {
							int[] p = new int[q.length()];
							for (int i = 0; i < p.length; i++) {
								p[i] = at + i;
							}
							phoneHits.add(c.index);
							subStrings.put(c.index, phone);
							matchPos.put(c.index, p);
							break;
						}
					}
				}
			}
		}
		if (l == null) {
			return;
		}
		final int[] nameArr = toArray(nameHits);
		final int[] phoneArr = toArray(phoneHits);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			l.onSearchResult(nameArr, phoneArr, subStrings, matchPos);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onSearchResult(nameArr, phoneArr, subStrings, matchPos);
				}
			});
		}
	}

	private static int[] toArray(List<Integer> list) {
		int[] arr = new int[list.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}

	private class Contact {
		final int index;
		final String name;
		final String[] phones;
		// The name's syllables: the pinyin of each Chinese character, and each run of other
		// characters between spaces as one lower-case word.
		final String[] syllables;
		// Where each syllable starts in pinyin; for each name character its syllable (-1 for
		// spaces) and, inside a word, its offset (-1 for a Chinese character).
		final int[] syllableStart;
		final int[] charSyllable;
		final int[] charOffset;
		final String pinyin;

		Contact(String name, int index, String[] phones) {
			this.name = name;
			this.index = index;
			this.phones = phones;
			List<String> syl = new ArrayList<String>();
			charSyllable = new int[name.length()];
			charOffset = new int[name.length()];
			StringBuilder word = null;
			for (int i = 0; i < name.length(); i++) {
				char ch = name.charAt(i);
				String py = Character.isWhitespace(ch) ? null : toPinyin(ch);
				if (py != null || Character.isWhitespace(ch)) {
					if (word != null) {
						syl.add(word.toString());
						word = null;
					}
					charSyllable[i] = py == null ? -1 : syl.size();
					charOffset[i] = -1;
					if (py != null) {
						syl.add(py);
					}
					continue;
				}
				if (word == null) {
					word = new StringBuilder();
				}
				charSyllable[i] = syl.size();
				charOffset[i] = word.length();
				word.append(Character.toLowerCase(ch));
			}
			if (word != null) {
				syl.add(word.toString());
			}
			syllables = syl.toArray(new String[syl.size()]);
			syllableStart = new int[syllables.length];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < syllables.length; i++) {
				if (i > 0) {
					sb.append('/');
				}
				syllableStart[i] = sb.length();
				sb.append(syllables[i]);
			}
			pinyin = sb.toString();
		}

		/** Positions in pinyin of the matched letters, or null when the name does not match. */
		int[] matchName(String q) {
			// The query as written, e.g. Chinese characters: every letter of the matched syllables.
			int at = name.toLowerCase().indexOf(q);
			if (at >= 0) {
				List<Integer> pos = new ArrayList<Integer>();
				for (int i = at; i < at + q.length() && i < charSyllable.length; i++) {
					int s = charSyllable[i];
					if (s >= 0 && charOffset[i] >= 0) {
						pos.add(syllableStart[s] + charOffset[i]);
					} else if (s >= 0) {
						for (int k = 0; k < syllables[s].length(); k++) {
							pos.add(syllableStart[s] + k);
						}
					}
				}
				return toArray(pos);
			}
			// Pinyin over consecutive syllables, e.g. "zhangsan", "zs", "zhangs", "zsan", "san".
			for (int start = 0; start < syllables.length; start++) {
				List<Integer> pos = new ArrayList<Integer>();
				if (matchFrom(start, q, 0, pos)) {
					return toArray(pos);
				}
			}
			return null;
		}

		private boolean matchFrom(int s, String q, int qi, List<Integer> pos) {
			if (qi == q.length()) {
				return true;
			}
			if (s == syllables.length) {
				return false;
			}
			String syl = syllables[s];
			int base = syllableStart[s];
			int mark = pos.size();
			// the whole syllable
			if (q.startsWith(syl, qi)) {
				for (int k = 0; k < syl.length(); k++) {
					pos.add(base + k);
				}
				if (matchFrom(s + 1, q, qi + syl.length(), pos)) {
					return true;
				}
				truncate(pos, mark);
			}
			// the rest of the query begins this syllable
			String rest = q.substring(qi);
			if (syl.startsWith(rest)) {
				for (int k = 0; k < rest.length(); k++) {
					pos.add(base + k);
				}
				return true;
			}
			// the initial only
			if (syl.charAt(0) == q.charAt(qi)) {
				pos.add(base);
				if (matchFrom(s + 1, q, qi + 1, pos)) {
					return true;
				}
				truncate(pos, mark);
			}
			return false;
		}

		private void truncate(List<Integer> list, int size) {
			while (list.size() > size) {
				list.remove(list.size() - 1);
			}
		}
	}

	/** The first reading of a Chinese character, or null for any other character. */
	private String toPinyin(char ch) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			if (readings != null && readings.length > 0 && readings[0].length() > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// not possible with this format
		}
		return null;
	}
}
