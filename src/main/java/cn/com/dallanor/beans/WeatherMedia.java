/*
 * Wraps a media JSON object as given; nothing here reads or checks it.
 */
package cn.com.dallanor.beans;

import org.json.JSONObject;

/**
 * 天气媒体信息
 */
public class WeatherMedia {
	private JSONObject content;

	public static WeatherMedia parseWeatherMedia(JSONObject content) {
		WeatherMedia media = new WeatherMedia();
		media.content = content;
		return media;
	}
}
