/*
 * Reports whether the device has a network connection, using the application context so no
 * Activity is needed; it is true only when an active network exists and is connected.
 */
package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priralin.dailyconfesson.DailyVersesApplication;

public class Device {

	public static boolean isOnline() {
		Context context = DailyVersesApplication.getContext();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}

		return false;
	}
}
