/*
 * Implements the rewarded-video listener by relaying each callback to the object that zza returns
 * for the adapter, passing the adapter itself first in every call and, for a and b, also the
 * RewardItem or the integer. The target is looked up again on every callback rather than stored.
 * n0 additionally calls the two-argument zza with null after its g relay.
 */
package app.ads.listener;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class RewardedVideoForwarder implements RewardedVideoAdListener
{
    public final AbstractAdViewAdapter adapter;

    public RewardedVideoForwarder(AbstractAdViewAdapter adapter)
    {
        this.adapter = adapter;
    }

    public final void H()
    {
        AbstractAdViewAdapter.zza(this.adapter).e(this.adapter);
    }

    public final void J()
    {
        AbstractAdViewAdapter.zza(this.adapter).a(this.adapter);
    }

    public final void a(RewardItem rewardItem)
    {
        AbstractAdViewAdapter.zza(this.adapter).a(this.adapter, rewardItem);
    }

    public final void b(int i)
    {
        AbstractAdViewAdapter.zza(this.adapter).a(this.adapter, i);
    }

    public final void n0()
    {
        AbstractAdViewAdapter.zza(this.adapter).g(this.adapter);
        AbstractAdViewAdapter.zza(this.adapter, null);
    }

    public final void q0()
    {
        AbstractAdViewAdapter.zza(this.adapter).b(this.adapter);
    }

    public final void r0()
    {
        AbstractAdViewAdapter.zza(this.adapter).d(this.adapter);
    }

    public final void v0()
    {
        AbstractAdViewAdapter.zza(this.adapter).f(this.adapter);
    }
}
