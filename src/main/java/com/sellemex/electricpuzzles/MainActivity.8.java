package com.sellemex.electricpuzzles;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.j.a.e_2;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.zza;
import d.a.a.a.c_2;
import d.a.a.a.d_2;
import d.a.a.a.f_2;
import d.a.a.a.g_2;
import d.a.a.a.j;
import d.a.a.a.k;
import d.a.a.a.l;
import d.a.a.a.o;
import d.a.a.a.w;
import app.circuit.Glob;
import app.util.StringHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DuplicatedCode") public class MainActivity extends e_2 {

    /**
     * Suffixes appended to an item name to form its preference keys. The leading space keeps the
     * name and the suffix apart.
     */
    private static final String PREF_PAID = " paid";
    private static final String PREF_PRICE = " price";

    public LinearLayout buttonRow;
    public LinearLayout canvasToolbarLeft;
    public RelativeLayout rootLayout;
    public LinearLayout toolbarTop;
    public FrameLayout canvasFrame;
    public FrameLayout canvasFrame2;
    public RelativeLayout canvasOverlay;
    public HorizontalScrollView scrollView;
    public ChapterListAdapter gridAdapter;

    /**
     * No pointer is tracked until one is recorded.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public int lastTouchY;
    public int cellColumn;
    public int toolbarHeight;
    /**
     * Starts on the wires category. The other three strings are the values it is compared against
     * when choosing the level count and progress key.
     */
    public String currentCategory = "Electric wires";
    public String resistorCategory = "Rotating resistors";
    public String diodeCategory = "Semiconductor diodes";
    public String logicCategory = "Logic gates";
    public int cellWidth = 40;
    public int cellHeight = 40;
    public int cellSpacingX = 40;
    public int cellSpacingY = 40;

    public c_2 billingClient;

    /**
     * Requests details for one in-app item by name. On success it launches the buy flow, and on
     * failure it shows a toast. Results of the launch attempt are reported through client.a rather
     * than returned.
     */
    public final void purchaseItem(String itemName) {

        // Builds a one-item request of type "inapp" and copies it into a fresh list before it is
        // stored in b.
        final List<String> skuList = new ArrayList<>();
        skuList.add(itemName);
        final ArrayList<String> finalSkuList = new ArrayList<>(skuList);
        k skuDetailsParams = new k();
        skuDetailsParams.a = "inapp";
        skuDetailsParams.b = finalSkuList;
        billingClient.a(skuDetailsParams, new l() {
            @Override
            public void a(g_2 result, List<j> skuDetailsList) {
                // Only result code 0 continues. Any other code shows a toast with the Error string
                // and the text in b.
                if (result.a == 0) {
                    // A null or empty list means no details came back for the requested item,
                    // which shows the not-found toast instead.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        j skuDetails = skuDetailsList.get(0);
                        ArrayList<j> skuDetailsListParam = new ArrayList<>();
                        skuDetailsListParam.add(skuDetails);

                        // validate the purchase flow parameters
                        if (skuDetailsListParam.isEmpty()) {
                            throw new IllegalArgumentException("SkuDetails must be provided.");
                        }
                        for (j item : skuDetailsListParam) {
                            if (item == null) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                        }
                        if (skuDetailsListParam.size() > 1) {
                            j first = skuDetailsListParam.get(0);
                            String firstType = first.b();
                            for (j item : skuDetailsListParam) {
                                if (!firstType.equals(item.b())) {
                                    throw new IllegalArgumentException("SKUs should have the same type.");
                                }
                            }
                            String firstPackageName = first.c();
                            for (j item : skuDetailsListParam) {
                                if (!firstPackageName.equals(item.c())) {
                                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                                }
                            }
                        }
                        // Only a and g carry data. Every other field is cleared, so the optional
                        // extras below stay unset unless these assignments change.
                        f_2 billingFlowParams = new f_2(null);
                        billingFlowParams.a = !skuDetailsListParam.get(0).c().isEmpty();
                        billingFlowParams.b = null;
                        billingFlowParams.e = null;
                        billingFlowParams.c = null;
                        billingFlowParams.d = null;
                        billingFlowParams.f = 0;
                        billingFlowParams.g = skuDetailsListParam;
                        billingFlowParams.h = false;

                        // launch the purchase through the billing service
                        d_2 client = (d_2) billingClient;
                        // If client.a() is false, w.m is reported and no purchase is attempted.
                        if (!client.a()) {
                            client.a(w.m);
                        } else {
                            ArrayList<j> flowSkus = new ArrayList<>();
                            flowSkus.addAll(billingFlowParams.g);
                            j firstSku = flowSkus.get(0);
                            String skuType = firstSku.b();
                            // A "subs" item needs client flag i. Otherwise w.o is reported and
                            // nothing is launched.
                            if (skuType.equals("subs") && !client.i) {
                                zza.b("BillingClient", "Current client doesn't support subscriptions.");
                                client.a(w.o);
                            } else {
                                boolean isUpdate = billingFlowParams.c != null;
                                // An update is signalled by a non-null c. Here c is always null,
                                // so this branch is not taken in practice.
                                if (isUpdate && !client.j) {
                                    zza.b("BillingClient", "Current client doesn't support subscriptions update.");
                                    client.a(w.p);
                                } else if ((billingFlowParams.h || billingFlowParams.b != null
                                        || billingFlowParams.e != null || billingFlowParams.f != 0
                                        || billingFlowParams.a) && !client.l) {
                                    zza.b("BillingClient",
                                            "Current client doesn't support extra params for buy intent.");
                                    client.a(w.h);
                                } else if (flowSkus.size() > 1 && !client.r) {
                                    zza.b("BillingClient", "Current client doesn't support multi-item purchases.");
                                    client.a(w.q);
                                } else {
                                    String skuNames = "";
                                    // SKU strings are joined with ", " and no trailing separator.
                                    // For example, two items give "A, B".
                                    for (int n = 0; n < flowSkus.size(); n++) {
                                        String prefix = String.valueOf(skuNames);
                                        String skuText = String.valueOf(flowSkus.get(n));
                                        skuNames = StringHelper.concatTwo(skuText.length() + prefix.length(), prefix,
                                                skuText);
                                        if (n < flowSkus.size() - 1) {
                                            skuNames = String.valueOf(skuNames).concat(", ");
                                        }
                                    }
                                    int logLength = StringHelper.lengthPlus(skuNames, 41);
                                    zza.a("BillingClient",
                                            StringHelper.concatFour(skuType.length() + logLength,
                                                    "Constructing buy intent for ", skuNames, ", item type: ", skuType));
                                    Future future;
                                    if (client.l) {
                                        boolean supportsNewApi = client.n;
                                        boolean pendingPurchasesEnabled = client.s;
                                        Bundle extraParams = StringHelper.bundleWithString("playBillingLibraryVersion",
                                                client.b);
                                        int prorationMode = billingFlowParams.f;
                                        if (prorationMode != 0) {
                                            extraParams.putInt("prorationMode", prorationMode);
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.b)) {
                                            extraParams.putString("accountId", billingFlowParams.b);
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.e)) {
                                            extraParams.putString("obfuscatedProfileId", billingFlowParams.e);
                                        }
                                        if (billingFlowParams.h) {
                                            extraParams.putBoolean("vr", true);
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.c)) {
                                            extraParams.putStringArrayList("skusToReplace",
                                                    new ArrayList<>(Arrays.asList(new String[]{billingFlowParams.c})));
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.d)) {
                                            extraParams.putString("oldSkuPurchaseToken", billingFlowParams.d);
                                        }
                                        // Pending purchases are requested only when both client
                                        // flags n and s are set.
                                        if (supportsNewApi && pendingPurchasesEnabled) {
                                            extraParams.putBoolean("enablePendingPurchases", true);
                                        }
                                        // The first SKU's token goes in singly here, and again
                                        // with all others in "skuDetailsTokens" below.
                                        if (!firstSku.d().isEmpty()) {
                                            extraParams.putString("skuDetailsToken", firstSku.d());
                                        }
                                        ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                        ArrayList<String> offerIdTokens = new ArrayList<>();
                                        boolean hasOfferIdToken = false;
                                        for (j sku : flowSkus) {
                                            if (!sku.d().isEmpty()) {
                                                skuDetailsTokens.add(sku.d());
                                            }
                                            String offerIdToken = "";
                                            try {
                                                offerIdToken = new JSONObject(sku.a).optString("offer_id_token");
                                            } catch (JSONException e) {
                                                // no offer id token, keep it empty
                                            }
                                            // An entry is added for every SKU, empty when parsing
                                            // fails, so offerIdTokens stays index-aligned with
                                            // flowSkus. skuDetailsTokens, by contrast, only gets
                                            // non-empty tokens, so its positions need not match.
                                            offerIdTokens.add(offerIdToken);
                                            hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                        }
                                        if (!skuDetailsTokens.isEmpty()) {
                                            extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                        }
                                        // Offer id tokens need client flag r. Without it, the
                                        // result w.i is reported and the method returns before any
                                        // buy intent is requested.
                                        if (hasOfferIdToken) {
                                            if (!client.r) {
                                                client.a(w.i);
                                                return;
                                            }
                                            extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                        }
                                        if (!TextUtils.isEmpty(firstSku.c())) {
                                            extraParams.putString("skuPackageName", firstSku.c());
                                        }
                                        if (!TextUtils.isEmpty(client.u)) {
                                            extraParams.putString("accountName", client.u);
                                        }
                                        if (flowSkus.size() > 1) {
                                            // Index 0 is already carried by firstSku, so only the
                                            // SKUs from index 1 onward go into additionalSkus.
                                            ArrayList<String> additionalSkus = new ArrayList<>(flowSkus.size() - 1);
                                            for (int n = 1; n < flowSkus.size(); n++) {
                                                additionalSkus.add(flowSkus.get(n).a());
                                            }
                                            extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                        }
                                        // The proxy package is taken from the extra on the Intent
                                        // that started this activity. If that package is not
                                        // installed, a fixed text is sent as its version.
                                        if (!TextUtils.isEmpty(MainActivity.this.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                            String proxyPackage = MainActivity.this.getIntent().getStringExtra("PROXY_PACKAGE");
                                            extraParams.putString("proxyPackage", proxyPackage);
                                            try {
                                                extraParams.putString("proxyPackageVersion",
                                                        client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                extraParams.putString("proxyPackageVersion", "package not found");
                                            }
                                        }
                                        // Since h is set to false above, this picks 9 when client
                                        // flag n is set and 6 otherwise. The value 7 is reached
                                        // only if h is changed.
                                        int apiVersion = client.n ? 9 : billingFlowParams.h ? 7 : 6;
                                        future = client.a(new d.a.a.a.k0(client, apiVersion, firstSku, skuType,
                                                billingFlowParams, extraParams), 5000L, null);
                                    } else {
                                        future = isUpdate
                                                ? client.a(new d.a.a.a.j0(client, billingFlowParams, firstSku), 5000L, null)
                                                : client.a(new o(client, firstSku, skuType), 5000L, null);
                                    }
                                    try {
                                        // Blocks the calling thread for up to 5000 ms. The same
                                        // limit is also passed when the task is submitted.
                                        Bundle buyBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                        int responseCode = zza.a(buyBundle, "BillingClient");
                                        String debugMessage = zza.b(buyBundle, "BillingClient");
                                        // A nonzero code is sent back through client.a with its
                                        // debug message, and the method returns before
                                        // ProxyBillingActivity is started.
                                        if (responseCode != 0) {
                                            zza.b("BillingClient",
                                                    new StringBuilder(52)
                                                    .append("Unable to buy item, Error response code: ")
                                                    .append(responseCode).toString());
                                            g_2.a resultBuilder = g_2.a();
                                            resultBuilder.a = responseCode;
                                            resultBuilder.b = debugMessage;
                                            client.a(resultBuilder.a());
                                            return;
                                        }
                                        // The PendingIntent from the returned bundle is handed to
                                        // ProxyBillingActivity under the same "BUY_INTENT" key.
                                        Intent intent = new Intent(MainActivity.this, ProxyBillingActivity.class);
                                        intent.putExtra("BUY_INTENT",
                                                (PendingIntent) buyBundle.getParcelable("BUY_INTENT"));
                                        MainActivity.this.startActivity(intent);
                                    } catch (TimeoutException | CancellationException e) {
                                        int messageLength = StringHelper.lengthPlus(skuNames, 68);
                                        zza.b("BillingClient",
                                                new StringBuilder(messageLength)
                                                .append("Time out while launching billing flow: ; for sku: ")
                                                .append(skuNames).append("; try to reconnect").toString());
                                        client.a(w.n);
                                        return;
                                    } catch (Exception e) {
                                        int messageLength = StringHelper.lengthPlus(skuNames, 69);
                                        zza.b("BillingClient",
                                                new StringBuilder(messageLength)
                                                .append("Exception while launching billing flow: ; for sku: ")
                                                .append(skuNames).append("; try to reconnect").toString());
                                        client.a(w.m);
                                        return;
                                    }
                                    g_2 billingResult = w.l;
                                }
                            }
                        }
                    } else {
                        Toast.makeText(MainActivity.this, R.string.Purchase_item_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Error) + ": " + result.b, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Grid of level numbers for the current category. Colour shows each level's state against the
     * stored max finished level.
     */
    public class LevelGridAdapter extends BaseAdapter {
        public Context context;

        public LevelGridAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // The level count per category is read from these four int fields. Each starts at 40.
            // Any category string other than the three named ones falls through to cellWidth.
            if (currentCategory.equals(resistorCategory))
                return cellHeight;
            else if (currentCategory.equals(logicCategory))
                return cellSpacingY;
            else if (currentCategory.equals(diodeCategory))
                return cellSpacingX;
            else
                return cellWidth;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
                // Six cells per row, with height equal to width / 1.2. On a 1080 px wide screen
                // that is 180 × 150 px.
                int width = context.getResources().getDisplayMetrics().widthPixels;
                // 6 cells per row
                width = (int) Math.floor(width / 6.f);
                int height = (int) Math.floor(width / 1.2);
                textView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            } else {
                textView = (TextView) convertView;
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            String defValue = "0";
            String result;

            // Category matching uses the same fall-through as getCount, so an unknown category
            // shows the Electric wires progress.
            if (currentCategory.equals(resistorCategory))
                result = sharedPrefs.getString("Rotating resistors max finished level", defValue);
            else if (currentCategory.equals(logicCategory))
                result = sharedPrefs.getString("Logic gates max finished level", defValue);
            else if (currentCategory.equals(diodeCategory))
                result = sharedPrefs.getString("Semiconductor diodes max finished level", defValue);
            else
                result = sharedPrefs.getString("Electric wires max finished level", defValue);

            // Progress is stored as a string under "<category> max finished level", with "0" when
            // absent.
            int maxFinishedLevel = Glob.parseIntSafe(result);

            textView.setText(String.valueOf(position + 1));

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(Glob.ceilScaled(3.0F), Glob.ceilScaled(3.0F), Glob.ceilScaled(3.0F), Glob.ceilScaled(3.0F));
            textView.setGravity(Gravity.CENTER);
            // This is the same as position == maxFinishedLevel, so the first unfinished level is
            // red. With 3 levels finished, positions 0–2 (levels 1–3) are green, position 3 (level
            // 4) is red, and the rest are gray.
            if (position + 1 == maxFinishedLevel + 1) {
                textView.setTextColor(Color.RED);
                textView.setBackgroundResource(R.drawable.page2gridlevellast);
            } else if (position + 1 < maxFinishedLevel + 1) {
                textView.setTextColor(Color.GREEN);
                textView.setBackgroundResource(R.drawable.page2gridlevelcomplete);
            } else {
                textView.setTextColor(Color.GRAY);
                textView.setBackgroundResource(R.drawable.page2gridlevel);
            }
            return textView;
        }
    }

    /**
     * Lists setting names. Each one's on/off state is read from shared preferences under its own
     * name.
     */
    public class SettingsListAdapter extends BaseAdapter {

        public Context context;
        public String[] values;

        public SettingsListAdapter(Context context, String[] values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(context);
                int width = context.getResources().getDisplayMetrics().widthPixels;
                // 80% of the screen width
                width = (int) Math.floor(width * 0.8);
                textView.setLayoutParams(new AbsListView.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                textView = (TextView) convertView;
            }

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String value = values[position];
            // A setting with no stored value counts as "yes", so every setting shows as on until
            // explicitly turned off.
            String result = sharedPrefs.getString(value, "yes");
            textView.setText(value);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(Glob.ceilScaled(6.0F), Glob.ceilScaled(10.0F), Glob.ceilScaled(6.0F), Glob.ceilScaled(10.0F));
            textView.setGravity(Gravity.CENTER);
            if (result.equals("yes")) {
                textView.setTextColor(Color.parseColor("#ffffffff"));
                textView.setBackgroundResource(R.drawable.pagesettingson);
            } else {
                textView.setTextColor(Color.parseColor("#ff505050"));
                textView.setBackgroundResource(R.drawable.pagesettingsoff);
            }
            return textView;
        }
    }

    /**
     * Shop rows: position 1 is 400 coins, position 2 is 1600 coins, and every other position,
     * including 0, is the remove-ads item.
     */
    public class ShopGridAdapter extends BaseAdapter {

        public Context context;
        public String[] values;

        public ShopGridAdapter(Context context, String[] values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ShopGridRowHolder holder;
            // The holder is stored as the view's tag so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pageshopgridrow, parent, false);
                holder = new ShopGridRowHolder();
                holder.titleText = convertView.findViewById(R.id.pageShopGridRowTitleText);
                holder.titleImage = convertView.findViewById(R.id.pageShopGridRowTitleImage);
                holder.priceImage = convertView.findViewById(R.id.pageShopGridRowPriceImage);
                holder.priceText = convertView.findViewById(R.id.pageShopGridRowPriceText);
                convertView.setTag(holder);
            } else {

                holder = (ShopGridRowHolder) convertView.getTag();

            }

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            holder.titleText.setText(values[position]);
            holder.priceImage.setImageResource(R.drawable.ic_bar_price);
            String result;
            // get purchase status
            if (position == 1) {
                // 400 gold coins
                result = sharedPrefs.getString("400 coins" + PREF_PAID, "no");
                String price = sharedPrefs.getString("400 coins" + PREF_PRICE, "");
                holder.titleImage.setImageResource(R.drawable.ic_bar_gold);
                holder.priceText.setText(price);
            } else if (position == 2) {
                // 1600 gold coins
                result = sharedPrefs.getString("1600 coins" + PREF_PAID, "no");
                String price = sharedPrefs.getString("1600 coins" + PREF_PRICE, "");
                holder.titleImage.setImageResource(R.drawable.ic_bar_gold);
                holder.priceText.setText(price);
            } else {
                // remove ads
                result = sharedPrefs.getString("Remove ads" + PREF_PAID, "no");
                String price = sharedPrefs.getString("Remove ads" + PREF_PRICE, "");
                holder.titleImage.setImageResource(R.drawable.ic_bar_noads);
                holder.priceText.setText(price);
            }

            // Only an exact "yes" marks the row as already purchased and greys it out.
            if (result.equals("yes")) {
                // already purchased
                convertView.setBackgroundResource(R.drawable.pageshopgridrowgray);
                holder.titleText.setTextColor(Color.parseColor("#ff606060"));
                holder.priceText.setTextColor(Color.parseColor("#ff606060"));
            } else {
                convertView.setBackgroundResource(R.drawable.pageshopgridrow);
                holder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
                holder.priceText.setTextColor(Color.parseColor("#ff20a0e5"));
            }

            return convertView;
        }

        /**
         * Caches the four child views of one inflated shop row.
         */
        public class ShopGridRowHolder {
            public ImageView titleImage;
            public TextView titleText;
            public ImageView priceImage;
            public TextView priceText;
        }

    }
}
