/*
 * Stores and reads one user id string in its own private preferences file.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户标识
 */
public class UserIdUtil {
	private static final String USER_ID_CACHE = "chinaweather.userid.cache";
	private static final String USER_ID = "userId";

	/** 已保存的用户标识，没有时返回空字串 */
	public static String getUserId(Context context) {
		SharedPreferences share = context.getSharedPreferences(USER_ID_CACHE, Context.MODE_PRIVATE);
		// An unsaved id reads as "", which getBaseUpload then joins in as an empty field.
		return share.getString(USER_ID, "");
	}

	public static void saveUserIdAll(Context context, String userId) {
		SharedPreferences share = context.getSharedPreferences(USER_ID_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		// Overwrites any earlier id; commit writes synchronously.
		editor.putString(USER_ID, userId);
		editor.commit();
	}
}
