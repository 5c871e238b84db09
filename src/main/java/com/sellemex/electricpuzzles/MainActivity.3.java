package com.sellemex.electricpuzzles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Toast;

import c.j.a.e_2;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.internal.ads.zzzd;
import com.google.android.gms.internal.play_billing.zza;
import com.google.firebase.analytics.FirebaseAnalytics;

import d.a.a.a.c_2;
import d.a.a.a.d_2;
import d.a.a.a.g_2;
import d.a.a.a.h_2;
import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.ComponentView;
import app.circuit.Glob;
import app.circuit.PurchaseListener;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends e_2 {

    /**
     * Set true when loading fails with error 2, and false when an ad closes.
     */
    public boolean adLoaded = false;
    /**
     * onBackPressed treats "Page1" as the top page and an empty previousPage as having no history.
     */
    public String currentPage = "";
    public String previousPage = "";

    // Activity variable declarations
    public String primaryColor;
    public String endColor;
    public int backgroundColor;
    public FirebaseAnalytics analytics;

    public c_2 billingClient;

    public SharedPreferences preferences;

    public int canvasWidth = 400;

    // Global UI variable declarations
    public LinearLayout bottomLayout;
    public LinearLayout buttonLayout;
    public LinearLayout bottomBar;
    public LinearLayout buttonRow;

    public LinearLayout categoryPanelTop;
    public LinearLayout categoryPanelMiddle;
    public LinearLayout categoryPanelBottom;
    public LinearLayout categoryMenu;
    public LinearLayout scrollViewLayout;

    public LinearLayout canvasSidebar;
    public LinearLayout canvasToolbarLeft;
    public LinearLayout shopPage;
    public LinearLayout settingsPage;

    public LinearLayout aboutOverlay;

    public LinearLayout helpPageHeader;
    public LinearLayout gridPanel;
    public LinearLayout helpOverlay;

    public LinearLayout infoPageHeader;
    public LinearLayout infoPageBody;

    public LinearLayout startPage;
    public LinearLayout libraryPage;
    public LinearLayout examplesPage;
    public LinearLayout statusBar;

    public HorizontalScrollView scrollView;

    public View verticalSeparator;
    public View bottomBorderView;
    public Paint paint;

    public ImageButton backButton;

    public RelativeLayout rootLayout;
    public FrameLayout canvasFrame;
    public FrameLayout leftFrame;
    public FrameLayout rightFrame;
    public RelativeLayout canvasOverlay;

    public boolean useTestAds = false;

    public InterstitialAd interstitialAd;

    public class ImageGridAdapter extends BaseAdapter {

        public Context mContext;
        public int[] mThumbIds;

        public ImageGridAdapter(Context c, int[] tIds) {
            mContext = c;
            mThumbIds = tIds;
        }

        @Override
        public int getCount() {
            return mThumbIds.length;
        }

        @Override
        public Object getItem(int p) {
            return p;
        }

        @Override
        public long getItemId(int p) {
            // Every item reports id 0, and getItem returns the position itself, so callers must
            // work with positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;
            // Layout params are set only on newly created views. A recycled convertView keeps the
            // size it got when it was first built.
            if (convertView == null) {
                imageView = new ImageView(mContext);

                float gridWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                // Eight square cells fit across the screen width, rounded down; a 1080 px wide
                // screen gives 135 px cells.
                float columnWidth = (float) Math.floor(gridWidth / 8);

                imageView.setLayoutParams(new AbsListView.LayoutParams((int) columnWidth, (int) columnWidth));
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mThumbIds[position]);

            return imageView;
        }
    }

    public void menuSimulation(View view) {
        // Taps are ignored unless the circuit is idle.
        if (Glob.circuit.mode != CircuitManager.PageState.PAGE_IDLE)
            return;

        if (Glob.appMode.equals("Book")) {
            // A book circuit can only be simulated when it contains a ground
            boolean hasGround = false;
            for (CircuitElement circuitElement : Glob.circuit.circuitElements) {
                if (circuitElement.getType().equals("Gnd")) {
                    hasGround = true;
                    break;
                }
            }
            if (!hasGround) {
                Toast.makeText(this, getResources().getString(R.string.Nothing_to_simulate), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // With the simulation on and requested, startSimulation takes its reset branch. With it on
        // but not requested, it is toggled. In every other case the menu is shown.
        if (Glob.simulationRequested && Glob.simulationOn) {
            startSimulation();
        } else if (!Glob.simulationRequested && Glob.simulationOn) {
            toggleSimulation();
        } else {
            showSimulationMenu(view);
        }
    }

    /**
     * Only the layouts listed here are hidden. Call this before showing a page so two pages are
     * never visible together.
     */
    public void hideAllPages() {
        canvasOverlay.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        categoryPanelTop.setVisibility(View.GONE);
        categoryPanelMiddle.setVisibility(View.GONE);
        categoryPanelBottom.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        scrollViewLayout.setVisibility(View.GONE);
        canvasSidebar.setVisibility(View.GONE);
        canvasToolbarLeft.setVisibility(View.GONE);
        shopPage.setVisibility(View.GONE);
        settingsPage.setVisibility(View.GONE);
        aboutOverlay.setVisibility(View.GONE);
        helpPageHeader.setVisibility(View.GONE);
        gridPanel.setVisibility(View.GONE);
        helpOverlay.setVisibility(View.GONE);
        infoPageHeader.setVisibility(View.GONE);
        infoPageBody.setVisibility(View.GONE);
        startPage.setVisibility(View.GONE);
        libraryPage.setVisibility(View.GONE);
        examplesPage.setVisibility(View.GONE);
    }

    public void collapseSeparators() {
        // Both views must sit in a FrameLayout, or these casts throw ClassCastException.
        FrameLayout.LayoutParams separatorParams = (FrameLayout.LayoutParams) verticalSeparator.getLayoutParams();
        separatorParams.width = 0;
        verticalSeparator.setLayoutParams(separatorParams);
        FrameLayout.LayoutParams borderParams = (FrameLayout.LayoutParams) bottomBorderView.getLayoutParams();
        borderParams.height = 0;
        bottomBorderView.setLayoutParams(borderParams);
    }

    @Override
    public void onBackPressed() {
        // Back from Page2 or Canvas goes to the start page. Back from Shop, Settings or Help goes
        // to Page1. Back from anything else goes to previousPage. On Page1, a null page or an
        // empty previousPage, the exit dialog is shown.
        if (currentPage != null && !currentPage.equals("Page1")) {
            if (previousPage != null && !previousPage.equals("")) {
                if (currentPage.equals("Page2") || currentPage.equals("Canvas")) {
                    hideAllPages();
                    showStartPage();
                    return;
                }
                if (currentPage.equals("Shop") || currentPage.equals("Settings") || currentPage.equals("Help")) {
                    hideAllPages();
                    showPage("Page1");
                    return;
                }
                hideAllPages();
                showPage(previousPage);
                return;
            }
        }

        // On the first page, ask before closing the app
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.Closing_the_App))
                .setMessage(getResources().getString(R.string.Are_you_sure_you_want_to_exit))
                .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The timer is stopped before the app closes.
                        MainActivity.this.stopTimer();
                        c.f.d.a.a(MainActivity.this);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefEditor = preferences.edit();
        // Writes the theme back with its own value, defaulting to "Dark", so the key exists after
        // the first launch.
        prefEditor.putString("App theme", preferences.getString("App theme", "Dark"));
        prefEditor.commit();

        primaryColor = "#00000000";
        endColor = "#ff00ccff";
        backgroundColor = Color.argb(255, 30, 30, 30);
        setTheme(R.style.DarkTheme);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Glob.gridColor);

        analytics = FirebaseAnalytics.getInstance(this);

        // Assets are copied only on a fresh start. A recreated activity skips the copying and
        // restores the circuit instead.
        if (savedInstanceState == null) {
            initSettings();

            copyFileFromAssets2(getFilesDir(), "SWITCHEDHIGH", "SWITCHEDHIGH");
            copyFileFromAssets2(getFilesDir(), "SWITCHEDLOW", "SWITCHEDLOW");

            // Create Picture files
            String[] fileNames = null;
            try {
                fileNames = getAssets().list("Pictures");
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException at writing Pictures files in onCreate()");
                // A failed listing leaves the folder null, so only that folder is skipped and the
                // remaining folders are still copied.
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    // Each file keeps its asset name in the target directory.
                    copyFileFromAssets2(Glob.picturesDir, fileNames[i], "Pictures/" + fileNames[i]);
                }
            }

            // Create Electric Wires files
            try {
                fileNames = getAssets().list("ElectricWires");
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException at writing ElectricWires files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets2(Glob.electricWiresDir, fileNames[i], "ElectricWires/" + fileNames[i]);
                }
            }

            // Create RotatingResistors files
            try {
                fileNames = getAssets().list("RotatingResistors");
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException at writing RotatingResistors files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets2(Glob.rotatingResistorsDir, fileNames[i], "RotatingResistors/" + fileNames[i]);
                }
            }

            // Create LogicGates files
            try {
                fileNames = getAssets().list("LogicGates");
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException at writing LogicGates files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets2(Glob.logicGatesDir, fileNames[i], "LogicGates/" + fileNames[i]);
                }
            }

            // Create SemiconductorDiodes files
            try {
                fileNames = getAssets().list("SemiconductorDiodes");
            } catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException at writing SemiconductorDiodes files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets2(Glob.semiconductorDiodesDir, fileNames[i], "SemiconductorDiodes/" + fileNames[i]);
                }
            }

            SharedPreferences themePreferences = PreferenceManager.getDefaultSharedPreferences(this);
            themePreferences.edit().putString("Theme", themePreferences.getString("Theme", "Black"));

            initStorage();
        } else {  // Get UI status from shared preferences
            // This is a repopulation of an activity that had been destroyed, after a rotation for example.

            String newFileName;
            String newMessage;
            int undoreturned;
            int undosaved;

            // Remember the user interface. Reset the data at first
            if (Glob.circuit != null) {
                newFileName = Glob.circuit.getFileName();
                newMessage = Glob.circuit.textBuffer.toString();
                undoreturned = Glob.circuit.currentSlot;
                undosaved = Glob.circuit.gridHeight;

                // The replacement manager is constructed with this new activity and starts in the
                // idle page state.
                Glob.circuit = new CircuitManager(this);
                Glob.circuit.mode = CircuitManager.PageState.PAGE_IDLE;
            } else {
                // Reset settings
                initSettings();

                // Retrieve message
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                newFileName = sharedPreferences.getString("FILENAME", "Untitled");
                undoreturned = sharedPreferences.getInt("UNDO_RETURNED", 0);
                undosaved = sharedPreferences.getInt("UNDO_LASTSAVED", 0);
                Glob.lastUndoRedoFile = sharedPreferences.getString("LAST_UNDOREDOFILE", "");

                // Set directories
                initStorage();
                newMessage = sharedPreferences.getString("DIRECTORY", Glob.defaultDirectory.toString());
            }

            if (Glob.appMode.equals("Normal") || Glob.appMode.equals("Restricted"))
                Glob.circuit.loadFile(Glob.circuitDir.toString(), "/" + Glob.lastUndoRedoFile, false, true);
            else
                Glob.circuit.loadFile(Glob.circuitDir.toString(), "/" + Glob.lastUndoRedoFile, true, true);

            // Restore old data
            Glob.circuit.gridHeight = undosaved;
            Glob.circuit.currentSlot = undoreturned;
            Glob.circuit.setFileName(newFileName);
            Glob.circuit.setMessage(newMessage);
            Glob.circuit.setCircuitName(newFileName);

            if (Glob.appMode.equals("Normal") || Glob.appMode.equals("Restricted"))
                Glob.circuit.loadCircuit(newFileName, false);
            else
                Glob.circuit.loadCircuit(newFileName, true);

            if (Glob.appMode.equals("Calc")) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }

        getActionBar().hide();
        buildUi();
        Glob.uiReady = true;

        setContentView(rootLayout);

        // Ads get initialized
        adLoaded = false;

        zzzd.c().a(this, null, null);

        interstitialAd = new InterstitialAd(this);

        if (useTestAds) {
            interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        } else {
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        // The listener is attached before the first loadAd, so the first request's failure is
        // reported too.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // 2: network error
                if (errorCode == 2)
                    adLoaded = true;
            }

            @Override
            public void onAdClosed() {
                adLoaded = false;
                loadAd();
                toggleSimulation();
            }
        });

        loadAd();
        loadRewardedAd();

        PurchaseListener purchaseListener = new PurchaseListener(this);

        billingClient = new d_2(true, this, purchaseListener);

        billingClient.a(new d.a.a.a.e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.a == 0) {
                    List<h_2> purchases = MainActivity.this.billingClient.a("inapp").a;

                    handlePurchases2(purchases, false, true);
                }
            }

            @Override
            public void a() {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        c_2 client = billingClient;
        if (client != null) {
            // End the billing connection
            d_2 clientImpl = (d_2) client;
            try {
                clientImpl.d_5.a();
                if (clientImpl.h != null) {
                    clientImpl.h.a();
                }
                // Unbinding needs both fields set. h is cleared afterwards, so a second pass does
                // not unbind again.
                if (clientImpl.h != null && clientImpl.g != null) {
                    zza.a("BillingClient", "Unbinding from service.");
                    clientImpl.f.unbindService(clientImpl.h);
                    clientImpl.h = null;
                }
                clientImpl.g = null;
                if (clientImpl.t != null) {
                    clientImpl.t.shutdownNow();
                    clientImpl.t = null;
                }
            } catch (Exception e) {
                zza.b("BillingClient", "There was an exception while ending connection: " + String.valueOf(e));
            } finally {
                // Assigned in finally, so it changes even when a step above throws.
                clientImpl.a = 3;
            }
        }

        // When the activity is finishing, the timer stops and the executor gets at most 60 ms to
        // end. On a recreation only the circuit view is detached. Glob.circuit.layout outlives
        // this activity, and a view can have only one parent.
        if (isFinishing()) {
            stopTimer();
            Glob.scheduleTaskExecutor.shutdownNow();
            try {
                Glob.scheduleTaskExecutor.awaitTermination(60L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Glob.circuit.writeLog("MainActivity", "Exception in stopping scheduleTaskExecutor in onDestroy()");
            }
        } else {
            canvasOverlay.removeView(Glob.circuit.layout);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is consumed with no action. Every other item goes to the superclass.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // commit writes synchronously, so the values are stored before the activity can be killed
        // in the background. onCreate reads them back when Glob.circuit is null.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("FILENAME", Glob.circuit.getFileName());
        editor.putString("DIRECTORY", Glob.circuit.textBuffer.toString());
        editor.putInt("UNDO_RETURNED", Glob.circuit.currentSlot);
        editor.putInt("UNDO_LASTSAVED", Glob.circuit.gridHeight);
        editor.putString("APP_MODE", Glob.appMode);
        editor.putString("LAST_UNDOREDOFILE", Glob.lastUndoRedoFile);
        editor.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (billingClient != null && billingClient.a()) {
            handlePurchases2(billingClient.a("inapp").a, false, false);
        }

        // Up navigation shows only in Calc mode while a resume is pending.
        if (Glob.appMode.equals("Calc") && Glob.pendingResume) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
        }

        if (Glob.menuInvalid) {
            invalidateOptionsMenu();
        }

        if (Glob.viewsInvalid) {
            // Both rows are emptied before updateToolbar so the rebuild does not add duplicate
            // views.
            buttonRow.removeAllViews();
            bottomBar.removeAllViews();
            updateToolbar();

            Glob.viewsInvalid = false;
        }

        // A running simulation is reset before the file is loaded. The flag is cleared only after
        // the load and layout update.
        if (Glob.pendingResume) {
            // This resumes data from the history
            if (Glob.simulationOn) resetSimulation();
            Glob.renderNeeded = false;

            if (Glob.appMode.equals("Book") || Glob.appMode.equals("Calc"))
                Glob.circuit.loadFile(Glob.resumeDirectory, Glob.resumeFileName, true, false);
            else
                Glob.circuit.loadFile(Glob.resumeDirectory, Glob.resumeFileName, false, false);

            Glob.circuit.updateLayout(false, false);

            Glob.pendingResume = false;
        }

        if (Glob.pendingReset) {
            Glob.pendingReset = false;
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app stops a running simulation.
        if (Glob.simulationOn) resetSimulation();
    }

    public final void loadAd() {

        if (!Glob.personalizedAds) {

            Bundle extras = new Bundle();
            // "npa" set to "1" asks AdMob for non-personalized ads.
            extras.putString("npa", "1");

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            interstitialAd.loadAd(request);

        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void runCalculation() {
        if (Glob.circuit.mode != CircuitManager.PageState.PAGE_IDLE)
            return;

        // A null or empty wire list returns here, before any running simulation is reset.
        if (Glob.circuit.wires == null) return;
        if (Glob.circuit.wires.size() == 0) return;

        if (Glob.simulationOn) resetSimulation();

        CircuitManager circuit = Glob.circuit;
        // Every wire is rotated by 90 before resolving, each time this runs.
        for (CircuitElement wire : circuit.wires) {
            wire.rotate(90, true);
        }

        // Repeat until no element needs further processing
        boolean changed;
        do {
            changed = false;
            for (CircuitElement circuitElement : circuit.circuitElements) {
                changed = circuit.resolveElement(circuitElement);
                if (changed) {
                    break;
                }
            }
        } while (changed);

        circuit.calculateCircuit();
        Glob.circuit.advanceSlot();

        // In Restricted mode the simulation is toggled after each calculation.
        if (Glob.appMode.equals("Restricted")) {
            toggleSimulation();
        }
    }

    /**
     * If the simulation is already on, this resets it instead. The layout is updated in both
     * cases.
     */
    public void startSimulation() {

        Glob.pendingStop = false;
        Glob.simulationRequested = true;

        if (!Glob.simulationOn) {

            // The old timer stops before startTimer2, so two timers never run at once.
            stopTimer();

            // Get the simulation instructions from the Main component on the grid
            ComponentView mainComponent = Glob.componentLibrary.getComponent("Main");
            // Plot, sweep and probe settings go back to defaults on every start, so nothing
            // carries over from an earlier run.
            Glob.plotEnabled = false;
            Glob.plotTarget = null;
            Glob.timeStepFixed = false;
            Glob.showWaveform = false;
            Glob.showNodes = false;
            Glob.autoScale = true;
            Glob.autoRange = true;
            Glob.autoOffset = true;
            Glob.autoSave = true;
            Glob.logEnabled = false;
            Glob.timeOffsetActive = false;
            Glob.timeOffset = 0;
            Glob.sweepFlagA = false;
            Glob.sweepFlagB = false;
            Glob.sweepFlagC = false;
            Glob.sweepFlagD = false;
            Glob.sweepFlagE = false;
            Glob.sweepFlagF = false;

            // Change flags are cleared on all elements before the run begins.
            for (CircuitElement circuitElement : Glob.circuit.circuitElements) { // Loop through all Components
                circuitElement.hasChanges = false;
            }

            // With tail "no", the run starts from the origin value. Otherwise a positive maximum
            // time step moves the start to 0 and sets an offset of twice that step; for example
            // 0.5 gives timeOffset 1.0. A step of zero or less falls back to the origin value with
            // no offset.
            if (mainComponent.tail.toString().equals("no")) {
                Glob.startValue = Glob.parseFloatSafe(mainComponent.origin.toString());
            } else {

                float maxDelay = Glob.circuit.getMaxTimeStep();

                if (maxDelay > 0) {
                    Glob.startValue = 0;
                    Glob.timeOffset = 2 * maxDelay;
                    Glob.timeOffsetActive = true;
                } else {
                    Glob.startValue = Glob.parseFloatSafe(mainComponent.origin.toString());
                    Glob.timeOffset = 0;
                    Glob.timeOffsetActive = false;
                }
            }

            Glob.startStep = 1;
            Glob.endStep = 1;
            Glob.probeA = null;
            Glob.probeB = null;
            Glob.probeC = null;
            Glob.probeD = null;
            // uiReady stays false while the simulation runs. onCreate sets it true after buildUi.
            Glob.uiReady = false;
            Glob.simulationOn = true;
            startTimer2();
            // The pause icon is shown only in Normal mode, and only once the back button exists.
            if (Glob.appMode.equals("Normal") && backButton != null) {
                backButton.setImageResource(R.drawable.ic_media_pause_black);
            }

        } else {
            resetSimulation();
        }

        Glob.circuit.updateLayout(true, true);
    }
}
