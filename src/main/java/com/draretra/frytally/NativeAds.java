/*
 * Shows at most one banner ad in a reserved strip inside a screen's LinearLayout, gated by
 * foreground, connectivity, free-plan, startup and consent state. screen() builds the hidden slot
 * and state() records app status; both funnel into reconcile(), which moves through consent info
 * update, consent form, SDK initialization and load(), returning early at each stage and resuming
 * when the asynchronous callback calls reconcile() again. Every destroyAd() bumps a generation
 * counter, so late callbacks from a torn-down attempt recognise themselves and drop out. Errors at
 * any stage set failed, which stops new attempts until a new screen is built or the app returns to
 * the foreground or comes back online.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.CompletableFuture;

/** Android/Google lifecycle only. */
public final class NativeAds extends AdsHooks {
  /**
   * Static, so every NativeAds instance goes through the same initialization object.
   */
  private static final AdInitialization initialization = new AdInitialization();
  private final Activity activity;
  private FrameLayout slot;
  private AdView view;
  private ConsentInformation consent;
  /**
   * Ensures requestConsentInfoUpdate is issued only once per instance.
   */
  private boolean attemptedConsent;
  /**
   * Set by either consent update callback, success or error; the form step waits for it.
   */
  private boolean consentUpdated;
  private boolean formHandled;
  /**
   * True while a consent or privacy form is showing, which makes reconcile() wait instead of
   * loading.
   */
  private boolean formBusy;
  private boolean loading;
  private boolean failed;
  /**
   * Captured by each async step and compared on return; any mismatch means destroyAd() ran in
   * between.
   */
  private int generation;
  /**
   * Volatile because eligible() reads these and is also handed to the shared initializer.
   */
  private volatile boolean closed;
  private volatile boolean foreground;
  private volatile boolean online;
  private volatile boolean free;
  private volatile boolean startupComplete;
  /**
   * Starts as a no-op so callbacks can run it unconditionally; close() resets it the same way.
   */
  private Runnable privacyChanged = () -> {};

  public NativeAds(Activity activity) {
    this.activity = activity;
  }

  /**
   * Converts dp to pixels, e.g. 50 at density 2.75 gives 137.5, rounded to 138.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Adds the activity's own lifecycle to AdEligibility so nothing loads into a finishing or
   * destroyed activity.
   */
  private boolean eligible() {
    return AdEligibility.eligible(
            foreground, online, free,
            slot != null, startupComplete, closed)
        && !activity.isFinishing()
        && !activity.isDestroyed();
  }

  @Override
  public void screen(LinearLayout content) {
    // Tears down any ad and bumps the generation before the old slot is detached.
    destroyAd();
    if (slot != null && slot.getParent() instanceof LinearLayout) {
      ((LinearLayout) slot.getParent()).removeView(slot);
    }
    slot = null;
    failed = false;
    // Leaving slot null keeps eligible() false, so no ad work starts for this screen.
    if (content == null || closed) {
      return;
    }
    slot = new FrameLayout(activity);
    // Hidden until an ad loads, so the 50dp height and margins take no space meanwhile.
    slot.setVisibility(View.GONE);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
    params.topMargin = dp(8);
    params.bottomMargin = dp(8);
    // Inserts just before the last child: with 3 children the index is 2; an empty layout gives
    // index 0.
    content.addView(
        slot, Math.max(0, content.getChildCount() - 1), params);
    // Posting lets layout give the parent a width first; the captured slot drops the run if
    // screen() was called again.
    FrameLayout current = slot;
    content.post(
        () -> {
          if (slot == current) {
            reconcile();
          }
        });
  }

  @Override
  public void state(
          boolean nowForeground,
          boolean nowOnline,
          boolean nowFree,
          boolean firstScreenVisible) {
    // True only on a false-to-true change, e.g. going offline and back online clears failed and
    // allows one new attempt.
    boolean returned = (!foreground && nowForeground) || (!online && nowOnline);
    foreground = nowForeground;
    online = nowOnline;
    free = nowFree;
    startupComplete = firstScreenVisible;
    if (returned) {
      failed = false;
    }
    reconcile();
  }

  /**
   * Each call advances at most one stage; async callbacks call it again to continue.
   */
  private void reconcile() {
    try {
      if (!eligible()) {
        destroyAd();
        return;
      }
      // Any of these means an attempt is already settled or in progress.
      if (failed || loading || view != null || formBusy) {
        return;
      }
      if (consent == null) {
        consent = UserMessagingPlatform.getConsentInformation(activity);
      }
      // Both callbacks mark the update done and re-enter; the first pass just returns.
      if (!attemptedConsent) {
        attemptedConsent = true;
        consent.requestConsentInfoUpdate(
            activity,
            new ConsentRequestParameters.Builder().build(),
            () -> {
              if (closed) {
                return;
              }
              consentUpdated = true;
              privacyChanged.run();
              reconcile();
            },
            error -> {
              if (closed) {
                return;
              }
              // Never let consent-system failure block local tallying.
              formHandled = true;
              consentUpdated = true;
              privacyChanged.run();
              reconcile();
            });
        return;
      }
      if (!consentUpdated) {
        return;
      }
      // The form callback fires with or without an error, and either way the step counts as
      // handled.
      if (!formHandled) {
        formBusy = true;
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            error -> {
              formBusy = false;
              formHandled = true;
              if (!closed) {
                privacyChanged.run();
                reconcile();
              }
            });
        return;
      }
      // Not marked failed, so a later reconcile re-checks consent after privacy choices change.
      if (!consent.canRequestAds()) {
        destroyAd();
        return;
      }
      FrameLayout attempted = slot;
      // Before layout the width is 0, so this returns and a later state() or posted call retries;
      // 320dp is the banner width.
      View parent = (View) attempted.getParent();
      int availableWidth =
              parent.getWidth()
                      - parent.getPaddingLeft()
                      - parent.getPaddingRight();
      if (availableWidth < dp(320)) {
        // Wait until the parent has room for a full banner.
        return;
      }
      // Captured so a destroyAd() during initialization makes the result below be ignored.
      int expectedGeneration = generation;
      loading = true;
      initialize()
          .thenAccept(
              outcome ->
                  activity.runOnUiThread(
                      () -> {
                        if (closed
                            || expectedGeneration != generation
                            || attempted != slot
                            || !eligible()) {
                          return;
                        }
                        loading = false;
                        // DEFERRED clears loading and restarts the chain rather than failing.
                        if (outcome == AdInitialization.Outcome.DEFERRED) {
                          reconcile();
                          return;
                        }
                        if (outcome == AdInitialization.Outcome.READY
                            && consent.canRequestAds()) {
                          load(attempted);
                        } else {
                          failed = true;
                          destroyAd();
                        }
                      }));
    } catch (RuntimeException | LinkageError error) {
      // LinkageError also covers SDK classes missing at runtime; the failure only turns ads off.
      failed = true;
      destroyAd();
    }
  }

  /**
   * Gives the shared initializer the eligibility check, an action that runs MobileAds.initialize
   * with the application context and reports true when it completes, and a runner that starts a
   * new named thread.
   */
  private CompletableFuture<AdInitialization.Outcome> initialize() {
    Context context = activity.getApplicationContext();
    return initialization.start(
        this::eligible,
        completion ->
            MobileAds.initialize(
                context,
                new InitializationConfig.Builder(BuildConfig.ADMOB_APP_ID)
                    .build(),
                (InitializationStatus ignored) -> completion.accept(true)),
        work -> new Thread(work, "EchoTally-ads-init").start());
  }

  /**
   * Assigns view before loading so reconcile() won't start a second load, and callbacks can tell
   * whether their ad is still current.
   */
  private void load(FrameLayout expectedSlot) {
    try {
      int expectedGeneration = generation;
      loading = true;
      AdView candidate = new AdView(activity);
      view = candidate;
      expectedSlot.addView(
          candidate,
          new FrameLayout.LayoutParams(
              dp(320), dp(50), Gravity.CENTER));
      candidate.loadAd(
          new BannerAdRequest.Builder(
              BuildConfig.BANNER_UNIT_ID, AdSize.BANNER)
              .build(),
          new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
              // SDK callbacks hop to the UI thread before touching views or fields.
              activity.runOnUiThread(
                  () -> {
                    // A stale or no-longer-eligible result is destroyed at once.
                    if (closed || expectedGeneration != generation
                        || view != candidate || !eligible()) {
                      candidate.destroy();
                      return;
                    }
                    loading = false;
                    // A failed refresh removes the banner and marks failed; successful refreshes
                    // need no action.
                    ad.setBannerAdRefreshCallback(
                        new BannerAdRefreshCallback() {
                          @Override
                          public void onAdFailedToRefresh(LoadAdError error) {
                            activity.runOnUiThread(
                                () -> {
                                  if (expectedGeneration != generation
                                      || view != candidate) {
                                    return;
                                  }
                                  failed = true;
                                  destroyAd();
                                });
                          }

                          @Override
                          public void onAdRefreshed() {
                            // The existing reserved slot keeps layout stable; nothing else changes.
                          }
                        });
                    // Shown only after a successful load, so the strip never appears empty.
                    expectedSlot.setVisibility(View.VISIBLE);
                  });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
              activity.runOnUiThread(
                  () -> {
                    // Only the current candidate's failure affects state.
                    if (expectedGeneration != generation || view != candidate) {
                      return;
                    }
                    // Failure disables only ads.
                    failed = true;
                    destroyAd();
                  });
            }
          });
    } catch (RuntimeException | LinkageError error) {
      failed = true;
      destroyAd();
    }
  }

  /**
   * Also invalidates every pending callback by bumping the generation.
   */
  private void destroyAd() {
    generation++;
    loading = false;
    if (slot != null) {
      slot.setVisibility(View.GONE);
      slot.removeAllViews();
    }
    // view is cleared before destroy so callbacks comparing against it no longer match.
    AdView old = view;
    view = null;
    if (old != null) {
      try {
        old.destroy();
      } catch (RuntimeException | LinkageError ignored) {
      }
    }
  }

  /**
   * False before consent info exists, after close, or if the status call throws.
   */
  @Override
  public boolean privacyRequired() {
    try {
      return !closed
              && consent != null
              && consent.getPrivacyOptionsRequirementStatus()
              == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  @Override
  public void privacyListener(Runnable listener) {
    privacyChanged = listener;
  }

  /**
   * Fixed text ending in a blank line.
   */
  @Override
  public String disclosure() {
    return "Free main-screen ads use Google Mobile Ads and Google's consent service when online. Google may process IP address, device or advertising identifiers, diagnostics and ad interactions. This app does not send microphone audio, trigger words or count history to these services. Paid plans have no banner. Ad or consent errors never block counting. Ad privacy choices appear below when required.\n\n";
  }

  @Override
  public void privacy() {
    // Only offered while in the foreground and when the consent service requires it.
    if (!foreground || !privacyRequired()) {
      return;
    }
    // Remove the banner before showing the privacy form.
    destroyAd();
    // Blocks reconcile() from reloading while the form is up; the callback clears it and
    // re-enters.
    formBusy = true;
    try {
      UserMessagingPlatform.showPrivacyOptionsForm(
          activity,
          error -> {
            formBusy = false;
            if (!closed) {
              privacyChanged.run();
              reconcile();
            }
          });
    } catch (RuntimeException | LinkageError ignored) {
      // If the form cannot be shown, ads stop instead of retrying.
      formBusy = false;
      failed = true;
    }
  }

  @Override
  public void close() {
    closed = true;
    // Dropping the listener means late callbacks notify no one.
    privacyChanged = () -> {};
    destroyAd();
    slot = null;
  }
}
