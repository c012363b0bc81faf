// Stand-in for the Google Mobile Ads SDK type InitializationStatus (not available here):
// the result passed on initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
