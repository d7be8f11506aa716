/*
 * Caches the last location string and a JSON array of received message ids, each with an absolute
 * deadline, in a private SharedPreferences file. saveValidWarning appends an entry;
 * getValidWarning drops expired and duplicate entries, rewrites the cache, and returns the
 * remaining ids joined by commas.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送工具类
 */

public class PushUtil {
	/**
	 * Key for the stored location string.
	 */
	private static final String PUSH_GEO = "push_geo";
	/**
	 * Key for the stored JSON array of {id, deadline} entries.
	 */
	private static final String PUSH_WARNING = "push_warning";

	public static void saveLoc(Context context, String loc) {
		SharedPreferences share = context.getSharedPreferences(
				"chinaweather.push.cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(PUSH_GEO, loc);
		editor.commit();
	}

	public static String getLoc(Context context) {
		SharedPreferences share = context.getSharedPreferences(
				"chinaweather.push.cache", Context.MODE_PRIVATE);
		return share.getString(PUSH_GEO, null);
	}

	public static void saveWarning(Context context, String warning) {
		SharedPreferences share = context.getSharedPreferences(
				"chinaweather.push.cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(PUSH_WARNING, warning);
		editor.commit();
	}

	/**
	 * 获取已保存的消息，JSON数组，每项含id和deadline
	 */
	public static String getWarning(Context context) {
		SharedPreferences share = context.getSharedPreferences(
				"chinaweather.push.cache", Context.MODE_PRIVATE);
		return share.getString(PUSH_WARNING, null);
	}

	/**
	 * 保存消息
	 * 
	 * @param time
	 *            单位毫秒
	 */
	public static void saveValidWarning(Context context, int id, long time) {
		String warning = PushUtil.getWarning(context);
		// Turns a relative lifetime into an absolute deadline. With now at 1,000,000 and time at
		// 3,600,000, the deadline is 4,600,000.
		long deadline = System.currentTimeMillis() + time;
		JSONArray json = null;
		if (warning != null) {
			try {
				json = new JSONArray(warning);
			} catch (JSONException e) {
				// An unreadable cache is replaced with a fresh array, which discards the older
				// entries.
				json = new JSONArray();
			}
		} else {
			json = new JSONArray();
		}
		try {
			JSONObject war = new JSONObject();
			war.put("id", id);
			war.put("deadline", deadline);
			// Duplicates are appended as-is; getValidWarning removes them later.
			json.put(war);
			PushUtil.saveWarning(context, json.toString());
		} catch (JSONException e) {
		}
	}

	/**
	 * 获取有效消息，逗号分隔；同时将缓存更新为仅含未过期且不重复的消息
	 */
	public static String getValidWarning(Context context) {
		// Trace: cached entries [{5, past}, {7, future}, {7, future}, {9, future}] return "7,9",
		// and the cache is rewritten with just the first 7 entry and the 9 entry.
		StringBuilder returnStr = new StringBuilder();// 返回
		String warning = getWarning(context);
		if (warning != null) {
			try {
				JSONArray json = new JSONArray(warning);
				int length = json.length();

				JSONArray json_warning = new JSONArray();
				HashSet<Integer> id_set = new HashSet<Integer>();

				for (int i = 0; i < length; i++) {
					JSONObject opt = json.optJSONObject(i);

					long deadline = opt.optLong("deadline");
					// An entry without a deadline reads as 0 and is dropped as expired.
					if (deadline > System.currentTimeMillis()) {
						int id = opt.optInt("id");
						if (!id_set.contains(id)) {
							// A comma goes before every id except the first, because the set is
							// empty only before the first id is added.
							if (id_set.size() != 0) {
								returnStr.append(",");
							}
							returnStr.append(id);
							json_warning.put(opt);
							id_set.add(id);
						}
					}
				}
				PushUtil.saveWarning(context, json_warning.toString());
			} catch (JSONException e) {
				// Only the array constructor can throw here, so an unparsable cache returns "" and
				// the stored value is left untouched.
				return returnStr.toString();
			}
		}
		return returnStr.toString();
	}
}
