/*
 * Builds request URLs or JSON bodies for a remote weather service and hands them to AsyncClient,
 * wrapping each caller's AsyncResponseHandler in a response handler that passes on results or
 * errors. Single weather, batch weather and weather-media requests go through getDataByAuthorize.
 * It first refreshes authorization through AuthorizeUtil if needed, then runMethod dispatches by
 * method name to the matching private fetcher. The location lookups store the resolved city in the
 * shared UserData instance before notifying the caller, while the parse helpers answer
 * synchronously from AssetsUtil without any request. Every network method returns at once, and its
 * result arrives later through the handler.
 */
package cn.com.dallanor.api;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.com.dallanor.beans.UserData;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;
import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.AsyncHttpResponseHandler;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.http.ZipFilesHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AssetsUtil;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.Base64Encoder;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.StatisticUtil;
import cn.com.dallanor.util.UserIdUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, since every member is static; the only data kept between calls lives in
 * UserData, UserIdUtil and AuthorizeUtil.
 */
public class WeatherAPI {
	/**
	 * 接口版本号
	 */
	public static final String VERSION = "ChinaWeatherAPI_Android_2.3.8";

	/**
	 * 获取历史天气
	 * 
	 * @param context
	 * @param cityId
	 *            城市id
	 * @param language
	 *            语言
	 */
	public static void getHistoryWeather(final Context context, String cityId, String language, final AsyncResponseHandler handler) {
		// The URL has the form <base>/<language>/<cityId>.html, and both values are appended as
		// given, with no encoding.
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/cityclimate/");
		url.append(language);
		url.append("/");
		url.append(cityId);
		url.append(".html");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONObject content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 获取热门城市
	 * 
	 * @param context
	 */
	public static void getHotCity(final Context context, final AsyncResponseHandler handler) {
		// The hot-city reply arrives through the JSONArray overload of onSuccess, unlike the other
		// JSON requests here, which override the JSONObject one.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONArray content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, "http://data.dallanor.com.cn/adidata/hotcity.html", responseHandler);
	}

	/**
	 * 获取新闻列表
	 * 
	 * @param context
	 */
	public static void getNewsList(final Context context, String category, String pageNum, final AsyncResponseHandler handler) {
		// The URL has the form <base>/<category>/<pageNum>.html. getNewsContent builds the same
		// path shape with an article id in place of the page number, so only that last segment
		// tells the two requests apart.
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/adinews/");
		url.append(category);
		url.append("/");
		url.append(pageNum);
		url.append(".html");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONObject content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 获取新闻详情
	 * 
	 * @param context
	 */
	public static void getNewsContent(final Context context, String category, String id, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/adinews/");
		url.append(category);
		url.append("/");
		url.append(id);
		url.append(".html");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONObject content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 根据IP获取所在城市
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getGeoByIp(final Context context, final AsyncResponseHandler handler) {
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}

			@Override
			public void onSuccess(JSONObject content) {
				// Any error while reading the city or storing the location is swallowed, and the
				// finally block still delivers the raw response, so the caller is notified even
				// when UserData was not updated.
				try {
					String cityId = content.optString("cityId");
					// Longitude and latitude are passed as empty strings because the IP lookup
					// yields only a city id.
					JSONObject location = StatisticUtil.getLocation("", "", cityId);
					UserData.getInstance(context).setLocation(location);
				} catch (Exception e) {
				} finally {
					handler.onComplete(content);
				}
			}
		};
		AsyncClient.get(context, "http://geoip.dallanor.com.cn/g/ChinaWeather.php", responseHandler);
	}

	/**
	 * 根据经纬度获取所在城市
	 * 
	 * @param context
	 * @param handler
	 */
	@SuppressLint("SimpleDateFormat")
	public static void getGeo(final Context context, final String longitude, final String latitude, final AsyncResponseHandler handler) {
		// When no user id is stored, a fetch starts in the background but is not awaited, so the
		// geo request below goes out at once and may be sent before the id is saved.
		if (CommonUtil.isEmpty(UserIdUtil.getUserId(context))) {
			getUserId(context);
		}
		String url;
		try {
			// The timestamp has minute precision as twelve digits, so a request at 14:05 ends it
			// with 1405. The signed string and the requested URL share this one value.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			String date = sdf.format(new Date());
			// The string that gets signed carries the full app id. The URL actually requested
			// carries only the first six characters of the app id, plus the Base64-encoded
			// signature in the key parameter.
			String public_key = String.format("http://geo.dallanor.com.cn/al1/?lon=%s&lat=%s&date=%s&appid=%s", longitude, latitude, date, "YOUR_APP_ID");

			String signurl = DecStr.getSignature(public_key);
			String key = Base64Encoder.encode(signurl);
			url = String.format("http://geo.dallanor.com.cn/al1/?lon=%s&lat=%s&date=%s&appid=%s", longitude, latitude, date, "YOUR_APP_ID".substring(0, 6));
			url = url + "&key=" + key;

		} catch (Exception e) {
			// A failure while formatting, signing or encoding is reported with null content, and
			// no request is sent.
			handler.onError(e, null);
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(false, false) {
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}

			@Override
			public void onSuccess(JSONObject content) {
				try {
					String status = content.optString("status");
					// Only status "0" stores the location, though other statuses still reach the
					// caller through finally. A reply without a geo object throws a
					// NullPointerException here, which is swallowed.
					if ("0".equalsIgnoreCase(status)) {
						String cityId = content.optJSONObject("geo").optString("id");
						JSONObject location = StatisticUtil.getLocation(longitude, latitude, cityId);
						UserData.getInstance(context).setLocation(location);
					}
				} catch (Exception e) {
				} finally {
					handler.onComplete(content);
				}
			}
		};

		AsyncClient.get(context, url, responseHandler);
	}

	/**
	 * 搜索城市列表
	 * 
	 * @param context
	 * @param nameZh
	 *            中文名称
	 * @param nameEn
	 *            英文名称
	 * @param areaId
	 *            城市id
	 * @param postCode
	 *            城市邮政编码
	 * @param telCode
	 *            城市电话区号
	 * @param keyWord
	 *            关键字
	 * @param start
	 *            开始位置
	 * @param limit
	 *            查询个数
	 * @param handler
	 */
	public static void searchCity(Context context, String nameZh, String nameEn, String areaId, String postCode, String telCode, String keyWord, int start,
			int limit, final AsyncResponseHandler handler) {
		JSONObject queryJson;
		try {
			queryJson = new JSONObject();
			JSONObject queryCondition = new JSONObject();
			// With org.json, putting a null value removes the key, so null search fields are left
			// out of the body instead of being sent as null.
			queryCondition.put("nameZh", nameZh);
			queryCondition.put("nameEn", nameEn);
			queryCondition.put("areaId", areaId);
			queryCondition.put("postCode", postCode);
			queryCondition.put("telCode", telCode);
			queryCondition.put("keyWord", keyWord);

			JSONObject pagin = new JSONObject();
			pagin.put("start", start);
			pagin.put("limit", limit);

			queryJson.put("condition", queryCondition);
			queryJson.put("pagination", pagin);
			queryJson.put("appKey", AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			// Any exception while building the body reaches the handler as "params error", and no
			// request is made.
			handler.onError(e, "params error");
			return;
		}

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, false) {

			@Override
			public void onSuccess(JSONObject content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};

		AsyncClient.post(context, "http://app.dallanor.com.cn/area/search", queryJson.toString(), false, true, responseHandler);
	}

	/**
	 * 获取单个城市的天气
	 * 
	 * @param context
	 * @param cityId
	 *            城市id
	 * @param language
	 *            语言
	 * @param handler
	 */
	public static void getWeather(final Context context, String cityId, final String language, final AsyncResponseHandler handler) {
		List<String> cityIds = new ArrayList<String>();
		// The single id is wrapped in a list so it can share the authorization path; runMethod
		// reads only element 0 for this method name.
		cityIds.add(cityId);
		getDataByAuthorize(context, "Weather", cityIds, language, handler);
	}

	/**
	 * 批量获取天气
	 * 
	 * @param context
	 * @param cityIds
	 * @param language
	 * @param handler
	 */
	public static void getWeathers(Context context, List<String> cityIds, String language, final AsyncResponseHandler handler) {
		// The list is passed on unchanged, and each id later becomes one segment of a single
		// combined URL.
		getDataByAuthorize(context, "Weathers", cityIds, language, handler);
	}

	/**
	 * 获取天气媒体信息
	 * 
	 * @param context
	 * @param cityId
	 * @param handler
	 */
	public static void getWeatherMedia(final Context context, String cityId, final String language, final AsyncResponseHandler handler) {
		List<String> cityIds = new ArrayList<String>();
		cityIds.add(cityId);
		getDataByAuthorize(context, "WeatherMedia", cityIds, language, handler);
	}

	/**
	 * 从服务器获取携带国际化语言的天气
	 * 
	 * @param context
	 * @param cityId
	 *            城市id
	 * @param language
	 *            语言
	 * @param handler
	 */
	private static void getWeatherFromService(final Context context, final String cityId, final String language, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/cwapidata/");
		url.append(language);
		url.append("/");
		url.append(cityId);
		url.append(".html?uk=");
		// The uk query value comes from AuthorizeUtil.getBaseUpload on every call.
		url.append(AuthorizeUtil.getBaseUpload(context));

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONObject content) {
				// The caller's onComplete runs inside this try, so an exception thrown by that
				// callback is also reported through onError as "parse failed".
				try {
					Weather w = Weather.parseWeather(content);
					// The city is recorded as viewed only after parsing has succeeded.
					UserData.getInstance(context).addViewedCityId(cityId);
					handler.onComplete(w);
				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}

	/**
	 * 获取批量的天气数据
	 * 
	 * @param context
	 * @param cityIds
	 * @param language
	 * @param handler
	 */
	private static void getWeathersFromService(final Context context, final List<String> cityIds, final String language, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/cwapidata/");
		// Several files are combined into one request. For language en and ids A and B the URL is
		// <base>/??en/A.html,en/B.html?uk=<value>, because a comma goes only between entries. With
		// an empty list nothing appears between ?? and ?uk=.
		url.append("??");
		int length = cityIds.size();
		for (int i = 0; i < length; i++) {
			url.append(language);
			url.append("/");
			url.append(cityIds.get(i));
			url.append(".html");
			if (i < (length - 1)) {
				url.append(",");
			}
		}
		url.append("?uk=");
		url.append(AuthorizeUtil.getBaseUpload(context));
		ZipFilesHttpResponseHandler responseHandler = new ZipFilesHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(List<String> content) {
				try {
					// The zip handler yields one string per returned file. A null list is passed
					// on as null, and the cast selects the List<Weather> overload of onComplete.
					if (null != content) {
						List<Weather> resArray = new ArrayList<Weather>();
						// Parsing is all-or-nothing: one bad entry fails the whole batch through
						// onError, and no ids are marked as viewed.
						for (String cs : content) {
							Weather w = Weather.parseWeather(cs);
							resArray.add(w);
						}
						UserData ud = UserData.getInstance(context);
						// Every requested id is marked as viewed, taken from cityIds rather than
						// from the parsed results, so the two lists are not matched against each
						// other.
						for (String id : cityIds)
							ud.addViewedCityId(id);
						handler.onComplete(resArray);
					} else {
						handler.onComplete((List<Weather>) null);
					}
				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);

	}

	/**
	 * 从服务器获取天气媒体
	 * 
	 * @param context
	 * @param cityId
	 * @param handler
	 */
	private static void getWeatherMediaFromService(final Context context, String cityId, final String language, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		url.append("http://data.dallanor.com.cn/adisubdata/");
		url.append(language);
		url.append("/");
		url.append(cityId);
		url.append(".html?uk=");
		url.append(AuthorizeUtil.getBaseUpload(context));

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {

			@Override
			public void onSuccess(JSONObject content) {
				try {
					// Unlike the weather fetchers, this one does no viewed-city bookkeeping.
					WeatherMedia info = WeatherMedia.parseWeatherMedia(content);
					handler.onComplete(info);
				} catch (Exception e) {
					handler.onError(e, "parse failed");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);

	}

	/**
	 * 获取预警信息
	 * 
	 * @param context
	 * @param id
	 *            预警信息代码
	 * @return
	 */
	public static String parseWarning(Context context, String id) {
		// Looks up the warning code through AssetsUtil and returns the result directly, with no
		// network request.
		return AssetsUtil.getWarningInfo(context, id);
	}

	/**
	 * 获取AQI信息
	 * 
	 * @param context
	 * @param num
	 *            aqi数值
	 * @return
	 */
	public static JSONArray parseAQI(Context context, String num) {
		// A synchronous lookup of the given AQI number through AssetsUtil; no request is made.
		return AssetsUtil.getAQILevelInf(context, num);
	}

	/**
	 * Posts {"method":"uuid","appKey":...} and stores the reply body as the user id unless it
	 * equals "error" in any letter case. No failure callback is overridden, and nothing reports
	 * back to whoever triggered the fetch.
	 */
	private static void getUserId(final Context context) {
		JSONObject queryJson = null;
		try {
			queryJson = new JSONObject();
			queryJson.put("method", "uuid");
			queryJson.put("appKey", AuthorizeUtil.getAppKey(context));
		} catch (Exception e) {
			// If the body cannot be built, the fetch is dropped without any notice.
			return;
		}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(String content) {
				if (!"error".equalsIgnoreCase(content)) {
					UserIdUtil.saveUserIdAll(context, content);
				}
			}
		};

		AsyncClient.post(context, "http://app.dallanor.com.cn/smartWeather", queryJson.toString(), false, true, responseHandler);
	}

	/**
	 * 用户验证
	 * 
	 * @param context
	 * @param methodName
	 * @param handler
	 */
	private static void getDataByAuthorize(final Context context, final String methodName, final List<String> cityIds, final String language,
			final AsyncResponseHandler handler) {
		// 判断APPKEY是否过期
		if (!AuthorizeUtil.isExpires(context)) {
			// The key is still valid, so the request is dispatched at once.
			runMethod(context, methodName, cityIds, language, handler);
		} else {
			// The key has expired, so authorization runs first and the data request is dispatched
			// only once it completes. Authorization errors go to the caller's handler, and the
			// data request is never made.
			AsyncResponseHandler authHandler = new AsyncResponseHandler() {
				@Override
				public void onComplete(JSONObject content) {
					runMethod(context, methodName, cityIds, language, handler);
				}

				@Override
				public void onError(Throwable error, String content) {
					handler.onError(error, content);
				}
			};
			AuthorizeUtil.oauthWeather(context, authHandler);
		}
	}

	/**
	 * 按方法名调用对应的请求
	 * 
	 * @param context
	 * @param methodName
	 * @param cityIds
	 * @param language
	 * @param handler
	 */
	private static void runMethod(final Context context, final String methodName, final List<String> cityIds, final String language,
			final AsyncResponseHandler handler) {
		// Dispatch uses an exact, case-sensitive name, and any other name does nothing, so the
		// handler is never called. "Weather" and "WeatherMedia" read only cityIds.get(0), so their
		// lists need at least one id.
		if (methodName.equals("Weather")) {
			getWeatherFromService(context, cityIds.get(0), language, handler);
		} else if (methodName.equals("Weathers")) {
			getWeathersFromService(context, cityIds, language, handler);
		} else if (methodName.equals("WeatherMedia")) {
			getWeatherMediaFromService(context, cityIds.get(0), language, handler);
		}

	}

	/**
	 * Synchronous lookup of a weather code in the given language through AssetsUtil; the two
	 * methods below do the same for wind force and wind direction.
	 */
	public static String parseWeather(Context context, String numStr, String language) {
		return AssetsUtil.parseWeather(context, numStr, language);
	}

	public static String parseWindForce(Context context, String numStr, String language) {
		return AssetsUtil.parseWindForce(context, numStr, language);
	}

	public static String parseWindDirection(Context context, String numStr, String language) {
		return AssetsUtil.parseWindDirection(context, numStr, language);
	}

	/**
	 * 获取黄历信息
	 * 
	 * @param context
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param day
	 *            日
	 * @param handler
	 */
	public static void getAlmanac(final Context context, final String year, final String month, final String day, final AsyncResponseHandler handler) {
		StringBuffer url = new StringBuffer();
		// The URL has the form <base>/<year>/<month>/<day>.htm, ending in .htm rather than the
		// .html used by the other requests. The parts are appended as given, with no zero padding
		// added here.
		url.append("http://data.dallanor.com.cn/calendar/");
		url.append(year);
		url.append("/");
		url.append(month);
		url.append("/");
		url.append(day);
		url.append(".htm");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(true, true) {
			@Override
			public void onSuccess(JSONObject content) {
				handler.onComplete(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		AsyncClient.get(context, url.toString(), responseHandler);
	}
}
