/*
 * Writes debug-level lines to the platform log under the tag PushNotification or TrafficStats.
 */
package cn.com.dallanor.util;

import android.content.Context;

/**
 * 推送与流量统计的日志
 */
public class Log {

	public static void createPNLog(Context context, String msg) {
		android.util.Log.d("PushNotification", msg);
	}

	public static void createTRAFFICLog(Context context, String msg) {
		android.util.Log.d("TrafficStats", msg);
	}
}
