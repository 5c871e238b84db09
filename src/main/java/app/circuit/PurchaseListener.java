/*
 * Routes billing results. A successful update that carries a purchase list goes to the activity's
 * handlePurchases2. Other outcomes either reload owned purchases or show a toast.
 */
package app.circuit;

import android.widget.Toast;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseListener implements PurchasesUpdatedListener {
    public final MainActivity activity;

    public PurchaseListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
        // Code 0 is OK. If the code is OK but the list is null, none of the later checks match, so
        // the error toast is shown.
        if (billingResult.getResponseCode() == 0 && list != null) {
            this.activity.handlePurchases2(list, true, true);
        } else if (billingResult.getResponseCode() == 7) {
            // Item already owned: reload the stored purchases
            final List<Purchase> a = this.activity.billingClient.queryPurchases("inapp").getPurchasesList();
            // Passes false as the second argument, where the success path passes true.
            this.activity.handlePurchases2(a, false, true);
        } else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(this.activity, R.string.Purchase_canceled, Toast.LENGTH_SHORT).show();
        } else {
            // Shows the localized Error prefix followed by the billing library's debug message.
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.Error) + ": " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
