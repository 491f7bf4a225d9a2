// Stand-in for the Google Mobile Ads SDK AdRequest, which no registry here serves:
// an empty request; no ad is ever served.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
