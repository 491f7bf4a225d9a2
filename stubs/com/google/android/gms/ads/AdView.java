// Stand-in for the Google Mobile Ads SDK AdView, which no registry here serves:
// an empty View; loading an ad shows nothing, and it takes only the room the
// layout gives it (none when wrap_content).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the SDK's AdView requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "loadAd: ads are not available, nothing to show");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
