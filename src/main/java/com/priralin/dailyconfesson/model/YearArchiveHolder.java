/*
 * Groups month archive holders under one year string; the list passed in is kept by reference, so
 * later changes to it show through getArchivePictureHolderList.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

public class YearArchiveHolder {
    private String mYear;
    private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;

    public YearArchiveHolder(String year, ArrayList<ArchivePictureHolder> holderList) {
        mYear = year;
        mArchivePictureHolderList = holderList;
    }

    public String getYear() {
        return mYear;
    }

    public ArrayList<ArchivePictureHolder> getArchivePictureHolderList() {
        return mArchivePictureHolderList;
    }
}
