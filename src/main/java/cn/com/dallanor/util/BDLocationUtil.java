/*
 * Reads the last known network location synchronously, without asking for a new fix, saves it as
 * longitude,latitude through PushUtil.saveLoc, then calls the subclass's onReceiveLocation on the
 * same thread.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 定位：取最近一次的网络位置，存为“经度,纬度”后回调onReceiveLocation
 */
public abstract class BDLocationUtil {
	private Context context;

	public BDLocationUtil(Context context) {
		this.context = context;
	}

	protected abstract void onReceiveLocation();

	public void getLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				PushUtil.saveLoc(context, CommonUtil.formatCoord(String.valueOf(location.getLongitude())) + ","
						+ CommonUtil.formatCoord(String.valueOf(location.getLatitude())));
			}
		} catch (SecurityException e) {
			// 无定位权限时沿用已保存的位置
		}
		// Reached in every case, including no stored fix or no permission, so the subclass may
		// find only the previously saved location.
		onReceiveLocation();
	}
}
