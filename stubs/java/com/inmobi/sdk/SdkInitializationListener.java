// Stand-in for the InMobi SDK interface SdkInitializationListener (not available here).
package com.inmobi.sdk;

public interface SdkInitializationListener {
    /** Called with null when initialisation succeeded. */
    void onInitializationComplete(Error error);
}
