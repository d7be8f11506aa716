/*
 * Turns an HTTP response into one success or failure callback. sendResponseMessage reads the whole
 * body on the worker thread, undoes the layers the flags select, and wraps the outcome as a
 * Message with what 0 and obj {content}, or what 1 and obj {error, body}. sendMessage posts it to
 * the Handler made at construction or dispatches it at once, and handleMessage unpacks it into
 * onSuccess or onFailure for subclasses to override.
 */
package cn.com.dallanor.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.ZipStr;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * 请求回调：应答在工作线程解密、解压，回调在创建者线程的Looper上执行
 */
public class AsyncHttpResponseHandler {
	protected boolean needDecrypt;
	protected boolean needUncompress;
	private Handler handler;

	public AsyncHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		this.needDecrypt = needDecrypt;
		this.needUncompress = needUncompress;
		// Only a creating thread with a Looper gets a Handler; otherwise callbacks run on the pool
		// thread that received the response.
		if (Looper.myLooper() != null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(obtainMessage(1, new Object[] { e, responseBody }));
	}

	void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	Message obtainMessage(int what, Object obj) {
		return Message.obtain(handler, what, obj);
	}

	void handleMessage(Message msg) {
		Object[] response = (Object[]) msg.obj;
		if (msg.what == 0) {
			onSuccess((String) response[0]);
		} else if (msg.what == 1) {
			onFailure((Throwable) response[0], (String) response[1]);
		}
	}

	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		String content = null;
		try {
			HttpEntity entity = response.getEntity();
			byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			// Decryption comes before gzip, so a body compressed and then encrypted is unwrapped
			// outer layer first; swapping the steps would hand ciphertext to the gzip reader.
			if (needDecrypt) {
				bytes = DecStr.decrypt(bytes);
			}
			if (needUncompress) {
				bytes = ZipStr.uncompress(bytes);
			}
			content = new String(bytes, "UTF-8");
		} catch (IOException e) {
			// A read, decrypt or gzip failure is reported without the HTTP status, even when that
			// status is an error.
			sendFailureMessage(e, null);
			return;
		}

		// Statuses of 300 and above, redirects included, fail with HttpResponseException holding
		// the code and the decoded body; a 404 reaches onFailure with getStatusCode() 404.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), content);
		} else {
			sendMessage(obtainMessage(0, new Object[] { content }));
		}
	}
}
