// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics service): a hit is
// logged with android.util.Log, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit not sent (stand-in): screen=" + screenName + " " + hit);
    }
}
