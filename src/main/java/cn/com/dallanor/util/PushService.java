/*
 * Service that, when started with network access, first obtains a location and then posts a
 * pipe-delimited request to the push server. Each returned warning is recorded through PushUtil
 * with its expiry, then handed to the registered NotificationListener on a single background
 * thread. Without network it cancels the alarm that would start it again. The listener thread pool
 * is shut down when the service is destroyed.
 */
package cn.com.dallanor.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends Service {
	/**
	 * With a single thread, listener calls run one at a time, in the order messages were
	 * processed.
	 */
	private ExecutorService listenerExecutor = Executors
			.newSingleThreadExecutor();

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {

	}

	public void onStart(Intent intent, int arg1) {
		Log.createPNLog(this, "PushService onStart");

		// Network is available: 获取地理位置后拉取消息
		boolean isNetworkAvailable = TrafficStatsUtil.isNetworkAvailable(this);
		if (isNetworkAvailable) {
			// The server request is sent only from the location callback, after getLocation
			// finishes.
			new BDLocationUtil(this) {
				@Override
				protected void onReceiveLocation() {
					PushService.this.checkNotificationFromServer();
				}

			}.getLocation();
		} else {
			// Network is unavailable
			stopAlarm(this);
		}
	}

	/**
	 * 从服务器获取推送消息
	 */
	private void checkNotificationFromServer() {
		Log.createPNLog(this, "checkNotificationFromServer");
		// 用户标识
		String pushAdd = UserIdUtil.getUserId(this);

		String location = PushUtil.getLoc(this);
		String msgId = PushUtil.getValidWarning(this);
		String appKey = AuthorizeUtil.getAppKey(this);

		// Produces, for example, "|uid|loc|7,9|key|". Null values appear as the text "null". msgId
		// comes from getValidWarning, which also prunes expired and duplicate entries from the
		// cache.
		String updata = "|" + pushAdd + "|" + location + "|" + msgId + "|"
				+ appKey + "|";
		Log.createPNLog(this, "send param:" + updata);
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(
				true, false) {

			@Override
			public void onSuccess(JSONObject response) {
				Log.createPNLog(PushService.this, "onSuccess:"
						+ response.toString());
				// Only responses whose "s" field equals 1 are processed; their warnings are read
				// from the "d" array.
				if (response.optInt("s") == 1) {
					JSONArray warnings = response.optJSONArray("d");
					for (int j = 0; j < warnings.length(); j++) {
						JSONObject warning = warnings.optJSONObject(j);
						int id = warning.optInt("id");
						long time = warning.optLong("e");
						// Each warning's "e" value is stored as its lifetime. Saving it before
						// dispatch means its id is sent with the next request.
						PushUtil.saveValidWarning(PushService.this, id, time);
						PushService.this.processMessage(warning);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.createPNLog(PushService.this, "onFailure:" + content);
			}

		};
		AsyncClient.post(this, "http://msg.push-host.example/gpns/msg/get", updata,
				false, true, responseHandler);
	}

	private void processMessage(JSONObject warning) {
		// Removes the lifetime field, so the listener receives the warning without it.
		warning.remove("e");
		listenerExecutor.submit(new ListenerNotification(warning.toString()));
	}

	private class ListenerNotification implements Runnable {
		private String msg;

		public ListenerNotification(String msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			// Runs on the executor thread, not the main thread, and calls whichever listener was
			// registered most recently.
			ListenerManager.getRecvListener().processMessage(msg);
		}

	}

	/**
	 * 停止Service下次定时器唤醒
	 */
	private void stopAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Service.ALARM_SERVICE);
		Intent i = new Intent(context, PushService.class);
		// cancel matches alarms whose PendingIntent has an equal intent for this service and
		// request code 0.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		Log.createPNLog(this, "PushService close");
	}

	/**
	 * 关闭线程池
	 */
	private void stop() {
		// shutdown lets queued notifications finish but accepts no new ones.
		listenerExecutor.shutdown();
	}

	public void onDestroy() {
		stop();
	}
}
