// Stand-in for io.fabric.sdk.android.Fabric, the start-up of the Fabric crash reporting service,
// which can't be had here: it only logs the kits it is given; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit not started (stand-in): " + kit.getClass().getName());
        }
    }
}
