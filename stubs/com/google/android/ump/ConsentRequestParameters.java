package com.google.android.ump;

/** Stand-in for the User Messaging Platform (not served here): consent request parameters. */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
