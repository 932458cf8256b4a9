package com.google.android.ump;

/** Stand-in for the User Messaging Platform (not served here): a consent or form error. */
public final class FormError {
    private FormError() {}
}
