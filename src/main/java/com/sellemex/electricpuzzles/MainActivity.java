package com.sellemex.electricpuzzles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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

import c.j.a.e_2;
import com.google.ads.consent.ConsentForm;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.circuit.CircuitElement;
import app.circuit.CircuitManager;
import app.circuit.Glob;
import app.circuit.LibraryElement;
import app.circuit.PurchaseListener;

import d.a.a.a.g_2;
import d.a.a.a.j;
import d.a.a.a.k;
import d.a.a.a.l;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends e_2 {
	public TextView titleText;
	public ImageButton backButton;
	public FrameLayout canvasFrame;
	public FrameLayout canvasFrame2;
	public FrameLayout rightFrame;
	public boolean isLoading = false;
	public boolean adLoaded = false;
	public ScaleGestureDetector scaleDetector;
	public int activePointerId = -1;

	public LinearLayout bottomLayout;
	public LinearLayout categoryMenu;
	public LinearLayout buttonLayout;
	public HorizontalScrollView scrollView;

	public LinearLayout pageLayoutC;
	public LinearLayout pageLayoutD;
	public LinearLayout pageLayoutE;
	public LinearLayout pageLayoutL;
	public LinearLayout pageLayoutM;
	public LinearLayout pageLayoutN;
	public LinearLayout helpPageHeader;
	public LinearLayout infoPageHeader;
	public LinearLayout gridPanel;
	public LinearLayout infoPageBody;
	public RelativeLayout canvasOverlay;
	public LinearLayout canvasToolbarLeft;
	public LinearLayout canvasSidebar;
	public LinearLayout coinsInfoLayout;
	public LinearLayout coinsRowB;
	public LinearLayout coinsRowC;
	public LinearLayout coinsRowD;
	public LinearLayout coinsRowE;
	public RelativeLayout rootLayout;
	public LinearLayout helpOverlay;
	public LinearLayout aboutOverlay;
	public LinearLayout buttonRow;
	public LinearLayout categoryPanelTop;
	public LinearLayout categoryPanelMiddle;
	public LinearLayout categoryPanelBottom;
	public HorizontalScrollView bottomScroll;
	public LinearLayout bottomBar;

	public ChapterListAdapter gridAdapter;
	public LevelGridAdapter levelAdapter;
	public SettingsListAdapter logicListAdapter;
	public ShopGridAdapter itemAdapter;

	public ConsentForm consentForm;
	
	public InterstitialAd interstitialAd;
	public RewardedAd rewardedAd;
	public Paint paint;
	public TextView actionText;
	public View bottomBorderView;
	public View separatorViewA;
	public int lastTouchX;
	public int lastTouchY;
	public TextView levelLabel;
	public TextView coinCountText;
	public TextView coinsText;
	public String currentPage = "";
	public String previousPage = "";
	public boolean isZoomed = false;
	public boolean isDragging = false;
	/**
	 * currentCategory is compared against these strings to choose a level counter and a
	 * "<category> gold level" preference key, so the two must stay in step.
	 */
	public String currentCategory = "Electric wires";
	public String defaultCategory = "Electric wires";
	public String resistorCategory = "Rotating resistors";
	public String diodeCategory = "Semiconductor diodes";
	public String logicCategory = "Logic gates";
	public boolean isEditMode = false;
	public SharedPreferences preferences;
	public FirebaseAnalytics analytics;
	public int electricWiresLevel = 1;
	public int resistorGoldLevel = 1;
	public int diodeGoldLevel = 1;
	public int logicLevel = 1;
	public String primaryColor;
	public String endColor;
	public int backgroundColor;
	public int cellWidth = 40;
	public int cellHeight = 40;
	public int cellSpacingX = 40;
	public int cellSpacingY = 40;
	public int canvasWidth = 400;
	public int canvasHeight = 400;
	public int viewportWidth = 400;
	public int viewportHeight = 400;
	public int cellColumn;

	public boolean useTestAds = false;
	public boolean adsRemoved = false;
	public boolean coinsUnlocked = false;
	public boolean forceCopy = false;

	public d.a.a.a.c_2 billingClient;

	@Override
	public void attachBaseContext(Context base) {
		// The language is applied to the base context before the activity resolves any resources.
		super.attachBaseContext(Glob.applyLanguage(base));
	}

	/**
	 * If the existing client passes its check, the purchase starts at once. Otherwise a new client
	 * replaces it and the purchase runs only from the callback.
	 */
	public void runAfterBillingCheck(final String sku) {
		if (billingClient != null && billingClient.a()) {
			purchaseItem(sku);
		} else {
			// Connect the billing client first, then start the purchase
			final PurchaseListener purchaseListener = new PurchaseListener(this);
			billingClient = new d.a.a.a.d_2(true, this, purchaseListener);
			billingClient.a(new d.a.a.a.e_2() {
				@Override public void a(g_2 result) {
					// A result code of zero starts the purchase. Any other code shows a toast with
					// result.b appended, and the purchase is dropped.
					if (result.a == 0) {
						runPendingAction(MainActivity.this, sku);
					} else {
						Toast.makeText(MainActivity.this,
							getResources().getString(R.string.Error) + ": " + result.b,
							Toast.LENGTH_SHORT).show();
					}
				}
				@Override public void a() { }
			});
		}
	}

	public static void runPendingAction(MainActivity activity, String sku) {
		activity.purchaseItem(sku);
	}

	/**
	 * The ".elst" extension is added here, so "demo" is saved as "demo.elst" under
	 * Glob.saveDirectory, while the action bar shows "demo" without it.
	 */
	public void saveCircuit(String givenName) {
		String name = givenName + ".elst";
		File file = new File(Glob.saveDirectory, name);
		if (Glob.circuitManager.saveFile2(file, false)) {
			Glob.circuitManager.setCircuitName(name);
			Glob.circuitManager.setFileName(name);
			Glob.circuitManager.setMessage(Glob.saveDirectory.toString());
			Glob.circuitManager.activity.getActionBar().setTitle(givenName);
		} else {
			// On failure the circuit name and file name are left unchanged.
			Toast.makeText(this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file) + " %s", name), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any name other than the five listed pages, including null, opens the canvas. Every branch
	 * saves currentPage into previousPage before switching, and the method always ends with
	 * updateLayout(false, false).
	 */
	public void showPage(String pageName) {
		if (pageName != null && pageName.equals("Page1")) {
			previousPage = currentPage;
			categoryMenu.setVisibility(View.VISIBLE);
			categoryMenu.bringToFront();
			buttonLayout.setVisibility(View.VISIBLE);
			buttonLayout.bringToFront();
			bottomLayout.setVisibility(View.VISIBLE);
			bottomLayout.bringToFront();
			currentPage = "Page1";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Page2")) {
			previousPage = currentPage;
			titleText.setText(currentCategory);
			categoryPanelTop.setVisibility(View.VISIBLE);
			categoryPanelTop.bringToFront();
			categoryPanelMiddle.setVisibility(View.VISIBLE);
			categoryPanelMiddle.bringToFront();
			categoryPanelBottom.setVisibility(View.VISIBLE);
			categoryPanelBottom.bringToFront();
			currentPage = "Page2";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Settings")) {
			previousPage = currentPage;
			pageLayoutC.setVisibility(View.VISIBLE);
			pageLayoutC.bringToFront();
			pageLayoutD.setVisibility(View.VISIBLE);
			pageLayoutD.bringToFront();
			pageLayoutE.setVisibility(View.VISIBLE);
			pageLayoutE.bringToFront();
			currentPage = "Settings";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Help")) {
			previousPage = currentPage;
			aboutOverlay.setVisibility(View.VISIBLE);
			aboutOverlay.bringToFront();
			helpPageHeader.setVisibility(View.VISIBLE);
			helpPageHeader.bringToFront();
			gridPanel.setVisibility(View.VISIBLE);
			gridPanel.bringToFront();
			currentPage = "Help";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Info")) {
			previousPage = currentPage;
			helpOverlay.setVisibility(View.VISIBLE);
			helpOverlay.bringToFront();
			infoPageHeader.setVisibility(View.VISIBLE);
			infoPageHeader.bringToFront();
			infoPageBody.setVisibility(View.VISIBLE);
			infoPageBody.bringToFront();
			currentPage = "Info";
			layoutPanes(0.5f, 1.2f, 0.5f);
		} else if (pageName != null && pageName.equals("Shop")) {
			final ArrayList<String> skuList = new ArrayList<>();
			skuList.add("remove_ads");
			skuList.add("400_coins");
			skuList.add("1600_coins");
			final ArrayList<String> finalSkuList = new ArrayList<>(skuList);
			k params = new k();
			params.a = "inapp";
			params.b = finalSkuList;
			// The reply arrives later, so the page below is shown at once with the prices already
			// stored. The adapter is refreshed again once new prices are saved.
			billingClient.a(params, new l() {
				@Override public void a(g_2 billingResult, List<j> skuDetailsList) {
					// A nonzero code or an empty list leaves the stored prices untouched. SKUs not
					// named in the switch are skipped.
					if (billingResult.a == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
						for (j skuDetails : skuDetailsList) {
							String sku = skuDetails.a();
							String price = skuDetails.b.optString("price");
							// The stored text is the store's price with a suffix, so "0.99"
							// becomes "0.99 + tax".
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
						itemAdapter.notifyDataSetChanged();
					}
				}
			});
			previousPage = currentPage;
			pageLayoutL.setVisibility(View.VISIBLE);
			pageLayoutL.bringToFront();
			pageLayoutM.setVisibility(View.VISIBLE);
			pageLayoutM.bringToFront();
			pageLayoutN.setVisibility(View.VISIBLE);
			pageLayoutN.bringToFront();
			currentPage = "Shop";
			layoutPanes(0.5f, 1.2f, 0.5f);
			itemAdapter.notifyDataSetChanged();
		} else {
			previousPage = currentPage;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// A category that matches none of the three named ones falls back to the electric
			// wires level and gold key.
			if (currentCategory.equals(resistorCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(resistorGoldLevel));
				coinCountText.setText(preferences.getString("Rotating resistors gold level", "0"));
			} else if (currentCategory.equals(logicCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(logicLevel));
				coinCountText.setText(preferences.getString("Logic gates gold level", "0"));
			} else if (currentCategory.equals(diodeCategory)) {
				levelLabel.setText(currentCategory + " " + String.valueOf(diodeGoldLevel));
				coinCountText.setText(preferences.getString("Semiconductor diodes gold level", "0"));
			} else {
				levelLabel.setText(currentCategory + " " + String.valueOf(electricWiresLevel));
				coinCountText.setText(preferences.getString("Electric wires gold level", "0"));
			}
			canvasOverlay.setVisibility(View.VISIBLE);
			canvasOverlay.bringToFront();
			canvasToolbarLeft.setVisibility(View.VISIBLE);
			canvasToolbarLeft.bringToFront();
			canvasSidebar.setVisibility(View.VISIBLE);
			canvasSidebar.bringToFront();
			currentPage = "Canvas";
			// The canvas gives the middle pane weight 1.0, while the other pages use 1.2.
			layoutPanes(0.5f, 1.0f, 0.5f);
		}
		Glob.circuitManager.updateLayout(false, false);
	}


	/**
	 * Sums the four per-category gold values plus fixed bonuses. For example, gold values 3, 5, 0
	 * and 2 with only "400 coins paid" set give 10 + 400 = 410.
	 */
	public int getTotalCoins() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int total = 0;
		total += Glob.parseIntSafe(preferences.getString("Electric wires gold level", "0"));
		total += Glob.parseIntSafe(preferences.getString("Rotating resistors gold level", "0"));
		total += Glob.parseIntSafe(preferences.getString("Logic gates gold level", "0"));
		total += Glob.parseIntSafe(preferences.getString("Semiconductor diodes gold level", "0"));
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

		/**
		 * Every item reports id 0, and getItem returns the position itself.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				// Cells are square, one eighth of the screen width rounded down; 1080 px gives 135
				// px. Recycled views keep the size they were created with.
				float cellWidth = (float) Math.floor(context.getResources().getDisplayMetrics().widthPixels / 8.0f);
				imageView.setLayoutParams(new AbsListView.LayoutParams((int) cellWidth, (int) cellWidth));
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(imageIds[position]);
			return imageView;
		}
	}

	public void loadRewardedAd() {
		String adUnitId;
		if (useTestAds) {
			adUnitId = "ca-app-pub-3940256099942544/5224354917";
		} else {
			adUnitId = "ca-app-pub-0000000000000000/0000000000";
		}
		rewardedAd = new RewardedAd(this, adUnitId);
		// Both callbacks are empty, so nothing here records whether the ad loaded.
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdFailedToLoad(LoadAdError adError) {

			}
			@Override
			public void onRewardedAdLoaded() {

			}
		};
		// Passing "npa" = "1" in the AdMob extras bundle asks for non-personalized ads.
		if (!Glob.personalizedAds) {
			// Request non-personalized ads
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			AdRequest adReq = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			rewardedAd.loadAd(adReq, adLoadCallback);
		} else {
			rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		}
	}

	public void updateToolbar() {
		preferences.getString("App theme", "Light");
		// Only "Normal" mode shows the element bar and the grid. Every other value hides both.
		if (Glob.toolbarMode.equals("Normal")) {
			addToolbarButton(55, android.R.drawable.ic_menu_save, "Save As");
			addToolbarButton(57, R.drawable.ic_menu_rotate_black, "Rotate");
			// The Run/Stop icon reflects Glob.isRunning when the toolbar is built, and that button
			// is kept in backButton.
			if (Glob.isRunning) {
				backButton = addToolbarButton(62, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
			} else {
				backButton = addToolbarButton(62, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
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
			Glob.gridVisible = true;
			bottomBar.setVisibility(View.VISIBLE);
			Glob.circuitManager.hideAllPanels();
			rootLayout.invalidate();
		} else {
			bottomBar.setVisibility(View.GONE);
			Glob.circuitManager.hideAllPanels();
			rootLayout.invalidate();
			Glob.gridVisible = false;
		}
		CircuitManager manager = Glob.circuitManager;
		if (manager != null) {
			manager.updateSelectionMode();
			if (Glob.toolbarMode.equals("Normal")) {
				Glob.circuitManager.checkMainActivity();
			}
			Glob.circuitManager.assertMainActivity();
		} else {
			Glob.pendingState = 0;
		}
	}

	public void initStorage() {
		// Files go into the named subdirectory when it is writable, otherwise straight into the
		// app's files directory.
		if (Glob.isInternalDirWritable(this, Glob.storageDirName)) {
			Glob.saveDirectory = new File(getFilesDir(), Glob.storageDirName);
		} else {
			Glob.saveDirectory = getFilesDir();
		}
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		InputStream inputStream = null;
		// The library asset is parsed only while either map is null, and both maps are replaced
		// together. Later calls reuse what is already loaded.
		if (Glob.categoryMap == null || Glob.libraryMap == null) {
			Glob.categoryMap = new HashMap<>();
			Glob.libraryMap = new HashMap<>();
			try {
				inputStream = getAssets().open(Glob.libraryAssetName);
				Glob.circuitManager.loadElements2(inputStream, CircuitManager.Destination.TO_LIBRARY);
			} catch (IOException e) {
				Glob.circuitManager.writeLog("MainActivity", "IOException during copying library in onCreate()");
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				Glob.circuitManager.writeLog("MainActivity", "IOException in onCreate()");
			}
		}
		// The settings element is built once, from the library entry named "Settings".
		if (Glob.settingsElement == null) {
			LibraryElement el = Glob.libraryMap.get("Settings");
			Glob.settingsElement = new CircuitElement(this, "Settings");
			Glob.settingsElement.loadPageData(el, true);
		}
		SharedPreferences.Editor editor = preference.edit();
		// Float.parseFloat throws on a non-numeric version string, so R.string.version must hold a
		// plain number such as "1.5".
		editor.putFloat("LastInstalledVersion", Float.parseFloat(getString(R.string.version)));
		editor.commit();
	}

	public ImageButton createGoldButton() {
		ImageButton goldButton = new ImageButton(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 0, 0, 0);
		goldButton.setLayoutParams(buttonParams);
		goldButton.setImageResource(R.drawable.ic_bar_gold);
		int padding = Glob.ceilScaled(3.0f);
		int paddingV = Glob.ceilScaled(8.0f);
		goldButton.setPadding(padding, paddingV, padding, paddingV);
		goldButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// primaryColor and endColor must be strings that Color.parseColor accepts, such as
		// "#RRGGBB". It throws on anything else.
		Drawable drawable = Glob.makeStateDrawable(Color.parseColor(primaryColor), Color.parseColor(endColor));
		goldButton.setBackground(drawable);
		// This button only displays the gold icon: it is neither activated nor clickable.
		goldButton.setActivated(false);
		goldButton.setClickable(false);
		return goldButton;
	}

	public ImageButton createInfoButton() {
		final ImageButton infoButton = new ImageButton(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 0 keeps the button at its content size, so it never takes a share of the spare
		// row width.
		layoutParams.weight = 0;
		layoutParams.setMargins(0, 0, 0, 0);
		infoButton.setLayoutParams(layoutParams);
		infoButton.setImageResource(R.drawable.ic_bar_info);
		int paddingH = Glob.ceilScaled(12.0f);
		int paddingV = Glob.ceilScaled(8.0f);
		infoButton.setPadding(paddingH, paddingV, paddingH, paddingV);
		infoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable drawable = Glob.makeStateDrawable(Color.parseColor(primaryColor), Color.parseColor(endColor));
		infoButton.setBackground(drawable);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				hideAllPanels();
				// On Page1 the total coin count and every row are shown. Elsewhere only the row
				// for the current category is shown, with row B for electric wires and any unknown
				// category.
				if (currentPage != null && currentPage.equals("Page1")) {
					String coins = String.valueOf(getTotalCoins());
					coinsText.setText(coins + " coins");
					coinsInfoLayout.setVisibility(View.VISIBLE);
					coinsRowB.setVisibility(View.VISIBLE);
					coinsRowC.setVisibility(View.VISIBLE);
					coinsRowD.setVisibility(View.VISIBLE);
					coinsRowE.setVisibility(View.VISIBLE);
				} else if (currentCategory != null && currentCategory.equals(resistorCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					coinsRowB.setVisibility(View.GONE);
					coinsRowC.setVisibility(View.VISIBLE);
					coinsRowD.setVisibility(View.GONE);
					coinsRowE.setVisibility(View.GONE);
				} else if (currentCategory != null && currentCategory.equals(logicCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					coinsRowB.setVisibility(View.GONE);
					coinsRowC.setVisibility(View.GONE);
					coinsRowD.setVisibility(View.VISIBLE);
					coinsRowE.setVisibility(View.GONE);
				} else if (currentCategory != null && currentCategory.equals(diodeCategory)) {
					coinsInfoLayout.setVisibility(View.GONE);
					coinsRowB.setVisibility(View.GONE);
					coinsRowC.setVisibility(View.GONE);
					coinsRowD.setVisibility(View.GONE);
					coinsRowE.setVisibility(View.VISIBLE);
				} else {
					coinsInfoLayout.setVisibility(View.GONE);
					coinsRowB.setVisibility(View.VISIBLE);
					coinsRowC.setVisibility(View.GONE);
					coinsRowD.setVisibility(View.GONE);
					coinsRowE.setVisibility(View.GONE);
				}
				// Opening Info saves the page it was opened from in previousPage.
				showPage("Info");
			}
		});
		return infoButton;
	}

}
