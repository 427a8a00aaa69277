// Stand-in for the Google Mobile Ads SDK (an ads service, not served): it keeps the app id and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
