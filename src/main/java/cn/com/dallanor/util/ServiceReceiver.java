/*
 * Listens for connectivity-change broadcasts. When one reports a connected network, it starts
 * TrafficStatsService with option 2 and a netType of "wifi" or "mobile". Disconnects and all other
 * actions are ignored.
 */
package cn.com.dallanor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * 网络活动
 */
public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 如果相等的话就说明网络状态发生了变化
		// 网络连接后将当前网络类型通知流量统计服务
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				// Only the CONNECTED state triggers the service; connecting and disconnected
				// states are ignored.
				boolean isConnected = info.getState() == NetworkInfo.State.CONNECTED;
				if (isConnected) {
					String netType;
					// The type name must equal "WIFI" exactly; every other network type is
					// reported as "mobile".
					if ("WIFI".equals(info.getTypeName())) {
						netType = "wifi";
					} else {
						netType = "mobile";
					}
					Log.createTRAFFICLog(context, "onReceive netType:" + netType);
					Intent service = new Intent(context,
							TrafficStatsService.class);
					// TrafficStatsService reads the "option" and "netType" extras from this
					// Bundle.
					Bundle bundle = new Bundle();
					bundle.putInt("option", 2);
					bundle.putString("netType", netType);
					service.putExtras(bundle);
					context.startService(service);
				}
			}
		}
	}

}
