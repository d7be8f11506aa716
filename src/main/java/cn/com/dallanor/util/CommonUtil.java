/*
 * Small static helpers: emptiness checks for strings, JSON arrays, arrays and sets, string
 * truncation, coordinate formatting, JSON and date parsing, and a '#'-joined encoding of string
 * sets. The parsing helpers swallow their exceptions and return an empty string or null instead of
 * throwing.
 */
package cn.com.dallanor.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CommonUtil工具类
 */
@SuppressLint("DefaultLocale")
public class CommonUtil {
	/**
	 * Separator shared by HashSet2Str and Str2HashSet; the two methods must agree on it.
	 */
	private static final String regularEx = "#";

	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isEmpty(String s) {
		if ((s == null) || (s.trim().length() == 0)) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(JSONArray s) {
		if ((s == null) || (s.length() == 0)) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(String[] s) {
		if ((s == null) || (s.length == 0)) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(Set<?> s) {
		if ((s == null) || (s.isEmpty())) {
			return true;
		}
		return false;
	}

	// 截取字符串至指定长度，null返回空字串
	public static String checkStringLength(String src, int length) {
		if (src == null) {
			src = "";
		} else {
			if (src.length() > length) {
				src = src.substring(0, length);
			}
		}

		return src;
	}

	/**
	 * Uses Locale.US so the decimal mark is always '.'. The value passes through a float, so
	 * "116.4" becomes "116.4000015". Null or non-numeric input returns "".
	 */
	public static String formatCoord(String res) {
		String returnStr = "";
		try {
			float f_res = Float.parseFloat(res);
			returnStr = String.format(Locale.US, "%.7f", f_res);
		} catch (Exception ex) {
		}
		return returnStr;
	}

	public static String JSONArray2Str(JSONArray json) {
		if (json == null) {
			return null;
		}
		return json.toString();
	}

	/**
	 * Returns null for blank input and for text that is not a valid JSON array.
	 */
	public static JSONArray Str2JSONArray(String str) {
		JSONArray returnJSONArray = null;
		if (!isEmpty(str)) {
			try {
				returnJSONArray = new JSONArray(str);
			} catch (JSONException e) {
			}
		}
		return returnJSONArray;
	}

	public static int randomInt() {
		// Math.random() is in [0,1), so this lies in [1,4) and the cast gives 1, 2 or 3.
		double random = 3 * Math.random() + 1;
		return (int) (random);
	}

	public static Date Str2Date(String dateValue) {
		Date date = null;
		// Parses in the default time zone, giving midnight of that day. An unparsable string
		// returns null.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = simpleDateFormat.parse(dateValue);
		} catch (ParseException e) {
		}
		return date;
	}

	/**
	 * Each element is followed by '#', so {"a","b"} gives "a#b#" in HashSet iteration order. An
	 * element that itself contains '#' would come back split.
	 */
	public static String HashSet2Str(HashSet<String> hs) {
		String str = "";
		if (!isEmpty(hs)) {
			for (String temp : hs) {
				str = str + temp;
				str = str + regularEx;
			}
		} else {
			return str;
		}
		return str;
	}

	public static HashSet<String> Str2HashSet(String str) {
		HashSet<String> hs = new HashSet<String>();
		if (!isEmpty(str)) {
			// split drops trailing empty pieces, and blank pieces are skipped below. For example,
			// "a##b#" gives {a, b}.
			String[] strs = str.split(regularEx);
			for (String temp : strs) {
				if (!isEmpty(temp)) {
					hs.add(temp);
				}
			}
		} else {
			return hs;
		}
		return hs;
	}

}
