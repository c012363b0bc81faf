/*
 * Collects the pictures of one archive month, labelled by full month text, short month text and
 * year; YearArchiveHolder groups these holders per year. Pictures are appended in call order
 * through addBlessingPicture, and getArchivePictures returns the live list rather than a copy.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

public class ArchivePictureHolder {

    private ArrayList<BlessingPicture> mBlessingPictures;
    private String mMonthText;
    private String mMonthShort;
    private String mYear;

    /**
     * Parameter order is month text, year, short month, which differs from the field order.
     */
    public ArchivePictureHolder(String monthText, String year, String monthShort) {
        mBlessingPictures = new ArrayList<BlessingPicture>();
        mMonthText = monthText;
        mYear = year;
        mMonthShort = monthShort;
    }

    public ArrayList<BlessingPicture> getArchivePictures() {
        return mBlessingPictures;
    }

    public String getMonthText() {
        return mMonthText;
    }

    public String getMonthShort() {return mMonthShort;}

    public String getYear() {
        return mYear;
    }

    public void addBlessingPicture(BlessingPicture blessingPicture) {
        mBlessingPictures.add(blessingPicture);
    }
}
