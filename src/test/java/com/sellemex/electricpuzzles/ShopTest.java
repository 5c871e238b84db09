/*
 * Drives MainActivity's shop page under Robolectric against a BillingClient whose store starts
 * empty, so every purchase answer the app gets is unpaid. Each test starts the app through
 * StartApp.launch and taps index 1 of the bottom bar to reach the shop. It then checks the stored
 * prices, the row texts, the toast each purchase answer brings and the "paid" preferences.
 * Products and purchases live in static collections shared by every test in the JVM, so emptyStore
 * must run after each test.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop against the billing stand-in, which answers unpaid unless a test adds to its store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShopTest {

    /**
     * Without this, a product or purchase added by one test would still be offered or held in the
     * next, and would change its prices and answers.
     */
    @After
    public void emptyStore() {
        BillingClient.clearStore();
    }

    /**
     * Builds a one-time ("inapp") product priced €1.99 under the given id. The id is pasted into
     * the JSON unescaped, so it must not contain a quote or backslash.
     */
    static SkuDetails product(String sku) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"€1.99\"}");
    }

    /** Taps a shop row and returns the toast that the answer brings. */
    static String buy(MainActivity a, int row) throws Exception {
        // Cleared first, so a toast from an earlier tap cannot be returned as this row's answer.
        ShadowToast.reset();
        PagesTest.tap(a, a.shopPageBody, row);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Whatever the answer, none of the three items may be marked paid. The key is the item
        // name plus " paid", and the expected value is "no", so a key that was never written
        // (null) fails too.
        for (String item : new String[] {"Remove ads", "400 coins", "1600 coins"}) {
            assertEquals(item, "no", prefs.getString(item + " paid", null));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openingTheShopAsksForThePrices() throws Exception {
        // Only 400_coins is in the store, so the price query finds that product alone. Its row
        // (index 1) should get the price with " + tax" appended, and row 2 should stay blank.
        BillingClient.addProduct(product("400_coins"));
        MainActivity a = StartApp.launch().get();
        PagesTest.tap(a, a.bottomLayout, 1);
        // The price is stored in preferences as soon as the shop opens, before any layout pass.
        assertEquals("€1.99 + tax", PreferenceManager.getDefaultSharedPreferences(a).getString("400 coins price", null));
        // The GridView has no child rows to read until it is laid out.
        PagesTest.layout(a);
        GridView rows = PagesTest.find(a.shopPageBody, GridView.class);
        assertEquals("€1.99 + tax", ((TextView) rows.getChildAt(1).findViewById(R.id.pageShopGridRowPriceText)).getText().toString());
        assertEquals("", ((TextView) rows.getChildAt(2).findViewById(R.id.pageShopGridRowPriceText)).getText().toString());
    }

    @Test
    public void unpaidAnswersReachTheAppAndThePaidFlagsStayNo() throws Exception {
        MainActivity a = StartApp.launch().get();
        PagesTest.tap(a, a.bottomLayout, 1);
        // With nothing in the store, buying row 0 ends in the app's "Purchase item not found"
        // toast.
        assertEquals("Purchase item not found", buy(a, 0));
        BillingClient.addProduct(product("400_coins"));
        // 400_coins is now offered but not owned, so launchBillingFlow answers
        // BILLING_UNAVAILABLE, and the toast carries its debug message after "Error: ".
        assertEquals("Error: This build takes no payments.", buy(a, 1));
        // A purchase that the store holds is still checked against the app's key, and this one is not signed by it.
        BillingClient.addProduct(product("1600_coins"));
        // purchaseState 1 is PURCHASED in Purchase.PurchaseState. Holding this purchase makes
        // launchBillingFlow answer ITEM_ALREADY_OWNED for row 2 instead of BILLING_UNAVAILABLE.
        BillingClient.addPurchase("inapp", new Purchase(
                "{\"productId\":\"1600_coins\",\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":false}",
                "c2lnbmF0dXJl"));
        assertEquals("Invalid purchase", buy(a, 2));
    }

    @Test
    public void theLockedChapterOffersTheShop() throws Exception {
        MainActivity a = StartApp.launch().get();
        PagesTest.tap(a, a.categoryMenu, 3);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer opens as a dialog over Page1, and the page does not change until a button is
        // pressed.
        assertEquals("Page1", a.currentPage);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shop page is only asserted after the work posted by the button's click has run on
        // the main looper.
        StartApp.settle();
        PagesTest.assertShown(a, "Shop");
    }
}
