package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter. The app names it only as the key of its
 * extras bundle in AdRequest.Builder.addNetworkExtrasBundle.
 */
public class AdMobAdapter {
}
