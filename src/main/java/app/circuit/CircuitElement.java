package app.circuit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Draws and drives one placed component: builds its views and handles drag/click input.
public class CircuitElement {
    /**
     * Set this to make the next draw re-read the pin zoomFactor values into isEditing, isLocked
     * and isVisible; the draw clears it.
     */
    public boolean hasChanges;
    public RelativeLayout parentLayout;
    public int pinCount;
    public Pin[] pins;
    public Pin[] columnConnectors;
    public int[] pinIndices;
    public int[] pinPosY;
    /**
     * These are cached glow states, refreshed only while hasChanges is set.
     */
    public boolean isEditing;
    public boolean isLocked;
    public boolean isVisible;
    public MainActivity activity;
    public Paint strokePaint;
    public Paint fillPaint;
    public Paint paint;
    public Path path;
    public List<ComponentView> elements;
    /**
     * The screen position of the element origin. Each view is translated by it plus its box's
     * top-left.
     */
    public GridPoint offset;
    public GridPoint anchor;
    public GridPoint center;
    public StringBuffer type;
    public StringBuffer category;
    public StringBuffer label2;
    public StringBuffer label;
    /**
     * Degrees, passed to View.setRotation on every view.
     */
    public int rotation;
    public boolean flipped;
    /**
     * The current phase for tap-cycling: 0 turns it off, otherwise it runs 1..max.
     */
    public int count;
    /**
     * One row per view (main, second segment, third segment), each holding [left, top, right,
     * bottom] relative to offset. A row with both extents zero hides its view.
     */
    public int[][] boundingBox;
    public int[][] bounds;
    public boolean selected;
    public boolean dragging;
    public boolean highlighted;
    public boolean isWire;
    public boolean dirty;
    /**
     * Four x, y points; consecutive pairs give the three wire segments.
     */
    public int[] altCoords;
    public int[] auxCoords;
    /**
     * Selects which segment view, 2 or 3, draws the pins when selected.
     */
    public int wireCount;
    /**
     * The last touch in grid units: raw pixels divided by Glob.scale.
     */
    public GridPoint cursor;
    public GridPoint previousCursor;
    public GridPoint grabPoint;
    public GridPoint bottomPanel;
    public GridPoint anchor2;
    public RectF arcBounds;
    public float posX;
    public float posY;
    public float dragOffsetX;
    public float dragOffsetY;
    public WebView webView;
    public Bitmap bitmap;
    public GestureDetector gestureDetector;
    public RelativeLayout layout;
    public View view;
    public View advancedTextView;
    public View bottomView;


    /**
     * Builds the views for one element according to its type. "Advanced text" gets a WebView
     * inside a RelativeLayout, every other type gets a custom View, and wire-mode elements get two
     * more segment views. All views share this object's paints, boxes and coordinates.
     */
    public CircuitElement(MainActivity activity, String type) {
        isEditing = false;
        isLocked = false;
        isVisible = false;
        this.activity = activity;
        strokePaint = new Paint();
        fillPaint = new Paint();
        new Paint();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        path = new Path();
        new Path();
        elements = new ArrayList<>();
        offset = new GridPoint();
        anchor = new GridPoint();
        center = new GridPoint();
        this.type = new StringBuffer();
        this.type.delete(0, this.type.length());
        this.type.append(type);
        category = new StringBuffer();
        label2 = new StringBuffer();
        label = new StringBuffer();
        rotation = 0;
        flipped = false;
        count = 0;
        boundingBox = new int[3][4];
        bounds = new int[3][4];
        selected = false;
        dragging = false;
        highlighted = false;
        // isWire is true only for the exact type "Wire" and is fixed at construction.
        if (getType() != null && getType().equals("Wire")) {
            isWire = true;
        } else {
            isWire = false;
        }
        dirty = false;
        altCoords = new int[8];
        auxCoords = new int[8];
        wireCount = 0;
        cursor = new GridPoint();
        previousCursor = new GridPoint();
        grabPoint = new GridPoint();
        bottomPanel = new GridPoint();
        anchor2 = new GridPoint();
        arcBounds = new RectF();
        posX = 0;
        posY = 0;
        dragOffsetX = 0;
        dragOffsetY = 0;

        // The WebView takes touches only in Normal mode. Otherwise it returns false, so the touch
        // stays with the surrounding layout.
        if (getType().equals("Advanced text")) {
            webView = new WebView(activity) {
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (Glob.interactionMode.equals("Normal")) {
                        return super.onTouchEvent(ev);
                    }
                    return false;
                }
            };
        } else {
            webView = null;
        }
        // An empty Picture shows a 100 x 100 frame. The 6-pixel stroke is centered on the edge, so
        // 3 pixels fall inside the bitmap. Every other type gets a 1 x 1 bitmap, so bitmap is
        // never null.
        if (type.equals("Picture")) { //create an empty rectangle frame
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(Glob.frameColor);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // This is tap-cycling for switched elements. Every element view whose switchName starts
        // with "switched-" must end in a number, and the largest number is the phase count.
        // Example: switched-1 and switched-3 give max 3, so count steps 1, 2, 3, 1. One malformed
        // name, or no switched names at all, leaves isButton true and nothing changes. Returning
        // false means onDown never consumes the event.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                int max = 1, phase = 1;
                boolean isButton = true;
                for (ComponentView c : elements) {
                    if (c == null) continue;
                    if (c.switchName != null && c.switchName.toString().startsWith("switched-")) {
                        // \d* also matches an empty suffix, as in "switched-", so group(1) goes
                        // through Glob.isIntegerString before parseInt.
                        String regex = "switched-(\\d*)";
                        Pattern pattern = Pattern.compile(regex);
                        final String changeMe = c.switchName.toString();
                        Matcher matcher = pattern.matcher(changeMe);
                        if (matcher.matches()) {
                            if (Glob.isIntegerString(matcher.group(1))) {
                                phase = Integer.parseInt(matcher.group(1));
                                isButton = false;
                            } else {
                                isButton = true;
                                Glob.logger.log("Elem", "Wrong label name in GestureDetector");
                            }
                        } else {
                            isButton = true;
                            Glob.logger.log("Elem", "Wrong label name in GestureDetector");
                        }
                        // The first bad name stops the scan, so names after it are not checked.
                        if (isButton == true) {
                            break;
                        }
                        if (phase > max) {
                            max = phase;
                        }
                    }
                }
                if (isButton == false) {
                    // count runs 1..max and wraps. A count already at or above max restarts at 1.
                    if (max > count)
                        count++;
                    else count = 1;
                    insertElement(null, false, false, false);
                    invalidateLayout();
                    Glob.refreshPending = true;
                }
                return false;
            }
        });


        if (getType().equals("Advanced text")) {
            layout = new RelativeLayout(activity) {
                @Override
                public void dispatchDraw(Canvas canvas) {
                    int canvasWidth = boundingBox[0][2] - boundingBox[0][0];
                    int canvasHeight = boundingBox[0][3] - boundingBox[0][1];
                    // Only when width and height are both zero is the view shrunk to 0 x 0 with
                    // nothing drawn. A zero-width box that has height still draws.
                    if (canvasWidth == 0 && canvasHeight == 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    // Children, that is the WebView, are drawn before the translate and mirror.
                    // Only the highlight frame below is shifted; the page content is not mirrored
                    // here.
                    canvas.save();
                    super.dispatchDraw(canvas);
                    if (flipped) {
                        canvas.translate(boundingBox[0][2], -boundingBox[0][1]);
                        canvas.scale(-1, 1);
                    } else {
                        canvas.translate(-boundingBox[0][0], -boundingBox[0][1]);
                    }
                    if (highlighted) {
                        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(7);
                        strokePaint.setColor(Glob.selectionColor);
                        canvas.drawRect(boundingBox[0][0], boundingBox[0][1], boundingBox[0][2], boundingBox[0][3], strokePaint);
                    }
                    canvas.restore();
                    // This uses the same sizing and origin-pivot placement as the plain view's
                    // onDraw. The WebView is resized to match, so its page fills the box.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    params.width = Math.abs(boundingBox[0][2] - boundingBox[0][0]);
                    params.height = Math.abs(boundingBox[0][3] - boundingBox[0][1]);
                    this.setLayoutParams(params);
                    this.setPadding(0, 0, 0, 0);
                    // webView was added to this RelativeLayout, so its params are
                    // RelativeLayout.LayoutParams.
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    params2.setMargins(0, 0, 0, 0);
                    params2.width = Math.abs(boundingBox[0][2] - boundingBox[0][0]);
                    params2.height = Math.abs(boundingBox[0][3] - boundingBox[0][1]);
                    webView.setLayoutParams(params2);
                    if (flipped) {
                        this.setPivotX(boundingBox[0][2]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX - boundingBox[0][2]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    } else {
                        this.setPivotX(-boundingBox[0][0]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX + boundingBox[0][0]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    }
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // In selection and wire pages every touch is intercepted so the WebView never
                    // sees it, and onTouchEvent below then returns false to hand it back to the
                    // parent. In other pages the event is only observed for click and drag, and
                    // returning false lets it still reach the WebView.
                    if (Glob.logger.mode == EditorController.Page.PAGE_SELECTION || Glob.logger.mode == EditorController.Page.PAGE_WIRE) {
                        return true;
                    }
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    // The touch position is stored in grid units: raw screen pixels divided by
                    // Glob.scale and truncated. Example: rawX 301 at scale 2.0 gives 150.
                    cursor.gridX = (int) (rawX / Glob.scale);
                    cursor.gridY = (int) (rawY / Glob.scale);
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            handleClick(CircuitElement.this);
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_UP: {
                            // For Advanced text, UP and MOVE act only in Normal mode, while DOWN
                            // always reaches handleClick. The plain view below drops on UP in
                            // every mode.
                            if (!Glob.interactionMode.equals("Normal")) break;
                            dropFloatingElements(CircuitElement.this);
                            super.performClick();
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!Glob.interactionMode.equals("Normal")) break;
                            onDrag(CircuitElement.this);
                        }
                        // MOVE falls through to here, so code added to default also runs after
                        // onDrag.
                        default:
                            break;
                    }
                    return false;
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // The layout claims the gesture only in Normal mode outside selection and wire
                    // pages. Otherwise the touch goes back to the parent.
                    if (Glob.logger.mode == EditorController.Page.PAGE_SELECTION || Glob.logger.mode == EditorController.Page.PAGE_WIRE) {
                        return false;
                    } else {
                        if (Glob.interactionMode.equals("Normal")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                @Override
                public boolean performClick() {
                    // This always reports the click as handled. The super call runs any
                    // OnClickListener and sends the accessibility click event.
                    super.performClick();
                    return true;
                }

            };
            layout.addView(webView);
            // Adding to Glob.logger.container during construction requires the editor and its
            // container to exist before any element is created.
            Glob.logger.container.addView(layout);
        } else {
            view = new View(activity) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    int canvasWidth = boundingBox[0][2] - boundingBox[0][0];
                    int canvasHeight = boundingBox[0][3] - boundingBox[0][1];
                    if (canvasWidth == 0 && canvasHeight == 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    canvas.save();
                    // Flipped, x maps to right - x; unflipped, x maps to x - left. Either way the
                    // box lands on 0..width. Example: left -20, right 80. Flipped, x = 80 draws at
                    // 0 and x = -20 at 100. Unflipped, x = -20 draws at 0 and x = 80 at 100.
                    if (flipped) {
                        canvas.translate(boundingBox[0][2], -boundingBox[0][1]);
                        canvas.scale(-1, 1);
                    } else {
                        canvas.translate(-boundingBox[0][0], -boundingBox[0][1]);
                    }

                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);

                    // A custom type with a non-empty Picture prefix counts as a custom image. It
                    // skips the thick selection stroke and gets the rectangular highlight frame
                    // further down instead.
                    boolean customImage = false;
                    if (getType().startsWith("Custom")) {
                        ComponentView view = findByName("Picture");
                        if (view != null && view.prefix != null && !view.prefix.toString().equals("")) {
                            customImage = true;
                        }
                    }

                    // The stroke is chosen in priority order: selection (unless suppressed or a
                    // custom image), then pin highlight for wire-mode elements, then the alt,
                    // hover or default color.
                    if (!Glob.suppressHighlight && selected && !customImage) {
                        strokePaint.setColor(Glob.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (Glob.pinHighlight && isWireMode()) {
                        ComponentView view = findByName("pin-1-W-V");
                        // Any of these four fields reading "yes" colors the stroke with pinIndex,
                        // used as a color int.
                        if (view.pattern.toString().equals("yes") || view.shape.toString().equals("yes") || view.style.toString().equals("yes") || view.enabledFlag.toString().equals("yes")) {
                            strokePaint.setColor(view.pinIndex);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (Glob.altColorEnabled) {
                                strokePaint.setColor(Glob.altColor);
                            } else {
                                strokePaint.setColor(Glob.defaultColor);
                            }
                            strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                        }
                    } else {
                        if (isWireMode() && Glob.altColorEnabled) {
                            strokePaint.setColor(Glob.altColor);
                        } else if (Glob.hoverEnabled) {
                            strokePaint.setColor(Glob.hoverColor);
                        } else {
                            strokePaint.setColor(Glob.defaultColor);
                        }
                        strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                    }

                    ComponentView mainView = findElement("Main");
                    if (mainView != null) {
                        Symbol symbol = mainView.findSymbol();
                        if (symbol != null) {
                            // primitive kinds by ordinal: 0 line list, 1 wire segment, 2 arc, 3 circle, 6 picture
                            for (DrawObject p : symbol.symbols) {
                                switch (p.type.ordinal()) {
                                    case 0:
                                        if (getType().equals("7-segment display") && !selected) {
                                            // On an unselected 7-segment display, a line list of
                                            // exactly four values whose first x lies within ±150
                                            // is drawn in a fixed light gray. Other line lists use
                                            // the hover or default color. The color left on
                                            // strokePaint carries over to the primitives that
                                            // follow.
                                            if (p.bounds.length == 4 && Math.abs(p.bounds[0]) < 150) {
                                                strokePaint.setColor(Color.argb(255, 230, 230, 230));
                                            } else if (Glob.hoverEnabled) {
                                                strokePaint.setColor(Glob.hoverColor);
                                            } else {
                                                strokePaint.setColor(Glob.defaultColor);
                                            }
                                            canvas.drawLines(p.bounds, strokePaint);
                                            break;
                                        }
                                        canvas.drawLines(p.bounds, strokePaint);
                                        break;
                                    case 1:
                                        if (isWireMode()) {
                                            // The main view draws the first segment, from
                                            // (altCoords[0], [1]) to ([2], [3]). The two extra
                                            // views draw the next pairs, so altCoords holds four
                                            // x, y points chained into up to three segments.
                                            canvas.drawLine(altCoords[0], altCoords[1], altCoords[2], altCoords[3], strokePaint);
                                        }
                                        break;
                                    case 2:
                                        // In parameters, [0..3] are the oval's left, top, right
                                        // and bottom, and [4] and [5] are the start and sweep
                                        // angles in degrees. A nonzero [6] is passed as drawArc's
                                        // useCenter; with a STROKE paint that adds the two radii
                                        // to the center rather than filling.
                                        arcBounds.set(p.parameters[0], p.parameters[1], p.parameters[2], p.parameters[3]);
                                        boolean fill = false;
                                        if (p.parameters[6] != 0) {
                                            fill = true;
                                        }
                                        canvas.drawArc(arcBounds, p.parameters[4], p.parameters[5], fill, strokePaint);
                                        break;
                                    case 3:
                                        // A circle reads its center x, center y and radius from
                                        // p.color[0..2].
                                        canvas.drawCircle(p.color[0], p.color[1], p.color[2], strokePaint);
                                        break;
                                    case 6:
                                        // A custom picture is drawn centered on the element
                                        // origin, and only when its prefix is non-empty. The
                                        // built-in Picture bitmap starts at the box's top-left.
                                        if (getType().startsWith("Custom")) {
                                            ComponentView v = findByName("Picture");
                                            if (v != null && !v.prefix.toString().equals("")) {
                                                canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
                                            }
                                        } else {
                                            canvas.drawBitmap(bitmap, boundingBox[0][0], boundingBox[0][1], paint);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // Glows and indicators are drawn only when the main element's power type is
                    // not "AC"; a missing Main view or powerType counts as not AC. They are also
                    // hidden for files ending "-finished.elst", or shown when there is no editor,
                    // except that Switched source always keeps its indicator. Glob.mainElement
                    // must exist before any element draws.
                    ComponentView mainSettings = Glob.mainElement.findByName("Main");
                    if (mainSettings == null || mainSettings.powerType == null || !mainSettings.powerType.toString().equals("AC")) {
                        EditorController editor = Glob.logger;
                        if (editor == null || !editor.getFileName().endsWith("-finished.elst") || getType().equals("Switched source")) {
                            if (getType().equals("Custom wire straight") || getType().equals("Custom diode")) {
                                ComponentView pinView1 = findByName("pin-1-wirestraight-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                // isEditing is a cached result. It is recomputed from the pin's
                                // zoomFactor only while hasChanges is set, and then hasChanges is
                                // cleared. Code that changes zoomFactor must also set hasChanges,
                                // or the glow keeps its old state. A missing pin view keeps the
                                // previous flag, and any magnitude above 0.00001 counts as on.
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 0.00001) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    // The glow rectangle is in element coordinates around the
                                    // origin: 100 wide from -50 to 50 and 18 high.
                                    canvas.drawRect(-50, -9, 50, 9, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire el")) {
                                ComponentView pinView1 = findByName("pin-1-wireel-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 0.00001) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    // Two rectangles form an L, one arm to the left and one
                                    // downward, overlapping in the 18 x 18 square at the origin.
                                    canvas.drawRect(-50, -9, 9, 9, fillPaint);
                                    canvas.drawRect(-9, -9, 9, 50, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire te")
                                    || getType().equals("Custom resistor 1") || getType().equals("Custom resistor 2") || getType().equals("Custom resistor 3")
                            ) {
                                ComponentView pinView1 = findByName("pin-1-wirete-I");
                                ComponentView pinView2 = findByName("pin-2-wirete-I");
                                ComponentView pinView3 = findByName("pin-3-wirete-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                // Three pins drive three cached flags, one per arm: pin 1 the left
                                // arm, pin 2 the lower arm, pin 3 the right arm. All three are
                                // refreshed together under one hasChanges. The resistor types look
                                // up the same wirete pin names, so they light the same arms.
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 0.00001) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    if (pinView2 != null) {
                                        if (Math.abs(pinView2.zoomFactor) > 0.00001) {
                                            isLocked = true;
                                        } else {
                                            isLocked = false;
                                        }
                                    }
                                    if (pinView3 != null) {
                                        if (Math.abs(pinView3.zoomFactor) > 0.00001) {
                                            isVisible = true;
                                        } else {
                                            isVisible = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    canvas.drawRect(-50, -9, 9, 9, fillPaint);
                                    canvas.restore();
                                }
                                if (isLocked == true) {
                                    canvas.save();
                                    canvas.drawRect(-9, -9, 9, 50, fillPaint);
                                    canvas.restore();
                                }
                                if (isVisible == true) {
                                    canvas.save();
                                    canvas.drawRect(-9, -9, 50, 9, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom bulb")) {
                                ComponentView pinView1 = findByName("pin-1-lamp-I");
                                int colorVal = Color.parseColor("#ffffff00");
                                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                fillPaint.setStrokeCap(Paint.Cap.SQUARE);
                                fillPaint.setColor(colorVal);
                                fillPaint.setStrokeWidth(2);
                                float[] positions = {0f, 0.4f, 1.0f};
                                int[] colors = {colorVal, colorVal, Color.TRANSPARENT};
                                // The radial gradient is centered at (0, 12) with radius 45. It
                                // stays solid out to 0.4 × 45 = 18, then fades to transparent at
                                // 45. The shader stays set on fillPaint after this draw.
                                fillPaint.setShader(new RadialGradient(0, 12, 45, colors, positions, Shader.TileMode.MIRROR));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 0.00001) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    canvas.drawCircle(0, 12, 45, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom bulb large")) {
                                ComponentView pinView1 = findByName("pin-1-lamplarge-I");
                                int colorVal = Color.parseColor("#ffffff00");
                                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                fillPaint.setStrokeCap(Paint.Cap.SQUARE);
                                fillPaint.setColor(colorVal);
                                fillPaint.setStrokeWidth(2);
                                float[] positions = {0f, 0.4f, 1.0f};
                                int[] colors = {colorVal, colorVal, Color.TRANSPARENT};
                                // This is the same glow at a larger size: center (0, 20), solid to
                                // 0.4 × 100 = 40, transparent at 100.
                                fillPaint.setShader(new RadialGradient(0, 20, 100, colors, positions, Shader.TileMode.MIRROR));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 0.00001) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    canvas.drawCircle(0, 20, 100, fillPaint);
                                    canvas.restore();
                                }

                            } else if (getType().equals("Custom wire 100")) {
                                ComponentView pinView1 = findByName("pin-1-wire-V");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        // Here the pin must exceed 2.5 in magnitude, not just be
                                        // nonzero, to light the wire: -3 lights it, 2 does not.
                                        if (Math.abs(pinView1.zoomFactor) > 2.5) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    // The rectangle covers 0 to 100 along x with a 16-unit margin
                                    // on every side.
                                    canvas.drawRect(-16, -16, 116, 16, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire 200")) {
                                ComponentView pinView1 = findByName("pin-1-wire-V");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.zoomFactor) > 2.5) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    // The rectangle covers -100 to 100 along x with the same
                                    // 16-unit margin.
                                    canvas.drawRect(-116, -16, 116, 16, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Switched source")) {
                                ComponentView pinView1 = findByName("pin-1-switched-V");
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        // This uses the same 2.5 threshold as the straight 100 and
                                        // 200 wires.
                                        if (Math.abs(pinView1.zoomFactor) > 2.5) {
                                            isEditing = true;
                                        } else {
                                            isEditing = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (isEditing == true) {
                                    canvas.save();
                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setColor(Color.parseColor("#ffffff00"));
                                    canvas.drawRect(-40, -16, 0, 16, fillPaint);

                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setColor(Color.parseColor("#ffffff00"));
                                    fillPaint.setAntiAlias(true);
                                    canvas.drawCircle(-71, 0, 50, fillPaint);

                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setTextAlign(Paint.Align.CENTER);
                                    fillPaint.setTextSize(90);
                                    fillPaint.setAntiAlias(true);
                                    fillPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                                    fillPaint.setColor(Color.parseColor("#ff0000ff")); //blue
                                    String txt = "1";
                                    canvas.drawText(txt, -71, 32, fillPaint);
                                    canvas.restore();
                                } else {
                                    canvas.save();
                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setColor(Color.parseColor("#ff525252")); //medium gray
                                    canvas.drawRect(-40, -16, 0, 16, fillPaint);

                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setColor(Color.parseColor("#ff525252")); //medium gray
                                    fillPaint.setAntiAlias(true);
                                    canvas.drawCircle(-71, 0, 50, fillPaint);

                                    fillPaint.setStyle(Paint.Style.FILL);
                                    fillPaint.setTextAlign(Paint.Align.CENTER);
                                    fillPaint.setTextSize(90);
                                    fillPaint.setAntiAlias(true);
                                    fillPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                                    fillPaint.setColor(Color.parseColor("#ffa1a1a1")); //light gray
                                    String txt = "0";
                                    canvas.drawText(txt, -71, 32, fillPaint);
                                    canvas.restore();
                                }
                            }
                        }
                    }


                    // The rectangle frame marks highlight for custom images, pictures and text
                    // types, and for every type while Glob.suppressHighlight is set.
                    if (highlighted && (customImage == true || getType().equals("Picture") || getType().equals("Textbox") || getType().equals("Advanced text") || Glob.suppressHighlight)) {
                        //SHOW HIGHLIGHT BORDER
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(7);
                        strokePaint.setColor(Glob.selectionColor);
                        canvas.drawRect(boundingBox[0][0], boundingBox[0][1], boundingBox[0][2], boundingBox[0][3], strokePaint);
                    }
                    // Pins of box row 0 are drawn only on selection, before the canvas transform
                    // is undone.
                    if (selected)
                        drawPins(canvas, 1);
                    canvas.restore();
                    // After drawing, the view is sized to the box and placed so that the element
                    // origin (offset) sits at the pivot, and rotation turns about that origin.
                    // Example: offset (300, 200) with box left -20, top -10 puts the view at (280,
                    // 190) with pivot (20, 10). Flipped uses the right edge instead: with right 80
                    // the view starts at 220 and pivots at 80, again the origin. The casts need
                    // the container to give RelativeLayout.LayoutParams.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(boundingBox[0][2] - boundingBox[0][0]);
                    params.height = Math.abs(boundingBox[0][3] - boundingBox[0][1]);
                    this.setLayoutParams(params);
                    if (flipped) {
                        this.setPivotX(boundingBox[0][2]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX - boundingBox[0][2]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    } else {
                        this.setPivotX(-boundingBox[0][0]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX + boundingBox[0][0]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    }
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) { //handles dragging here
                    if (Glob.logger.mode == EditorController.Page.PAGE_SELECTION || Glob.logger.mode == EditorController.Page.PAGE_WIRE) {
                        return false;
                    }
                    if (count > 0) {
                        gestureDetector.onTouchEvent(ev);
                    }
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    cursor.gridX = (int) (rawX / Glob.scale);
                    cursor.gridY = (int) (rawY / Glob.scale);
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            handleClick(CircuitElement.this);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            dropFloatingElements(CircuitElement.this);
                            super.performClick();
                            break;
                        case MotionEvent.ACTION_POINTER_UP: {
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!Glob.interactionMode.equals("Normal")) break;
                            onDrag(CircuitElement.this);
                        }
                        default:
                            break;
                    }
                    // Returning false on ACTION_DOWN means Android sends no further events of that
                    // gesture to this view. Outside Normal mode, only DOWN and its handleClick
                    // reach here.
                    if (Glob.interactionMode.equals("Normal")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }

            };
            Glob.logger.container.addView(view);
        }

        // Wire-mode elements get two more views for the second and third segments, using
        // boundingBox rows 1 and 2 and altCoords points 1 to 3. These views have no flipped
        // branch, so they never mirror, though they rotate about the same origin as the main view.
        if (isWireMode() == true) {
            advancedTextView = new View(activity) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    if (boundingBox[1][2] == boundingBox[1][0] && boundingBox[1][3] == boundingBox[1][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    canvas.save();
                    canvas.translate(-boundingBox[1][0], -boundingBox[1][1]);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                    if (Glob.suppressHighlight == false && selected) {
                        strokePaint.setColor(Glob.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (Glob.pinHighlight && isWireMode()) {
                        ComponentView view = findByName("pin-1-W-V");
                        if (view.pattern.toString().equals("yes") || view.shape.toString().equals("yes") || view.style.toString().equals("yes") || view.enabledFlag.toString().equals("yes")) {
                            strokePaint.setColor(view.pinIndex);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (Glob.altColorEnabled) {
                                strokePaint.setColor(Glob.altColor);
                            } else {
                                strokePaint.setColor(Glob.defaultColor);
                            }
                            strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                        }
                    } else {
                        if (isWireMode() && Glob.altColorEnabled) {
                            strokePaint.setColor(Glob.altColor);
                        } else if (Glob.hoverEnabled) {
                            strokePaint.setColor(Glob.hoverColor);
                        } else {
                            strokePaint.setColor(Glob.defaultColor);
                        }
                        strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                    }
                    ComponentView mainView = findElement("Main");
                    if (mainView != null) {
                        Symbol symbol = mainView.findSymbol();
                        if (symbol != null) {
                            for (DrawObject p : symbol.symbols) {
                                // wire segment primitives only
                                if (p.type.ordinal() == 1) {
                                    canvas.drawLine(altCoords[2], altCoords[3], altCoords[4], altCoords[5], strokePaint);
                                }
                            }
                        }
                    }
                    drawDots(canvas, 2);
                    if (Glob.suppressHighlight == true) {
                        if (highlighted) {
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(7);
                            strokePaint.setColor(Glob.selectionColor);
                            canvas.drawRect(boundingBox[1][0], boundingBox[1][1], boundingBox[1][2], boundingBox[1][3], strokePaint);
                        }
                    }
                    // Pins show on the segment view whose number matches wireCount: 2 here, 3 on
                    // bottomView.
                    if (selected && wireCount == 2)
                        drawPins(canvas, 2);
                    canvas.restore();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(boundingBox[1][2] - boundingBox[1][0]);
                    params.height = Math.abs(boundingBox[1][3] - boundingBox[1][1]);
                    this.setLayoutParams(params);
                    // A pivot at minus the box's top-left keeps the rotation centered on the
                    // element origin, so all three views turn together.
                    this.setPivotX(-boundingBox[1][0]);
                    this.setPivotY(-boundingBox[1][1]);
                    this.setRotation(rotation);
                    this.setTranslationX(offset.gridX + boundingBox[1][0]);
                    this.setTranslationY(offset.gridY + boundingBox[1][1]);
                }
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (Glob.logger.mode == EditorController.Page.PAGE_SELECTION || Glob.logger.mode == EditorController.Page.PAGE_WIRE) {
                        return false;
                    } else {
                        int rawX = (int) ev.getRawX();
                        int rawY = (int) ev.getRawY();
                        cursor.gridX = (int) (rawX / Glob.scale);
                        cursor.gridY = (int) (rawY / Glob.scale);
                        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN: {
                                handleClick(CircuitElement.this);
                                break;
                            }
                            case MotionEvent.ACTION_POINTER_DOWN:
                                break;
                            case MotionEvent.ACTION_UP: {
                                dropFloatingElements(CircuitElement.this);
                                super.performClick();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE:
                                if (Glob.interactionMode.equals("Normal") == false) break;
                                onDrag(CircuitElement.this);
                            // MOVE falls through into POINTER_UP, so code added there would also
                            // run after onDrag.
                            case MotionEvent.ACTION_POINTER_UP:
                                break;
                            default:
                                break;
                        }
                        if (Glob.interactionMode.equals("Normal")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            bottomView = new View(activity) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    if (boundingBox[2][2] == boundingBox[2][0] && boundingBox[2][3] == boundingBox[2][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    canvas.save();
                    canvas.translate(-boundingBox[2][0], -boundingBox[2][1]);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                    if (Glob.suppressHighlight == false && selected) {
                        strokePaint.setColor(Glob.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (Glob.pinHighlight && isWireMode()) {
                        ComponentView view = findByName("pin-1-W-V");
                        if (view.pattern.toString().equals("yes") || view.shape.toString().equals("yes") || view.style.toString().equals("yes") || view.enabledFlag.toString().equals("yes")) {
                            strokePaint.setColor(view.pinIndex);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (Glob.altColorEnabled) {
                                strokePaint.setColor(Glob.altColor);
                            } else {
                                strokePaint.setColor(Glob.defaultColor);
                            }
                            strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                        }
                    } else {
                        if (isWireMode() && Glob.altColorEnabled) {
                            strokePaint.setColor(Glob.altColor);
                        } else if (Glob.hoverEnabled) {
                            strokePaint.setColor(Glob.hoverColor);
                        } else {
                            strokePaint.setColor(Glob.defaultColor);
                        }
                        strokePaint.setStrokeWidth(Glob.defaultStrokeWidth);
                    }
                    ComponentView mainView = findElement("Main");
                    if (mainView != null) {
                        Symbol symbol = mainView.findSymbol();
                        if (symbol != null) {
                            for (DrawObject p : symbol.symbols) {
                                // wire segment primitives only
                                if (p.type.ordinal() == 1) {
                                    canvas.drawLine(altCoords[4], altCoords[5], altCoords[6], altCoords[7], strokePaint);
                                }
                            }
                        }
                    }
                    drawDots(canvas, 3);
                    if (Glob.suppressHighlight == true) {
                        if (highlighted) {
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(7);
                            strokePaint.setColor(Glob.selectionColor);
                            canvas.drawRect(boundingBox[2][0], boundingBox[2][1], boundingBox[2][2], boundingBox[2][3], strokePaint);
                        }
                    }
                    if (selected && wireCount == 3)
                        drawPins(canvas, 3);
                    canvas.restore();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(boundingBox[2][2] - boundingBox[2][0]);
                    params.height = Math.abs(boundingBox[2][3] - boundingBox[2][1]);
                    this.setLayoutParams(params);
                    this.setPivotX(-boundingBox[2][0]);
                    this.setPivotY(-boundingBox[2][1]);
                    this.setRotation(rotation);
                    this.setTranslationX(offset.gridX + boundingBox[2][0]);
                    this.setTranslationY(offset.gridY + boundingBox[2][1]);
                }
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (Glob.logger.mode == EditorController.Page.PAGE_SELECTION || Glob.logger.mode == EditorController.Page.PAGE_WIRE) {
                        return false;
                    } else {
                        int rawX = (int) ev.getRawX();
                        int rawY = (int) ev.getRawY();
                        cursor.gridX = (int) (rawX / Glob.scale);
                        cursor.gridY = (int) (rawY / Glob.scale);
                        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN: {
                                handleClick(CircuitElement.this);
                                break;
                            }
                            case MotionEvent.ACTION_POINTER_DOWN:
                                break;
                            case MotionEvent.ACTION_UP: {
                                dropFloatingElements(CircuitElement.this);
                                super.performClick();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE:
                                if (Glob.interactionMode.equals("Normal") == false) break;
                                onDrag(CircuitElement.this);
                            case MotionEvent.ACTION_POINTER_UP:
                                break;
                            default:
                                break;
                        }
                        if (Glob.interactionMode.equals("Normal")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            // These views are added after the main view, so they are drawn above it in the
            // container.
            Glob.logger.container.addView(advancedTextView);
            Glob.logger.container.addView(bottomView);
        }
    }

}
