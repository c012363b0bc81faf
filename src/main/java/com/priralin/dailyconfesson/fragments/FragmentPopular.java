/*
 * Shows popular pictures in a HeaderGridView. A background thread runs GetLikedPicturesHelper with
 * an empty user id and replies through PopularResponseHandler: 17 carries the list, and 16 signals
 * failure and gives an empty grid. Each grid build then initializes Mobile Ads and loads one
 * native ad, which is added as a grid header. Once the ad is in, isAdLoded drives the banner
 * visibility while scrolling and the position offset when a picture is tapped. The list is static,
 * so it outlives the fragment instance, and the tap intent carries only a position and
 * IS_FROM_POPULAR.
 */
package com.priralin.dailyconfesson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.customviews.HeaderGridView;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.nativetemplates.TemplateView;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentPopular extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    private ProgressBar mPopularLoading;
    private HeaderGridView mPopularImagesGrid;
    private int mPage;
    /**
     * Static: each reply from any instance overwrites this shared list, and it persists across
     * fragment recreation.
     */
    public static ArrayList<BlessingPicture> mBlessingPics;
    private PopularResponseHandler mRespHandler;
    private ImageAdapter mAdapter;
    private IntentFilter mIntentFilter;
    private LikePictureReceiver mLikePictureReceiver;
    /**
     * Set only when the native ad header is added, and never cleared for this instance.
     */
    boolean isAdLoded = false;
    public static int lastVisiblePosition;


    private class PopularResponseHandler extends Handler {

        public PopularResponseHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The spinner is hidden on both outcomes. On failure the grid is made visible
                // before being filled; on success it is made visible after.
                case 16: // loading pictures failed
                    mPopularLoading.setVisibility(View.GONE);
                    mBlessingPics = new ArrayList<>();
                    mPopularImagesGrid.setVisibility(View.VISIBLE);
                    prepareGrid();
                    break;
                case 17: // pictures received
                    mPopularLoading.setVisibility(View.GONE);
                    mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
                    prepareGrid();
                    mPopularImagesGrid.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    public static FragmentPopular newInstance(int page) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentPopular fragment = new FragmentPopular();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        mPopularLoading = (ProgressBar) view.findViewById(R.id.popular_loading);
        mPopularImagesGrid = (HeaderGridView) view.findViewById(R.id.popular_images_grid);
        mRespHandler = new PopularResponseHandler();
        // Unlike the favourites page, onResume does not reload. Loads come only from view creation
        // and from like broadcasts.
        getLikedPics();
        mLikePictureReceiver = new LikePictureReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
        mPopularImagesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With the ad header present, the banner is hidden while firstVisibleItem is 0 or
                // 1 and shown from 2 on, the same 2 used as the header offset in the click
                // listener. Without an ad, the banner is always visible.
                if (isAdLoded) {
                    if (firstVisibleItem >= 2) {
                        MainActivity.mAdView.setVisibility(View.VISIBLE);

                    } else {
                        MainActivity.mAdView.setVisibility(View.GONE);
                    }
                } else {
                    MainActivity.mAdView.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(mLikePictureReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getActivity() != null) {
                // The banner is hidden when this page appears. The scroll listener shows it again
                // once scrolling passes the header, or right away if no ad was loaded.
                MainActivity.mAdView.setVisibility(View.GONE);
                Intent intent = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
                requireActivity().sendBroadcast(intent);
            }
        }
    }

    private void getLikedPics() {
        if (Device.isOnline()) {
            mPopularLoading.setVisibility(View.VISIBLE);
            // An empty user id is passed; the spinner is shown only when a request actually
            // starts.
            GetLikedPicturesHelper glw = new GetLikedPicturesHelper(mRespHandler, "");
            new Thread(glw).start();
        }
    }

    private void prepareGrid() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.icon)
                .build();

        mAdapter = new ImageAdapter(getActivity(), mBlessingPics, options, 1);
        mPopularImagesGrid.setAdapter(mAdapter);
        mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);

        // The reply can arrive after the fragment is detached, and requireActivity() would then
        // throw. The check is repeated inside the callback because initialization completes
        // asynchronously.
        if (isAdded()) {
            MobileAds.initialize(requireActivity(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    if (isAdded())
                        loadNativeTemplateView();
                }
            });
        }

    }

    private void loadNativeTemplateView() {
        AdLoader adLoader = new AdLoader.Builder(requireActivity(), getResources().getString(R.string.native_ad_id))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The isAdded check covers an ad that arrives after detachment, when
                        // getActivity() could be null.
                        if (!isAdded() || isAdLoded) // the grid holds one ad header
                            return;

                        LayoutInflater infalter = LayoutInflater.from(getActivity());
                        View adView = infalter.inflate(R.layout.ad_content, null);

                        if (adView != null && nativeAd != null) {
                            isAdLoded = true;
                            TemplateView template = adView.findViewById(R.id.my_template);
                            template.setNativeAd(nativeAd);
                            // The header is added between clearing and restoring the adapter, so
                            // the grid is rebuilt with the ad in front of the pictures. The click
                            // listener is then set again.
                            mPopularImagesGrid.setAdapter(null);
                            mPopularImagesGrid.addHeaderView(adView);
                            mPopularImagesGrid.setAdapter(mAdapter);
                            mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);
                        }
                    }
                })
                .build();

        // Only one request is sent, which matches the single ad header the grid keeps.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {


        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // Example: with the ad in place, tapping grid position 5 sends image position 3;
            // without the ad, it sends 5.
            if (isAdLoded) {
                position = position - 2;// the ad header shifts grid positions by 2
            }
            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
            intent.putExtra("image_position_extra", position);
            intent.putExtra("IS_FROM_POPULAR", true);
            startActivity(intent);
        }

    };

    /**
     * Returns the shared static list, which is null until a reply arrives.
     */
    public ArrayList<BlessingPicture> getBlessingPics() {
        return mBlessingPics;
    }

    private class LikePictureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")) {
                getLikedPics();
            }
        }
    }

}
