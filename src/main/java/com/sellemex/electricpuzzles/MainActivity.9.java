package com.sellemex.electricpuzzles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.j.a.c_2;
import c.j.a.e_2;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzavs;
import com.google.android.gms.internal.ads.zzavu;
import app.circuit.RewardedCallback;
import app.circuit.Glob;

import java.io.File;

public class MainActivity extends e_2 {
	public RelativeLayout rootLayout;
	public LinearLayout headerBar;
	public LinearLayout categoryPanelTop;
	public LinearLayout canvasSidebar;
	public FrameLayout canvasFrame;
	public LinearLayout bottomBar;
	public LinearLayout buttonRow;
	public HorizontalScrollView bottomScroll;
	public HorizontalScrollView scrollView;
	public TextView coinCountText;
	public ImageButton backButton;
	public TextView levelLabel;
	public ShopGridAdapter shopAdapter;

	public int backgroundColor;
	public int lastTouchY;
	public int currentIndex;
	public boolean isLoading = false;

	public ScaleGestureDetector scaleDetector;

	public RewardedAd rewardedAd;
	public InterstitialAd interstitialAd;

	/**
	 * In the chapter list these fields serve as per-campaign totals: cellWidth, cellHeight,
	 * cellSpacingY and cellSpacingX are level counts, and canvasWidth, canvasHeight,
	 * viewportHeight and viewportWidth are gold counts.
	 */
	public int cellWidth = 40;
	public int cellHeight = 40;
	public int cellSpacingX = 40;
	public int cellSpacingY = 40;
	public int canvasWidth = 400;
	public int canvasHeight = 400;
	public int viewportWidth = 400;
	public int viewportHeight = 400;
	public boolean forceCopy = false;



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
				viewHolder.titleText = (TextView) view.findViewById(R.id.page1GridRowTitleText);
				viewHolder.titleImage = (ImageView) view.findViewById(R.id.page1GridRowTitleImage);
				viewHolder.levelImage = (ImageView) view.findViewById(R.id.page1GridRowLevelImage);
				viewHolder.levelText = (TextView) view.findViewById(R.id.page1GridRowLevelText);
				viewHolder.goldImage = (ImageView) view.findViewById(R.id.page1GridRowGoldImage);
				viewHolder.goldText = (TextView) view.findViewById(R.id.page1GridRowGoldText);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.titleText.setText(labels[i]);

			viewHolder.levelImage.setImageResource(R.drawable.ic_bar_level);
			viewHolder.goldImage.setImageResource(R.drawable.ic_bar_gold);
			// Only row 3 can be locked, and it stays locked while the total is under 1600 coins.
			boolean isLocked = getTotalCoins() < 1600;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

			int maxProgress;
			int maxFinishedLevel;
			// Row 1 is Rotating resistors, 2 is Logic gates, 3 is Semiconductor diodes, and 0 or
			// any other index falls through to Electric wires.
			if (i == 1) {
				maxProgress = cellHeight;
				String str = sharedPreferences.getString("Rotating resistors max finished level", "0");
				// Progress is stored as a string and shown unparsed; the parsed value only picks
				// the status icon.
				maxFinishedLevel = Glob.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(cellHeight)).toString());
				str = sharedPreferences.getString("Rotating resistors gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(canvasHeight)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
			} else if (i == 2) {
				maxProgress = cellSpacingY;
				String str = sharedPreferences.getString("Logic gates max finished level", "0");
				maxFinishedLevel = Glob.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(cellSpacingY)).toString());
				str = sharedPreferences.getString("Logic gates gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(viewportHeight)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
			} else if (i == 3) {
				maxProgress = cellSpacingX;
				String str = sharedPreferences.getString("Semiconductor diodes max finished level", "0");
				maxFinishedLevel = Glob.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(cellSpacingX)).toString());
				str = sharedPreferences.getString("Semiconductor diodes gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(viewportWidth)).toString());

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
				// Colors are reset here as well as on row 3, since a recycled row may still carry
				// the gray locked colors.
				maxProgress = cellWidth;
				String str = sharedPreferences.getString("Electric wires max finished level", "0");
				maxFinishedLevel = Glob.parseIntSafe(str);
				viewHolder.levelText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(cellWidth)).toString());
				str = sharedPreferences.getString("Electric wires gold level", "0");
				viewHolder.goldText.setText(new StringBuilder().append(str).append("/").append(String.valueOf(canvasWidth)).toString());

				view.setBackgroundResource(R.drawable.page1gridrow);
				viewHolder.titleText.setTextColor(Color.parseColor("#ffeeeeee"));
				viewHolder.levelText.setTextColor(Color.parseColor("#ff20a0e5"));
				viewHolder.goldText.setTextColor(Color.parseColor("#ff20a0e5"));
			}

			if (i == 3 && isLocked) {
				viewHolder.titleImage.setImageResource(R.drawable.ic_bar_locked);
			} else {
				// 0 means not started, exactly the campaign's level total means completed, and
				// anything else means started.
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

	public class ImageGridAdapter extends BaseAdapter {
		public Context context;
		public int[] imageIds;

		public ImageGridAdapter(Context context, int[] imageIds) {
			this.context = context;
			this.imageIds = imageIds;
		}

		public int getCount() {
			return imageIds.length;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// if it's not recycled, size it to an eighth of the screen width
				imageView = new ImageView(context);
				float size = (float) Math.floor(context.getResources().getDisplayMetrics().widthPixels / 8.0f);
				imageView.setLayoutParams(new AbsListView.LayoutParams((int) size, (int) size));
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(imageIds[position]);
			return imageView;
		}

		/**
		 * Returns the position rather than the image id; callers read images from imageIds
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}
	}


	public static class BuyCoinsDialogFragment extends c_2 {
		public AlertDialog.Builder builder;
		public String title;
		public Context context;


		@Override
		public Dialog f(Bundle savedInstanceState) {
			context = h();

			builder = new AlertDialog.Builder(context);
			title = q().getString(R.string.Get_1600_coins_to_unlock_this_campaign);

			builder.setTitle(title)
					.setPositiveButton(R.string.Buy_coins, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity mainActivity = (MainActivity) h();
							// Panels are hidden before the shop page is shown.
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


	public static class RewardedAdDialog extends c_2 {
		public AlertDialog.Builder builder;
		public String title;
		public Context context;

		@Override
		public Dialog f(Bundle savedInstanceState) {
			context = h();

			builder = new AlertDialog.Builder(context);
			title = q().getString(R.string.View_the_ad_to_receive_1600_gold_coins);

			builder.setTitle(title)
					.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final MainActivity mainActivity = ((MainActivity) h());
							RewardedAd ad = mainActivity.rewardedAd;
							// With no ad object, or one not yet loaded, nothing is shown and no
							// coins are granted.
							if (ad != null) {
								// Show the ad only once it has finished loading
								zzavs loadedAd = ad.a;
								// A RemoteException while asking whether the ad is loaded counts
								// as not loaded, so the click just closes the dialog.
								boolean isLoaded;
								try {
									if (false) {
										throw (RemoteException) null;
									}
									isLoaded = loadedAd.a.W();
								} catch (RemoteException e) {
									c.b.k.d_2.b_2.e("#007 Could not call remote method.", e);
									isLoaded = false;
								}
								if (isLoaded) {
									// The callback is attached before the ad is shown, so reward
									// events from this showing reach RewardedCallback.
									RewardedCallback adCallback = new RewardedCallback(mainActivity);
									zzavs shownAd = mainActivity.rewardedAd.a;
									try {
										if (false) {
											throw (RemoteException) null;
										}
										shownAd.a.a(new zzavu(adCallback));
										shownAd.a.w(ObjectWrapper.wrap(mainActivity));
									} catch (RemoteException e) {
										c.b.k.d_2.b_2.e("#007 Could not call remote method.", e);
									}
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

	public static class OverwriteDialogFragment extends c_2 {
		public AlertDialog.Builder builder;
		public String overwriteMessage;
		/**
		 * Set by the caller before the dialog is shown; it is the name without the ".elst"
		 * extension, which saveCircuit receives as is.
		 */
		public String fileName;
		public Context activityContext;

		@Override
		public Dialog f(Bundle savedInstanceState) {
			activityContext = h();
			builder = new AlertDialog.Builder(activityContext);
			overwriteMessage = q().getString(R.string.Overwrite_existing_file);

			builder.setTitle(overwriteMessage)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						// Saving replaces the existing file only after the user confirms.
						public void onClick(DialogInterface dialog, int id) {
							((MainActivity) h()).saveCircuit(fileName);
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}
	}

	public static class SaveFileDialog extends c_2 {
		public Context context;
		public LinearLayout layout;
		public EditText nameEdit;
		public AlertDialog.Builder builder;
		public String title;

		@Override
		public Dialog f(Bundle savedInstanceState) {
			context = h();
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams wFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(wFill);
			layout.setPadding(Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f));

			nameEdit = new EditText(context);
			String currName = Glob.activeCircuit.getCurrentName();
			// Remove the '.xyz' extension
			if(currName.contains(".")){
				// Everything from the last dot on is dropped, e.g. "demo.v2.elst" becomes
				// "demo.v2".
				currName = currName.substring(0, currName.lastIndexOf('.'));
			}
			nameEdit.setText(currName);
			nameEdit.setLines(1);
			nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			nameEdit.setPadding(Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f), Glob.ceilScaled(10.0f));
			nameEdit.setLayoutParams(wFill);

			layout.addView(nameEdit);

			builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			title = q().getString(R.string.Save_Locally);
			builder
					.setTitle(title)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The existence check uses the name with ".elst" added, but
							// saveCircuit and the overwrite dialog get the bare name typed by the
							// user.
							String fileName = nameEdit.getText() + ".elst";
							File ckt = new File(Glob.internalDir, fileName);

							// This file name is reserved in internal storage
							if ((Glob.internalDir.toString().equals(Glob.internalDirPath)) && (fileName.equals(Glob.internalFileName))) {
								Toast.makeText(context,
										context.getResources().getString(R.string.Cannot_write_file_with_this_name_to_Internal_Storage),
										Toast.LENGTH_SHORT).show();
							} else if (ckt.exists()) {
								OverwriteDialogFragment newFragment = new OverwriteDialogFragment();
								newFragment.fileName = nameEdit.getText().toString();
								// Saving is deferred to the overwrite dialog, which saves only on
								// OK.
								newFragment.a(r, "Text Dialog Tag");
							} else {
								((MainActivity) h()).saveCircuit(nameEdit.getText().toString());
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

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// Clamp the step so the resulting zoomScale lands exactly on minZoom or maxZoom, e.g.
			// zoomScale 2, minZoom 1, pinch factor 0.4 gives 0.8, so the factor becomes 0.5 and
			// the new zoom is 1.
			if (Glob.zoomScale*scaleFactor <= Glob.minZoom) {
				scaleFactor = Glob.minZoom / Glob.zoomScale;
			}else if (Glob.zoomScale*scaleFactor >= Glob.maxZoom) {
				scaleFactor = Glob.maxZoom / Glob.zoomScale;
			}

			// PanX/Y map to Top Left Corner.
			// Keep focus point in position relative to TLC
			float focusOffX = detector.getFocusX()-Glob.panX;
			float focusOffY = detector.getFocusY()-Glob.panY;
			// Shift the pan so the content under the fingers stays under them, e.g. pan 0, focus
			// 100, factor 2 gives a pan of -100, and content point 100 is drawn at -100 + 2*100 =
			// 100 again.
			float newPanX = Glob.panX - focusOffX*(scaleFactor - 1);
			float newPanY = Glob.panY - focusOffY*(scaleFactor - 1);

			// Keep the left edge from moving past the origin
			if(newPanX >= 0){
				// Pan is never positive, so the content's left edge never shows a gap on the left
				// of the view.
				newPanX = 0;
			}

			// Keep the top edge from moving past the origin
			if(newPanY >= 0){
				// The same rule applies vertically: pan never goes above 0.
				newPanY = 0;
			}

			int canvasH = canvasFrame.getHeight();
			int canvasW = canvasFrame.getWidth();

			// Keep the right edge of the content inside the view
			if ((canvasW-newPanX)/(Glob.zoomScale*scaleFactor) > Glob.contentColumns) {
				// The visible width in content units exceeds contentColumns, so align the
				// content's right edge with the view's right edge; min(...,0) keeps content
				// narrower than the view pinned at the left instead.
				newPanX = Math.round(Math.min(canvasW - (Glob.zoomScale*scaleFactor)*Glob.contentColumns, 0));
			}

			// Keep the bottom edge of the content inside the view
			if ((canvasH-newPanY)/(Glob.zoomScale*scaleFactor) > Glob.contentRows) {
				// Same as the right edge, using contentRows and the frame height.
				newPanY = Math.round(Math.min(canvasH - (Glob.zoomScale*scaleFactor)*Glob.contentRows, 0));
			}


			// Pan was computed with the old zoomScale times scaleFactor, so zoomScale is only
			// updated after both clamps; the dirty flag is set before redraw.
			Glob.viewDirty = true;
			Glob.zoomScale*=scaleFactor;
			Glob.panX=newPanX;
			Glob.panY=newPanY;
			Glob.activeCircuit.redraw();
			updateScrollHandles();

			return true;
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			resizeScrollHandles();
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			collapsePanels();
		}
	}
}
