package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardItem, the reward a rewarded ad grants. The
 * reward's type and amount are set up at the ad network, which the stand-in does not have.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
