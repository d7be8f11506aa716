/*
 * Manages interface authorization. oauthWeather posts an oauth request carrying the app key and,
 * on an object reply with a positive expires_in, stores the expiry time in a private preferences
 * file that isExpires compares with the clock. getAppKey reads manifest meta-data, and
 * getBaseUpload joins the user id and device values into one Base64 string.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口授权
 */
public class AuthorizeUtil {
	private static final String AUTH_CACHE = "chinaweather.auth.cache";
	private static final String EXPIRES = "expires";

	/**
	 * 获取meta-data中的APPKEY
	 */
	public static String getAppKey(Context context) {
		String appKey = "";
		try {
			// Any failure, such as absent meta-data, leaves the "" default; meta-data without
			// APPKEY gives null through Bundle.getString.
			appKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("APPKEY");
		} catch (Exception e) {
		}
		return appKey;
	}

	/**
	 * uk参数：用户标识与设备信息，Base64编码
	 */
	public static String getBaseUpload(Context context) {
		// Every field sits between bars, "|id|type|os|version|category|", so an empty user id
		// still keeps its slot.
		String upload = "|" + UserIdUtil.getUserId(context) + "|" + DeviceUtil.getDeviceType() + "|" + DeviceUtil.getMobileVersion() + "|"
				+ DeviceUtil.getSoftVersion(context, true) + "|" + DeviceUtil.getCategory(context) + "|";
		return Base64Encoder.encode(upload);
	}

	/**
	 * 未授权或授权已过期
	 */
	public static boolean isExpires(Context context) {
		SharedPreferences share = context.getSharedPreferences(AUTH_CACHE, Context.MODE_PRIVATE);
		// A never-saved expiry reads as 0, so this is true before the first grant; an expiry equal
		// to now also counts as expired.
		return share.getLong(EXPIRES, 0) <= System.currentTimeMillis();
	}

	/**
	 * 申请授权，保存应答给出的有效期（expires_in，秒）
	 */
	public static void oauthWeather(final Context context, final AsyncResponseHandler handler) {
		JSONObject queryJson = new JSONObject();
		try {
			queryJson.put("method", "oauth");
			queryJson.put("appKey", getAppKey(context));
		} catch (JSONException e) {
			// This error reaches the caller synchronously, before any request is sent.
			handler.onError(e, "params error");
			return;
		}
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {

			@Override
			public void onSuccess(JSONObject content) {
				long expiresIn = content.optLong("expires_in");
				// A missing, zero or non-numeric expires_in gives 0 and is refused; the stored
				// expiry is left as it was.
				if (expiresIn <= 0) {
					handler.onError(new Exception("oauth refused"), content.toString());
					return;
				}
				SharedPreferences.Editor editor = context.getSharedPreferences(AUTH_CACHE, Context.MODE_PRIVATE).edit();
				// Seconds become milliseconds: expires_in 7200 stores now + 7,200,000 ms. The
				// expiry is committed before onComplete runs, so the caller already sees isExpires
				// false there.
				editor.putLong(EXPIRES, System.currentTimeMillis() + expiresIn * 1000);
				editor.commit();
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		// The request body goes out gzipped and unencrypted; the reply is decrypted but not
		// decompressed, per the handler flags.
		AsyncClient.post(context, "http://app.dallanor.com.cn/smartWeather", queryJson.toString(), false, true, responseHandler);
	}
}
