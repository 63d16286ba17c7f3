// Stand-in for com.urbanairship.UAirship, the start-up of the Urban Airship push service. There is
// no push service here: takeOff only logs; a run sends a push by broadcasting to the receiver
// class kept by PushManager (br.com.renlalix.alarm.PushReceiver).
package com.urbanairship;

import android.app.Application;
import android.util.Log;

public class UAirship {

    public static void takeOff(Application application) {
        Log.i("UAirship", "no push service here (stand-in)");
    }
}
