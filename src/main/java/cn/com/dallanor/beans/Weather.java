/*
 * Wraps one city's weather JSON as given, without copying or checks; the String factory throws
 * JSONException on malformed text before any Weather exists.
 */
package cn.com.dallanor.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个城市的天气
 */
public class Weather {
	private JSONObject content;

	public static Weather parseWeather(JSONObject content) {
		Weather weather = new Weather();
		weather.content = content;
		return weather;
	}

	public static Weather parseWeather(String content) throws JSONException {
		return parseWeather(new JSONObject(content));
	}

	/**
	 * 预警信息数组"w"，每项的预警内容在"w9"，无预警时为空数组
	 */
	public JSONArray getWarningInfo() {
		JSONArray warnings = content.optJSONArray("w");
		// A missing or non-array "w" becomes a new empty array, so callers can use length()
		// without a null check.
		return warnings == null ? new JSONArray() : warnings;
	}
}
