package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform (not served here), as a plain consent service: the
 * update always succeeds, no consent form is required, ads may be requested, and privacy options
 * are required so that the app's Ad privacy choices entry shows.
 */
public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface UpdateSuccessListener {
        void updated();
    }

    public interface UpdateFailureListener {
        void failed(FormError error);
    }

    private boolean updated;

    ConsentInformation() {}

    /**
     * Ignores the parameters and never calls failure; the real update queries the consent server
     * and can fail.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            UpdateSuccessListener success, UpdateFailureListener failure) {
        updated = true;
        activity.runOnUiThread(success::updated);
    }

    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
