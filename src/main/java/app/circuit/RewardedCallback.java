/*
 * When the user earns a rewarded-ad reward, stores a flag in the default shared preferences and
 * then refreshes the activity's chapter list.
 */
package app.circuit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sellemex.electricpuzzles.MainActivity;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

/**
 * Records the earned reward: getTotalCoins counts 1600 gold once "Rewarded already played" is "yes".
 */
public class RewardedCallback extends RewardedAdCallback {
    public final MainActivity activity;

    public RewardedCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserEarnedReward(RewardItem reward) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("Rewarded already played", "yes");
        // commit writes synchronously, so the flag is saved before the adapter refresh; the
        // reward's amount and type are not read.
        editor.commit();
        activity.chapterAdapter.notifyDataSetChanged();
    }
}
