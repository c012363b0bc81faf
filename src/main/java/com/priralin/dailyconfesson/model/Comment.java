/*
 * Stores one comment: its text, create-time string, status and author. BlessingPicture sorts
 * comments by create time and shows the content, the author name and the time in each row. As a
 * Parcel it writes three strings and then the nested CommentUser, and it reads them back in that
 * same order.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Comment implements Serializable, Parcelable {

    private String mContent;
    private String mCreateTime;
    private String mStatus;
    private CommentUser mCommentUser;

    public Comment(String content, String createTime, String status, CommentUser commentUser) {
        mContent = content;
        mCreateTime = createTime;
        mStatus = status;
        mCommentUser = commentUser;
    }

    public String getContent() {
        return mContent;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getStatus() {
        return mStatus;
    }

    public CommentUser getCommentUser() {
        return mCommentUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContent);
        dest.writeString(mCreateTime);
        dest.writeString(mStatus);
        // writeParcelable also records the class name so readParcelable can find CommentUser's
        // CREATOR.
        dest.writeParcelable(mCommentUser, flags);
    }

    private Comment(Parcel in) {
        mContent = in.readString();
        mCreateTime = in.readString();
        mStatus = in.readString();
        // The CommentUser class loader is needed to resolve that class when unparcelling.
        mCommentUser = in.readParcelable(CommentUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
