// Stand-in for the Mintegral SDK type MBridgeSDK (not available here):
// consent settings are accepted and ignored.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {

    public void setConsentStatus(Context context, int status) {
    }
}
