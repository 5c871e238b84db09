/*
 * Runs the puzzle game's only activity. It builds every page's views in code, switches between
 * pages by changing visibility, pans and zooms the circuit board by touch, drives the simulation
 * timer and decides whether a level is solved, and handles ads, consent and in-app purchases.
 * State is shared through static AppState fields and through the default SharedPreferences, which
 * hold level progress, gold per category, purchase flags and prices as strings. onCreate calls
 * initSettings, which creates AppState.circuitManager and the scheduler, before buildUi, because
 * buildUi needs that manager to exist. A page change calls hideAllPanels and then showPage or
 * updatePageVisibility; these set currentPage and previousPage, which onBackPressed and the Info
 * page read.
 */
package com.sellemex.electricpuzzles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.inmobi.sdk.InMobiSdk;
import com.vungle.warren.Vungle;

import app.circuit.AppState;
import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.CircuitPart;
import app.circuit.ConsentListener;
import app.circuit.GridPoint;
import app.circuit.HideAnimatorListener;
import app.circuit.PartType;
import app.circuit.PurchaseListener;
import app.circuit.RewardedCallback;
import app.circuit.VisibleAnimatorListener;
import app.util.Security;
import app.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the main screen's views and ad objects. initSettings prepares the global state the rest of
 * the app reads through AppState.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Title of the level page header. showPage("Page2") and updatePageVisibility write the raw
	 * currentCategory string into it.
	 */
	public TextView titleText;
	/**
	 * The Run/Stop button in the bottom toolbar. It stays null until updateToolbar builds the
	 * toolbar in Normal mode. toggleSimulation, resetSimulation and the timer's UI callback switch
	 * its icon between pause and play, and each of them checks for null first.
	 */
	public ImageButton runStopButton;
	/**
	 * Middle frame of the root layout. It holds every page body, the canvas overlay and both
	 * scroll handles. Its size changes start circuit layout updates, and layoutPanes gives it a
	 * fixed size.
	 */
	public FrameLayout canvasFrame;
	/**
	 * Top frame, pinned to the top of the root layout. Each page adds its header here, and
	 * layoutPanes sets its height.
	 */
	public FrameLayout topFrame;
	/**
	 * Bottom frame, pinned to the bottom of the root layout. Each page adds its navigation bar
	 * here.
	 */
	public FrameLayout bottomFrame;
	/**
	 * Set by the overlay's touch handler while a pinch is scaling. The next MOVE or POINTER_UP
	 * then only takes the finger position again and clears this flag, so the board does not jump.
	 */
	public boolean resyncAfterScale = false;
	/**
	 * Set false in onCreate and when the interstitial closes. Set true when the interstitial
	 * reports load error code 2.
	 */
	public boolean adLoaded = false;
	/**
	 * Gets every touch event on the overlay before the pan logic runs, and reports pinches to
	 * ScaleListener.
	 */
	public ScaleGestureDetector scaleDetector;
	/**
	 * Id of the finger that pans the board, or INVALID_POINTER_ID (-1) when no finger is tracked.
	 * It is set on DOWN, handed to the other finger on POINTER_UP, and cleared on UP and CANCEL.
	 */
	public int activePointerId = INVALID_POINTER_ID;

	public LinearLayout bottomLayout;
	public LinearLayout categoryMenu;
	public LinearLayout buttonLayout;
	public HorizontalScrollView scrollView;

	public LinearLayout settingsPageBody;
	public LinearLayout settingsPageHeader;
	public LinearLayout settingsPageBar;
	public LinearLayout shopPageBody;
	public LinearLayout shopPageHeader;
	public LinearLayout shopPageBar;
	public LinearLayout helpPageHeader;
	public LinearLayout infoPageHeader;
	public LinearLayout helpPageBar;
	public LinearLayout infoPageBar;
	public RelativeLayout canvasOverlay;
	public LinearLayout canvasPageHeader;
	public LinearLayout canvasPageBar;
	public LinearLayout coinsInfoLayout;
	public LinearLayout wiresHelpRow;
	public LinearLayout resistorsHelpRow;
	public LinearLayout logicHelpRow;
	public LinearLayout diodesHelpRow;
	public RelativeLayout rootLayout;
	public LinearLayout infoPageBody;
	public LinearLayout helpPageBody;
	public LinearLayout buttonRow;
	public LinearLayout levelPageBody;
	public LinearLayout levelPageHeader;
	public LinearLayout levelPageBar;
	public HorizontalScrollView bottomScroll;
	public LinearLayout bottomBar;

	/**
	 * Row adapter of the Page1 campaign list. It is refreshed after a gold award or a purchase,
	 * because rows show progress and the diode lock.
	 */
	public ChapterListAdapter chapterAdapter;
	/**
	 * Adapter of the level grid for currentCategory. It must be notified whenever currentCategory
	 * changes, because its count and cell colors depend on that category.
	 */
	public LevelGridAdapter levelAdapter;
	/**
	 * Adapter of the settings list. Each label is also the preference key it reads.
	 */
	public SettingsListAdapter settingsAdapter;
	/**
	 * Adapter of the shop rows. It is notified after prices or purchase flags are stored.
	 */
	public ShopGridAdapter itemAdapter;

	/**
	 * Consent form built and loaded by showConsentForm when the consent status is UNKNOWN.
	 */
	public ConsentForm consentForm;
	
	/**
	 * Interstitial ad created in onCreate and shown after a "Next level" tap when ads are not
	 * removed. When it closes, a new one is loaded.
	 */
	public InterstitialAd interstitialAd;
	/**
	 * Rewarded ad. Each loadRewardedAd call replaces it, and RewardedAdDialog shows it once it
	 * reports isLoaded.
	 */
	public RewardedAd rewardedAd;
	/**
	 * Fill paint in AppState.gridColor, set up in onCreate. Both scroll handles draw their
	 * rectangle with it.
	 */
	public Paint paint;
	public TextView actionText;
	public View horizontalScrollHandle;
	public View verticalScrollHandle;
	/**
	 * Last x of the active pointer in overlay pixels. ACTION_MOVE subtracts it from the new x to
	 * get the finger's movement.
	 */
	public int lastTouchX;
	/**
	 * Last y of the active pointer in overlay pixels, used the same way as lastTouchX.
	 */
	public int lastTouchY;
	public TextView levelLabel;
	public TextView coinCountText;
	public TextView coinsText;
	/**
	 * Name of the shown page: "Page1", "Page2", "Settings", "Help", "Info", "Shop" or "Canvas". It
	 * stays empty until buildUi sets it to "Page1".
	 */
	public String currentPage = "";
	/**
	 * Page shown before currentPage. showPage records it. The Info page's back button and
	 * onBackPressed use it to return to the canvas or the level list.
	 */
	public String previousPage = "";
	public boolean isZoomed = false;
	public boolean isDragging = false;
	/**
	 * Active campaign. Its text is shown in the headers and also begins the preference keys, as in
	 * "Rotating resistors gold level". Every category test compares it with the four fields below.
	 */
	public String currentCategory = "Electric wires";
	public String defaultCategory = "Electric wires";
	public String resistorCategory = "Rotating resistors";
	public String diodeCategory = "Semiconductor diodes";
	public String logicCategory = "Logic gates";
	/**
	 * Mirrors the stored "Lighter background" setting. initSettings, onCreate on recreation and
	 * the settings list keep them equal.
	 */
	public boolean lighterBackground = false;
	/**
	 * Default SharedPreferences, taken first thing in onCreate. updateToolbar and the timer
	 * callback read through it.
	 */
	public SharedPreferences preferences;
	public FirebaseAnalytics analytics;
	/**
	 * Level last opened in the wires campaign. openLevel writes it, and the restart, hint and
	 * "Next level" actions start from it.
	 */
	public int electricWiresLevel = 1;
	/**
	 * Last opened level of the resistor campaign, kept like electricWiresLevel.
	 */
	public int resistorLevel = 1;
	/**
	 * Last opened level of the diode campaign, kept like electricWiresLevel.
	 */
	public int diodeLevel = 1;
	/**
	 * Last opened level of the logic campaign, kept like electricWiresLevel.
	 */
	public int logicLevel = 1;
	public String primaryColor;
	public String endColor;
	public int backgroundColor;
	/**
	 * Number of levels in a campaign. This is the level grid's cell count, the denominator on the
	 * chapter row, and the limit below which a solved level gets the "Next level" prompt. The
	 * three fields below do the same for the other campaigns.
	 */
	public int wiresLevelCount = 40;
	public int resistorLevelCount = 40;
	public int diodeLevelCount = 40;
	public int logicLevelCount = 40;
	/**
	 * Gold total shown after the slash on the chapter rows, as in "120/400". The three fields
	 * below do the same for the other campaigns.
	 */
	public int wiresGoldTotal = 400;
	public int resistorGoldTotal = 400;
	public int diodeGoldTotal = 400;
	public int logicGoldTotal = 400;
	/**
	 * Grid column under the finger, recomputed on every overlay touch event.
	 */
	public int cellColumn;

	/**
	 * Chooses the ad unit ids in loadAd setup and in loadRewardedAd. initSettings resets it to
	 * false.
	 */
	public boolean useTestAds = false;
	/**
	 * When true, the "Next level" tap shows no ads even if "Remove ads paid" is "no". initSettings
	 * resets it.
	 */
	public boolean adsRemoved = false;
	/**
	 * When true, every level in the grid can be opened and the diode campaign skips its 1600-coin
	 * check. initSettings resets it.
	 */
	public boolean coinsUnlocked = false;
	/**
	 * When true, copyFileFromAssets copies every asset even if the file exists and the version has
	 * not changed.
	 */
	public boolean forceCopy = false;

	/**
	 * Play Billing client. onCreate creates it and connects, and runAfterBillingCheck replaces it
	 * when it is not ready. onDestroy ends its connection.
	 */
	public BillingClient billingClient;

    // touch event listening:
    private static final int INVALID_POINTER_ID = -1;
    public boolean statusFlag = false;
    public LinearLayout scrollViewLayout;
    public LinearLayout shopPage;
    public LinearLayout settingsPage;

    public LinearLayout startPage;
    public LinearLayout libraryPage;
    public LinearLayout examplesPage;
    public LinearLayout statusBar;

    public View verticalSeparator;
    public FrameLayout leftFrame;
    public LinearLayout panelLayout;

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
    public ImageButton menuButton;
    public FrameLayout rootFrame;
    public RelativeLayout contentLayout;
    public LinearLayout paletteLayout;
    public HorizontalScrollView paletteScrollView;
	public LinearLayout sectionLayout;
	public LinearLayout groupLayout;
	public LinearLayout rowLayout;
	public LinearLayout blockLayout;

	public HorizontalScrollView horizontalScrollView;

	// Set once the finished simulation has been evaluated
	public boolean resultChecked = false;
	/**
	 * Set true by the timer's UI callback when all bulbs of a level are lit.
	 */
	public boolean levelSolved = false;
    public View contentView;

    public RelativeLayout mainLayout;
    public FrameLayout circuitFrame;
    public RelativeLayout levelLayout;
    public LinearLayout menuBar;
    public HorizontalScrollView toolScroll;
    public FrameLayout drawerFrame;
    public FrameLayout overlayFrame;

    public LinearLayout levelButtons;
    public String currentFileName = "";

    /**
     * Suffix added to an item label to form its purchase flag key. For example "400 coins" +
     * PREF_PAID gives "400 coins paid", the key savePurchaseState writes.
     */
    private static final String PREF_PAID = " paid";
    /**
     * Suffix for the price key. For example "Remove ads" + PREF_PRICE gives "Remove ads price",
     * the key the Shop query stores.
     */
    private static final String PREF_PRICE = " price";
    public LinearLayout toolbarTop;
    public int toolbarHeight;
	public LinearLayout headerBar;
	public ShopGridAdapter shopAdapter;
	public int currentIndex;

	@Override
	public void attachBaseContext(Context base) {
		// Every resource lookup in this activity goes through the context returned by
		// AppState.applyLanguage, because the wrapping happens before the base context is
		// attached.
		super.attachBaseContext(AppState.applyLanguage(base));
	}

	/**
	 * When the client is ready, the purchase starts at once. Otherwise billingClient is replaced
	 * by a new client with a fresh PurchaseListener, and the purchase waits for setup to finish.
	 */
	public void runAfterBillingCheck(final String sku) {
		if (billingClient != null && billingClient.isReady()) {
			purchaseItem(sku);
		} else {
			// Connect the billing client first, then start the purchase
			final PurchaseListener purchaseListener = new PurchaseListener(this);
			billingClient = BillingClient.newBuilder(this).setListener(purchaseListener).enablePendingPurchases().build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override public void onBillingSetupFinished(BillingResult result) {
					// Response code 0 is BillingResponseCode.OK. Any other code shows the debug
					// message and does not retry.
					if (result.getResponseCode() == 0) {
						runPendingAction(MainActivity.this, sku);
					} else {
						Toast.makeText(MainActivity.this,
							getResources().getString(R.string.Error) + ": " + result.getDebugMessage(),
							Toast.LENGTH_SHORT).show();
					}
				}
				// A disconnect is ignored. The next purchase tap finds isReady false and builds a
				// new client.
				@Override public void onBillingServiceDisconnected() { }
			});
		}
	}

	/**
	 * Static bridge used by the setup callback to start purchaseItem on the activity that asked.
	 */
	public static void runPendingAction(MainActivity activity, String sku) {
		activity.purchaseItem(sku);
	}

	/**
	 * The ".elst" extension is added here, so "demo" is saved as "demo.elst" under
	 * AppState.internalDir, while the action bar shows "demo" without it.
	 */
	public void saveCircuit(String givenName) {
		String name = givenName + ".elst";
		File file = new File(AppState.internalDir, name);
		// The manager's names and directory change only after saveFile reports success. A failed
		// save leaves it on the previous file and shows a toast with the attempted name.
		if (AppState.circuitManager.saveFile(file, false)) {
			AppState.circuitManager.setCircuitName(name);
			AppState.circuitManager.setFileName(name);
			AppState.circuitManager.setDirectory(AppState.internalDir.toString());
			AppState.circuitManager.activity.getActionBar().setTitle(givenName);
		} else {
			Toast.makeText(this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file) + " %s", name), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each branch only makes its page's body, header and bar visible and brings them to the front,
	 * so callers run hideAllPanels first. Any name that is not matched, including null and
	 * "Canvas", opens the canvas page.
	 */
	public void showPage(String pageName) {
		if (pageName != null && pageName.equals("Page1")) {
			// previousPage takes the page being left before currentPage changes. This is what lets
			// Info return to the page it was opened from.
			previousPage = currentPage;
			categoryMenu.setVisibility(View.VISIBLE);
			categoryMenu.bringToFront();
			buttonLayout.setVisibility(View.VISIBLE);
			buttonLayout.bringToFront();
			bottomLayout.setVisibility(View.VISIBLE);
			bottomLayout.bringToFront();
			currentPage = "Page1";
			// The canvas is 1.2 times the frame width tall, and the rest of the root height is
			// split evenly between the top and bottom frames.
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Page2")) {
			previousPage = currentPage;
			titleText.setText(currentCategory);
			levelPageBody.setVisibility(View.VISIBLE);
			levelPageBody.bringToFront();
			levelPageHeader.setVisibility(View.VISIBLE);
			levelPageHeader.bringToFront();
			levelPageBar.setVisibility(View.VISIBLE);
			levelPageBar.bringToFront();
			currentPage = "Page2";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Settings")) {
			previousPage = currentPage;
			settingsPageBody.setVisibility(View.VISIBLE);
			settingsPageBody.bringToFront();
			settingsPageHeader.setVisibility(View.VISIBLE);
			settingsPageHeader.bringToFront();
			settingsPageBar.setVisibility(View.VISIBLE);
			settingsPageBar.bringToFront();
			currentPage = "Settings";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Help")) {
			previousPage = currentPage;
			helpPageBody.setVisibility(View.VISIBLE);
			helpPageBody.bringToFront();
			helpPageHeader.setVisibility(View.VISIBLE);
			helpPageHeader.bringToFront();
			helpPageBar.setVisibility(View.VISIBLE);
			helpPageBar.bringToFront();
			currentPage = "Help";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Info")) {
			previousPage = currentPage;
			infoPageBody.setVisibility(View.VISIBLE);
			infoPageBody.bringToFront();
			infoPageHeader.setVisibility(View.VISIBLE);
			infoPageHeader.bringToFront();
			infoPageBar.setVisibility(View.VISIBLE);
			infoPageBar.bringToFront();
			currentPage = "Info";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Shop")) {
			// Before the Shop shows, prices for the three items are requested. The answer comes
			// back later, and the page shows any prices stored earlier until then.
			final ArrayList<String> skuList = new ArrayList<>();
			skuList.add("remove_ads");
			skuList.add("400_coins");
			skuList.add("1600_coins");
			final ArrayList<String> finalSkuList = new ArrayList<>(skuList);
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp")
					.setSkusList(finalSkuList).build();
			billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					// Only a code 0 answer with at least one detail is used. Otherwise the prices
					// stored earlier stay as they are.
					if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
						for (SkuDetails skuDetails : skuDetailsList) {
							String sku = skuDetails.getSku();
							String price = skuDetails.getPrice();
							// A price text such as "1.99" is stored as "1.99 + tax". The keys
							// written here are the ones ShopGridAdapter builds with PREF_PRICE.
							price += " + tax";
							SharedPreferences.Editor e = (PreferenceManager.getDefaultSharedPreferences(MainActivity.this)).edit();
							switch (sku) {
								case "remove_ads":
									e.putString("Remove ads price", price);
									e.commit();
									break;
								case "400_coins":
									e.putString("400 coins price", price);
									e.commit();
									break;
								case "1600_coins":
									e.putString("1600 coins price", price);
									e.commit();
									break;
							}
						}
						// Redraws the shop rows once the new prices are stored.
						itemAdapter.notifyDataSetChanged();
					}
				}
			});
			previousPage = currentPage;
			shopPageBody.setVisibility(View.VISIBLE);
			shopPageBody.bringToFront();
			shopPageHeader.setVisibility(View.VISIBLE);
			shopPageHeader.bringToFront();
			shopPageBar.setVisibility(View.VISIBLE);
			shopPageBar.bringToFront();
			currentPage = "Shop";
			layoutPanes(0.5f, 1.2f, 0.5f);
			// Refreshes right away too, so rows show the current purchase flags and any earlier
			// prices while the query is pending.
			itemAdapter.notifyDataSetChanged();
		} else {
			// Canvas branch. The level label becomes "<category> <level>", for example "Rotating
			// resistors 5", and the coin text shows that category's stored gold string without
			// parsing it.
			previousPage = currentPage;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (currentCategory.equals(resistorCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(resistorLevel));
				coinCountText.setText(preferences.getString("Rotating resistors gold level", "0"));
			} else if (currentCategory.equals(logicCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(logicLevel));
				coinCountText.setText(preferences.getString("Logic gates gold level", "0"));
			} else if (currentCategory.equals(diodeCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(diodeLevel));
				coinCountText.setText(preferences.getString("Semiconductor diodes gold level", "0"));
			} else {
				levelLabel.setText(currentCategory + " " + String.valueOf(electricWiresLevel));
				coinCountText.setText(preferences.getString("Electric wires gold level", "0"));
			}
			canvasOverlay.setVisibility(View.VISIBLE);
			canvasOverlay.bringToFront();
			canvasPageHeader.setVisibility(View.VISIBLE);
			canvasPageHeader.bringToFront();
			canvasPageBar.setVisibility(View.VISIBLE);
			canvasPageBar.bringToFront();
			currentPage = "Canvas";
			// Ratio 1.0 makes the canvas square, one frame width tall, and the two bars share the
			// rest.
			layoutPanes(0.5f, 1.0f, 0.5f);
		}
		// Runs after every page change so the circuit layout follows the new frame sizes.
		AppState.circuitManager.updateLayout(false, false);
	}


	/**
	 * Adds the four stored gold strings, each parsed with parseIntSafe, to the purchased and
	 * rewarded bonuses. For example gold 120, 30, 0 and 0 with "400 coins paid" set gives 550. The
	 * diode campaign unlocks at a total of 1600.
	 */
	public int getTotalCoins() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int total = 0;
		total += AppState.parseIntSafe(preferences.getString("Electric wires gold level", "0"));
		total += AppState.parseIntSafe(preferences.getString("Rotating resistors gold level", "0"));
		total += AppState.parseIntSafe(preferences.getString("Logic gates gold level", "0"));
		total += AppState.parseIntSafe(preferences.getString("Semiconductor diodes gold level", "0"));
		if (preferences.getString("Rewarded already played", "no").equals("yes")) {
			total += 1600;
		}
		if (preferences.getString("400 coins paid", "no").equals("yes")) {
			total += 400;
		}
		if (preferences.getString("1600 coins paid", "no").equals("yes")) {
			total += 1600;
		}
		return total;
	}

	/**
	 * Shows a fixed array of drawables as square cells in a navigation grid. A click is identified
	 * by position alone, since every item id is 0.
	 */
	public class ImageGridAdapter extends BaseAdapter {
		public Context context;
		public int[] imageIds;

		public ImageGridAdapter(Context context, int[] imageIds) {
			this.context = context;
			this.imageIds = imageIds;
		}

		@Override
		public int getCount() {
			return imageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				// Each cell is a square one eighth of the screen width. A 1080 px screen gives 135
				// px cells.
				float cellWidth = (float) Math.floor(context.getResources().getDisplayMetrics().widthPixels / 8.0f);
				imageView.setLayoutParams(new AbsListView.LayoutParams((int) cellWidth, (int) cellWidth));
			} else {
				imageView = (ImageView) convertView;
			}
			// A recycled view is reused, and only its image is replaced for the new position.
			imageView.setImageResource(imageIds[position]);
			return imageView;
		}
	}

	/**
	 * Each call creates a new RewardedAd and starts loading it. The load callbacks do nothing, so
	 * RewardedAdDialog checks isLoaded before showing the ad.
	 */
	public void loadRewardedAd() {
		String adUnitId;
		if (useTestAds) {
			adUnitId = "ca-app-pub-3940256099942544/5224354917";
		} else {
			adUnitId = "ca-app-pub-0000000000000000/0000000000";
		}
		rewardedAd = new RewardedAd(this, adUnitId);
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdFailedToLoad(LoadAdError adError) {

			}
			@Override
			public void onRewardedAdLoaded() {

			}
		};
		// AppState.adsPersonalized starts true in initSettings and changes only in the consent
		// callback. Non-personalized requests carry "npa" set to "1" for the AdMob adapter.
		if (!AppState.adsPersonalized) {
			// Request non-personalized ads
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			AdRequest adReq = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			rewardedAd.loadAd(adReq, adLoadCallback);
		} else {
			rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		}
	}

	/**
	 * In Normal mode the tool buttons are appended to bottomBar and the grid is shown; in any
	 * other mode the bar is hidden. Buttons are appended on every call, so onResume clears the
	 * rows before calling this again.
	 */
	public void updateToolbar() {
		preferences.getString("App theme", "Light");
		if (AppState.modeName.equals("Normal")) {
			// The first argument is the case number that addToolbarButton's click switch uses.
			// Here 55 opens SaveFileDialog and 57 runs runCalculation.
			addToolbarButton(55, android.R.drawable.ic_menu_save, "Save As");
			addToolbarButton(57, R.drawable.ic_menu_rotate_black, "Rotate");
			// The Run/Stop icon reflects AppState.simulationRunning when the toolbar is built, and that button
			// is kept in runStopButton.
			if (AppState.simulationRunning) {
				runStopButton = addToolbarButton(62, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
			} else {
				runStopButton = addToolbarButton(62, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
			}
			addToolbarButton(58, R.drawable.ic_menu_delete_black, "Delete");
			addToolbarButton(56, R.drawable.ic_elem_straight, "Custom wire straight");
			addToolbarButton(59, R.drawable.ic_elem_el, "Custom wire el");
			addToolbarButton(60, R.drawable.ic_elem_te, "Custom wire te");
			addToolbarButton(61, R.drawable.ic_elem_bulb_small,  "Custom bulb");
			addToolbarButton(7, R.drawable.ic_elem_vdc_black,  "Custom VDC");
			addToolbarButton(63, R.drawable.ic_elem_res1, "Custom resistor 1");
			addToolbarButton(64, R.drawable.ic_elem_res2,  "Custom resistor 2");
			addToolbarButton(65, R.drawable.ic_elem_res3,  "Custom resistor 3");
			addToolbarButton(66, R.drawable.ic_elem_diode,  "Custom diode");
			addToolbarButton(67, R.drawable.ic_elem_not_black,  "Custom NOT");
			addToolbarButton(68, R.drawable.ic_elem_and_black,  "Custom AND");
			addToolbarButton(69, R.drawable.ic_elem_nand_black,  "Custom NAND");
			addToolbarButton(70, R.drawable.ic_elem_or_black,  "Custom OR");
			addToolbarButton(71, R.drawable.ic_elem_nor_black,  "Custom NOR");
			addToolbarButton(72, R.drawable.ic_elem_wire_100,  "Custom wire 100");
			addToolbarButton(73, R.drawable.ic_elem_wire_200,  "Custom wire 200");
			addToolbarButton(74, R.drawable.ic_elem_switched,  "Switched source");
			addToolbarButton(75, R.drawable.ic_elem_bulb_large,  "Custom bulb large");
			addToolbarButton(76, R.drawable.ic_elem_picture_black,  "Picture");
			// The grid is shown only in Normal mode, together with the tool bar.
			AppState.gridVisible = true;
			bottomBar.setVisibility(View.VISIBLE);
			rootLayout.invalidate();
		} else {
			bottomBar.setVisibility(View.GONE);
			rootLayout.invalidate();
			AppState.gridVisible = false;
		}
		// With no manager yet, only AppState.pendingState is reset. The selection and activity
		// updates wait for a manager.
		CircuitManager manager = AppState.circuitManager;
		if (manager != null) {
			manager.updateSelectionMode();
			if (AppState.modeName.equals("Normal")) {
				AppState.circuitManager.ensureActivity();
			}
			AppState.circuitManager.verifyActivity();
		} else {
			AppState.pendingState = 0;
		}
	}

	/**
	 * Chooses the circuits folder, loads the part library once and builds the Settings element. It
	 * then stores the current version as LastInstalledVersion. onCreate calls it after the asset
	 * copies, so copyFileFromAssets still compares against the previous install's version.
	 */
	public void initStorage() {
		// The circuits folder is used only if it is writable. Otherwise saves go straight into the
		// files directory.
		if (AppState.isInternalDirWritable(this, AppState.circuitsPath)) {
			AppState.internalDir = new File(getFilesDir(), AppState.circuitsPath);
		} else {
			AppState.internalDir = getFilesDir();
		}
		// The untitled circuit's name is reserved in this folder: Save As refuses it.
		AppState.internalDirPath = AppState.internalDir.toString();
		AppState.internalFileName = AppState.untitledFileName;
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		InputStream inputStream = null;
		// The library is read only when either map is missing. Both maps are then replaced
		// together, so the two always come from the same load.
		if (AppState.symbolDefs == null || AppState.partTypes == null) {
			AppState.symbolDefs = new HashMap<>();
			AppState.partTypes = new HashMap<>();
			try {
				inputStream = getAssets().open(AppState.libraryAssetName);
				// Loads the library asset in TO_LIBRARY mode. partTypes is read right after this
				// for the "Settings" entry.
				AppState.circuitManager.loadElements(inputStream, CircuitManager.Destination.TO_LIBRARY);
			} catch (IOException e) {
				AppState.circuitManager.writeLog("MainActivity", "IOException during copying library in onCreate()");
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				AppState.circuitManager.writeLog("MainActivity", "IOException in onCreate()");
			}
		}
		// The Settings element is built once and kept in AppState. toggleSimulation reads its
		// "Main" part for the time settings.
		if (AppState.settingsElement == null) {
			PartType el = AppState.partTypes.get("Settings");
			AppState.settingsElement = new CircuitElement(this, "Settings");
			AppState.settingsElement.loadPageData(el, true);
		}
		SharedPreferences.Editor editor = preference.edit();
		// Stores the version resource as a float. copyFileFromAssets reads it to decide whether
		// level files must be copied again.
		editor.putFloat("LastInstalledVersion", Float.parseFloat(getString(R.string.version)));
		editor.commit();
	}

	/**
	 * Builds the small gold icon placed beside the coin count. It is display only, since it is
	 * neither clickable nor activated.
	 */
	public ImageButton createGoldButton() {
		ImageButton goldButton = new ImageButton(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 0, 0, 0);
		goldButton.setLayoutParams(buttonParams);
		goldButton.setImageResource(R.drawable.ic_bar_gold);
		int padding = AppState.ceilScaled(3.0f);
		int paddingV = AppState.ceilScaled(8.0f);
		goldButton.setPadding(padding, paddingV, padding, paddingV);
		goldButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// primaryColor and endColor must be set to valid color strings before this runs. onCreate
		// does that before buildUi.
		Drawable drawable = AppState.makeStateDrawable(Color.parseColor(primaryColor), Color.parseColor(endColor));
		goldButton.setBackground(drawable);
		goldButton.setActivated(false);
		goldButton.setClickable(false);
		return goldButton;
	}

	/**
	 * Builds the info button that each page header gets. A click hides every page, chooses which
	 * help rows to show, then opens Info. Opening Info records the current page as previousPage,
	 * and the Info bar uses that to return.
	 */
	public ImageButton createInfoButton() {
		final ImageButton infoButton = new ImageButton(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 0;
		layoutParams.setMargins(0, 0, 0, 0);
		infoButton.setLayoutParams(layoutParams);
		infoButton.setImageResource(R.drawable.ic_bar_info);
		int paddingH = AppState.ceilScaled(12.0f);
		int paddingV = AppState.ceilScaled(8.0f);
		infoButton.setPadding(paddingH, paddingV, paddingH, paddingV);
		infoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable drawable = AppState.makeStateDrawable(Color.parseColor(primaryColor), Color.parseColor(endColor));
		infoButton.setBackground(drawable);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				// showPage only makes views visible, so everything is hidden first or two pages
				// would overlap.
				hideAllPanels();
				// On Page1 the total coin count and every row are shown. Elsewhere only the row
				// for the current category is shown, with wiresHelpRow for electric wires and any
				// unknown category.
				if (currentPage != null && currentPage.equals("Page1")) {
					// On Page1 the coins line shows the full total, for example "550 coins".
					String coins = String.valueOf(getTotalCoins());
					coinsText.setText(coins + " coins");
					coinsInfoLayout.setVisibility(View.VISIBLE);
					wiresHelpRow.setVisibility(View.VISIBLE);
					resistorsHelpRow.setVisibility(View.VISIBLE);
					logicHelpRow.setVisibility(View.VISIBLE);
					diodesHelpRow.setVisibility(View.VISIBLE);
				} else if (currentCategory != null && currentCategory.equals(resistorCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					wiresHelpRow.setVisibility(View.GONE);
					resistorsHelpRow.setVisibility(View.VISIBLE);
					logicHelpRow.setVisibility(View.GONE);
					diodesHelpRow.setVisibility(View.GONE);
				} else if (currentCategory != null && currentCategory.equals(logicCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					wiresHelpRow.setVisibility(View.GONE);
					resistorsHelpRow.setVisibility(View.GONE);
					logicHelpRow.setVisibility(View.VISIBLE);
					diodesHelpRow.setVisibility(View.GONE);
				} else if (currentCategory != null && currentCategory.equals(diodeCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					wiresHelpRow.setVisibility(View.GONE);
					resistorsHelpRow.setVisibility(View.GONE);
					logicHelpRow.setVisibility(View.GONE);
					diodesHelpRow.setVisibility(View.VISIBLE);
				} else {
					coinsInfoLayout.setVisibility(View.GONE);
					wiresHelpRow.setVisibility(View.VISIBLE);
					resistorsHelpRow.setVisibility(View.GONE);
					logicHelpRow.setVisibility(View.GONE);
					diodesHelpRow.setVisibility(View.GONE);
				}
				// Opening Info through showPage stores the page being left in previousPage.
				showPage("Info");
			}
		});
		return infoButton;
	}

    /**
     * buildUi stacks every page's views in three shared frames: topFrame at the top,
     * canvasFrame in the middle and bottomFrame at the bottom. A page is one header in the top
     * frame, one body in the middle and one bar in the bottom, chosen by visibility. AppState.circuitManager
     * must exist before this runs, because its layout is added to the overlay.
     */
    public void buildUi()
    {
        // scale gesture support:
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // init global values:
        AppState.plotBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The placeholder bitmap and the initial size of 1 x 1 give AppState valid values before the
        // first layout reports real sizes.
        AppState.plotWidth = 1;
        AppState.plotHeight = 1;

        // Create the top frame:
        topFrame = new FrameLayout(this);
        // Starts with wrap-content height. layoutPanes later replaces these params with a fixed
        // height.
        RelativeLayout.LayoutParams topFrameParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topFrameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topFrame.setLayoutParams(topFrameParams);
        // Each id comes from AppState.nextId. It is set here because the RelativeLayout rules on
        // canvasFrame refer to it.
        topFrame.setId(AppState.nextId());
        
        // Bottom frame, which holds each page's navigation bar.
        bottomFrame = new FrameLayout(this);
        RelativeLayout.LayoutParams bottomFrameParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomFrameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomFrame.setLayoutParams(bottomFrameParams);
        bottomFrame.setId(AppState.nextId());

        // Create scrollable containers for the toolbar buttons:
        scrollView = new HorizontalScrollView(this);
        // This horizontal scroll row holds buttonRow. At the end of the canvas block it is added
        // under the canvas header's rows.
        scrollView.setId(AppState.nextId());
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollViewParams);
        // Button row inside scrollView. addToolbarButton appends to bottomBar, not to this row.
        // onResume clears it when AppState.viewsInvalid is set.
        buttonRow = new LinearLayout(this);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setLayoutParams(buttonRowParams);
        buttonRow.setBackgroundColor(backgroundColor);
        scrollView.addView(buttonRow);

        // Create scrollable containers for the bottom toolbar buttons:
        bottomScroll = new HorizontalScrollView(this);
        FrameLayout.LayoutParams bottomScrollParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomScroll.setLayoutParams(bottomScrollParams);
        bottomScroll.setId(AppState.nextId());
        // Row that addToolbarButton appends to. In Normal mode its scroll view is placed in the
        // canvas bar's frame.
        bottomBar = new LinearLayout(this);
        LinearLayout.LayoutParams bottomBarParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setLayoutParams(bottomBarParams);
        bottomBar.setBackgroundColor(backgroundColor);
        bottomScroll.addView(bottomBar);

        // Create the board base:
        rootLayout = new RelativeLayout(this);
        // Root of the content view. The three frames are added to it at the end of buildUi, and
        // setContentView uses it.
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        // The canvas frame reacts to its own size changes, because the circuit must be laid out
        // again whenever layoutPanes or the system resizes it.
        canvasFrame = new FrameLayout(this)
        {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh)
            {
                // AppState.resizePending is consumed by the first size change after it is set. That
                // pass lays the panes out first and then updates the circuit layout with both
                // flags false. Every later size change only calls updateLayout(true, true).
                // layoutPanes must run before the flag is cleared, because it may itself resize
                // this frame and re-enter here.
                if (AppState.resizePending)
                {
                    layoutPanes(1.f/2, 1.2f, 1.f/2);
                    AppState.resizePending = false;
                    AppState.circuitManager.updateLayout(false, false);
                }
                else
                {
                    AppState.circuitManager.updateLayout(true, true);
                }
            }
            // Returning false lets touches reach the overlay and its children, and this frame
            // never takes a gesture from them.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event)
            {
                return false;
            }
        };
        // Other code reaches the canvas frame through AppState.frameLayout.
        AppState.frameLayout = canvasFrame;
        // With clipping off, children such as the circuit layout and the scroll handles can draw
        // past their own bounds within this frame.
        canvasFrame.setClipChildren(false);
        canvasFrame.setClipToPadding(false);
        RelativeLayout.LayoutParams canvasFrameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The BELOW and ABOVE rules refer to the ids given to topFrame and bottomFrame above.
        // Those setId calls must stay before this point, or the rules point at no view and the
        // canvas fills the whole root.
        canvasFrameParams.addRule(RelativeLayout.BELOW, topFrame.getId());
        canvasFrameParams.addRule(RelativeLayout.ABOVE, bottomFrame.getId());
        canvasFrame.setLayoutParams(canvasFrameParams);
    
        // Create the board overlay for touch interception:
        canvasOverlay = new RelativeLayout(this)
        {
            // Pans the board by touch and passes the events to the scale detector.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                // Restricted is the mode initSettings sets. Returning true here keeps the gesture
                // on this view while doing nothing, so the board neither pans nor zooms.
                if (AppState.modeName.equals("Restricted"))
                    return true; // locked, but consume events nevertheless

                // getActionMasked removes the pointer index, so POINTER_DOWN and POINTER_UP match
                // their cases whatever finger caused them.
                int action = event.getActionMasked();

                // get initial position of the finger or the touch
                int x = (int)event.getX();
                int y = (int)event.getY();
                // cellColumn is the grid column under the finger, recomputed for every event from
                // the current offset and scale. Example: x 260, scrollX -40, scale 50 gives
                // column 6.
                cellColumn = (int)((x-AppState.scrollX) / 
                        AppState.scale);
                float lastOffsetY = AppState.scrollY;
                float lastScale = AppState.scale;

                // check for scale events
                scaleDetector.onTouchEvent(event);
                // The scale detector sees every event, before the pan logic. While AppState.isScaling
                // is set, panning is skipped entirely. resyncAfterScale marks that the next MOVE or
                // POINTER_UP should only pick up the finger position again. Without this, the
                // first move after a pinch would jump the board by the whole distance the fingers
                // travelled while zooming.
                if (AppState.isScaling)
                {
                    resyncAfterScale = true;
                    return true;
                }

                // Only the active pointer pans. Other fingers matter only to the scale detector
                // above or when they take over on POINTER_UP.
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // A new gesture stores the first finger's position, makes it the active
                        // pointer and thickens the scroll handles so they show while dragging.
                        final int pointerIndex = event.getActionIndex();
                        if (pointerIndex == -1)
                        {
                            activePointerId = INVALID_POINTER_ID;
                            break;
                        }

                        final int xnew = (int) event.getX(pointerIndex);
                        final int ynew = (int) event.getY(pointerIndex);

                        lastTouchX = xnew;
                        lastTouchY = ynew;
                        activePointerId = event.getPointerId(0);

                        // Gives both handles their thickness. updateScrollHandles sets their
                        // length and position on the next move.
                        resizeScrollHandles();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        activePointerId = INVALID_POINTER_ID;
                        // Lifting the last finger collapses the scroll handles. A MOVE arriving with
                        // no tracked pointer does the same, further below.
                        collapseScrollHandles();
                        break;
                    }

                    // A second finger is not tracked here. The scale detector has already seen the
                    // event and handles the pinch.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        break;
                    }
                    
                    case MotionEvent.ACTION_CANCEL:
                    {
                        // A cancelled gesture drops the active pointer, so later moves are handled
                        // like a release.
                        activePointerId = INVALID_POINTER_ID;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        // When the active finger lifts, panning continues with another finger.
                        // Index 1 is taken when index 0 lifted, otherwise index 0. For example,
                        // with the active finger at index 1 lifting, the finger at index 0 becomes
                        // active.
                        final int pointerIndex = event.getActionIndex();

                        if (pointerIndex == -1)
                        {
                            activePointerId = INVALID_POINTER_ID;
                            break;
                        }

                        final int pointerId = event.getPointerId(pointerIndex);

                        // the active pointer went up: continue with the other one
                        if (pointerId == activePointerId)
                        {
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            final int xnew = (int) event.getX(newPointerIndex);
                            final int ynew = (int) event.getY(newPointerIndex);
                            lastTouchY = ynew;
                            lastTouchX = xnew;
                            activePointerId = event.getPointerId(newPointerIndex);

                            // The new finger's position was just taken, so a pending resync after
                            // a pinch is done.
                            if (resyncAfterScale)
                            {
                                resyncAfterScale = false;
                                break;
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                    {
                        // after a scale gesture only take over the pointer position
                        if (resyncAfterScale && activePointerId != INVALID_POINTER_ID)
                        {
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            if (pointerIndex == -1) 
                            {
                                activePointerId = INVALID_POINTER_ID;
                                resyncAfterScale = false;
                                break;
                            } 
                            final int xnew = (int) event.getX(pointerIndex);
                            final int ynew = (int) event.getY(pointerIndex);

                            lastTouchX = xnew;
                            lastTouchY = ynew;
                            resyncAfterScale = false;
                            break;                            
                        }

                        // Normal drag. The new offset comes from the finger movement and is
                        // clamped to the board's edges.
                        if (activePointerId != INVALID_POINTER_ID)
                        {
                            // Find the index of the active pointer and fetch its position
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            if (pointerIndex == -1)
                            {
                                activePointerId = INVALID_POINTER_ID;
                                break;
                            }

                            // In this branch lastTouchX and lastTouchY hold the previous touch x and
                            // y in overlay pixels. dx is the old AppState.scrollX plus the finger's x
                            // movement since the last event, and dy works the same way for y.
                            // Example: scrollX -100, last x 400, new x 380 gives dx = 380 - (400 +
                            // 100) = -120, so the board follows the finger 20 px to the left.
                            final int xnew = (int) event.getX(pointerIndex);
                            final int ynew = (int) event.getY(pointerIndex);

                            // Calculate the distance moved
                            final int dx = (int) (xnew - (lastTouchX - AppState.scrollX));
                            final int dy = (int) (ynew - (lastTouchY - AppState.scrollY));

                            // Move the frame
                            int newOffsetX = 0;
                            if (dx < 0)
                                newOffsetX = dx;

                            int newOffsetY = 0;
                            if (dy < 0)
                                newOffsetY = dy;

                            // The frame size is read on every move, so the clamp follows
                            // layoutPanes resizes.
                            int frameHeight = MainActivity.this.canvasFrame.getHeight();
                            int frameWidth = MainActivity.this.canvasFrame.getWidth();

                            // edgeX and edgeY are the grid coordinates of the frame's right and
                            // bottom edges at the new offset. When they pass AppState.targetWidth or
                            // AppState.targetHeight, the offset is pinned so that edge lines up with the
                            // board's end. Example: frame width 1000, scale 50, targetWidth 30
                            // gives a board 1500 px wide. Offset -600 gives edgeX 32, so the
                            // offset becomes -500. With targetWidth 10 the board is narrower than
                            // the frame, and min(..., 0) keeps the offset at 0.
                            float edgeX = (-newOffsetX+frameWidth) / AppState.scale;
                            float edgeY = (-newOffsetY+frameHeight) / AppState.scale;

                            int roundedNewOffsetX = newOffsetX;
                            int roundedNewOffsetY = newOffsetY;
                            if (edgeX > AppState.targetWidth)
                                roundedNewOffsetX = Math.round(Math.min(frameWidth-AppState.targetWidth*AppState.scale,0));
                            if (edgeY > AppState.targetHeight)
                                roundedNewOffsetY = Math.round(Math.min(frameHeight-AppState.targetHeight*AppState.scale,0));

                            lastTouchX = xnew;
                            lastTouchY = ynew;

                            // These offsets are shared through AppState. Drawing and ScaleListener
                            // read them, and the scale handling writes them too.
                            AppState.scrollX = roundedNewOffsetX;
                            AppState.scrollY = roundedNewOffsetY;

                            // resizeCanvas reads the new AppState offsets, so they must be assigned
                            // first. The scroll handles are updated after that to match the moved
                            // board.
                            AppState.circuitManager.resizeCanvas();

                            // Moves and resizes both handles to match the new offsets.
                            updateScrollHandles();
                            break;
                        }

                        // no active pointer: handled like a release
                        activePointerId = INVALID_POINTER_ID;
                        collapseScrollHandles();
                        break;
                    }
                }
                // Every event is consumed, so this view keeps receiving the moves of a gesture it
                // started.
                return true;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event)
            {
                // The overlay never takes touches away from the circuit layout inside it.
                return false;
            }
        };
        // Other code reaches the overlay and the canvas frame through these AppState fields, so both
        // must be set before any layout pass calls into AppState.circuitManager.
        AppState.rootLayout = canvasOverlay;
        canvasOverlay.setClipChildren(false);
        canvasOverlay.setClipToPadding(false);
        FrameLayout.LayoutParams canvasOverlayParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        canvasOverlay.setLayoutParams(canvasOverlayParams);
        // The circuit layout kept by the manager becomes the overlay's content. onDestroy detaches
        // it again when the activity is only being recreated.
        canvasOverlay.addView(AppState.circuitManager.getLayout());
        canvasFrame.addView(canvasOverlay);

        {
           // Right-edge scroll thumb. updateScrollHandles sets its height and top margin, and
           // resizeScrollHandles and collapseScrollHandles change its width.
           verticalScrollHandle = new View(this) {
               @Override
               public void onDraw(Canvas canvas) {
                   super.onDraw(canvas);

                   // The rectangle size comes from the layout params, not from the measured view
                   // size. Whatever sizes this handle must store explicit width and height
                   // there, and paint must be set before the first draw.
                   FrameLayout.LayoutParams layoutParams = 
                           (FrameLayout.LayoutParams) verticalScrollHandle.getLayoutParams();
                   int sizeY = layoutParams.height;
                   int sizeX = layoutParams.width;
                   canvas.save();
                   canvas.drawRect(0, 0, sizeX, sizeY, paint);
                   canvas.restore();
               }
           };
           canvasFrame.addView(verticalScrollHandle);
       }
    
        {
           // Bottom-edge scroll thumb. updateScrollHandles sets its width and left margin, and the
           // resize and collapse methods change its height.
           horizontalScrollHandle = new View(this) {
               @Override
               public void onDraw(Canvas canvas) {
                   super.onDraw(canvas);

                   // As with the vertical handle above, the drawn size comes only from the layout
                   // params' width and height.
                   FrameLayout.LayoutParams layoutParams = 
                           (FrameLayout.LayoutParams) horizontalScrollHandle.getLayoutParams();
                   int sizeY = layoutParams.height;
                   int sizeX = layoutParams.width;
                   canvas.save();
                   canvas.drawRect(0, 0, sizeX, sizeY, paint);
                   canvas.restore();
               }
           };
           canvasFrame.addView(horizontalScrollHandle);
       }
    
        {
            // Canvas page header. Its first row holds the level label and info button, the second
            // the gold icon and coin count, and the toolbar scroll row follows.
            canvasPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams canvasToolbarLeftParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            canvasPageHeader.setLayoutParams(canvasToolbarLeftParams);
            canvasPageHeader.setOrientation(LinearLayout.VERTICAL);
            canvasPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(canvasPageHeader);

            LinearLayout toolbarLeftRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams toolbarLeftRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            toolbarLeftRow0.setLayoutParams(toolbarLeftRow0Params);
            toolbarLeftRow0.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLeftRow0.setBackgroundColor(backgroundColor);
            toolbarLeftRow0.setGravity(Gravity.CENTER_VERTICAL);
            canvasPageHeader.addView(toolbarLeftRow0);
            {
                // Starts as the wires title. showPage's canvas branch replaces it with the
                // category and level number.
                levelLabel = new TextView(this);
                levelLabel.setText(R.string.Electric_wires);
                levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                levelLabel.setTypeface(null, Typeface.BOLD);
                levelLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                        AppState.ceilScaled(5), AppState.ceilScaled(10));
                levelLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                levelLabelParams.weight = 1;
                levelLabelParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                levelLabel.setLayoutParams(levelLabelParams);
                toolbarLeftRow0.addView(levelLabel);

                ImageButton infoButton = createInfoButton();
                toolbarLeftRow0.addView(infoButton);

                LinearLayout toolbarLeftRow1 = new LinearLayout(this);
                LinearLayout.LayoutParams toolbarLeftRow1Params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                toolbarLeftRow1.setLayoutParams(toolbarLeftRow1Params);
                toolbarLeftRow1.setOrientation(LinearLayout.HORIZONTAL);
                toolbarLeftRow1.setBackgroundColor(backgroundColor);
                toolbarLeftRow1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                canvasPageHeader.addView(toolbarLeftRow1);

                ImageButton goldButton = createGoldButton();
                toolbarLeftRow1.addView(goldButton);

                // Shows the current category's stored gold. The timer callback writes the new
                // total here after an award.
                coinCountText = new TextView(this);
                coinCountText.setText("0");
                coinCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                coinCountText.setPadding(AppState.ceilScaled(2), AppState.ceilScaled(8),
                        AppState.ceilScaled(5), AppState.ceilScaled(8));
                LinearLayout.LayoutParams coinCountTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                coinCountTextParams.setMargins(AppState.ceilScaled(0), 0, 0, 0);
                coinCountText.setTextColor(Color.WHITE);
                coinCountText.setLayoutParams(coinCountTextParams);
                toolbarLeftRow1.addView(coinCountText);
            }

            // Canvas page bar with the prompt frame on top and the navigation grid below.
            canvasPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams canvasSidebarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            canvasPageBar.setLayoutParams(canvasSidebarParams);
            canvasPageBar.setPadding(AppState.ceilScaled(0),AppState.ceilScaled(2),AppState.ceilScaled(0),AppState.ceilScaled(2));
            canvasPageBar.setOrientation(LinearLayout.VERTICAL);
            canvasPageBar.setBackgroundColor(backgroundColor);
            canvasPageBar.setGravity(Gravity.CENTER_HORIZONTAL);
            bottomFrame.addView(canvasPageBar);

            // The frame stacks actionText and, in Normal mode, the tool bar scroll view in the
            // same spot.
            FrameLayout fLayout = new FrameLayout(this);
            {
                LinearLayout.LayoutParams fLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fLayoutParams.weight = 0;
                fLayout.setLayoutParams(fLayoutParams);
                // The "Next level" or "Return" prompt. It starts invisible. The timer callback
                // fades it in when a level is solved, and openLevel sets its text.
                actionText = new TextView(this);
                FrameLayout.LayoutParams actionTextParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                actionTextParams.setMargins(
                        AppState.ceilScaled(0),
                        AppState.ceilScaled(7), 
                        AppState.ceilScaled(0), 
                        AppState.ceilScaled(7));
                actionTextParams.gravity = Gravity.CENTER;
                actionText.setLayoutParams(actionTextParams);
                actionText.setText(R.string.Next_level);
                actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                actionText.setPadding(AppState.ceilScaled(10),AppState.ceilScaled(4),AppState.ceilScaled(10),AppState.ceilScaled(4));
                actionText.setTextColor(Color.parseColor("#ff9090cc"));
                actionText.setBackgroundResource(R.drawable.nextlevelbutton);
                actionText.setVisibility(View.INVISIBLE);
                actionText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // If the loaded circuit's file name ends with "-finished.elst", the stored
                        // level is opened again. In every other case, including no circuit at all,
                        // the level after it is opened. Example: resistorLevel 5 opens level 6
                        // normally and level 5 for a "-finished.elst" file.
                        int levelStep = AppState.circuitManager != null && 
                                AppState.circuitManager.getFileName().endsWith("-finished.elst") ? 0 : 1;

                        int level;
                        if (MainActivity.this.currentCategory.equals(resistorCategory))
                           level = resistorLevel + levelStep;
                        else
                            if (MainActivity.this.currentCategory.equals(logicCategory))
                                level = logicLevel + levelStep;
                            else
                                if (MainActivity.this.currentCategory.equals(diodeCategory))
                                    level = diodeLevel + levelStep;
                                else
                                    level = electricWiresLevel + levelStep;
							
                        // The level is opened first and the canvas page shown after, so the label
                        // and coins use the new level number.
                        openLevel(level, false);
                        hideAllPanels();
                        showPage("Canvas");

                        // ads:
                        SharedPreferences sharedPref = PreferenceManager.
                                getDefaultSharedPreferences(MainActivity.this);
                        // Ads show only when the stored flag is "no" and adsRemoved is false.
                        String removeAdsPaid = sharedPref.getString("Remove ads paid", "no");
                        if (removeAdsPaid.equals("no") && !adsRemoved)
                        {
                            // Outside the diode campaign, reaching level 32 or 36 offers the
                            // rewarded ad instead of the interstitial. For example, finishing
                            // wires level 31 and tapping gives level 32 and the dialog.
                            if (!MainActivity.this.currentCategory.equals(diodeCategory) && 
                                    (level == 32 || level == 36))
                            {
                                // the rewarded ad is offered only until it has been played:
                                String alreadyPlayed = sharedPref.
                                        getString("Rewarded already played", "no");
                                if (alreadyPlayed.equals("no"))
                                {
                                    new RewardedAdDialog().show(MainActivity.this.getSupportFragmentManager(), "Show Rewarded Tag");
                                }
                            }
                            else
                            {
                                // Any other level shows the interstitial only if it has finished
                                // loading. Otherwise nothing is shown for this tap.
                                if (interstitialAd != null)
                                {
                                    // show the ad only when it has been loaded:
                                    if (interstitialAd.isLoaded())
                                    {
                                        interstitialAd.show();
                                    }
                                }
                            }
                        }
                    }
                });
                fLayout.addView(actionText);
                canvasPageBar.addView(fLayout);
            }
            {
                // Takes the remaining weight of the bar, under the prompt frame.
                LinearLayout navLayout = new LinearLayout(this);
                navLayout.setOrientation(LinearLayout.VERTICAL);
                navLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams navLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                navLayoutParams.weight = 1;
                navLayout.setLayoutParams(navLayoutParams);
                canvasPageBar.addView(navLayout);

                GridView imageGrid = new GridView(this);
                LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                gridParams.setMargins(0, 0, 0, 0);
                imageGrid.setLayoutParams(gridParams);
                imageGrid.setBackgroundColor(backgroundColor);
                imageGrid.setNumColumns(4);
                imageGrid.setColumnWidth(GridView.AUTO_FIT);
                imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
                imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
                imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
                imageGrid.setPadding(0, 0, 0, 0);

                // Grid positions 0 to 3 follow this order: previous (level list), home (Page1),
                // restart and hint.
                int[] imageIds = {
                    R.drawable.ic_bar_previous,
                    R.drawable.ic_bar_home,
                    R.drawable.ic_bar_restart,
                    R.drawable.ic_bar_hint
                };

                imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
                imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                {
                    public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id)
                    {
                        // Every action hides all pages first, since showPage only adds visibility.
                        hideAllPanels();
                        int level;
                        if (position == 0)
                        {
                            showPage("Page2");
                        }
                        else
                        if (position == 1)
                        {
                            showPage("Page1");
                        }
                        else
                        if (position == 2)
                        {
                            // Restart reloads the category's current level without the finished
                            // suffix, so the puzzle starts over.
                            if (MainActivity.this.currentCategory.equals(resistorCategory))
                                level = resistorLevel;
                            else
                                if (MainActivity.this.currentCategory.equals(logicCategory))
                                    level = logicLevel;
                                else
                                    if (MainActivity.this.currentCategory.equals(diodeCategory))
                                        level = diodeLevel;
                                    else
                                        level = electricWiresLevel;

                            openLevel(level, false);
                            showPage("Canvas");
                        }
                        else
                        {
                            if (MainActivity.this.currentCategory.equals(resistorCategory))
                                level = resistorLevel;
                            else
                                if (MainActivity.this.currentCategory.equals(logicCategory))
                                    level = logicLevel;
                                else
                                    if (MainActivity.this.currentCategory.equals(diodeCategory))
                                        level = diodeLevel;
                                    else
                                        level = electricWiresLevel;

                            // Hint loads "level<N>-finished.elst" and shows "Return". Since that
                            // file name ends in "-finished.elst", the prompt then reopens level N
                            // itself.
                            openLevel(level, true);
                            showPage("Canvas");
                        }
                    }
                });

                navLayout.addView(imageGrid);
            }

            // the bottom bar is shown only in normal mode
            if (AppState.modeName.equals("Normal"))
                fLayout.addView(bottomScroll);
            // The toolbar row goes under the header's two rows.
            canvasPageHeader.addView(scrollView);
        }

        {
            // Page1 body: a one-column list of the four campaigns, in the middle frame.
            categoryMenu = new LinearLayout(this);
            FrameLayout.LayoutParams categoryMenuParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            categoryMenu.setLayoutParams(categoryMenuParams);
            categoryMenu.setOrientation(LinearLayout.VERTICAL);
            categoryMenu.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(categoryMenu);

            GridView imageGrid = new GridView(this);
            AbsListView.LayoutParams gridParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            imageGrid.setLayoutParams(gridParams);
            imageGrid.setPadding(AppState.ceilScaled(20), AppState.ceilScaled(15),
                AppState.ceilScaled(20), AppState.ceilScaled(15));
            imageGrid.setBackgroundColor(Color.parseColor("#ff181228"));
            imageGrid.setNumColumns(1);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(15));
            imageGrid.setHorizontalSpacing(1);
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            // Row order sets the meaning of each position: 0 wires, 1 resistors, 2 logic gates, 3
            // diodes. The click listener and ChapterListAdapter both rely on it.
            String[] texts = new String[]
            {
                getResources().getString(R.string.Electric_wires),
                getResources().getString(R.string.Rotating_resistors),
                getResources().getString(R.string.Logic_gates),
                getResources().getString(R.string.Semiconductor_diodes),
            };

            chapterAdapter = new ChapterListAdapter(this, texts);
            imageGrid.setAdapter(chapterAdapter);
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id)
                {
                    // Each campaign sets currentCategory before notifying levelAdapter, because
                    // the grid's count and colors read it.
                    if (position == 1)
                    {
                        hideAllPanels();
                        MainActivity.this.currentCategory = resistorCategory;
                        levelAdapter.notifyDataSetChanged();
                        showPage("Page2");
                    }
                    else
                    if (position == 2)
                    {
                        hideAllPanels();
                        MainActivity.this.currentCategory = logicCategory;
                        levelAdapter.notifyDataSetChanged();
                        showPage("Page2");
                    }
                    else
                    if (position == 3)
                    {              
                        // The diode campaign needs 1600 coins in total unless coinsUnlocked. For
                        // example a total of 1590 opens the buy-coins dialog and leaves the page
                        // as it is.
                        if (getTotalCoins() < 1600 && !coinsUnlocked)
                        {
                            new BuyCoinsDialogFragment().show(MainActivity.this.getSupportFragmentManager(), "Buy Coins Tag");    
                        }
                        else
                        {
                            hideAllPanels();
                            MainActivity.this.currentCategory = diodeCategory;
                            levelAdapter.notifyDataSetChanged();
                            showPage("Page2");
                        }
                    }
                    else
                    {
                        // Position 0, and any other position, opens the wires campaign.
                        hideAllPanels();
                        MainActivity.this.currentCategory = defaultCategory; 
                        levelAdapter.notifyDataSetChanged();
                        showPage("Page2");
                    }
                }
            });
            
            categoryMenu.addView(imageGrid);
        }

        // Now page 1:

        {
            // Page1 header in the top frame, with the game title and an info button.
            buttonLayout = new LinearLayout(this);
            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setBackgroundColor(backgroundColor);
            topFrame.addView(buttonLayout);

            LinearLayout buttonLayoutRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams buttonLayoutRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutRow0.setLayoutParams(buttonLayoutRow0Params);
            buttonLayoutRow0.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayoutRow0.setBackgroundColor(backgroundColor);
            buttonLayoutRow0.setGravity(Gravity.CENTER_VERTICAL);
            buttonLayout.addView(buttonLayoutRow0);
            {
                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Electric_puzzles);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                        AppState.ceilScaled(5), AppState.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabelParams.weight = 1;
                titleLabelParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(titleLabelParams);
                buttonLayoutRow0.addView(titleLabel);

                ImageButton infoButton = createInfoButton();
                buttonLayoutRow0.addView(infoButton);
            }

            // Page1 bar in the bottom frame, with the settings, shop and help grid.
            bottomLayout = new LinearLayout(this);
            FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bottomLayout.setLayoutParams(bottomLayoutParams);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setBackgroundColor(backgroundColor);
            bottomLayout.setGravity(Gravity.CENTER_VERTICAL);

            bottomFrame.addView(bottomLayout);

            GridView imageGrid = new GridView(this);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridParams.setMargins(0, 0, 0, 0);
            imageGrid.setLayoutParams(gridParams);
            imageGrid.setBackgroundColor(backgroundColor);
            imageGrid.setNumColumns(3);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
            imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid.setPadding(0, 0, 0, 0);

            // Positions 0 to 2 map to Settings, Shop and Help in the listener below.
            int[] imageIds = {
              R.drawable.ic_bar_settings,
              R.drawable.ic_bar_shop,
              R.drawable.ic_bar_help
            };

            imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id)
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        showPage("Settings");
                    }
                    else
                        if (position == 1)
                        {
                            showPage("Shop");
                        }
                        else
                        {
                            showPage("Help");
                        }
                }
            });

            bottomLayout.addView(imageGrid);
        }

        {
            // Page2 body: the level grid of the current campaign.
            levelPageBody = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelTopParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            levelPageBody.setLayoutParams(categoryPanelTopParams);
            levelPageBody.setOrientation(LinearLayout.VERTICAL);
            levelPageBody.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(levelPageBody);

            GridView gridView = new GridView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(AppState.ceilScaled(0), AppState.ceilScaled(0),
                AppState.ceilScaled(0), AppState.ceilScaled(0));
            gridView.setLayoutParams(params);
            gridView.setPadding(AppState.ceilScaled(0), AppState.ceilScaled(15),
                AppState.ceilScaled(0), AppState.ceilScaled(15));
            gridView.setBackgroundColor(Color.BLACK);
            // Five columns stretch across the frame. LevelGridAdapter sizes each cell from a sixth
            // of the screen width.
            gridView.setNumColumns(5);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(AppState.ceilScaled(15));
            gridView.setHorizontalSpacing(AppState.ceilScaled(15));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            
            levelAdapter = new LevelGridAdapter(this);
            gridView.setAdapter(levelAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                    int position, long id) 
                {
                    SharedPreferences sharedPref = PreferenceManager.
                            getDefaultSharedPreferences(MainActivity.this);

                    String maxFinishedLevelStr;
                    if (MainActivity.this.currentCategory.equals(resistorCategory))
                        maxFinishedLevelStr = sharedPref.getString("Rotating resistors max finished level", "0");
                    else
                        if (MainActivity.this.currentCategory.equals(logicCategory))
                            maxFinishedLevelStr = sharedPref.getString("Logic gates max finished level", "0");
                    else
                        if (MainActivity.this.currentCategory.equals(diodeCategory))
                            maxFinishedLevelStr = sharedPref.getString("Semiconductor diodes max finished level", "0");
                    else
                        maxFinishedLevelStr = sharedPref.getString("Electric wires max finished level", "0");

                    int maxFinishedLevel = AppState.parseIntSafe(maxFinishedLevelStr);

                    // A level opens in Normal mode, when it is at most one past the highest
                    // finished level, or when coinsUnlocked. For example, with 4 finished, levels
                    // 1 to 5 open and a tap on 6 does nothing.
                    if (AppState.modeName.equals("Normal") || position+1 <= maxFinishedLevel+1 || coinsUnlocked)
                    {
                        openLevel(position+1, false);
                        hideAllPanels();
                        showPage("Canvas");
                    }
                }
            });

            levelPageBody.addView(gridView);
        }

        {
            // Page2 header: titleText and an info button.
            levelPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelMiddleParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            levelPageHeader.setLayoutParams(categoryPanelMiddleParams);
            levelPageHeader.setOrientation(LinearLayout.VERTICAL);
            levelPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(levelPageHeader);

            LinearLayout categoryPanelMiddleRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams categoryPanelMiddleRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            categoryPanelMiddleRow0.setLayoutParams(categoryPanelMiddleRow0Params);
            categoryPanelMiddleRow0.setOrientation(LinearLayout.HORIZONTAL);
            categoryPanelMiddleRow0.setBackgroundColor(backgroundColor);
            categoryPanelMiddleRow0.setGravity(Gravity.CENTER_VERTICAL);
            levelPageHeader.addView(categoryPanelMiddleRow0);
            {
                titleText = new TextView(this);
                titleText.setText(R.string.Electric_wires);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                        AppState.ceilScaled(5), AppState.ceilScaled(10));
                titleText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleTextParams.weight = 1;
                titleTextParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                titleText.setLayoutParams(titleTextParams);
                categoryPanelMiddleRow0.addView(titleText);

                ImageButton infoButton = createInfoButton();
                categoryPanelMiddleRow0.addView(infoButton);
            }

            // Page2 bar: previous, settings, shop and help.
            levelPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelBottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            levelPageBar.setLayoutParams(categoryPanelBottomParams);
            levelPageBar.setOrientation(LinearLayout.VERTICAL);
            levelPageBar.setBackgroundColor(backgroundColor);
            levelPageBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomFrame.addView(levelPageBar);

            GridView imageGrid = new GridView(this);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridParams.setMargins(0, 0, 0, 0);
            imageGrid.setLayoutParams(gridParams);
            imageGrid.setBackgroundColor(backgroundColor);
            imageGrid.setNumColumns(4);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
            imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid.setPadding(0, 0, 0, 0);

            int[] imageIds = {
                R.drawable.ic_bar_previous,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop,
                R.drawable.ic_bar_help
            };

            imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id)
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        // "Previous" is called here while currentPage is "Page2", so
                        // updatePageVisibility goes back to Page1.
                        updatePageVisibility();
                    }
                    else
                    if (position == 1)
                    {
                        showPage("Settings");
                    }
                    else
                    if (position == 2)
                    {
                        showPage("Shop");
                    }
                    else
                    {
                        showPage("Help");
                    }
                }
            });
            
            levelPageBar.addView(imageGrid);
        }

        // settings panel:
        {
            // Settings body: a one-column list of toggles stored as "yes" or "no".
            settingsPageBody = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutCParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            settingsPageBody.setLayoutParams(pageLayoutCParams);
            settingsPageBody.setOrientation(LinearLayout.VERTICAL);
            settingsPageBody.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(settingsPageBody);

            GridView gridView = new GridView(this);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);
            gridView.setPadding(AppState.ceilScaled(0), AppState.ceilScaled(25),
                AppState.ceilScaled(0), AppState.ceilScaled(15));
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);
            gridView.setBackgroundColor(Color.parseColor("#ff181228"));
            gridView.setNumColumns(1);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(AppState.ceilScaled(15));
            gridView.setHorizontalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            // Each label is also its preference key, which SettingsListAdapter reads to color the
            // row. initSettings writes all three keys, so the adapter's "yes" default is not
            // reached after the first start.
            String[] texts = new String[] {"Sounds", "Lighter background", "Reset consent and restart"};
            settingsAdapter = new SettingsListAdapter(this, texts);
            gridView.setAdapter(settingsAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (position == 0)
                    {
                        // sounds:
                        String soundSetting = sharedPref.getString("Sounds", "yes");
                        // The sound toggle only changes the stored value. The timer callback reads
                        // "Sounds" each time a level is solved.
                        if (soundSetting.equals("yes"))
                            editor.putString("Sounds", "no");
                        else 
                            editor.putString("Sounds", "yes");
                        editor.commit();
                    }
                    else
                    if (position == 1)
                    {
                        // lighter background:
                        String backgroundSetting = sharedPref.getString("Lighter background", "no");
                        if (backgroundSetting.equals("yes"))
                        {
                            editor.putString("Lighter background", "no");
                            // lighterBackground is kept equal to the stored "Lighter background" value
                            // whenever it is toggled here.
                            lighterBackground = false;
                        }
                        else 
                        {
                            editor.putString("Lighter background", "yes");
                            lighterBackground = true;
                        }
                        editor.commit();
                    }
                    else
                    if (position == 2)
                    {
                        // reset consent:
                        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
                        // Consent is cleared, and the activity finishes and starts again with the
                        // same intent. The new onCreate asks for consent again while ads are not
                        // paid.
                        consentInformation.reset();

                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                    // the shown values depend on the preferences:
                    settingsAdapter.notifyDataSetChanged();
                }
            });

            settingsPageBody.addView(gridView);
        }

        // Declared outside the block because the shop bar grid reuses this same object.
        LinearLayout.LayoutParams settingsBarGridParams;
        {
            // Settings header with only the title.
            settingsPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutDParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            settingsPageHeader.setLayoutParams(pageLayoutDParams);
            settingsPageHeader.setOrientation(LinearLayout.VERTICAL);
            settingsPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(settingsPageHeader);

            LinearLayout settingsLayoutRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams settingsLayoutRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            settingsLayoutRow0.setLayoutParams(settingsLayoutRow0Params);
            settingsLayoutRow0.setOrientation(LinearLayout.HORIZONTAL);
            settingsLayoutRow0.setBackgroundColor(backgroundColor);
            settingsLayoutRow0.setGravity(Gravity.CENTER_VERTICAL);
            settingsPageHeader.addView(settingsLayoutRow0);
            {
                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Settings);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                    AppState.ceilScaled(5), AppState.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabelParams.weight = 1;
                titleLabelParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(titleLabelParams);
                settingsLayoutRow0.addView(titleLabel);
            }

            // Settings bar: home, shop and help.
            settingsPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutEParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            settingsPageBar.setLayoutParams(pageLayoutEParams);
            settingsPageBar.setOrientation(LinearLayout.VERTICAL);
            settingsPageBar.setBackgroundColor(backgroundColor);
            settingsPageBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomFrame.addView(settingsPageBar);

            GridView imageGrid = new GridView(this);
            settingsBarGridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            settingsBarGridParams.setMargins(0, 0, 0, 0);
            imageGrid.setLayoutParams(settingsBarGridParams);
            imageGrid.setBackgroundColor(backgroundColor);
            imageGrid.setNumColumns(3);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
            imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid.setPadding(0, 0, 0, 0);

            int[] imageIds = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_shop,
                R.drawable.ic_bar_help
            };

            imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, 
                    int position, long id)
            {
                hideAllPanels();
                if (position == 0)
                {
                    showPage("Page1");
                }
                else
                if (position == 1)
                {
                    showPage("Shop");
                }
                else
                {
                    showPage("Help");
                }
            }
        });

        settingsPageBar.addView(imageGrid);
    }

    // about panel
    {
       // Help body: a scrolling column with the app name, version, and link rows for web page,
       // help, privacy and terms.
       helpPageBody = new LinearLayout(this);
       FrameLayout.LayoutParams aboutOverlayParams = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
       helpPageBody.setLayoutParams(aboutOverlayParams);
       helpPageBody.setOrientation(LinearLayout.VERTICAL);
       helpPageBody.setBackgroundColor(Color.BLACK);
       canvasFrame.addView(helpPageBody);

       LinearLayout linearLayout = new LinearLayout(this);
       linearLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       params.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
       linearLayout.setLayoutParams(params);
       linearLayout.setGravity(Gravity.LEFT);

       // ScrollView
       ScrollView scrollView = new ScrollView(this);
       scrollView.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
       // This local ScrollView hides the scrollView field within the block. The field's horizontal
       // row is not touched here.
       scrollView.addView(linearLayout);
       scrollView.setFillViewport(true);

       // Version label
       LinearLayout versionLayout = new LinearLayout(this);
       versionLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsVersion = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsVersion.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
       versionLayout.setLayoutParams(paramsVersion);

       final TextView textView = new TextView(this);
       textView.setText(getResources().getString(R.string.app_name));
       textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       versionLayout.addView(textView);

       final TextView authorView = new TextView(this);
       StringBuilder builder = new StringBuilder()
           .append("<html>")
           .append("<body>Version ")
           .append(getResources().getString(R.string.version))
           .append("<br>");
       builder.append("&copy; 2020 Acme Games<br>acme-games.example<br>All rights reserved");
       builder.append("</body>")
           .append("</html>");

       // The single-argument Html.fromHtml is deprecated, hence the suppression. The HTML turns
       // into a Spanned with line breaks.
       @SuppressWarnings("deprecation")
       Spanned spanned = Html.fromHtml(builder.toString());
       authorView.setText(spanned);
       authorView.setTextAppearance(this, android.R.style.TextAppearance_Small);
       versionLayout.addView(authorView);
       linearLayout.addView(versionLayout);

       // Web page
       LinearLayout webLayout = new LinearLayout(this);
       webLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsWeb = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsWeb.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
       webLayout.setLayoutParams(paramsWeb);

       final TextView webPageLabel = new TextView(this);
       webPageLabel.setText(getResources().getString(R.string.Web_page) + ": ");
       webPageLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       webLayout.addView(webPageLabel);

       final TextView webPage = new TextView(this);
       webPage.setClickable(true);
       // LinkMovementMethod makes the anchor in this text open on tap.
       webPage.setMovementMethod(LinkMovementMethod.getInstance());
       String link = "<a href='https://acme-games.example/electricpuzzles/'>acme-games.example/electricpuzzles/</a>";
       webPage.setText(Html.fromHtml(link));
       webPage.setTextAppearance(this, android.R.style.TextAppearance_Small);
       webLayout.addView(webPage);

       linearLayout.addView(webLayout);

       // Help
       LinearLayout helpLayout = new LinearLayout(this);
       helpLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsHelp = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsHelp.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
       helpLayout.setLayoutParams(paramsHelp);

       final TextView helpLabel = new TextView(this);
       helpLabel.setText(getResources().getString(R.string.Help) + ": ");
       helpLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       helpLayout.addView(helpLabel);

       final TextView helpPage = new TextView(this);
       helpPage.setClickable(true);
       helpPage.setMovementMethod(LinkMovementMethod.getInstance());
       String helpPageText = "<a href='https://acme-games.example/electricpuzzles/help/'>electricpuzzles/help/</a>";
       helpPage.setText(Html.fromHtml(helpPageText));
       helpPage.setTextAppearance(this, android.R.style.TextAppearance_Small);
       helpLayout.addView(helpPage);

       linearLayout.addView(helpLayout);

       // Privacy
       LinearLayout privacyLayout = new LinearLayout(this);
       privacyLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsPrivacy = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsPrivacy.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10),
           AppState.ceilScaled(10), AppState.ceilScaled(10));
       privacyLayout.setLayoutParams(paramsPrivacy);

       final TextView privacyLabel = new TextView(this);
       privacyLabel.setText(getResources().getString(R.string.Privacy_Policy) + ": ");
       privacyLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       privacyLayout.addView(privacyLabel);

       final TextView privacyPage = new TextView(this);
       privacyPage.setClickable(true);
       privacyPage.setMovementMethod(LinkMovementMethod.getInstance());
       String privacyPageText = "<a href='https://acme-games.example/electricpuzzles/privacy/'>electricpuzzles/privacy/</a>";
       privacyPage.setText(Html.fromHtml(privacyPageText));
       privacyPage.setTextAppearance(this, android.R.style.TextAppearance_Small);
       privacyLayout.addView(privacyPage);

       linearLayout.addView(privacyLayout);

       // Terms of Use
       LinearLayout termsLayout = new LinearLayout(this);
       termsLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsTerms = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsTerms.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10),
           AppState.ceilScaled(10), AppState.ceilScaled(10));
       termsLayout.setLayoutParams(paramsTerms);

       final TextView termsLabel = new TextView(this);
       termsLabel.setText(getResources().getString(R.string.Terms_of_Use) + ": ");
       termsLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       termsLayout.addView(termsLabel);

       final TextView termsPage = new TextView(this);
       termsPage.setClickable(true);
       termsPage.setMovementMethod(LinkMovementMethod.getInstance());
       String termsPageText = "<a href='https://acme-games.example/electricpuzzles/termsofuse/'>electricpuzzles/termsofuse/</a>";
       termsPage.setText(Html.fromHtml(termsPageText));
       termsPage.setTextAppearance(this, android.R.style.TextAppearance_Small);
       termsLayout.addView(termsPage);

       linearLayout.addView(termsLayout);

       helpPageBody.addView(scrollView);
    }

        {
            // Help header with only the title.
            helpPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams helpPageHeaderParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            helpPageHeader.setLayoutParams(helpPageHeaderParams);
            helpPageHeader.setOrientation(LinearLayout.VERTICAL);
            helpPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(helpPageHeader);

            LinearLayout helpPageHeaderRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams helpPageHeaderRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            helpPageHeaderRow0.setLayoutParams(helpPageHeaderRow0Params);
            helpPageHeaderRow0.setOrientation(LinearLayout.HORIZONTAL);
            helpPageHeaderRow0.setBackgroundColor(backgroundColor);
            helpPageHeaderRow0.setGravity(Gravity.CENTER_VERTICAL);
            helpPageHeader.addView(helpPageHeaderRow0);
            {
                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Help);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                        AppState.ceilScaled(5), AppState.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabelParams.weight = 1;
                titleLabelParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(titleLabelParams);
                helpPageHeaderRow0.addView(titleLabel);
            }

            // Help bar: home, settings and shop.
            helpPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams gridPanelParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            helpPageBar.setLayoutParams(gridPanelParams);
            helpPageBar.setOrientation(LinearLayout.VERTICAL);
            helpPageBar.setBackgroundColor(backgroundColor);
            helpPageBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomFrame.addView(helpPageBar);

            GridView imageGrid = new GridView(this);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridParams.setMargins(0, 0, 0, 0);
            imageGrid.setLayoutParams(gridParams);
            imageGrid.setBackgroundColor(backgroundColor);
            imageGrid.setNumColumns(3);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
            imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid.setPadding(0, 0, 0, 0);

            int[] imageIds = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop
            };

            imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id) 
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        showPage("Page1");
                    }
                    else
                        if (position == 1)
                        {
                            showPage("Settings");
                        }
                        else
                        {
                            showPage("Shop");
                        }
                }
            });

            helpPageBar.addView(imageGrid);
        }

        {
            // Info body: the coins block and one help row per campaign. createInfoButton chooses
            // which of them are visible before opening this page.
            infoPageBody = new LinearLayout(this);
            FrameLayout.LayoutParams helpOverlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            infoPageBody.setLayoutParams(helpOverlayParams);
            infoPageBody.setOrientation(LinearLayout.VERTICAL);
            infoPageBody.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(infoPageBody);

            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            infoLayout.setLayoutParams(params);
            infoLayout.setGravity(Gravity.LEFT);

            ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            scrollView.addView(infoLayout);
            scrollView.setFillViewport(true);

            // Shown only when Info is opened from Page1. It holds a title and coinsText.
            coinsInfoLayout = new LinearLayout(this);
            coinsInfoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams coinsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            coinsLayoutParams.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
            coinsInfoLayout.setLayoutParams(coinsLayoutParams);

            TextView goldTitle = new TextView(this);
            goldTitle.setText(R.string.Obtained_gold);
            goldTitle.setTypeface(null, Typeface.BOLD);
            goldTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            goldTitle.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsInfoLayout.addView(goldTitle);

            // Filled by the info button with getTotalCoins and " coins".
            coinsText = new TextView(this);
            coinsText.setText("0 coins");
            coinsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsInfoLayout.addView(coinsText);

            infoLayout.addView(coinsInfoLayout);

            wiresHelpRow = new LinearLayout(this);
            wiresHelpRow.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row1Params.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
            wiresHelpRow.setLayoutParams(row1Params);

            TextView wiresTitle = new TextView(this);
            wiresTitle.setText(R.string.Electric_wires);
            wiresTitle.setTypeface(null, Typeface.BOLD);
            wiresTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            wiresTitle.setTextColor(Color.parseColor("#ff3c64a4"));

            wiresHelpRow.addView(wiresTitle);

            TextView wiresHelp = new TextView(this);
            wiresHelp.setText("Rotate green wires, white bulbs and batteries to light all bulbs" +
            " of the circuit by the current from the battery.");
            wiresHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            wiresHelpRow.addView(wiresHelp);

            infoLayout.addView(wiresHelpRow);

            resistorsHelpRow = new LinearLayout(this);
            resistorsHelpRow.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row2Params.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
            resistorsHelpRow.setLayoutParams(row2Params);

            TextView resistorsTitle = new TextView(this);
            resistorsTitle.setText(R.string.Rotating_resistors);
            resistorsTitle.setTypeface(null, Typeface.BOLD);
            resistorsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            resistorsTitle.setTextColor(Color.parseColor("#ff3c64a4"));

            resistorsHelpRow.addView(resistorsTitle);

            TextView resistorsHelp = new TextView(this);
            resistorsHelp.setText("Rotate green/red resistors to light all bulbs of the circuit by the current from the battery." +
			    " Only green resistors allow the current to flow, as they have small resistance." +
			    " The red resistors have a large resistance.");
            resistorsHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            resistorsHelpRow.addView(resistorsHelp);

            infoLayout.addView(resistorsHelpRow);

            logicHelpRow = new LinearLayout(this);
            logicHelpRow.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row3Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row3Params.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
            logicHelpRow.setLayoutParams(row3Params);

            TextView logicTitle = new TextView(this);
            logicTitle.setText(R.string.Logic_gates);
            logicTitle.setTypeface(null, Typeface.BOLD);
            logicTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            logicTitle.setTextColor(Color.parseColor("#ff3c64a4"));

            logicHelpRow.addView(logicTitle);

            TextView logicHelp = new TextView(this);
            logicHelp.setText("Touch the gray sources to toggle them between 0 (low voltage) and 1 (high" +
                " voltage). The level is completed, when you glow all the bulbs by high voltage.");
            logicHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            logicHelpRow.addView(logicHelp);

            infoLayout.addView(logicHelpRow);

            diodesHelpRow = new LinearLayout(this);
            diodesHelpRow.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row4Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row4Params.setMargins(AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10), AppState.ceilScaled(10));
            diodesHelpRow.setLayoutParams(row4Params);

            TextView diodesTitle = new TextView(this);
            diodesTitle.setText(R.string.Semiconductor_diodes);
            diodesTitle.setTypeface(null, Typeface.BOLD);
            diodesTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            diodesTitle.setTextColor(Color.parseColor("#ff3c64a4"));

            diodesHelpRow.addView(diodesTitle);

            TextView diodesHelp = new TextView(this);
            diodesHelp.setText("Rotate diodes to light all bulbs of the circuit by the current" + 
                " from the battery. Diodes allow the current to flow only when their anode (triangle)" + 
                " is connected to the plus pole of the battery.");
            diodesHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            diodesHelpRow.addView(diodesHelp);

            infoLayout.addView(diodesHelpRow);

            infoPageBody.addView(scrollView);
        }

        {
            // Info header with only the title.
            infoPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams infoPageHeaderParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            infoPageHeader.setLayoutParams(infoPageHeaderParams);
            infoPageHeader.setOrientation(LinearLayout.VERTICAL);
            infoPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(infoPageHeader);

            LinearLayout infoPageHeaderRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams infoPageHeaderRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            infoPageHeaderRow0.setLayoutParams(infoPageHeaderRow0Params);
            infoPageHeaderRow0.setOrientation(LinearLayout.HORIZONTAL);
            infoPageHeaderRow0.setBackgroundColor(backgroundColor);
            infoPageHeaderRow0.setGravity(Gravity.CENTER_VERTICAL);
            infoPageHeader.addView(infoPageHeaderRow0);
            {
                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Information);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(10),
                    AppState.ceilScaled(5), AppState.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabelParams.weight = 1;
                titleLabelParams.setMargins(AppState.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(titleLabelParams);
                infoPageHeaderRow0.addView(titleLabel);
            }

            // Info bar: previous, home, settings and shop.
            infoPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams infoPageBodyParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            infoPageBar.setLayoutParams(infoPageBodyParams);
            infoPageBar.setOrientation(LinearLayout.VERTICAL);
            infoPageBar.setBackgroundColor(backgroundColor);
            infoPageBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomFrame.addView(infoPageBar);

            GridView imageGrid = new GridView(this);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridParams.setMargins(0, 0, 0, 0);
            imageGrid.setLayoutParams(gridParams);
            imageGrid.setBackgroundColor(backgroundColor);
            imageGrid.setNumColumns(4);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(AppState.ceilScaled(5));
            imageGrid.setHorizontalSpacing(AppState.ceilScaled(5));
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid.setPadding(0, 0, 0, 0);

            int[] imageIds = {
                R.drawable.ic_bar_previous,
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop
            };

            imageGrid.setAdapter(new ImageGridAdapter(this, imageIds));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id) 
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        // "Previous" runs while currentPage is "Info", so updatePageVisibility
                        // returns to the canvas, the level list or Page1, depending on
                        // previousPage.
                        updatePageVisibility();
                    }
                    else
                        if (position == 1)
                        {
                            showPage("Page1");
                        }
                        else
                        if (position == 2)
                        {
                            showPage("Settings");
                        }
                        else
                        {
                            showPage("Shop");
                        }
                }
            });

            infoPageBar.addView(imageGrid);
        }

    {
        // Shop body: a one-column list of the three products.
        shopPageBody = new LinearLayout(this);
        FrameLayout.LayoutParams pageLayoutLParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        shopPageBody.setLayoutParams(pageLayoutLParams);
        shopPageBody.setOrientation(LinearLayout.VERTICAL);
        shopPageBody.setBackgroundColor(Color.BLACK);
        canvasFrame.addView(shopPageBody);

        GridView gridView = new GridView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setPadding(AppState.ceilScaled(20), AppState.ceilScaled(15),
            AppState.ceilScaled(20), AppState.ceilScaled(15));
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setBackgroundColor(Color.parseColor("#ff181228"));
        gridView.setNumColumns(1);
        gridView.setColumnWidth(GridView.AUTO_FIT);
        gridView.setVerticalSpacing(AppState.ceilScaled(15));
        gridView.setHorizontalSpacing(1);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // Row order matches the item ids in the click listener and ShopGridAdapter's positions: 0
        // remove_ads, 1 400_coins, 2 1600_coins.
        String[] texts = 
            new String[] {
                getResources().getString(R.string.Remove_ads), 
                getResources().getString(R.string.coins_400), 
                getResources().getString(R.string.coins_1600)};
            itemAdapter = new ShopGridAdapter(this, texts);
            gridView.setAdapter(itemAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id) 
                {
                    SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // A product whose flag is already "yes" ignores taps. Otherwise the purchase
                    // starts, connecting billing first if needed.
                    if (position == 0)
                    {
                        String removeAdsPaid = sharedPref.getString("Remove ads paid", "no");
                        if (removeAdsPaid.equals("no"))
                            runAfterBillingCheck("remove_ads");
                    }
                    else
                    if (position == 1)
                    {
                        String coinsPaid = sharedPref.getString("400 coins paid", "no");
                        if (coinsPaid.equals("no"))
                            runAfterBillingCheck("400_coins");
                    }
                    else
                    if (position == 2)
                    {
                        String coinsPaid = sharedPref.getString("1600 coins paid", "no");
                        if (coinsPaid.equals("no"))
                            runAfterBillingCheck("1600_coins");                   
                    }
                }
            });

            shopPageBody.addView(gridView);
        }

        {
            // Shop header: a small terms link above the title.
            shopPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutMParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            shopPageHeader.setLayoutParams(pageLayoutMParams);
            shopPageHeader.setOrientation(LinearLayout.VERTICAL);
            shopPageHeader.setBackgroundColor(backgroundColor);
            topFrame.addView(shopPageHeader);

            LinearLayout shopPageHeaderRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams helpPageHeaderRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shopPageHeaderRow0.setLayoutParams(helpPageHeaderRow0Params);
            shopPageHeaderRow0.setOrientation(LinearLayout.VERTICAL);
            shopPageHeaderRow0.setBackgroundColor(backgroundColor);
            shopPageHeaderRow0.setGravity(Gravity.CENTER_HORIZONTAL);
            shopPageHeader.addView(shopPageHeaderRow0);
            {
                TextView termsLink = new TextView(this);
                termsLink.setPadding(AppState.ceilScaled(5), AppState.ceilScaled(2),
                        AppState.ceilScaled(5), AppState.ceilScaled(0));
                termsLink.setClickable(true);
                termsLink.setMovementMethod(LinkMovementMethod.getInstance());
                String link = "<a href='https://acme-games.example/electricpuzzles/termsofuse/'>Terms of Use</a>";
                termsLink.setText(Html.fromHtml(link));
                termsLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                termsLink.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams helpContentParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                termsLink.setLayoutParams(helpContentParams);
                shopPageHeaderRow0.addView(termsLink);

                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Shop);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(AppState.ceilScaled(10), AppState.ceilScaled(1),
                    AppState.ceilScaled(5), AppState.ceilScaled(1));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabel.setLayoutParams(titleLabelParams);
                shopPageHeaderRow0.addView(titleLabel);
            }

            // Shop bar: home, settings and help.
            shopPageBar = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutNParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            shopPageBar.setLayoutParams(pageLayoutNParams);
            shopPageBar.setOrientation(LinearLayout.VERTICAL);
            shopPageBar.setBackgroundColor(backgroundColor);
            shopPageBar.setGravity(Gravity.CENTER_VERTICAL);
            bottomFrame.addView(shopPageBar);

            GridView gridView = new GridView(this);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridParams.setMargins(0, 0, 0, 0);
            // shares the layout params of the settings bar grid
            gridView.setLayoutParams(settingsBarGridParams);
            // settingsBarGridParams is also the layout params object of the settings bottom grid. A
            // change to it through either grid affects both.
            gridView.setBackgroundColor(backgroundColor);
            gridView.setNumColumns(3);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(AppState.ceilScaled(5));
            gridView.setHorizontalSpacing(AppState.ceilScaled(5));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);
            gridView.setPadding(0, 0, 0, 0);

            int[] imageIds = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_help
            };

            gridView.setAdapter(new ImageGridAdapter(this, imageIds));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id) 
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        showPage("Page1");
                    }
                    else
                        if (position == 1)
                        {
                            showPage("Settings");
                        }
                        else
                        {
                            showPage("Help");
                        }
                }
            });

            shopPageBar.addView(gridView);
        }

        // Now: initialization
        hideAllPanels();
        // At the start only Page1's three parts are visible and in front.
        categoryMenu.setVisibility(View.VISIBLE);
        categoryMenu.bringToFront();
        buttonLayout.setVisibility(View.VISIBLE);
        buttonLayout.bringToFront();
        bottomLayout.setVisibility(View.VISIBLE);
        bottomLayout.bringToFront();
        // Both names start as "Page1", so Back on the first screen goes straight to the exit
        // prompt.
        previousPage = "Page1";
        currentPage = "Page1";

        // The order of addView sets the drawing order: topFrame first, then canvasFrame, then
        // bottomFrame. Their vertical stacking comes from the layout rules, not from this order.
        rootLayout.addView(topFrame);
        rootLayout.addView(canvasFrame);
        rootLayout.addView(bottomFrame);

        // Runs last because it adds to bottomBar and invalidates rootLayout, both built above.
        updateToolbar();
    }

    /**
     * Runs only while the manager is idle. Book mode also needs a "Gnd" element before anything
     * runs.
     */
    public void menuSimulation(View view) {
        if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE)
            return;

        if (AppState.modeName.equals("Book")) {
            // A book circuit can only be simulated when it contains a ground
            boolean hasGround = false;
            for (CircuitElement circuitElement : AppState.circuitManager.circuitElements) {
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

        // Both of these branches stop a running simulation, because startSimulation and
        // toggleSimulation reset it when it runs. When nothing runs, the popup offers the two ways
        // to start.
        if (AppState.simulationRequested && AppState.simulationRunning) {
            startSimulation();
        } else if (!AppState.simulationRequested && AppState.simulationRunning) {
            toggleSimulation();
        } else {
            showSimulationMenu(view);
        }
    }

    /**
     * Hides every page part. The scroll handles and the canvas frame are left as they are.
     */
    public void hideAllPanels() {
        canvasOverlay.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        levelPageBody.setVisibility(View.GONE);
        levelPageHeader.setVisibility(View.GONE);
        levelPageBar.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        settingsPageBody.setVisibility(View.GONE);
        canvasPageBar.setVisibility(View.GONE);
        canvasPageHeader.setVisibility(View.GONE);
        settingsPageHeader.setVisibility(View.GONE);
        settingsPageBar.setVisibility(View.GONE);
        helpPageBody.setVisibility(View.GONE);
        helpPageHeader.setVisibility(View.GONE);
        helpPageBar.setVisibility(View.GONE);
        infoPageBody.setVisibility(View.GONE);
        infoPageHeader.setVisibility(View.GONE);
        infoPageBar.setVisibility(View.GONE);
        shopPageBody.setVisibility(View.GONE);
        shopPageHeader.setVisibility(View.GONE);
        shopPageBar.setVisibility(View.GONE);
    }

    /**
     * Only the thickness goes to zero. The length and margin stay, so resizeScrollHandles shows
     * the handles again where they were.
     */
    public void collapseScrollHandles() {
        FrameLayout.LayoutParams verticalParams = (FrameLayout.LayoutParams) verticalScrollHandle.getLayoutParams();
        verticalParams.width = 0;
        verticalScrollHandle.setLayoutParams(verticalParams);
        FrameLayout.LayoutParams horizontalParams = (FrameLayout.LayoutParams) horizontalScrollHandle.getLayoutParams();
        horizontalParams.height = 0;
        horizontalScrollHandle.setLayoutParams(horizontalParams);
    }

    /**
     * Page2, Canvas, Shop, Settings and Help go back to Page1, and Info returns to previousPage.
     * For example Canvas, then Info, then Back shows Canvas again. Page1 asks before closing.
     */
    @Override
    public void onBackPressed() {
        if (currentPage != null && !currentPage.equals("Page1")) {
            if (previousPage != null && !previousPage.equals("")) {
                if (currentPage.equals("Page2") || currentPage.equals("Canvas")) {
                    hideAllPanels();
                    showPage("Page1");
                    return;
                }
                if (currentPage.equals("Shop") || currentPage.equals("Settings") || currentPage.equals("Help")) {
                    hideAllPanels();
                    showPage("Page1");
                    return;
                }
                hideAllPanels();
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
                        // The timer is stopped before the tasks end, so no tick posts work to a
                        // closing activity.
                        MainActivity.this.stopTimer();
                        MainActivity.this.finishAffinity();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.No), null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else, since every later step reads or writes preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefEditor = preferences.edit();
        // Writes "App theme" back with "Dark" as the default, so the key exists.
        prefEditor.putString("App theme", preferences.getString("App theme", "Dark"));
        prefEditor.commit();

        // primaryColor and endColor are strings that the button builders pass to Color.parseColor.
        // They must be valid color strings before buildUi.
        primaryColor = "#00000000";
        endColor = "#ff00ccff";
        backgroundColor = Color.argb(255, 30, 30, 30);
        // The theme is set before any view is created.
        setTheme(R.style.DarkTheme);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppState.gridColor);

        analytics = FirebaseAnalytics.getInstance(this);

        // A null bundle is a fresh start: settings are made, assets copied and storage set up.
        // Otherwise the activity is being recreated and restores its circuit.
        if (savedInstanceState == null) {
            // initSettings creates AppState.circuitManager and the level folders, which the copies
            // and error logs below need.
            initSettings();

            copyFileFromAssets(getFilesDir(), "SWITCHEDHIGH", "SWITCHEDHIGH");
            copyFileFromAssets(getFilesDir(), "SWITCHEDLOW", "SWITCHEDLOW");

            // Create Picture files
            String[] fileNames = null;
            // Each asset folder is listed and every file is copied into its folder under the files
            // directory. A failed listing is logged and that folder is skipped.
            try {
                fileNames = getAssets().list("Pictures");
            } catch (IOException e) {
                AppState.circuitManager.writeLog("MainActivity", "IOException at writing Pictures files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets(AppState.picturesDir, fileNames[i], "Pictures/" + fileNames[i]);
                }
            }

            // Create Electric Wires files
            try {
                fileNames = getAssets().list("ElectricWires");
            } catch (IOException e) {
                AppState.circuitManager.writeLog("MainActivity", "IOException at writing ElectricWires files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets(AppState.elecWiresDir, fileNames[i], "ElectricWires/" + fileNames[i]);
                }
            }

            // Create RotatingResistors files
            try {
                fileNames = getAssets().list("RotatingResistors");
            } catch (IOException e) {
                AppState.circuitManager.writeLog("MainActivity", "IOException at writing RotatingResistors files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets(AppState.rotResDir, fileNames[i], "RotatingResistors/" + fileNames[i]);
                }
            }

            // Create LogicGates files
            try {
                fileNames = getAssets().list("LogicGates");
            } catch (IOException e) {
                AppState.circuitManager.writeLog("MainActivity", "IOException at writing LogicGates files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets(AppState.gatesDir, fileNames[i], "LogicGates/" + fileNames[i]);
                }
            }

            // Create SemiconductorDiodes files
            try {
                fileNames = getAssets().list("SemiconductorDiodes");
            } catch (IOException e) {
                AppState.circuitManager.writeLog("MainActivity", "IOException at writing SemiconductorDiodes files in onCreate()");
                fileNames = null;
            }

            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileFromAssets(AppState.diodesDir, fileNames[i], "SemiconductorDiodes/" + fileNames[i]);
                }
            }

            SharedPreferences themePreferences = PreferenceManager.getDefaultSharedPreferences(this);
            themePreferences.edit().putString("Theme", themePreferences.getString("Theme", "Black"));

            // Runs after the copies, because it stores the current version that copyFileFromAssets
            // compares against.
            initStorage();
        } else {  // Get UI status from shared preferences
            // This is a repopulation of an activity that had been destroyed, after a rotation for example.

            String newFileName;
            String newMessage;
            int undoreturned;
            int undosaved;

            // Remember the user interface. Reset the data at first
            if (AppState.circuitManager != null) {
                newFileName = AppState.circuitManager.getFileName();
                newMessage = AppState.circuitManager.directory.toString();
                undoreturned = AppState.circuitManager.currentSlot;
                undosaved = AppState.circuitManager.lastSavedSlot;

                AppState.circuitManager = new CircuitManager(this);
                AppState.circuitManager.mode = CircuitManager.PageState.PAGE_IDLE;
                // initSettings does not run here: the board's background follows its stored setting.
                lighterBackground = preferences.getString("Lighter background", "no").equals("yes");
            } else {
                // Reset settings
                initSettings();

                // Retrieve message
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                newFileName = sharedPreferences.getString("FILENAME", "Untitled");
                undoreturned = sharedPreferences.getInt("UNDO_RETURNED", 0);
                undosaved = sharedPreferences.getInt("UNDO_LASTSAVED", 0);
                AppState.lastUndoRedoFile = sharedPreferences.getString("LAST_UNDOREDOFILE", "");

                // Set directories
                initStorage();
                // The directory default needs AppState.internalDir, so initStorage runs first.
                newMessage = sharedPreferences.getString("DIRECTORY", AppState.internalDir.toString());
            }

            // The last undo snapshot is reloaded from undoDir. The third argument is false in
            // Normal and Restricted mode and true otherwise.
            if (AppState.modeName.equals("Normal") || AppState.modeName.equals("Restricted"))
                AppState.circuitManager.loadFile(AppState.undoDir.toString(), "/" + AppState.lastUndoRedoFile, false, true);
            else
                AppState.circuitManager.loadFile(AppState.undoDir.toString(), "/" + AppState.lastUndoRedoFile, true, true);

            // Restore old data
            AppState.circuitManager.lastSavedSlot = undosaved;
            AppState.circuitManager.currentSlot = undoreturned;
            AppState.circuitManager.setFileName(newFileName);
            AppState.circuitManager.setDirectory(newMessage);
            AppState.circuitManager.setCircuitName(newFileName);

            if (AppState.modeName.equals("Normal") || AppState.modeName.equals("Restricted"))
                AppState.circuitManager.updateTitle(newFileName, false);
            else
                AppState.circuitManager.updateTitle(newFileName, true);

            // Only Calc mode enables the up button. onOptionsItemSelected consumes home without
            // doing anything.
            if (AppState.modeName.equals("Calc")) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }

        // The action bar is hidden. buildUi then builds every page, and uiReady is set before the
        // content view is attached.
        getActionBar().hide();
        buildUi();
        AppState.uiReady = true;

        setContentView(rootLayout);

        // Ads get initialized
        adLoaded = false;

        // The ads library is initialized before the first interstitial and rewarded loads below.
        MobileAds.initialize(this);

        interstitialAd = new InterstitialAd(this);

        if (useTestAds) {
            interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        } else {
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        // onAdFailedToLoad(int) reports the raw error code. Closing the ad loads the next one and
        // toggles the simulation.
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

        // The interstitial listener is set before the first load, so its callbacks cover this load
        // too.
        loadAd();
        loadRewardedAd();

        PurchaseListener purchaseListener = new PurchaseListener(this);

        // On a successful connection, owned in-app items are checked with allItems false and
        // report true. Items no longer owned are set back to "no", and a toast reports changes.
        billingClient = BillingClient.newBuilder(this).setListener(purchaseListener).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    List<Purchase> purchases = MainActivity.this.billingClient.queryPurchases("inapp").getPurchasesList();

                    handlePurchases2(purchases, false, true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The connection is ended whenever the activity is destroyed, whatever the reason.
        BillingClient client = billingClient;
        if (client != null) {
            // End the billing connection
            client.endConnection();
        }

        // When the activity is finishing, the timer stops and the executor gets at most 60 ms to
        // end. On a recreation only the circuit view is detached. AppState.circuitManager.layout outlives
        // this activity, and a view can have only one parent. An activity finished for a restart
        // is destroyed after its successor has made its own circuit, timer and executor: it leaves them alone.
        if (isFinishing() && AppState.circuitManager.activity == this) {
            stopTimer();
            AppState.scheduler.shutdownNow();
            try {
                AppState.scheduler.awaitTermination(60L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                AppState.circuitManager.writeLog("MainActivity", "Exception in stopping scheduleTaskExecutor in onDestroy()");
            }
        } else {
            canvasOverlay.removeView(AppState.circuitManager.layout);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home id is consumed, and it does nothing. Other items go to the default
        // handling.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // commit writes synchronously, so the values are stored before the activity can be killed
        // in the background. onCreate reads them back when AppState.circuitManager is null.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saves the file name, directory, undo slots, mode and last undo file, the values onCreate
        // reads when it has no manager.
        editor.putString("FILENAME", AppState.circuitManager.getFileName());
        editor.putString("DIRECTORY", AppState.circuitManager.directory.toString());
        editor.putInt("UNDO_RETURNED", AppState.circuitManager.currentSlot);
        editor.putInt("UNDO_LASTSAVED", AppState.circuitManager.lastSavedSlot);
        editor.putString("APP_MODE", AppState.modeName);
        editor.putString("LAST_UNDOREDOFILE", AppState.lastUndoRedoFile);
        editor.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Owned items are checked on each resume without a toast, so a purchase finished elsewhere
        // updates the flags.
        if (billingClient != null && billingClient.isReady()) {
            handlePurchases2(billingClient.queryPurchases("inapp").getPurchasesList(), false, false);
        }

        if (AppState.modeName.equals("Calc") && AppState.pendingResume) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
        }

        // AppState.menuInvalid asks for the options menu to be rebuilt.
        if (AppState.menuInvalid) {
            invalidateOptionsMenu();
        }

        // When the views are out of date, both rows are cleared and the toolbar rebuilt, then the
        // flag is reset.
        if (AppState.viewsInvalid) {
            buttonRow.removeAllViews();
            bottomBar.removeAllViews();
            updateToolbar();

            AppState.viewsInvalid = false;
        }

        // A pending resume stops any run, loads the resume file, and lays the circuit out again.
        // The third loadFile argument is true in Book and Calc modes.
        if (AppState.pendingResume) {
            // This resumes data from the history
            if (AppState.simulationRunning) resetSimulation();
            AppState.renderNeeded = false;

            if (AppState.modeName.equals("Book") || AppState.modeName.equals("Calc"))
                AppState.circuitManager.loadFile(AppState.resumeDirectory, AppState.resumeFileName, true, false);
            else
                AppState.circuitManager.loadFile(AppState.resumeDirectory, AppState.resumeFileName, false, false);

            AppState.circuitManager.updateLayout(false, false);

            AppState.pendingResume = false;
        }

        // AppState.pendingReset is only cleared here.
        if (AppState.pendingReset) {
            AppState.pendingReset = false;
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app through Home stops a running simulation.
        if (AppState.simulationRunning) resetSimulation();
    }

    /**
     * Requests a new interstitial, non-personalized when consent withheld personalization.
     */
    public final void loadAd() {

        if (!AppState.adsPersonalized) {

            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            interstitialAd.loadAd(request);

        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Rotates each selected element by 90, settles the circuit, calculates it and records an undo
     * step. An idle manager and a non-empty selection are required.
     */
    public void runCalculation() {
        if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE)
            return;

        // A null or empty selectedElements list returns here, before any running simulation is
        // reset.
        if (AppState.circuitManager.selectedElements == null) return;
        if (AppState.circuitManager.selectedElements.size() == 0) return;

        if (AppState.simulationRunning) resetSimulation();

        CircuitManager circuit = AppState.circuitManager;
        // Every selected element is rotated by 90 before resolving, each time this runs.
        for (CircuitElement wire : circuit.selectedElements) {
            wire.rotate(90, true);
        }

        // Repeat until no element needs further processing
        boolean changed;
        // Each pass stops at the first element whose resolveElement returns true and starts over.
        // The loop ends only after a full pass where every element returns false.
        do {
            changed = false;
            for (CircuitElement circuitElement : circuit.circuitElements) {
                changed = circuit.resolveElement(circuitElement);
                if (changed) {
                    break;
                }
            }
        } while (changed);

        // Calculates once the circuit has settled, then moves the undo slot on.
        circuit.calculateCircuit();
        AppState.circuitManager.advanceSlot();

        // In Restricted mode the rotation also toggles the simulation, so a running board stops
        // and a stopped one runs.
        if (AppState.modeName.equals("Restricted")) {
            toggleSimulation();
        }
    }

    /**
     * Marks the run as requested, then toggles. A running simulation is therefore stopped rather
     * than restarted.
     */
    public void startSimulation() {
        AppState.simulationRequested = true;
        toggleSimulation();
    }

    /**
     * When stopped, this resets the run settings and flags and starts the timer. When running, it
     * resets. Both branches lay the circuit out again.
     */
    public void toggleSimulation() {

        AppState.stopping = false;

        if (!AppState.simulationRunning) {

            // The old timer stops before startTimer, so two timers never run at once.
            stopTimer();

            // Get the simulation instructions from the Main component on the grid
            CircuitPart mainComponent = AppState.settingsElement.findByName("Main");
            // Options that a run could have changed are set back to their defaults, so each run
            // starts the same way.
            AppState.plotEnabled = false;
            AppState.selectedElement = null;
            AppState.timeStepFixed = false;
            AppState.showWaveform = false;
            AppState.showNodes = false;
            AppState.autoScale = true;
            AppState.autoRange = true;
            AppState.autoOffset = true;
            AppState.autoSave = true;
            AppState.logEnabled = false;
            AppState.timeOffsetActive = false;
            AppState.timeOffset = 0;
            AppState.sweepFlagA = false;
            AppState.sweepFlagB = false;
            AppState.sweepFlagC = false;
            AppState.sweepFlagD = false;
            AppState.sweepFlagE = false;
            AppState.sweepFlagF = false;

            // Clears each element's change flag before the run.
            for (CircuitElement circuitElement : AppState.circuitManager.circuitElements) { // Loop through all Components
                circuitElement.hasChanges = false;
            }

            // With autoTime "no", the run starts from the transStart value. Otherwise a positive
            // maximum time step moves the start to 0 and sets an offset of twice that step; for
            // example 0.5 gives timeOffset 1.0. A step of zero or less falls back to the transStart
            // value with no offset.
            if (mainComponent.autoTime.toString().equals("no")) {
                AppState.startValue = AppState.parseFloatSafe(mainComponent.transStart.toString());
            } else {

                float maxDelay = AppState.circuitManager.getMaxTimeStep();

                if (maxDelay > 0) {
                    AppState.startValue = 0;
                    AppState.timeOffset = 2 * maxDelay;
                    AppState.timeOffsetActive = true;
                } else {
                    AppState.startValue = AppState.parseFloatSafe(mainComponent.transStart.toString());
                    AppState.timeOffset = 0;
                    AppState.timeOffsetActive = false;
                }
            }

            // Steps start from 1, and the four probes are cleared, so no old measurement carries
            // into this run.
            AppState.startStep = 1;
            AppState.stepCount = 1;
            AppState.probeA = null;
            AppState.probeB = null;
            AppState.probeC = null;
            AppState.probeD = null;
            AppState.uiReady = false;
            // A run starts afresh: no solver run or plot is pending, and the first step clears the
            // old results (resetPending with restartRequired drops the previous plot).
            AppState.stepReady = true;
            AppState.plotDone = true;
            AppState.simulationFinished = true;
            AppState.resetPending = true;
            AppState.restartRequired = true;
            AppState.simulationRunning = true;
            // Starts only after all flags are set, because the first tick runs at once with no
            // delay.
            startTimer();
            // Shows the pause icon while running. The timer callback and resetSimulation change it
            // back to play.
            if (AppState.modeName.equals("Normal") && runStopButton != null) {
                runStopButton.setImageResource(R.drawable.ic_media_pause_black);
            }

        } else {
            resetSimulation();
        }

        // Runs in both branches, so the board shows the new run state.
        AppState.circuitManager.updateLayout(true, true);
    }

    /**
     * Shown only when no simulation runs. "Run" sets simulationRequested through startSimulation,
     * and the other item starts without it.
     */
    public void showSimulationMenu(View view) {
        PopupMenu simPopup = new PopupMenu(this, view);
        simPopup.getMenu().add(getResources().getString(R.string.Run));
        simPopup.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        simPopup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String itemTitle = (String)item.getTitle();
                        if (itemTitle.equals(getResources().getString(R.string.Run)))
                            startSimulation();
                        else
                            toggleSimulation();
                        return true;
                    }
                }
        );
        simPopup.show();
    }

    // Nastavení aplikace
    public void initSettings() {

        // Resets AppState and this activity to their defaults, creates the circuit manager,
        // folders and scheduler, asks for ad consent when ads are not paid, and copies stored
        // preferences into AppState.
        SharedPreferences.Editor preferencesEditor;
        String setting;

        // Pixels per density-independent pixel of this screen.
        AppState.pxPerDp = getResources().getDisplayMetrics().density;
        resyncAfterScale = false;
        AppState.logBuffer = new StringBuffer();
        AppState.unsavedChanges = false;
        AppState.lastFileName = null;
        // The game starts in Restricted mode. Touch panning is off there, and openLevel starts the
        // simulation itself.
        AppState.modeName = "Restricted";

        useTestAds = false;
        coinsUnlocked = false;
        adsRemoved = false;
        forceCopy = false;

        AppState.variantEnabled = false;
        AppState.snapToGrid = false;
        AppState.autoSave = true;
        AppState.showCoordinates = true;
        AppState.useAltCursor = false;

        // Every call replaces the shared manager with a new idle one bound to this activity.
        AppState.circuitManager = new CircuitManager(this);
        AppState.circuitManager.mode = CircuitManager.PageState.PAGE_IDLE;

        AppState.zoomLevel = 5.0F;

        AppState.isPaused = false;

        AppState.selectionMode = 1;
        AppState.zoomStep = 1;
        AppState.maxSteps = 5;

        AppState.pendingFile = null;
        AppState.pendingNetlist = null;
        AppState.simulationRunning = false;
        AppState.needsRedraw = false;
        AppState.simulationFinished = false;
        AppState.errorMessage = null;

        AppState.labelsVisible = AppState.defaultVisible;
        AppState.valuesVisible = AppState.defaultVisible;

        // Clear all 21 used-plot-colour flags
        AppState.usedPlotColors = new int[21];
        for (int i=0; i < AppState.usedPlotColors.length; i++) {
            AppState.usedPlotColors[i] = 0;
        }

        // Personalized until the consent callback decides otherwise.
        AppState.adsPersonalized = true;
        AppState.lowQualityMode = false;

        String alreadyPaid = PreferenceManager.getDefaultSharedPreferences(this).getString("Remove ads paid", "no");

        // Consent is asked only while "Remove ads paid" is "no".
        if (alreadyPaid != null && alreadyPaid.equals("no")) // pokud není zaplaceno, zobrazujeme reklamy
        {
            final ConsentInformation consentInformation;
            {
                consentInformation = ConsentInformation.getInstance(this);
            }

            String[] publisherIds = {"pub-0000000000000000"};

            // Outside the EEA, ads stay personalized and both ad networks get consent, with gdpr
            // "0". Inside it or when unknown: UNKNOWN opens the form, PERSONALIZED gives consent
            // with gdpr "1", and any other status turns personalization off.
            ConsentInfoUpdateListener consentInfoUpdateListener = new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.

                    JSONObject privacyInfo = new JSONObject();
                    if (consentInformation != null && !consentInformation.isRequestLocationInEeaOrUnknown()) {
                        AppState.adsPersonalized = true;
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                        try {
                            privacyInfo.put("gdpr_consent_available", true);
                            privacyInfo.put("gdpr", "0");
                        }
                        catch (JSONException e) {
                            // A JSON error is only printed. The network is still updated with
                            // whatever the object holds.
                            e.printStackTrace();
                        }
                        InMobiSdk.updateGDPRConsent(privacyInfo);
                    }
                    else {
                        // An UNKNOWN status only opens the consent form. AppState.adsPersonalized keeps
                        // whatever it held, which is true from the reset earlier in this method
                        // unless an earlier callback changed it.
                        if   (consentStatus == ConsentStatus.UNKNOWN) {
                            MainActivity.showConsentForm(MainActivity.this);
                        } else
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    AppState.adsPersonalized = true;
                                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                                    try {
                                        privacyInfo.put("gdpr_consent_available", true);
                                        privacyInfo.put("gdpr", "1");
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    InMobiSdk.updateGDPRConsent(privacyInfo);
                                }
                            else {
                                AppState.adsPersonalized = false;
                                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                                try {
                                    privacyInfo.put("gdpr_consent_available", false);
                                    privacyInfo.put("gdpr", "1");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                InMobiSdk.updateGDPRConsent(privacyInfo);
                            }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    StringHelper.sendConcatenated("onFailedToUpdateConsentInfo: ", errorDescription, AppState.circuitManager, "MainActivity");
                }
            };

            consentInformation.requestConsentInfoUpdate(publisherIds, consentInfoUpdateListener);
        }

        // The files directory path is stored for other code.
        AppState.filesDirPath = this.getFilesDir().getPath();

        // Each directory falls back to the files directory itself when its subdirectory is not
        // writable. Several of these AppState fields can therefore name the same folder, and code
        // writing into them must not count on separate locations.
        if (AppState.isInternalDirWritable(this, AppState.cacheDirName)) {
            AppState.cacheDir = new File(this.getFilesDir(), AppState.cacheDirName);
        }
        else {
            AppState.cacheDir = this.getFilesDir();
        }
        if (AppState.isInternalDirWritable(this, AppState.tempUndoSuffix)) {
            AppState.undoDir = new File(this.getFilesDir(), AppState.tempUndoSuffix);
        }
        else {
            AppState.undoDir = this.getFilesDir();
        }
        if (AppState.isInternalDirWritable(this, AppState.libraryDir)) {
            AppState.libDir = new File(this.getFilesDir(), AppState.libraryDir);
        }
        else {
            AppState.libDir = this.getFilesDir();
        }
        if (AppState.isInternalDirWritable(this, AppState.exportDirName)) {
            AppState.exportDir = new File(this.getFilesDir(), AppState.exportDirName);
        }
        else {
            AppState.exportDir = this.getFilesDir();
        }
        if (AppState.isInternalDirWritable(this, AppState.backupDirName)) {
            AppState.backupDir = new File(this.getFilesDir(), AppState.backupDirName);
        }
        else {
            AppState.backupDir = this.getFilesDir();
        }
        if (AppState.isInternalDirWritable(this, AppState.userDirName)) {
            AppState.userDir = new File(this.getFilesDir(), AppState.userDirName);
        }
        else {
            AppState.userDir = this.getFilesDir();
        }
        // The Pictures folder and the four level folders: onCreate copies the assets into them and
        // openLevel loads the levels from them.
        AppState.picturesDir = new File(this.getFilesDir(), AppState.picturesPath);
        AppState.elecWiresDir = new File(this.getFilesDir(), AppState.electricWiresPath);
        AppState.rotResDir = new File(this.getFilesDir(), AppState.rotResistorsPath);
        AppState.gatesDir = new File(this.getFilesDir(), AppState.logicGatesPath);
        AppState.diodesDir = new File(this.getFilesDir(), AppState.diodesPath);
        // The level and picture folders are created if missing, so copyFileFromAssets can write
        // into them.
        for (File dir : new File[] {AppState.picturesDir, AppState.elecWiresDir, AppState.rotResDir, AppState.gatesDir, AppState.diodesDir}) {
            dir.mkdirs();
        }

        // A single-thread scheduler runs the timer ticks. With DiscardOldestPolicy, tasks that the
        // executor rejects replace the oldest queued one. onDestroy shuts it down when the
        // activity finishes.
        AppState.scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardOldestPolicy());

        // Základní (systémová) nastavení

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each setting below is read with its default and written back, so every key exists after
        // the first start. Its AppState field is set from the value read.
        preferencesEditor = mySharedPreferences.edit();

        // globální nastavení
        setting = mySharedPreferences.getString("Graph/text switching", "yes");
        preferencesEditor.putString("Graph/text switching", setting);
        // Boolean settings are true only for the exact text "yes". Any other text counts as false.
        if (setting.equals("yes")) AppState.autoToggleProbes = true; else AppState.autoToggleProbes = false;

        setting = mySharedPreferences.getString("Rectangle selection", "no");
        preferencesEditor.putString("Rectangle selection", setting);
        if (setting.equals("yes")) AppState.suppressHighlight = true; else AppState.suppressHighlight = false;

        setting = mySharedPreferences.getString("Highlight wires", "yes");
        preferencesEditor.putString("Highlight wires", setting);
        if (setting.equals("yes")) AppState.pinHighlight = true; else AppState.pinHighlight = false;

        setting = mySharedPreferences.getString("Non-transparent graphs", "no");
        preferencesEditor.putString("Non-transparent graphs", setting);
        if (setting.equals("yes")) AppState.useBackgroundColor = true; else AppState.useBackgroundColor = false;

        setting = mySharedPreferences.getString("Selection color", "#ffffff00");
        preferencesEditor.putString("Selection color", setting);
        // Color settings go through parseColorSafe, so a bad stored string is turned into a color
        // there.
        AppState.selectionColor = AppState.parseColorSafe(setting);

        setting = mySharedPreferences.getString("Wire indicator color", "#ffcccccc");
        preferencesEditor.putString("Wire indicator color", setting);
        // Index 20 is written without a length check, so AppState.traceColors must already hold at
        // least 21 entries here. Indices 1 to 5 below are written only when the length is exactly
        // 21.
        AppState.traceColors[20] = setting;

        setting = mySharedPreferences.getString("LED effects", "yes");
        preferencesEditor.putString("LED effects", setting);
        if (setting.equals("yes")) AppState.ledEffects = true; else AppState.ledEffects = false;

        setting = mySharedPreferences.getString("Absolute tolerance", "1E-12");
        preferencesEditor.putString("Absolute tolerance", setting);
        // Numeric settings such as "1E-12" are parsed with parseFloatSafe, and the iteration limit
        // with parseIntSafe.
        AppState.tolerance = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Relative tolerance", "5E-3");
        preferencesEditor.putString("Relative tolerance", setting);
        AppState.relativeTolerance = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Voltage tolerance", "1E-6");
        preferencesEditor.putString("Voltage tolerance", setting);
        AppState.epsilon = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Transient tolerance", "100");
        preferencesEditor.putString("Transient tolerance", setting);
        AppState.maxGain = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Iteration limit", "50");
        preferencesEditor.putString("Iteration limit", setting);
        AppState.maxRetries = AppState.parseIntSafe(setting);

        setting = mySharedPreferences.getString("Minimum conductance", "100E-12");
        preferencesEditor.putString("Minimum conductance", setting);
        AppState.chargeEpsilon = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Lamp effects", "yes");
        preferencesEditor.putString("Lamp effects", setting);
        if (setting.equals("yes")) AppState.lampEffects = true; else AppState.lampEffects = false;

        setting = mySharedPreferences.getString("Logic effects", "yes");
        preferencesEditor.putString("Logic effects", setting);
        if (setting.equals("yes")) AppState.logicEffects = true; else AppState.logicEffects = false;

        setting = mySharedPreferences.getString("LED max current", "10E-3");
        preferencesEditor.putString("LED max current", setting);
        AppState.ledMaxCurrent = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Disable LED break", "no");
        preferencesEditor.putString("Disable LED break", setting);
        if (setting.equals("yes")) AppState.disableLedBreak = true; else AppState.disableLedBreak = false;

        setting = mySharedPreferences.getString("Disable nonactive labels", "no");
        preferencesEditor.putString("Disable nonactive labels", setting);
        if (setting.equals("yes")) AppState.limitStateLabels = true; else AppState.limitStateLabels = false;

        setting = mySharedPreferences.getString("Tmax divider", "1");
        preferencesEditor.putString("Tmax divider", setting);
        AppState.stepDivisor = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Don't reset simulation settings", "no");
        preferencesEditor.putString("Don't reset simulation settings", setting);
        if (setting.equals("yes")) AppState.keepSimSettings = true; else AppState.keepSimSettings = false;

        // These three are only written back here and set no AppState field.
        setting = mySharedPreferences.getString("Native parameter's scrollbar", "no");
        preferencesEditor.putString("Native parameter's scrollbar", setting);

        setting = mySharedPreferences.getString("Apply Theme when opening circuits", "no");
        preferencesEditor.putString("Apply Theme when opening circuits", setting);

        setting = mySharedPreferences.getString("Language", "English");
        preferencesEditor.putString("Language", setting);

        setting = mySharedPreferences.getString("Current indicators", "Triangle");
        preferencesEditor.putString("Current indicators", setting);
        // "Arrow" gives style 1, "Rectangle" 2 and "Triangle 2" 3. "Triangle" and any other text
        // give 0.
        if (setting.equals("Arrow")) AppState.arrowStyle = 1;
        else if (setting.equals("Rectangle")) AppState.arrowStyle = 2;
        else if (setting.equals("Triangle 2")) AppState.arrowStyle = 3;
        else AppState.arrowStyle = 0;

        setting = mySharedPreferences.getString("Preserve voltages", "no");
        preferencesEditor.putString("Preserve voltages", setting);
        if (setting.equals("yes")) AppState.forceSimulation = true; else AppState.forceSimulation = false;

        setting = mySharedPreferences.getString("Wire color", "#ff555555");
        preferencesEditor.putString("Wire color", setting);
        AppState.customWireColor = AppState.parseColorSafe(setting);

        setting = mySharedPreferences.getString("Activate wire color", "no");
        preferencesEditor.putString("Activate wire color", setting);
        if (setting.equals("yes")) AppState.customWireColorEnabled = true; else AppState.customWireColorEnabled = false;

        setting = mySharedPreferences.getString("Symbol color", "#ff555555");
        preferencesEditor.putString("Symbol color", setting);
        AppState.customPinColor = AppState.parseColorSafe(setting);

        setting = mySharedPreferences.getString("Activate symbol color", "no");
        preferencesEditor.putString("Activate symbol color", setting);
        if (setting.equals("yes")) AppState.customPinColorEnabled = true; else AppState.customPinColorEnabled = false;

        setting = mySharedPreferences.getString("Plot color 1", "#ff008000");
        preferencesEditor.putString("Plot color 1", setting);
        // Plot colors go into traceColors slots 1 to 5 only when the array has exactly 21 entries.
        if (AppState.traceColors != null && AppState.traceColors.length == 21)
        {
            AppState.traceColors[1] = setting;
        }

        setting = mySharedPreferences.getString("Plot color 2", "#ffff0000");
        preferencesEditor.putString("Plot color 2", setting);
        if (AppState.traceColors != null && AppState.traceColors.length == 21)
        {
            AppState.traceColors[2] = setting;
        }

        setting = mySharedPreferences.getString("Plot color 3", "#ff0000ff");
        preferencesEditor.putString("Plot color 3", setting);
        if (AppState.traceColors != null && AppState.traceColors.length == 21)
        {
            AppState.traceColors[3] = setting;
        }

        setting = mySharedPreferences.getString("Plot color 4", "#ff8b4513");
        preferencesEditor.putString("Plot color 4", setting);
        if (AppState.traceColors != null && AppState.traceColors.length == 21)
        {
            AppState.traceColors[4] = setting;
        }

        setting = mySharedPreferences.getString("Plot color 5", "#ff800080");
        preferencesEditor.putString("Plot color 5", setting);
        if (AppState.traceColors != null && AppState.traceColors.length == 21)
        {
            AppState.traceColors[5] = setting;
        }

        setting = mySharedPreferences.getString("Node color", "#ff555555");
        preferencesEditor.putString("Node color", setting);
        AppState.customColor = AppState.parseColorSafe(setting);

        setting = mySharedPreferences.getString("Activate node color", "no");
        preferencesEditor.putString("Activate node color", setting);
        if (setting.equals("yes")) AppState.useCustomColor = true; else AppState.useCustomColor = false;

        setting = mySharedPreferences.getString("Integration method", "Trap");
        preferencesEditor.putString("Integration method", setting);
        // The method name is stored as the raw text, for example "Trap".
        AppState.integrationMethod = setting;

        setting = mySharedPreferences.getString("Fill elements", "no");
        preferencesEditor.putString("Fill elements", setting);
        if (setting.equals("yes")) AppState.fillElements = true; else AppState.fillElements = false;

        setting = mySharedPreferences.getString("Element color", "#ffe5ffff");
        preferencesEditor.putString("Element color", setting);
        AppState.normalColor = AppState.parseColorSafe(setting);

        setting = mySharedPreferences.getString("Hide indicators", "no");
        preferencesEditor.putString("Hide indicators", setting);
        if (setting.equals("yes")) AppState.hideDots = true; else AppState.hideDots = false;

        setting = mySharedPreferences.getString("Constant speed", "yes");
        preferencesEditor.putString("Constant speed", setting);
        if (setting.equals("yes")) AppState.constantSpeed = true; else AppState.constantSpeed = false;

        setting = mySharedPreferences.getString("Custom logic IC effects", "yes");
        preferencesEditor.putString("Custom logic IC effects", setting);
        if (setting.equals("yes")) AppState.customLogicIcEffects = true; else AppState.customLogicIcEffects = false;

        setting = mySharedPreferences.getString("Use ngspice", "yes");
        preferencesEditor.putString("Use ngspice", setting);
        // "Use ngspice" sets AppState.asciiRawFile.
        if (setting.equals("yes")) AppState.asciiRawFile = true; else AppState.asciiRawFile = false;

        setting = mySharedPreferences.getString("Activate rshunt", "yes");
        preferencesEditor.putString("Activate rshunt", setting);
        if (setting.equals("yes")) AppState.useRshunt = true; else AppState.useRshunt = false;
        setting = mySharedPreferences.getString("Activate rseries", "no");
        preferencesEditor.putString("Activate rseries", setting);
        if (setting.equals("yes")) AppState.useRseries = true; else AppState.useRseries = false;

        setting = mySharedPreferences.getString("rshunt", "10E9");
        preferencesEditor.putString("rshunt", setting);
        AppState.rshunt = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("rseries", "100E-6");
        preferencesEditor.putString("rseries", setting);
        AppState.rseries = AppState.parseFloatSafe(setting);

        setting = mySharedPreferences.getString("Hide LED indicators", "no");
        preferencesEditor.putString("Hide LED indicators", setting);
        if (setting.equals("yes")) AppState.ledMode = true; else AppState.ledMode = false;

        setting = mySharedPreferences.getString("Disable labels in Restricted mode", "no");
        preferencesEditor.putString("Disable labels in Restricted mode", setting);
        if (setting.equals("yes")) AppState.displayModeActive = true; else AppState.displayModeActive = false;

        // Preferences stored back with their defaults, without a matching setting
        preferencesEditor.putString("Electric wires max finished level", mySharedPreferences.getString("Electric wires max finished level", "0"));
        preferencesEditor.putString("Rotating resistors max finished level", mySharedPreferences.getString("Rotating resistors max finished level", "0"));
        preferencesEditor.putString("Semiconductor diodes max finished level", mySharedPreferences.getString("Semiconductor diodes max finished level", "0"));
        preferencesEditor.putString("Logic gates max finished level", mySharedPreferences.getString("Logic gates max finished level", "0"));

        preferencesEditor.putString("Electric wires gold level", mySharedPreferences.getString("Electric wires gold level", "0"));
        preferencesEditor.putString("Rotating resistors gold level", mySharedPreferences.getString("Rotating resistors gold level", "0"));
        preferencesEditor.putString("Semiconductor diodes gold level", mySharedPreferences.getString("Semiconductor diodes gold level", "0"));
        preferencesEditor.putString("Logic gates gold level", mySharedPreferences.getString("Logic gates gold level", "0"));

        preferencesEditor.putString("Sounds", mySharedPreferences.getString("Sounds", "yes"));
        // Written as "no" on first start, so the settings list shows this row as off even though
        // the adapter's default is "yes".
        preferencesEditor.putString("Reset consent and restart", mySharedPreferences.getString("Reset consent and restart", "no"));

        setting = mySharedPreferences.getString("Lighter background", "no");
        preferencesEditor.putString("Lighter background", setting);
        // The "Lighter background" setting is what sets lighterBackground; only "yes" turns it on.
        if (setting.equals("yes")) lighterBackground = true; else lighterBackground = false;

        preferencesEditor.putString("Rewarded already played", mySharedPreferences.getString("Rewarded already played", "no"));

        // Purchase flags start as "no". handlePurchases2 later sets them from the store's answer.
        preferencesEditor.putString("Remove ads paid", mySharedPreferences.getString("Remove ads paid", "no"));
        preferencesEditor.putString("400 coins paid", mySharedPreferences.getString("400 coins paid", "no"));
        preferencesEditor.putString("1600 coins paid", mySharedPreferences.getString("1600 coins paid", "no"));
        // Prices start empty, so shop rows show no price until a Shop visit stores one.
        preferencesEditor.putString("Remove ads price", mySharedPreferences.getString("Remove ads price", ""));
        preferencesEditor.putString("400 coins price", mySharedPreferences.getString("400 coins price", ""));
        preferencesEditor.putString("1600 coins price", mySharedPreferences.getString("1600 coins price", ""));

        // commit() writes synchronously, so every key above is stored once initSettings returns.
        // The AppState fields were already set from the values read, so they do not depend on the
        // commit succeeding.
        preferencesEditor.commit();
    }



	/**
	 * Handles leaving the current page. Info returns to whichever page preceded it. Page1 and
	 * Page2 both end on Page1. Any other value, including null or the initial empty string, opens
	 * the level page panels as Page2.
	 */
	public void updatePageVisibility () {


		// Leaves the current page as it is. Unlike showPage, this method changes currentPage but
		// never previousPage.
		if ((currentPage != null) && (currentPage.equals("Page1"))) {

			categoryMenu.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			currentPage = "Page1";
			layoutPanes(0.5f, 1.2f, 0.5f);

		} else if ((currentPage != null) && (currentPage.equals("Page2"))) {

			categoryMenu.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			currentPage = "Page1";
			layoutPanes(0.5f, 1.2f, 0.5f);

		} else if ((currentPage != null) && (currentPage.equals("Info"))) {

			// Info opened from the canvas returns to it. The label and coin count are rebuilt the
			// same way as in showPage's canvas branch, because the level or gold may have changed.
			if ((previousPage != null) && (previousPage.equals("Canvas"))) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

				if (currentCategory.equals(resistorCategory)) {
					levelLabel.setText(currentCategory + " " + String.valueOf(resistorLevel));
					coinCountText.setText(preferences.getString("Rotating resistors gold level", "0"));
				} else if (currentCategory.equals(logicCategory)) {
					levelLabel.setText(currentCategory + " " + String.valueOf(logicLevel));
					coinCountText.setText(preferences.getString("Logic gates gold level", "0"));

				} else if (currentCategory.equals(diodeCategory)) {
					levelLabel.setText(currentCategory + " " + String.valueOf(diodeLevel));
					coinCountText.setText(preferences.getString("Semiconductor diodes gold level", "0"));
				} else {
					levelLabel.setText(currentCategory + " " + String.valueOf(electricWiresLevel));
					coinCountText.setText(preferences.getString("Electric wires gold level", "0"));
				}


				canvasOverlay.setVisibility(View.VISIBLE);
				canvasOverlay.bringToFront();
				canvasPageHeader .setVisibility(View.VISIBLE);
				canvasPageHeader .bringToFront();
				canvasPageBar .setVisibility(View.VISIBLE);
				canvasPageBar .bringToFront();
				currentPage = "Canvas";
				layoutPanes(0.5f, 1.0f, 0.5f);


			}else if ((previousPage != null) && (previousPage.equals("Page2"))) {

				titleText.setText(currentCategory);
				levelPageBody.setVisibility(View.VISIBLE);
				levelPageBody.bringToFront();
				levelPageHeader.setVisibility(View.VISIBLE);
				levelPageHeader.bringToFront();
				levelPageBar.setVisibility(View.VISIBLE);
				levelPageBar.bringToFront();
				currentPage = "Page2";
				layoutPanes(0.5f, 1.2f, 0.5f);


			} else {
				// Info opened from any other page returns to Page1.
				categoryMenu.setVisibility(View.VISIBLE);
				categoryMenu.bringToFront();
				buttonLayout.setVisibility(View.VISIBLE);
				buttonLayout.bringToFront();
				bottomLayout.setVisibility(View.VISIBLE);
				bottomLayout.bringToFront();
				currentPage = "Page1";
				layoutPanes(0.5f, 1.2f, 0.5f);
			}
		} else {
			// Any other page, including null or empty, opens the level list. These parts are made
			// visible without bringToFront.
			titleText.setText(currentCategory);
			levelPageBody.setVisibility(View.VISIBLE);
			levelPageHeader.setVisibility(View.VISIBLE);
			levelPageBar.setVisibility(View.VISIBLE);
			currentPage = "Page2";
			layoutPanes(0.5f, 1.2f, 0.5f);
		}
		// This method ends with refresh rather than updateLayout, unlike showPage.
		AppState.circuitManager.refresh (false, false);

	}

	/**
	 * Thickens both handles to 7 scaled units so they show during a drag or pinch. Their length
	 * and position are set by updateScrollHandles.
	 */
	public void resizeScrollHandles () {

		ViewGroup.LayoutParams layoutParams = verticalScrollHandle.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams).width = AppState.ceilScaled(7);
		verticalScrollHandle.setLayoutParams(layoutParams);

		layoutParams = horizontalScrollHandle.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams).height = AppState.ceilScaled(7);
		horizontalScrollHandle.setLayoutParams(layoutParams);
	}

	/**
	 * Clears resultChecked, then schedules the tick on AppState.scheduler. The handle is kept in
	 * AppState.scheduledTask so stopTimer can cancel it.
	 */
	public void startTimer () {

		resultChecked = false;

		try {

			// The tick counter starts at -1 before the first tick.
			AppState.tickCount = -1;
			// Ticks start at once and repeat every 30 ms. simulateAndPlot runs on the executor
			// thread, and view updates are posted to the UI thread.
			AppState.scheduledTask = AppState.scheduler.scheduleAtFixedRate (new Runnable () {

				public void run() {

					try {

						// simulateAndPlot runs on the executor thread. Views are touched only in
						// the runnable posted to the UI thread.
						AppState.circuitManager.simulateAndPlot ();

						runOnUiThread (new Runnable() {

							public void run() {

								// The canvas is redrawn only when the simulation or a pinch marked
								// it dirty, and the flag is then cleared.
								if (AppState.needsRedraw == true) {

									AppState.circuitManager.canvasView.invalidate();
									AppState.needsRedraw = false;
								}
								// This evaluation runs once per timer start. resultChecked stays
								// true until startTimer clears it, so later ticks cannot award
								// the level twice.
								if (!AppState.simulationRunning && !AppState.calculating && !resultChecked) {

									resultChecked = true;
									// Records the finished state and stops the timer before the
									// board is judged.
									AppState.simulationState = 1;
									stopTimer ();

									// The solution files opened by the hint ("-finished.elst")
									// never award a result or change the prompt.
									if (!AppState.circuitManager.getFileName ().endsWith ("-finished.elst")) {

										// Wires, resistor and diode levels check "Custom bulb" on
										// pin "pin-1-lamp-I". Logic levels check the large bulb on
										// its own pin.
										String name = "Custom bulb";
										String pinName = "pin-1-lamp-I";

										if ((currentCategory != null) && (currentCategory.equals(logicCategory))) {

											name = "Custom bulb large";
											pinName = "pin-1-lamplarge-I";
										}

										// The level is solved when at least one bulb exists and every bulb carries current
										Iterator <CircuitElement> iss = AppState.circuitManager.circuitElements.iterator ();
										boolean allAreLit = true;
										boolean lampFound = false;

										while (iss.hasNext () == true) {

											CircuitElement ce = iss.next ();

											if (!ce.getType ().equals (name)) {

												continue;
											}

											CircuitPart lampPin = ce.findByName (pinName);

											if (lampPin == null) {

												continue;
											}

											// A lamp pin whose simulatedValue magnitude is at most
											// 0.00001 (or NaN) counts as unlit and ends the scan.
											// Lamps without the pin are skipped, and with no lamps
											// at all lampFound stays false, so the level is not
											// solved.
											if (!(Math.abs (lampPin.simulatedValue) > 0.00001)) {

												allAreLit = false;
												lampFound = true;
												break;
											}

											lampFound = true;
										}

										// Solved only when some bulb was seen and none was found
										// unlit.
										if ((allAreLit == true) && (lampFound == true)) {

											levelSolved = true;

											final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

											int finishedLevel = 1;
											int playedLevel = 1;

											int levelCount = 20;

											if (currentCategory.equals(resistorCategory)) {

												String rotatingResistorsMaxFinishedLevelString = preferences.getString("Rotating resistors max finished level", "0");
												finishedLevel = AppState.parseIntSafe(rotatingResistorsMaxFinishedLevelString);
												playedLevel = resistorLevel;
												levelCount = resistorLevelCount;
											} else if (currentCategory.equals(logicCategory)) {

												String logicMaxFinishedLevelString = preferences.getString("Logic gates max finished level", "0");
												finishedLevel = AppState.parseIntSafe(logicMaxFinishedLevelString);
												playedLevel = logicLevel;
												levelCount = logicLevelCount;
											} else if (currentCategory.equals(diodeCategory)) {

												String diodeMaxFinishedLevelString = preferences.getString("Semiconductor diodes max finished level", "0");
												finishedLevel = AppState.parseIntSafe(diodeMaxFinishedLevelString);
												playedLevel = diodeLevel;
												levelCount = diodeLevelCount;
											} else {

												String electricMaxFinishedLevelString = preferences.getString("Electric wires max finished level", "0");
												finishedLevel = AppState.parseIntSafe(electricMaxFinishedLevelString);
												playedLevel = electricWiresLevel;
												levelCount = wiresLevelCount;
											}

											// Each category compares its level against its own
											// field (resistorLevelCount, logicLevelCount, diodeLevelCount or
											// wiresLevelCount). With the defaults of 40, levels 1 to 39
											// get the "Next level" prompt.
											if (playedLevel < levelCount) {

												actionText.setText(R.string.Next_level);
												actionText.animate().alpha(1).setDuration(500).setListener(new VisibleAnimatorListener(MainActivity.this));
											}

											// Every first solve of a level is worth 10 gold.
											int goldReward = 10;

											// Gold is awarded only when the played level is the
											// next unfinished one. For example, with 4 finished,
											// solving level 5 stores 5 and adds 10 gold, while
											// replaying level 3 changes nothing.
											if (finishedLevel + 1 == playedLevel) {

												SharedPreferences.Editor editor = preferences.edit();
												int newGold;

												if (currentCategory.equals(resistorCategory)) {

													editor.putString("Rotating resistors max finished level", String.valueOf(resistorLevel));
													String value = preferences.getString("Rotating resistors gold level", "0");
													int storedGold = AppState.parseIntSafe(value);
													newGold = storedGold + goldReward;
													editor.putString("Rotating resistors gold level", String.valueOf(newGold));
												} else if (currentCategory.equals(logicCategory)) {

													editor.putString("Logic gates max finished level", String.valueOf(logicLevel));
													String value = preferences.getString("Logic gates gold level", "0");
													int storedGold = AppState.parseIntSafe(value);
													newGold = storedGold + goldReward;
													editor.putString("Logic gates gold level", String.valueOf(newGold));
												} else if (currentCategory.equals(diodeCategory)) {

													editor.putString("Semiconductor diodes max finished level", String.valueOf(diodeLevel));
													String value = preferences.getString("Semiconductor diodes gold level", "0");
													int storedGold = AppState.parseIntSafe(value);
													newGold = storedGold + goldReward;
													editor.putString("Semiconductor diodes gold level", String.valueOf(newGold));
												} else {

													editor.putString("Electric wires max finished level", String.valueOf(electricWiresLevel));
													String value = preferences.getString("Electric wires gold level", "0");
													int storedGold = AppState.parseIntSafe(value);
													newGold = storedGold + goldReward;
													editor.putString("Electric wires gold level", String.valueOf(newGold));
												}

												// After the commit, both adapters are refreshed for
												// the new progress and gold, and the canvas coin
												// count shows the new total.
												editor.commit();
												levelAdapter.notifyDataSetChanged();
												chapterAdapter.notifyDataSetChanged();
												coinCountText.setText(String.valueOf(newGold));
											}

											// Play audio when task is successfully done.
											boolean soundMode = false;

											if (preferences.getString("Sounds", "yes") .equals ("yes")) {

												soundMode = true;
											}

											if (soundMode) {

												// The player releases itself when the sound ends, so
												// each solve creates and frees its own player.
												final MediaPlayer successSound = MediaPlayer.create(getApplicationContext(), R.raw.success);
												successSound.setOnCompletionListener(MediaPlayer::release);
												successSound.start();
											}

										} else {

											// An unsolved board hides the prompt at once, with
											// zero duration.
											actionText.setText(R.string.Next_level);
											actionText.animate().alpha(0).setDuration(0).setListener(new HideAnimatorListener(MainActivity.this));
										}
									}

									preferences.getString("App theme", "Light");

									// A finished run puts the play icon back on the Run/Stop
									// button.
									if (AppState.modeName.equals("Normal")) {
										if (runStopButton != null) {

											runStopButton.setImageResource(R.drawable.ic_media_play_black);
										}

									}
								}

								// Errors are shown only in Normal mode. The toast includes
								// AppState.errorMessage when it is set, and is logged.
								if ((AppState.modeName.equals("Normal")) && (AppState.showError)) {

									if (AppState.errorMessage != null) {

										AppState.circuitManager.writeLog("MainActivity", AppState.errorMessage);
										Toast toast = Toast.makeText(MainActivity.this, (getResources().getString(R.string.Simulation_error)) + ":\n\n" + AppState.errorMessage, Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									} else {

										Toast toast = Toast.makeText (MainActivity.this, getResources ().getString (R.string.Simulation_error), Toast.LENGTH_SHORT);
										toast.setGravity (Gravity.CENTER, 0, 0);
										toast.show ();
									}

									// After an error, each component's sheet refreshes labels and
									// bounds. The error message and flag are then cleared so the
									// toast shows once.
									Iterator <CircuitPart> iss = AppState.circuitManager.components.iterator ();

									while (iss.hasNext () == true) {

										CircuitPart cv = iss.next ();
										cv.sheet.updateLabelsAndBounds(cv, false, true, true);
									}

									AppState.errorMessage = null;
									AppState.showError = false;
								}
							}
						});

					} catch (Exception e) {

						AppState.circuitManager.writeLog("MainActivity", "Exception in startTimer()");
					}
				}
			}, 0, 30, TimeUnit.MILLISECONDS);

		} catch (RejectedExecutionException e) {

			AppState.circuitManager.writeLog("MainActivity", "RejectedExecutionException in startTimer()");
			Toast toast = Toast.makeText (MainActivity.this, getResources ().getString (R.string.Simulation_error), Toast.LENGTH_SHORT);
			toast.setGravity (Gravity.CENTER, 0, 0);
			toast.show ();
		}
	}

	/**
	 * Marks the run stopped, cancels the timer and puts the play icon back. It never starts a run.
	 */
	public void resetSimulation () {

		AppState.simulationRunning = false;
		stopTimer ();

		if (AppState.modeName.equals("Normal")) {
			if (runStopButton != null) {

				runStopButton.setImageResource(R.drawable.ic_media_play_black);
			}
		}
	}

	public void stopTimer () {

		// Any external process in AppState.process is destroyed first.
		if (AppState.process != null) {

			AppState.process.destroy ();
		}

		// An unfinished task is cancelled with interruption, so a tick in progress is interrupted.
		if ((AppState.scheduledTask != null) && (AppState.scheduledTask.isDone () == false)) {

			AppState.scheduledTask.cancel (true);
		}

		try {

			// The calling thread then sleeps 50 ms, and an interruption of that sleep is ignored.
			Thread.sleep (50);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Sizes each thumb by the visible part of the board and places it by the scroll fraction. For
	 * example height 1000, scale 50 and targetHeight 40 give a 2000 px board, visible height 500
	 * and thumb 500 minus the handle size. The free height is then 500, and scrollY -250 gives
	 * fraction 0.25 and a 125 px top margin.
	 */
	public void updateScrollHandles () {

		float frameHeight = canvasFrame.getHeight ();
		int handleSize = AppState.ceilScaled(7);
		// The visible share is capped at 1, so a board shorter than the frame gives a full-length
		// thumb.
		double visibleHeight = Math.floor(frameHeight * Math.min(frameHeight / (AppState.scale * AppState.targetHeight), 1));
		// The thumb never gets shorter than its 7-unit thickness.
		int thumbHeight = (int) Math.max(visibleHeight - handleSize, AppState.ceilScaled(7));
		ViewGroup.LayoutParams verticalParams = verticalScrollHandle.getLayoutParams();
		((FrameLayout.LayoutParams) verticalParams).gravity = (Gravity.TOP | Gravity.RIGHT);
		((FrameLayout.LayoutParams) verticalParams).height = (thumbHeight);
		float maxScrollY = Math.round(Math.max(AppState.targetHeight * AppState.scale - frameHeight, 0));
		float freeHeight = frameHeight - thumbHeight - handleSize;
		// scrollFractionY is the scroll fraction. When the content fits (maxScrollY 0), a zero
		// scroll gives NaN, which floors to a 0 margin, and any other scroll gives Infinity,
		// clamped to 1.
		float scrollFractionY = Math.abs(AppState.scrollY / maxScrollY);
		((FrameLayout.LayoutParams) verticalParams).setMargins(0, (int) Math.floor(freeHeight * Math.min(scrollFractionY, 1)), 0, 0);
		verticalScrollHandle.setLayoutParams(verticalParams);

		float frameWidth = canvasFrame.getWidth();
		double visibleWidth = Math.floor(frameWidth * Math.min(frameWidth / (AppState.scale * AppState.targetWidth), 1));
		int thumbWidth = (int) Math.max(visibleWidth - handleSize, AppState.ceilScaled(7));
		ViewGroup.LayoutParams horizontalParams = horizontalScrollHandle.getLayoutParams();
		((FrameLayout.LayoutParams) horizontalParams).gravity = (Gravity.BOTTOM | Gravity.LEFT);
		((FrameLayout.LayoutParams) horizontalParams).width = (thumbWidth);
		// The horizontal thumb uses the same steps with widths, targetWidth and scrollX.
		float maxScrollX = Math.round(Math.max(AppState.targetWidth * AppState.scale - frameWidth, 0));
		float freeWidth = frameWidth - thumbWidth - handleSize;
		float scrollFractionX = Math.abs(AppState.scrollX / maxScrollX);
		((FrameLayout.LayoutParams) horizontalParams).setMargins((int) Math.floor(freeWidth * Math.min(scrollFractionX, 1)), 0, 0, 0);
		horizontalScrollHandle.setLayoutParams(horizontalParams);
	}

	/**
	 * Builds a consent form with personalized, non-personalized and ad-free choices and starts
	 * loading it. ConsentListener handles the load and the answer. If the URL fails to parse, the
	 * builder gets null.
	 */
	public static void showConsentForm(MainActivity mainActivity) {
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://app-vendor.example/privacy/");
		} catch (MalformedURLException e) {
		}
		ConsentForm.Builder builder = new ConsentForm.Builder(mainActivity, privacyUrl);
		builder.withListener(new ConsentListener(mainActivity));

		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		builder.withAdFreeOption();

		mainActivity.consentForm = builder.build();
		mainActivity.consentForm.load();
	}

    /**
     * The canvas gets canvasRatio times its current width as height, and top and bottom share the
     * rest of the root height. For example width 1000, root 2000 and ratio 1.2 give canvas 1200
     * and 400 for each bar. A frame not yet laid out has width 0, so the bars then take the whole
     * height.
     */
    public void layoutPanes (float top, float canvasRatio, float bottom) {

        float canvasWidth = canvasFrame.getWidth();
        float rootHeight = rootLayout.getHeight ();

        float canvasHeight = (float) Math.floor(canvasRatio * canvasFrame.getWidth());
        float spareHeight = rootHeight - canvasHeight;
        float topHeight = (float) Math.floor(top * spareHeight);
        float bottomHeight = (float) Math.floor(bottom * spareHeight);

        RelativeLayout.LayoutParams layoutParams;

        // Fixed width and height replace the match-parent params that buildUi set. The below and
        // above rules must be set again because these are new params.
        layoutParams = new RelativeLayout.LayoutParams((int) canvasWidth, (int) canvasHeight);
		// The canvas is anchored between topFrame above and bottomFrame below. Those two are
		// pinned to the parent edges.
		layoutParams.addRule(RelativeLayout.BELOW, topFrame.getId());
		layoutParams.addRule(RelativeLayout.ABOVE, bottomFrame.getId());
        canvasFrame.setLayoutParams (layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) topHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topFrame.setLayoutParams (layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) bottomHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomFrame.setLayoutParams (layoutParams);
    }

    /**
     * Creates a tool button, appends it to bottomBar and returns it. primaryColor and
     * endColor must already hold strings that Color.parseColor accepts, or it throws
     * IllegalArgumentException.
     */
    public final ImageButton addToolbarButton(final int buttonId, int imageRes, final String tooltip) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params);
        button.setImageResource(imageRes);
        button.setPadding(AppState.ceilScaled(12), AppState.ceilScaled(8), AppState.ceilScaled(12), AppState.ceilScaled(8));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tooltips need API 26 (Android O). Older systems show the text in a toast on long press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        button.setBackground(AppState.makeStateDrawable(Color.parseColor(primaryColor),
                Color.parseColor(endColor)));
        // A tap does nothing unless the manager is idle. Otherwise buttonId picks the action.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE) return;
                switch (buttonId) {
                    case 7:
                        addCustomElement("Custom VDC", true);
                        break;
                    case 55:
                        new SaveFileDialog().show(getSupportFragmentManager(), "Text Dialog Tag");
                        break;
                    case 56:
                        addCustomElement("Custom wire straight", true);
                        break;
                    case 57:
                        runCalculation();
                        break;
                    // Removes the selected elements after stopping any run. It works on a copy of
                    // the selection, then clears the selection, updates the display, records an
                    // undo step and logs the state.
                    case 58:
                        // delete all selected elements
                        if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_IDLE) {
                            List<CircuitElement> selected = AppState.circuitManager.selectedElements;
                            if (selected != null && selected.size() != 0) {
                                if (AppState.simulationRunning) resetSimulation();
                                CircuitManager manager = AppState.circuitManager;
                                ArrayList<CircuitElement> toRemove = new ArrayList<>(manager.selectedElements);
                                for (CircuitElement element : toRemove) {
                                    manager.removeElement(element);
                                }
                                toRemove.clear();
                                manager.selectedElements.clear();
                                AppState.circuitManager.updateSelectionMode();
                                if (AppState.modeName.equals("Normal")) AppState.circuitManager.ensureActivity();
                                AppState.circuitManager.resizeCanvas();
                                AppState.circuitManager.advanceSlot();
                                AppState.dumpCircuitState("Menu Delete");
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
                    // Any id not listed adds a straight wire.
                    default:
                        addCustomElement("Custom wire straight", true);
                        break;
                }
            }
        });
        // Each button is appended to bottomBar, in call order.
        bottomBar.addView(button);
        return button;
    }

    /**
     * Builds a library part by name, puts it on the grid inside the visible area, adds it to the
     * circuit and redraws. An undo step is recorded when recordHistory is true.
     */
    public CircuitElement addCustomElement(String name, boolean recordHistory) {
        GridPoint position = new GridPoint();
        GridPoint corner1 = new GridPoint();
        GridPoint corner2 = new GridPoint();
        // A running simulation is stopped first, so it never sees a half-added element.
        if (AppState.simulationRunning) resetSimulation();
        AppState.circuitManager.refresh(false, false);
        // The part type is looked up in the library that initStorage loaded.
        PartType libraryElement = AppState.partTypes.get(name);
        CircuitElement element = new CircuitElement(this, name);
        element.loadPageData(libraryElement, false);
        // The element is first placed at the grid origin, so the bounds below are relative to its
        // own origin.
        GridPoint origin = element.offset;
        origin.gridX = 0;
        origin.gridY = 0;
        element.createPins();
        element.updateLabelsAndBounds(null, false, true, true);
        // Row 0 of the bounds holds the two corners of the element's box.
        int[][] bounds = element.bounds;
        corner1.gridX = bounds[0][0];
        corner1.gridY = bounds[0][1];
        corner2.gridX = bounds[0][2];
        corner2.gridY = bounds[0][3];
        float startX = corner1.gridX;
        float startY = corner1.gridY;
        element.computeBounds(corner1, corner2);
        // minX and minY are the smaller of the corner before and after computeBounds, so the
        // offset covers the element's extent in either form.
        float minX = corner1.gridX < startX ? corner1.gridX : startX;
        float minY = corner1.gridY < startY ? corner1.gridY : startY;
        // place the element on the next 100-unit grid step inside the visible area
        double viewX = Math.ceil(Math.abs(AppState.scrollX) / AppState.scale);
        // Example: scrollX -250 and scale 2 give viewX 125. With minX -30, (125 + 30 + 50) / 100 =
        // 2.05 rounds up to 3, so x = 300.
        position.gridX = (int) (Math.ceil((viewX + Math.abs(minX) + 50.0) / 100.0) * 100.0);
        double viewY = Math.ceil(Math.abs(AppState.scrollY) / AppState.scale);
        position.gridY = (int) (Math.ceil((viewY + Math.abs(minY) + 50.0) / 100.0) * 100.0);
        // Pins are registered only after the final position is set, so they land at the placed
        // spot.
        element.setPosition(position);
        element.registerPins();
        element.invalidateLayout();
        element.addToCircuit();
        AppState.circuitManager.refresh();
        // The Rotate button passes elements in with true, so each added element becomes one undo
        // step.
        if (recordHistory) {
            AppState.circuitManager.advanceSlot();
        }
        return element;
    }

    /**
     * Copies an asset to dir/name when forceCopy is set, the file is missing, or the app version
     * is newer than LastInstalledVersion. For example stored 1.4 and current 1.5 copy every listed
     * file again, replacing what is there.
     */
    public void copyFileFromAssets(File dir, String name, String fileName) {
        AssetManager assetManager = this.getAssets();
        InputStream is = null;
        File destFile = new File(dir, name);
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (forceCopy || !destFile.exists() || Float.parseFloat(getResources().
                getString(R.string.version)) > sp.getFloat("LastInstalledVersion", 0)) {
            // copy the file from assets
            try {
                // source
                is = assetManager.open(fileName);
                // The buffer is sized by available() and filled with one read call.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                // destination
                try (FileOutputStream fos = new FileOutputStream(destFile)) {
                    fos.write(buffer);
                }

            } catch (IOException ioException) {
                AppState.circuitManager.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            } catch (SecurityException securityException) {
                AppState.circuitManager.writeLog("MainActivity",
                                "SecurityException in copyFileFromAssets()");
            }
            // The input stream is closed apart from the copy, so a failed copy still releases it.
            try {
                if (is != null) is.close();
            } catch (IOException ioException) {
                AppState.circuitManager.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }

    /**
     * Loads "level<N>.elst", or "level<N>-finished.elst" for a hint, from the current category's
     * folder and records N as that category's level. For example logic level 7 gives "level7.elst"
     * from gatesDir.
     */
    public void openLevel(int level, boolean finished) {
        if (actionText != null) {
            // A hint shows "Return" with a fade-in. A normal open hides the prompt until the timer
            // callback shows it.
            if (finished) {
                actionText.setText(R.string.Return);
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
        // Drag state is cleared for the new board.
        isDragging = false;
        if (currentCategory.equals(resistorCategory)) {
            resistorLevel = level;
            AppState.circuitManager.loadFile(AppState.rotResDir.getPath(), fileName, false, false);
        }
        else if (currentCategory.equals(logicCategory)) {
            logicLevel = level;
            AppState.circuitManager.loadFile(AppState.gatesDir.getPath(), fileName, false, false);
        }
        else if (currentCategory.equals(diodeCategory)) {
            diodeLevel = level;
            AppState.circuitManager.loadFile(AppState.diodesDir.getPath(), fileName, false, false);
        }
        else {
            electricWiresLevel = level;
            AppState.circuitManager.loadFile(AppState.elecWiresDir.getPath(), fileName, false, false);
        }
        // In Restricted mode the loaded level starts running, and the timer then judges it.
        if (AppState.modeName.equals("Restricted")) toggleSimulation();
        // An analytics VIEW_ITEM event names the category and file, as in "Logic
        // gateslevel7.elst".
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "100");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,
                currentCategory + fileName);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Open File");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * Stores a "yes"/"no" flag per product from the store's list. allItems false resets products
     * missing from the list to "no". report controls the toast.
     */
    public void handlePurchases2(List<Purchase> purchases, boolean allItems, final boolean report) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        String reportString = "";
        // An empty or null list means nothing is owned. With allItems false, all three flags
        // become "no".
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
            // Marks each product present in the list, whatever its state, so it is not reset at
            // the end.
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
                    // The signed JSON and the signature are checked against the embedded public
                    // key. A purchase that fails the check is stored as "no", logged, and the loop
                    // stops.
                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    try {
                        verified = Security.verifyPurchase(base64PublicKey, signedData, signature);
                    } catch (IOException ioException) {}
                    if (!verified) {
                        savePurchaseState(purchase.getSku(), "no");
                        AppState.circuitManager.writeLog("MainActivity",
                                "Invalid purchase in handlePurchases()");
                        reportString = getResources().getString(R.string.Invalid_purchase);
                        break;
                    }
                    // An unacknowledged purchase is acknowledged first. Its flag becomes "yes"
                    // only in the answer's callback, which also shows its own toast when report is
                    // true.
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
                                            AppState.circuitManager.writeLog("MainActivity",
                                                    "Item purchased in handlePurchases()");
                                            if (report) Toast.makeText(MainActivity.this,
                        R.string.Item_purchased, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {
                        // For an acknowledged purchase the flag is written only when it was "no",
                        // so the "purchased" message shows only on a change.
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
                            AppState.circuitManager.writeLog("MainActivity",
                                    "Item purchased in handlePurchases()");
                            reportString = getResources().getString(R.string.Item_purchased);
                        }
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    AppState.circuitManager.writeLog("MainActivity",
                            "Pending purchase in handlePurchases()");
                    reportString = getResources().getString(R.string.Pending_purchase_Please_complete_it);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    savePurchaseState(purchase.getSku(), "no");
                    AppState.circuitManager.writeLog("MainActivity",
                            "Unknown state of purchase in handlePurchases()");
                    reportString = getResources().getString(R.string.Unknown_state_of_purchase);
                }
            }
            if (!allItems) {
                if (!removeAdsFound) savePurchaseState("remove_ads", "no");
                if (!coins400Found) savePurchaseState("400_coins", "no");
                if (!coins1600Found) savePurchaseState("1600_coins", "no");
            }
        }
        // Only one toast is shown, with the message set last.
        if (report && !reportString.equals("")) {
            Toast.makeText(this, reportString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the product id to its "... paid" key, stores the value at once, and refreshes the shop
     * rows and the campaign list, since coins decide the diode lock.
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
        chapterAdapter.notifyDataSetChanged();
    }

    /**
     * Requests details for one in-app item by name. On success it launches the buy flow, and on
     * failure it shows a toast. Results of the launch attempt are reported to the PurchaseListener
     * rather than returned.
     */
    public final void purchaseItem(String itemName) {

        // Builds a one-item request of type "inapp" and copies it into a fresh list before it is
        // stored in the parameters.
        final List<String> skuList = new ArrayList<>();
        skuList.add(itemName);
        final ArrayList<String> finalSkuList = new ArrayList<>(skuList);
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType("inapp")
                .setSkusList(finalSkuList).build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Only result code 0 continues. Any other code shows a toast with the Error string
                // and the debug message.
                if (result.getResponseCode() == 0) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        // Only the first details entry is used, since the request names one item.
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails).build();

                        // launch the purchase through the billing service
                        billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.Purchase_item_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Error) + ": " + result.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the options menu empty.
        return true;
    }

    /**
     * Shows one numbered cell per level of currentCategory, colored by progress. For example, with
     * 4 finished, levels 1 to 4 are green, level 5 red as the next one, and 6 onwards gray.
     */
    public class LevelGridAdapter extends BaseAdapter {
        public Context context;

        public LevelGridAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // The level count per category is read from these four int fields. Each starts at 40.
            // Any category string other than the three named ones falls through to wiresLevelCount.
            if (currentCategory.equals(resistorCategory))
                return resistorLevelCount;
            else if (currentCategory.equals(logicCategory))
                return logicLevelCount;
            else if (currentCategory.equals(diodeCategory))
                return diodeLevelCount;
            else
                return wiresLevelCount;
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
                // Each cell is a sixth of the screen width wide and that divided by 1.2 tall. A
                // 1080 px screen gives 180 by 150 px.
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

            if (currentCategory.equals(resistorCategory))
                result = sharedPrefs.getString("Rotating resistors max finished level", defValue);
            else if (currentCategory.equals(logicCategory))
                result = sharedPrefs.getString("Logic gates max finished level", defValue);
            else if (currentCategory.equals(diodeCategory))
                result = sharedPrefs.getString("Semiconductor diodes max finished level", defValue);
            else
                result = sharedPrefs.getString("Electric wires max finished level", defValue);

            // Progress is read for every cell, so a notify after an award recolors the grid.
            int maxFinishedLevel = AppState.parseIntSafe(result);

            textView.setText(String.valueOf(position + 1));

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(AppState.ceilScaled(3.0F), AppState.ceilScaled(3.0F), AppState.ceilScaled(3.0F), AppState.ceilScaled(3.0F));
            textView.setGravity(Gravity.CENTER);
            // The cell right after the highest finished level is marked as the one to play next.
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
     * Shows each label as a toggle row. The stored value for the label decides its look, and only
     * "yes" shows it as on.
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
            String result = sharedPrefs.getString(value, "yes");
            textView.setText(value);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(AppState.ceilScaled(6.0F), AppState.ceilScaled(10.0F), AppState.ceilScaled(6.0F), AppState.ceilScaled(10.0F));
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
     * Shows the three products with their stored price and paid state. Rows are dimmed once their
     * "paid" flag is "yes".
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row layout is inflated once per new view. A ShopGridRowHolder kept in its
                // tag saves the lookups when the view is reused.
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

            // Both states set background and text colors, so a reused row never keeps the other
            // state's look.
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
         * Caches the four views of a shop row for reuse.
         */
        public class ShopGridRowHolder {
            public ImageView titleImage;
            public TextView titleText;
            public ImageView priceImage;
            public TextView priceText;
        }

    }



	// Adapts the campaign names to rows showing their level and gold progress
	public class ChapterListAdapter extends BaseAdapter {
		public Context context;
		public String[] labels;

		public ChapterListAdapter(Context context, String[] labels) {
			this.context = context;
			this.labels = labels;
		}

		//Necessary method, return the size of the array
		@Override
		public int getCount() {
			return labels.length;
		}

		//Necessary method
		@Override
		public Object getItem(int i) {
			return labels[i];
		}

		//Necessary method
		@Override
		public long getItemId(int i) {
			return 0;
		}

		public class ViewHolder {
			public TextView titleText;
			public ImageView titleImage;
			public ImageView levelImage;
			public TextView levelText;
			public ImageView goldImage;
			public TextView goldText;

		}

		//Necessary method, creates or reuses the row layout for each element in the list
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.page1gridrow, viewGroup, false);
				viewHolder = new ViewHolder();
				viewHolder.titleText = view.findViewById(R.id.page1GridRowTitleText);
				viewHolder.titleImage = view.findViewById(R.id.page1GridRowTitleImage);
				viewHolder.levelImage = view.findViewById(R.id.page1GridRowLevelImage);
				viewHolder.levelText = view.findViewById(R.id.page1GridRowLevelText);
				viewHolder.goldImage = view.findViewById(R.id.page1GridRowGoldImage);
				viewHolder.goldText = view.findViewById(R.id.page1GridRowGoldText);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.titleText.setText(labels[i]);

			viewHolder.levelImage.setImageResource(R.drawable.ic_bar_level);
			viewHolder.goldImage.setImageResource(R.drawable.ic_bar_gold);
			// The diode row is drawn locked while the coin total is below 1600.
			boolean isLocked = getTotalCoins() < 1600;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

			int maxProgress;
			int maxFinishedLevel;
			// The row index follows the order of the labels: 1 resistors, 2 logic gates, 3 diodes,
			// and any other index wires.
			if (i == 1) {
				maxProgress = resistorLevelCount;
				String str = sharedPreferences.getString("Rotating resistors max finished level", "0");
				maxFinishedLevel = AppState.parseIntSafe(str);
				// Progress shows as "finished/count", for example "12/40", and gold as
				// "gold/total", for example "120/400".
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(resistorLevelCount)).toString());
				str = sharedPreferences.getString("Rotating resistors gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(resistorGoldTotal)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
				viewHolder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
				viewHolder.levelText.setTextColor(Color.parseColor("#ff20a0e5"));
				viewHolder.goldText.setTextColor(Color.parseColor("#ff20a0e5"));
			} else if (i == 2) {
				maxProgress = logicLevelCount;
				String str = sharedPreferences.getString("Logic gates max finished level", "0");
				maxFinishedLevel = AppState.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(logicLevelCount)).toString());
				str = sharedPreferences.getString("Logic gates gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(logicGoldTotal)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
				viewHolder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
				viewHolder.levelText.setTextColor(Color.parseColor("#ff20a0e5"));
				viewHolder.goldText.setTextColor(Color.parseColor("#ff20a0e5"));
			} else if (i == 3) {
				maxProgress = diodeLevelCount;
				String str = sharedPreferences.getString("Semiconductor diodes max finished level", "0");
				maxFinishedLevel = AppState.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(diodeLevelCount)).toString());
				str = sharedPreferences.getString("Semiconductor diodes gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(diodeGoldTotal)).toString());

				if (isLocked) {
					view.setBackgroundResource(R.drawable.page1gridrowgray);
					viewHolder.titleText.setTextColor(Color.parseColor("#ff606060"));
					viewHolder.levelText.setTextColor(Color.parseColor("#ff606060"));
					viewHolder.goldText.setTextColor(Color.parseColor("#ff606060"));
				} else {
					view.setBackgroundResource(R.drawable.page1gridrow);
					viewHolder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
					viewHolder.levelText.setTextColor(Color.parseColor("#ff20a0e5"));
					viewHolder.goldText.setTextColor(Color.parseColor("#ff20a0e5"));
				}
			} else
			{
				// Colors are reset here as well as on rows 1 to 3, since a recycled row may still
				// carry the gray locked colors.
				maxProgress = wiresLevelCount;
				String str = sharedPreferences.getString("Electric wires max finished level", "0");
				maxFinishedLevel = AppState.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(wiresLevelCount)).toString());
				str = sharedPreferences.getString("Electric wires gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(wiresGoldTotal)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
				viewHolder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
				viewHolder.levelText.setTextColor(Color.parseColor("#ff20a0e5"));
				viewHolder.goldText.setTextColor(Color.parseColor("#ff20a0e5"));
			}

			// The locked diode row gets the lock icon. Otherwise the icon shows not started at 0,
			// completed when finished equals the level count, and started in between.
			if (i == 3 && isLocked) {
				viewHolder.titleImage.setImageResource(R.drawable.ic_bar_locked);
			} else {
				if(maxFinishedLevel == 0){
					viewHolder.titleImage.setImageResource(R.drawable.ic_bar_notstarted);
				}else if(maxFinishedLevel == maxProgress){
					viewHolder.titleImage.setImageResource(R.drawable.ic_bar_completed);
				}else{
					viewHolder.titleImage.setImageResource(R.drawable.ic_bar_started);
				}

			}

			return view;
		}
	}


	/**
	 * Asks the player to buy coins for the diode campaign. "Buy coins" opens the Shop page, and
	 * Cancel just closes the dialog.
	 */
	public static class BuyCoinsDialogFragment extends DialogFragment {
		public AlertDialog.Builder builder;
		public String title;
		public Context context;


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			context = getActivity();

			builder = new AlertDialog.Builder(context);
			title = getResources().getString(R.string.Get_1600_coins_to_unlock_this_campaign);

			builder.setTitle(title)
					.setPositiveButton(R.string.Buy_coins, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity mainActivity = (MainActivity) getActivity();
							mainActivity.hideAllPanels();
							mainActivity.showPage("Shop");
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});


			return builder.create();
		}
	}


	/**
	 * Offers the rewarded ad. "View" shows it with a RewardedCallback only if it has finished
	 * loading, and does nothing otherwise.
	 */
	public static class RewardedAdDialog extends DialogFragment {
		public AlertDialog.Builder builder;
		public String title;
		public Context context;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			context = getActivity();

			builder = new AlertDialog.Builder(context);
			title = getResources().getString(R.string.View_the_ad_to_receive_1600_gold_coins);

			builder.setTitle(title)
					.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final MainActivity mainActivity = ((MainActivity) getActivity());
							RewardedAd ad = mainActivity.rewardedAd;
							if (ad != null) {
								// Show the ad only once it has finished loading
								if (ad.isLoaded()) {
									RewardedCallback adCallback = new RewardedCallback(mainActivity);
									mainActivity.rewardedAd.show(mainActivity, adCallback);
								}
							}
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			return builder.create();
		}
	}

	/**
	 * Asks before replacing an existing file. The caller sets fileName, without extension, before
	 * show. OK saves through saveCircuit, and Cancel only closes the dialog.
	 */
	public static class OverwriteDialogFragment extends DialogFragment {
		public AlertDialog.Builder builder;
		public String overwriteMessage;
		public String fileName;
		public Context activityContext;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			activityContext = getActivity();
			builder = new AlertDialog.Builder(activityContext);
			overwriteMessage = getResources().getString(R.string.Overwrite_existing_file);

			builder.setTitle(overwriteMessage)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((MainActivity) getActivity()).saveCircuit(fileName);
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}
	}

	/**
	 * Asks for a save name, prefilled with the current file name. It rejects the reserved untitled
	 * name, asks about overwriting an existing file, and otherwise saves.
	 */
	public static class SaveFileDialog extends DialogFragment {
		public Context context;
		public LinearLayout layout;
		public EditText nameEdit;
		public AlertDialog.Builder builder;
		public String title;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			context = getActivity();
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams wFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(wFill);
			layout.setPadding(AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f));

			nameEdit = new EditText(context);
			String currName = AppState.circuitManager.getFileName();
			// Remove the '.xyz' extension
			if(currName.contains(".")){
				// Only the part after the last dot is removed. For example "my.circuit.elst"
				// becomes "my.circuit".
				currName = currName.substring(0, currName.lastIndexOf('.'));
			}
			nameEdit.setText(currName);
			nameEdit.setLines(1);
			nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			nameEdit.setPadding(AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f), AppState.ceilScaled(10.0f));
			nameEdit.setLayoutParams(wFill);

			layout.addView(nameEdit);

			builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			title = getResources().getString(R.string.Save_Locally);
			builder
					.setTitle(title)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The entered text gets ".elst" added, so "demo" is checked as
							// "demo.elst" in AppState.internalDir.
							String fileName = nameEdit.getText() + ".elst";
							File ckt = new File(AppState.internalDir, fileName);

							// This file name is reserved in internal storage
							if ((AppState.internalDir.toString().equals(AppState.internalDirPath)) && (fileName.equals(AppState.internalFileName))) {
								Toast.makeText(context,
										context.getResources().getString(R.string.Cannot_write_file_with_this_name_to_Internal_Storage),
										Toast.LENGTH_SHORT).show();
							} else if (ckt.exists()) {
								OverwriteDialogFragment newFragment = new OverwriteDialogFragment();
								newFragment.fileName = nameEdit.getText().toString();
								newFragment.show(getParentFragmentManager(), "Text Dialog Tag");
							} else {
								((MainActivity) getActivity()).saveCircuit(nameEdit.getText().toString());
							}
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}
	}

	/**
	 * Zooms the board about the pinch focus. It keeps the scale inside minZoom and maxZoom and the
	 * offsets inside the board, then redraws and moves the handles.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// Clamp the step so the resulting scale lands exactly on minZoom or maxZoom, e.g.
			// scale 2, minZoom 1, pinch factor 0.4 gives 0.8, so the factor becomes 0.5 and
			// the new zoom is 1.
			if (AppState.scale*scaleFactor <= AppState.minZoom) {
				scaleFactor = AppState.minZoom / AppState.scale;
			}else if (AppState.scale*scaleFactor >= AppState.maxZoom) {
				scaleFactor = AppState.maxZoom / AppState.scale;
			}

			// PanX/Y map to Top Left Corner.
			// Keep focus point in position relative to TLC
			float focusOffX = detector.getFocusX()-AppState.scrollX;
			float focusOffY = detector.getFocusY()-AppState.scrollY;
			float newPanX = AppState.scrollX - focusOffX*(scaleFactor - 1);
			float newPanY = AppState.scrollY - focusOffY*(scaleFactor - 1);

			// Keep the left edge from moving past the origin
			if(newPanX >= 0){
				newPanX = 0;
			}

			// Keep the top edge from moving past the origin
			if(newPanY >= 0){
				newPanY = 0;
			}

			int canvasH = canvasFrame.getHeight();
			int canvasW = canvasFrame.getWidth();

			// Keep the right edge of the content inside the view
			if ((canvasW-newPanX)/(AppState.scale*scaleFactor) > AppState.targetWidth) {
				// The visible width in content units exceeds targetWidth, so align the
				// content's right edge with the view's right edge; min(...,0) keeps content
				// narrower than the view pinned at the left instead.
				newPanX = Math.round(Math.min(canvasW - (AppState.scale*scaleFactor)*AppState.targetWidth, 0));
			}

			// Keep the bottom edge of the content inside the view
			if ((canvasH-newPanY)/(AppState.scale*scaleFactor) > AppState.targetHeight) {
				// Same as the right edge, using targetHeight and the frame height.
				newPanY = Math.round(Math.min(canvasH - (AppState.scale*scaleFactor)*AppState.targetHeight, 0));
			}


			// Pan was computed with the old scale times scaleFactor, so scale is only
			// updated after both clamps; the dirty flag is set before redraw.
			AppState.needsRedraw = true;
			AppState.scale*=scaleFactor;
			AppState.scrollX=newPanX;
			AppState.scrollY=newPanY;
			AppState.circuitManager.resizeCanvas();
			updateScrollHandles();

			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Setting isScaling makes the overlay's touch handler skip panning for the whole
			// pinch. The handles are shown as well.
			AppState.isScaling = true;
			resizeScrollHandles();
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Ending the pinch clears the flag and collapses the handles. resyncAfterScale then
			// makes the next move only take the finger position.
			AppState.isScaling = false;
			collapseScrollHandles();
		}
	}
}
