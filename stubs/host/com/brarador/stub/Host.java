// Stand-in for the TV that hosts the app: starts the stub server on a data folder (-Ddata, stubs/data by
// default), starts Main under Robolectric against it, presses the keys of -Dkeys (KeyEvent names without
// KEYCODE_, comma-separated) and prints what the screen shows after the start and after each key.
package com.brarador.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.brarador.CityChangeActivity;
import com.brarador.Main;
import com.brarador.R;
import com.brarador.view.VideoModel;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Host {
	private final Map<WebView, String> loaded = new WeakHashMap<WebView, String>();

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start(new File(System.getProperty("data", "stubs/data")), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Activity top = main;
		settle(main, 3000);
		show(top, "start");
		for (String key : System.getProperty("keys", "").split(",")) {
			if (key.isEmpty()) {
				continue;
			}
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			settle(top, 1500);
			Intent started = shadowOf(top).getNextStartedActivity();
			if (started != null) {
				top = Robolectric.buildActivity(CityChangeActivity.class, started).setup().get();
				settle(top, 1500);
			} else if (top != main && top.isFinishing()) {
				shadowOf(main).receiveResult(new Intent(main, CityChangeActivity.class), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				top = main;
				settle(main, 3000);
			}
			show(top, key);
		}
		server.stop();
	}

	/** Runs the UI thread while the app's worker threads and the server answer, and lets web pages load */
	private void settle(Activity activity, long millis) throws Exception {
		for (long waited = 0; waited < millis; waited += 100) {
			settle(100);
			View pager = activity.findViewById(R.id.braraDorViewPager);
			for (int i = 0; pager != null && i < ((ViewGroup) pager).getChildCount(); i++) {
				WebView web = ((ViewGroup) pager).getChildAt(i).findViewById(R.id.web_model_webview);
				String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
				if (url != null && !url.equals(loaded.put(web, url))) {
					// a page loads: the client hears its start and finish, and the page calls android.hideLoading()
					shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
					shadowOf(web).getWebViewClient().onPageFinished(web, url);
					Object bridge = shadowOf(web).getJavascriptInterface("android");
					Method hideLoading = bridge.getClass().getMethod("hideLoading");
					hideLoading.setAccessible(true);
					hideLoading.invoke(bridge);
				}
			}
		}
	}

	/** Runs the UI thread for a while; the clock moves on between tasks, as on a device, so that flings end */
	public static void settle(long millis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long waited = 0; waited < millis; waited += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			Thread.sleep(10);
		}
	}

	/** Runs the UI thread until done, for 10 s at most */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			settle(100);
		}
	}

	private static void show(Activity activity, String after) {
		System.out.println("== screen after " + after + " ==");
		if (activity instanceof CityChangeActivity) {
			for (int id : new int[] { R.id.cityChangelev1, R.id.cityChangelev2, R.id.cityChangelev3 }) {
				GridView grid = activity.findViewById(id);
				if (grid.isShown()) {
					StringBuilder names = new StringBuilder();
					for (int i = 0; i < grid.getCount(); i++) {
						names.append(i == grid.getSelectedItemPosition() ? " [" : " ").append(((TextView) grid.getAdapter().getView(i, null, grid)).getText())
								.append(i == grid.getSelectedItemPosition() ? "]" : "");
					}
					System.out.println("cities:" + names);
				}
			}
		} else {
			android.support.v4.view.ViewPager pager = activity.findViewById(R.id.braraDorViewPager);
			System.out.println("splash: " + (activity.findViewById(R.id.splash).isShown() ? "shown" : "hidden"));
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
					WebView web = page.findViewById(page instanceof VideoModel ? R.id.web_model_webview_videoview : R.id.web_model_webview);
					System.out.println("page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " (" + page.getClass().getSimpleName() + "): "
							+ shadowOf(web).getLastLoadedUrl());
				}
			}
			Gallery gallery = activity.findViewById(R.id.itemGallery1);
			View guide = activity.findViewById(R.id.guide_layout);
			System.out.println("guide: " + (guide.isShown() ? "shown, gallery item " + gallery.getSelectedItemPosition() + " of " + gallery.getCount() : "hidden")
					+ ", hint: " + ((TextView) activity.findViewById(R.id.hint)).getText());
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
