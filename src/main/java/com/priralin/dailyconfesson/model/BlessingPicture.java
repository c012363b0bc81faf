/*
 * Holds one picture with its URLs, show date and time, comments and likes, and can refresh its
 * comments into a given layout. updateItself stores an inflater and a layout, then runs
 * UpdateBlessingPictureHelper on a new thread. The helper reports back through a Handler, whose
 * success path copies the fetched comments and likes and rebuilds one row per comment. Comments
 * are sorted by CustomComparator when the object is constructed and when the list is replaced. The
 * object moves between components as a Parcel, and the like count is recomputed from the likes
 * list on the way back.
 */
package com.priralin.dailyconfesson.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.UpdateBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlessingPicture implements Serializable, Parcelable {

    private String mId;
    private String mShortName;
    private String mUrl;
    private String mThumbnail;
    private String mShowDate;
    private String mShowTime;
    private ArrayList<Comment> mComments;
    private ArrayList<Like> mLikes;
    private int mLikesCount;

    /**
     * Set by updateItself and read by the handler callbacks; transient so Java serialization skips
     * these view objects.
     */
    private transient LayoutInflater mInflater;
    private transient LinearLayout mMainLayout;

    public BlessingPicture(String id, String shortName, String url, String showDate, String showTime,
                           ArrayList<Comment> comments, ArrayList<Like> likes) {
        mId = id;
        mShortName = shortName;
        mUrl = url;
        // Derived from the short name, e.g. short name p.jpg gives PICS_URL + "thumb_p.jpg" before
        // Utils.getCorrectURL is applied; the url argument plays no part here.
        mThumbnail = Utils.getCorrectURL(Constants.PICS_URL + "thumb_" + shortName);
        mShowDate = showDate;
        mShowTime = showTime;
        mComments = comments;
        mLikes = likes;
        // likes must be non-null; the count starts equal to its size.
        mLikesCount = likes.size();
        // Sorts the caller's list in place, since mComments keeps the same reference.
        Collections.sort(mComments, new CustomComparator());
    }

    public String getId() {
        return mId;
    }

    public String getShortName() {
        return mShortName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getShowDate() {
        return mShowDate;
    }

    public String getShowTime() {
        return mShowTime;
    }

    public ArrayList<Comment> getComments() {
        return mComments;
    }

    public ArrayList<Like> getLikes() {
        return mLikes;
    }

    public void setNewCommentsList(ArrayList<Comment> list) {
        mComments = list;
        // The given list is kept by reference and reordered in place.
        Collections.sort(mComments, new CustomComparator());
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public void addLike() {
        // Appends a placeholder Like so the list size keeps matching mLikesCount.
        mLikes.add(new Like(""));
        mLikesCount++;
    }

    public void unlike() {
        // Expects at least one like, because remove(0) throws on an empty list, and the count is
        // lowered before that call.
        mLikesCount--;
        mLikes.remove(0);
    }

    /**
     * Compares create-time strings in reverse lexicographic order, so "b" sorts before "a"; a null
     * create time throws.
     */
    public class CustomComparator implements Comparator<Comment> {
        @Override
        public int compare(Comment c1, Comment c2) {
            return c2.getCreateTime().compareTo(c1.getCreateTime());
        }
    }

    /**
     * updateItself builds this with the no-argument Handler constructor, so it binds to the
     * calling thread's Looper and its callbacks run on that thread; that thread must have a
     * Looper.
     */
    private class BlessingResponseHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            int type = message.what;
            // 24: update succeeded, 25: update failed
            switch (type) {
                case 24: {
                    BlessingPicture picture = (BlessingPicture) message.obj;
                    onSuccess(picture);
                    break;
                }
                case 25: {
                    onError();
                    break;
                }
            }
        }
    }

    /**
     * Takes comments and likes from the freshly fetched picture and resets the count, then clears
     * the layout and adds one inflated comment_item per comment; mInflater and mMainLayout must
     * already be set by updateItself.
     */
    private void onSuccess(BlessingPicture picture) {
        mComments = picture.getComments();
        mLikes = picture.getLikes();
        mLikesCount = mLikes.size();
        mMainLayout.removeAllViews();
        // RGB_565 stores two bytes per pixel instead of four; images are cached on disk and fade
        // in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        for (Comment comment : mComments) {
            View customView = mInflater.inflate(R.layout.comment_item, null, false);
            TextView commentTv = (TextView) customView.findViewById(R.id.comment_tv);
            TextView usernameTv = (TextView) customView.findViewById(R.id.username_tv);
            TextView dateTv = (TextView) customView.findViewById(R.id.date_tv);
            ImageView userAvatarIm = (ImageView) customView.findViewById(R.id.user_avatar_im_view);
            commentTv.setText(comment.getContent());
            usernameTv.setText(comment.getCommentUser().getUsername());
            dateTv.setText(comment.getCreateTime());
            // Loads each avatar asynchronously; the listener callbacks do nothing.
            ImageLoader.getInstance().displayImage(comment.getCommentUser().getAvatarUrl(), userAvatarIm, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 5 above and 5 below each row.
            params.setMargins(0, 5, 0, 5);
            customView.setLayoutParams(params);
            mMainLayout.addView(customView);
        }
    }

    private void onError() {
        // On failure the layout is left empty.
        mMainLayout.removeAllViews();
    }

    public void updateItself(LayoutInflater inflater, LinearLayout layout) {
        mInflater = inflater;
        mMainLayout = layout;
        BlessingResponseHandler handler = new BlessingResponseHandler();
        // The fetch is keyed by show date and time, not by id.
        UpdateBlessingPictureHelper helper = new UpdateBlessingPictureHelper(mShowDate, mShowTime, handler);
        new Thread(helper).start();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; mLikesCount is not written and is
        // rebuilt from the likes list.
        dest.writeString(mId);
        dest.writeString(mShortName);
        dest.writeString(mUrl);
        dest.writeString(mThumbnail);
        dest.writeString(mShowDate);
        dest.writeString(mShowTime);
        dest.writeTypedList(mComments);
        dest.writeTypedList(mLikes);
    }

    private BlessingPicture(Parcel in) {
        mId = in.readString();
        mShortName = in.readString();
        mUrl = in.readString();
        mThumbnail = in.readString();
        mShowDate = in.readString();
        mShowTime = in.readString();
        mComments = new ArrayList<Comment>();
        mLikes = new ArrayList<Like>();
        // Lists are read into fresh ArrayLists using each element type's CREATOR; comments are not
        // sorted again here and keep the written order.
        in.readTypedList(mComments, Comment.CREATOR);
        in.readTypedList(mLikes, Like.CREATOR);
        mLikesCount = mLikes.size();
    }

    public static final Parcelable.Creator<BlessingPicture> CREATOR = new Parcelable.Creator<BlessingPicture>() {
        @Override
        public BlessingPicture createFromParcel(Parcel source) {
            return new BlessingPicture(source);
        }

        @Override
        public BlessingPicture[] newArray(int size) {
            return new BlessingPicture[size];
        }
    };
}
