package com.google.android.gms.internal.ads;

/**
 * Stand-in for an internal Google Mobile Ads SDK type that app.util.StringHelper.storeCallback
 * takes and stores; nothing is called on it.
 */
public class zzeps {
}
