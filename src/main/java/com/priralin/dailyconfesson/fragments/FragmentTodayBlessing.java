/*
 * Shows a page with today and yesterday buttons. Each button builds a yyyy-MM-dd date and passes
 * it to MainActivity.interstitialAds. When the page becomes visible after its view exists, it
 * broadcasts the show-bottom-buttons action, which the picture grid pages counter with the hide
 * action.
 */
package com.priralin.dailyconfesson.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;

import java.util.Calendar;

public class FragmentTodayBlessing extends Fragment implements View.OnClickListener{

    public static final String ARG_PAGE = "ARG_PAGE";
    private ImageView mTodaysBtn, mYesterdaysBtn;

    private MainActivity mMainActivity;


    public static FragmentTodayBlessing newInstance(int page) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentTodayBlessing fragment = new FragmentTodayBlessing();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_blessing, container, false);

        mTodaysBtn = (ImageView) view.findViewById(R.id.todayBtn);
        mYesterdaysBtn = (ImageView)view.findViewById(R.id.yesterdayBtn);
        mTodaysBtn.setOnClickListener(this);
        mYesterdaysBtn.setOnClickListener(this);

        // This cast requires the host to be MainActivity, or it throws ClassCastException. The
        // reference is kept for the click handler.
        mMainActivity = (MainActivity) getActivity();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before onCreateView. In that case no broadcast is sent
        // for that change.
        if(getView() != null) {

            if (isVisibleToUser) {
                Intent intent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
                getActivity().sendBroadcast(intent);
            }
        }
    }
    /**
     * Example: on day 1 of month 3, yesterday rolls back to the last day of month 2. On day 1 of
     * month 1, the year decreases as well.
     */
    private String getDateString(boolean fromYesterdayBtn){
        String date_String = "";
        int year, month, day;
        Calendar cal = Calendar.getInstance();
        if(fromYesterdayBtn){
            // step back one day, rolling over month and year boundaries
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH)+1;
        day = cal.get(Calendar.DAY_OF_MONTH);

        String dayStr, monthStr;
        // Zero-padding keeps a fixed width: day 5 of month 11 gives "11-05" after the year.
        if(day<10)
            dayStr = "0" + String.valueOf(day);
        else
            dayStr = String.valueOf(day);

        if(month<10)
            monthStr = "0"+String.valueOf(month);
        else
            monthStr = String.valueOf(month);
        date_String = String.valueOf(year)+"-"+monthStr+"-"+dayStr;
        return date_String;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any view other than the two buttons are ignored.
        switch (v.getId()){
            case R.id.todayBtn:
                mMainActivity.interstitialAds(getDateString(false));


                break;
            case R.id.yesterdayBtn:
                mMainActivity.interstitialAds(getDateString(true));
                break;

        }
    }
}
