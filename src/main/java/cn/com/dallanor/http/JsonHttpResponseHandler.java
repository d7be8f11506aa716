/*
 * Parses a successful body with JSONTokener and routes it to the JSONObject or JSONArray overload;
 * parse errors and any other top-level value go to onFailure with the raw text, on the thread that
 * runs the string callback.
 */
package cn.com.dallanor.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 应答按JSON解析，非JSON应答回调onFailure
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

	public JsonHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		super(needDecrypt, needUncompress);
	}

	public void onSuccess(JSONObject content) {
	}

	public void onSuccess(JSONArray content) {
	}

	@Override
	public void onSuccess(String content) {
		try {
			Object json = new JSONTokener(content).nextValue();
			if (json instanceof JSONObject) {
				onSuccess((JSONObject) json);
			} else if (json instanceof JSONArray) {
				onSuccess((JSONArray) json);
			} else {
				// A bare number, string, boolean or null parses but is neither type, so it is
				// reported as "not JSON".
				onFailure(new JSONException("not JSON"), content);
			}
		} catch (JSONException e) {
			onFailure(e, content);
		}
	}
}
