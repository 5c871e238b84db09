package com.sellemex.electricpuzzles;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import c.j.a.e_2;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.internal.ads.zzze;

import app.circuit.Glob;

public class MainActivity extends e_2
{
    // for the central panel with canvas:
    public FrameLayout    canvasFrame;
    public FrameLayout    canvasFrame2;
    public RelativeLayout canvasOverlay;
    public FrameLayout    rightFrame;
    public RelativeLayout rootLayout;
    public ScaleGestureDetector scaleDetector;
    public View separatorViewA;
    public Paint paint;
    public View bottomBorderView;

    public LinearLayout categoryMenu;
    public LinearLayout categoryPanelTop;
    public LinearLayout bottomLayout;

    public LinearLayout buttonLayout;
    public LinearLayout canvasToolbarLeft;
    public LinearLayout canvasSidebar;
    public TextView     levelLabel;
    public TextView coinCountText;
    public LinearLayout buttonRow;
    public LinearLayout bottomBar;
    public HorizontalScrollView scrollView;
    public HorizontalScrollView bottomScroll;
    public ImageButton backButton;
    public TextView actionText; 

    public ChapterListAdapter gridAdapter;
    public LinearLayout categoryPanelMiddle;
    public LinearLayout categoryPanelBottom;
    public TextView     titleText;

    // for grid select:
    public LevelGridAdapter levelAdapter;

    // for settings:
    public LinearLayout pageLayoutC;
    public LinearLayout pageLayoutD;
    public LinearLayout pageLayoutE;
    public SettingsListAdapter logicListAdapter;

    // for help:
    public LinearLayout aboutOverlay;
    public LinearLayout helpOverlay;
    public LinearLayout helpPageHeader;
    public LinearLayout gridPanel;
    public LinearLayout coinsInfoLayout;
    public LinearLayout coinsRowB;
    public LinearLayout coinsRowC;
    public LinearLayout coinsRowD;
    public LinearLayout coinsRowE;
    public TextView coinsText;
    public LinearLayout infoPageHeader;
    public LinearLayout infoPageBody;

    // for shop:
    public LinearLayout pageLayoutL;
    public LinearLayout pageLayoutM;
    public LinearLayout pageLayoutN;
    public ShopGridAdapter itemAdapter;

    // ads:
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;

    // touch event listening:
    private static final int INVALID_POINTER_ID = -1;
    /**
     * -1 is the same value as MotionEvent.INVALID_POINTER_ID. It means no finger is tracked, and
     * every branch that loses the pointer resets to it.
     */
    public int activePointerId = INVALID_POINTER_ID; 
    /**
     * This is the last touch y in overlay pixels. It is the reference for the next pan delta.
     */
    public int lastTouchY;
    /**
     * In the touch code this holds the last touch x in overlay pixels, not a cell size.
     */
    public int cellSize;
    /**
     * This is the grid column under the most recent touch, updated on every overlay event.
     */
    public int cellColumn;
    /**
     * Set while a scale gesture runs. The next MOVE or pointer change only resyncs the touch
     * position and then clears it.
     */
    public boolean isLoading = false;
    public int backgroundColor;

    // app access and state:
    public String currentPage = "";
    public String previousPage = ""; 
    /**
     * currentCategory is compared by equals with the four category fields below. It must always
     * hold one of them, or it falls back to the electric wires branches.
     */
    public String currentCategory = "Electric wires";
    public String defaultCategory = "Electric wires";
    public String resistorCategory = "Rotating resistors";
    public String diodeCategory = "Semiconductor diodes";
    public String logicCategory = "Logic gates";
    public boolean isEditMode = false;

    /**
     * These are the per-category level counters used by the next-level, restart and hint buttons.
     * Each starts at 1.
     */
    public int electricWiresLevel = 1;
    public int resistorGoldLevel = 1;
    public int diodeGoldLevel = 1;
    public int logicLevel = 1;
    public boolean adsRemoved = false;
    /**
     * When set, this opens every level and the diode chapter regardless of progress or coins.
     */
    public boolean coinsUnlocked = false;
    public boolean statusFlag = false;

    /**
     * This adapter shows one fixed icon per grid cell. Click handlers identify items by position,
     * so the order of imageIds fixes what each position does.
     */
    public class ImageGridAdapter extends BaseAdapter 
    {
        public Context context;
        public int[] imageIds;

        public ImageGridAdapter(Context context, int[] imageIds) 
        {
          this.context = context;
          this.imageIds = imageIds;
        }

        @Override
        public int getCount() {
          return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
          // The item is its own position. getItemId returns 0 for every item, so item ids cannot
          // tell cells apart.
          return position;
        }

        @Override
        public long getItemId(int position) {
          return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ImageView imageView;

            // A recycled view keeps the cell size it got at creation and only has its image
            // replaced.
            if (convertView == null)
            {
                imageView = new ImageView(context);
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // The cells are square and one eighth of the screen width, rounded down. Example:
                // 1080 px wide gives 135 x 135 px cells. They are sized only when a view is first
                // created.
                int cellWidth = (int) Math.floor(displayMetrics.widthPixels / 8.f);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(cellWidth, cellWidth);
                imageView.setLayoutParams(params);
            }
            else
            {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(imageIds[position]);

            return imageView;
        }
    }

    /**
     * buildUi stacks every page's views in three shared frames: canvasFrame2 at the top,
     * canvasFrame in the middle and rightFrame at the bottom. A page is one header in the top
     * frame, one body in the middle and one bar in the bottom, chosen by visibility. Glob.circuit
     * must exist before this runs, because its layout is added to the overlay.
     */
    public void buildUi()
    {
        // scale gesture support:
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // init global values:
        Glob.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The placeholder bitmap and the initial size of 1 x 1 give Glob valid values before the
        // first layout reports real sizes.
        Glob.initialWidth = 1;
        Glob.initialHeight = 1;

        // Create the top frame:
        canvasFrame2 = new FrameLayout(this);
        RelativeLayout.LayoutParams canvasFrame2Params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        canvasFrame2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        canvasFrame2.setLayoutParams(canvasFrame2Params);
        // Each id comes from Glob.nextId. It is set here because the RelativeLayout rules on
        // canvasFrame refer to it.
        canvasFrame2.setId(Glob.nextId());
        
        rightFrame = new FrameLayout(this);
        RelativeLayout.LayoutParams rightFrame2Params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightFrame2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rightFrame.setLayoutParams(rightFrame2Params);
        rightFrame.setId(Glob.nextId());

        // Create scrollable containers for the toolbar buttons:
        scrollView = new HorizontalScrollView(this);
        scrollView.setId(Glob.nextId());
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollViewParams);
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
        bottomScroll.setId(Glob.nextId());
        bottomBar = new LinearLayout(this);
        LinearLayout.LayoutParams bottomBarParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setLayoutParams(bottomBarParams);
        bottomBar.setBackgroundColor(backgroundColor);
        bottomScroll.addView(bottomBar);

        // Create the board base:
        rootLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        canvasFrame = new FrameLayout(this)
        {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh)
            {
                // Glob.resizePending is consumed by the first size change after it is set. That
                // pass lays the panes out first and then updates the circuit layout with both
                // flags false. Every later size change only calls updateLayout(true, true).
                // layoutPanes must run before the flag is cleared, because it may itself resize
                // this frame and re-enter here.
                if (Glob.resizePending)
                {
                    layoutPanes(1.f/2, 1.2f, 1.f/2);
                    Glob.resizePending = false;
                    Glob.circuit.updateLayout(false, false);
                }
                else
                {
                    Glob.circuit.updateLayout(true, true);
                }
            }
            // Returning false keeps this frame from ever taking touches away from its children, so
            // the overlay below always gets the full gesture.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event)
            {
                return false;
            }
        };
        Glob.canvasFrame = canvasFrame;
        canvasFrame.setClipChildren(false);
        canvasFrame.setClipToPadding(false);
        RelativeLayout.LayoutParams canvasFrameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The BELOW and ABOVE rules refer to the ids given to canvasFrame2 and rightFrame above.
        // Those setId calls must stay before this point, or the rules point at no view and the
        // canvas fills the whole root.
        canvasFrameParams.addRule(RelativeLayout.BELOW, canvasFrame2.getId());
        canvasFrameParams.addRule(RelativeLayout.ABOVE, rightFrame.getId());
        canvasFrame.setLayoutParams(canvasFrameParams);
    
        // Create the board overlay for touch interception:
        canvasOverlay = new RelativeLayout(this)
        {
            // Pans the board by touch and passes the events to the scale detector.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                // In "Restricted" mode every touch is swallowed here. It reaches neither the scale
                // detector nor the pan code, and returning true keeps views below from receiving
                // it either.
                if (Glob.accessMode.equals("Restricted"))
                    return true; // locked, but consume events nevertheless

                int action = event.getActionMasked();

                // get initial position of the finger or the touch
                int x = (int)event.getX();
                int y = (int)event.getY();
                // cellColumn is the grid column under the finger, recomputed for every event from
                // the current offset and scale. Example: x 260, offsetX -40, gridScale 50 gives
                // column 6.
                cellColumn = (int)((x-Glob.offsetX) / 
                        Glob.gridScale);
                float lastOffsetY = Glob.offsetY;
                float lastScale = Glob.gridScale;

                // check for scale events
                scaleDetector.onTouchEvent(event);
                // The scale detector sees every event, before the pan logic. While Glob.isScaling
                // is set, panning is skipped entirely. isLoading marks that the next MOVE or
                // POINTER_UP should only pick up the finger position again. Without this, the
                // first move after a pinch would jump the board by the whole distance the fingers
                // travelled while zooming.
                if (Glob.isScaling)
                {
                    isLoading = true;
                    return true;
                }

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // For ACTION_DOWN the action index is 0, so the -1 check only guards
                        // against a malformed event.
                        final int pointerIndex = event.getActionIndex();
                        if (pointerIndex == -1)
                        {
                            activePointerId = INVALID_POINTER_ID;
                            break;
                        }

                        final int xnew = (int) event.getX(pointerIndex);
                        final int ynew = (int) event.getY(pointerIndex);

                        cellSize = xnew;
                        lastTouchY = ynew;
                        // The first pointer of a fresh gesture becomes the one that drives
                        // panning. Later fingers only matter once this one lifts.
                        activePointerId = event.getPointerId(0);

                        // Scroll handles are resized at the start of every touch, before any MOVE
                        // can call updateScrollHandles.
                        resizeScrollHandles();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        activePointerId = INVALID_POINTER_ID;
                        // Lifting the last finger collapses panels. A MOVE arriving with no
                        // tracked pointer does the same, further below.
                        collapsePanels();
                        break;
                    }

                    // A second finger going down does not change the tracked pointer. Zooming with
                    // it is left to the scale detector.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        break;
                    }
                    
                    case MotionEvent.ACTION_CANCEL:
                    {
                        activePointerId = INVALID_POINTER_ID;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP:
                    {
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
                            // When the tracked finger lifts, tracking moves to index 1 if index 0
                            // lifted, and to index 0 otherwise. With three or more fingers this
                            // picks one of the first two, not necessarily the finger touched
                            // longest.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            final int xnew = (int) event.getX(newPointerIndex);
                            final int ynew = (int) event.getY(newPointerIndex);
                            lastTouchY = ynew;
                            cellSize = xnew;
                            activePointerId = event.getPointerId(newPointerIndex);

                            // If the lift ends a pinch, the new pointer's position was just taken
                            // over. The pending resync is cancelled, so the following MOVE pans
                            // normally from that point.
                            if (isLoading)
                            {
                                isLoading = false;
                                break;
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                    {
                        // after a scale gesture only take over the pointer position
                        if (isLoading && activePointerId != INVALID_POINTER_ID)
                        {
                            // The active pointer may have left the event. In that case tracking
                            // stops and the post-scale flag is cleared, so a later gesture does
                            // not start with a stale resync.
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            if (pointerIndex == -1) 
                            {
                                activePointerId = INVALID_POINTER_ID;
                                isLoading = false;
                                break;
                            } 
                            final int xnew = (int) event.getX(pointerIndex);
                            final int ynew = (int) event.getY(pointerIndex);

                            // Only the reference position is refreshed here. The board offset
                            // stays as the scale gesture left it.
                            cellSize = xnew;
                            lastTouchY = ynew;
                            isLoading = false;
                            break;                            
                        }

                        // Panning needs a tracked pointer. Without one, a MOVE is treated as a
                        // release.
                        if (activePointerId != INVALID_POINTER_ID)
                        {
                            // Find the index of the active pointer and fetch its position
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            if (pointerIndex == -1)
                            {
                                activePointerId = INVALID_POINTER_ID;
                                break;
                            }

                            // In this branch cellSize and lastTouchY hold the previous touch x and
                            // y in overlay pixels. dx is the old Glob.offsetX plus the finger's x
                            // movement since the last event, and dy works the same way for y.
                            // Example: offsetX -100, last x 400, new x 380 gives dx = 380 - (400 +
                            // 100) = -120, so the board follows the finger 20 px to the left.
                            final int xnew = (int) event.getX(pointerIndex);
                            final int ynew = (int) event.getY(pointerIndex);

                            // Calculate the distance moved
                            final int dx = (int) (xnew - (cellSize - Glob.offsetX));
                            final int dy = (int) (ynew - (lastTouchY - Glob.offsetY));

                            // Move the frame
                            int newOffsetX = 0;
                            // The offset may only be zero or negative: the board's top-left corner
                            // never moves right of or below the frame's top-left corner. Any
                            // positive result snaps back to 0.
                            if (dx < 0)
                                newOffsetX = dx;

                            int newOffsetY = 0;
                            if (dy < 0)
                                newOffsetY = dy;

                            int cf = MainActivity.this.canvasFrame.getHeight();
                            int rf = MainActivity.this.canvasFrame.getWidth();

                            // scaleX and scaleY are the grid coordinates of the frame's right and
                            // bottom edges at the new offset. When they pass Glob.maxScaleX or
                            // Glob.maxScaleY, the offset is pinned so that edge lines up with the
                            // board's end. Example: frame width 1000, gridScale 50, maxScaleX 30
                            // gives a board 1500 px wide. Offset -600 gives scaleX 32, so the
                            // offset becomes -500. With maxScaleX 10 the board is narrower than
                            // the frame, and min(..., 0) keeps the offset at 0.
                            float scaleX = (-newOffsetX+rf) / Glob.gridScale;
                            float scaleY = (-newOffsetY+cf) / Glob.gridScale;

                            int roundedNewOffsetX = newOffsetX;
                            int roundedNewOffsetY = newOffsetY;
                            if (scaleX > Glob.maxScaleX)
                                roundedNewOffsetX = Math.round(Math.min(rf-Glob.maxScaleX*Glob.gridScale,0));
                            if (scaleY > Glob.maxScaleY)
                                roundedNewOffsetY = Math.round(Math.min(cf-Glob.maxScaleY*Glob.gridScale,0));

                            // The last touch position is stored before the offsets are applied.
                            // The next MOVE then measures its delta from this event and not from
                            // the ACTION_DOWN point.
                            cellSize = xnew;
                            lastTouchY = ynew;

                            Glob.offsetX = (int)(roundedNewOffsetX);
                            Glob.offsetY = (int)(roundedNewOffsetY);

                            // resizeCanvas reads the new Glob offsets, so they must be assigned
                            // first. The scroll handles are updated after that to match the moved
                            // board.
                            Glob.circuit.resizeCanvas();

                            updateScrollHandles();
                            break;
                        }

                        // no active pointer: handled like a release
                        activePointerId = INVALID_POINTER_ID;
                        collapsePanels();
                        break;
                    }
                }
                return true;
            }

            // Children of the overlay still get their touches. The overlay only handles what they
            // leave unconsumed.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event)
            {
                return false;
            }
        };
        // Other code reaches the overlay and the canvas frame through these Glob fields, so both
        // must be set before any layout pass calls into Glob.circuit.
        Glob.canvasView = canvasOverlay;
        canvasOverlay.setClipChildren(false);
        canvasOverlay.setClipToPadding(false);
        FrameLayout.LayoutParams canvasOverlayParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        canvasOverlay.setLayoutParams(canvasOverlayParams);
        // The circuit's layout sits inside the overlay. Touches it does not consume fall through
        // to the overlay's pan and zoom handling.
        canvasOverlay.addView(Glob.circuit.getLayout());
        canvasFrame.addView(canvasOverlay);

        {
           separatorViewA = new View(this) {
               @Override
               public void onDraw(Canvas canvas) {
                   super.onDraw(canvas);

                   // The rectangle size comes from the layout params, not from the measured view
                   // size. Whatever sizes this separator must store explicit width and height
                   // there, and paint must be set before the first draw.
                   FrameLayout.LayoutParams layoutParams = 
                           (FrameLayout.LayoutParams) separatorViewA.getLayoutParams();
                   int sizeY = layoutParams.height;
                   int sizeX = layoutParams.width;
                   canvas.save();
                   canvas.drawRect(0, 0, sizeX, sizeY, paint);
                   canvas.restore();
               }
           };
           canvasFrame.addView(separatorViewA);
       }
    
        {
           bottomBorderView = new View(this) {
               @Override
               public void onDraw(Canvas canvas) {
                   super.onDraw(canvas);

                   // As with the separator above, the drawn size comes only from the layout
                   // params' width and height.
                   FrameLayout.LayoutParams layoutParams = 
                           (FrameLayout.LayoutParams) bottomBorderView.getLayoutParams();
                   int sizeY = layoutParams.height;
                   int sizeX = layoutParams.width;
                   canvas.save();
                   canvas.drawRect(0, 0, sizeX, sizeY, paint);
                   canvas.restore();
               }
           };
           canvasFrame.addView(bottomBorderView);
       }
    
        {
            canvasToolbarLeft = new LinearLayout(this);
            FrameLayout.LayoutParams canvasToolbarLeftParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            canvasToolbarLeft.setLayoutParams(canvasToolbarLeftParams);
            canvasToolbarLeft.setOrientation(LinearLayout.VERTICAL);
            canvasToolbarLeft.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(canvasToolbarLeft);

            LinearLayout toolbarLeftRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams toolbarLeftRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            toolbarLeftRow0.setLayoutParams(toolbarLeftRow0Params);
            toolbarLeftRow0.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLeftRow0.setBackgroundColor(backgroundColor);
            toolbarLeftRow0.setGravity(Gravity.CENTER_VERTICAL);
            canvasToolbarLeft.addView(toolbarLeftRow0);
            {
                levelLabel = new TextView(this);
                levelLabel.setText(R.string.Electric_wires);
                levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                levelLabel.setTypeface(null, Typeface.BOLD);
                levelLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                        Glob.ceilScaled(5), Glob.ceilScaled(10));
                levelLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                levelLabelParams.weight = 1;
                levelLabelParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                levelLabel.setLayoutParams(levelLabelParams);
                toolbarLeftRow0.addView(levelLabel);

                // Each header gets its own info button instance, because a view can have only one
                // parent.
                ImageButton infoButton = createInfoButton();
                toolbarLeftRow0.addView(infoButton);

                LinearLayout toolbarLeftRow1 = new LinearLayout(this);
                LinearLayout.LayoutParams toolbarLeftRow1Params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                toolbarLeftRow1.setLayoutParams(toolbarLeftRow1Params);
                toolbarLeftRow1.setOrientation(LinearLayout.HORIZONTAL);
                toolbarLeftRow1.setBackgroundColor(backgroundColor);
                toolbarLeftRow1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                canvasToolbarLeft.addView(toolbarLeftRow1);

                ImageButton goldButton = createGoldButton();
                toolbarLeftRow1.addView(goldButton);

                // The coin count starts at "0" and is only correct once other code updates it.
                coinCountText = new TextView(this);
                coinCountText.setText("0");
                coinCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                coinCountText.setPadding(Glob.ceilScaled(2), Glob.ceilScaled(8),
                        Glob.ceilScaled(5), Glob.ceilScaled(8));
                LinearLayout.LayoutParams coinCountTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                coinCountTextParams.setMargins(Glob.ceilScaled(0), 0, 0, 0);
                coinCountText.setTextColor(Color.WHITE);
                coinCountText.setLayoutParams(coinCountTextParams);
                toolbarLeftRow1.addView(coinCountText);
            }

            canvasSidebar = new LinearLayout(this);
            FrameLayout.LayoutParams canvasSidebarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            canvasSidebar.setLayoutParams(canvasSidebarParams);
            canvasSidebar.setPadding(Glob.ceilScaled(0),Glob.ceilScaled(2),Glob.ceilScaled(0),Glob.ceilScaled(2));
            canvasSidebar.setOrientation(LinearLayout.VERTICAL);
            canvasSidebar.setBackgroundColor(backgroundColor);
            canvasSidebar.setGravity(Gravity.CENTER_HORIZONTAL);
            rightFrame.addView(canvasSidebar);

            FrameLayout fLayout = new FrameLayout(this);
            {
                LinearLayout.LayoutParams fLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fLayoutParams.weight = 0;
                fLayout.setLayoutParams(fLayoutParams);
                actionText = new TextView(this);
                FrameLayout.LayoutParams actionTextParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                actionTextParams.setMargins(
                        Glob.ceilScaled(0),
                        Glob.ceilScaled(7), 
                        Glob.ceilScaled(0), 
                        Glob.ceilScaled(7));
                actionTextParams.gravity = Gravity.CENTER;
                actionText.setLayoutParams(actionTextParams);
                actionText.setText(R.string.Next_level);
                actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                actionText.setPadding(Glob.ceilScaled(10),Glob.ceilScaled(4),Glob.ceilScaled(10),Glob.ceilScaled(4));
                actionText.setTextColor(Color.parseColor("#ff9090cc"));
                actionText.setBackgroundResource(R.drawable.nextlevelbutton);
                // The next-level button starts invisible and is laid out from the start, because
                // INVISIBLE still takes up space. Other code must make it visible.
                actionText.setVisibility(View.INVISIBLE);
                actionText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // If the loaded circuit's file name ends with "-finished.elst", the stored
                        // level is opened again. In every other case, including no circuit at all,
                        // the level after it is opened. Example: resistorGoldLevel 5 opens level 6
                        // normally and level 5 for a "-finished.elst" file.
                        int minus = Glob.circuit != null && 
                                Glob.circuit.getFileName().endsWith("-finished.elst") ? 0 : 1;

                        int level;
                        // Any category not matched here falls back to the electric wires counter.
                        // The category strings compared must equal the ones stored in
                        // currentCategory exactly.
                        if (MainActivity.this.currentCategory.equals(resistorCategory))
                           level = resistorGoldLevel + minus;
                        else
                            if (MainActivity.this.currentCategory.equals(logicCategory))
                                level = logicLevel + minus;
                            else
                                if (MainActivity.this.currentCategory.equals(diodeCategory))
                                    level = diodeGoldLevel + minus;
                                else
                                    level = electricWiresLevel + minus;
							
                        // The level is opened and the canvas page shown before any ad, so an ad
                        // appears over the new level.
                        openLevel(level, false);
                        hideAllPanels();
                        showPage("Canvas");

                        // ads:
                        SharedPreferences sharedPref = PreferenceManager.
                                getDefaultSharedPreferences(MainActivity.this);
                        String removeAdsPaid = sharedPref.getString("Remove ads paid", "no");
                        // Ads are shown only when neither the stored "Remove ads paid" preference
                        // nor the adsRemoved field says they were removed. Either one being set is
                        // enough to skip them.
                        if (removeAdsPaid.equals("no") && !adsRemoved)
                        {
                            // For levels 32 and 36 outside the diode category, the rewarded dialog
                            // is offered instead of an interstitial. For diode levels 32 and 36,
                            // the interstitial branch is taken.
                            if (!MainActivity.this.currentCategory.equals(diodeCategory) && 
                                    (level == 32 || level == 36))
                            {
                                // the rewarded ad is offered only until it has been played:
                                String alreadyPlayed = sharedPref.
                                        getString("Rewarded already played", "no");
                                // The preference is read as the exact string "no". Any other
                                // stored value counts as already played.
                                if (alreadyPlayed.equals("no"))
                                {
                                    new RewardedAdDialog().a(MainActivity.this.e(), "Show Rewarded Tag");
                                }
                            }
                            else
                            {
                                if (interstitialAd != null)
                                {
                                    // show the ad only when it has been loaded:
                                    boolean loaded = false;
                                    zzze adImpl = interstitialAd.a;
                                    try
                                    {
                                        if (adImpl.e != null)
                                            loaded = adImpl.e.M();
                                    }
                                    catch (RemoteException e)
                                    {
                                        c.b.k.d_2.b_2.e("#007 Could not call remote method.", e);
                                    }
                                    // When the remote call throws, loaded stays false, so a
                                    // failing check shows no interstitial and never ends the click
                                    // handling.
                                    if (loaded)
                                    {
                                        interstitialAd.a();
                                    }
                                }
                            }
                        }
                    }
                });
                fLayout.addView(actionText);
                canvasSidebar.addView(fLayout);
            }
            {
                LinearLayout horizontalLayout = new LinearLayout(this);
                horizontalLayout.setOrientation(LinearLayout.VERTICAL);
                horizontalLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                horizontalLayoutParams.weight = 1;
                horizontalLayout.setLayoutParams(horizontalLayoutParams);
                canvasSidebar.addView(horizontalLayout);

                GridView imageGrid = new GridView(this);
                LinearLayout.LayoutParams grid2Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                grid2Params.setMargins(0, 0, 0, 0);
                imageGrid.setLayoutParams(grid2Params);
                imageGrid.setBackgroundColor(backgroundColor);
                imageGrid.setNumColumns(4);
                imageGrid.setColumnWidth(GridView.AUTO_FIT);
                imageGrid.setVerticalSpacing(Glob.ceilScaled(5));
                imageGrid.setHorizontalSpacing(Glob.ceilScaled(5));
                imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                imageGrid.setGravity(Gravity.CENTER_HORIZONTAL);
                imageGrid.setPadding(0, 0, 0, 0);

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
                        // Every navigation item hides all panels first. showPage only makes its
                        // own page visible and does not hide the others.
                        hideAllPanels();
                        int level;
                        // The position checks follow imageIds: 0 previous, 1 home, 2 restart, 3
                        // hint. Both must change together.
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
                            // This is the same category-to-level mapping as the next-level button,
                            // without the +1, so the current level is reopened.
                            if (MainActivity.this.currentCategory.equals(resistorCategory))
                                level = resistorGoldLevel;
                            else
                                if (MainActivity.this.currentCategory.equals(logicCategory))
                                    level = logicLevel;
                                else
                                    if (MainActivity.this.currentCategory.equals(diodeCategory))
                                        level = diodeGoldLevel;
                                    else
                                        level = electricWiresLevel;

                            openLevel(level, false);
                            showPage("Canvas");
                        }
                        else
                        {
                            if (MainActivity.this.currentCategory.equals(resistorCategory))
                                level = resistorGoldLevel;
                            else
                                if (MainActivity.this.currentCategory.equals(logicCategory))
                                    level = logicLevel;
                                else
                                    if (MainActivity.this.currentCategory.equals(diodeCategory))
                                        level = diodeGoldLevel;
                                    else
                                        level = electricWiresLevel;

                            // This differs from the restart item only in the second argument
                            // passed to openLevel.
                            openLevel(level, true);
                            showPage("Canvas");
                        }
                    }
                });

                horizontalLayout.addView(imageGrid);
            }

            // the bottom bar is shown only in normal mode
            if (Glob.accessMode.equals("Normal"))
                fLayout.addView(bottomScroll);
            canvasToolbarLeft.addView(scrollView);
        }

        {
            categoryMenu = new LinearLayout(this);
            FrameLayout.LayoutParams categoryMenuParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            categoryMenu.setLayoutParams(categoryMenuParams);
            categoryMenu.setOrientation(LinearLayout.VERTICAL);
            categoryMenu.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(categoryMenu);

            GridView imageGrid = new GridView(this);
            AbsListView.LayoutParams grid2Params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            imageGrid.setLayoutParams(grid2Params);
            imageGrid.setPadding(Glob.ceilScaled(20), Glob.ceilScaled(15),
                Glob.ceilScaled(20), Glob.ceilScaled(15));
            imageGrid.setBackgroundColor(Color.parseColor("#ff181228"));
            imageGrid.setNumColumns(1);
            imageGrid.setColumnWidth(GridView.AUTO_FIT);
            imageGrid.setVerticalSpacing(Glob.ceilScaled(15));
            imageGrid.setHorizontalSpacing(1);
            imageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            String[] texts = new String[]
            {
                getResources().getString(R.string.Electric_wires),
                getResources().getString(R.string.Rotating_resistors),
                getResources().getString(R.string.Logic_gates),
                getResources().getString(R.string.Semiconductor_diodes),
            };

            // This adapter receives the chapter titles in the order the click handler expects.
            gridAdapter = new ChapterListAdapter(this, texts);
            imageGrid.setAdapter(gridAdapter);
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id)
                {
                    // The position checks follow the order of the texts array: 0 wires, 1
                    // resistors, 2 logic gates, 3 diodes. Reordering one without the other opens
                    // the wrong chapter.
                    if (position == 1)
                    {
                        hideAllPanels();
                        MainActivity.this.currentCategory = resistorCategory;
                        // currentCategory must be set before notifyDataSetChanged, so the level
                        // grid redraws for the chosen chapter.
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
                        // The diode chapter stays closed until getTotalCoins() reaches 1600 or
                        // coinsUnlocked is set. While closed, the buy-coins dialog opens and the
                        // current page stays visible, because hideAllPanels is not called on that
                        // path.
                        if (getTotalCoins() < 1600 && !coinsUnlocked)
                        {
                            new BuyCoinsDialogFragment().a(MainActivity.this.e(), "Buy Coins Tag");    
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
            buttonLayout = new LinearLayout(this);
            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(buttonLayout);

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
                titleLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                        Glob.ceilScaled(5), Glob.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                levelLabelParams.weight = 1;
                levelLabelParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(levelLabelParams);
                buttonLayoutRow0.addView(titleLabel);

                ImageButton infoButton = createInfoButton();
                buttonLayoutRow0.addView(infoButton);
            }

            bottomLayout = new LinearLayout(this);
            FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bottomLayout.setLayoutParams(bottomLayoutParams);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setBackgroundColor(backgroundColor);
            bottomLayout.setGravity(Gravity.CENTER_VERTICAL);

            rightFrame.addView(bottomLayout);

            GridView imageGrid2 = new GridView(this);
            LinearLayout.LayoutParams grid3Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            grid3Params.setMargins(0, 0, 0, 0);
            imageGrid2.setLayoutParams(grid3Params);
            imageGrid2.setBackgroundColor(backgroundColor);
            imageGrid2.setNumColumns(3);
            imageGrid2.setColumnWidth(GridView.AUTO_FIT);
            imageGrid2.setVerticalSpacing(Glob.ceilScaled(5));
            imageGrid2.setHorizontalSpacing(Glob.ceilScaled(5));
            imageGrid2.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid2.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid2.setPadding(0, 0, 0, 0);

            int[] imageIds2 = {
              R.drawable.ic_bar_settings,
              R.drawable.ic_bar_shop,
              R.drawable.ic_bar_help
            };

            imageGrid2.setAdapter(new ImageGridAdapter(this, imageIds2));
            // This is the first page bar: 0 settings, 1 shop, 2 help.
            imageGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() 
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

            bottomLayout.addView(imageGrid2);
        }

        {
            categoryPanelTop = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelTopParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            categoryPanelTop.setLayoutParams(categoryPanelTopParams);
            categoryPanelTop.setOrientation(LinearLayout.VERTICAL);
            categoryPanelTop.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(categoryPanelTop);

            GridView gridView = new GridView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(Glob.ceilScaled(0), Glob.ceilScaled(0),
                Glob.ceilScaled(0), Glob.ceilScaled(0));
            gridView.setLayoutParams(params);
            gridView.setPadding(Glob.ceilScaled(0), Glob.ceilScaled(15),
                Glob.ceilScaled(0), Glob.ceilScaled(15));
            gridView.setBackgroundColor(Color.BLACK);
            gridView.setNumColumns(5);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(Glob.ceilScaled(15));
            gridView.setHorizontalSpacing(Glob.ceilScaled(15));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            
            // The level grid reads currentCategory through this adapter. Chapter selection calls
            // notifyDataSetChanged after changing the category.
            levelAdapter = new LevelGridAdapter(this);
            gridView.setAdapter(levelAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, 
                    int position, long id) 
                {
                    SharedPreferences sharedPref = PreferenceManager.
                            getDefaultSharedPreferences(MainActivity.this);

                    // Each category keeps its own max-finished preference, stored as a string with
                    // a default of "0". In non-Normal modes, a fresh install therefore allows only
                    // level 1.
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

                    int maxFinishedLevel = Glob.parseIntSafe(maxFinishedLevelStr);

                    // A level opens when the access mode is "Normal", when coinsUnlocked is set,
                    // or when it is at most one past the highest finished level in the current
                    // category. Example: with "4" stored, levels 1 to 5 open and tapping 6 does
                    // nothing, with no message. Grid positions are 0-based, so level = position +
                    // 1.
                    if (Glob.accessMode.equals("Normal") || position+1 <= maxFinishedLevel+1 || coinsUnlocked)
                    {
                        openLevel(position+1, false);
                        hideAllPanels();
                        showPage("Canvas");
                    }
                }
            });

            categoryPanelTop.addView(gridView);
        }

        {
            categoryPanelMiddle = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelMiddleParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            categoryPanelMiddle.setLayoutParams(categoryPanelMiddleParams);
            categoryPanelMiddle.setOrientation(LinearLayout.VERTICAL);
            categoryPanelMiddle.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(categoryPanelMiddle);

            LinearLayout categoryPanelMiddleRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams categoryPanelMiddleRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            categoryPanelMiddleRow0.setLayoutParams(categoryPanelMiddleRow0Params);
            categoryPanelMiddleRow0.setOrientation(LinearLayout.HORIZONTAL);
            categoryPanelMiddleRow0.setBackgroundColor(backgroundColor);
            categoryPanelMiddleRow0.setGravity(Gravity.CENTER_VERTICAL);
            categoryPanelMiddle.addView(categoryPanelMiddleRow0);
            {
                titleText = new TextView(this);
                titleText.setText(R.string.Electric_wires);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                        Glob.ceilScaled(5), Glob.ceilScaled(10));
                titleText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams actionTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                actionTextParams.weight = 1;
                actionTextParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                titleText.setLayoutParams(actionTextParams);
                categoryPanelMiddleRow0.addView(titleText);

                ImageButton infoButton = createInfoButton();
                categoryPanelMiddleRow0.addView(infoButton);
            }

            categoryPanelBottom = new LinearLayout(this);
            FrameLayout.LayoutParams categoryPanelBottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            categoryPanelBottom.setLayoutParams(categoryPanelBottomParams);
            categoryPanelBottom.setOrientation(LinearLayout.VERTICAL);
            categoryPanelBottom.setBackgroundColor(backgroundColor);
            categoryPanelBottom.setGravity(Gravity.CENTER_VERTICAL);
            rightFrame.addView(categoryPanelBottom);

            GridView imageGrid3 = new GridView(this);
            LinearLayout.LayoutParams grid4Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            grid4Params.setMargins(0, 0, 0, 0);
            imageGrid3.setLayoutParams(grid4Params);
            imageGrid3.setBackgroundColor(backgroundColor);
            imageGrid3.setNumColumns(4);
            imageGrid3.setColumnWidth(GridView.AUTO_FIT);
            imageGrid3.setVerticalSpacing(Glob.ceilScaled(5));
            imageGrid3.setHorizontalSpacing(Glob.ceilScaled(5));
            imageGrid3.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid3.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid3.setPadding(0, 0, 0, 0);

            int[] imageIds3 = {
                R.drawable.ic_bar_previous,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop,
                R.drawable.ic_bar_help
            };

            imageGrid3.setAdapter(new ImageGridAdapter(this, imageIds3));
            imageGrid3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id)
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        // The "previous" item calls updatePageVisibility instead of a fixed page,
                        // unlike the other bars.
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
            
            categoryPanelBottom.addView(imageGrid3);
        }

        // settings panel:
        {
            pageLayoutC = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutCParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pageLayoutC.setLayoutParams(pageLayoutCParams);
            pageLayoutC.setOrientation(LinearLayout.VERTICAL);
            pageLayoutC.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(pageLayoutC);

            GridView gridView = new GridView(this);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);
            gridView.setPadding(Glob.ceilScaled(0), Glob.ceilScaled(25),
                Glob.ceilScaled(0), Glob.ceilScaled(15));
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);
            gridView.setBackgroundColor(Color.parseColor("#ff181228"));
            gridView.setNumColumns(1);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(Glob.ceilScaled(15));
            gridView.setHorizontalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            // The rows are fixed English strings. Their order must match the position checks
            // below: 0 sounds, 1 background, 2 consent.
            String[] texts = new String[] {"Sounds", "Lighter background", "Reset consent and restart"};
            logicListAdapter = new SettingsListAdapter(this, texts);
            gridView.setAdapter(logicListAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                    SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // An editor is created on every click, but only the two toggles write through
                    // it.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Settings are stored as "yes"/"no" strings. Sounds defaults to "yes" and
                    // lighter background to "no". A missing key is toggled from its default.
                    if (position == 0)
                    {
                        // sounds:
                        String soundPath = sharedPref.getString("Sounds", "yes");
                        if (soundPath.equals("yes"))
                            editor.putString("Sounds", "no");
                        else 
                            editor.putString("Sounds", "yes");
                        // commit writes synchronously, so the adapter refresh at the end of this
                        // handler already reads the new value.
                        editor.commit();
                    }
                    else
                    if (position == 1)
                    {
                        // lighter background:
                        String lighterBackgroundPath = sharedPref.getString("Lighter background", "no");
                        if (lighterBackgroundPath.equals("yes"))
                        {
                            editor.putString("Lighter background", "no");
                            // isEditMode is kept equal to the stored "Lighter background" value
                            // whenever it is toggled here.
                            isEditMode = false;
                        }
                        else 
                        {
                            editor.putString("Lighter background", "yes");
                            isEditMode = true;
                        }
                        editor.commit();
                    }
                    else
                    if (position == 2)
                    {
                        // reset consent:
                        ConsentInformation consentInformation = ConsentInformation.a(MainActivity.this);
                        consentInformation.g();

                        // The activity restarts with its own launching intent, so any extras
                        // survive the restart. finish comes before startActivity so only the new
                        // instance remains.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                    // the shown values depend on the preferences:
                    logicListAdapter.notifyDataSetChanged();
                }
            });

            pageLayoutC.addView(gridView);
        }

        LinearLayout.LayoutParams grid5Params;
        {
            pageLayoutD = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutDParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pageLayoutD.setLayoutParams(pageLayoutDParams);
            pageLayoutD.setOrientation(LinearLayout.VERTICAL);
            pageLayoutD.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(pageLayoutD);

            LinearLayout settingsLayoutRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams settingsLayoutRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            settingsLayoutRow0.setLayoutParams(settingsLayoutRow0Params);
            settingsLayoutRow0.setOrientation(LinearLayout.HORIZONTAL);
            settingsLayoutRow0.setBackgroundColor(backgroundColor);
            settingsLayoutRow0.setGravity(Gravity.CENTER_VERTICAL);
            pageLayoutD.addView(settingsLayoutRow0);
            {
                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Settings);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                    Glob.ceilScaled(5), Glob.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                levelLabelParams.weight = 1;
                levelLabelParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(levelLabelParams);
                settingsLayoutRow0.addView(titleLabel);
            }

            pageLayoutE = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutEParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pageLayoutE.setLayoutParams(pageLayoutEParams);
            pageLayoutE.setOrientation(LinearLayout.VERTICAL);
            pageLayoutE.setBackgroundColor(backgroundColor);
            pageLayoutE.setGravity(Gravity.CENTER_VERTICAL);
            rightFrame.addView(pageLayoutE);

            GridView imageGrid4 = new GridView(this);
            grid5Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            grid5Params.setMargins(0, 0, 0, 0);
            imageGrid4.setLayoutParams(grid5Params);
            imageGrid4.setBackgroundColor(backgroundColor);
            imageGrid4.setNumColumns(3);
            imageGrid4.setColumnWidth(GridView.AUTO_FIT);
            imageGrid4.setVerticalSpacing(Glob.ceilScaled(5));
            imageGrid4.setHorizontalSpacing(Glob.ceilScaled(5));
            imageGrid4.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid4.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid4.setPadding(0, 0, 0, 0);

            int[] imageIds4 = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_shop,
                R.drawable.ic_bar_help
            };

            imageGrid4.setAdapter(new ImageGridAdapter(this, imageIds4));
            // This is the settings page bar: 0 home, 1 shop, 2 help.
            imageGrid4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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

        pageLayoutE.addView(imageGrid4);
    }

    // about panel
    {
       aboutOverlay = new LinearLayout(this);
       FrameLayout.LayoutParams aboutOverlayParams = new FrameLayout.LayoutParams(
           FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
       aboutOverlay.setLayoutParams(aboutOverlayParams);
       aboutOverlay.setOrientation(LinearLayout.VERTICAL);
       aboutOverlay.setBackgroundColor(Color.BLACK);
       canvasFrame.addView(aboutOverlay);

       LinearLayout linearLayout = new LinearLayout(this);
       linearLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       params.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
       linearLayout.setLayoutParams(params);
       linearLayout.setGravity(Gravity.LEFT);

       // ScrollView
       ScrollView scrollView = new ScrollView(this);
       scrollView.setLayoutParams(new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
       scrollView.addView(linearLayout);
       scrollView.setFillViewport(true);

       // Version label
       LinearLayout versionLayout = new LinearLayout(this);
       versionLayout.setOrientation(LinearLayout.VERTICAL);
       LinearLayout.LayoutParams paramsVersion = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
       paramsVersion.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
       versionLayout.setLayoutParams(paramsVersion);

       final TextView textView = new TextView(this);
       textView.setText(getResources().getString(R.string.app_name));
       textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       versionLayout.addView(textView);

       final TextView authorView = new TextView(this);
       // The version comes from a string resource, so only that resource needs changing for a new
       // release.
       StringBuilder builder = new StringBuilder()
           .append("<html>")
           .append("<body>Version ")
           .append(getResources().getString(R.string.version))
           .append("<br>");
       builder.append("&copy; 2020 Acme Games<br>acme-games.example<br>All rights reserved");
       builder.append("</body>")
           .append("</html>");

       // Html.fromHtml turns the markup into styled text. Only the tags used here are needed.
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
       paramsWeb.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
       webLayout.setLayoutParams(paramsWeb);

       final TextView webPageLabel = new TextView(this);
       webPageLabel.setText(getResources().getString(R.string.Web_page) + ": ");
       webPageLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
       webLayout.addView(webPageLabel);

       final TextView webPage = new TextView(this);
       webPage.setClickable(true);
       // Without LinkMovementMethod the anchor is drawn but does not respond to taps.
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
       paramsHelp.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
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
       paramsPrivacy.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10),
           Glob.ceilScaled(10), Glob.ceilScaled(10));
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
       paramsTerms.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10),
           Glob.ceilScaled(10), Glob.ceilScaled(10));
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

       aboutOverlay.addView(scrollView);
    }

        {
            helpPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams helpPageHeaderParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            helpPageHeader.setLayoutParams(helpPageHeaderParams);
            helpPageHeader.setOrientation(LinearLayout.VERTICAL);
            helpPageHeader.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(helpPageHeader);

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
                titleLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                        Glob.ceilScaled(5), Glob.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams actionTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                actionTextParams.weight = 1;
                actionTextParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(actionTextParams);
                helpPageHeaderRow0.addView(titleLabel);
            }

            gridPanel = new LinearLayout(this);
            FrameLayout.LayoutParams gridPanelParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            gridPanel.setLayoutParams(gridPanelParams);
            gridPanel.setOrientation(LinearLayout.VERTICAL);
            gridPanel.setBackgroundColor(backgroundColor);
            gridPanel.setGravity(Gravity.CENTER_VERTICAL);
            rightFrame.addView(gridPanel);

            GridView imageGrid5 = new GridView(this);
            LinearLayout.LayoutParams grid6Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            grid6Params.setMargins(0, 0, 0, 0);
            imageGrid5.setLayoutParams(grid6Params);
            imageGrid5.setBackgroundColor(backgroundColor);
            imageGrid5.setNumColumns(3);
            imageGrid5.setColumnWidth(GridView.AUTO_FIT);
            imageGrid5.setVerticalSpacing(Glob.ceilScaled(5));
            imageGrid5.setHorizontalSpacing(Glob.ceilScaled(5));
            imageGrid5.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid5.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid5.setPadding(0, 0, 0, 0);

            int[] imageIds5 = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop
            };

            imageGrid5.setAdapter(new ImageGridAdapter(this, imageIds5));
            // This is the help page bar: 0 home, 1 settings, 2 shop.
            imageGrid5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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

            gridPanel.addView(imageGrid5);
        }

        {
            helpOverlay = new LinearLayout(this);
            FrameLayout.LayoutParams helpOverlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            helpOverlay.setLayoutParams(helpOverlayParams);
            helpOverlay.setOrientation(LinearLayout.VERTICAL);
            helpOverlay.setBackgroundColor(Color.BLACK);
            canvasFrame.addView(helpOverlay);

            LinearLayout myLayout = new LinearLayout(this);
            myLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            myLayout.setLayoutParams(params);
            myLayout.setGravity(Gravity.LEFT);

            ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            scrollView.addView(myLayout);
            scrollView.setFillViewport(true);

            coinsInfoLayout = new LinearLayout(this);
            coinsInfoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams coinsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            coinsLayoutParams.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
            coinsInfoLayout.setLayoutParams(coinsLayoutParams);

            TextView textView = new TextView(this);
            textView.setText(R.string.Obtained_gold);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsInfoLayout.addView(textView);

            // The coin text starts at "0 coins". Other code must fill in the real count.
            coinsText = new TextView(this);
            coinsText.setText("0 coins");
            coinsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsInfoLayout.addView(coinsText);

            myLayout.addView(coinsInfoLayout);

            coinsRowB = new LinearLayout(this);
            coinsRowB.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row1Params.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
            coinsRowB.setLayoutParams(row1Params);

            TextView textView2 = new TextView(this);
            textView2.setText(R.string.Electric_wires);
            textView2.setTypeface(null, Typeface.BOLD);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView2.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsRowB.addView(textView2);

            TextView textView3 = new TextView(this);
            textView3.setText("Rotate green wires, white bulbs and batteries to light all bulbs" +
            " of the circuit by the current from the battery.");
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsRowB.addView(textView3);

            myLayout.addView(coinsRowB);

            coinsRowC = new LinearLayout(this);
            coinsRowC.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row2Params.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
            coinsRowC.setLayoutParams(row2Params);

            TextView textView4 = new TextView(this);
            textView4.setText(R.string.Rotating_resistors);
            textView4.setTypeface(null, Typeface.BOLD);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView4.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsRowC.addView(textView4);

            TextView textView5 = new TextView(this);
            textView5.setText("Rotate green/red resistors to light all bulbs of the circuit by the current from the battery." +
			    " Only green resistors allow the current to flow, as they have small resistance." +
			    " The red resistors have a large resistance.");
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsRowC.addView(textView5);

            myLayout.addView(coinsRowC);

            coinsRowD = new LinearLayout(this);
            coinsRowD.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row3Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row3Params.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
            coinsRowD.setLayoutParams(row3Params);

            TextView textView6 = new TextView(this);
            textView6.setText(R.string.Logic_gates);
            textView6.setTypeface(null, Typeface.BOLD);
            textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView6.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsRowD.addView(textView6);

            TextView textView7 = new TextView(this);
            textView7.setText("Touch the gray sources to toggle them between 0 (low voltage) and 1 (high" +
                " voltage). The level is completed, when you glow all the bulbs by high voltage.");
            textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsRowD.addView(textView7);

            myLayout.addView(coinsRowD);

            coinsRowE = new LinearLayout(this);
            coinsRowE.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams row4Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row4Params.setMargins(Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10), Glob.ceilScaled(10));
            coinsRowE.setLayoutParams(row4Params);

            TextView textView8 = new TextView(this);
            textView8.setText(R.string.Semiconductor_diodes);
            textView8.setTypeface(null, Typeface.BOLD);
            textView8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView8.setTextColor(Color.parseColor("#ff3c64a4"));

            coinsRowE.addView(textView8);

            TextView textView9 = new TextView(this);
            textView9.setText("Rotate diodes to light all bulbs of the circuit by the current" + 
                " from the battery. Diodes allow the current to flow only when their anode (triangle)" + 
                " is connected to the plus pole of the battery.");
            textView9.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            coinsRowE.addView(textView9);

            myLayout.addView(coinsRowE);

            helpOverlay.addView(scrollView);
        }

        {
            infoPageHeader = new LinearLayout(this);
            FrameLayout.LayoutParams infoPageHeaderParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            infoPageHeader.setLayoutParams(infoPageHeaderParams);
            infoPageHeader.setOrientation(LinearLayout.VERTICAL);
            infoPageHeader.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(infoPageHeader);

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
                titleLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(10),
                    Glob.ceilScaled(5), Glob.ceilScaled(10));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                levelLabelParams.weight = 1;
                levelLabelParams.setMargins(Glob.ceilScaled(0.f), 0, 0, 0);
                titleLabel.setLayoutParams(levelLabelParams);
                infoPageHeaderRow0.addView(titleLabel);
            }

            infoPageBody = new LinearLayout(this);
            FrameLayout.LayoutParams infoPageBodyParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            infoPageBody.setLayoutParams(infoPageBodyParams);
            infoPageBody.setOrientation(LinearLayout.VERTICAL);
            infoPageBody.setBackgroundColor(backgroundColor);
            infoPageBody.setGravity(Gravity.CENTER_VERTICAL);
            rightFrame.addView(infoPageBody);

            GridView imageGrid6 = new GridView(this);
            LinearLayout.LayoutParams grid7Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            grid7Params.setMargins(0, 0, 0, 0);
            imageGrid6.setLayoutParams(grid7Params);
            imageGrid6.setBackgroundColor(backgroundColor);
            imageGrid6.setNumColumns(4);
            imageGrid6.setColumnWidth(GridView.AUTO_FIT);
            imageGrid6.setVerticalSpacing(Glob.ceilScaled(5));
            imageGrid6.setHorizontalSpacing(Glob.ceilScaled(5));
            imageGrid6.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            imageGrid6.setGravity(Gravity.CENTER_HORIZONTAL);
            imageGrid6.setPadding(0, 0, 0, 0);

            int[] imageIds6 = {
                R.drawable.ic_bar_previous,
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_shop
            };

            imageGrid6.setAdapter(new ImageGridAdapter(this, imageIds6));
            imageGrid6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, 
                        int position, long id) 
                {
                    hideAllPanels();
                    if (position == 0)
                    {
                        // As on the chapter page, "previous" is handled by updatePageVisibility
                        // rather than a named page.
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

            infoPageBody.addView(imageGrid6);
        }

    {
        pageLayoutL = new LinearLayout(this);
        FrameLayout.LayoutParams pageLayoutLParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pageLayoutL.setLayoutParams(pageLayoutLParams);
        pageLayoutL.setOrientation(LinearLayout.VERTICAL);
        pageLayoutL.setBackgroundColor(Color.BLACK);
        canvasFrame.addView(pageLayoutL);

        GridView gridView = new GridView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setPadding(Glob.ceilScaled(20), Glob.ceilScaled(15),
            Glob.ceilScaled(20), Glob.ceilScaled(15));
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setBackgroundColor(Color.parseColor("#ff181228"));
        gridView.setNumColumns(1);
        gridView.setColumnWidth(GridView.AUTO_FIT);
        gridView.setVerticalSpacing(Glob.ceilScaled(15));
        gridView.setHorizontalSpacing(1);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // The row order must match the position checks in the click handler: 0 remove ads, 1 the
        // 400 coins product, 2 the 1600 coins product.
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
                    // Each purchase starts only while its "... paid" preference is "no". Once it
                    // holds any other value, tapping the row does nothing. The product id strings
                    // passed on must stay matched to these rows.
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

            pageLayoutL.addView(gridView);
        }

        {
            pageLayoutM = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutMParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pageLayoutM.setLayoutParams(pageLayoutMParams);
            pageLayoutM.setOrientation(LinearLayout.VERTICAL);
            pageLayoutM.setBackgroundColor(backgroundColor);
            canvasFrame2.addView(pageLayoutM);

            LinearLayout helpPageHeaderRow0 = new LinearLayout(this);
            LinearLayout.LayoutParams helpPageHeaderRow0Params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            helpPageHeaderRow0.setLayoutParams(helpPageHeaderRow0Params);
            helpPageHeaderRow0.setOrientation(LinearLayout.VERTICAL);
            helpPageHeaderRow0.setBackgroundColor(backgroundColor);
            helpPageHeaderRow0.setGravity(Gravity.CENTER_HORIZONTAL);
            pageLayoutM.addView(helpPageHeaderRow0);
            {
                TextView helpContent = new TextView(this);
                helpContent.setPadding(Glob.ceilScaled(5), Glob.ceilScaled(2),
                        Glob.ceilScaled(5), Glob.ceilScaled(0));
                helpContent.setClickable(true);
                // The link in the shop header needs LinkMovementMethod to be clickable, the same
                // as the links on the about page.
                helpContent.setMovementMethod(LinkMovementMethod.getInstance());
                String link = "<a href='https://acme-games.example/electricpuzzles/termsofuse/'>Terms of Use</a>";
                helpContent.setText(Html.fromHtml(link));
                helpContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                helpContent.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams helpContentParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                helpContent.setLayoutParams(helpContentParams);
                helpPageHeaderRow0.addView(helpContent);

                TextView titleLabel = new TextView(this);
                titleLabel.setText(R.string.Shop);
                titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                titleLabel.setTypeface(null, Typeface.BOLD);
                titleLabel.setPadding(Glob.ceilScaled(10), Glob.ceilScaled(1),
                    Glob.ceilScaled(5), Glob.ceilScaled(1));
                titleLabel.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams levelLabelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleLabel.setLayoutParams(levelLabelParams);
                helpPageHeaderRow0.addView(titleLabel);
            }

            pageLayoutN = new LinearLayout(this);
            FrameLayout.LayoutParams pageLayoutNParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            pageLayoutN.setLayoutParams(pageLayoutNParams);
            pageLayoutN.setOrientation(LinearLayout.VERTICAL);
            pageLayoutN.setBackgroundColor(backgroundColor);
            pageLayoutN.setGravity(Gravity.CENTER_VERTICAL);
            rightFrame.addView(pageLayoutN);

            GridView gridView = new GridView(this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, 0, 0, 0);
            // shares the layout params of the settings bar grid
            gridView.setLayoutParams(grid5Params);
            // grid5Params is also the layout params object of the settings bottom grid. A change
            // to it through either grid affects both.
            gridView.setBackgroundColor(backgroundColor);
            gridView.setNumColumns(3);
            gridView.setColumnWidth(GridView.AUTO_FIT);
            gridView.setVerticalSpacing(Glob.ceilScaled(5));
            gridView.setHorizontalSpacing(Glob.ceilScaled(5));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setGravity(Gravity.CENTER_HORIZONTAL);
            gridView.setPadding(0, 0, 0, 0);

            int[] imageIds7 = {
                R.drawable.ic_bar_home,
                R.drawable.ic_bar_settings,
                R.drawable.ic_bar_help
            };

            gridView.setAdapter(new ImageGridAdapter(this, imageIds7));
            // This is the shop page bar: 0 home, 1 settings, 2 help.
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

            pageLayoutN.addView(gridView);
        }

        // Now: initialization
        hideAllPanels();
        // All panels start hidden. Page1 is then made up of three views: categoryMenu in the
        // canvas frame, buttonLayout in the top frame and bottomLayout in the bottom frame.
        // bringToFront lifts each above the other panels stacked in the same FrameLayout.
        categoryMenu.setVisibility(View.VISIBLE);
        categoryMenu.bringToFront();
        buttonLayout.setVisibility(View.VISIBLE);
        buttonLayout.bringToFront();
        bottomLayout.setVisibility(View.VISIBLE);
        bottomLayout.bringToFront();
        // previousPage and currentPage both start as "Page1", so going back from the first page
        // has nowhere else to return to.
        previousPage = "Page1";
        currentPage = "Page1";

        // The order of addView sets the drawing order: canvasFrame2 first, then canvasFrame, then
        // rightFrame. Their vertical stacking comes from the layout rules, not from this order.
        rootLayout.addView(canvasFrame2);
        // canvasFrame is added between the other two. Its BELOW and ABOVE rules need both siblings
        // present in rootLayout to resolve.
        rootLayout.addView(canvasFrame);
        rootLayout.addView(rightFrame);

        // The toolbar is updated only after the three frames are in rootLayout.
        updateToolbar();
    }

    /**
     * The positive button casts the result of h() to MainActivity, so this fragment only works
     * where that value is a MainActivity. fileName must be set before the dialog is shown, or
     * overwriteFile receives null.
     */
    public static class OverwriteDialogFragment extends c.j.a.c_2 
    {
        public AlertDialog.Builder dialogBuilder;
        public String overwriteMessage;
        public String fileName;
        public Context activityContext;

        @Override
        public Dialog f(Bundle savedInstanceState) 
        {
            activityContext = this.h();
            dialogBuilder = new AlertDialog.Builder(activityContext);
            overwriteMessage = this.q().getString(R.string.Overwrite_existing_file);

            dialogBuilder.setTitle(overwriteMessage);

            dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id){
                     ((MainActivity)h()).overwriteFile(fileName);
                }
            });

            // Cancel does nothing beyond the dialog closing, and the file is left as it is.
            dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                    }
            });

            // Create the AlertDialog object and return it
            return dialogBuilder.create();
        }
    }
}
