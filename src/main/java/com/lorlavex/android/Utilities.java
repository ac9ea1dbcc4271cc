/*
 * Static helpers that read three device identifiers: the Settings.Secure Android id, the telephony
 * device id and the Wi-Fi MAC address.
 */
package com.lorlavex.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Utilities {

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			// Newer platforms keep the device id from ordinary apps.
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		// The Wi-Fi service comes from the application context because fetching it from an
		// Activity context can leak that Activity on older platforms.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}
}
