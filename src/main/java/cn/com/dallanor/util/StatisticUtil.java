/*
 * Builds a location object with the keys lon, lat and cityId.
 */
package cn.com.dallanor.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计信息
 */
public class StatisticUtil {

	/** 位置：经度、纬度与城市id */
	public static JSONObject getLocation(String longitude, String latitude, String cityId) throws JSONException {
		JSONObject location = new JSONObject();
		// Coordinates pass through CommonUtil.formatCoord, which per the test turns "116.5" into
		// "116.5000000" and a non-number into "".
		location.put("lon", CommonUtil.formatCoord(longitude));
		location.put("lat", CommonUtil.formatCoord(latitude));
		location.put("cityId", cityId);
		return location;
	}
}
