/*
 * Static date, month-name, archive, avatar and spinner helpers. Date strings are built as
 * year-month-day with hyphens, and the archive check parses them back with SimpleDateFormat.
 * Archive timing combines a picture's show date with the morning or afternoon hour kept in the
 * daily_verses_preferences file. Most helpers reach resources and preferences through the
 * application context, so they can be called without an Activity.
 */
package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Helper {
	public static String TAG = "MyLog";

	/**
	 * Month names in calendar order; the index matches the 0-based Calendar.MONTH, and monthsShort
	 * holds the two-digit number at the same index.
	 */
	public static final String[] months = new String[]{"JAN", "FEB", "MAR",
			"APR", "MAY", "JUNE", "JULY", "AUG", "SEPT", "OCT", "NOV", "DEC"};

	public static final String[] monthsShort = new String[]{"01", "02", "03",
			"04", "05", "06", "07", "08", "09", "10", "11", "12"};

	/**
	 * Exact, case-sensitive match only: "JAN" gives "01", while "Jan" or an unknown name gives
	 * null.
	 */
	public static String monthToShortMonth(String monthFull) {
		for (int i = 0; i < months.length; i++) {
			if (months[i].equals(monthFull)) {
				return monthsShort[i];
			}
		}
		return null;
	}

	/**
	 * Asks the content resolver for the media DATA column. It falls back to the URI's own path
	 * when the query returns no cursor or no row.
	 */
	public static String uriToPath(Uri uri) {
		if (uri == null) {
			return null;
		}

		String path;
		String[] column = {MediaStore.Images.Media.DATA};
		Context context = DailyVersesApplication.getContext();

		Cursor cursor = context.getContentResolver().query(uri, column, null,
				null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
			path = cursor.moveToFirst() ? cursor.getString(columnIndex) : uri.getPath();
			cursor.close();
		} else {
			path = uri.getPath();
		}

		return path;
	}

	/**
	 * Month and day are not zero-padded, for example month 3 day 5 ends in "-3-5".
	 * SimpleDateFormat still parses this with yyyy-MM-dd because hyphens separate the fields.
	 */
	public static final String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		return String.valueOf(mYear) + "-" + String.valueOf(monthOfYear + 1)
				+ "-" + String.valueOf(mDay);
	}
	
	public static final String getCurrentDateForArchive() {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		// The 24-hour hour is followed by "-00-00", so hour 14 gives a suffix " 14-00-00",
		// matching the hour-minute-second layout parsed in picNeedToBeAddedToArchive.
		return String.valueOf(mYear) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(mDay+" "+String.valueOf(hour+"-00-00"));
	}

	public static final String getPreviousDayDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.DATE, -1);
		int mYear = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		return String.valueOf(mYear) + "-" + String.valueOf(monthOfYear + 1)
				+ "-" + String.valueOf(mDay);
	}

	/**
	 * Returns false when the show date is today or cannot be parsed. Otherwise it returns true
	 * only when the show time, built from the show date and the preferred hour, is strictly
	 * earlier than the current date and hour.
	 */
	public static boolean picNeedToBeAddedToArchive(BlessingPicture mPicture) {
		String showDateTime;
		try {
			String currentDate = getCurrentDate();
			String showDate = mPicture.getShowDate();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date1 = sdf.parse(currentDate);
			Date date2 = sdf.parse(showDate);

			if (date1.compareTo(date2) == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		String currentDateForArchive = getCurrentDateForArchive();

		String showDate = mPicture.getShowDate();
		SharedPreferences mPrefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
		if (mPicture.getShowTime().equals("morning")) {
			// The morning hour is read directly from preferences, defaulting to 9.
			showDateTime = showDate+ " " + String.valueOf(mPrefs.getInt("morning_time", 9) +"-00-00");
		} else {
			// The afternoon value is stored as a 12-hour value and converted by adding 12, so the
			// default 3 becomes hour 15.
			int pmSpinnerPos = mPrefs.getInt("afternoon_time", 3);
			showDateTime = showDate+" " + String.valueOf(AMPMTimeTo24Format(pmSpinnerPos, 2)+"-00-00");
		}

		try {
			String DATE_FORMAT = "yyyy-MM-dd hh-mm-ss";

			SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT);
			Date currentDateForArchiveObj = sdf1.parse(currentDateForArchive);
			Date showTimeObj = sdf1.parse(showDateTime);
			
			
			// Both conditions together mean strictly earlier: a show time equal to the current
			// hour is not archived yet.
			if (showTimeObj.compareTo(currentDateForArchiveObj) <= 0 && showTimeObj.compareTo(currentDateForArchiveObj) != 0 ) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	/**
	 * Takes a 1-based month, so 1 gives "JAN"; values outside 1 to 12 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String monthToString(int month) {
		return months[month - 1];
	}

	public static String getYearFromDateStr(String date) {
		String[] parts = date.split("-");

		return parts[0];
	}

	/**
	 * Reads the second hyphen-separated field, so "-3-5" style dates give 3; a non-numeric field
	 * throws NumberFormatException.
	 */
	public static int getMonthFromString(String date) {
		String[] parts = date.split("-");

		return Integer.parseInt(parts[1]);
	}
	
	public static final String getMonthShortStrFromDate(String date) {
		String[] date_parts = date.split("-");
		return  date_parts[1];
	}

	/**
	 * Scales by the display density, for example 16 dp at density 2.0 gives 32 px.
	 */
	public static final int convertDpToPx(int dp) {
		Resources r = DailyVersesApplication.getContext().getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * An archive month is visible when its year is earlier than now, or when it is the same year
	 * and its month is not later than the current one. For example, in April (index 3) "MAR" is
	 * visible and "MAY" is not. A non-numeric year throws NumberFormatException.
	 */
	public static boolean canSeeArchive(String year, String month) {
		Calendar calendar = Calendar.getInstance();
		int currenMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);

		int month_index;
		for (month_index = 0; month_index < months.length; month_index++) {
			if (month.equals(months[month_index])) {
				break;
			}
		}
		// an unknown month name counts as the first month
		if (month_index == months.length) {
			month_index = 0;
		}

		int year_int = Integer.parseInt(year);

		if (year_int < currentYear) {
			return true;
		}

		if ((year_int == currentYear) && month_index <= currenMonth) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the bundled default avatar. On API levels above Q it goes through SaveMediaUtil under
	 * the file name only, and the path is replaced by the real path of the returned URI. Earlier
	 * levels write a PNG straight to the given path. On success the path is stored under
	 * key_user_avatar with a synchronous commit. Any exception returns null.
	 */
	public static String saveDefaultAvatar(String path) {
		try {

			Resources res = DailyVersesApplication.getContext().getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(res,
					R.drawable.user_default);

			boolean result = false;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				Uri uri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), bitmap, new File(path).getName());
				result = uri != null;
				if (result) {
					path = SaveMediaUtil.getRealPathFromURI(DailyVersesApplication.getContext(), uri);
				}
			} else {
				File file = new File(path);
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				result = true;
			}

			if (result) {
				SharedPreferences mPrefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("key_user_avatar", path);
				editor.commit();
			}

			return path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Zero maps to position 0. Other values pick the first entry containing the number as a
	 * substring, so 1 also matches an entry such as "10" or "11" if it comes first. With no match,
	 * the value itself is returned as the position.
	 */
	public static final int getAMSpinnerSelection(String[] array, int timeValFromPref) {
		if (timeValFromPref == 0)
			return timeValFromPref;
		else {
			int spinnerPosition = timeValFromPref;
			String timeToMatch = String.valueOf(timeValFromPref);
			for (int i = 0; i < array.length; i++) {
				if (array[i].contains(timeToMatch)) {
					spinnerPosition = i;
					break;
				}
			}
			return spinnerPosition;
		}
	}

	/**
	 * Same matching as getAMSpinnerSelection, applied to the afternoon array.
	 */
	public static final int getPMSpinnerSelection(String[] array, int timeValFromPref) {
		if (timeValFromPref == 0)
			return timeValFromPref;
		else {
			int spinnerPosition = timeValFromPref;
			String timeToMatch = String.valueOf(timeValFromPref);
			for (int i = 0; i < array.length; i++) {
				if (array[i].contains(timeToMatch)) {
					spinnerPosition = i;
					break;
				}
			}
			return spinnerPosition;
		}
	}
	
	/**
	 * Java-serializes the picture to a fixed file, overwriting any earlier one. It creates only
	 * the last directory level if missing. Returns false when writing throws, including when
	 * BlessingPicture is not Serializable.
	 */
	public static boolean serializePictureToFile(BlessingPicture mPicture) {
		boolean isSerialized = false;
		File directory = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
		if (!directory.exists())
			directory.mkdir();
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", "cached_image");
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(mPicture);
			os.flush();
			os.close();
			isSerialized = true;
		} catch (Exception e) {
			isSerialized = false;
			e.printStackTrace();
		}

		return isSerialized;
	}
	
	/**
	 * True only when the first date is strictly earlier than the second. A null format means
	 * yyyy-MM-dd. A parse failure leaves the result false.
	 */
	public static boolean compareDate(String dateFromView, String dateFromDb, String mydateFormat) { 
		  //dates should be in format mentioned in mydateFormat
		 boolean valid = false;
		 
		 String myFormatString = "yyyy-MM-dd";
		 if(mydateFormat != null){
			 myFormatString = mydateFormat;
		 }
	     SimpleDateFormat df = new SimpleDateFormat(myFormatString);
	     Date date1;
	     Date date2;
	     try {
			date1 = df.parse(dateFromView);
			date2 = df.parse(dateFromDb);
			

			if(date1.compareTo(date2) < 0){
				 valid = true;				
			}else{
				valid = false;
			}
		 } catch (ParseException e) {
		}
	    
	     return valid;
	}
	/**
	 * Any ampm other than 1 adds 12, so (3, 2) gives 15 and (9, 1) gives 9.
	 */
	public static final int AMPMTimeTo24Format(int time, int ampm) {		
		if(ampm == 1)
			return time;
		else
			return (time+12);
	}	
}
