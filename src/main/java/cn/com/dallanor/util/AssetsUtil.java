/*
 * Looks up display names in JSON code tables stored as assets. Each public call reads and parses
 * its table afresh through readTable, then indexes into it; any failure, such as a missing asset,
 * wrong top-level type, unknown language or code, or bad input, is caught and returned as an empty
 * string or, for AQI, null.
 */
package cn.com.dallanor.util;

import android.content.Context;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * assets中的码表：预警、AQI等级、天气现象、风力、风向
 */
public class AssetsUtil {

	private static Object readTable(Context context, String name) throws Exception {
		Scanner scanner = new Scanner(context.getAssets().open(name), "UTF-8");
		try {
			// The \A delimiter makes next() return the whole stream as one token; the top-level
			// value may be an object or an array.
			return new JSONTokener(scanner.useDelimiter("\\A").next()).nextValue();
		} finally {
			scanner.close();
		}
	}

	/** 码表中language下code的名称，没有时返回空字串 */
	private static String getName(Context context, String table, String code, String language) {
		try {
			return ((JSONObject) readTable(context, table)).getJSONObject(language).getString(code);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 预警代码前两位为类型，后两位为级别，如0203为暴雨橙色预警；未知代码返回空字串
	 */
	public static String getWarningInfo(Context context, String id) {
		try {
			JSONObject table = (JSONObject) readTable(context, "warning.json");
			// An id shorter than two characters throws and yields "", as does "0209", whose level
			// "09" the table lacks.
			return table.getJSONObject("type").getString(id.substring(0, 2)) + table.getJSONObject("level").getString(id.substring(2)) + "预警";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * AQI所在等级的一行：下限、级别、类别；数值无效时返回null
	 */
	public static JSONArray getAQILevelInf(Context context, String num) {
		JSONArray row = null;
		try {
			double aqi = Double.parseDouble(num);
			JSONArray levels = (JSONArray) readTable(context, "aqi.json");
			for (int i = 0; i < levels.length(); i++) {
				// No break: the last row whose lower bound is at most aqi wins, so the table's
				// rows must ascend. With bounds 0, 50 and 100, aqi 75 matches two rows and keeps
				// the one at 50.
				if (levels.getJSONArray(i).getDouble(0) <= aqi) {
					row = levels.getJSONArray(i);
				}
			}
		} catch (Exception e) {
		}
		return row;
	}

	public static String parseWeather(Context context, String code, String language) {
		return getName(context, "weather.json", code, language);
	}

	public static String parseWindForce(Context context, String code, String language) {
		return getName(context, "wind_force.json", code, language);
	}

	public static String parseWindDirection(Context context, String code, String language) {
		return getName(context, "wind_direction.json", code, language);
	}
}
