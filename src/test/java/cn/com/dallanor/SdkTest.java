/*
 * Robolectric tests that run the SDK against local stub servers and check what reaches callers and
 * preferences. Before each test the JVM proxy properties point at the shared stub server, so
 * requests keep their real URLs but are answered from stub files. Asynchronous calls report into
 * the two result slots through handler() or jsonHandler(), each of which clears them first, and
 * complete() or failed() wait for a slot and assert which one was filled. The remaining tests
 * cover asset code tables, stored social tokens, push, traffic booking and device and string
 * helpers through Robolectric shadows.
 */
package cn.com.dallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.beans.WeatherMedia;
import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.sns.auth.Oauth2AccessToken;
import cn.com.dallanor.sns.util.AuthUtil;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.DeviceUtil;
import cn.com.dallanor.util.ListenerManager;
import cn.com.dallanor.util.PushService;
import cn.com.dallanor.util.PushUtil;
import cn.com.dallanor.util.ServiceReceiver;
import cn.com.dallanor.util.TrafficStatsService;
import cn.com.dallanor.util.UserIdUtil;

import com.brarador.stub.Host;
import com.brarador.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/**
	 * Started once for the class and shared by every test.
	 */
	private static StubServer server;
	private final Application context = RuntimeEnvironment.getApplication();
	/** What the last call handed back: [0] on completion, [1] the error */
	private final Object[] result = new Object[2];
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(new File("stubs/data"), 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtServer() {
		// AsyncClient builds its client with useSystemProperties, so these properties send every
		// request, whatever its host, to the stub server; they are set before each test because
		// one test moves the port elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@Test
	public void weatherComesThroughAuthorization() throws Exception {
		// isExpires is true with no stored expiry; after the weather call it is false, so the call
		// obtained a grant on its way.
		assertTrue(AuthorizeUtil.isExpires(context));
		WeatherAPI.getWeather(context, "101010100", "zh_cn", handler());
		Weather weather = complete();
		assertTrue(weather.getWarningInfo().getJSONObject(0).getString("w9").startsWith("北京市气象台发布暴雨橙色预警"));
		assertFalse(AuthorizeUtil.isExpires(context));

		// Two ids in one call give one Weather each, in order: the first has one warning, the
		// second an empty array, and both ids end up in viewedCityIds.
		WeatherAPI.getWeathers(context, Arrays.asList("101010100", "101020100"), "zh_cn", handler());
		List<Weather> both = complete();
		assertEquals(1, both.get(0).getWarningInfo().length());
		assertEquals(0, both.get(1).getWarningInfo().length());
		String viewed = context.getSharedPreferences("chinaweather.user.cache", Context.MODE_PRIVATE).getString("viewedCityIds", "");
		assertEquals(new HashSet<String>(Arrays.asList("101010100", "101020100")), CommonUtil.Str2HashSet(viewed));

		WeatherAPI.getWeatherMedia(context, "101010100", "zh_cn", handler());
		assertTrue(complete() instanceof WeatherMedia);

		// An unknown id in the batch makes the call fail with the server's 404 status, carried by
		// HttpResponseException.
		WeatherAPI.getWeathers(context, Arrays.asList("101010100", "999999999"), "zh_cn", handler());
		assertEquals(404, ((HttpResponseException) failed()).getStatusCode());
	}

	@Test
	public void authorizationRunsOutAndARefusalReachesTheCaller() throws Exception {
		// The temporary folder holds one reply file under smartWeather, served by a second stub
		// server, and the proxy port points there for this test only.
		File oauth = new File(folder.newFolder("smartWeather"), "oauth.json");
		Files.write(oauth.toPath(), "{\"status\":\"0\",\"expires_in\":1}".getBytes("UTF-8"));
		StubServer authorizer = StubServer.start(folder.getRoot(), 0);
		System.setProperty("http.proxyPort", String.valueOf(authorizer.getPort()));
		AuthorizeUtil.oauthWeather(context, handler());
		// expires_in 1 stores now + 1000 ms, so the grant is valid at once and expired after the
		// 1100 ms sleep.
		complete();
		assertFalse(AuthorizeUtil.isExpires(context));
		Thread.sleep(1100);
		assertTrue(AuthorizeUtil.isExpires(context));

		// The rewritten reply has no expires_in, so optLong gives 0, the caller gets "oauth
		// refused" and no new expiry is saved.
		Files.write(oauth.toPath(), "{\"status\":\"1\"}".getBytes("UTF-8"));
		WeatherAPI.getWeather(context, "101010100", "zh_cn", handler());
		assertEquals("oauth refused", failed().getMessage());
		assertTrue(AuthorizeUtil.isExpires(context));
		authorizer.stop();
	}

	@Test
	public void answersNeedTheirFlagsAndJson() throws Exception {
		// jsonHandler records only JSONObject successes, so each call must end as an object or in
		// onFailure. The same address succeeds with decryption and fails without it; the next two
		// calls must also fail, so a reply read with flags that don't fit it surfaces as an error.
		AsyncClient.get(context, "http://geoip.dallanor.com.cn/g/ChinaWeather.php", jsonHandler(true, false));
		assertEquals("101020100", this.<JSONObject> complete().getString("cityId"));
		AsyncClient.get(context, "http://geoip.dallanor.com.cn/g/ChinaWeather.php", jsonHandler(false, false));
		failed();
		AsyncClient.get(context, "http://data.dallanor.com.cn/adidata/hotcity.html", jsonHandler(true, false));
		failed();
		AsyncClient.post(context, "http://app.dallanor.com.cn/smartWeather", "{\"method\":\"uuid\"}", false, true, jsonHandler(true, false));
		failed();
	}

	@Test
	public void plainDataCalls() throws Exception {
		// Each reply reaches the matching onComplete overload: objects for history, news and
		// almanac, an array for hot cities.
		WeatherAPI.getHistoryWeather(context, "101010100", "zh_cn", handler());
		assertEquals("101010100", this.<JSONObject> complete().getString("cityId"));
		WeatherAPI.getHotCity(context, handler());
		assertEquals(3, this.<JSONArray> complete().length());
		WeatherAPI.getNewsList(context, "yw", "1", handler());
		assertEquals("1001", this.<JSONObject> complete().getJSONArray("list").getJSONObject(0).getString("id"));
		WeatherAPI.getNewsContent(context, "yw", "1001", handler());
		assertEquals("今冬首场寒潮来袭", this.<JSONObject> complete().getString("title"));
		WeatherAPI.getAlmanac(context, "2026", "12", "17", handler());
		assertEquals("冬月初九", this.<JSONObject> complete().getString("lunar"));
	}

	@Test
	public void locationIsFoundAndKept() throws Exception {
		SharedPreferences user = context.getSharedPreferences("chinaweather.user.cache", Context.MODE_PRIVATE);
		// getGeoByIp stores the found location, whose cityId is then read back from the user
		// cache.
		WeatherAPI.getGeoByIp(context, handler());
		complete();
		assertEquals("101020100", new JSONObject(user.getString("location", "")).getString("cityId"));

		// Coordinates replace the saved location; the lon check shows formatCoord turning 116.5
		// into seven decimals.
		WeatherAPI.getGeo(context, "116.5", "39.75", handler());
		assertEquals("101010100", this.<JSONObject> complete().getJSONObject("geo").getString("id"));
		JSONObject location = new JSONObject(user.getString("location", ""));
		assertEquals("101010100", location.getString("cityId"));
		assertEquals("116.5000000", location.getString("lon"));
		// The user id may arrive after the callback, so the test waits for it before checking.
		Host.await(() -> !UserIdUtil.getUserId(context).isEmpty());
		assertFalse(UserIdUtil.getUserId(context).isEmpty());
	}

	@Test
	public void searchCityHandsBackTheServersPage() throws Exception {
		// The page object is checked field by field: one match in total, with its areaId first in
		// cities.
		WeatherAPI.searchCity(context, "", "", "", "", "", "州", 0, 10, handler());
		JSONObject page = complete();
		assertEquals(1, page.getInt("total"));
		assertEquals("101280101", page.getJSONArray("cities").getJSONObject(0).getString("areaId"));
	}

	@Test
	public void codeTablesAndTheirUnknownCodes() throws Exception {
		// Warning "0203" splits into type 02 and level 03; "0209" has a known type but no level
		// 09, so it yields an empty string.
		assertEquals("暴雨橙色预警", WeatherAPI.parseWarning(context, "0203"));
		assertEquals("", WeatherAPI.parseWarning(context, "0209"));
		// AQI 75 and 420 land in different rows by their lower bounds; -1 is below every row and
		// "n/a" fails to parse, both giving null.
		assertEquals("良", WeatherAPI.parseAQI(context, "75").getString(2));
		assertEquals("严重污染", WeatherAPI.parseAQI(context, "420").getString(2));
		assertNull(WeatherAPI.parseAQI(context, "-1"));
		assertNull(WeatherAPI.parseAQI(context, "n/a"));
		// Names are looked up per language: an unknown code, or a language the table lacks such as
		// "fr", gives an empty string.
		assertEquals("Light rain", WeatherAPI.parseWeather(context, "07", "en"));
		assertEquals("", WeatherAPI.parseWeather(context, "77", "zh_cn"));
		assertEquals("3-4级", WeatherAPI.parseWindForce(context, "1", "zh_cn"));
		assertEquals("北风", WeatherAPI.parseWindDirection(context, "8", "zh_cn"));
		assertEquals("", WeatherAPI.parseWindDirection(context, "8", "fr"));
	}

	@Test
	public void socialTokensAreSavedReadAndCleared() {
		// The first bundle carries expires_in as a string and the later one as a long; the tokens
		// report 7200 and 3600 either way.
		Bundle sina = new Bundle();
		sina.putString("access_token", "sina-token");
		sina.putString("expires_in", "7200");
		sina.putString("uid", "42");
		AuthUtil.saveSinaToken(context, sina);
		Oauth2AccessToken token = AuthUtil.getSinaToken(context);
		assertEquals("sina-token", token.getToken());
		assertEquals(7200, token.getExpiresTime());
		assertEquals("42", AuthUtil.getSinaOpenid(context));
		Bundle qzone = new Bundle();
		qzone.putString("access_token", "qzone-token");
		qzone.putLong("expires_in", 3600);
		qzone.putString("openid", "open");
		qzone.putString("appid", "app");
		AuthUtil.saveQzoneToken(context, qzone);
		// One bundle is saved under three names, so clearing two of them leaves the third's openid
		// readable.
		AuthUtil.saveTencToken(context, qzone);
		AuthUtil.saveRenrToken(context, qzone);
		assertEquals("app", AuthUtil.getQzoneToken(context).getQzoneAppid());
		assertEquals("open", AuthUtil.getTencToken(context).getTencOpenId());
		assertEquals(3600, AuthUtil.getRenrToken(context).getExpiresTime());
		AuthUtil.clearSinaToken(context);
		AuthUtil.clearQzoneToken(context);
		assertNull(AuthUtil.getSinaToken(context).getToken());
		assertNull(AuthUtil.getQzoneOpenid(context));
		assertEquals("open", AuthUtil.getTencOpenid(context));
	}

	@Test
	public void pushHandsOnNewMessagesOnce() throws Exception {
		// With location permission granted and a last known network location set, the service has
		// coordinates to store, which getLoc returns below.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLongitude(116.5);
		here.setLatitude(39.75);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		List<String> heard = new CopyOnWriteArrayList<String>();
		// heard::add serves as the NotificationListener; CopyOnWriteArrayList lets messages be
		// added while the test thread reads the size.
		ListenerManager.registerReceiver(heard::add);
		PushService service = Robolectric.buildService(PushService.class).create().get();
		service.onStart(new Intent(), 0);
		Host.await(() -> heard.size() == 2);
		assertEquals(2, heard.size());
		assertFalse(new JSONObject(heard.get(0)).has("e"));
		assertEquals("116.5000000,39.7500000", PushUtil.getLoc(context));
		assertEquals("1,2", PushUtil.getValidWarning(context));
		// After a second start and Host.settle(1000) the count is still 2, so messages already
		// handed on are not repeated.
		service.onStart(new Intent(), 0);
		Host.settle(1000);
		assertEquals(2, heard.size());
	}

	@Test
	public void pushWithoutNetworkCancelsItsAlarm() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An alarm for PushService is set first, so the final check shows the service removed it;
		// with no active network getActiveNetworkInfo returns null, the case
		// TrafficStatsUtil.isNetworkAvailable treats as offline.
		alarms.set(AlarmManager.RTC, 1000, PendingIntent.getService(context, 0, new Intent(context, PushService.class), PendingIntent.FLAG_UPDATE_CURRENT));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(PushService.class).create().get().onStart(new Intent(), 0);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void validWarningsDropExpiredAndRepeatedIds() {
		// Id 2, saved with -1, is left out, and the repeated id 1 appears once, giving "1,3" and
		// two entries in getWarning.
		PushUtil.saveValidWarning(context, 1, 60000);
		PushUtil.saveValidWarning(context, 2, -1);
		PushUtil.saveValidWarning(context, 1, 60000);
		PushUtil.saveValidWarning(context, 3, 60000);
		assertEquals("1,3", PushUtil.getValidWarning(context));
		assertEquals(2, CommonUtil.Str2JSONArray(PushUtil.getWarning(context)).length());
	}

	@Test
	@Config(shadows = Traffic.class)
	public void trafficIsBookedToTheNetworkItWasUsedOn() {
		// A connected WIFI NetworkInfo whose type name is set by reflection; the receiver turns it
		// into a TrafficStatsService start with netType "wifi" and option 2.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		new ServiceReceiver().onReceive(context, change);
		Intent wifi = shadowOf(context).getNextStartedService();
		assertEquals("wifi", wifi.getStringExtra("netType"));
		assertEquals(2, wifi.getIntExtra("option", 0));
		// The first start records 100 bytes with wifi as its baseline; the second, at 350, books
		// 250 to wifi and records mobile as the current type.
		Traffic.bytes = 100;
		Robolectric.buildService(TrafficStatsService.class, wifi).create().startCommand(0, 1);
		Traffic.bytes = 350;
		Robolectric.buildService(TrafficStatsService.class, new Intent(wifi).putExtra("netType", "mobile")).create().startCommand(0, 2);
		SharedPreferences traffic = context.getSharedPreferences("chinaweather.traffic.cache", Context.MODE_PRIVATE);
		assertEquals(250, traffic.getLong("wifi", 0));
		assertEquals("mobile", traffic.getString("netType", null));
	}

	/** This app's traffic counter, as the device counts it */
	@Implements(TrafficStats.class)
	public static class Traffic {
		/**
		 * Static, so the test sets it between service starts; getUidTxBytes returns 0, making the
		 * app's total equal this value.
		 */
		static long bytes;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return bytes;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return 0;
		}
	}

	@Test
	public void deviceValuesAndCommonChecks() {
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator("46001");
		shadowOf(telephony).setLine1Number("13800138000");
		shadowOf(telephony).setSubscriberId("4600112345678901");
		assertEquals(2, DeviceUtil.getOperatorId(context));
		assertEquals("13800138000_460011234567890", DeviceUtil.getPhoneNumber(context, true));
		assertEquals("android_" + Build.VERSION.RELEASE, DeviceUtil.getMobileVersion());
		assertEquals("1.0", DeviceUtil.getSoftVersion(context, true));

		// checkStringLength cuts to the limit and maps null to ""; formatCoord gives "" for a
		// non-number; isEmpty counts whitespace as empty; malformed array or date text gives null;
		// a set survives HashSet2Str and Str2HashSet unchanged.
		assertEquals("abc", CommonUtil.checkStringLength("abcdef", 3));
		assertEquals("", CommonUtil.checkStringLength(null, 3));
		assertEquals("", CommonUtil.formatCoord("east"));
		assertTrue(CommonUtil.isEmpty(" "));
		assertNull(CommonUtil.Str2JSONArray("[oops"));
		assertNull(CommonUtil.Str2Date("17/12/2026"));
		HashSet<String> ids = new HashSet<String>(Arrays.asList("a", "b"));
		assertEquals(ids, CommonUtil.Str2HashSet(CommonUtil.HashSet2Str(ids)));
	}

	private AsyncResponseHandler handler() {
		// Clears both slots before the new call starts, so answer can't pick up the previous
		// call's result; every onComplete overload writes the same slot.
		result[0] = result[1] = null;
		return new AsyncResponseHandler() {
			public void onComplete(JSONObject content) {
				result[0] = content;
			}

			public void onComplete(JSONArray content) {
				result[0] = content;
			}

			public void onComplete(Weather content) {
				result[0] = content;
			}

			public void onComplete(List<Weather> content) {
				result[0] = content;
			}

			public void onComplete(WeatherMedia content) {
				result[0] = content;
			}

			public void onError(Throwable error, String content) {
				result[1] = error;
			}
		};
	}

	private JsonHttpResponseHandler jsonHandler(boolean needDecrypt, boolean needUncompress) {
		// Same reset; only JSONObject successes are recorded, so an array reply would leave both
		// slots empty.
		result[0] = result[1] = null;
		return new JsonHttpResponseHandler(needDecrypt, needUncompress) {
			public void onSuccess(JSONObject content) {
				result[0] = content;
			}

			public void onFailure(Throwable error, String content) {
				result[1] = error;
			}
		};
	}

	private void answer() throws InterruptedException {
		// Waits through Host.await until either slot is set.
		Host.await(() -> result[0] != null || result[1] != null);
	}

	@SuppressWarnings("unchecked")
	private <T> T complete() throws Exception {
		answer();
		if (result[1] != null) {
			// A failure ends the test with the handler's error as its cause.
			throw new AssertionError("failed", (Throwable) result[1]);
		}
		// Unchecked: the type comes from the call site, as in this.<JSONObject>complete(), and a
		// wrong one throws ClassCastException there.
		return (T) result[0];
	}

	private Throwable failed() throws Exception {
		answer();
		// A failure is expected, so a filled completion slot fails the test.
		assertNull(result[0]);
		return (Throwable) result[1];
	}
}
