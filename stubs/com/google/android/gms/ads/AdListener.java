// Stand-in for the Google Mobile Ads SDK AdListener, which no registry here serves:
// an abstract class with empty callbacks for callers to override.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
