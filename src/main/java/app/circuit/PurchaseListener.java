package app.circuit;

import android.widget.Toast;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;

import support.billing.BillingStatus;
import support.billing.PurchaseCallback;
import support.billing.PurchaseRecord;

import java.util.List;

public class PurchaseListener implements PurchaseCallback {
    public final MainActivity activity;

    public PurchaseListener(final MainActivity activity) {
        this.activity = activity;
    }

    public void onPurchasesUpdated(final BillingStatus billingResult, final List<PurchaseRecord> list) {
        // Code 0 with a null list falls through to the final branch and shows the generic error
        // toast.
        if (billingResult.code == 0 && list != null) {
            // New purchases pass true for both flags. The restore path below passes false as the
            // first flag.
            this.activity.handlePurchases2(list, true, true);
        } else if (billingResult.code == 7) {
            // Item already owned: reload the stored purchases
            final List<PurchaseRecord> a = this.activity.billingClient.queryPurchases("inapp").purchases;
            this.activity.handlePurchases2(a, false, true);
        } else if (billingResult.code == 1) {
            Toast.makeText(this.activity, R.string.Purchase_canceled, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.Error) + ": " + billingResult.message, Toast.LENGTH_SHORT).show();
        }
    }
}
