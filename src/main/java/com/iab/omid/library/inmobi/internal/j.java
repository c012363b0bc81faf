package com.iab.omid.library.inmobi.internal;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class j {
  private static j sInstance = new j();
  // Whether the screen is currently off
  private boolean mScreenOff = false;
  // Whether the device is currently locked
  private boolean mDeviceLocked = false;
  private WeakReference<Context> mContext;

  /**
   * Gets the singleton instance
   *
   * @return The singleton instance
   */
  public static j b() {
    return sInstance;
  }

  /**
   * Re-reads the locked/unlocked status of the device and reports any change to the ad sessions.
   */
  public void a() {
    Context context = mContext.get();
    if (context == null) return;
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    boolean isDeviceLocked = keyguardManager.isDeviceLocked();
    // Notify before storing the new lock state, because a(boolean, boolean) works out the previous
    // state from the stored fields.
    a(mScreenOff, isDeviceLocked);
    mDeviceLocked = isDeviceLocked;
  }

  /**
   * Registers this instance to receive screen status broadcasts
   *
   * @param context The context to register the receiver with
   */
  public void a(Context context) {
    if (context == null) return;
    mContext = new WeakReference<>(context);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        boolean screenOff;
        boolean deviceLocked;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
          screenOff = true;
          // Screen events do not re-read the keyguard, so the last lock state seen by a() is
          // reused.
          deviceLocked = mDeviceLocked;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
          screenOff = false;
          deviceLocked = mDeviceLocked;
        } else {
          return;
        }
        j.this.a(screenOff, deviceLocked);
        // Stored only after notifying, for the same reason as in a().
        mScreenOff = screenOff;
      }
    };
    // Register broadcast receiver
    context.registerReceiver(mReceiver, filter);
  }

  /**
   * Called when the screen state may have changed. Notifies all ad sessions when the device switches
   * between interactive and non-interactive.
   *
   * @param isScreenOff      Is the device's screen off?
   * @param isDeviceLocked   Is the device locked?
   */
  public void a(boolean isScreenOff, boolean isDeviceLocked) {

    // True only if the screen is on and the device is unlocked
    boolean isInteractive = !isDeviceLocked && !isScreenOff;
    // Built from the fields, which callers update only after this call, so this is the state
    // before the change.
    boolean wasInteractive = !mDeviceLocked && !mScreenOff;
    if (isInteractive == wasInteractive) {
      return;
    }
    c omidSDK = c.c();
    for (com.iab.omid.library.inmobi.adsession.a adSession : omidSDK.b()) {
      // Sessions get true when the device stops being interactive and false when it becomes
      // interactive again.
      adSession.getAdSessionStatePublisher().b(!isInteractive);
    }
  }
}
