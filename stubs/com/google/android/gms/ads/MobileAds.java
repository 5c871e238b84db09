package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds (not served by any registry here). No ad
 * network is reached: initialization only notes that it ran.
 */
public class MobileAds {
    public static void initialize(Context context) {
        Log.i("Ads", "Mobile Ads stand-in initialized; no ad network is contacted.");
    }
}
