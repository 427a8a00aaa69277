// Stand-in for the Google Mobile Ads SDK (an ads service, not served): a blank banner that keeps its request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This extends View, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {
    AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }
}
