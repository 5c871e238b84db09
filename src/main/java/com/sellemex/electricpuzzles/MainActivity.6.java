package com.sellemex.electricpuzzles;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.j.a.e_2;
import com.google.ads.consent.ConsentForm;

import app.circuit.CircuitElement;
import app.circuit.ComponentView;
import app.circuit.ConsentListener;
import app.circuit.Glob;
import app.circuit.HideAnimatorListener;
import app.circuit.VisibleAnimatorListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class MainActivity extends e_2 {

	public LinearLayout categoryPanelTop;
	public LinearLayout categoryPanelMiddle;
	public LinearLayout categoryPanelBottom;
	public LinearLayout panelLayout;
	public LinearLayout sectionLayout;
	public LinearLayout groupLayout;
	public LinearLayout rowLayout;
	public LinearLayout blockLayout;
	public LinearLayout categoryMenu;
	public LinearLayout buttonLayout;
	public LinearLayout bottomLayout;
	public LinearLayout canvasToolbarLeft;
	public LinearLayout canvasSidebar;

	public ChapterListAdapter adapter;
	public LevelGridAdapter levelAdapter;

	public TextView titleText;
	public TextView levelLabel;
	public TextView coinCountText;
	public TextView actionText;

	public ConsentForm consentForm;

	public View separatorViewA;
	public View bottomBorderView;

	public ImageButton backButton;

	public RelativeLayout rootLayout;
	public FrameLayout canvasFrame;
	public RelativeLayout canvasOverlay;
	public HorizontalScrollView horizontalScrollView;
	public FrameLayout canvasFrame2;
	public FrameLayout rightFrame;

	public SharedPreferences preferences;

	/**
	 * Both start empty, so the first call opens the category panels.
	 */
	public String currentPage = "", previousPage = "";

	// Set once the finished simulation has been evaluated
	public boolean resultChecked = false;
	public boolean levelSolved = false;

	public String currentCategory = "Electric wires";
	public String resistorCategory = "Rotating resistors";
	public String diodeCategory = "Semiconductor diodes";
	public String logicCategory = "Logic gates";

	public int electricWiresLevel = 1;
	public int resistorGoldLevel = 1;
	public int diodeGoldLevel = 1;
	public int logicLevel = 1;

	/**
	 * These defaults double as the per-category level limits used after a level is solved.
	 */
	public int cellWidth = 40, cellHeight = 40;
	public int cellSpacingX = 40, cellSpacingY = 40;



	/**
	 * Handles leaving the current page. Info returns to whichever page preceded it. Page1 and
	 * Page2 both end on Page1. Any other value, including null or the initial empty string, opens
	 * the category panels as Page2.
	 */
	public void updatePageVisibility () {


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

			if ((previousPage != null) && (previousPage.equals("Canvas"))) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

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
				canvasToolbarLeft .setVisibility(View.VISIBLE);
				canvasToolbarLeft .bringToFront();
				canvasSidebar .setVisibility(View.VISIBLE);
				canvasSidebar .bringToFront();
				currentPage = "Canvas";
				layoutPanes(0.5f, 1.0f, 0.5f);


			}else if ((previousPage != null) && (previousPage.equals("Page2"))) {

				titleText.setText(currentCategory);
				categoryPanelTop.setVisibility(View.VISIBLE);
				categoryPanelTop.bringToFront();
				categoryPanelMiddle.setVisibility(View.VISIBLE);
				categoryPanelMiddle.bringToFront();
				categoryPanelBottom.setVisibility(View.VISIBLE);
				categoryPanelBottom.bringToFront();
				currentPage = "Page2";
				layoutPanes(0.5f, 1.2f, 0.5f);


			} else {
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
			titleText.setText(currentCategory);
			categoryPanelTop.setVisibility(View.VISIBLE);
			categoryPanelMiddle.setVisibility(View.VISIBLE);
			categoryPanelBottom.setVisibility(View.VISIBLE);
			currentPage = "Page2";
			layoutPanes(0.5f, 1.2f, 0.5f);
		}
		Glob.circuit.updateState (false, false);

	}

	public void resizeScrollHandles () {

		// The casts require both handle views to sit directly in FrameLayouts; any other parent
		// throws ClassCastException.
		ViewGroup.LayoutParams layoutParams = separatorViewA.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams).width = Glob.ceilScaled(7);
		separatorViewA.setLayoutParams(layoutParams);

		layoutParams = bottomBorderView.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams).height = Glob.ceilScaled(7);
		bottomBorderView.setLayoutParams(layoutParams);
	}

	public void startTimer2 () {

		resultChecked = false;

		try {

			// Reset to -1 before the first tick is scheduled.
			Glob.stepCount = -1;
			// Ticks start at once and repeat every 30 ms. simulateStep runs on the executor
			// thread, and view updates are posted to the UI thread.
			Glob.timerFuture = Glob.timerExecutor.scheduleAtFixedRate (new Runnable () {

				public void run() {

					try {

						Glob.circuit.simulateStep ();

						runOnUiThread (new Runnable() {

							public void run() {

								if (Glob.needsRedraw == true) {

									Glob.circuit.canvasView.invalidate();
									Glob.needsRedraw = false;
								}
								// This evaluation runs once per timer start. resultChecked stays
								// true until startTimer2 clears it, so later ticks cannot award
								// the level twice.
								if (!Glob.simulationRunning && !Glob.calculating && !resultChecked) {

									resultChecked = true;
									Glob.simulationState = 1;
									stopTimer ();

									// Circuits loaded from "-finished.elst" files are never
									// evaluated. They neither award gold nor hide the prompt.
									if (!Glob.circuit.getFileName ().endsWith ("-finished.elst")) {

										String name = "Custom bulb";
										String pinName = "pin-1-lamp-I";

										if ((currentCategory != null) && (currentCategory.equals(logicCategory))) {

											name = "Custom bulb large";
											pinName = "pin-1-lamplarge-I";
										}

										// The level is solved when at least one bulb exists and every bulb carries current
										Iterator <CircuitElement> iss = Glob.circuit.elements.iterator ();
										boolean allAreLit = true;
										boolean allAreGood = false;

										while (iss.hasNext () == true) {

											CircuitElement ce = iss.next ();

											if (!ce.getType ().equals (name)) {

												continue;
											}

											ComponentView cvv = ce.findByName (pinName);

											if (cvv == null) {

												continue;
											}

											// A lamp pin whose zoomFactor magnitude is at most
											// 0.00001 (or NaN) counts as unlit and ends the scan.
											// Lamps without the pin are skipped, and with no lamps
											// at all allAreGood stays false, so the level is not
											// solved.
											if (!(Math.abs (cvv.zoomFactor) > 0.00001)) {

												allAreLit = false;
												allAreGood = true;
												break;
											}

											allAreGood = true;
										}

										if ((allAreLit == true) && (allAreGood == true)) {

											levelSolved = true;

											final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

											int finishedLevel = 1;
											int goldLevel = 1;

											int cellC = 20;

											if (currentCategory.equals(resistorCategory)) {

												String rotatingResistorsMaxFinishedLevelString = preferences.getString("Rotating resistors max finished level", "0");
												finishedLevel = Glob.toInt(rotatingResistorsMaxFinishedLevelString);
												goldLevel = resistorGoldLevel;
												cellC = cellHeight;
											} else if (currentCategory.equals(logicCategory)) {

												String logicMaxFinishedLevelString = preferences.getString("Logic gates max finished level", "0");
												finishedLevel = Glob.toInt(logicMaxFinishedLevelString);
												goldLevel = logicLevel;
												cellC = cellSpacingY;
											} else if (currentCategory.equals(diodeCategory)) {

												String diodeMaxFinishedLevelString = preferences.getString("Semiconductor diodes max finished level", "0");
												finishedLevel = Glob.toInt(diodeMaxFinishedLevelString);
												goldLevel = diodeGoldLevel;
												cellC = cellSpacingX;
											} else {

												String electricMaxFinishedLevelString = preferences.getString("Electric wires max finished level", "0");
												finishedLevel = Glob.toInt(electricMaxFinishedLevelString);
												goldLevel = electricWiresLevel;
												cellC = cellWidth;
											}

											// Each category compares its level against its own
											// field (cellHeight, cellSpacingY, cellSpacingX or
											// cellWidth). With the defaults of 40, levels 1 to 39
											// get the "Next level" prompt.
											if (goldLevel < cellC) {

												actionText.setText(R.string.Next_level);
												// The prompt fades in over 500 ms here, while an
												// unsolved result hides it immediately.
												actionText.animate().alpha(1).setDuration(500).setListener(new VisibleAnimatorListener(MainActivity.this));
											}

											int newGoldLevel = 10;

											// Gold is only awarded when the level played is the
											// one right after the stored maximum: with a stored
											// max of 4, finishing level 5 stores 5 and adds 10
											// gold, while replaying level 3 changes nothing.
											if (finishedLevel + 1 == goldLevel) {

												SharedPreferences.Editor editor = preferences.edit();
												int newGoldLevel3;

												if (currentCategory.equals(resistorCategory)) {

													editor.putString("Rotating resistors max finished level", String.valueOf(resistorGoldLevel));
													String value = preferences.getString("Rotating resistors gold level", "0");
													int goldLevel2 = Glob.toInt(value);
													newGoldLevel3 = goldLevel2 + newGoldLevel;
													editor.putString("Rotating resistors gold level", String.valueOf(newGoldLevel3));
												} else if (currentCategory.equals(logicCategory)) {

													editor.putString("Logic gates max finished level", String.valueOf(logicLevel));
													String value = preferences.getString("Logic gates gold level", "0");
													int goldLevel2 = Glob.toInt(value);
													newGoldLevel3 = goldLevel2 + newGoldLevel;
													editor.putString("Logic gates gold level", String.valueOf(newGoldLevel3));
												} else if (currentCategory.equals(diodeCategory)) {

													editor.putString("Semiconductor diodes max finished level", String.valueOf(diodeGoldLevel));
													String value = preferences.getString("Semiconductor diodes gold level", "0");
													int goldLevel2 = Glob.toInt(value);
													newGoldLevel3 = goldLevel2 + newGoldLevel;
													editor.putString("Semiconductor diodes gold level", String.valueOf(newGoldLevel3));
												} else {

													editor.putString("Electric wires max finished level", String.valueOf(electricWiresLevel));
													String value = preferences.getString("Electric wires gold level", "0");
													int goldLevel2 = Glob.toInt(value);
													newGoldLevel3 = goldLevel2 + newGoldLevel;
													editor.putString("Electric wires gold level", String.valueOf(newGoldLevel3));
												}

												// commit writes synchronously, so the adapters
												// refreshed next see the new maximum and gold.
												editor.commit();
												levelAdapter.notifyDataSetChanged();
												adapter.notifyDataSetChanged();
												coinCountText.setText(String.valueOf(newGoldLevel3));
											}

											// Play audio when task is successfully done.
											boolean soundMode = false;

											// Sound plays unless the "Sounds" preference is set to
											// something other than "yes". A missing key counts as
											// "yes".
											if (preferences.getString("Sounds", "yes") .equals ("yes")) {

												soundMode = true;
											}

											if (soundMode) {

												final MediaPlayer successSound = MediaPlayer.create(getApplicationContext(), R.raw.success);
												successSound.start();
											}

										} else {

											actionText.setText(R.string.Next_level);
											actionText.animate().alpha(0).setDuration(0).setListener(new HideAnimatorListener(MainActivity.this));
										}
									}

									preferences.getString("App theme", "Light");

									if (Glob.mode.equals("Normal")) {
										if (backButton != null) {

											backButton.setImageResource(R.drawable.ic_media_play_black);
										}

									}
								}

								// Each failure is reported once: the components are re-inserted
								// into their sheets and the error flags are cleared afterwards.
								if ((Glob.mode.equals("Normal")) && (Glob.simulationFailed)) {

									if (Glob.simulationError != null) {

										Glob.circuit.log("MainActivity", Glob.simulationError);
										Toast toast = Toast.makeText(MainActivity.this, (getResources().getString(R.string.Simulation_error)) + ":\n\n" + Glob.simulationError, Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									} else {

										Toast toast = Toast.makeText (MainActivity.this, getResources ().getString (R.string.Simulation_error), Toast.LENGTH_SHORT);
										toast.setGravity (Gravity.CENTER, 0, 0);
										toast.show ();
									}

									Iterator <ComponentView> iss = Glob.circuit.components.iterator ();

									while (iss.hasNext () == true) {

										ComponentView cv = iss.next ();
										cv.sheet2.insertElement(cv, false, true, true);
									}

									Glob.simulationError = null;
									Glob.simulationFailed = false;
								}
							}
						});

					} catch (Exception e) {

						Glob.circuit.log("MainActivity", "Exception in startTimer()");
					}
				}
			}, 0, 30, TimeUnit.MILLISECONDS);

		} catch (RejectedExecutionException e) {

			Glob.circuit.log("MainActivity", "RejectedExecutionException in startTimer()");
			Toast toast = Toast.makeText (MainActivity.this, getResources ().getString (R.string.Simulation_error), Toast.LENGTH_SHORT);
			toast.setGravity (Gravity.CENTER, 0, 0);
			toast.show ();
		}
	}

	public void resetSimulation () {

		// The running flag is cleared before stopping, so no further pass treats the simulation as
		// active.
		Glob.simulationRunning = false;
		stopTimer ();

		if (Glob.mode.equals("Normal")) {
			if (backButton != null) {

				backButton.setImageResource(R.drawable.ic_media_play_black);
			}
		}
	}

	public void stopTimer () {

		if (Glob.solverProcess != null) {

			// The external solver process is ended before the timer, so the final ticks cannot
			// wait on it.
			Glob.solverProcess.destroy ();
		}

		if ((Glob.timerFuture != null) && (Glob.timerFuture.isDone () == false)) {

			// cancel(true) interrupts a tick that is already running. A future that has already
			// finished is left alone.
			Glob.timerFuture.cancel (true);
		}

		try {

			// The calling thread pauses 50 ms after cancelling. An interrupt ends the pause early
			// and is not rethrown.
			Thread.sleep (50);
		} catch (InterruptedException e) {
		}
	}

	public void updateScrollHandles () {

		float espace2 = canvasFrame.getHeight ();
		int handleSize = Glob.ceilScaled(7);
		// The thumb length is the viewport times the visible fraction: a 600 px frame showing 1200
		// px of zoomed canvas gives 300, less the handle size, and never below ceilScaled(7).
		double height1 = Math.floor(espace2 * Math.min(espace2 / (Glob.zoom * Glob.canvasHeight), 1));
		int height2 = (int) Math.max(height1 - handleSize, Glob.ceilScaled(7));
		ViewGroup.LayoutParams layoutParams = separatorViewA.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams).gravity = (Gravity.TOP | Gravity.RIGHT);
		((FrameLayout.LayoutParams) layoutParams).height = (height2);
		float margin = (float) espace2;
		float maximum = Math.round(Math.max(Glob.canvasHeight * Glob.zoom - espace2, 0));
		float available = margin - height2 - handleSize;
		// fil is the scroll fraction. When the content fits (maximum 0), a zero scroll gives NaN,
		// which floors to a 0 margin, and any other scroll gives Infinity, clamped to 1.
		float fil = Math.abs(Glob.scrollY / maximum);
		((FrameLayout.LayoutParams) layoutParams).setMargins(0, (int) Math.floor(available * Math.min(fil, 1)), 0, 0);
		separatorViewA.setLayoutParams(layoutParams);

		float espace5 = canvasFrame.getWidth();
		int handleSize2 = Glob.ceilScaled(7);
		double width2 = Math.floor(espace5 * Math.min(espace5 / (Glob.zoom * Glob.canvasWidth), 1));
		int width3 = (int) Math.max(width2 - handleSize2, Glob.ceilScaled(7));
		ViewGroup.LayoutParams layoutParams1 = bottomBorderView.getLayoutParams();
		((FrameLayout.LayoutParams) layoutParams1).gravity = (Gravity.BOTTOM | Gravity.LEFT);
		((FrameLayout.LayoutParams) layoutParams1).width = (width3);
		float margin2 = (float) espace5;
		float maximum2 = Math.round(Math.max(Glob.canvasWidth * Glob.zoom - espace5, 0));
		float available2 = margin2 - width3 - handleSize2;
		float fil2 = Math.abs(Glob.scrollX / maximum2);
		((FrameLayout.LayoutParams) layoutParams1).setMargins((int) Math.floor(available2 * Math.min(fil2, 1)), 0, 0, 0);
		bottomBorderView.setLayoutParams(layoutParams1);
	}

	public static void showConsentForm(MainActivity mainActivity) {
		// If the URL failed to parse, the builder would receive null.
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://app-vendor.example/privacy/");
		} catch (MalformedURLException e) {
		}
		ConsentForm.Builder builder = new ConsentForm.Builder(mainActivity, privacyUrl);
		builder.withListener(new ConsentListener(mainActivity));

		// All three choices are offered: personalized ads, non-personalized ads and ad-free.
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		builder.withAdFreeOption();

		mainActivity.consentForm = builder.build();
		mainActivity.consentForm.load();
	}

    /**
     * The canvas height is canvasRatio times its width, and the rest of the root height is split
     * between the top and bottom frames. For a width of 1000, a height of 2000 and a ratio of 1.2,
     * the canvas is 1200 and the frames get 400 each. This reads measured sizes, so it gives zeros
     * before the first layout pass.
     */
    public void layoutPanes (float top, float canvasRatio, float bottom) {

        float espace5 = canvasFrame.getWidth();
        float espace2 = (float) rootLayout.getHeight ();

        float height2 = (float) Math.floor(canvasRatio * canvasFrame.getWidth());
        float hdiff = espace2 - height2;
        float vsplit1 = (float) Math.floor(top * hdiff);
        float vsplit2 = (float) Math.floor(bottom * hdiff);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams((int) espace5, (int) height2);
		// The canvas is anchored between canvasFrame2 above and rightFrame below. Those two are
		// pinned to the parent edges.
		layoutParams.addRule(RelativeLayout.BELOW, canvasFrame2.getId());
		layoutParams.addRule(RelativeLayout.ABOVE, rightFrame.getId());
        canvasFrame.setLayoutParams (layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) vsplit1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        canvasFrame2.setLayoutParams (layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) vsplit2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rightFrame.setLayoutParams (layoutParams);
    }


}
