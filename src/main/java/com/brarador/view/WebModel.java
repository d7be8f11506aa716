/*
 * A container view that shows a WebView page with a loading indicator and can turn a city-setting
 * page's choice into a config URL for a listener. Each new URL passed to loadUrl installs a fresh
 * WebViewClient bound to that call's listeners. That client shows the indicator when a page starts
 * and calls LoadListener.finish when it ends. The indicator is hidden only when page script calls
 * hideLoading on the "android" object, which is routed through mHandler.
 */
package com.brarador.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brarador.Page;
import com.brarador.R;

public class WebModel extends RelativeLayout {
	private static final String START_URL = "http://mobile.forecast.example/dptq/cityset/end.html";

	private static final String START_URL_END = ".html";
	private static final String START_URL_START = "http://data.forecast.example/brarador/config/";
	/** 网页 */
	private WebView mWebView;
	/** 加载提示 */
	private View mLoading;
	/** 当前页面 */
	private String mUrl = null;

	/**
	 * The handler is bound to the looper of the thread that creates the view, so hideLoading,
	 * which the WebView calls off that thread, changes visibility there; the message content is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			mLoading.setVisibility(View.INVISIBLE);
		}
	};

	public WebModel(Context context) {
		super(context);
	}

	public WebModel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebModel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 网址选择监听 */
	public interface WebListener {
		void urlSelected(String url, String cityid);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mWebView = (WebView) findViewById(R.id.web_model_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mLoading = findViewById(R.id.web_model_loading);
		mWebView.setFocusable(false);

		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void hideLoading() {
				mHandler.sendEmptyMessage(0);
			}
		}, "android");
	}

	/**
	 * Hides the WebView and clears its cache, including disk files; reload only makes it visible
	 * again and does not fetch the page.
	 */
	public void onDestroy() {
		mWebView.setVisibility(View.GONE);
		mWebView.clearCache(true);
	}

	/** 设置 焦点 */
	public void setWebFocusable(boolean focusable) {
		mWebView.setFocusable(focusable);
	}

	public void reload() {
		mWebView.setVisibility(View.VISIBLE);
	}

	/** 加载页面 */
	public void loadUrl(Page page, final LoadListener listener, final WebListener webListener) {
		loadUrl(page.url, listener, webListener);
	}
	private   Boolean  cityChangeBoolean = false;
	/** 加载页面 */
	public void loadUrl(String url, final LoadListener listener, final WebListener webListener) {
		// An unchanged URL keeps the previous client and its listeners, so a repeat call with new
		// listeners has no effect.
		if (!TextUtils.equals(url, mUrl)) {
			mUrl = url;

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 城市设置完成页：所选城市id在cityid参数中，交给监听者而不加载该页
					if (webListener != null && url.startsWith(START_URL)) {
						// For a link whose cityid is 101, the listener gets the config prefix plus
						// "101.html" and the id "101"; a missing parameter yields null, which is
						// concatenated as "null".
						String id = Uri.parse(url).getQueryParameter("cityid");
						webListener.urlSelected(START_URL_START + id + START_URL_END, id);
						// Returning true stops the WebView from loading the intercepted URL.
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, final String url) {

					super.onPageFinished(view, url);
					if (listener != null) {
						listener.finish();
					}

				}
			});

			// A load is skipped only while the flag is true, and it is cleared after each new URL,
			// so a skip lasts for one call at most.
			if (!cityChangeBoolean) {
				mWebView.loadUrl(url);
			}
			cityChangeBoolean = false;
			
		}
	}
}
