/*
 * Persists OAuth credentials for four social networks in a single private SharedPreferences file,
 * each under its own key names. Every network has a save method that copies fields from an
 * authorization Bundle and a get method that rebuilds an Oauth2AccessToken, filling in null or 0
 * for missing values. Each network also has a clear method that resets its keys. Some networks add
 * id helpers that read a single stored user or open id.
 */
package cn.com.dallanor.sns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.com.dallanor.sns.auth.Oauth2AccessToken;

/**
 * 微博授权类，存储并读取授权信息
 */
public class AuthUtil {
	/**
	 * All four networks share this file, so their key names must stay distinct.
	 */
	private static final String WEIBO_CACHE = "chinaweather.sns.cache";

	// 新浪微博
	private static final String EXPIRESTIME_SINA = "expiresTime_Sina";
	private static final String ACCESSTOKEN_SINA = "accessToken_Sina";
	private static final String UID_SINA = "uid_Sina";

	/**
	 * expires_in is read as a String and parsed here. If it is absent or not numeric,
	 * Long.parseLong throws before commit, so none of the fields are stored.
	 */
	public static void saveSinaToken(Context context, Bundle bundle) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_SINA, bundle.getString("access_token"));
		editor.putLong(EXPIRESTIME_SINA,
				Long.parseLong(bundle.getString("expires_in")));
		editor.putString(UID_SINA, bundle.getString("uid"));
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Never returns null. With nothing saved, the token and uid are null and the expiry is 0. The
	 * expiry is returned exactly as saved, with no conversion to an absolute time.
	 */
	public static Oauth2AccessToken getSinaToken(Context context) {
		Oauth2AccessToken oat = new Oauth2AccessToken();
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		oat.setToken(share.getString(ACCESSTOKEN_SINA, null));
		oat.setExpiresTime(share.getLong(EXPIRESTIME_SINA, 0));
		oat.setSinaUid(share.getString(UID_SINA, null));
		return oat;
	}

	/**
	 * Reads the same uid key that getSinaToken copies into setSinaUid.
	 */
	public static String getSinaOpenid(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		return share.getString(UID_SINA, null);
	}

	public static void clearSinaToken(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		// Putting null for a String key removes it, so later reads fall back to null. The expiry
		// is set to 0, which matches the default used by getSinaToken.
		editor.putString(ACCESSTOKEN_SINA, null);
		editor.putLong(EXPIRESTIME_SINA, 0);
		editor.putString(UID_SINA, null);
		editor.commit();
	}

	// 腾讯微博
	private static final String ACCESSTOKEN_TENC = "accessToken_Tenc";
	private static final String EXPIRESTIME_TENC = "expiresTime_Tenc";
	private static final String OPENID_TENC = "openid_Tenc";

	public static void saveTencToken(Context context, Bundle bundle) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_TENC, bundle.getString("access_token"));
		// Unlike the Sina path, expires_in must be stored in the Bundle as a long. If it is
		// missing or of another type, getLong yields 0.
		editor.putLong(EXPIRESTIME_TENC, bundle.getLong("expires_in"));
		editor.putString(OPENID_TENC, bundle.getString("openid"));
		editor.commit();
	}

	/**
	 * Returns an empty token object, with null fields and an expiry of 0, when nothing has been
	 * saved.
	 */
	public static Oauth2AccessToken getTencToken(Context context) {
		Oauth2AccessToken oat = new Oauth2AccessToken();
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		oat.setToken(share.getString(ACCESSTOKEN_TENC, null));
		oat.setExpiresTime(share.getLong(EXPIRESTIME_TENC, 0));
		oat.setTencOpenId(share.getString(OPENID_TENC, null));
		return oat;
	}

	/**
	 * Reads the same openid key that getTencToken copies into setTencOpenId.
	 */
	public static String getTencOpenid(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		return share.getString(OPENID_TENC, null);
	}

	/**
	 * Resets all three Tencent keys, so getTencToken then returns null fields and an expiry of 0.
	 */
	public static void clearTencToken(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_TENC, null);
		editor.putLong(EXPIRESTIME_TENC, 0);
		editor.putString(OPENID_TENC, null);
		editor.commit();
	}

	// 人人网
	private static final String ACCESSTOKEN_RENR = "accessToken_Renr";
	private static final String EXPIRESTIME_RENR = "expiresTime_Renr";

	/**
	 * Renren keeps only the token and expiry; no user id is stored for it.
	 */
	public static void saveRenrToken(Context context, Bundle bundle) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_RENR, bundle.getString("access_token"));
		editor.putLong(EXPIRESTIME_RENR, bundle.getLong("expires_in"));
		editor.commit();
	}

	/**
	 * The returned object carries only token and expiry; its id fields are never set here.
	 */
	public static Oauth2AccessToken getRenrToken(Context context) {
		Oauth2AccessToken oat = new Oauth2AccessToken();
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		oat.setToken(share.getString(ACCESSTOKEN_RENR, null));
		oat.setExpiresTime(share.getLong(EXPIRESTIME_RENR, 0));
		return oat;
	}

	/**
	 * Removes the token and zeroes the expiry, matching the defaults read by getRenrToken.
	 */
	public static void clearRenrToken(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_RENR, null);
		editor.putLong(EXPIRESTIME_RENR, 0);
		editor.commit();
	}

	// QQ空间
	private static final String ACCESSTOKEN_QZONE = "accessToken_Qzone";
	private static final String EXPIRESTIME_QZONE = "expiresTime_Qzone";
	private static final String OPENID_QZONE = "openid_Qzone";
	private static final String APPID_QZONE = "appid_Qzone";

	/**
	 * Qzone also stores the appid from the Bundle. Like Tencent and Renren, it expects expires_in
	 * as a long.
	 */
	public static void saveQzoneToken(Context context, Bundle bundle) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_QZONE, bundle.getString("access_token"));
		editor.putLong(EXPIRESTIME_QZONE, bundle.getLong("expires_in"));
		editor.putString(OPENID_QZONE, bundle.getString("openid"));
		editor.putString(APPID_QZONE, bundle.getString("appid"));
		editor.commit();
	}

	/**
	 * Fills the openid and appid alongside the token and expiry; any of them may be null if never
	 * saved.
	 */
	public static Oauth2AccessToken getQzoneToken(Context context) {
		Oauth2AccessToken oat = new Oauth2AccessToken();
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		oat.setToken(share.getString(ACCESSTOKEN_QZONE, null));
		oat.setExpiresTime(share.getLong(EXPIRESTIME_QZONE, 0));
		oat.setQzoneOpenid(share.getString(OPENID_QZONE, null));
		oat.setQzoneAppid(share.getString(APPID_QZONE, null));
		return oat;
	}

	/**
	 * Reads the same openid key that getQzoneToken uses.
	 */
	public static String getQzoneOpenid(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		return share.getString(OPENID_QZONE, null);
	}

	/**
	 * Clears all four Qzone keys so that later reads return null or 0.
	 */
	public static void clearQzoneToken(Context context) {
		SharedPreferences share = context.getSharedPreferences(WEIBO_CACHE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(ACCESSTOKEN_QZONE, null);
		editor.putLong(EXPIRESTIME_QZONE, 0);
		editor.putString(OPENID_QZONE, null);
		editor.putString(APPID_QZONE, null);
		editor.commit();
	}
}
