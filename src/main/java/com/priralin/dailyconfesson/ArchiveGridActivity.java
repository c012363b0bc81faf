/*
 * Shows one month of archived blessing pictures in a grid, newest first. Tapping a picture opens
 * it in a pager. Other buttons lead to other screens, handle sign-up, and set or cancel a daily
 * morning alarm. The month, the year and the picture list arrive as intent extras, and onCreate
 * sorts the list before prepareGrid hands it to an ImageAdapter. The settings dialog writes
 * "morning_time" to the "daily_verses_preferences" store and then calls cancelAMAlarm or
 * registerAMAlarmManger. Both of those build the same PendingIntent (DailyAMAlarmReceiver, request
 * code 0), so a cancel matches the alarm that was registered.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.AdmobUtils;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ArchiveGridActivity extends Activity implements View.OnClickListener
{
	private GridView mArchiveImagesGrid;
	private ImageButton mMenuBtn;
	private ImageButton mArchivesBtn;
	private ImageButton mRegisterBtn;
	private ImageButton mSettingsBtn;
	private ImageButton menuVideo;
	
	private LinearLayout mRightBlock;
	private LinearLayout mBottomContainer;
	
	private TextView mArchiveYear;
	
	
	private String mYear;
	private String mMonth;
	
	private ArrayList<BlessingPicture> mBlessingPics;
	
	private ImageAdapter mAdapter;
	
	private Intent mAMAlarmIntent;
	private PendingIntent mAMPendingIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive_grid);
		
		mArchiveImagesGrid = (GridView) findViewById(R.id.archive_images_grid);
		mArchiveYear = (TextView) findViewById(R.id.archive_grid_year_tv);
		
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		menuVideo = (ImageButton)findViewById(R.id.menuVideo);
		
		mRightBlock = (LinearLayout) findViewById(R.id.right_block);
		mBottomContainer = (LinearLayout) findViewById(R.id.archives_bottom_container);
		
		
		AdmobUtils adUtils = new AdmobUtils(this);
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
		adUtils.loadBannerAds(adContainer);
		
		mMenuBtn.setOnClickListener(this);
		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		menuVideo.setOnClickListener(this);
		
		Intent intent = getIntent();
		mYear = intent.getStringExtra("archive_year_extra");
		mMonth = intent.getStringExtra("archive_month_extra");
		// The list extra is a precondition: if it is absent this returns null and the sort below
		// throws a NullPointerException.
		mBlessingPics = intent.getParcelableArrayListExtra("archive_pics_list_extra");
		
		// Sorting in place before the adapter is built means grid positions and the indices later
		// sent to ImagePagerActivity refer to the same order.
		Collections.sort(mBlessingPics, new BlessingPictureComparator());
		
		prepareGrid();
		
		// show privacy policy
		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ArchiveGridActivity.this, PrivacyPolicyActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.menu_btn:
				showRightBlock();
				break;
				
			case R.id.archive_btn:
				showArchives();
				break;
			
			case R.id.menuVideo:
				Intent intent = new Intent(this, PrayerForHusbandActivity.class);
				startActivity(intent);
				break;
				
			case R.id.register_btn:
				// hasCurrentUser is true when the current-user table holds at least one row, which
				// addNewUser writes on register or login.
				DatabaseHelper DB = DatabaseHelper.getInstance();
				if (!DB.hasCurrentUser())
				{
					//User has not logged in
					showSignUpOrLoginDialog();
				}
				else
				{
					// Launch layout 3 is used when a user is already stored; the sign-up or login
					// dialog passes 1 or 2 instead.
					startSignupActivity(3);
				}
				break;
				
			case R.id.settings_btn:
				// From Android 12 (API 31), exact alarms need permission, so the settings dialog
				// opens only if canScheduleExactAlarms allows it; otherwise
				// Utils.openDialogForPermissionNotification is called and no dialog is shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					if (alarmManager.canScheduleExactAlarms()) {
						showSettingsDialog();
					} else {
						Utils.openDialogForPermissionNotification(this);
					}
				} else {
					showSettingsDialog();
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Sends the tapped position together with the whole sorted list, so the pager can start at
	 * that picture and page through the rest.
	 */
	private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent = new Intent(ArchiveGridActivity.this, ImagePagerActivity.class);
			intent.putExtra("image_position_extra", position);
			intent.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
			
			startActivity(intent);
		}
	};
	
	private void prepareGrid()
	{
		mArchiveYear.setText(mMonth + " " + mYear);
		
		// Images are cached in memory and on disk. RGB_565 stores 2 bytes per pixel instead of the
		// 4 of ARGB_8888, and the app icon is shown until each image has loaded.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.icon)
		.build();
		
		mAdapter = new ImageAdapter(ArchiveGridActivity.this, mBlessingPics, options, 1);
		mArchiveImagesGrid.setAdapter(mAdapter);
		mArchiveImagesGrid.setOnItemClickListener(mGridViewClickListener);
	}
	
	private void showRightBlock()
	{
		// Each press of the menu button flips the right-hand block between visible and gone.
		if (mRightBlock.getVisibility() == View.VISIBLE)
		{
			mRightBlock.setVisibility(View.GONE);
		}
		else
		{
			mRightBlock.setVisibility(View.VISIBLE);
		}
	}
	
	private void showArchives()
	{
		startActivity(new Intent(this, ArchiveActivity.class));
	}
	
	private void startSignupActivity(int launchLayout)
	{
		//Opens SignupActivity either to add a new user (register/login) or to edit the current user
		Intent intent = new Intent(this, SignupActivity.class);
		intent.putExtra("what_layout_extra", launchLayout);
		startActivity(intent);
	}
	
	private void cancelAMAlarm()
	{
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		// Rebuilding an equal PendingIntent (same receiver, request code 0) is what lets
		// AlarmManager.cancel find the alarm set in registerAMAlarmManger; FLAG_IMMUTABLE is
		// required on Android 12 and later.
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		AlarmManager amAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		amAlarmManager.cancel(mAMPendingIntent);
		
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// registerAMAlarmManger sets this flag back to false.
		editor.putBoolean("key_am_alarm_cancelled", true);
		editor.commit();
	}
	
	private void registerAMAlarmManger()
	{
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
		// Falls back to hour 9 when no time is stored.
		int morningTime = prefs.getInt("morning_time", 9);
		AlarmManager amAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Calendar amCalendar = Calendar.getInstance();
		amCalendar.setTimeInMillis(System.currentTimeMillis());
		// Only the hour and minute are replaced; seconds and milliseconds keep the current clock
		// values.
		amCalendar.set(Calendar.HOUR_OF_DAY, morningTime);
		amCalendar.set(Calendar.MINUTE, 0);
		// If today's target time has passed, the alarm moves to tomorrow: with morningTime 9 at
		// 10:30, today's 9:00 is earlier, so the alarm is set for 9:00 the next day.
		if(amCalendar.getTimeInMillis() < System.currentTimeMillis())
		{
			amCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// On Android 12 and later, setAlarmClock schedules one exact alarm, and the same
		// PendingIntent is also the alarm's show intent. Earlier versions get an RTC_WAKEUP alarm
		// that repeats every DAY_IN_MILLIS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (amAlarmManager.canScheduleExactAlarms()) {
				amAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(amCalendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);
			} else {
				Utils.openDialogForPermissionNotification(this);
			}
		} else {
			amAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, amCalendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, mAMPendingIntent);
		}
		
		// These flags are written whether or not an alarm was actually scheduled above.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.commit();
		
	}
	
	
	private void showSettingsDialog()
	{
			Button okBtn, cancelBtn;
			final Spinner mAMSpinner;
			
			final Dialog dialog = new Dialog(ArchiveGridActivity.this);
			dialog.setContentView(R.layout.settings_dialog);
			dialog.setTitle(getString(R.string.text_settings));
			
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
			
			
			mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
			// The same string array feeds the spinner's items here and, read again below, the
			// stored-hour-to-index lookup.
			CharSequence[] timesArray = getResources().getStringArray(R.array.am_values_arr);
			
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, timesArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mAMSpinner.setAdapter(adapter);
			
			SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
			int morningTime = prefs.getInt("morning_time", 9);
			
			String[] amSpinnerArr = this.getResources().getStringArray(R.array.am_values_arr);
			// Helper.getAMSpinnerSelection turns the stored hour into the spinner index to
			// preselect.
			int selection = Helper.getAMSpinnerSelection(amSpinnerArr, morningTime);
			mAMSpinner.setSelection(selection);
			
			okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
			cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);
			
			
			View.OnClickListener listener = new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{
						case R.id.settings_ok_btn:		
							int selection = mAMSpinner.getSelectedItemPosition();
							
							// Position 0 turns the alarm off: the alarm is cancelled and 0 is
							// stored as the morning time.
							if(selection == 0)//first item: no alarm
							{
								//we cancel the alarm
								cancelAMAlarm();
								SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								
								editor.putInt("morning_time", 0);
								editor.commit();
								dialog.dismiss();
							}
							else//An alarm time is selected
							{
								
								// Maps a spinner position to an hour by adding 4: position 1 gives
								// 5, and position 5 gives 9, the default hour.
								int morningTime = selection != 0 ? selection + 4 : selection;
									
								
								SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								
								editor.putInt("morning_time", morningTime);
								// The new hour must be committed before registerAMAlarmManger
								// runs, because that method reads "morning_time" back from
								// preferences.
								editor.commit();
								
								registerAMAlarmManger();
								dialog.dismiss();
							}
							break;
							
						case R.id.settings_cancel_btn:
							dialog.dismiss();
							break;
							
						default:
							break;
					}					
				}
			};
			
			okBtn.setOnClickListener(listener);
			cancelBtn.setOnClickListener(listener);
			
			dialog.show();
			//Set the dialogs width to 250 dp
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    lp.width = Helper.convertDpToPx(250);
		    dialog.getWindow().setAttributes(lp);
	}
	
	private void showSignUpOrLoginDialog()
	{
		Button regUserBtn, loginUserBtn;
		
		final Dialog dialog = new Dialog(this);
		// requestWindowFeature must come before setContentView, or Android throws when the content
		// is already set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		
		regUserBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
		loginUserBtn = (Button) dialog.findViewById(R.id.login_user_btn);
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				switch (v.getId())
				{
					case R.id.reg_user_btn:
						// The dialog is dismissed first, then SignupActivity starts with 1 for
						// registering or 2 for logging in.
						dialog.dismiss();
						startSignupActivity(1);
						break;
						
					case R.id.login_user_btn:
						dialog.dismiss();
						startSignupActivity(2);
						break;
	
					default:
						break;
				}
				
			}
		};
		
		regUserBtn.setOnClickListener(listener);
		loginUserBtn.setOnClickListener(listener);
		
		dialog.show();
	}
	
	/**
	 * View.getHeight returns 0 until the container has been laid out.
	 */
	public int getBottomContainerHeight()
	{
		return mBottomContainer.getHeight();
	}
	
	//Inner class - Comparator to sort the blessingPics arrayList by date (from last to first, e.g. by default, the last photo is in position 0)
	class BlessingPictureComparator implements Comparator<BlessingPicture>
	{
		/**
		 * Builds a Date from each picture's showDate plus a fixed time, 09-00-00 for "morning" and
		 * 15-00-00 for anything else, and compares the second to the first so later pictures sort
		 * first. For two pictures on the same day, the non-morning one comes before the morning
		 * one. Any exception, including a null showTime or an unparsable date, returns 1.
		 */
		@Override
		public int compare(BlessingPicture pic1, BlessingPicture pic2)
		{
			int result;
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd" + " " + "hh-mm-ss");
			
			try
			{
				String pic1Time = pic1.getShowTime().equals("morning") ? "09-00-00" : "15-00-00";
				String pic2Time = pic2.getShowTime().equals("morning") ? "09-00-00" : "15-00-00";
				
				Date date1 = format.parse(pic1.getShowDate() + " " + pic1Time);
				Date date2 = format.parse(pic2.getShowDate() + " " + pic2Time);

				result =  date2.compareTo(date1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = 1;
			}
			
			return result;
		}
	}

}
