/*
 * Writes one analytics event to the Android log as a single info line tagged AnalyticsTracker.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only writes each event to the
 * log.
 */
final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    static void logEvent(String category, String action, String label) {
        // A null label is left out; otherwise it follows in parentheses, so ("player", "play",
        // "intro") logs "player: play (intro)".
        Log.i("AnalyticsTracker", category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
