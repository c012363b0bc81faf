// Stand-in for the Google Mobile Ads SDK class LoadAdError (not available here):
// the error an ad load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
