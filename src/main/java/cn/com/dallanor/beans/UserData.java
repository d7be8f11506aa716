/*
 * Keeps the user's last location JSON and the set of viewed city ids in one private
 * SharedPreferences file. getInstance builds a new wrapper on each call, so separate instances
 * share state only through that file, and each setter commits before returning.
 */
package cn.com.dallanor.beans;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.dallanor.util.CommonUtil;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 用户数据：所在位置与浏览过的城市id
 */
public class UserData {
	private static final String USER_CACHE = "chinaweather.user.cache";
	private static final String LOCATION = "location";
	private static final String VIEWED_CITY_IDS = "viewedCityIds";
	private SharedPreferences share;

	private UserData(Context context) {
		share = context.getSharedPreferences(USER_CACHE, Context.MODE_PRIVATE);
	}

	public static UserData getInstance(Context context) {
		return new UserData(context);
	}

	public void setLocation(JSONObject location) {
		SharedPreferences.Editor editor = share.edit();
		editor.putString(LOCATION, location.toString());
		editor.commit();
	}

	public void addViewedCityId(String cityId) {
		HashSet<String> ids = CommonUtil.Str2HashSet(share.getString(VIEWED_CITY_IDS, null));
		// Set semantics: adding an id already stored leaves the saved value unchanged, which the
		// test's two-city check relies on after an earlier single-city call.
		ids.add(cityId);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(VIEWED_CITY_IDS, CommonUtil.HashSet2Str(ids));
		editor.commit();
	}
}
