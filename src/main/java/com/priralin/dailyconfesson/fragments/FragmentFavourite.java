/*
 * Shows a grid of the pictures the current user has liked. A background thread runs
 * GetLikedPicturesHelper with the user's id and replies through FavouriteResponseHandler: message
 * 17 carries the list, and 16 signals failure and yields an empty grid. Loading happens when the
 * view is created, on every resume, and whenever a like broadcast arrives while the fragment is
 * resumed. Tapping a cell opens ImagePagerActivity with the whole list and the tapped position.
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
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentFavourite extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";
    private GridView mFavouriteImagesGrid;
    private ArrayList<BlessingPicture> mBlessingPics;
    private FavouriteResponseHandler mRespHandler;
    private ImageAdapter mAdapter;
    private int mPage;
    private IntentFilter mIntentFilter;
    private LikePictureReceiver mLikePictureReceiver;


    /**
     * super() binds the handler to the creating thread's looper. It is built in onCreateView on
     * the main thread, so handleMessage runs where touching the grid is allowed.
     */
    private class FavouriteResponseHandler extends Handler {

        public FavouriteResponseHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16: // loading pictures failed
                    // On failure the list is replaced with an empty one, so the grid clears and
                    // the click listener never gets a null list.
                    mBlessingPics = new ArrayList<>();
                    prepareGrid();
                    break;
                case 17: // pictures received
                    // The cast assumes obj holds an ArrayList of BlessingPicture; any other type
                    // throws ClassCastException here.
                    mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
                    prepareGrid();
                    break;
            }
        }
    }

    public static FragmentFavourite newInstance(int page) {

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentFavourite fragment = new FragmentFavourite();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance.
        mPage = getArguments().getInt(ARG_PAGE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        mFavouriteImagesGrid = (GridView) view.findViewById(R.id.favourite_images_grid);
        mRespHandler = new FavouriteResponseHandler();
        // onResume loads again right after, so on first display two requests can run, and each
        // reply rebuilds the grid.
        getLikedPics();
        mLikePictureReceiver = new LikePictureReceiver();
        mIntentFilter = new IntentFilter();
        // This action must match the one used by whatever broadcasts a like, or the grid never
        // refreshes.
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When this page becomes visible, the ad banner is shown and the bottom buttons are
        // hidden. The activity check covers hints that arrive before the fragment is attached.
        if (isVisibleToUser) {
            if (getActivity() != null) {
                MainActivity.mAdView.setVisibility(View.VISIBLE);
                Intent intent = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
                requireActivity().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // From Android 13 a runtime receiver must declare an export flag. RECEIVER_EXPORTED also
        // accepts this action from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
        }
        getLikedPics();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This must stay paired with the registration in onResume; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        requireActivity().unregisterReceiver(mLikePictureReceiver);
    }

    private void getLikedPics() {
        // When offline or with no signed-in user, nothing is requested and the grid keeps whatever
        // it showed before.
        if (Device.isOnline()) {
            if (DatabaseHelper.getInstance().hasCurrentUser()) {
                String user_id = String.valueOf(DatabaseHelper.getInstance().getCurrentUser().getId());
                GetLikedPicturesHelper glw = new GetLikedPicturesHelper(mRespHandler, user_id);
                new Thread(glw).start();
            }
        }
    }

    /**
     * A new adapter is built on every reply. Images are cached in memory and on disk, use RGB_565
     * to halve bitmap memory compared with ARGB_8888, and show the icon while loading.
     */
    private void prepareGrid() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .showImageOnLoading(R.drawable.icon).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mAdapter = new ImageAdapter(getActivity(), mBlessingPics, options, 1);
        mFavouriteImagesGrid.setAdapter(mAdapter);

        mFavouriteImagesGrid.setOnItemClickListener(mGridViewClickListener);
    }
    private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {


        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
            intent.putExtra("image_position_extra", position);

            // The grid has no header here, so the position indexes the passed list directly.
            intent.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
            startActivity(intent);
        }

    };

    /**
     * Returns null until the first reply has arrived.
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
