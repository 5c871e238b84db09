package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardedAd. No ad network is reached: loading succeeds
 * on the main looper, and show() reports the ad opened, the reward earned and the ad closed to
 * the callback, showing nothing. A shown ad must be loaded again.
 */
public class RewardedAd {
    private final Context context;
    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * This stub ignores the request and the ad unit ID, and loading never fails, so
     * onRewardedAdFailedToLoad is never called, unlike the real SDK.
     */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (callback != null) callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This stub ignores the activity, which the real SDK uses to present the ad.
     */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) return;
        loaded = false;
        callback.onRewardedAdOpened();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The ad unit's reward is set up at the ad network; with none here, one unit of
                // an unnamed type is reported.
                callback.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
