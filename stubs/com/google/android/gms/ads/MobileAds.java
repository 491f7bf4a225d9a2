// Stand-in for the Google Mobile Ads SDK MobileAds, which no registry here serves:
// initialisation does nothing; no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize: ads are not available (app id " + appId + ")");
    }
}
