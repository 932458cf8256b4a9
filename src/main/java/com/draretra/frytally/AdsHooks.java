/*
 * Builds a NativeAds instance by reflection when that class exists and accepts the activity.
 * Otherwise it falls back to this class, whose methods do nothing, need no privacy step and return
 * an empty disclosure.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdsHooks {
  public static AdsHooks create(Activity activity) {
    try {
      return (AdsHooks)
          Class.forName("com.draretra.frytally.NativeAds")
              .getConstructor(Activity.class)
              .newInstance(activity);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return new AdsHooks();
    }
  }

  public void screen(LinearLayout home) {}
  public void state(boolean foreground, boolean online, boolean free, boolean startupComplete) {}
  public void privacyListener(Runnable listener) {}
  public void privacy() {}
  public boolean privacyRequired() {
    return false;
  }

  public String disclosure() {
    return "";
  }

  public void close() {}
}
