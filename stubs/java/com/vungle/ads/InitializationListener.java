// Stand-in for the Vungle (Liftoff) SDK interface InitializationListener (not available here).
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError vungleError);
}
