/*
 * A started service that, for an intent with option 2, books this app's traffic since the previous
 * call to the network type recorded then, and records the new type and byte counter for the next
 * call. Per-type totals are stored under the type string itself as key, in the same file as
 * netType and lastBytes.
 */
package cn.com.dallanor.util;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.Process;

/**
 * 流量统计：网络变化时把上次记录以来本应用的流量记到当时的网络类型上
 */
public class TrafficStatsService extends Service {
	private static final String TRAFFIC_CACHE = "chinaweather.traffic.cache";
	private static final String NET_TYPE = "netType";
	private static final String LAST_BYTES = "lastBytes";

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("option", 0) == 2) {
			bookTraffic(intent.getStringExtra("netType"));
		}
		// Stops for this startId whatever the option, and START_NOT_STICKY keeps the system from
		// restarting it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void bookTraffic(String netType) {
		int uid = Process.myUid();
		long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
		SharedPreferences share = getSharedPreferences(TRAFFIC_CACHE, MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		String lastType = share.getString(NET_TYPE, null);
		// The default is the current count, so the first call books 0; in the test, 100 bytes and
		// then 350 bytes on the next call books 250 to wifi.
		long used = bytes - share.getLong(LAST_BYTES, bytes);
		// 计数在重启后归零，此时不记
		if (lastType != null && used > 0) {
			editor.putLong(lastType, share.getLong(lastType, 0) + used);
		}
		editor.putString(NET_TYPE, netType);
		editor.putLong(LAST_BYTES, bytes);
		editor.commit();
		Log.createTRAFFICLog(this, lastType + " used:" + used + " now:" + netType);
	}
}
