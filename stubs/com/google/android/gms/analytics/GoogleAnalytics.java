// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics service): it
// hands out Trackers whose hits are logged with android.util.Log, never sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The configuration resource is not read: the stand-in only logs.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
