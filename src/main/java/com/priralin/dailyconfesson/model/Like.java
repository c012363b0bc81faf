/*
 * Wraps only an id string for one like. BlessingPicture counts likes by the size of its list and
 * parcels them with writeTypedList, which calls writeToParcel for each element and uses
 * Like.CREATOR to read them back.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Like implements Serializable, Parcelable {
    private String mId;

    public Like(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    private Like(Parcel in) {
        mId = in.readString();
    }

    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        @Override
        public Like createFromParcel(Parcel source) {
            return new Like(source);
        }

        @Override
        public Like[] newArray(int size) {
            return new Like[size];
        }
    };
}
