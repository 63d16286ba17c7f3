// Stand-in for com.uservoice.uservoicesdk.UserVoice (the UserVoice support service's screens):
// launchUserVoice opens the configured site with an ACTION_VIEW intent instead.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
    private static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchUserVoice(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + config.getSite())));
    }
}
