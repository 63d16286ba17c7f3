// Stand-in for com.urbanairship.push.PushManager (Urban Airship push service). There is no push
// service here: it keeps the receiver class that pushes are routed to; a run sends a push by
// broadcasting to that class itself.
package com.urbanairship.push;

import android.util.Log;

public class PushManager {
    private static PushManager shared;

    private Class<?> intentReceiver;

    public static synchronized PushManager shared() {
        if (shared == null) {
            shared = new PushManager();
        }
        return shared;
    }

    public static void enablePush() {
        Log.i("PushManager", "push enabled (stand-in): nothing is received from a service");
    }

    public void setIntentReceiver(Class<?> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public Class<?> getIntentReceiver() {
        return intentReceiver;
    }
}
