/*
 * A container view that plays a page's URL as looping video in a VideoView while also loading the
 * same URL into a WebView. onFinishInflate looks up and configures both children, so load, start,
 * pause and setVisibility need inflation to have finished first. load only acts when the URL
 * differs from the last one, and the LoadListener hears back once the player has prepared.
 */
package com.brarador.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brarador.Page;
import com.brarador.R;

public class VideoModel extends RelativeLayout {
	/** 播放器 */
	private VideoView mVideoView;
	/** 加载状态 */
	private View mLoading;
	/** 当前页面 */
	private String mUrl;
	private    WebView                mWebView;

	public VideoModel(Context context) {
		super(context);
	}

	public VideoModel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoModel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mWebView = (WebView) findViewById(R.id.web_model_webview_videoview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		
		mLoading = findViewById(R.id.web_model_loading);
		mWebView.setFocusable(false);
		
		mVideoView = (VideoView) findViewById(R.id.video_model_videoview);
		mLoading = findViewById(R.id.video_model_loading);
		mVideoView.setFocusable(false);
	}

	/** 加载视频 */
	public void load(Page page, final LoadListener listener) {
		// TextUtils.equals treats two nulls as equal, so a repeat of the current URL does nothing
		// and does not notify the listener again.
		if(!TextUtils.equals(page.url, mUrl)) {
			mUrl = page.url;
			
			mWebView.loadUrl(mUrl);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mLoading.setVisibility(View.GONE);
					// Looping is set on each prepare, so the clip restarts at its end with no
					// completion handling.
					mp.setLooping(true);
					mp.start();
					
					if (listener != null) {
						listener.finish();
					}
				}
			});
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so VideoView skips its own error
					// handling; the loading view stays shown and the listener is not called.
					return true;
				}
			});
			
			mVideoView.setVideoPath(mUrl);
		}
	}

	/** 播放 */
	public void start() {
		mVideoView.start();
	}

	/** 暂停 */
	public void pause() {
		mVideoView.pause();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The VideoView's own visibility is set as well as the container's.
		mVideoView.setVisibility(visibility);
	}

}
