// Stand-in for the Google Mobile Ads SDK InterstitialAd, which no registry here
// serves: every load fails with "no fill", so it is never loaded and never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "loadAd: no ad available for " + adUnitId);
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        // Like the real SDK, report on the main thread after loadAd returns, so a
        // listener that reloads on failure does not recurse.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Always false here; in the SDK it turns true once a load succeeds.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.e(TAG, "show: no ad is loaded");
    }
}
