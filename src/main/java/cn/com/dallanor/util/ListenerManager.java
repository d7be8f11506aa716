/*
 * Holds one process-wide NotificationListener. Registering a listener replaces the previous one,
 * and null is ignored so the existing listener stays in place.
 */
package cn.com.dallanor.util;

import cn.com.dallanor.listener.NotificationListener;

/**
 * 监听管理类
 */
public class ListenerManager {
	private static NotificationListener recvListener = null;

	protected static NotificationListener getRecvListener() {
		return recvListener;
	}

	public static void registerReceiver(NotificationListener listener) {
		if (listener != null) {
			recvListener = listener;
		}
	}

}
