/*
 * Robolectric tests that drive Main, CityChangeActivity, WebModel and VideoModel against a
 * StubServer that the JVM reaches as its HTTP proxy. The server and a SecurityManager that counts
 * and refuses System.exit are set up once per class. Before each test the proxy properties are
 * pointed at the server and System.out is redirected into a buffer, which tests search for the
 * warning text and speech parameters. Host.settle moves the shadow clock in 10 ms steps and runs
 * queued main-looper tasks. Host.await repeats 100 ms settles until its condition holds or 10 s
 * pass, and never fails itself, so the assertion after each await is the real check.
 */
package com.brarador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brarador.stub.Host;
import com.brarador.stub.StubServer;
import com.brarador.view.VideoModel;
import com.brarador.view.WebModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Warning text that tests wait for in the captured standard output.
	 */
	private static final String BEIJING_WARNING = "北京市气象台发布暴雨橙色预警信号，请注意防范。";
	/**
	 * URL that page 0 of Main is expected to load on a plain start with the stub data.
	 */
	private static final String PAGE_0 = "http://mobile.forecast.example/weather/101010100.html";
	/**
	 * Number of refused System.exit calls, kept across all tests of the class; tests compare it
	 * with a value read beforehand rather than with a fixed count.
	 */
	private static int exits;
	private static StubServer server;
	/**
	 * Receives System.out during each test; spoken() reads it back.
	 */
	private final ByteArrayOutputStream spoken = new ByteArrayOutputStream();
	/**
	 * The real System.out, saved before redirection and put back after each test.
	 */
	private PrintStream out;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, which getPort then reports; the data folder is
		// resolved against the working directory.
		server = StubServer.start(new File("stubs/data"), 0);
		// the app closes with System.exit: counted here instead of ending the test JVM
		System.setSecurityManager(new SecurityManager() {
			// An empty check grants every other permission, so the tests, the app and the later
			// setSecurityManager(null) are not blocked by default policy checks.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exits++;
				// The throw is what stops the exit: the exception unwinds through whatever called
				// System.exit, which is why the double-BACK test expects a SecurityException out
				// of press.
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		// Succeeds because checkPermission above grants everything, including replacing the
		// manager.
		System.setSecurityManager(null);
		server.stop();
	}

	@Before
	public void pointAtServer() throws Exception {
		// Set before every test because withTheConfigServerUnreachable overwrites the port; all of
		// the app's plain HTTP requests go to the stub server, which answers by path whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		out = System.out;
		// UTF-8 with autoflush, so the Chinese text arrives whole and is decoded the same way in
		// spoken().
		System.setOut(new PrintStream(spoken, true, "UTF-8"));
	}

	@After
	public void restoreOut() {
		System.setOut(out);
	}

	@Test
	public void startShowsEveryPageWithItsPhoto() throws Exception {
		Main main = start();
		assertEquals(3, pager(main).getAdapter().getCount());
		assertTrue(page(main, 0) instanceof WebModel);
		assertTrue(page(main, 1) instanceof VideoModel);
		assertEquals(PAGE_0, url(page(main, 0)));
		Gallery gallery = main.findViewById(R.id.itemGallery1);
		assertEquals(30, gallery.getCount());
		assertNotNull(((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(4, null, gallery)).getDrawable()).getBitmap());
		// The splash check comes after the faked page-finished callback for page 0; the test
		// expects the splash hidden at that point.
		finishLoading(page(main, 0));
		assertFalse(main.findViewById(R.id.splash).isShown());
	}

	@Test
	public void onAWiredNetworkItStartsAndWithoutANetworkItToastsAndCloses() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported disconnected, so only the connected Ethernet network can let this
		// start pass without a toast.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, false));
		shadowOf(manager).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
		start();
		assertNull(ShadowToast.getTextOfLatestToast());
		// With no active network the next start must take the offline path.
		shadowOf(manager).setActiveNetworkInfo(null);
		toastsAndCloses();
	}

	@Test
	public void withTheConfigServerUnreachableItToastsAndCloses() throws Exception {
		// Binding port 0 and closing it gives a port that was free a moment ago and now has no
		// listener, so connections through the proxy are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		toastsAndCloses();
	}

	private void toastsAndCloses() throws Exception {
		// exits is cumulative, so only an increase during this start counts.
		int before = exits;
		Robolectric.buildActivity(Main.class).setup();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		// Waits real time; the main looper is not run during the sleep, and the exit must be
		// counted by the end of it.
		Thread.sleep(2500);
		assertTrue(exits > before);
	}

	@Test
	public void malformedPageinfoKeepsThePagesBeforeTheBadItem() {
		List<Page> pages = new ArrayList<Page>();
		WebAddressAnalyz analyz = new WebAddressAnalyz(RuntimeEnvironment.getApplication());
		// The second item has only a url; the test expects parsing to keep the first item, with
		// its "type" string stored as the int 1, and drop the rest.
		analyz.jsonAnalyz("{\"pageinfo\":[{\"url\":\"u\",\"name\":\"n\",\"type\":\"1\",\"photo\":\"p\"},{\"url\":\"v\"}]}", pages, new SetInfo());
		assertEquals(1, pages.size());
		assertEquals(1, pages.get(0).type);
		// JSON without pageinfo must leave the list untouched.
		analyz.jsonAnalyz("{}", pages, new SetInfo());
		assertEquals(1, pages.size());
	}

	@Test
	public void autoPlayMovesOnSkippingTheLastPageUntilAPageIsPicked() throws Exception {
		Main main = start();
		// Three page changes from the start; item 2, the last of the three pages, never appears.
		int[] expected = { 0, 1, 0 };
		for (int item : expected) {
			// the last page change was a commonDelay ago, as when the timer runs the task
			Field pageChangeTime = Main.class.getDeclaredField("pageChangeTime");
			pageChangeTime.setAccessible(true);
			pageChangeTime.set(main, System.currentTimeMillis() - 60000);
			// Runs the task directly on the test thread instead of waiting for the timer; the
			// short settle lets any UI work it posts run before the check.
			main.ViewPagerTask.run();
			Host.settle(50);
			assertEquals(item, pager(main).getCurrentItem());
		}
		// Picking a page from the guide must shut the autoplay executor down, and choosing the
		// loop entry must leave a running one in the field again.
		assertFalse(((ExecutorService) field(main, "urlScheduledExecutorService")).isShutdown());
		press(main, KeyEvent.KEYCODE_MENU);
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(main, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, pager(main).getCurrentItem());
		assertTrue(((ExecutorService) field(main, "urlScheduledExecutorService")).isShutdown());
		press(main, KeyEvent.KEYCODE_MENU);
		press(main, KeyEvent.KEYCODE_DPAD_DOWN);
		press(main, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(0, pager(main).getCurrentItem());
		assertFalse(((ExecutorService) field(main, "urlScheduledExecutorService")).isShutdown());
		// Kept before the click because the click may replace the field; checking this object
		// proves the executor that was running is the one shut down.
		ExecutorService running = (ExecutorService) field(main, "urlScheduledExecutorService");
		main.findViewById(R.id.loopPlay).performClick();
		assertTrue(running.isShutdown());
	}

	@Test
	public void remoteDrivesTheGuideAndBackTwiceCloses() throws Exception {
		Main main = start();
		TextView hint = main.findViewById(R.id.hint);
		press(main, KeyEvent.KEYCODE_MENU);
		assertTrue(main.findViewById(R.id.guide_layout).isShown());
		assertEquals("北京天气", hint.getText().toString());
		press(main, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("循环播放", hint.getText().toString());
		assertTrue(main.findViewById(R.id.loopPlay).isFocused());
		press(main, KeyEvent.KEYCODE_DPAD_UP);
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("北京实景", hint.getText().toString());
		press(main, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, pager(main).getCurrentItem());
		assertFalse(main.findViewById(R.id.guide_layout).isShown());
		press(main, KeyEvent.KEYCODE_MENU);
		press(main, KeyEvent.KEYCODE_BACK);
		assertFalse(main.findViewById(R.id.guide_layout).isShown());
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		try {
			press(main, KeyEvent.KEYCODE_BACK);
			fail("second BACK within 2 s closes the app");
		} catch (SecurityException e) {
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void cityChangePicksThreeLevelsAndIsKeptForTheNextStart() throws Exception {
		Main main = start();
		((Gallery) main.findViewById(R.id.itemGallery1)).performItemClick(null, 2, 2);
		// Clicking gallery item 2 starts CityChangeActivity for a result; its intent is rebuilt
		// into a real activity here, because Robolectric does not launch it.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		CityChangeActivity city = Robolectric.buildActivity(CityChangeActivity.class, intent).setup().get();
		GridView provinces = city.findViewById(R.id.cityChangelev1);
		GridView cities = city.findViewById(R.id.cityChangelev2);
		GridView stations = city.findViewById(R.id.cityChangelev3);
		// The province grid fills asynchronously; 4 is the province count the stub data is
		// expected to give.
		Host.await(() -> provinces.getCount() == 4);
		pick(provinces, "广东");
		Host.await(cities::isShown);
		city.findViewById(R.id.cityBack).performClick();
		assertTrue(provinces.isShown());
		pick(provinces, "广东");
		Host.await(cities::isShown);
		pick(cities, "广州");
		Host.await(stations::isShown);
		((EditText) city.findViewById(R.id.cityEdit)).setText("广州");
		assertTrue(city.isFinishing());
		Intent result = shadowOf(city).getResultIntent();
		assertEquals("101280101", result.getStringExtra("cityID"));
		assertEquals("http://data.dallanor.com.cn/brarador/config/101280101.html", result.getStringExtra("url"));

		// Feeding the result back makes page 0 reload with the chosen city's weather URL.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
		String guangzhou = "http://mobile.forecast.example/weather/101280101.html";
		Host.await(() -> guangzhou.equals(url(page(main, 0))));
		assertEquals(guangzhou, url(page(main, 0)));
		// A newly built Main shows the same URL, so the choice outlives the activity.
		assertEquals(guangzhou, url(page(start(), 0)));
	}

	@Test
	public void municipalitiesAndHainanSkipALevelAndUnknownNamesPickNothing() throws Exception {
		CityChangeActivity city = Robolectric.buildActivity(CityChangeActivity.class).setup().get();
		GridView provinces = city.findViewById(R.id.cityChangelev1);
		GridView stations = city.findViewById(R.id.cityChangelev3);
		Host.await(() -> provinces.getCount() == 4);
		// Picking these provinces must go straight to the station grid, without the city level.
		pick(provinces, "北京");
		Host.await(stations::isShown);
		assertEquals("101010100", ((CityInfo) stations.getItemAtPosition(0)).Id);
		city.findViewById(R.id.cityBack).performClick();
		pick(provinces, "海南");
		// Waits on the item's name rather than on visibility, so it passes only once Hainan's
		// stations have replaced the previous list.
		Host.await(() -> "三亚".equals(((CityInfo) stations.getItemAtPosition(1)).Name));
		assertEquals("101310201", ((CityInfo) stations.getItemAtPosition(1)).Id);
		((EditText) city.findViewById(R.id.cityEdit)).setText("不存在");
		assertFalse(city.isFinishing());
		assertTrue(stations.isShown());
		city.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(city).getResultCode());
		assertTrue(city.isFinishing());
	}

	@Test
	public void cityPickedOnTheWebPagePointsPageZeroAtItsConfig() throws Exception {
		Main main = start();
		pager(main).setCurrentItem(2);
		WebView cityPage = page(main, 2).findViewById(R.id.web_model_webview);
		// The city page's client must intercept the city-set URL (return true) and point page 0 at
		// the config page for that city id, which then leads to the warning being spoken.
		assertTrue(shadowOf(cityPage).getWebViewClient().shouldOverrideUrlLoading(cityPage,
				"http://mobile.forecast.example/dptq/cityset/end.html?cityid=101010100"));
		assertEquals("http://data.forecast.example/brarador/config/101010100.html", url(page(main, 0)));
		Host.await(() -> spoken().contains(BEIJING_WARNING));
		assertTrue(spoken().contains(BEIJING_WARNING));
	}

	@Test
	public void warningIsSpokenWhenTheFirstPageLoadsAndWhenPageOneIsPicked() throws Exception {
		Main main = start();
		finishLoading(page(main, 0));
		Host.await(() -> spoken().contains(BEIJING_WARNING));
		assertTrue(spoken().contains("voice_name=xiaoyu"));
		// Clears the captured output so the next await only sees speech caused by the gallery
		// click.
		spoken.reset();
		((Gallery) main.findViewById(R.id.itemGallery1)).performItemClick(null, 1, 1);
		Host.await(() -> spoken().contains(BEIJING_WARNING));
		assertTrue(spoken().contains(BEIJING_WARNING));
	}

	@Test
	public void webModelShowsLoadingUntilThePageHidesIt() throws Exception {
		WebModel model = (WebModel) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.web_model, null);
		boolean[] finished = { false };
		// The callback records onPageFinished; the third argument is passed as null here.
		model.loadUrl(PAGE_0, () -> finished[0] = true, null);
		WebView web = model.findViewById(R.id.web_model_webview);
		View loading = model.findViewById(R.id.web_model_loading);
		// Made invisible first so that onPageStarted is shown to be what makes the loading view
		// visible.
		loading.setVisibility(View.INVISIBLE);
		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE_0, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		// The bridge is reached by reflection because its class is not visible here; setAccessible
		// lets invoke work even if that class is not public.
		Method hideLoading = bridge.getClass().getMethod("hideLoading");
		hideLoading.setAccessible(true);
		hideLoading.invoke(bridge);
		// The hide takes effect only after the main looper runs, hence the settle before the
		// check.
		Host.settle(20);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE_0);
		assertTrue(finished[0]);
	}

	@Test
	public void videoModelLoadsItsPageAndPlaysLooped() throws Exception {
		VideoModel model = (VideoModel) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.video_model, null);
		Page page = new Page();
		page.url = "http://mobile.forecast.example/video/101010100.html";
		boolean[] finished = { false };
		model.load(page, () -> finished[0] = true);
		// load must give the same URL to the page's WebView and, as its video path, to the
		// VideoView.
		assertEquals(page.url, shadowOf((WebView) model.findViewById(R.id.web_model_webview_videoview)).getLastLoadedUrl());
		assertEquals(page.url, shadowOf((VideoView) model.findViewById(R.id.video_model_videoview)).getVideoPath());
		MediaPlayer player = new MediaPlayer();
		// Registers media info for the data source so that setDataSource and prepare succeed on
		// the shadow player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo());
		player.setDataSource("clip");
		player.prepare();
		// Hands the prepared player to the VideoView's listener, as a real VideoView would once
		// the video is prepared.
		shadowOf((VideoView) model.findViewById(R.id.video_model_videoview)).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isLooping());
		assertTrue(finished[0]);
		assertEquals(View.GONE, model.findViewById(R.id.video_model_loading).getVisibility());
	}

	/**
	 * setup runs the activity through create, start and resume; pages arrive asynchronously, so
	 * this waits until the adapter has at least one page.
	 */
	private static Main start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.await(() -> pager(main).getAdapter().getCount() > 0);
		return main;
	}

	/**
	 * Sends a down and an up event, as a remote does, then settles 500 ms so the resulting UI work
	 * runs.
	 */
	private static void press(Activity activity, int keyCode) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Host.settle(500);
	}

	/**
	 * Clicks every item whose CityInfo name matches, using its position as the id; an unknown name
	 * clicks nothing.
	 */
	private static void pick(GridView grid, String name) {
		for (int i = 0; i < grid.getCount(); i++) {
			if (name.equals(((CityInfo) grid.getItemAtPosition(i)).Name)) {
				grid.performItemClick(null, i, i);
			}
		}
	}

	private static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.braraDorViewPager);
	}

	/**
	 * Reads a private field of Main through reflection.
	 */
	private static Object field(Main main, String name) throws Exception {
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(main);
	}

	/**
	 * Returns null rather than throwing when mViews is not ready or has no item i, so url() gives
	 * null and await conditions keep polling instead of failing.
	 */
	@SuppressWarnings("unchecked")
	private static View page(Main main, int i) {
		try {
			return ((List<View>) field(main, "mViews")).get(i);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Last URL loaded by the page's web_model_webview according to its shadow; null for a missing
	 * page or one without a view of that id, such as VideoModel, whose WebView has another id.
	 */
	private static String url(View page) {
		WebView web = page == null ? null : page.findViewById(R.id.web_model_webview);
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Reports the end of loading for the last URL the WebView was given, then lets the UI thread
	 * react.
	 */
	private static void finishLoading(View page) throws Exception {
		WebView web = page.findViewById(R.id.web_model_webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		Host.settle(20);
	}

	/**
	 * Decoded as UTF-8 to match the PrintStream set up in pointAtServer.
	 */
	private String spoken() {
		return new String(spoken.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
