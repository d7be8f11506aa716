/*
 * Sends GET and POST requests without blocking the caller: get and post build the request and hand
 * it to send, which runs it on a shared thread pool with a fresh client and passes the response,
 * or any exception, to the handler. The handler then reads and decodes the body and chooses
 * between success and failure; nothing is returned to the caller.
 */
package cn.com.dallanor.http;

import android.content.Context;

import cn.com.dallanor.util.ZipStr;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * 异步请求：在线程池中执行，应答交给handler；代理取JVM的http.proxyHost/http.proxyPort
 */
public class AsyncClient {
	/**
	 * A new thread starts whenever no idle one is free, and idle threads are reused.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		send(new HttpGet(url), handler);
	}

	/**
	 * @param encrypt
	 *            请求体不加密，调用方均传false
	 * @param compress
	 *            请求体以gzip压缩发送
	 */
	public static void post(Context context, String url, String body, boolean encrypt, boolean compress, AsyncHttpResponseHandler handler) {
		HttpPost post = new HttpPost(url);
		try {
			byte[] bytes = body.getBytes("UTF-8");
			if (compress) {
				bytes = ZipStr.compress(bytes);
			}
			post.setEntity(new ByteArrayEntity(bytes));
		} catch (IOException e) {
			// A body that can't be encoded or compressed is never sent; the error takes the same
			// failure path as network errors.
			handler.sendFailureMessage(e, null);
			return;
		}
		send(post, handler);
	}

	private static void send(final HttpUriRequest request, final AsyncHttpResponseHandler handler) {
		executor.execute(new Runnable() {
			public void run() {
				// 仅注册http，连接用后即关
				try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
						.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build()) {
					// sendResponseMessage reads the whole entity before returning, which has to
					// happen before try-with-resources closes the client. Exceptions it throws
					// land in the catch too, including ones from callbacks that run directly on
					// this thread when the handler has no Looper.
					handler.sendResponseMessage(client.execute(request));
				} catch (Exception e) {
					handler.sendFailureMessage(e, null);
				}
			}
		});
	}
}
