/*
 * Static app-wide helpers. They cover permission name sets, a settings dialog shown on newer
 * Android releases, date formatting and day differences in the dd-MMM-yyyy pattern, and a stored
 * flag for the YouTube information dialog. Dates pass between getCurrentData and getDaysDiff as
 * strings in the shared DATE_FORMAT with an English locale.
 */
package com.priralin.dailyconfesson.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.priralin.dailyconfesson.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String[] READ_WRITE_PERMISSION_BELOW_13 = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
	public static String[] NOTIFICATION_PERMISSION_13 = new String[]{android.Manifest.permission.POST_NOTIFICATIONS};

	public static void addTestDevice() {
	}

	/**
	 * The MMM field is parsed and printed with Locale.ENGLISH wherever this pattern is used here,
	 * so month abbreviations do not follow the device language.
	 */
	public static String DATE_FORMAT = "dd-MMM-yyyy";

	public static void printLog(String log) {
	}

	/**
	 * Shows nothing unless the context is an Activity that is neither finishing nor destroyed, and
	 * the device runs API level S or later. The positive button dismisses the dialog and opens the
	 * system screen for scheduling exact alarms for this package.
	 */
	public static void openDialogForPermissionNotification(Context context) {
		if (context instanceof Activity) {
			boolean isValidActivity = !((Activity) context).isDestroyed() && !((Activity) context).isFinishing();
			if (isValidActivity) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					new MaterialDialog.Builder(context)
							.theme(Theme.LIGHT)
							.content(context.getString(R.string.notification_permission))
							.positiveText(R.string.ok)
							.negativeText(R.string.cancel)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
									context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).
											setData(Uri.parse("package:" + context.getPackageName())));
								}
							}).show();
				}
			}
		}
	}

	public static String getCurrentData() {
		// get current date time
		Date currentTime = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		String formattedDate = dateFormat.format(currentTime);
		printLog("==== Current time => "+formattedDate);
		return formattedDate;
	}

	/**
	 * Returns the second date minus the first in whole days, negative when the second is earlier,
	 * and 0 when either string fails to parse. Rounding instead of truncating absorbs a day of 23
	 * or 25 hours: 23 hours gives 0.958, which rounds to 1.
	 */
	public static long getDaysDiff(String date_1_str, String date_2_str) {
		long daysBetween = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = sdf.parse(date_1_str);
			endDate = sdf.parse(date_2_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(startDate != null && endDate != null) {
			long difference = endDate.getTime() - startDate.getTime();
			daysBetween = Math.round(difference / (1000.0*60*60*24));
		}
		return daysBetween;
	}

	/**
	 * Stores the flag in the settings preferences file named by a string resource, with a
	 * synchronous commit.
	 */
	public static void setYoutubeIndoDialogOpen(Context context, boolean value) {
		SharedPreferences mPrefs = context.getSharedPreferences(context.getResources().getString(R.string.MY_PREFS_SETTINGS), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(context.getResources().getString(R.string.PREF_IS_YOUTUBE_DIALOG_DISPLAY), value);
		editor.commit();
	}

	/**
	 * Defaults to false when the flag has never been stored.
	 */
	public static boolean isYoutubeIndoDialogOpen(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(context.getResources().getString(R.string.MY_PREFS_SETTINGS), Context.MODE_PRIVATE);
		return mPrefs.getBoolean(context.getResources().getString(R.string.PREF_IS_YOUTUBE_DIALOG_DISPLAY), false);
	}

	public static String getCorrectURL(String url){
		return url;
	}

	public static String APP_VUNGLE_ID = "YOUR_VUNGLE_APP_ID";
	public static String APP_MINTEGRAL_ID = "YOUR_MINTEGRAL_APP_ID";
	public static String APP_INMOBI_ID = "YOUR_INMOBI_APP_ID";
}
