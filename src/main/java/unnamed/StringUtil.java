/*
 * Encodes and decodes the k=v&k=v parameter format. escape and unescape use the same two tables,
 * matched by index: the k-th plain character becomes the k-th %XX code. So a value holding '&' or
 * '=' passes through getParam without breaking the pair split.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

/** Parameters of the wire format (k=v&k=v, with % & = and line ends escaped) and text input. */
public class StringUtil {
	private static final String PLAIN = "%&=\n\r";
	private static final String[] ESCAPED = { "%25", "%26", "%3D", "%0A", "%0D" };

	/** The value of key in data, unescaped; null when the key is absent. */
	public static String getParam(String data, String key) {
		if (data == null) {
			return null;
		}
		int start = 0;
		// Pairs are scanned left to right; a pair without '=' is skipped. For "a=1&b=x%26y" and
		// key b, the second pair gives "x&y".
		while (start <= data.length()) {
			int end = data.indexOf('&', start);
			if (end == -1) {
				end = data.length();
			}
			int eq = data.indexOf('=', start);
			if (eq != -1 && eq < end && data.substring(start, eq).equals(key)) {
				return unescape(data.substring(eq + 1, end));
			}
			start = end + 1;
		}
		return null;
	}

	public static String escape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			int k = PLAIN.indexOf(value.charAt(i));
			if (k == -1) {
				sb.append(value.charAt(i));
			} else {
				sb.append(ESCAPED[k]);
			}
		}
		return sb.toString();
	}

	private static String unescape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A '%' that does not begin one of the five codes is kept as it is.
			if (c == '%' && i + 3 <= value.length()) {
				String code = value.substring(i, i + 3);
				for (int k = 0; k < ESCAPED.length; k++) {
					if (ESCAPED[k].equals(code)) {
						c = PLAIN.charAt(k);
						i += 2;
						break;
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The text typed in the box, which is cleared; null without a box. */
	public static String readInput(TextBox box) {
		if (box == null) {
			return null;
		}
		String text = box.getString();
		// The box is emptied, so the next opening starts blank.
		box.setString("");
		return text;
	}
}
