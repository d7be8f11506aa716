/*
 * Callback base with a no-op per result type; the caller's compile-time argument type picks the
 * overload, so a result whose overload isn't overridden is dropped.
 */
package cn.com.dallanor.listener;

import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接口回调，按需覆盖
 */
public class AsyncResponseHandler {

	public void onComplete(JSONObject content) {
	}

	public void onComplete(JSONArray content) {
	}

	public void onComplete(Weather content) {
	}

	public void onComplete(List<Weather> content) {
	}

	public void onComplete(WeatherMedia content) {
	}

	public void onError(Throwable error, String content) {
	}
}
