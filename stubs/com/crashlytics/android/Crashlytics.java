// Stand-in for com.crashlytics.android.Crashlytics, the crash reporting kit handed to Fabric.with;
// it does nothing, and no crash is reported.
package com.crashlytics.android;

public class Crashlytics {
}
