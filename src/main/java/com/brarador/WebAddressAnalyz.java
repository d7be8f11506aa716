/*
 * Parses the pageinfo array of a JSON document into Page objects. jsonAnalyz empties the caller's
 * list first, then appends one Page per element, reading url, name, photo and an integer type
 * given as a string. A JSONException is printed and stops parsing, keeping the pages already
 * added; a non-numeric type throws NumberFormatException, which is not caught here.
 */
package com.brarador;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAddressAnalyz {
	private Context mContext;

	public WebAddressAnalyz(Context context) {
		mContext = context;
	}

	public void jsonAnalyz(String jsonString, List<Page> pages,
			SetInfo setInfo) {
		JSONObject rootJSONObject;
		JSONArray pageInfoJSONArray;

		try {
			rootJSONObject = new JSONObject(jsonString);

			// PageInfo Analyze
			pageInfoJSONArray = rootJSONObject.getJSONArray("pageinfo");
			pages.clear();
			for (int i = 0; i < pageInfoJSONArray.length(); ++i) {
				JSONObject pageInfoItem = pageInfoJSONArray.getJSONObject(i);
				Page page = new Page();
				page.url = pageInfoItem.getString("url");
				page.name = pageInfoItem.getString("name");
				page.type = Integer.parseInt(pageInfoItem.getString("type"));
				page.photo = pageInfoItem.getString("photo");
				pages.add(page);
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
}
