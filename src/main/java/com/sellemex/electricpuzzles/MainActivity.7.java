package com.sellemex.electricpuzzles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.Glob;
import app.circuit.GridPoint;
import app.circuit.LibraryElement;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

    public LinearLayout menuLayout;
    public ShopGridAdapter gridAdapter;
    public ShopItemAdapter itemAdapter;
    public BillingClient billingClient;
    public View contentView;
    public LinearLayout toolButtonsLayout;
    public ScaleGestureDetector scaleDetector;
    public RelativeLayout mainLayout;
    public FrameLayout circuitFrame;
    public InterstitialAd interstitialAd;
    public RelativeLayout levelLayout;
    public LinearLayout menuBar;
    public HorizontalScrollView toolScroll;
    public FirebaseAnalytics analytics;
    public FrameLayout drawerFrame;
    public SharedPreferences preferences;
    public FrameLayout overlayFrame;
    public String buttonColor;
    public String buttonPressedColor;
    public LinearLayout levelButtons;
    public TextView actionText;
    public String currentFileName = "";
    public boolean isDragging = false;
    public String currentCategory = "Electric wires";
    public String resistorCategory = "Rotating resistors";
    public String diodeCategory = "Semiconductor diodes";
    public String logicCategory = "Logic gates";
    /**
     * Level counters start at 1, and openLevel overwrites the counter of the category being
     * opened.
     */
    public int electricWiresLevel = 1;
    public int resistorGoldLevel = 1;
    public int diodeGoldLevel = 1;
    public int logicLevel = 1;
    /**
     * When true, copyFileFromAssets2 overwrites the target whatever its version or existence.
     */
    public boolean forceCopy = false;

    /**
     * Grid of image resources. getItem returns the position itself and getItemId is always 0.
     */
    public class ImageGridAdapter extends BaseAdapter {

        public Context mContext;
        public int[] mImageIds;

        public ImageGridAdapter(Context context, int[] imageIds) {
            mContext = context;
            mImageIds = imageIds;
        }

        @Override
        public int getCount() {
            return mImageIds.length;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Only new views get the square size. A recycled view keeps the size it was given when
            // first created. Example: a width of 1080 px gives cells of 135 px.
            if (convertView == null) {

                imageView = new ImageView(mContext);
                // eight images per screen width
                int width = (int)(float)Math.floor((float)this.mContext.getResources().getDisplayMetrics().widthPixels / 8);
                imageView.setLayoutParams(new AbsListView.LayoutParams(width,
                        width));
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mImageIds[pos]);
            return imageView;
        }
    }

    /**
     * Creates a tool button, appends it to toolButtonsLayout and returns it. buttonColor and
     * buttonPressedColor must already hold strings that Color.parseColor accepts, or it throws
     * IllegalArgumentException.
     */
    public final ImageButton addToolButton(final int buttonId, int imageRes, final String tooltip) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params);
        button.setImageResource(imageRes);
        button.setPadding(Glob.dpToPx(12), Glob.dpToPx(8), Glob.dpToPx(12), Glob.dpToPx(8));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (Build.VERSION.SDK_INT >= 26) {
            button.setTooltipText(tooltip);
        }
        else {
            // tooltips are not available before API 26, show a toast on long click instead
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(view.getContext(), tooltip, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        button.setBackground(Glob.buttonBackground(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored unless the page is idle.
                if (Glob.circuitManager.pageState != CircuitManager.PageState.PAGE_IDLE) return;
                // Each button id selects a library element name or an action. Any id not listed
                // adds a straight wire.
                switch (buttonId) {
                    case 7:
                        addCustomElement("Custom VDC", true);
                        break;
                    case 55:
                        new TextDialogFragment().show(getSupportFragmentManager(), "Text Dialog Tag");
                        break;
                    case 56:
                        addCustomElement("Custom wire straight", true);
                        break;
                    case 57:
                        rotateSelection();
                        break;
                    case 58:
                        // delete all selected elements
                        if (Glob.circuitManager.pageState == CircuitManager.PageState.PAGE_IDLE) {
                            List<CircuitElement> selected = Glob.circuitManager.selectedElements;
                            if (selected != null && selected.size() != 0) {
                                if (Glob.simulationRunning) stopSimulation();
                                CircuitManager manager = Glob.circuitManager;
                                // Removal runs over a copy of the selection, so the loop does not
                                // depend on whether removeElement changes selectedElements.
                                ArrayList<CircuitElement> toRemove = new ArrayList<>(manager.selectedElements);
                                for (CircuitElement element : toRemove) {
                                    manager.removeElement(element);
                                }
                                toRemove.clear();
                                manager.selectedElements.clear();
                                // Connections are updated before currents, and one history entry
                                // is saved for the whole delete.
                                Glob.circuitManager.updateConnections();
                                if (Glob.simulationMode.equals("Normal")) Glob.circuitManager.updateCurrents();
                                Glob.circuitManager.redraw();
                                Glob.circuitManager.saveHistory();
                                Glob.logAction("Menu Delete");
                            }
                        }
                        break;
                    case 59:
                        addCustomElement("Custom wire el", true);
                        break;
                    case 60:
                        addCustomElement("Custom wire te", true);
                        break;
                    case 61:
                        addCustomElement("Custom bulb", true);
                        break;
                    case 62:
                        menuSimulation(view);
                        break;
                    case 63:
                        addCustomElement("Custom resistor 1", true);
                        break;
                    case 64:
                        addCustomElement("Custom resistor 2", true);
                        break;
                    case 65:
                        addCustomElement("Custom resistor 3", true);
                        break;
                    case 66:
                        addCustomElement("Custom diode", true);
                        break;
                    case 67:
                        addCustomElement("Custom NOT", true);
                        break;
                    case 68:
                        addCustomElement("Custom AND", true);
                        break;
                    case 69:
                        addCustomElement("Custom NAND", true);
                        break;
                    case 70:
                        addCustomElement("Custom OR", true);
                        break;
                    case 71:
                        addCustomElement("Custom NOR", true);
                        break;
                    case 72:
                        addCustomElement("Custom wire 100", true);
                        break;
                    case 73:
                        addCustomElement("Custom wire 200", true);
                        break;
                    case 74:
                        addCustomElement("Switched source", true);
                        break;
                    case 75:
                        addCustomElement("Custom bulb large", true);
                        break;
                    case 76:
                        addCustomElement("Picture", true);
                        break;
                    default:
                        addCustomElement("Custom wire straight", true);
                        break;
                }
            }
        });
        toolButtonsLayout.addView(button);
        return button;
    }

    /**
     * Builds the named library element, places it just inside the visible area, and adds it to the
     * circuit. A running simulation is stopped and the selection cleared first.
     */
    public CircuitElement addCustomElement(String name, boolean recordHistory) {
        GridPoint position = new GridPoint();
        GridPoint corner1 = new GridPoint();
        GridPoint corner2 = new GridPoint();
        if (Glob.simulationRunning) stopSimulation();
        Glob.circuitManager.clearSelection(false, false);
        LibraryElement libraryElement = Glob.libraryElements.get(name);
        CircuitElement element = new CircuitElement(this, name);
        element.setLibraryElement(libraryElement, false);
        // The element is built at the origin so that its bounds below are measured from 0,0.
        GridPoint origin = element.position;
        origin.x = 0;
        origin.y = 0;
        element.initialize();
        element.updateGeometry(null, false, true, true);
        int[][] bounds = element.bounds;
        corner1.x = bounds[0][0];
        corner1.y = bounds[0][1];
        corner2.x = bounds[0][2];
        corner2.y = bounds[0][3];
        float startX = corner1.x;
        float startY = corner1.y;
        element.transformCorners(corner1, corner2);
        // minX and minY are the smaller of the corner before and after transformCorners, so the
        // offset covers the element's extent in either form.
        float minX = corner1.x < startX ? corner1.x : startX;
        float minY = corner1.y < startY ? corner1.y : startY;
        // place the element on the next 100-unit grid step inside the visible area
        double viewX = Math.ceil(Math.abs(Glob.offsetX) / Glob.zoom);
        // Example: offsetX -250 and zoom 2 give viewX 125. With minX -30, (125 + 30 + 50) / 100 =
        // 2.05 rounds up to 3, so x = 300.
        position.x = (int) (Math.ceil((viewX + Math.abs(minX) + 50.0) / 100.0) * 100.0);
        double viewY = Math.ceil(Math.abs(Glob.offsetY) / Glob.zoom);
        position.y = (int) (Math.ceil((viewY + Math.abs(minY) + 50.0) / 100.0) * 100.0);
        element.moveTo(position);
        element.updatePins();
        element.updateImage();
        Glob.circuitManager.addElement(element);
        Glob.circuitManager.refresh();
        // With recordHistory false no history entry is saved here, and the caller has to save one.
        if (recordHistory) {
            Glob.circuitManager.saveHistory();
        }
        return element;
    }

    public void copyFileFromAssets2(File dir, String name, String fileName) {
        AssetManager assetManager = this.getAssets();
        InputStream is = null;
        File destFile = new File(dir, name);
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Copies when forced, when the target file is missing, or when the version string
        // resource, parsed as a float, is greater than the stored LastInstalledVersion. The
        // default of 0 makes a first run copy. This method only reads LastInstalledVersion and
        // never writes it.
        if (forceCopy || !destFile.exists() || Float.parseFloat(getResources().
                getString(R.string.version)) > sp.getFloat("LastInstalledVersion", 0)) {
            // copy the file from assets
            try {
                // source
                is = assetManager.open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                // destination
                FileOutputStream fos = new FileOutputStream(destFile);
                fos.write(buffer);
                fos.close();

            } catch (IOException ioException) {
                // Failures are only logged and not rethrown, so the caller gets no signal that the
                // copy failed.
                Glob.circuitManager.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            } catch (SecurityException securityException) {
                Glob.circuitManager.writeLog("MainActivity",
                                "SecurityException in copyFileFromAssets()");
            }
            // The input stream is closed after a successful copy and after a caught failure alike.
            try {
                if (is != null) is.close();
            } catch (IOException ioException) {
                Glob.circuitManager.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }

    /**
     * Loads level N of the current category, or its finished version when finished is true, and
     * records N in that category's level counter. Any category that matches none of the three
     * names falls back to the wires directory.
     */
    public void openLevel(int level, boolean finished) {
        if (actionText != null) {
            if (finished) {
                actionText.setText(R.string.Return);
                // Visibility is switched on when the animation starts, so the text becomes visible
                // as it fades in.
                actionText.animate().alpha(1).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        actionText.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                actionText.setText(R.string.Next_level);
                actionText.setVisibility(View.INVISIBLE);
            }
        }
        String fileName;
        if (finished) fileName = "level" + level + "-finished.elst";
        else fileName = "level" + level + ".elst";
        isDragging = false;
        if (currentCategory.equals(resistorCategory)) {
            resistorGoldLevel = level;
            Glob.circuitManager.loadFile(Glob.resistorDir.getPath(), fileName, false, false);
        }
        else if (currentCategory.equals(logicCategory)) {
            logicLevel = level;
            Glob.circuitManager.loadFile(Glob.logicDir.getPath(), fileName, false, false);
        }
        else if (currentCategory.equals(diodeCategory)) {
            diodeGoldLevel = level;
            Glob.circuitManager.loadFile(Glob.diodeDir.getPath(), fileName, false, false);
        }
        else {
            electricWiresLevel = level;
            Glob.circuitManager.loadFile(Glob.wiresDir.getPath(), fileName, false, false);
        }
        // In Restricted mode the simulation is toggled after every load.
        if (Glob.simulationMode.equals("Restricted")) toggleSimulation();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "100");
        // Category and file name are joined with no separator, e.g. "Logic gateslevel3.elst".
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,
                currentCategory + fileName);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Open File");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * Reconciles a billing purchase list with the stored paid flags and, when report is true,
     * shows at most one toast for the whole list; if several purchases set a message, the last one
     * wins.
     */
    public void handlePurchases2(List<Purchase> purchases, boolean allItems, final boolean report) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        String reportString = "";
        // An empty or null list clears all three SKUs only when allItems is false; with allItems
        // true nothing is reset.
        if (purchases == null || purchases.size() == 0) {
            if (!allItems) {
                savePurchaseState("remove_ads", "no");
                savePurchaseState("400_coins", "no");
                savePurchaseState("1600_coins", "no");
            }
        }
        else {
            boolean removeAdsFound = false;
            boolean coins400Found = false;
            boolean coins1600Found = false;
            // The found flags are set for every listed SKU whatever its state, so a pending
            // purchase still counts as found and is not reset below.
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                if (sku.equals("remove_ads")) {
                    removeAdsFound = true;
                }
                if (sku.equals("400_coins")) {
                    coins400Found = true;
                }
                if (sku.equals("1600_coins")) {
                    coins1600Found = true;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    boolean verified = false;
                    String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhT7yABXehFiHol1yAmFrOIXQnnqEowpxVlO6ICdzCe3Ddb7gAnke7uWbyjTSod7mgnFq2nVg/mdxy4r0eixGmODp+TTUu8M8sBYYtf7MKVTbJ7EPhA8oHewVk2QZ/pGbd+E3YBD1WMkM4jeSeHkuTx9skxaVUyRhdzt9MFa+sw8rNUDgeXSRbAvHxZcaTcUwgVxXSYko0qn5VvEc5lsPfgKD3tsdT13BUy26wpREcQZ/ZLuzxv1n7PEUNYxvynf6OyGlKb6ZScr8khO5Fclv65Ji9P1XKxA6YjYjYSz/KPPrJWqe3Td/SndEGCwERBVLTFGw1Wl8euaFW2Y55cbOPwIDAQAB";
                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    try {
                        // If this call throws IOException, verified stays false and the purchase
                        // is handled as invalid.
                        verified = c.b.k.d_2.b_2.a(base64PublicKey, signedData, signature);
                    } catch (IOException ioException) {}
                    // An unverified purchase marks its SKU unpaid and ends the loop, so later
                    // entries in the list are not processed; the reset of missing SKUs after the
                    // loop still runs.
                    if (!verified) {
                        savePurchaseState(purchase.getSku(), "no");
                        Glob.circuitManager.writeLog("MainActivity",
                                "Invalid purchase in handlePurchases()");
                        reportString = getResources().getString(R.string.Invalid_purchase);
                        break;
                    }
                    // Unacknowledged purchases are marked paid only when acknowledgement comes
                    // back OK. The result arrives later in the callback, which shows its own
                    // toast, separate from reportString.
                    if (!purchase.isAcknowledged()) {
                        final Purchase purchase2 = purchase;
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.
                                newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.
                                                BillingResponseCode.OK) {
                                            savePurchaseState(purchase2.getSku(), "yes");
                                            Glob.circuitManager.writeLog("MainActivity",
                                                    "Item purchased in handlePurchases()");
                                            if (report) Toast.makeText(MainActivity.this,
                        R.string.Item_purchased, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {
                        // Already acknowledged purchases are reported only when the stored flag
                        // still reads "no", so querying the same purchases again does not show the
                        // message again.
                        String paidKey = "";
                        switch (purchase.getSku()) {
                            case "remove_ads":
                                paidKey = "Remove ads paid";
                                break;
                            case "400_coins":
                                paidKey = "400 coins paid";
                                break;
                            case "1600_coins":
                                paidKey = "1600 coins paid";
                                break;
                        }
                        String lastValue = PreferenceManager.getDefaultSharedPreferences(
                                this).getString(paidKey, "no");
                        if (lastValue.equals("no")) {
                            savePurchaseState(purchase.getSku(), "yes");
                            Glob.circuitManager.writeLog("MainActivity",
                                    "Item purchased in handlePurchases()");
                            reportString = getResources().getString(R.string.Item_purchased);
                        }
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Glob.circuitManager.writeLog("MainActivity",
                            "Pending purchase in handlePurchases()");
                    reportString = getResources().getString(R.string.Pending_purchase_Please_complete_it);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    savePurchaseState(purchase.getSku(), "no");
                    Glob.circuitManager.writeLog("MainActivity",
                            "Unknown state of purchase in handlePurchases()");
                    reportString = getResources().getString(R.string.Unknown_state_of_purchase);
                }
            }
            // With allItems false the list is treated as complete, so any SKU not in it is reset
            // to "no".
            if (!allItems) {
                if (!removeAdsFound) savePurchaseState("remove_ads", "no");
                if (!coins400Found) savePurchaseState("400_coins", "no");
                if (!coins1600Found) savePurchaseState("1600_coins", "no");
            }
        }
        if (report && !reportString.equals("")) {
            Toast.makeText(this, reportString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a SKU to its preference key and stores the value. commit() writes synchronously, so a
     * read right after sees the new value. Both shop adapters must already be set, because they
     * are refreshed on every call.
     */
    public void savePurchaseState(String sku, String value) {
        String paidKey = "";
        switch (sku) {
            case "remove_ads":
                paidKey = "Remove ads paid";
                break;
            case "400_coins":
                paidKey = "400 coins paid";
                break;
            case "1600_coins":
                paidKey = "1600 coins paid";
                break;
        }
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        editor.putString(paidKey, value);
        editor.commit();
        itemAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

}
