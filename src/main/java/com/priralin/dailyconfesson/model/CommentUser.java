/*
 * Holds a comment author's username and avatar URL; BlessingPicture shows the name in each comment
 * row and passes the URL to the image loader. Parcels write and read the two strings in the same
 * order.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CommentUser implements Serializable, Parcelable {

    private String mUsername;
    private String mAvatarUrl;

    public CommentUser(String username, String avatarUrl) {
        mUsername = username;
        mAvatarUrl = avatarUrl;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Username first, then avatar URL; the private Parcel constructor reads them in that
        // order.
        dest.writeString(mUsername);
        dest.writeString(mAvatarUrl);
    }

    private CommentUser(Parcel in) {
        mUsername = in.readString();
        mAvatarUrl = in.readString();
    }

    public static final Parcelable.Creator<CommentUser> CREATOR = new Parcelable.Creator<CommentUser>() {
        @Override
        public CommentUser createFromParcel(Parcel source) {
            return new CommentUser(source);
        }

        @Override
        public CommentUser[] newArray(int size) {
            return new CommentUser[size];
        }
    };
}
