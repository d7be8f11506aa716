/*
 * Runs a full-screen carousel of web and video pages built from a remote configuration. A
 * background thread downloads the page list and each page's thumbnail, then hands the list to
 * webAddressHandler, which rebuilds the ViewPager views and the thumbnail Gallery on the main
 * thread. A single-thread scheduled executor advances the pager on a timer. Shutting that executor
 * down is how auto-play stops, and urlDelayShow replaces it to restart. The menu key opens a guide
 * layer with the Gallery and a loop-play button; picking the last entry opens CityChangeActivity,
 * whose result reloads pages for the chosen city and saves it in shared preferences for the next
 * launch. Weather warning text for the current city is fetched and read aloud through the
 * synthesizer set up in TextToSpeech.
 */
package com.brarador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dallanor.api.WeatherAPI;
import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.TrafficStatsUtil;

import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.speech.SynthesizerListener;
import com.brarador.view.ImageViewModel;
import com.brarador.view.LoadListener;
import com.brarador.view.VideoModel;
import com.brarador.view.WebModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity{

	/**
	 * Pager index the auto-play task last moved to; starting at -1 makes the first tick land on
	 * page 0.
	 */
	private int currentItem = -1;//watch for page changing
	/**
	 * Seconds before the first auto-play tick after launch.
	 */
	private int firstDelay = 60; //the first time countdown for auto play(second)
	/**
	 * Seconds before the first tick when auto-play is restarted from the loop button or after a
	 * city change.
	 */
	private int secondDelay = 60; //the second time countdown for auto play(second)
	/**
	 * Seconds between ticks; onPageSelected also uses it to tell timer-driven page changes from
	 * manual ones.
	 */
	private int commonDelay = 60;//the common(second)
	/**
	 * Number of parsed pages, written by the loading threads; the auto-play modulus and the
	 * left-wrap target are derived from it.
	 */
	private int webAddressCount = 0;
	/**
	 * Gallery position the guide layer selects when it opens; webAddressHandler sets it to the
	 * middle of the repeated thumbnail list.
	 */
	private int galleryStartItem;
	/**
	 * Gallery position drawn enlarged, also compared in setFocusItem to pick which arrow is
	 * highlighted.
	 */
	private int FocusItem = 0;
	/**
	 * Time of the back press that showed the exit hint; a second press within 2000 ms of it exits.
	 */
	private long exitTime = 0;//first press the time
	/**
	 * Time of the last page selection or of page 0 finishing its first load, compared against
	 * commonDelay in onPageSelected.
	 */
	private long pageChangeTime = 0;//page change time
	/**
	 * Slot 0 holds the city ID used for warning lookups; it is replaced by the saved city, the
	 * city picker result or a city chosen inside a web page.
	 */
	private String[] currentCityId = { "101010100","" };// the first city default
	private ViewPager braraDorViewPager;
	private RelativeLayout mGuideLayout;
	private RelativeLayout cityLoadingLayout;
	private List<Page> mPages = new ArrayList<Page>();
	private UrlAdapter mAdapter;
	private ArrayList<View> mViews;
	private ImageAdapter functionImageAdapter;
	private Gallery gallery;
	private ImageView rightImageView,leftImageView,rightHomeImageView,leftHomeImageView,splashImageView;
	private String iflytekAPP_IDString = "YOUR_IFLYTEK_APP_ID";
	private Animation mGuideInAnimation,mGuideOutAnimation,animation,planeAnimation;
	private URLConnection photoUrlConnection;
	private int imagewidth = 525;
    private int imageheight = 600;
    private int imagewidthy = 225;
    private int imageheighty = 270;
    private int imagewidthUnfocus = 437;
    private int imageheightyUnfocus = 550;
	/**
	 * True while the guide layer opened by the menu key is showing, so back closes it instead of
	 * exiting.
	 */
	private Boolean backBoolean = false;//menu button
	/**
	 * Whether auto-play is meant to run; drives the loop button icon and the manual-change check
	 * in onPageSelected.
	 */
	private Boolean loopPlayBoolean = true;//loopplay
	/**
	 * True while the Gallery rather than the loop button holds focus in the guide layer; up/down
	 * keys flip it, and getView enlarges the focused thumbnail only while it is true.
	 */
	private Boolean loopPlayButtonFocusBoolean = true;//loopplay
	private Boolean userCityTag;
	/**
	 * Auto-play timer; code throughout treats isShutdown() as auto-play being off, because
	 * shutting it down cancels its periodic task.
	 */
	private ScheduledExecutorService urlScheduledExecutorService;
	/**
	 * Runs on the executor thread, so it only computes the next index and posts to handler for the
	 * UI change.
	 */
	public Runnable ViewPagerTask = new Runnable() {
		public void run() {
			// Cycles through indices 0 to webAddressCount-2 and skips the last page: with 5 pages,
			// -1 becomes 0, then 1, 2, 3, then back to 0.
			currentItem = (currentItem + 1) %  (webAddressCount - 1);
			Message urlChangeMessage = handler.obtainMessage();
			handler.sendMessage(urlChangeMessage);
		}
	};
	private Boolean braraDorViewPagerEndRightBoolean = true;
	private Boolean braraDorViewPagerEndLeftBoolean = true;
	/**
	 * True while the guide layer is open from the menu key, so further menu presses are not
	 * handled by the first branch of onKeyDown.
	 */
	private Boolean itemSeletedBoolean = false;
	private String[] cityIdString = new String[1];
	/**
	 * Created on the main thread, so setCurrentItem runs there even though the timer posts from a
	 * worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			braraDorViewPager.setCurrentItem(currentItem,true);
		}
	};
	private Boolean isConnected;
	private TextView hintTextView;
    private SpeechSynthesizer warningSpeechSynthesizer;
	private AsyncResponseHandler warningAsyncResponseHandler;
	private String warningInfoString;
	private String cityChangeReceiveString;
	private JSONObject warningJsonObject;
	private String currentPageNameString;
	private String webAddressString;
	private SynthesizerListener warningSynthesizerListener;
	/**
	 * Stops auto-play on manual changes, loads and shows the selected page's view, and hides all
	 * other video views.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int arg0) {
			final int size = mViews.size();
			Page page = mPages.get(arg0);
			View view = mViews.get(arg0);
			//play vedio
			if(functionImageAdapter!=null && !urlScheduledExecutorService.isShutdown()){
				if(loopPlayBoolean){
			    	if(System.currentTimeMillis()-pageChangeTime < (commonDelay-2)*1000){
			    		urlScheduledExecutorService.shutdown();
			    		functionImageAdapter.notifyDataSetChanged();
			    	}
				}
				
			}
			
			// Pages other than the first load only when selected here; page 0 was already loaded
			// when its view was created.
			if(view instanceof VideoModel) {
				((VideoModel)view).load(page, null);
				view.setVisibility(View.VISIBLE);
				((VideoModel)view).start();
			} else if(view instanceof WebModel) {
				((WebModel)view).loadUrl(page, null,new WebModel.WebListener() {
					// A choice inside a web page retargets page 0: its URL and the current city ID
					// are replaced, the warning for that city is fetched, and page 0 reloads.
					public void urlSelected(String url,String cityid) {
						WebModel view = (WebModel)mViews.get(0);
						final Page page = mPages.get(0);
						page.url = url;
						currentCityId[0] = cityid;
						warningInfoGet(currentCityId[0]);
						view.loadUrl(page, null, null);
					}
				});

			}
			
			//pause other vedio
			for(int i = 0; i < size; i++) {
				View item = mViews.get(i);
				if(i != arg0 && item instanceof VideoModel) {
					item.setVisibility(View.INVISIBLE);
				}
			}
			
			pageChangeTime = System.currentTimeMillis();
			
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		public void onPageScrollStateChanged(int arg0) {
			
		}
		
	};
	
    /**
     * Runs on the main thread and receives the page list from either loading thread; what 0 with a
     * list replaces the pages, and what -1 means no pages were parsed.
     */
    private Handler webAddressHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A loading thread that found no network sends an empty message; it lands here, closes
			// the app after two seconds, and skips the branches below because obj is null.
			if (!isConnected) {
				Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_LONG).show();
				TimerTask mTimerTask = new TimerTask() {
					public void run() {
						finish();
						System.exit(0);
					}
				};
				Timer timer = new Timer();
				timer.schedule(mTimerTask, 2000);
			}
			if (msg.what == 0 && msg.obj != null) {
			List<Page> pages = (List<Page>) msg.obj;
				if (pages != null) {
					// Recycles the bitmaps of the pages being replaced before the list is swapped.
					for (Page page : mPages) {
						if (page.photoBitmap != null) {
							page.photoBitmap.recycle();
							page.photoBitmap = null;
						}
					}

				}
				// The Gallery shows each page ten times; count*5 is the middle and a multiple of
				// the count, so it maps to page 0, e.g. 6 pages give 60 items and start 30.
				galleryStartItem = webAddressCount * 5;
				mPages.clear();
				mPages.addAll(pages);
				// Rebuilds the pager views before the Gallery is told the thumbnails changed.
				webAddressLoad();
				functionImageAdapter.notifyDataSetChanged();
			} else if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_LONG).show();
				// Hides the city-change overlay, which otherwise stays until page 0 finishes
				// loading.
				cityLoadingLayout.setVisibility(View.GONE);
			}
		};
    };
    
    Handler warningHandler = new Handler();
	private SetInfo changeSetInfo;
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		String webAddress = "http://data.brarador.example/brarador/config/101010100.html";

		// Messages from this thread are handled on the main looper only after onCreate returns, so
		// the adapters and lists created below exist before webAddressHandler uses them.
		webAddressThreadStartCreate(webAddress);
		braraDorViewPager = (ViewPager) findViewById(R.id.braraDorViewPager);//webView
		splashImageView = (ImageView) findViewById(R.id.splash);
		mGuideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
		cityLoadingLayout = (RelativeLayout) findViewById(R.id.cityChangeLoading);
		rightImageView = (ImageView) findViewById(R.id.rightImageView);
		leftImageView = (ImageView) findViewById(R.id.leftImageView);
		rightHomeImageView = (ImageView) findViewById(R.id.rightHomeImageView);
		leftHomeImageView = (ImageView) findViewById(R.id.leftHomeImageView);
		planeImageView = (ImageView) findViewById(R.id.plane);
		loopPlayImageButton = (ImageButton)findViewById(R.id.loopPlay);
		loopPlayImageButton.setImageResource(R.drawable.dialog_button_playeed);
		planeAnimation = AnimationUtils.loadAnimation(this, R.anim.plane_move);
		planeImageView.setAnimation(planeAnimation);
		hintTextView = (TextView) findViewById(R.id.hint);
		mViews = new ArrayList<View>();
		//start animation
		planeImageView.setAnimation(planeAnimation);
		// Must run before any warning lookup, because the warning callbacks speak through
		// warningSpeechSynthesizer.
		TextToSpeech();
		// Loads the guide-layer in/out animations used by the menu, back, Gallery and loop-button
		// handlers.
		setAnimation();

		viewPagerLoadArrayList = new ArrayList<Boolean>();
		FocusItem = galleryStartItem;
		//functionImageGallery
		gallery = (Gallery) findViewById(R.id.itemGallery1);
		functionImageAdapter = new ImageAdapter(this);
		gallery.setAdapter(functionImageAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Moving through thumbnails stops auto-play; the hint shows the name of the page
				// under the selection.
				if(!urlScheduledExecutorService.isShutdown())
					urlScheduledExecutorService.shutdown();
				functionImageAdapter.setFocusItem(position);
				
				hintTextView.setVisibility(View.VISIBLE);
				// position % size maps the repeated Gallery position back to a page index.
				currentPageNameString = mPages.get(position%mPages.size()).name;
				hintTextView.setText(currentPageNameString);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});//gallery
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The last page entry opens the city picker instead of showing a page; any other
				// index stops auto-play and jumps the pager there.
				int i = position % mPages.size();   
				if(i == mPages.size()-1){
					CityChangeActivityGo();
					setLoopImage(loopPlayBoolean);
					functionImageAdapter.notifyDataSetChanged();
					loopPlayBoolean = false;
				}else{
					loopPlayBoolean = false;
					setLoopImage(loopPlayBoolean);	
					ViewPageChange(i);
					functionImageAdapter.notifyDataSetChanged();
				}
				// Selecting page 0 or 1 fetches and speaks the warning for the current city again.
				if (i == 0 || i == 1) {
					warningInfoGet(currentCityId[0]);
				}
				// Closes the guide layer and gives focus back to the pager.
				itemSeletedBoolean = false;
				gallery.setFocusable(false);
				braraDorViewPager.setFocusable(true);
				mGuideLayout.setVisibility(View.INVISIBLE);
				mGuideLayout.setAnimation(mGuideOutAnimation);
				mGuideOutAnimation.startNow();	
			} 
                	});//gallery
		loopPlayImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts auto-play from page 0 with secondDelay; resetting currentItem to -1
				// makes the first tick select page 0 again.
				loopPlayBoolean = true;
			    setLoopImage(loopPlayBoolean);
				ViewPageChangeHomePage(0);
			    currentItem = -1;
			    itemSeletedBoolean = false;
				gallery.setFocusable(false);
				braraDorViewPager.setFocusable(true);
				mGuideLayout.setVisibility(View.INVISIBLE);
				mGuideLayout.setAnimation(mGuideOutAnimation);
				mGuideOutAnimation.startNow();
			}
		});//loopPlayButton
		warningBoolean[0] = false;
		changeSetInfo = new SetInfo();
		// Auto-play is scheduled before any page is loaded; the first tick comes after firstDelay
		// seconds.
		urlDelayShow(ViewPagerTask, firstDelay, commonDelay);//auto play
		braraDorViewPager.setOnPageChangeListener(pageChangeListener);//auto change
		mAdapter = new UrlAdapter();
		braraDorViewPager.setAdapter(mAdapter);
	}

	private ImageView planeImageView;
	private Boolean[] warningBoolean = new Boolean[1];
	private ImageButton loopPlayImageButton;
	private ArrayList<Boolean> viewPagerLoadArrayList;
	/**
	 * Only page 0 starts loading when created; its finish callback hides the splash and loading
	 * layers, shows the home arrows, restarts the manual-change clock and fetches the warning for
	 * the current city. Other pages load when selected.
	 */
	private WebModel createWebView(Page page,int i) {
		WebModel view = (WebModel)LayoutInflater.from(this)
				.inflate(R.layout.web_model, null);
        if (i == 0) {
			view.loadUrl(page, new LoadListener() {
				public void finish() {
					if(cityLoadingLayout.isShown())
						cityLoadingLayout.setVisibility(View.GONE);
					if(splashImageView.isShown())
						splashImageView.setVisibility(View.GONE);
					if(!rightHomeImageView.isShown())
						rightHomeImageView.setVisibility(View.VISIBLE);
					if(!leftHomeImageView.isShown())
						leftHomeImageView.setVisibility(View.VISIBLE);
					pageChangeTime = System.currentTimeMillis();
					warningInfoHostGet(currentCityId[0]);
				}
			}, null);//splash(LOding)
		}
		return view;
	}

	/**
	 * Only page 0 is loaded when created; its load listener does nothing.
	 */
	private VideoModel createVideoView(Page page, int i) {
		VideoModel view = (VideoModel)LayoutInflater.from(this)
				.inflate(R.layout.video_model, null);
		if (i == 0) {
			view.load(page, new LoadListener() {
				public void finish() {
					
				}
			});
		}
		return view;
	}

	/**
	 * Serves the prebuilt views in mViews; since getItemPosition returns POSITION_NONE, each
	 * notifyDataSetChanged makes the pager drop and re-add its pages, which picks up a rebuilt
	 * list.
	 */
	class UrlAdapter extends PagerAdapter {

		public int getCount() {
			return mViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		public Object instantiateItem(View container, int position) {
			View view = mViews.get(position);
			// Web views reload each time they are attached.
			if(view instanceof WebModel) {
				((WebModel)view).reload();//load
			}
			((ViewPager)container).addView(view);//addview
			return view;
		}
		
		
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Web views get onDestroy when detached; the same instance is reloaded if it is
			// attached again.
			if(object instanceof WebModel) {
				WebModel web = (WebModel)object;
				web.onDestroy();
			}
			container.removeView((View) object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

		/**
		 * Feeds the Gallery ten copies of the page list so it seems to scroll without end;
		 * positions map back to pages with position % size.
		 */
		public class ImageAdapter extends BaseAdapter
{

	private Context imageAdapterContext;
	
	public ImageAdapter(Context c) {
		imageAdapterContext = c;
	}
	
	public int getCount() {
		return mPages.size()*10;
	}

	public Object getItem(int position) {
		return position % mPages.size();
	}

	public long getItemId(int position) {
		return position % mPages.size();
	}

	/**
	 * Highlights the arrow on the side the selection moved to: going from 30 to 31 lights the
	 * right arrow, 31 to 30 the left, and the same position again resets both. FocusItem changes
	 * only when the position differs.
	 */
	public void setFocusItem(int Item){
		if(FocusItem != Item){
			if(FocusItem < Item){
				rightImageView.setBackgroundResource(R.drawable.pbr);
				leftImageView.setBackgroundResource(R.drawable.bl);
				FocusItem = Item;
				functionImageAdapter.notifyDataSetChanged();
			
			}else if(FocusItem > Item){
				rightImageView.setBackgroundResource(R.drawable.br);
				leftImageView.setBackgroundResource(R.drawable.pbl);
				FocusItem = Item;
				functionImageAdapter.notifyDataSetChanged();
			}
		}else if(FocusItem == Item){
			rightImageView.setBackgroundResource(R.drawable.br);
			leftImageView.setBackgroundResource(R.drawable.bl);
		}
		
	}
	/**
	 * Only the FocusItem position fades in, enlarged to imagewidth x imageheight while the Gallery
	 * holds focus; every other thumbnail, and the focused one while the loop button has focus,
	 * uses imagewidthy x imageheighty.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewModel mImageView;
		if (convertView == null)
		mImageView = new ImageViewModel(imageAdapterContext);
		else
		mImageView = (ImageViewModel) convertView;

		mImageView.setImageBitmap(mPages.get(position % mPages.size()).photoBitmap);
        if(FocusItem == position){
        	animation = AnimationUtils.loadAnimation(imageAdapterContext, android.R.anim.fade_in);
		    if(loopPlayButtonFocusBoolean){
		    	mImageView.setLayoutParams(new Gallery.LayoutParams(imagewidth, imageheight));//change pictrue size
		    }else if(!loopPlayButtonFocusBoolean){
		    	mImageView.setLayoutParams(new Gallery.LayoutParams(imagewidthy, imageheighty));//change pictrue size	    
		    }
		    mImageView.startAnimation(animation);
		}else
		mImageView.setLayoutParams(new Gallery.LayoutParams(imagewidthy, imageheighty));
		return mImageView;
	 }
	}//imageadapter
	
//Dialog
	private void showUrlChangeDialog() {
		// Opens the guide layer, selects the centred Gallery item, which is page 0, and gives the
		// Gallery focus.
		mGuideLayout.setVisibility(View.VISIBLE);
		mGuideLayout.setAnimation(mGuideInAnimation);
		mGuideInAnimation.startNow();	
		braraDorViewPager.setFocusable(false);
		loopPlayImageButton.setFocusable(false);
		gallery.setSelection(galleryStartItem);
		gallery.requestFocus();
	}
	//viewpage
	private void ViewPageChangeHomePage(int pageItem){	
		// Jumps to pageItem and restarts auto-play, waiting secondDelay seconds before the first
		// tick.
		braraDorViewPager.setCurrentItem(pageItem,true);
		urlDelayShow(ViewPagerTask, secondDelay, commonDelay);//auto play
		loopPlayBoolean = true;
		functionImageAdapter.notifyDataSetChanged();
	}
	
	private void ViewPageChange(int pageItem) {
		// Stops auto-play before a manual jump so the timer does not move the pager away from it.
		if(!urlScheduledExecutorService.isShutdown())
			urlScheduledExecutorService.shutdown();
		braraDorViewPager.setCurrentItem(pageItem, true);
	}
	//Key press
	public boolean onKeyDown(int keyCode, KeyEvent event){//keyDown
		// Menu opens the guide layer once; later menu presses fall through to the default handling
		// until back closes it.
		if(keyCode == KeyEvent.KEYCODE_MENU && !itemSeletedBoolean) {//menu按钮被触发		
			backBoolean = true;
			showUrlChangeDialog();
			itemSeletedBoolean = true;
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK && !backBoolean){
			// Back outside the guide layer needs two presses within 2000 ms to exit; the first
			// press only shows a hint.
			if ((System.currentTimeMillis() - exitTime) > 2000){
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
            } else {
               finish();
               System.exit(0);
            }
        }else if(keyCode == KeyEvent.KEYCODE_BACK && backBoolean){
        	// Back with the guide layer open only closes it and returns focus to the pager.
        	mGuideLayout.setVisibility(View.INVISIBLE);
    		mGuideLayout.setAnimation(mGuideOutAnimation);
    		mGuideOutAnimation.startNow();	
    		braraDorViewPager.setFocusable(true);
        	backBoolean = false;
        	itemSeletedBoolean = false;
        	return true;
        }else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && loopPlayButtonFocusBoolean){
        	gallery.setFocusable(false);
        	loopPlayImageButton.setFocusable(true);
        	loopPlayImageButton.requestFocus();
        	functionImageAdapter.notifyDataSetChanged();
        	hintTextView.setText("循环播放");
        	loopPlayButtonFocusBoolean = false;
        	return true;
        }else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && !loopPlayButtonFocusBoolean){
        	loopPlayImageButton.setFocusable(false);
        	gallery.setFocusable(true);
        	gallery.requestFocus();
        	functionImageAdapter.notifyDataSetChanged();
        	hintTextView.setText(currentPageNameString);
        	loopPlayButtonFocusBoolean = true;
        	return true;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && braraDorViewPagerEndRightBoolean && !mGuideLayout.isShown()){
        	braraDorViewPager.setCurrentItem(0);
        	return true;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && braraDorViewPagerEndLeftBoolean && !mGuideLayout.isShown()){
        	braraDorViewPager.setCurrentItem(webAddressCount-1);   
        	return true;
        }
			return super.onKeyDown(keyCode, event);
	}
	//开启定时器，自动轮播页面
	private void urlDelayShow(Runnable ViewPagerTask,int first,int commontime){
		// Shutting down the previous executor cancels its periodic task, so urlDelayShow leaves at
		// most one auto-play timer running.
		if(urlScheduledExecutorService != null)
			urlScheduledExecutorService.shutdown();
		urlScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay in seconds: the first tick comes after first, then commontime passes between
		// the end of one tick and the start of the next.
		urlScheduledExecutorService.scheduleWithFixedDelay(ViewPagerTask, first, commontime, TimeUnit.SECONDS);
	}
	//获取URL内容
	private String UrlJsonGet(String webUrl) {
		// Blocking GET with 10-second connect and read timeouts, so it must run off the main
		// thread; lines are joined with no separator.
		InputStream webAddressInputStream = null;
		HttpURLConnection webAddressHttpURLConnection = null;
		URL webAddressUrl = null;
		BufferedReader webAddressBufferedReader = null;
		StringBuffer buffer = new StringBuffer();
		Boolean successed = true;
		try {
			webAddressUrl = new URL(webUrl);
			webAddressHttpURLConnection = (HttpURLConnection) webAddressUrl.openConnection();
			webAddressHttpURLConnection.setConnectTimeout(10000);
            webAddressHttpURLConnection.setReadTimeout(10000);
			webAddressHttpURLConnection.connect();
			webAddressInputStream = webAddressHttpURLConnection.getInputStream();
			webAddressBufferedReader = new BufferedReader(new InputStreamReader(webAddressInputStream));
			String inputString = null;
			while ((inputString = webAddressBufferedReader.readLine()) != null) {
				buffer.append(inputString);
			}// while
			// get JSON Content。
			webAddressInputStream.close();
			webAddressHttpURLConnection.disconnect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			successed = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			successed = false;
		} catch (IOException e) {
			successed = false;
			e.printStackTrace();
		} catch(IllegalArgumentException e){
			successed = false;
			e.printStackTrace();
		}
		// On any failure a toast is shown and the app closes after two seconds, but whatever was
		// read so far is still returned to the caller for parsing.
		if(!successed) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(Main.this, "网络异常，请检查网络", Toast.LENGTH_LONG).show();
				}
			});
			TimerTask mTimerTask = new TimerTask() {
				public void run() {
					finish();
					System.exit(0);
				}
			};
			Timer timer = new Timer();
			timer.schedule(mTimerTask, 2000);
			
		}
	return buffer.toString();
	
	}
	//加载视图
	private void webAddressLoad() {

		// Rebuilds one view per page: type 1 becomes a video view, type 0 a web view, and other
		// types get no view.
		final int size = mPages.size();
		if(mViews != null) mViews.clear();
		for(int i = 0; i < size; i++) {
			Page page = mPages.get(i);
			viewPagerLoadArrayList.add(true);
			// type 1: video page, type 0: web page
			if(page.type == 1)
				mViews.add(createVideoView(page, i));
			else if(page.type == 0)
				mViews.add(createWebView(page, i));
		}
		viewPagerLoadArrayList.add(true);
		// The pager re-adds every page from the new list because getItemPosition returns
		// POSITION_NONE.
		mAdapter.notifyDataSetChanged();
	}
	//语音合成设置
	private void TextToSpeech() {
		 // 应用程序登录 参数：开发者在语音开放平台申请得到的appid
		 SpeechUser.getUser().login(this, null, null, "appid=" + iflytekAPP_IDString,new SpeechListener() {
			@Override
				public void onEvent(int arg0, Bundle arg1) {
	
				}
				@Override
				public void onData(byte[] arg0) {
	
				}
				@Override
				public void onCompleted(SpeechError arg0) {
				}
			});
      //创建语音合成对象
      warningSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(this);
      //参数配置：合成声音类型与合成速度
      warningSpeechSynthesizer.setParameter("voice_name", "xiaoyu");
      warningSpeechSynthesizer.setParameter("speed", "50");
      // Listener passed to every startSpeaking call; all of its callbacks are empty.
      warningSynthesizerListener = new SynthesizerListener() {
		@Override
		public void onSpeakResumed() {
			
		}
		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
			
		}
		@Override
		public void onSpeakPaused() {
			
		}
		@Override
		public void onSpeakBegin() {
		}
		@Override
		public void onCompleted(SpeechError arg0) {
		}
		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
			
		}
	};
	}
	//warninginformation
	private void warningInfoGet(String cityID) {
		// Takes the first warning object and speaks its w9 field; if the warning list is empty,
		// getJSONObject(0) throws JSONException and nothing is spoken.
		AsyncResponseHandler warningAsyncResponseHandler = new AsyncResponseHandler() {
			@Override
			public void onComplete(Weather Content) {
				try {
					warningJsonObject = Content
							.getWarningInfo().getJSONObject(0);
					warningInfoString = warningJsonObject.getString("w9");
					warningSpeechSynthesizer.startSpeaking(warningInfoString,warningSynthesizerListener);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				super.onComplete(Content);

			}

			@Override
			public void onError(Throwable error, String content) {
				super.onError(error, content);
			}

		};
		// Requests weather in zh_cn for the given city, calling back into the handler above.
		WeatherAPI
				.getWeather(this, cityID, "zh_cn", warningAsyncResponseHandler);

	}
		//warninginformation
		private void warningInfoHostGet(String cityID) {
			// Same lookup as warningInfoGet, but the handler is kept in a field, the text is
			// logged, and no request is made when the city ID is null or empty.
			warningAsyncResponseHandler = new AsyncResponseHandler() {
				@Override
				public void onComplete(Weather Content) {
					try {
						warningJsonObject = Content
								.getWarningInfo().getJSONObject(0);
						warningInfoString = warningJsonObject.getString("w9");
						warningSpeechSynthesizer.startSpeaking(warningInfoString,warningSynthesizerListener);
						Log.d("warningInfoHostGet", warningInfoString);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					super.onComplete(Content);
				}
				
				@Override
				public void onError(Throwable error, String content) {
					super.onError(error, content);
				}
				
			};
			if(!TextUtils.isEmpty(cityID)) {
				WeatherAPI
						.getWeather(this, cityID, "zh_cn", warningAsyncResponseHandler);
			}
			
		}
		//城市跳转
		private void CityChangeActivityGo() {
			// The result returns to onActivityResult under GET_CODE.
			Intent CityChangeActivityTransminIntent = new Intent();
			CityChangeActivityTransminIntent.setClass(this,CityChangeActivity.class);//切换到编辑城市页面
			startActivityForResult(CityChangeActivityTransminIntent,GET_CODE);
		}
		  @Override
		  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Only a successful result with data reloads; the loading overlay and plane animation
		    // stay until page 0 of the new list finishes loading or the load reports no pages.
		    if(requestCode == GET_CODE && resultCode == RESULT_OK && data != null) {
		      cityLoadingLayout.setVisibility(View.VISIBLE);
				planeAnimation.startNow();
                String cityChangeReceiveString = data.getStringExtra("url");
                currentCityId[0] = data.getStringExtra("cityID");	
				webAddressThreadCreate(cityChangeReceiveString);
				// Jumping home and saving the city happen only when both the URL and the city ID
				// came back.
				if(cityChangeReceiveString != null && currentCityId[0] != null){
				currentItem = -1;
				ViewPageChangeHomePage(0);
				saveUserCity(cityChangeReceiveString, currentCityId[0]);
				}
		    }
		    super.onActivityResult(requestCode, resultCode, data);
		  }   
		  private static final int GET_CODE = 0;
		//保存用户城市
		private void saveUserCity(String cityChangeReceiveString, String cityId) {
			// commit writes synchronously, so the saved city is in place for the launch-time
			// loader on the next start.
			SharedPreferences saveSharedPreferences = getSharedPreferences(
		              "userCityId", Activity.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = saveSharedPreferences.edit();
			mEditor.putString("userCityUrl", cityChangeReceiveString);
			mEditor.putString("userCityId", cityId);
			mEditor.putBoolean("userCityTag", true);
			mEditor.commit();
		}
		//获取用户城市
		private void getUserCity() {
			SharedPreferences getSharedPreferences = getSharedPreferences(
		              "userCityId", Activity.MODE_PRIVATE);
			// Missing values default to empty strings; the launch loader calls this only after
			// getUserCityTag reported a saved city.
			cityChangeReceiveString = getSharedPreferences.getString("userCityUrl", "");
			currentCityId[0] = getSharedPreferences.getString("userCityId", "");
		}
		//获取TAG
		private void getUserCityTag() {
			SharedPreferences getSharedPreferences = getSharedPreferences(
		              "userCityId", Activity.MODE_PRIVATE);
			// False until saveUserCity has run once, so a first launch uses the default config
			// URL.
			userCityTag = getSharedPreferences.getBoolean("userCityTag", false);
		}
		//设置循环播放图标
		private void setLoopImage(Boolean loop) {
			  if(loop){
	            	loopPlayImageButton.setImageResource(R.drawable.dialog_button_playeed);
	            }else{
	            	loopPlayImageButton.setImageResource(R.drawable.dialog_button_pauseed);
	            }
		}
		//加载引导层动画
		private void setAnimation() {
			 mGuideInAnimation = AnimationUtils.loadAnimation(this, R.anim.guidelayout_in);
			 mGuideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.guidelayout_out);
		}
		//检测网络
		private Boolean isNetworkConnected(Context context) {
			// A null context counts as no network.
			return context != null && TrafficStatsUtil.isNetworkAvailable(context);
		}
		//网址下载
		private void webAddressThreadStartCreate(final String webUrl){
			// Launch-time loader: checks the network, chooses the saved city's URL if one exists,
			// parses pages, downloads every thumbnail, then posts the list to webAddressHandler.
			new Thread(new Runnable() {
				public void run() {
				// isConnected is set before any message is sent, so webAddressHandler reads the
				// result of this check.
				isConnected = isNetworkConnected(Main.this);
				if (!isConnected) {
					runOnUiThread(new Runnable() {
						public void run() {
							splashImageView.setVisibility(View.GONE);
						}
					});
					// This empty message makes webAddressHandler close the app; loading continues
					// here regardless.
					Message webAddressMessage = webAddressHandler.obtainMessage();
					webAddressHandler.sendMessage(webAddressMessage);
				}
				getUserCityTag();
				if(userCityTag){
					getUserCity();
					webAddressString = UrlJsonGet(cityChangeReceiveString);
				}else{
					webAddressString = UrlJsonGet(webUrl);
				}				
                WebAddressAnalyz mWebAddressAnalyz = new WebAddressAnalyz(Main.this);
                List<Page> pages = new ArrayList<Page>();		
				mWebAddressAnalyz.jsonAnalyz(webAddressString, pages,changeSetInfo);//get JSON
				// Written here off the main thread; ViewPagerTask and onKeyDown read it.
				webAddressCount = pages.size();
				final int size = pages.size();
				for(int i = 0; i < size; i++) {
					Page page = pages.get(i);
					// Thumbnails download one after another with no timeouts set; a failure is
					// only logged and leaves that page without a bitmap.
					try {
						URL photoUrl = new URL(page.photo);
						photoUrlConnection = photoUrl.openConnection();
						photoUrlConnection.connect();
						InputStream inputStream = photoUrlConnection.getInputStream();
						page.photoBitmap = BitmapFactory.decodeStream(inputStream);
						
						inputStream.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}//for
				// what stays 0, so webAddressHandler swaps in the list even when it is empty.
				Message webAddressMessage = webAddressHandler.obtainMessage();
				webAddressMessage.obj = pages;
				webAddressHandler.sendMessage(webAddressMessage);
		        }

			}).start();
		}//webAddressThreadStartCreate
		//网址下载
		private void webAddressThreadCreate(final String webUrl){
				// City-change loader: parses like the launch loader but skips the saved-city
				// lookup and marks an empty result with what -1.
				new Thread(new Runnable() {
					public void run() {
			                isConnected = isNetworkConnected(Main.this);
	
							String webAddressString = UrlJsonGet(webUrl);
			                WebAddressAnalyz mWebAddressAnalyz = new WebAddressAnalyz(Main.this);
			                List<Page> pages = new ArrayList<Page>();		
							mWebAddressAnalyz.jsonAnalyz(webAddressString, pages,changeSetInfo);//get JSON	
							webAddressCount = pages.size();
							final int size = pages.size();
							Message webAddressMessage = webAddressHandler.obtainMessage();
							// 页面读到即显示，图片取不到的页面不带图片；没有页面时提示网络异常
							webAddressMessage.what = size == 0 ? -1 : 0;
							// The message holds the same list the loop below fills, so thumbnails
							// decoded there are present when it is sent.
							webAddressMessage.obj = pages;
							for(int i = 0; i < size; i++) {
								Page page = pages.get(i);
								try {
									URL photoUrl = new URL(page.photo);
									URLConnection photoUrlConnection = photoUrl.openConnection();
									// 10-second timeouts per thumbnail; a failure leaves that page
									// without a bitmap.
									photoUrlConnection.setConnectTimeout(10000);
									photoUrlConnection.setReadTimeout(10000);
									photoUrlConnection.connect();
									InputStream inputStream = photoUrlConnection.getInputStream();
									page.photoBitmap = BitmapFactory.decodeStream(inputStream);
									inputStream.close();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}//for  
						webAddressHandler.sendMessage(webAddressMessage);
					}

				}).start();
			}//webAddressThreadCreate
}//class
