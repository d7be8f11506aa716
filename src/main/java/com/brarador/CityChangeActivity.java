/*
 * Lets the user pick a city by moving down three grids: top-level regions, then cities, then
 * stations. A search box jumps ahead as soon as its text exactly matches a name in the visible
 * grid. Each level is fetched by queryNext on a worker thread, which parses a JSON object of
 * id-to-name pairs into sorted CityInfo items and posts them to mHandler. The handler swaps the
 * items into that level's list on the UI thread and shows the grid. showNext picks the URL and
 * level to load for a tapped item, and a level-2 pick ends the activity with a config URL and id
 * as its result. preLevel, written by showNext and showGridView, tells the on-screen back button
 * which grid to return to.
 */
package com.brarador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityChangeActivity extends Activity implements AdapterView.OnItemClickListener{
	final private static String START_URL = "http://mobile.dallanor.com.cn/dptq/cityset/end.html";
	/**
	 * Prefix and suffix placed around a station id in showNext to build the URL returned to the
	 * caller.
	 */
	final private static String START_URL_START = "http://data.dallanor.com.cn/brarador/config/";
	final private static String START_URL_END = ".html";
	final private static String CITIES_URL = "http://mobile.dallanor.com.cn/dptq/cityset/index.html";
	/**
	 * Top-level list loaded from onCreate; its JSON keys become level-0 ids unchanged.
	 */
	private final static String MUNICIPALITY_URL = "http://mobile.dallanor.com.cn/data/city3jdata/china.html";
	private GridView cityGridViewlev1;
	private GridView cityGridViewlev2;
	private GridView cityGridViewlev3;
	private EditText cityEditText;
	private Thread getCityInfoThreadLve1,getCityInfoThreadLve12,getCityInfoThreadLve3;
	private Thread getMunicipalityInfoThreadLve1,getMunicipalityInfoThreadLve2,getHomeCityInfoThread;
	private String cityUrl,city;
	/**
	 * Level-0 id with its own station file suffix, whose station keys are kept as ids unchanged
	 * (type 2).
	 */
	private String haiNanId = "10131";
	private String haiNanName = "海南";
	private String cityIDLve1,cityIDLve2,cityIDLve3;
	private Boolean cityIDBooleanLve1 = true;
	/**
	 * Level-0 ids that skip the city level and go straight to their stations (type 1); showNext
	 * checks exactly these four indexes.
	 */
	private String[] municipalityStringslev1 = {"10101","10102","10103","10104"};
	private String[] municipalityNamelev1 = {"北京","上海","重庆","天津"}; 
	private String municipalityIDLve1,municipalityIDLve2;
	private Button cityBackButton;
	/**
	 * Progress view shown by queryNext and hidden only by mHandler after a successful parse.
	 */
	private View cityLoading;
	private GridViewAdapter mAdapter1,mAdapter2,mAdapter3;
	/**
	 * One list per grid level; each adapter holds a reference to its list, so the lists are
	 * refilled in place and never reassigned.
	 */
	private List<CityInfo> mCityInfosLve1,mCityInfosLve2,mCityInfosLve3;
	/**
	 * Level the back button returns to; -1 while the top grid is showing, where the button is
	 * hidden.
	 */
	private int preLevel;

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread; arg1 is the level (0, 1, anything else means 2) and obj is the sorted list from
	 * queryNext.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int level = msg.arg1;
			List<CityInfo> cities = (List<CityInfo>) msg.obj;
			if(level == 0){
				// Clear and refill rather than assign, because mAdapter1 reads this same list
				// object.
				mCityInfosLve1.clear();
				mCityInfosLve1.addAll(cities);
				mAdapter1.notifyDataSetChanged();
			}else if(level == 1){
				mCityInfosLve2.clear();
				mCityInfosLve2.addAll(cities);
				mAdapter2.notifyDataSetChanged();
			}else{
				mCityInfosLve3.clear();
				mCityInfosLve3.addAll(cities);
				mAdapter3.notifyDataSetChanged();
			}
			showGridView(level);
			cityLoading.setVisibility(View.GONE);
			// Clearing the search box fires afterTextChanged again, which ignores empty text.
			cityEditText.setText("");
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_change);
		this.cityGridViewlev1 = (GridView)findViewById(R.id.cityChangelev1);
		this.cityGridViewlev2 = (GridView)findViewById(R.id.cityChangelev2);
		this.cityGridViewlev3 = (GridView)findViewById(R.id.cityChangelev3);
		this.cityBackButton = (Button)findViewById(R.id.cityBack);
		this.cityLoading = findViewById(R.id.cityLoading);
		
		this.mCityInfosLve1 = new ArrayList<CityInfo>();
		this.mCityInfosLve2 = new ArrayList<CityInfo>();
		this.mCityInfosLve3 = new ArrayList<CityInfo>();
		
		this.mAdapter1 = new GridViewAdapter(this, this.mCityInfosLve1);
		this.mAdapter2 = new GridViewAdapter(this, this.mCityInfosLve2);
		this.mAdapter3 = new GridViewAdapter(this, this.mCityInfosLve3);
		
		cityGridViewlev1.setAdapter(this.mAdapter1);
		cityGridViewlev2.setAdapter(this.mAdapter2);
		cityGridViewlev3.setAdapter(this.mAdapter3);
		
		cityGridViewlev1.setOnItemClickListener(this);
		cityGridViewlev2.setOnItemClickListener(this);
		cityGridViewlev3.setOnItemClickListener(this);
		
		cityEditText = (EditText)findViewById(R.id.cityEdit);
		cityEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed text must equal an item's Name exactly; partial text finds nothing and
				// showNext(null) does nothing, so navigation happens the moment the full name is
				// typed.
				String text = s.toString().trim();
				if (!TextUtils.isEmpty(text)) {
					CityInfo city;
					// Only the grid that is currently visible is searched.
					if (cityGridViewlev1.isShown()) {
						city = mAdapter1.findCityWithName(text);
						showNext(city);
					} else if (cityGridViewlev2.isShown()) {
						city = mAdapter2.findCityWithName(text);
						showNext(city);
					} else if (cityGridViewlev3.isShown()) {
						city = mAdapter3.findCityWithName(text);
						showNext(city);
					}
				}
			}
		});
		
		this.cityBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, after tapping a level-1 city preLevel is 1, so this returns to the
				// level-1 grid.
				showGridView(preLevel);
			}
		});
		
		// Empty parent id, because level-0 ids are taken directly from the JSON keys.
		queryNext(MUNICIPALITY_URL, "", 0, 0);
		
	}
	
	private void showGridView(int level) {
		if (level == 0) {
			mAdapter1.notifyDataSetChanged();
			cityGridViewlev1.setVisibility(View.VISIBLE);
			cityGridViewlev2.setVisibility(View.GONE);
			cityGridViewlev3.setVisibility(View.GONE);
			
			cityBackButton.setVisibility(View.GONE);
			cityGridViewlev1.requestFocus();
			// Nothing is above level 0, so the back button is hidden and preLevel gets a sentinel.
			preLevel = -1;
			
		} else if (level == 1) {
			mAdapter2.notifyDataSetChanged();
			cityGridViewlev1.setVisibility(View.GONE);
			cityGridViewlev2.setVisibility(View.VISIBLE);
			cityGridViewlev3.setVisibility(View.GONE);
			
			cityBackButton.setVisibility(View.VISIBLE);
			cityGridViewlev2.requestFocus();
			preLevel = 0;
		} else {
			mAdapter3.notifyDataSetChanged();
			cityGridViewlev1.setVisibility(View.GONE);
			cityGridViewlev2.setVisibility(View.GONE);
			cityGridViewlev3.setVisibility(View.VISIBLE);
			cityBackButton.setVisibility(View.VISIBLE);
			// preLevel stays as showNext set it: 0 after a type-1 or type-2 jump from the top
			// grid, 1 otherwise.
			cityGridViewlev3.requestFocus();
		}
		// Hide any soft keyboard left open from typing in the search box.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);
	}

	/**
	 * Routes a tapped or searched item: levels 0 and 1 load the next level, level 2 ends the
	 * activity with a result, and null is ignored.
	 */
	private void showNext(CityInfo city) {
		String id;
		if (city != null) {
			// Set before the asynchronous load so that the back button on the next grid returns to
			// this item's level.
			preLevel = city.level;
			if (city.level == 0) {
				String url;
				int level, type;
				// For one of these ids X, the station file named X followed by 00 is loaded, and
				// type 1 makes queryNext append 00 to each child id.
				if (TextUtils.equals(city.Id, municipalityStringslev1[0])
						|| TextUtils.equals(city.Id,
								municipalityStringslev1[1])
						|| TextUtils.equals(city.Id,
								municipalityStringslev1[2])
						|| TextUtils.equals(city.Id,
								municipalityStringslev1[3])) {
					StringBuffer cityURLStringBuffer = new StringBuffer();
					cityURLStringBuffer
							.append("http://mobile.dallanor.com.cn/data/city3jdata/station/");
					id = city.Id + "00";
					cityURLStringBuffer.append(id);
					cityURLStringBuffer.append(".html");
					url = cityURLStringBuffer.toString();
					level = 2;
					type = 1;
				} else if (TextUtils.equals(city.Id, haiNanId)) {
					StringBuffer cityURLStringBuffer = new StringBuffer();
					cityURLStringBuffer
							.append("http://mobile.dallanor.com.cn/data/city3jdata/station/");
					id = city.Id + "01";
					cityURLStringBuffer.append(id);
					cityURLStringBuffer.append(".html");
					url = cityURLStringBuffer.toString();
					level = 2;
					type = 2;
				} else {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer
							.append("http://mobile.dallanor.com.cn/data/city3jdata/provshi/");
					id = city.Id;
					stringBuffer.append(id);
					stringBuffer.append(".html");
					url = stringBuffer.toString();
					level = 1;
					type = 0;
				}
				queryNext(url, city.Id, level, type);
			} else if (city.level == 1) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer
						.append("http://mobile.dallanor.com.cn/data/city3jdata/station/");
				id = city.Id;
				stringBuffer.append(id);
				stringBuffer.append(".html");
				// Station list for a city; type 0 makes each station id the city id followed by
				// its key.
				queryNext(stringBuffer.toString(), city.Id, 2, 0);
			} else {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(START_URL_START);
				id = city.Id;
				stringBuffer.append(id);
				stringBuffer.append(START_URL_END);
				// Level-2 items are final picks and end the activity.
				cityChangeUrl(stringBuffer.toString(), city.Id);
			}
		}
	}
	
	/**
	 * Must be called on the UI thread because it changes view visibility; the fetch and parse then
	 * run on a new thread.
	 */
	private void queryNext(final String url, final String id, final int level,
			final int type) {
		cityLoading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Blocking network read; on failure it returns an empty string, which makes the
				// JSONObject constructor throw, so no message is posted.
				String city = load(url);
				try {
					JSONObject object = new JSONObject(city);
					JSONArray names = object.names();
					int len = names.length();
					List<CityInfo> citys = new ArrayList<CityInfo>();
					for (int i = 0; i < len; i++) {
						// Each key is a child id fragment and its value is the display name.
						String cityId = names.getString(i);
						String name = object.getString(cityId);
						CityInfo mInfo = new CityInfo();
						mInfo.level = level;
						// Example with parent 10101 and key 02: level 1 gives 1010102; level 2
						// type 1 gives 101010200; type 2 gives 02; level 0 uses the key alone.
						if (level == 0) {
							mInfo.Id = cityId;
						} else if (level == 1) {
							mInfo.Id = id + cityId;
						} else {
							if (type == 0) {
								mInfo.Id = id + cityId;
							} else if (type == 1) {
								mInfo.Id = id + cityId + "00";
							} else {
								mInfo.Id = cityId;
							}

						}
						mInfo.Name = name;
						citys.add(mInfo);
					}
					// Sort so the grid order does not depend on the order names() returns; the
					// comparison is textual, so 1010110 sorts before 101012.
					sortById(citys);

					Message message = mHandler.obtainMessage();
					message.obj = citys;
					// arg1 tells the handler which list and which grid to update.
					message.arg1 = level;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		
	}

	/**
	 * Returns the chosen URL and id to the starting activity with RESULT_OK and closes this
	 * screen.
	 */
	private void cityChangeUrl(String url,String cityID) {
		Intent data = new Intent();
		data.putExtra("url", url);
		data.putExtra("cityID", cityID);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
	    // The hardware back key cancels the whole picker; only the on-screen back button moves up
	    // a level.
	    if(keyCode == KeyEvent.KEYCODE_BACK){   
	    	setResult(Activity.RESULT_CANCELED);
			finish();
	    	result = true;
	    }else{
	    	result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	/**
	 * Fetches url as UTF-8 text with 10-second timeouts and joins the lines without separators; on
	 * failure it still returns whatever was read, usually an empty string.
	 */
	private String load(String url) {
		StringBuffer mStringBuffer = new StringBuffer();
		Boolean successed = true;
		try {
			URL mUrl = new URL(url);
			HttpURLConnection mHttpURLConnection = (HttpURLConnection)mUrl.openConnection();
			mHttpURLConnection.setConnectTimeout(10000);
			mHttpURLConnection.setReadTimeout(10000);
			mHttpURLConnection.connect();
			InputStream mInputStream = mHttpURLConnection.getInputStream();
			BufferedReader mbBufferedReader = new BufferedReader(new InputStreamReader(
					mInputStream, "utf-8"));
			while (true) {
				String mString = mbBufferedReader.readLine();
				if (mString == null) {
					break;
				}
				mStringBuffer.append(mString);
			}
			mHttpURLConnection.disconnect();
			mInputStream.close();
			
		} catch (MalformedURLException e) {
			successed = false;
			e.printStackTrace();
		} catch (IOException e) {
			successed = false;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			successed = false;
			e.printStackTrace();
		}
		// On failure a toast is shown and, 2 seconds later, a Timer thread finishes the activity
		// and ends the process.
		if (!successed) {
			// load runs on a worker thread; the toast must be shown on the UI thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_LONG).show();
				}
			});
			TimerTask mTimerTask = new TimerTask() {

				@Override
				public void run() {
					CityChangeActivity.this.finish();
					System.exit(0);
				}
			};
			Timer mTimer = new Timer();
			mTimer.schedule(mTimerTask, 2000);
		}
		return mStringBuffer.toString();
	}
	
	/**
	 * Case-insensitive string order on Id, not numeric order.
	 */
	private void sortById(List<CityInfo> cityInfo) {
		Comparator<CityInfo> comparator = new Comparator<CityInfo>() {
			@Override
			public int compare(CityInfo s1, CityInfo s2) {
				return s1.Id.compareToIgnoreCase(s2.Id);
			}
		};
		Collections.sort(cityInfo, comparator);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition returns the adapter's CityInfo for the tapped cell.
		showNext((CityInfo) parent.getItemAtPosition(position));
	}
	
	
	/**
	 * Adapter that shows each item's Name for one of the three level lists; it holds the list by
	 * reference, so mHandler's updates appear after notifyDataSetChanged.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private List<CityInfo> infos;
		private Context mContext;

		public GridViewAdapter(Context c, List<CityInfo> infos) {
			mContext = c;
			this.infos = infos;
		}

		public int getCount() {
			return infos == null ? 0 : infos.size();
		}

		public Object getItem(int position) {
			return infos.get(position);
		}

		public long getItemId(int position) {
			// Position serves as the row id; CityInfo's string Id is not used here.
			return position;
		}
		
		/**
		 * Returns the first item whose Name equals name exactly, or null when none does.
		 */
		public CityInfo findCityWithName(String name) {
			if (this.infos != null) {
				for (CityInfo info : infos) {
					if (TextUtils.equals(info.Name, name)) {
						return info;
					}
				}
			}
			return null;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflate only when no recycled view is supplied; otherwise reuse its ViewHolder to
			// avoid repeated findViewById calls.
			if (convertView == null) {
				LayoutInflater infla = LayoutInflater.from(mContext);
				convertView = infla.inflate(R.layout.city_change_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.cityChangeItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(this.infos.get(position).Name);

			return convertView;
		}
		private class ViewHolder {
			TextView name;
		}
	}


}
