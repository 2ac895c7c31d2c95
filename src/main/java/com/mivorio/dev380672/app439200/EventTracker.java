package com.mivorio.dev380672.app439200;

import android.util.Log;

/**
 * Stand-in for an analytics service: the app names none, so each event is recorded in the
 * Android log under the tag "EventTracker".
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + ": " + action + (label == null ? "" : " (" + label + ")"));
    }
}
