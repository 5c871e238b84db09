package com.sellemex.electricpuzzles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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

import c.j.a.e_2;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.vungle.warren.Vungle;

import app.circuit.CircuitManager;
import app.circuit.Glob;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the main screen's views and ad objects. initSettings prepares the global state the rest of
 * the app reads through Glob.
 */
public class MainActivity extends e_2 {

    // Layouts and views
    public LinearLayout headerLayout;
    public LinearLayout menuLayout;
    public LinearLayout buttonBarLayout;
    public LinearLayout levelListLayout;
    public LinearLayout footerLayout;
    public TextView statusText;
    public View overlayView;
    public View dividerView;
    public LinearLayout toolLayout;
    public HorizontalScrollView toolScrollView;
    public ScaleGestureDetector scaleDetector;
    public ImageButton menuButton;
    public FrameLayout rootFrame;
    public RelativeLayout contentLayout;
    public LinearLayout paletteLayout;
    public HorizontalScrollView paletteScrollView;
    public FrameLayout canvasFrame;

    // Billing and consent
    public d.a.a.a.c_2 billingClient;
    public ConsentForm consentForm;

    // Image grid adapter; each cell is an eighth of the screen width.
    public class ImageAdapter extends BaseAdapter {
        public Context context;
        public int[] imageIds;

        public ImageAdapter(Context context, int[] imageIds) {
            this.context = context;
            this.imageIds = imageIds;
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the resource id; callers wanting the image must
            // index imageIds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // The size is set only when a new view is made. A recycled view keeps its earlier
            // layout params, and only its image is replaced.
            if (convertView == null) {
                imageView = new ImageView(context);
                // On a 1080-pixel-wide screen 1080 / 8 = 135, so each cell is 135 × 135 px. Floor
                // drops any fraction, e.g. 1001 / 8 = 125.125 gives 125.
                float cellSize = (float) Math.floor(context.getResources().getDisplayMetrics().widthPixels / 8.0F);
                int side = (int) cellSize;
                imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(imageIds[position]);
            return imageView;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0L;
        }
    }

    // Jednoduchý dialog pro varování před přepsáním existujícího souboru.
    public static class OverwriteDialogFragment extends c.j.a.c_2 {
        public AlertDialog.Builder dialogBuilder;
        public String overwriteMessage;
        /**
         * Must be set before the dialog is shown. OK passes it unchanged to saveCircuit, so an
         * unset name arrives there as null.
         */
        public String fileName;
        public Context activityContext;

        @Override
        public Dialog f(Bundle savedInstanceState) {
            activityContext = h();
            dialogBuilder = new AlertDialog.Builder(activityContext);
            overwriteMessage = q().getString(R.string.Overwrite_existing_file);
            // OK casts the host to MainActivity, so this fragment may only be shown from
            // MainActivity. Cancel does nothing beyond letting the dialog close.
            dialogBuilder.setTitle(overwriteMessage)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity) OverwriteDialogFragment.this.h()).saveCircuit(OverwriteDialogFragment.this.fileName);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return dialogBuilder.create();
        }
    }

    // Boolean příznaky
    public boolean isLoading = false;
    public boolean useTestAds = false;
    public boolean adsRemoved = false;
    public boolean coinsUnlocked = false;
    public boolean forceCopy = false;
    public boolean isEditMode = false;

    // Reklamy
    public InterstitialAd interstitialAd;
    public boolean adLoaded = false;
    public RewardedAd rewardedAd;
    public String primaryColor;
    public String endColor;

    public String currentPage = "";
    /**
     * The value matches the prefix of the "Rotating resistors" level preference keys kept in
     * initSettings.
     */
    public String resistorCategory = "Rotating resistors";

    // SharedPreferences
    public SharedPreferences preferences;

    public int viewportHeight = 400;

    // Nastavení aplikace
    public void initSettings() {

        SharedPreferences.Editor preferencesEditor;
        String graphText;

        Glob.displayDensity = getResources().getDisplayMetrics().density;
        isLoading = false;
        // Each call starts a fresh log buffer and clears the unsaved-change flag and last file
        // name, so calling initSettings discards the state of any session in progress.
        Glob.logBuffer = new StringBuffer();
        Glob.unsavedChanges = false;
        Glob.lastFileName = null;
        Glob.defaultViewMode = "Restricted";

        // These purchase-related flags start false on every call; this method does not derive them
        // from the "paid" preferences copied back below.
        useTestAds = false;
        coinsUnlocked = false;
        adsRemoved = false;
        forceCopy = false;

        Glob.showGrid = false;
        Glob.snapToGrid = false;
        Glob.autoSave = true;
        Glob.showCoordinates = true;
        Glob.useAltCursor = false;

        // A new CircuitManager replaces any earlier one on each call and starts in the idle page
        // state.
        Glob.circuitManager = new CircuitManager(this);
        Glob.circuitManager.mode = CircuitManager.PageState.PAGE_IDLE;

        Glob.zoomLevel = 5.0F;

        Glob.isPaused = false;

        Glob.selectionMode = 1;
        Glob.zoomStep = 1;
        Glob.maxSteps = 5;

        Glob.pendingFile = null;
        Glob.pendingNetlist = null;
        Glob.isRunning = false;
        Glob.needsRefresh = false;
        Glob.simulationDone = false;
        Glob.lastError = null;

        Glob.showLabels = Glob.defaultVisible;
        Glob.showValues = Glob.defaultVisible;

        // Reset all 21 page counters
        Glob.pageCounters = new int[21];
        for (int i=0; i < Glob.pageCounters.length; i++) {
            Glob.pageCounters[i] = 0;
        }

        // Ads start allowed on every call; only the consent callback below can switch them off.
        Glob.adsAllowed = true;
        Glob.lowQualityMode = false;

        String alreadyPaid = PreferenceManager.getDefaultSharedPreferences(this).getString("Remove ads paid", "no");

        // Only the exact stored value "no" starts the consent check. A missing key also yields
        // "no", so a fresh install is checked, while any other stored value skips the whole block.
        if (alreadyPaid != null && alreadyPaid.equals("no")) // pokud není zaplaceno, zobrazujeme reklamy
        {
            final ConsentInformation consentInformation;
            {
                consentInformation = ConsentInformation.getInstance(this);
            }

            String[] publisherIds = {"pub-0000000000000000"};

            ConsentInfoUpdateListener consentInfoUpdateListener = new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.

                    JSONObject privacyInfo = new JSONObject();
                    // Outside the EEA, with a known location, ads are allowed without asking and
                    // the privacy object sends "gdpr" as "0". Every branch inside the EEA or with
                    // an unknown location sends "1".
                    if (consentInformation != null && !consentInformation.f().isRequestLocationInEeaOrUnknown) {
                        Glob.adsAllowed = true;
                        d.d.a.d_2.a(Vungle.Consent.OPTED_IN, "1.0.0");
                        try {
                            privacyInfo.put("gdpr_consent_available", true);
                            privacyInfo.put("gdpr", "0");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        d.c.a.d.h.g_2.a(privacyInfo);
                    }
                    else {
                        // An UNKNOWN status only opens the consent form. Glob.adsAllowed keeps
                        // whatever it held, which is true from the reset earlier in this method
                        // unless an earlier callback changed it.
                        if   (consentStatus == ConsentStatus.UNKNOWN) {
                            MainActivity.showConsentForm(MainActivity.this);
                        } else
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    Glob.adsAllowed = true;
                                    d.d.a.d_2.a(Vungle.Consent.OPTED_IN, "1.0.0");
                                    try {
                                        privacyInfo.put("gdpr_consent_available", true);
                                        privacyInfo.put("gdpr", "1");
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    d.c.a.d.h.g_2.a(privacyInfo);
                                }
                            else {
                                Glob.adsAllowed = false;
                                d.d.a.d_2.a(Vungle.Consent.OPTED_OUT, "1.0.0");
                                try {
                                    privacyInfo.put("gdpr_consent_available", false);
                                    privacyInfo.put("gdpr", "1");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                d.c.a.d.h.g_2.a(privacyInfo);
                            }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    d.a.b.a.a.a("onFailedToUpdateConsentInfo: ", errorDescription, Glob.circuitManager, "MainActivity");
                }
            };

            // On a real device this only logs the value from b() inside the addTestDevice call to
            // use for this device; it changes no state.
            if (consentInformation.isTestDevice()) {
                Log.i("ConsentInformation", "This request is sent from a test device.");
            } else {
                // This is a real device.
                String result = consentInformation.b();
                Log.i("ConsentInformation", new StringBuilder(d.a.b.a.a.a(result, 93)).append("Use ConsentInformation.getInstance(context).addTestDevice(\"").append(result).append("\") to get test ads on this device.").toString());
            }

            String PUBLISHER_CONSENT_CHECK_URL = "https://adservice.google.com/getconfig/pubvendors";

            ConsentInformation.ConsentInfoUpdateTask consentInfoUpdateTask = new ConsentInformation.ConsentInfoUpdateTask(
                    PUBLISHER_CONSENT_CHECK_URL,
                    consentInformation,
                    Arrays.asList(publisherIds),
                    consentInfoUpdateListener);
            // The update runs asynchronously and initSettings carries on without waiting. Ads
            // therefore count as allowed until the listener reports a status that forbids them,
            // and a failed update leaves that true value in place.
            consentInfoUpdateTask.execute();
        }

        Glob.filesDirPath = this.getFilesDir().getPath();

        // Each directory falls back to the files directory itself when its subdirectory is not
        // writable. Several of these Glob fields can therefore name the same folder, and code
        // writing into them must not count on separate locations.
        if (Glob.isInternalDirWritable(this, Glob.cacheDirName)) {
            Glob.cacheDir = new File(this.getFilesDir(), Glob.cacheDirName);
        }
        else {
            Glob.cacheDir = this.getFilesDir();
        }
        if (Glob.isInternalDirWritable(this, Glob.tempDirName)) {
            Glob.tempDir = new File(this.getFilesDir(), Glob.tempDirName);
        }
        else {
            Glob.tempDir = this.getFilesDir();
        }
        if (Glob.isInternalDirWritable(this, Glob.libDirName)) {
            Glob.libDir = new File(this.getFilesDir(), Glob.libDirName);
        }
        else {
            Glob.libDir = this.getFilesDir();
        }
        if (Glob.isInternalDirWritable(this, Glob.exportDirName)) {
            Glob.exportDir = new File(this.getFilesDir(), Glob.exportDirName);
        }
        else {
            Glob.exportDir = this.getFilesDir();
        }
        if (Glob.isInternalDirWritable(this, Glob.backupDirName)) {
            Glob.backupDir = new File(this.getFilesDir(), Glob.backupDirName);
        }
        else {
            Glob.backupDir = this.getFilesDir();
        }
        if (Glob.isInternalDirWritable(this, Glob.userDirName)) {
            Glob.userDir = new File(this.getFilesDir(), Glob.userDirName);
        }
        else {
            Glob.userDir = this.getFilesDir();
        }

        // One worker thread. A ScheduledThreadPoolExecutor queues without limit, so the rejection
        // policy only comes into play after shutdown, where DiscardOldestPolicy drops the new task
        // silently instead of throwing.
        Glob.backgroundExecutor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardOldestPolicy());

        // Základní (systémová) nastavení

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = mySharedPreferences.edit();

        // globální nastavení
        graphText = mySharedPreferences.getString("Graph/text switching", "yes");
        // Every setting follows one pattern: read with a default, write the same value back, then
        // map it. After the first run each key exists in storage holding its default. For yes/no
        // settings only the exact string "yes" gives true; "Yes" or any other text gives false.
        preferencesEditor.putString("Graph/text switching", graphText);
        if (graphText.equals("yes")) Glob.graphTextSwitching = true; else Glob.graphTextSwitching = false;

        graphText = mySharedPreferences.getString("Rectangle selection", "no");
        preferencesEditor.putString("Rectangle selection", graphText);
        if (graphText.equals("yes")) Glob.rectangleSelection = true; else Glob.rectangleSelection = false;

        graphText = mySharedPreferences.getString("Highlight wires", "yes");
        preferencesEditor.putString("Highlight wires", graphText);
        if (graphText.equals("yes")) Glob.highlightWires = true; else Glob.highlightWires = false;

        graphText = mySharedPreferences.getString("Non-transparent graphs", "no");
        preferencesEditor.putString("Non-transparent graphs", graphText);
        if (graphText.equals("yes")) Glob.nonTransparentGraphs = true; else Glob.nonTransparentGraphs = false;

        graphText = mySharedPreferences.getString("Selection color", "#ffffff00");
        preferencesEditor.putString("Selection color", graphText);
        Glob.selectionColor = Glob.parseColorSafe(graphText);

        graphText = mySharedPreferences.getString("Wire indicator color", "#ffcccccc");
        preferencesEditor.putString("Wire indicator color", graphText);
        // Index 20 is written without a length check, so Glob.plotColors must already hold at
        // least 21 entries here. Indices 1 to 5 below are written only when the length is exactly
        // 21.
        Glob.plotColors[20] = graphText;

        graphText = mySharedPreferences.getString("LED effects", "yes");
        preferencesEditor.putString("LED effects", graphText);
        if (graphText.equals("yes")) Glob.ledEffects = true; else Glob.ledEffects = false;

        graphText = mySharedPreferences.getString("Absolute tolerance", "1E-12");
        preferencesEditor.putString("Absolute tolerance", graphText);
        Glob.absTolerance = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Relative tolerance", "5E-3");
        preferencesEditor.putString("Relative tolerance", graphText);
        Glob.relTolerance = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Voltage tolerance", "1E-6");
        preferencesEditor.putString("Voltage tolerance", graphText);
        Glob.voltageTolerance = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Transient tolerance", "100");
        preferencesEditor.putString("Transient tolerance", graphText);
        Glob.transientTolerance = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Iteration limit", "50");
        preferencesEditor.putString("Iteration limit", graphText);
        Glob.iterationLimit = Glob.parseIntSafe(graphText);

        graphText = mySharedPreferences.getString("Minimum conductance", "100E-12");
        preferencesEditor.putString("Minimum conductance", graphText);
        Glob.minConductance = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Lamp effects", "yes");
        preferencesEditor.putString("Lamp effects", graphText);
        if (graphText.equals("yes")) Glob.lampEffects = true; else Glob.lampEffects = false;

        graphText = mySharedPreferences.getString("Logic effects", "yes");
        preferencesEditor.putString("Logic effects", graphText);
        if (graphText.equals("yes")) Glob.logicEffects = true; else Glob.logicEffects = false;

        graphText = mySharedPreferences.getString("LED max current", "10E-3");
        preferencesEditor.putString("LED max current", graphText);
        Glob.ledMaxCurrent = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Disable LED break", "no");
        preferencesEditor.putString("Disable LED break", graphText);
        if (graphText.equals("yes")) Glob.disableLedBreak = true; else Glob.disableLedBreak = false;

        graphText = mySharedPreferences.getString("Disable nonactive labels", "no");
        preferencesEditor.putString("Disable nonactive labels", graphText);
        if (graphText.equals("yes")) Glob.disableNonactiveLabels = true; else Glob.disableNonactiveLabels = false;

        graphText = mySharedPreferences.getString("Tmax divider", "1");
        preferencesEditor.putString("Tmax divider", graphText);
        Glob.tmaxDivider = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Don't reset simulation settings", "no");
        preferencesEditor.putString("Don't reset simulation settings", graphText);
        if (graphText.equals("yes")) Glob.keepSimSettings = true; else Glob.keepSimSettings = false;

        graphText = mySharedPreferences.getString("Native parameter's scrollbar", "no");
        preferencesEditor.putString("Native parameter's scrollbar", graphText);

        graphText = mySharedPreferences.getString("Apply Theme when opening circuits", "no");
        preferencesEditor.putString("Apply Theme when opening circuits", graphText);

        graphText = mySharedPreferences.getString("Language", "English");
        preferencesEditor.putString("Language", graphText);

        graphText = mySharedPreferences.getString("Current indicators", "Triangle");
        preferencesEditor.putString("Current indicators", graphText);
        // Only "Arrow", "Rectangle" and "Triangle 2" get styles 1 to 3. The default "Triangle" and
        // any unrecognised text fall to style 0.
        if (graphText.equals("Arrow")) Glob.currentIndicatorStyle = 1;
        else if (graphText.equals("Rectangle")) Glob.currentIndicatorStyle = 2;
        else if (graphText.equals("Triangle 2")) Glob.currentIndicatorStyle = 3;
        else Glob.currentIndicatorStyle = 0;

        graphText = mySharedPreferences.getString("Preserve voltages", "no");
        preferencesEditor.putString("Preserve voltages", graphText);
        if (graphText.equals("yes")) Glob.preserveVoltages = true; else Glob.preserveVoltages = false;

        graphText = mySharedPreferences.getString("Wire color", "#ff555555");
        preferencesEditor.putString("Wire color", graphText);
        Glob.wireColor = Glob.parseColorSafe(graphText);

        graphText = mySharedPreferences.getString("Activate wire color", "no");
        preferencesEditor.putString("Activate wire color", graphText);
        if (graphText.equals("yes")) Glob.activateWireColor = true; else Glob.activateWireColor = false;

        graphText = mySharedPreferences.getString("Symbol color", "#ff555555");
        preferencesEditor.putString("Symbol color", graphText);
        Glob.symbolColor = Glob.parseColorSafe(graphText);

        graphText = mySharedPreferences.getString("Activate symbol color", "no");
        preferencesEditor.putString("Activate symbol color", graphText);
        if (graphText.equals("yes")) Glob.activateSymbolColor = true; else Glob.activateSymbolColor = false;

        graphText = mySharedPreferences.getString("Plot color 1", "#ff008000");
        preferencesEditor.putString("Plot color 1", graphText);
        if (Glob.plotColors != null && Glob.plotColors.length == 21)
        {
            Glob.plotColors[1] = graphText;
        }

        graphText = mySharedPreferences.getString("Plot color 2", "#ffff0000");
        preferencesEditor.putString("Plot color 2", graphText);
        if (Glob.plotColors != null && Glob.plotColors.length == 21)
        {
            Glob.plotColors[2] = graphText;
        }

        graphText = mySharedPreferences.getString("Plot color 3", "#ff0000ff");
        preferencesEditor.putString("Plot color 3", graphText);
        if (Glob.plotColors != null && Glob.plotColors.length == 21)
        {
            Glob.plotColors[3] = graphText;
        }

        graphText = mySharedPreferences.getString("Plot color 4", "#ff8b4513");
        preferencesEditor.putString("Plot color 4", graphText);
        if (Glob.plotColors != null && Glob.plotColors.length == 21)
        {
            Glob.plotColors[4] = graphText;
        }

        graphText = mySharedPreferences.getString("Plot color 5", "#ff800080");
        preferencesEditor.putString("Plot color 5", graphText);
        if (Glob.plotColors != null && Glob.plotColors.length == 21)
        {
            Glob.plotColors[5] = graphText;
        }

        graphText = mySharedPreferences.getString("Node color", "#ff555555");
        preferencesEditor.putString("Node color", graphText);
        Glob.nodeColor = Glob.parseColorSafe(graphText);

        graphText = mySharedPreferences.getString("Activate node color", "no");
        preferencesEditor.putString("Activate node color", graphText);
        if (graphText.equals("yes")) Glob.activateNodeColor = true; else Glob.activateNodeColor = false;

        graphText = mySharedPreferences.getString("Integration method", "Trap");
        preferencesEditor.putString("Integration method", graphText);
        // The integration method is stored as the raw string, default "Trap", with no check
        // against known values.
        Glob.integrationMethod = graphText;

        graphText = mySharedPreferences.getString("Fill elements", "no");
        preferencesEditor.putString("Fill elements", graphText);
        if (graphText.equals("yes")) Glob.fillElements = true; else Glob.fillElements = false;

        graphText = mySharedPreferences.getString("Element color", "#ffe5ffff");
        preferencesEditor.putString("Element color", graphText);
        Glob.elementColor = Glob.parseColorSafe(graphText);

        graphText = mySharedPreferences.getString("Hide indicators", "no");
        preferencesEditor.putString("Hide indicators", graphText);
        if (graphText.equals("yes")) Glob.hideIndicators = true; else Glob.hideIndicators = false;

        graphText = mySharedPreferences.getString("Constant speed", "yes");
        preferencesEditor.putString("Constant speed", graphText);
        if (graphText.equals("yes")) Glob.constantSpeed = true; else Glob.constantSpeed = false;

        graphText = mySharedPreferences.getString("Custom logic IC effects", "yes");
        preferencesEditor.putString("Custom logic IC effects", graphText);
        if (graphText.equals("yes")) Glob.customLogicIcEffects = true; else Glob.customLogicIcEffects = false;

        graphText = mySharedPreferences.getString("Use ngspice", "yes");
        preferencesEditor.putString("Use ngspice", graphText);
        if (graphText.equals("yes")) Glob.useNgspice = true; else Glob.useNgspice = false;

        graphText = mySharedPreferences.getString("Activate rshunt", "yes");
        preferencesEditor.putString("Activate rshunt", graphText);
        if (graphText.equals("yes")) Glob.activateRshunt = true; else Glob.activateRshunt = false;
        graphText = mySharedPreferences.getString("Activate rseries", "no");
        preferencesEditor.putString("Activate rseries", graphText);
        if (graphText.equals("yes")) Glob.activateRseries = true; else Glob.activateRseries = false;

        graphText = mySharedPreferences.getString("rshunt", "10E9");
        preferencesEditor.putString("rshunt", graphText);
        Glob.rshunt = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("rseries", "100E-6");
        preferencesEditor.putString("rseries", graphText);
        Glob.rseries = Glob.parseFloatSafe(graphText);

        graphText = mySharedPreferences.getString("Hide LED indicators", "no");
        preferencesEditor.putString("Hide LED indicators", graphText);
        if (graphText.equals("yes")) Glob.hideLedIndicators = true; else Glob.hideLedIndicators = false;

        graphText = mySharedPreferences.getString("Disable labels in Restricted mode", "no");
        preferencesEditor.putString("Disable labels in Restricted mode", graphText);
        if (graphText.equals("yes")) Glob.disableLabelsRestricted = true; else Glob.disableLabelsRestricted = false;

        // Preferences stored back with their defaults, without a matching setting
        preferencesEditor.putString("Electric wires max finished level", mySharedPreferences.getString("Electric wires max finished level", "0"));
        preferencesEditor.putString("Rotating resistors max finished level", mySharedPreferences.getString("Rotating resistors max finished level", "0"));
        preferencesEditor.putString("Semiconductor diodes max finished level", mySharedPreferences.getString("Semiconductor diodes max finished level", "0"));
        preferencesEditor.putString("Logic gates max finished level", mySharedPreferences.getString("Logic gates max finished level", "0"));

        // Like the finished levels above, gold levels are kept as strings starting at "0", so code
        // reading them gets text and has to parse it.
        preferencesEditor.putString("Electric wires gold level", mySharedPreferences.getString("Electric wires gold level", "0"));
        preferencesEditor.putString("Rotating resistors gold level", mySharedPreferences.getString("Rotating resistors gold level", "0"));
        preferencesEditor.putString("Semiconductor diodes gold level", mySharedPreferences.getString("Semiconductor diodes gold level", "0"));
        preferencesEditor.putString("Logic gates gold level", mySharedPreferences.getString("Logic gates gold level", "0"));

        preferencesEditor.putString("Sounds", mySharedPreferences.getString("Sounds", "yes"));
        preferencesEditor.putString("Reset consent and restart", mySharedPreferences.getString("Reset consent and restart", "no"));

        graphText = mySharedPreferences.getString("Lighter background", "no");
        preferencesEditor.putString("Lighter background", graphText);
        // The "Lighter background" setting is what sets isEditMode; only "yes" turns it on.
        if (graphText.equals("yes")) isEditMode = true; else isEditMode = false;

        preferencesEditor.putString("Rewarded already played", mySharedPreferences.getString("Rewarded already played", "no"));

        preferencesEditor.putString("Remove ads paid", mySharedPreferences.getString("Remove ads paid", "no"));
        preferencesEditor.putString("400 coins paid", mySharedPreferences.getString("400 coins paid", "no"));
        preferencesEditor.putString("1600 coins paid", mySharedPreferences.getString("1600 coins paid", "no"));
        // Prices default to an empty string rather than a number, so code reading them has to cope
        // with an empty value.
        preferencesEditor.putString("Remove ads price", mySharedPreferences.getString("Remove ads price", ""));
        preferencesEditor.putString("400 coins price", mySharedPreferences.getString("400 coins price", ""));
        preferencesEditor.putString("1600 coins price", mySharedPreferences.getString("1600 coins price", ""));

        // commit() writes synchronously, so every key above is stored once initSettings returns.
        // The Glob fields were already set from the values read, so they do not depend on the
        // commit succeeding.
        preferencesEditor.commit();
    }
}
