/*
 * Builds each page on demand from the list of pictures: it inflates the page, starts loading the
 * full image, and has the picture fill the page's comments area. The page view itself is the key
 * object returned to the ViewPager. That is why isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.priralin.dailyconfesson.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/**
 * One page per blessing picture: the full picture and, below it, its comments.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private LayoutInflater mInflater;
    private ArrayList<BlessingPicture> mBlessingPics;
    private DisplayImageOptions mOptions;

    public ImagePagerAdapter(Activity activity, ArrayList<BlessingPicture> blessingPics) {
        mInflater = activity.getLayoutInflater();
        // A null list is treated as empty, so getCount returns 0 instead of throwing.
        mBlessingPics = (blessingPics != null) ? blessingPics : new ArrayList<BlessingPicture>();
        // Clears the view before loading and caches in memory and on disk. RGB_565 uses 2 bytes
        // per pixel instead of ARGB_8888's 4, which halves the memory but drops alpha. Images fade
        // in over 300 ms.
        mOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Initialises the shared loader only if another component has not already done so.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
    }

    @Override
    public int getCount() {
        return mBlessingPics.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = mInflater.inflate(R.layout.pager_image_item, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.pager_image_view);
        LinearLayout commentsLayout = (LinearLayout) page.findViewById(R.id.pager_comments_layout);

        BlessingPicture blessingPicture = mBlessingPics.get(position);
        ImageLoader.getInstance().displayImage(blessingPicture.getUrl(), imageView, mOptions);

        // Passes the inflater and this page's comments container to the picture's own
        // updateItself.
        blessingPicture.updateItself(mInflater, commentsLayout);

        // A PagerAdapter must add the page to the container itself before returning it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
