/*
 * Shows a swipeable pager of pictures with a bottom bar of actions for the picture on screen:
 * save, share, set as wallpaper, like, plus menu, archive, account, settings, video and privacy
 * screens. onCreate closes the screen when offline, takes the list and start index from the
 * launching intent or a static list, and builds the pager. Save, share, wallpaper and like run
 * helper objects on new threads, passing mRespHandler, whose handleMessage on the main thread
 * closes the shared progress dialog and updates toasts and like counts. The settings dialog stores
 * a morning hour in SharedPreferences and schedules or cancels a DailyAMAlarmReceiver alarm.
 */
package com.priralin.dailyconfesson;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.priralin.dailyconfesson.adapters.ImagePagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.AdmobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImagePagerActivity extends AppCompatActivity
		implements OnClickListener {
	
	private ImagePagerAdapter mImagePagerAdapter;
	private ViewPager mImagesPager;
	/**
	 * Replaced in onCreate by the intent's list or by FragmentPopular.mBlessingPics. In the second
	 * case it is the same list object, so like counts changed here also show in that static list.
	 */
	private ArrayList<BlessingPicture> mBlessingPics = 
			new ArrayList<>();
	/**
	 * Index of the first page shown, read from "image_position_extra" with -1 as default. A
	 * negative value makes prepareViewPager skip building the pager.
	 */
	private int mCurrentPosition;
	private ImagePagerPageChangeListener mPageChangeListener;
	/**
	 * Created in onCreate on the main thread, so with the default Handler constructor it is bound
	 * to the main looper. Every helper thread gets this instance to post its result.
	 */
	private ImagePagerHandler mRespHandler;
	/**
	 * Only one reference is kept, so each call to prepareAndShowProgressDialog replaces it, and
	 * closeProgressDialog can dismiss only the latest dialog.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Both are rebuilt on each call to cancelAMAlarm and registerAMAlarmManger with the same
	 * receiver and request code 0, so cancel matches the PendingIntent that register scheduled.
	 */
	private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;
	
	private LinearLayout mBottomLayout;
	
	private ImageButton mSaveImageBtn;
	private ImageButton mLikeImageBtn;
	private ImageButton mSetAsWallpaperBtn;
	private ImageButton mShareImageBtn;
	private ImageButton mMenuBtn;
	private ImageButton mArchivesBtn;
	private ImageButton mRegisterBtn;
	private ImageButton mSettingsBtn;
	private ImageButton menuVideo;
	private LinearLayout mRightBlockContainer;
	private RelativeLayout mPagerScrollContainer;
	private LinearLayout mLandscapeScrollContainer;

	private ImageView mLikesCountImage;
	private TextView mLikesCountTV;

	/**
	 * Refreshed before each permission-gated action; kept only below API 33, where storage
	 * permission is checked at runtime.
	 */
	boolean hasPermission;
	/**
	 * Held so onRequestPermissionsResult can forward the system result to the fragment that made
	 * the request.
	 */
	PermissionFragment permissionFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isOnline = Device.isOnline();
		// The activity finishes and returns before setContentView, so no views are looked up or
		// ads loaded when the device is offline.
		if (!isOnline) {
			Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.image_pager_activity);
		
		mImagesPager = (ViewPager) findViewById(R.id.images_pager);
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_container);
		mRightBlockContainer = (LinearLayout) findViewById(R.id.right_block);
		mPagerScrollContainer = (RelativeLayout) findViewById(R.id.pager_scroll_container);
		mLandscapeScrollContainer = (LinearLayout) findViewById(R.id.landscape_pager_scroll_container);
		mSaveImageBtn = (ImageButton) findViewById(R.id.save_btn);
		mLikeImageBtn = (ImageButton) findViewById(R.id.like_btn);
		mSetAsWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
		mShareImageBtn = (ImageButton) findViewById(R.id.share_btn);
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		menuVideo =  findViewById(R.id.menuVideo);

		mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
		mLikesCountTV = (TextView) findViewById(R.id.image_likes_count);

		AdmobUtils admobUtils = new AdmobUtils(this);
		// The banner goes into R.id.ad_container; AdmobUtils is used only here and not kept.
		admobUtils.loadBannerAds((FrameLayout) findViewById(R.id.ad_container));
		
		mSaveImageBtn.setOnClickListener(this);
		mLikeImageBtn.setOnClickListener(this);
		mSetAsWallpaperBtn.setOnClickListener(this);
		mShareImageBtn.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);
		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		menuVideo.setOnClickListener(this);
		
		Intent i = getIntent();
		mCurrentPosition = i.getIntExtra("image_position_extra", -1);
		// When opened from the popular list, the pictures come from that fragment's static field
		// rather than the parcelled "pics_array_extra" list.
		boolean isFromPopularFragment = i.getBooleanExtra("IS_FROM_POPULAR", false);
		if (isFromPopularFragment) {
			mBlessingPics = FragmentPopular.mBlessingPics;
		} else {
			mBlessingPics = i.getParcelableArrayListExtra("pics_array_extra");
		}
		// The handler must exist before prepareViewPager and before any action button can start a
		// helper thread that posts to it.
		mRespHandler = new ImagePagerHandler();
		prepareViewPager();

		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mi = new Intent(ImagePagerActivity.this, PrivacyPolicyActivity.class);
				startActivity(mi);
			}
		});


		// Below API 33 the storage permission is requested up front; granting does nothing more
		// here, and denying only shows a toast. Only the first entry of
		// READ_WRITE_PERMISSION_BELOW_13 is checked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			//PERMISSION CHECK
			hasPermission = ContextCompat.checkSelfPermission(ImagePagerActivity.this, Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;
			if (!hasPermission) {
				permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
					@Override
					public void onPermissionGrant() {


					}

					@Override
					public void onPermissionDeny() {
						Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
					}
				});
				permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
			}
		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Keeps only the low 16 bits of the request code, e.g. 0x00010005 becomes 5, before the
		// code reaches both the superclass and the permission fragment.
		int requestCodeLow = requestCode & 0xffff;
		super.onRequestPermissionsResult(requestCodeLow, permissions, grantResults);
		if (permissionFragment != null) {
			permissionFragment.onRequestPermissionsResult(requestCodeLow, permissions, grantResults);
		}
	}

	/**
	 * Only delegates. The system calls this overload only for activities declared with a
	 * persistable mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState,
			PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the onCreate connectivity check, so coming back to this screen while offline
		// closes it.
		boolean isOnline = Device.isOnline();
		if (!isOnline) {
			Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.wallpaper_btn:
			// Save, share and wallpaper all use the same gate: below API 33, a missing storage
			// permission opens PermissionFragment and the action runs from onPermissionGrant;
			// otherwise, and always from API 33 on, the action runs at once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				//PERMISSION CHECK
				hasPermission = ContextCompat.checkSelfPermission(ImagePagerActivity.this, Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							showSetWallpaperDialog();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					showSetWallpaperDialog();
				}
			}else{
				showSetWallpaperDialog();
			}

			break;
			
		case R.id.share_btn:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				//PERMISSION CHECK
				hasPermission = ContextCompat.checkSelfPermission(ImagePagerActivity.this, Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							shareImage();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					shareImage();
				}
			}else{
				shareImage();
			}
			break;
			
		case R.id.save_btn:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				//PERMISSION CHECK
				hasPermission = ContextCompat.checkSelfPermission(ImagePagerActivity.this, Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							saveImageOnDevice();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					saveImageOnDevice();
				}
			}else{
				saveImageOnDevice();
			}
			break;
			
		case R.id.menu_btn:
			showRightBlock();
			break;
			
		case R.id.archive_btn:
			showArchives();
			break;
			
		case R.id.register_btn:
			// With no signed-in user, a dialog offers register (layout 1) or login (layout 2); a
			// signed-in user goes straight to SignupActivity with layout 3.
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if (!dbHelper.hasCurrentUser()) {
				showSignUpOrLoginDialog();
			} else {
				startSignupActivity(3);
			}
			
			break;
			
		case R.id.like_btn:
			// Liking is a two-step round trip. checkUserLikedPicture asks whether the user already
			// liked the picture, and the handler then calls likePicture on 31 or unlikePicture on
			// 30.
			if (!DatabaseHelper.getInstance().hasCurrentUser()) {
				showSignUpOrLoginDialog();
			} else {
				checkUserLikedPicture();
			}
			
			break;
			
		case R.id.settings_btn:	
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// From API 31 the settings dialog opens only if exact alarms may be scheduled, because
			// saving the settings can call setAlarmClock; otherwise
			// Utils.openDialogForPermissionNotification is shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (alarmManager.canScheduleExactAlarms()) {
					showSettingsDialog();
				} else {
					Utils.openDialogForPermissionNotification(ImagePagerActivity.this);
				}
			} else {
				showSettingsDialog();
			}

			break;

		case R.id.menuVideo:
			Intent mIntent = new Intent(this, PrayerForHusbandActivity.class);
			startActivity(mIntent);
			break;
		}
	}

	private void prepareViewPager() {
		// A negative position or a null list leaves the pager without an adapter. Too large a
		// position is clamped to the last index, e.g. position 7 with 5 pictures becomes 4.
		if ((mCurrentPosition >= 0) && (mBlessingPics != null)) {
			// Check if current position is greater than blessing pics array size
			if (mCurrentPosition >= mBlessingPics.size()) {
				// Set current position as last position in the array
				mCurrentPosition = mBlessingPics.size() - 1;
			}
			mImagePagerAdapter = new ImagePagerAdapter(this, mBlessingPics);
			mImagesPager.setAdapter(mImagePagerAdapter);
			mImagesPager.setCurrentItem(mCurrentPosition);
			mPageChangeListener = new ImagePagerPageChangeListener();
			mImagesPager.setOnPageChangeListener(mPageChangeListener);
			// The page change listener fires only on later swipes, so the like count for the first
			// page is set here.
			setLikesForPicture(mBlessingPics.get(mCurrentPosition));
			setImagePagerHeight();
		}
	}

	/**
	 * A count of zero hides both the heart image and the number instead of showing "0".
	 */
	private void setLikesForPicture(BlessingPicture blessingPicture) {
		if (blessingPicture.getLikesCount() == 0) {
			mLikesCountImage.setVisibility(View.GONE);
			mLikesCountTV.setVisibility(View.GONE);
		} else {
			mLikesCountImage.setVisibility(View.VISIBLE);
			mLikesCountTV.setVisibility(View.VISIBLE);
			mLikesCountTV.setText(String.valueOf(blessingPicture.getLikesCount()));
		}
	}
	
	private void setImagePagerHeight() {
		// Only portrait uses the fixed-height scroll container; in landscape the layout is left as
		// inflated.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			return;

		if (mPagerScrollContainer == null)
			return;

		// The container's height is only known after layout, so the pager's height is copied
		// inside a global layout callback. The listener removes itself first, so this runs once.
		mPagerScrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mPagerScrollContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int height = mPagerScrollContainer.getHeight();

				RelativeLayout.LayoutParams params =
						(RelativeLayout.LayoutParams) mImagesPager.getLayoutParams();
				params.height = height;
				mImagesPager.setLayoutParams(params);
			}
		});
	}
	
	private void showRightBlock() {
		// Toggles the side menu: GONE becomes VISIBLE, and any other state (VISIBLE or INVISIBLE)
		// becomes GONE.
		if (mRightBlockContainer.getVisibility() == View.GONE) {
			mRightBlockContainer.setVisibility(View.VISIBLE);
		} else {
			mRightBlockContainer.setVisibility(View.GONE);
		}
	}
	

	
	private void showArchives() {
		Intent archiveIntent = new Intent(ImagePagerActivity.this, ArchiveActivity.class);
		startActivity(archiveIntent);
	}
	
	private void showSetWallpaperDialog() {
		final Dialog dialog = new Dialog(ImagePagerActivity.this);
		// The title feature must be requested before setContentView for the dialog to show no
		// title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_wallpaper_dialog);
		Button yesButton = (Button) dialog.findViewById(R.id.set_wallpaper_yes_btn);
		Button noButton = (Button) dialog.findViewById(R.id.set_wallpaper_no_btn);
		yesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// The dialog is dismissed before the work starts, so only the progress dialog
				// stays on screen while the helper thread runs.
				setImageAsWallpaper();
			}
		});
		noButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}
	
	private void startSignupActivity(int whatLayout) {
		Intent intent = new Intent(ImagePagerActivity.this, SignupActivity.class);
		intent.putExtra("what_layout_extra", whatLayout);
		startActivity(intent);
	}

	/**
	 * No progress dialog is shown here: the one opened by checkUserLikedPicture stays up until the
	 * handler gets 8, 9 or 28.
	 */
	private void likePicture() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			// Always acts on the page showing now, not on mCurrentPosition, which only holds the
			// start page.
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
			LikePictureHelper likePictureHelper = new LikePictureHelper(
					blessingPicture,
					DatabaseHelper.getInstance().getCurrentUser(),
					mRespHandler);
			Thread likePicThread = new Thread(likePictureHelper);
			likePicThread.start();
		}
	}
	
	private void checkUserLikedPicture() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			// Shown before the thread starts, so the spinner is on screen before any result can
			// reach the handler and close it.
			prepareAndShowProgressDialog();
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
			GetLikeHelper getLikeHelper = new GetLikeHelper(
					blessingPicture,
					DatabaseHelper.getInstance().getCurrentUser(),
					mRespHandler);
			Thread getLikeThread = new Thread(getLikeHelper);
			getLikeThread.start();
		}
	}
	
	/**
	 * Like likePicture, this reuses the progress dialog left open by checkUserLikedPicture.
	 */
	private void unlikePicture() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
			UnlikePictureHelper unlikePictureHelper = new UnlikePictureHelper(
					blessingPicture,
					DatabaseHelper.getInstance().getCurrentUser(),
					mRespHandler);
			Thread unlikeThread = new Thread(unlikePictureHelper);
			unlikeThread.start();
		}
	}
	
	private void saveImageOnDevice() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			prepareAndShowProgressDialog();
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);

			// The result comes back as message 12, with the saved path in msg.obj, or as 13 on
			// failure.
			DownloadImageHelper helper = new DownloadImageHelper(
					blessingPicture.getShortName(),
					blessingPicture.getUrl(),
					mRespHandler);
			Thread saveBitmapThread = new Thread(helper);
			saveBitmapThread.start();
		}
	}
	
	private void shareImage() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			prepareAndShowProgressDialog();
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
			// Unlike the other helpers, this one also takes the activity as context.
			ShareImageHelper helper = new ShareImageHelper(this,
					blessingPicture.getShortName(),
					blessingPicture.getUrl(),
					mRespHandler);
			Thread shareImageThread = new Thread(helper);
			shareImageThread.start();
		}
	}
	
	private void setImageAsWallpaper() {
		if ((mBlessingPics != null) && (mBlessingPics.size() > 0)) {
			prepareAndShowProgressDialog();
			int currentItem = mImagesPager.getCurrentItem();
			BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
			// The result comes back as message 15 on success or 14 on error.
			SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(
					blessingPicture.getShortName(),
					blessingPicture.getUrl(),
					mRespHandler);
			Thread setAsWallpaperThread = new Thread(helper);
			setAsWallpaperThread.start();
		}
	}
	
	private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        // FLAG_IMMUTABLE is needed for PendingIntents from API 31. The intent and request code
        // match registerAMAlarmManger, which lets cancel find the scheduled alarm.
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mAMPendingIntent);
        // Save a flag that am alarm was cancelled
        SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes synchronously, so the flag is saved before the method returns.
        editor.putBoolean("key_am_alarm_cancelled", true);
        editor.commit();
    }
	
	private void registerAMAlarmManger() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		// Hour of day for the morning alarm, default 9. The settings dialog stores selection + 4,
		// e.g. selection 3 gives 7.
		int hour = prefs.getInt("morning_time", 9);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar alarmCalendar = Calendar.getInstance();
		alarmCalendar.setTimeInMillis(System.currentTimeMillis());
		// Only the hour and minute are set, so seconds and milliseconds keep the current values.
		alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
		alarmCalendar.set(Calendar.MINUTE, 0);
		long alarmTimeInMillis = alarmCalendar.getTimeInMillis();
 		long currentTimeMillis = System.currentTimeMillis();
 		// A time already past today moves to tomorrow: at 10:30 with hour 9 the alarm is set for
 		// 9:00 the next day.
 		if (alarmTimeInMillis < currentTimeMillis) {
			alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From API 31, setAlarmClock schedules a single exact alarm, not a repeating one.
			// Without exact-alarm permission nothing is scheduled and the permission dialog opens.
			if (alarmManager.canScheduleExactAlarms()) {
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmCalendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);
			} else {
				Utils.openDialogForPermissionNotification(ImagePagerActivity.this);
			}
		} else {
			// Before API 31 the alarm repeats every INTERVAL_DAY from the first trigger time.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					alarmCalendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY,
					mAMPendingIntent);
		}

		// Save a flag that am alarm manager was set
		SharedPreferences.Editor editor = prefs.edit();
		// Both flags are written whichever branch ran above, including when the permission dialog
		// was opened instead of scheduling.
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.commit();

	}
	
	private void showSignUpOrLoginDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		// getWindow() is non-null for a Dialog created with an activity context, so the background
		// can be set before show().
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_light)));
		Button regBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
		Button loginBtn = (Button) dialog.findViewById(R.id.login_user_btn);
		regBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				startSignupActivity(1);
				
			}
		});
		
		loginBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				startSignupActivity(2);
				
			}
		});
		dialog.show();
	}
	
	private void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_dialog);
		dialog.setTitle(getString(R.string.text_settings));
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
		final Spinner mAMSpinner = (Spinner) dialog.findViewById(R.id.am_notif_spinner);
		// The spinner labels come from R.array.am_values_arr; index 0 means no morning
		// notification.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.am_values_arr));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAMSpinner.setAdapter(adapter);

		SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
		int time = prefs.getInt("morning_time", 9);
		// The stored hour and the labels go to Helper.getAMSpinnerSelection, and its result is the
		// starting selection.
		int index = Helper.getAMSpinnerSelection(
				getResources().getStringArray(R.array.am_values_arr), time);
		mAMSpinner.setSelection(index);
		
		Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Get item selection
				int selection = mAMSpinner.getSelectedItemPosition();
				// Selection 0 cancels the alarm and stores 0 as the morning hour.
				if (selection == 0) {
					// Cancel am notification
					cancelAMAlarm();
					SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("morning_time", 0);
					editor.commit();
					dialog.dismiss();
				} else {
					int newTime;
					if (selection == 0) {
						newTime = selection;
					} else {
						// Converts a list index to an hour of day, e.g. index 1 gives 5 and index
						// 4 gives 8. The hour is committed before registerAMAlarmManger, which
						// reads it back from the preferences.
						newTime = selection + 4;
					}
					SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("morning_time", newTime);
					editor.commit();
					registerAMAlarmManger();
					dialog.dismiss();
				}
				
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
		// The width is set after show(), overriding the layout width with 250 dp converted to
		// pixels.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = Helper.convertDpToPx(250);
		dialog.getWindow().setAttributes(lp);
	}
	
	private void prepareAndShowProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.text_wait));
		// Neither back nor an outside touch can close it, so it stays until a handler message
		// calls closeProgressDialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	
	private void closeProgressDialog() {
		// A finishing activity skips the dismiss, and a dialog not showing is left alone, so
		// several messages can call this safely in a row.
		if (isFinishing())
			return;
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	
	private class ImagePagerHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Messages from helper threads can arrive after the activity is destroyed; they are
			// dropped so no views or dialogs are touched.
			if (isActivityDestroyed())
				return;
			
			// Results posted by the web helper threads
			switch(msg.what) {
			case 14:
				closeProgressDialog();
				Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_error), Toast.LENGTH_SHORT).show();
				break;
				
			case 15:
				closeProgressDialog();
				Toast.makeText(ImagePagerActivity.this, getString(R.string.text_set_wallpaper_success), Toast.LENGTH_SHORT).show();
				break;
				
			case 13:
				closeProgressDialog();
				Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_error), Toast.LENGTH_SHORT).show();
				break;
				
			case 12:
				closeProgressDialog();
				// msg.obj carries the saved file path, which is appended to the success text.
				String imageSavedPath = (String) msg.obj;
				Toast.makeText(ImagePagerActivity.this, getString(R.string.text_image_saved_success) + imageSavedPath, Toast.LENGTH_LONG).show();
				break;
				
			case 31:
				// User has not liked the picture yet
				likePicture();
				break;
				
			case 30:
				// User already liked the picture
				unlikePicture();
				break;
				
			// Like succeeded: adds one to the local count of the picture showing now, redraws the
			// count and broadcasts an action string with no extras.
			case 8:
				closeProgressDialog();
				int currentItem = mImagesPager.getCurrentItem();
				BlessingPicture blessingPicture = mBlessingPics.get(currentItem);
				blessingPicture.addLike();

				setLikesForPicture(blessingPicture);
				Intent intent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
				sendBroadcast(intent);
				break;
				
			case 9:
				Toast.makeText(ImagePagerActivity.this, getString(R.string.text_like_error), Toast.LENGTH_SHORT).show();
				closeProgressDialog();
				break;
				
			// Unlike succeeded: updates the picture at the current page, so the change lands on
			// whichever page is showing when the message is handled.
			case 28:
				closeProgressDialog();
				int position = mImagesPager.getCurrentItem();
				BlessingPicture blessPic = mBlessingPics.get(position);
				blessPic.unlike();
				setLikesForPicture(mBlessingPics.get(mImagesPager.getCurrentItem()));
				break;

			case 4:
				// Refresh the comments of the current picture
				BlessingPicture currentPicture = (BlessingPicture) msg.obj;
				BlessingPicture picture = mBlessingPics.get(mImagesPager.getCurrentItem());
				picture.setNewCommentsList(currentPicture.getComments());
				break;
				
			// Cases 5, 26 and 29 only close the progress dialog, with no toast.
			case 5:
				closeProgressDialog();
				break;
				
			case 26:
				closeProgressDialog();
				break;
				
			case 29:
				closeProgressDialog();
				break;
			}
		}
	}
	
	/**
	 * Only onPageSelected does work: it refreshes the like count for the newly selected page.
	 */
	private class ImagePagerPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			BlessingPicture pic = mBlessingPics.get(position);
			setLikesForPicture(pic);
		}
		
	}
	
	/**
	 * Uses Activity.isDestroyed, which is true once onDestroy has been called.
	 */
	private boolean isActivityDestroyed() {
        return isDestroyed();
    }
	
	/**
	 * Compares the package of the top activity in the first running task with this app's package,
	 * and logs the result under "TAG".
	 */
	private boolean isAppRunning(final Context context) {
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
	    final ComponentName topActivity = runningTaskInfos.get(0).topActivity;
	    if (topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())) {
	    	Log.d("TAG", "AppRunning");
	        return true;
	    }
	    Log.d("TAG", "AppNotRunning");
	    return false;
	}
}
