/*
 * Turns an HTTP response whose body packs several segments into a list of strings, and delivers
 * that list through the parent handler's message loop. sendResponseMessage buffers the whole body
 * and reads the segment layout from the "lengthn" header. It then splits the body with
 * ZipStr.splitByte, decrypts each part when needDecrypt is set, uncompresses it and decodes it as
 * UTF-8. The outcome is posted as message 0 for success or 1 for failure. handleMessage unpacks
 * the Object[] payload and passes it down the onSuccess or onFailure overload chain.
 */
package cn.com.dallanor.http;

import android.os.Message;

import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.ZipStr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class ZipFilesHttpResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * Header value from the most recent response; each call to sendResponseMessage overwrites it.
	 */
	private String lengthn;

	public ZipFilesHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		super(needDecrypt, needUncompress);
	}

	/**
	 * Innermost success callback, empty by default. The three-argument overload calls the
	 * two-argument one, which calls this one, so a subclass may override whichever level it needs.
	 */
	public void onSuccess(List<String> content) {
	}

	public void onSuccess(int statusCode, List<String> content) {
		onSuccess(content);
	}

	public void onSuccess(int statusCode, Header[] headers,
			List<String> content) {
		onSuccess(statusCode, content);
	}

	public void onFailure(Throwable error, List<String> content) {
		// Falls back to the String-based failure callback, passing the list's toString form, or
		// null when there is no list.
		onFailure(error, content == null ? null : content.toString());
	}

	void sendFailureMessage(Throwable e, List<String> responseBody) {
		// Payload order [error, body] must match what case 1 of handleMessage casts.
		sendMessage(obtainMessage(1, new Object[] { e,
				responseBody }));
	}

	void sendSuccessMessage(int statusCode, Header[] headers,
			List<String> responseBody) {
		// Payload order [status, headers, body] must match case 0 of handleMessage; the int status
		// is boxed here and unboxed there.
		sendMessage(obtainMessage(0, new Object[] { statusCode,
				headers, responseBody }));
	}

	void handleSuccessMessage(int statusCode, Header[] headers,
			List<String> responseBody) {
		onSuccess(statusCode, headers, responseBody);
	}

	void handleFailureMessage(Throwable e, List<String> responseBody) {
		onFailure(e, responseBody);
	}

	@Override
	void handleMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case 0:
			response = (Object[]) msg.obj;
			handleSuccessMessage(((Integer) response[0]).intValue(),
					(Header[]) response[1], (List<String>) response[2]);
			break;
		case 1:
			response = (Object[]) msg.obj;
			handleFailureMessage((Throwable) response[0],
					(List<String>) response[1]);
			break;
		// Message codes other than 0 and 1 are ignored.
		default:
			break;
		}
	}

	@Override
	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		byte[] responseBody = null;
		List<String> result = null;
		try {
			HttpEntity entity = null;
			HttpEntity temp = response.getEntity();
			if (temp != null) {
				// Buffering lets the body be read in full even if the underlying stream can only
				// be consumed once.
				entity = new BufferedHttpEntity(temp);
			}

			// A response without an entity yields an empty body rather than null.
			responseBody = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			// 取到长度，没有长度的应答（如错误页）按失败处理
			Header lengthnHeader = response.getFirstHeader("lengthn");
			if (lengthnHeader == null) {
				// HttpResponseException is an IOException, so this lands in the catch below and
				// reports failure with a null body.
				throw new HttpResponseException(status.getStatusCode(), "no lengthn");
			}
			lengthn = lengthnHeader.getValue();
			List<byte[]> splitByteArray = ZipStr
					.splitByte(responseBody, lengthn);
			result = new ArrayList<String>();
			for (byte[] bytes : splitByteArray) {
				// 自己代码中封装的解密和解压
				if (needDecrypt) {
					bytes = DecStr.decrypt(bytes);
				}
				// Every segment is uncompressed, after any decryption, before it is decoded.
				bytes = ZipStr.uncompress(bytes);
				String str = new String(bytes, "UTF-8");
				result.add(str);
			}
		} catch (IOException e) {
			// Any read, header, split or decode failure ends here with no result list, and the
			// status-code check below is skipped.
			sendFailureMessage(e, (String) null);
			return;
		}

		// The status is checked only after a successful parse. For example, a 404 that carries
		// lengthn is still reported as failure, but with the decoded list attached.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(
					status.getStatusCode(), status.getReasonPhrase()), result);
		} else {
			sendSuccessMessage(status.getStatusCode(),
					response.getAllHeaders(), result);
		}
	}
}
