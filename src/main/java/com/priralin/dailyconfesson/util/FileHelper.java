package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.net.Uri;

/**
 * Resolves the file behind a content uri, e.g. a picture picked from the gallery.
 */
public class FileHelper {

    private Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    public String getRealPathFromUri(Uri uri) {
        // Gives the media store's file path, or the uri's own path when the store has none.
        return SaveMediaUtil.getRealPathFromURI(mContext, uri);
    }
}
