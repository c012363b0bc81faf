// Stand-in for the Vungle (Liftoff) SDK class VungleAds (not available here): initialisation always succeeds.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {

    private VungleAds() {
    }

    public static void init(Context context, String appId, InitializationListener callback) {
        new Handler(Looper.getMainLooper()).post(callback::onSuccess);
    }
}
