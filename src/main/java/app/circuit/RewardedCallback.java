package app.circuit;

import com.sellemex.electricpuzzles.MainActivity;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

/**
 * Only holds the activity. No callback is overridden, so the base class behaviour applies.
 */
public class RewardedCallback extends RewardedAdCallback {
    public final MainActivity activity;

    public RewardedCallback(final MainActivity activity) {
        this.activity = activity;
    }
}
