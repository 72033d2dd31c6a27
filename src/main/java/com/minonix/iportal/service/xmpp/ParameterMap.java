package com.minonix.iportal.service.xmpp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Ordered name/value parameters joined by a separator: "&" for URL queries, ";" for cookie
 * headers.
 */
public class ParameterMap {
	private final String separator;
	/**
	 * Insertion order is kept for toString. Putting a name again replaces its value but keeps its
	 * first position.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ParameterMap(String separator) {
		this.separator = separator;
	}

	public void putParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	public Set<String> getAllNames() {
		return parameters.keySet();
	}

	/**
	 * Reads "a=b<sep> c=d"; blanks around names and values are trimmed, a null string adds
	 * nothing.
	 */
	public void parseParameters(String str) {
		if (str == null) {
			return;
		}
		// The separator is trimmed and quoted, so "; " splits on a literal ";". For example, "a=1;
		// b" gives a="1" and b="".
		for (String pair : str.split(Pattern.quote(separator.trim()))) {
			if (pair.trim().length() == 0) {
				continue;
			}
			// Only the first '=' splits, so "k=a=b" gives the value "a=b".
			int index = pair.indexOf('=');
			if (index == -1) {
				parameters.put(pair.trim(), "");
			} else {
				// Values are stored without URL-decoding, while toString encodes them.
				parameters.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
			}
		}
	}

	/**
	 * "n1=v1<sep>n2=v2" with URL-encoded values, "" when empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			// Names are written without encoding. A null value gives "name=", the same as an empty
			// one.
			sb.append(entry.getKey()).append('=');
			if (entry.getValue() != null) {
				try {
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Java guarantees UTF-8 support, so this branch is not reached in practice.
					sb.append(entry.getValue());
				}
			}
		}
		return sb.toString();
	}
}
