package com.draretra.frytally;

/** Launches the main activity in reviewer demo mode. */
public final class ReviewerDemoActivity extends MainActivity {
    /**
     * Returning true here is the only difference from MainActivity.
     */
    @Override
    protected boolean reviewerDemo() {
        return true;
    }
}
