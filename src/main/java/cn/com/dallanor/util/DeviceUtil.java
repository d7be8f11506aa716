/*
 * Collects device and app identity values: IMSI, device id, app version, manifest meta-data, OS
 * string, model, carrier and phone number. Most results pass through CommonUtil.checkStringLength,
 * which caps their length and turns null into "". The package-manager lookups catch every
 * exception and return "" instead.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * 设备帮助类
 */
public class DeviceUtil {

	/**
	 * 获取设备的IMSI，如果读取不到则返回空字串，最长15位
	 */
	public static String getIMSI(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTelephonyMgr.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		} else imsi = CommonUtil.checkStringLength(imsi, 15);
		return imsi;
	}

	/**
	 * 获取设备ID，取不到时返回空字符串
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// checkStringLength turns a null device id into "" and cuts longer ids to 40 characters.
		return CommonUtil.checkStringLength(
				mTelephonyMgr.getDeviceId(), 40);
	}

	/**
	 * 获取版本号
	 */
	public static String getSoftVersion(Context context, Boolean isName) {
		String ver = "";
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// A null isName fails on unboxing; the exception is caught, so "" is returned.
			if (isName) {
				// versionName is returned as-is and is not truncated, so it can be null.
				ver = pi.versionName;
			} else {
				// Appending to "" gives the decimal text of the code, so 12 becomes "12".
				ver += pi.versionCode;
			}
		} catch (Exception e) {
		}
		return ver;
	}

	/**
	 * 获取meta-data中的OSVERSION
	 */
	public static String getOsVersionInMetaData(Context context) {
		String osVersion = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// When the manifest has no meta-data, the Bundle is null and the exception is caught,
			// returning "". A missing key gives null, which checkStringLength turns into "".
			osVersion = bundle.getString("OSVERSION");
			osVersion = CommonUtil.checkStringLength(osVersion, 25);
		} catch (Exception e) {
		}
		return osVersion;
	}

	/**
	 * 获取手机系统版本，格式为 android_ 加系统版本号
	 */
	public static String getMobileVersion() {
		// For example, "android_4.4.2", capped at 25 characters.
		return CommonUtil.checkStringLength(
				"android_" + Build.VERSION.RELEASE, 25);
	}

	/**
	 * 获取调用的版本类型
	 */
	public static String getVersionType(Context context) {
		String versionType = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			versionType = bundle.getString("VERSIONTYPE");
			versionType = CommonUtil.checkStringLength(versionType, 25);
		} catch (Exception e) {
		}
		return versionType;
	}

	/**
	 * 获取调用的渠道号
	 */
	public static String getCategory(Context context) {
		String category = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			category = bundle.getString("CATEGORY");

		} catch (Exception e) {
		}
		// The length cap is applied outside the try block, so the result is never null even when
		// the lookup fails.
		return CommonUtil.checkStringLength(category, 25);
	}

	/** 获取手机机型，取不到时返回空字串 */
	public static String getDeviceType() {
		return CommonUtil.checkStringLength(Build.MODEL, 50);
	}

	/**
	 * 获取运营商 0=不可用 1= 中国移动 2= 中国联通 3= 中国电信
	 */
	public static int getOperatorId(Context context) {
		int Operator = 0;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 运营商标识号,46000,46002,46007（移动） ,46001（联通） ,46003（电信）
		String operator = mTelephonyMgr.getSimOperator();
		// Null, empty and unlisted operator codes all leave the result at 0.
		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002")
					|| operator.equals("46007")) {
				// 中国移动
				Operator = 1;
			} else if (operator.equals("46001")) {
				// 中国联通
				Operator = 2;
			} else if (operator.equals("46003")) {
				// 中国电信
				Operator = 3;
			}
		}
		return Operator;
	}

	/**
	 * 获取手机SIM卡的电话号码，如果withIMSI为true，则电话号码后加下划线和IMSI号；如果取不到，则返回空字串。
	 */
	public static String getPhoneNumber(Context context, boolean withIMSI) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = mTelephonyMgr.getLine1Number();
		if (phoneNumber == null) {
			phoneNumber = "";
		} else {
			// The number is kept only if it has an optional '+' followed by 11 to 15 digits or
			// hyphens. "12345678901" passes; "12345" becomes "".
			if (!phoneNumber.matches("[\\+]?[0-9-]{11,15}")) {
				phoneNumber = "";
			}

			// The IMSI is appended even when the number was blanked above, giving "_" plus the
			// IMSI, or just "_" when no IMSI is available.
			if (withIMSI) {
				String IMSI = mTelephonyMgr.getSubscriberId();
				phoneNumber += "_" + CommonUtil.checkStringLength(IMSI, 15);
			}
		}
		return phoneNumber;
	}
}
