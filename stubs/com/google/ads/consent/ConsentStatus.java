package com.google.ads.consent;

/**
 * Stand-in for the Google Mobile Ads Consent SDK's ConsentStatus: whether the user agreed to
 * personalized ads, to non-personalized ads only, or has not been asked.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
