/*
 * Lists yearly picture archives in a grid and lets the user move between years, open a month, sign
 * up or log in, and set a daily morning alarm. showArchives shows a progress dialog and runs
 * GetArchivePicturesHelper on a new thread, which reports back through ArchiveResponseHandler on
 * the main thread. currentArchiveNum indexes mYearArchiveHolderList; each year change builds a
 * fresh ArchiveAdapter sized by the grid dimensions measured at first layout. The settings dialog
 * writes the chosen hour to the "daily_verses_preferences" store, then cancels or schedules a
 * broadcast to DailyAMAlarmReceiver built with the same request code and intent.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.priralin.dailyconfesson.adapters.ArchiveAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.AdmobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.GetArchivePicturesHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class ArchiveActivity extends Activity implements View.OnClickListener
{
    /**
     * Receives a new ArchiveAdapter for every year shown; the item click listener is set again
     * each time.
     */
    private GridView mArchivesGrid;

    private RelativeLayout mArchiveNavigationContainer;
    /**
     * Filled only by message 20 from the background load; it stays null until the first load
     * finishes.
     */
    private ArrayList<YearArchiveHolder> mYearArchiveHolderList;
    private ArchiveAdapter mArchiveAdapter;
    private ArchiveResponseHandler mRespHandler;

    private ImageButton mMenuBtn;
    private ImageView mPrevArchiveBtn;
    private ImageView mNextArchiveBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private ImageButton mRefreshArchives;
    private ImageButton menuVideo;

    private LinearLayout mRightBlock;

    /**
     * Index into mYearArchiveHolderList of the year on screen, kept between 0 and size minus one
     * by prevArchive and nextArchive.
     */
    private int currentArchiveNum;

    private ProgressDialog mProgressDialog;

    /**
     * Width and height are read once on the first layout pass and handed to each ArchiveAdapter;
     * they are 0 until that pass runs.
     */
    private int mGridWidth;
    private int mGridHeight;

    /**
     * Rebuilt with request code 0 and the same receiver intent on every schedule or cancel, so the
     * alarm manager treats them as one alarm.
     */
    private PendingIntent mAMPendingIntent;

    private Intent mAMAlarmIntent;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Leaves before setContentView when offline, so no views are looked up and no load is
        // started.
        if(!Device.isOnline())
        {
            Toast.makeText(this,getString(R.string.text_no_connection),Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_archives);


        mArchivesGrid = findViewById(R.id.archives_grid);

        mMenuBtn = findViewById(R.id.menu_btn);

        mPrevArchiveBtn = findViewById(R.id.prev_archive_btn);
        mNextArchiveBtn = findViewById(R.id.next_archive_btn);

        mRegisterBtn = findViewById(R.id.register_btn);
        mSettingsBtn = findViewById(R.id.settings_btn);

        mRefreshArchives = findViewById(R.id.refresh_archives);

        menuVideo = findViewById(R.id.menuVideo);

        mArchiveNavigationContainer = findViewById(R.id.archive_navigation_container);

        mRightBlock = findViewById(R.id.right_block);

        AdmobUtils admobUtils = new AdmobUtils(this);
        FrameLayout adcontainer = findViewById(R.id.ad_container);
        admobUtils.loadBannerAds(adcontainer);

        // Starts on the first year; a refresh through showArchives keeps whatever index is
        // current.
        currentArchiveNum = 0;

        // Created on the main thread with no Looper argument, so it binds to the main thread and
        // handleMessage may touch views.
        mRespHandler = new ArchiveResponseHandler();

        mPrevArchiveBtn.setOnClickListener(this);
        mNextArchiveBtn.setOnClickListener(this);

        mMenuBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mRefreshArchives.setOnClickListener(this);
        menuVideo.setOnClickListener(this);

        mArchivesGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removes itself first so the grid size is read once, not on every later layout.
                mArchivesGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mGridWidth = mArchivesGrid.getWidth();
                mGridHeight = mArchivesGrid.getHeight();
            }
        });

        // Starts the background load; the grid gets its adapter only when message 20 arrives.
        showArchives();

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ArchiveActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Also checks connectivity on every return to the screen; nothing follows the finish call,
        // so no return is needed.
        if(!Device.isOnline())
        {
            Toast.makeText(this,getString(R.string.text_no_connection),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.menu_btn:
                showRightBlock();
                break;
            case R.id.prev_archive_btn:
                prevArchive();
                break;
            case R.id.next_archive_btn:
                nextArchive();
                break;
            case R.id.refresh_archives:
                showArchives();
                break;
            case R.id.register_btn:
                // A registered user goes straight to the signup screen with layout code 3; others
                // first choose register (1) or login (2) in a dialog.
                boolean regUser = DatabaseHelper.getInstance().hasCurrentUser();
                if(!regUser)
                {
                    showSignUpOrLoginDialog();
                }
                else
                {
                    startSignupActivity(3);
                }
                break;
            case R.id.settings_btn:
                AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // From Android 12 the settings dialog opens only if exact alarms are allowed;
                // otherwise the permission dialog is shown instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarm.canScheduleExactAlarms()) {
                        showSettingsDialog();
                    } else {
                        Utils.openDialogForPermissionNotification(this);
                    }
                } else {
                    showSettingsDialog();
                }

                break;
            case R.id.menuVideo:
                Intent videoIntent = new Intent(this,PrayerForHusbandActivity.class);
                startActivity(videoIntent);
                break;

        }
    }

    /**
     * Toggles the side block between VISIBLE and GONE; any other state counts as hidden and
     * becomes VISIBLE.
     */
    private void showRightBlock()
    {
        if(mRightBlock.getVisibility()==View.VISIBLE)
        {
            mRightBlock.setVisibility(View.GONE);
        }
        else
        {
            mRightBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Advances one year and hides the next button at the last year. Example with three years and
     * index 1: 1+1 is not 3, the index becomes 2, then 2+1 equals 3 so the next button is hidden.
     */
    private void nextArchive()
    {
        // Guards the upper end, so a click while already on the last year does nothing.
        if(currentArchiveNum+1 == mYearArchiveHolderList.size())
        {
            return;
        }

        YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(++currentArchiveNum);
        mArchiveAdapter = new ArchiveAdapter(this,yearArchiveHolder.getArchivePictureHolderList(),mGridWidth,mGridHeight);
        mArchivesGrid.setAdapter(mArchiveAdapter);

        mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);

        if(currentArchiveNum+1 == mYearArchiveHolderList.size())
        {
            mNextArchiveBtn.setVisibility(View.GONE);
        }
        else
        {
            mNextArchiveBtn.setVisibility(View.VISIBLE);
        }
        mPrevArchiveBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one year; example at index 1: the index becomes 0, then 0-1 is below zero so the
     * previous button is hidden while next is shown again.
     */
    private void prevArchive()
    {
        if(currentArchiveNum-1 < 0)
        {
            return;
        }

        YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(--currentArchiveNum);
        mArchiveAdapter = new ArchiveAdapter(this,yearArchiveHolder.getArchivePictureHolderList(),mGridWidth,mGridHeight);
        mArchivesGrid.setAdapter(mArchiveAdapter);

        mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);

        if(currentArchiveNum-1 < 0)
        {
            mPrevArchiveBtn.setVisibility(View.GONE);
        }
        else
        {
            mPrevArchiveBtn.setVisibility(View.VISIBLE);
        }

        mNextArchiveBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Opens the month behind a grid cell, looking the item up in whichever adapter is current for
     * the shown year.
     */
    private AdapterView.OnItemClickListener mArchivesGridClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            ArchivePictureHolder archivePictureHolder = (ArchivePictureHolder) mArchiveAdapter.getItem(position);
            ArrayList<BlessingPicture> archivePictures = archivePictureHolder.getArchivePictures();

            // Months that Helper.canSeeArchive rejects only show a toast naming the month and do
            // not open.
            boolean canSeeArchive = Helper.canSeeArchive(archivePictureHolder.getYear(),archivePictureHolder.getMonthText());
            if(!canSeeArchive)
            {
                Toast.makeText(ArchiveActivity.this,getString(R.string.text_you_cant_see_this_archive)+" "+archivePictureHolder.getMonthText(),Toast.LENGTH_SHORT).show();
                return;
            }

            // ArchiveGridActivity gets the year, the month text and the month's picture list under
            // these three extra keys.
            Intent intent = new Intent(ArchiveActivity.this,ArchiveGridActivity.class);
            intent.putExtra("archive_year_extra",archivePictureHolder.getYear());
            intent.putExtra("archive_month_extra",archivePictureHolder.getMonthText());
            intent.putParcelableArrayListExtra("archive_pics_list_extra",archivePictures);

            startActivity(intent);
        }
    };


    /**
     * Each call makes a new progress dialog and a new thread; the dialog is closed from the
     * handler when the helper posts 19 or 20.
     */
    private void showArchives()
    {
        prepareAndShowProgressDialog();
        GetArchivePicturesHelper respHelper = new GetArchivePicturesHelper(mRespHandler);
        Thread archivesThread = new Thread(respHelper);
        archivesThread.start();
    }

    /**
     * The layout code chooses what SignupActivity shows; this screen passes 1, 2 or 3.
     */
    private void startSignupActivity(int whatLayout)
    {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("what_layout_extra",whatLayout);
        startActivity(intent);
    }

    private void prepareAndShowProgressDialog()
    {
        // Replaces any earlier dialog in the field, so closeDialog dismisses only the latest one.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        // Not cancelable by back or outside touch, so only the handler closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void showSettingsDialog()
    {
        final Dialog settingsDialog = new Dialog(this);
        settingsDialog.setContentView(R.layout.settings_dialog);
        settingsDialog.setTitle(getString(R.string.text_settings));
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_dark)));
        final Spinner amSpinner = settingsDialog.findViewById(R.id.am_notif_spinner);

        ArrayAdapter amAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.am_values_arr));
        amAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amSpinner.setAdapter(amAdapter);


        SharedPreferences sharedPreferences = getSharedPreferences("daily_verses_preferences",Context.MODE_PRIVATE);
        // A missing key reads as hour 9; a stored 0 means the morning alarm was switched off.
        int amTime = sharedPreferences.getInt("morning_time",9);
        // Helper turns the saved hour and the spinner labels into the item to preselect.
        amSpinner.setSelection(Helper.getAMSpinnerSelection(getResources().getStringArray(R.array.am_values_arr),amTime));

        final Button setBtn = settingsDialog.findViewById(R.id.settings_ok_btn);
        Button cancelBtn = settingsDialog.findViewById(R.id.settings_cancel_btn);

        setBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int amPosition = amSpinner.getSelectedItemPosition();
                // Position 0 switches the alarm off: it cancels the pending broadcast, stores 0
                // and closes without scheduling.
                if(amPosition == 0)
                {
                    cancelAMAlarm();
                    SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences",Context.MODE_PRIVATE).edit();
                    editor.putInt("morning_time",0);
                    editor.commit();

                    settingsDialog.dismiss();
                    return;
                }

                if(amPosition != 0)
                {
                    // Every other position maps to an hour by adding 4: position 1 stores 5,
                    // position 3 stores 7.
                    amPosition = amPosition+4;
                }

                // The hour is committed before registerAMAlarmManger runs, because that method
                // reads it back from the same preferences.
                SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences",Context.MODE_PRIVATE).edit();
                editor.putInt("morning_time",amPosition);
                editor.commit();

                registerAMAlarmManger();

                settingsDialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                settingsDialog.dismiss();
            }
        });

        settingsDialog.show();

        // The width is set after show(), so the 250 dp converted by Helper is applied to the shown
        // window.
        WindowManager.LayoutParams lp = settingsDialog.getWindow().getAttributes();
        lp.width = Helper.convertDpToPx(250);
        settingsDialog.getWindow().setAttributes(lp);

    }

    private void showSignUpOrLoginDialog()
    {
        final Dialog signUpOrLogInDialog = new Dialog(this);
        // The title feature is removed before setContentView, the order Dialog requires for window
        // features.
        signUpOrLogInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signUpOrLogInDialog.setContentView(R.layout.register_login_dialog);
        signUpOrLogInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

        Button regUserBtn = signUpOrLogInDialog.findViewById(R.id.reg_user_btn);
        Button loginUserBtn = signUpOrLogInDialog.findViewById(R.id.login_user_btn);

        regUserBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signUpOrLogInDialog.dismiss();
                startSignupActivity(1);
            }
        });

        loginUserBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signUpOrLogInDialog.dismiss();
                startSignupActivity(2);
            }
        });

        signUpOrLogInDialog.show();
    }


    private void cancelAMAlarm()
    {
        // Builds the same receiver intent and request code as registerAMAlarmManger, so cancel
        // finds the alarm that method scheduled.
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mAMPendingIntent);


        SharedPreferences.Editor editor = getSharedPreferences("daily_verses_preferences",MODE_PRIVATE).edit();
        // Records the cancel so other code reading the flag can tell the alarm was switched off.
        editor.putBoolean("key_am_alarm_cancelled", true);
        editor.commit();
    }

    /**
     * Schedules the morning broadcast at the stored hour, on the minute 0, today or tomorrow.
     */
    private void registerAMAlarmManger()
    {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        SharedPreferences amsharedPreferences = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
        // Reads the hour just stored by the settings dialog; 9 if the key is missing.
        int amHour = amsharedPreferences.getInt("morning_time", 9);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);


        Calendar calendar = Calendar.getInstance();
        long atMs = System.currentTimeMillis();
        calendar.setTimeInMillis(atMs);

        // Only hour and minute are set, so the seconds and milliseconds of the current time remain
        // in the target.
        calendar.set(Calendar.HOUR_OF_DAY, amHour);
        calendar.set(Calendar.MINUTE, 0);

        long setMillis = calendar.getTimeInMillis();
        long systemMillis = System.currentTimeMillis();

        // Example at 10:15 with hour 9: today's 9:00 is earlier, so the alarm goes to 9:00
        // tomorrow; with hour 11 it stays at 11:00 today.
        if (setMillis < systemMillis)//selected time already passed today so set for the next day
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // From Android 12 a one-shot alarm clock is set when exact alarms are allowed; otherwise
        // nothing is scheduled and the permission dialog opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);

            } else {
                Utils.openDialogForPermissionNotification(this);
            }
        } else {
            // Before Android 12 the alarm repeats every day from the computed first time.
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
        }



        // These flags are written even when the permission dialog was shown and no alarm was set.
        SharedPreferences.Editor editor1 = amsharedPreferences.edit();
        editor1.putBoolean("need_to_set_am_alarm_manager", false);
        editor1.putBoolean("key_am_alarm_cancelled", false);
        editor1.commit();
    }

    /**
     * The background load can report after the activity is gone, so the dialog is dismissed only
     * if it exists, is showing and the activity is not destroyed.
     */
    private void closeDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing() && !isActivityDestroyed()) {
            mProgressDialog.dismiss();
        }
    }
    private boolean isActivityDestroyed() {
        return isDestroyed();
    }

    /**
     * Handles results posted by GetArchivePicturesHelper: 19 only closes the progress dialog, 20
     * carries the year list in msg.obj.
     */
    private class ArchiveResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 19:
                    closeDialog();
                    break;

                case 20:
                    mYearArchiveHolderList = (ArrayList<YearArchiveHolder>) msg.obj;

                    // Navigation arrows appear only when there is more than one year; their
                    // visibility follows the current index, so a refresh keeps them consistent.
                    if (mYearArchiveHolderList.size() > 1)
                    {
                        mArchiveNavigationContainer.setVisibility(View.VISIBLE);
                        mPrevArchiveBtn.setVisibility(currentArchiveNum > 0 ? View.VISIBLE : View.GONE);
                        mNextArchiveBtn.setVisibility(currentArchiveNum + 1 < mYearArchiveHolderList.size() ? View.VISIBLE : View.GONE);
                    }

                    // Uses the kept index, so a refresh shows the same year again rather than the
                    // first.
                    YearArchiveHolder yearArchiveHolder = mYearArchiveHolderList.get(currentArchiveNum);
                    mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this,yearArchiveHolder.getArchivePictureHolderList(), mGridWidth, mGridHeight);
                    mArchivesGrid.setAdapter(mArchiveAdapter);
                    mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);
                    // The dialog closes after the grid has its adapter, keeping the screen blocked
                    // until the data is in place.
                    closeDialog();
                    break;
            }
        }
    }
}
