/*
 * Models one placed circuit element: its parts, pins, wire geometry, rotation, flip and boxes,
 * plus the Android views that draw it on AppState.circuitManager.layout. The constructor builds
 * those views, and loadPageData fills the parts from a library page. The wire reroute in onDrag
 * shows the setup order: createPins, updateLabelsAndBounds, setPosition, addToCircuit, then
 * registerPins into the shared junction map pinViews. Each draw reads boundingBox and the Main
 * part's symbol, then rewrites the view's size, pivot, rotation and translation. Touches become
 * grid units in cursor and pass through the static handleClick, onDrag and dropFloatingElements,
 * which share circuitManager's mode, selection and drag lists.
 */
package app.circuit;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import com.sellemex.electricpuzzles.R;
import app.util.StringHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Draws and drives one placed component: builds its views and handles drag/click input.
public class CircuitElement {
    /**
     * Set this to make the next draw re-read the pin simulatedValue values into pin1Lit, pin2Lit
     * and pin3Lit; the draw clears it.
     */
    public boolean hasChanges;
    /**
     * Filled lazily by invalidateLayout from the parent of layout or view, then reused on every
     * later call.
     */
    public RelativeLayout parentLayout;
    /**
     * Number of entries in pins, basePins, pinPosX and pinPosY. createPins sets it, and every pin
     * loop uses it as its bound, so it must never exceed those arrays' length.
     */
    public int pinCount;
    /**
     * Pin geometry after rotation and flip, relative to offset. These are the objects stored in
     * junction item lists, so removePinsFromJunctions and registerPins must see the same
     * instances.
     */
    public Component[] pins;
    /**
     * Unrotated pin geometry as built by createPins. rotatePosts always rebuilds pins from these,
     * and drawPins draws these because the view itself applies the rotation.
     */
    public Component[] basePins;
    /**
     * Absolute grid x of each pin start, offset.gridX plus pins[i].start.gridX, refreshed by
     * updatePointPositions. Together with pinPosY it is the key used to find the pin's junction.
     */
    public int[] pinPosX;
    /**
     * Absolute grid y of each pin start, kept in step with pinPosX.
     */
    public int[] pinPosY;
    /**
     * Cached glow states for up to three pins. The view's onDraw recomputes them only while
     * hasChanges is set.
     */
    public boolean pin1Lit;
    public boolean pin2Lit;
    public boolean pin3Lit;
    /**
     * Owning activity. It supplies the context for views and preferences, simulation control and
     * currentCategory.
     */
    public MainActivity activity;
    /**
     * Shared by the main view, both wire segment views, drawPins and drawDots. Each of them sets
     * style, width and colour before drawing, because whatever the previous caller left stays on
     * the paint.
     */
    public Paint strokePaint;
    /**
     * Used for the glow shapes of powered custom parts and for the switched source indicator.
     */
    public Paint fillPaint;
    /**
     * Antialiased, filtered and dithered, and used only to draw bitmap.
     */
    public Paint paint;
    /**
     * Scratch path for the arrow helpers. They reset it after each drawPath so shapes do not pile
     * up.
     */
    public Path path;
    public List<CircuitPart> elements;    // parts of the component, found by their kind
    /**
     * The element's anchor in absolute grid units. Views are translated so that local (0, 0) lands
     * here, and pin positions, label edges and bounds are all offset by it.
     */
    public GridPoint offset;
    /**
     * During a drag of another element, the end of this wire that stays put, in absolute grid
     * units. onDrag sets it and routes from or to it.
     */
    public GridPoint fixedEnd;
    /**
     * Element type such as "Wire" or "Picture". Most type-specific behaviour compares getType()
     * against fixed names.
     */
    public StringBuffer type;
    /**
     * Filled from the library page's label in loadPageData.
     */
    public StringBuffer category;
    /**
     * Reference designator base, copied from the Refdes part's denotation.
     */
    public StringBuffer name;
    /**
     * Reference designator number, copied from the Refdes part's designation. loadPageData reads
     * other elements' labels as integers to pick a free number.
     */
    public StringBuffer label;
    /**
     * Quarter-turn angle in degrees: 0, 90, 180 or 270. rotate adds to it modulo 360. The geometry
     * helpers log any other value and treat it as no turn.
     */
    public int rotation;
    /**
     * Mirror state toggled by flip. Both the draw code and the point helpers mirror about local x
     * = 0 before they rotate.
     */
    public boolean flipped;
    /**
     * The current phase for tap-cycling: 0 turns it off, otherwise it runs 1..max.
     * A value above zero makes findElement resolve "Main" to the "switched-<count>" part.
     */
    public int count;
    public int[][] boundingBox;         // [0] - whole element, [1] and [2] - extra switch segments
    public int[][] bounds;           // same layout as boundingBox, rotated and in absolute grid units
    /**
     * Set by setActive. A selected element draws its thick selection stroke and its pins.
     */
    public boolean selected;
    /**
     * Set when an element that is already selected is pressed again. On release,
     * dropFloatingElements uses it to deselect when no drag started.
     */
    public boolean dragging;
    /**
     * Set together with selected by setActive. Picture, text and custom-image types show it as a
     * rectangle frame.
     */
    public boolean highlighted;
    /**
     * Decided once in the constructor from the type passed in, so loadPageData changing type later
     * does not change it.
     */
    public boolean isWire;
    /**
     * Set by loadPageData when the element has a Refdes part.
     */
    public boolean hasRefdes;
    /**
     * Local wire geometry: four x, y points chained into up to three segments, relative to offset.
     * setWirePointsFromRouting keeps the first point at (0, 0).
     */
    public int[] wirePoints;
    /**
     * wirePoints plus offset. findSegmentHit tests against these.
     */
    public int[] absWirePoints;
    /**
     * Number of wire segments in use. parseWirePoints and setWirePointsFromRouting keep it between
     * 1 and 3.
     */
    public int wireCount;
    /**
     * The last touch in grid units: raw pixels divided by AppState.scale.
     */
    public GridPoint cursor;
    /**
     * Cursor at the last accepted drag step. onDrag needs a move of more than half a grid cell
     * from here before it acts.
     */
    public GridPoint previousCursor;
    /**
     * Cursor snapped to the grid by snapToGrid during a drag.
     */
    public GridPoint grabPoint;
    /**
     * Snapped cursor at the press or at the last accepted step. grabPoint minus this is the step
     * every dragged element moves.
     */
    public GridPoint previousGrabPoint;
    /**
     * For a wire attached to a dragged pin, the end that follows the drag, in absolute grid units.
     * Each accepted step advances it.
     */
    public GridPoint draggedEnd;
    /**
     * Reused oval for drawArc, so no RectF is allocated per draw.
     */
    public RectF arcBounds;
    /**
     * posX, posY, offsetX and offsetY are plain stored values. Within this class only their
     * getters and setters touch them.
     */
    public float posX;
    public float posY;
    public float offsetX;
    public float offsetY;
    /**
     * Built only for "Advanced text" and null otherwise, which configureWebView checks.
     */
    public WebView webView;
    /**
     * Never null after construction. It is a framed 100 x 100 placeholder for Picture and 1 x 1
     * otherwise, and loadPictureBitmap replaces it after a successful decode.
     */
    public Bitmap bitmap;
    /**
     * Only the main view feeds it touches, and only while count is above zero, so tap-cycling
     * works only for elements already in a switched phase.
     */
    public GestureDetector gestureDetector;
    /**
     * Container used instead of view for "Advanced text". The constructor creates exactly one of
     * layout and view.
     */
    public RelativeLayout layout;
    public View view;
    /**
     * Extra views for wire segments 2 and 3, created only for wire elements.
     */
    public View secondSegmentView;
    public View thirdSegmentView;


    /**
     * Creates the element's views and adds them to AppState.circuitManager.layout at once. Parts,
     * pins and boxes are still empty, so the views draw nothing until loadPageData, createPins and
     * the bounds methods have run.
     */
    public CircuitElement(MainActivity activity, String type) {
        pin1Lit = false;
        pin2Lit = false;
        pin3Lit = false;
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
        fixedEnd = new GridPoint();
        this.type = new StringBuffer();
        this.type.delete(0, this.type.length());
        this.type.append(type);
        category = new StringBuffer();
        name = new StringBuffer();
        label = new StringBuffer();
        rotation = 0;
        flipped = false;
        count = 0;
        boundingBox = new int[3][4];
        bounds = new int[3][4];
        selected = false;
        dragging = false;
        highlighted = false;
        if (getType() != null && getType().equals("Wire")) {
            isWire = true;
        } else {
            isWire = false;
        }
        hasRefdes = false;
        wirePoints = new int[8];
        absWirePoints = new int[8];
        wireCount = 0;
        cursor = new GridPoint();
        previousCursor = new GridPoint();
        grabPoint = new GridPoint();
        previousGrabPoint = new GridPoint();
        draggedEnd = new GridPoint();
        arcBounds = new RectF();
        posX = 0;
        posY = 0;
        offsetX = 0;
        offsetY = 0;

        if (getType().equals("Advanced text")) {
            // In "Normal" mode touches reach the WebView's own handling, such as scrolling. In
            // other modes it reports them as unhandled.
            webView = new WebView(activity) {
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (AppState.modeName.equals("Normal")) {
                        return super.onTouchEvent(ev);
                    }
                    return false;
                }
            };
        } else {
            webView = null;
        }
        if (type.equals("Picture")) { //create an empty rectangle frame
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(AppState.frameColor);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        } else {
            // A 1 x 1 bitmap keeps bitmap non-null. The integer-division branch of
            // createBoundingAndSelectBox then gets half sizes of 0, since 1 / 2 = 0.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // This is tap-cycling for switched elements. Every element view whose name (type) starts
        // with "switched-" must end in a number, and the largest number is the phase count.
        // Example: switched-1 and switched-3 give max 3, so count steps 1, 2, 3, 1. One malformed
        // name, or no switched names at all, leaves isButton true and nothing changes. Returning
        // false means onDown never consumes the event.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // max starts at 1, so an element whose only switched part is switched-1 stays at
                // count 1 on every tap.
                int max = 1, phase = 1;
                boolean isButton = true;
                for (CircuitPart c : elements) {
                    if (c == null) continue;
                    if (c.name != null && c.name.toString().startsWith("switched-")) {
                        // \d* also matches an empty suffix, as in "switched-", so group(1) goes
                        // through AppState.isIntegerString before parseInt.
                        String regex = "switched-(\\d*)";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(c.name.toString());
                        if (matcher.matches()) {
                            if (AppState.isIntegerString(matcher.group(1))) {
                                phase = Integer.parseInt(matcher.group(1));
                                isButton = false;
                            } else {
                                isButton = true;
                                AppState.circuitManager.writeLog("Elem", "Wrong label name in GestureDetector");
                            }
                        } else {
                            isButton = true;
                            AppState.circuitManager.writeLog("Elem", "Wrong label name in GestureDetector");
                        }
                        if (isButton == true) {
                            break;
                        }
                        if (phase > max) {
                            max = phase;
                        }
                    }
                }
                if (isButton == false) {
                    // Steps with wrap-around: count 3 with max 3 becomes 1, and count 0 with max 2
                    // becomes 1.
                    if (max > count)
                        count++;
                    else count = 1;
                    // findElement now resolves Main to the new switched part, whose symbol can
                    // differ, so labels and boxes are rebuilt before the redraw and pendingChange
                    // is raised.
                    updateLabelsAndBounds(null, false, false, false);
                    invalidateLayout();
                    AppState.pendingChange = true;
                }
                return false;
            }
        });


        // "Advanced text" elements draw through this container, which holds the WebView. Every
        // other type uses the single View further down.
        if (getType().equals("Advanced text")) {
            layout = new RelativeLayout(activity) {
                @Override
                public void dispatchDraw(Canvas canvas) {
                    // A box of zero width and zero height, such as the all-zero box before
                    // createBoundingAndSelectBox has run, collapses the container to 0 x 0 and
                    // skips drawing.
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
                    // The WebView child draws first with no transform. The transform below only
                    // places the highlight rectangle over it.
                    super.dispatchDraw(canvas);
                    if (flipped) {
                        // Mirrored mapping: local x becomes right minus x, so the box's right edge
                        // lands at 0. With a box of -50..50, x = 50 draws at 0 and x = -50 at 100.
                        canvas.translate(boundingBox[0][2], -boundingBox[0][1]);
                        canvas.scale(-1, 1);
                    } else {
                        // The unmirrored mapping moves the box's top-left to the view's (0, 0).
                        // With left -50, local x -50 draws at 0.
                        canvas.translate(-boundingBox[0][0], -boundingBox[0][1]);
                    }
                    if (highlighted) {
                        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(7);
                        strokePaint.setColor(AppState.selectionColor);
                        canvas.drawRect(boundingBox[0][0], boundingBox[0][1], boundingBox[0][2], boundingBox[0][3], strokePaint);
                    }
                    canvas.restore();
                    // Size is rewritten from the current box on every draw, so a box change takes
                    // effect at the next redraw. The WebView gets the same size.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    params.width = Math.abs(boundingBox[0][2] - boundingBox[0][0]);
                    params.height = Math.abs(boundingBox[0][3] - boundingBox[0][1]);
                    this.setLayoutParams(params);
                    this.setPadding(0, 0, 0, 0);
                    RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    webViewParams.setMargins(0, 0, 0, 0);
                    webViewParams.width = Math.abs(boundingBox[0][2] - boundingBox[0][0]);
                    webViewParams.height = Math.abs(boundingBox[0][3] - boundingBox[0][1]);
                    webView.setLayoutParams(webViewParams);
                    if (flipped) {
                        // The pivot is the element origin inside the view, and the translation
                        // puts that origin at offset. Flipped, with box -50..50 and offset x 200:
                        // pivot x is 50 and translation x is 200 - 50 = 150, so view pixel 50
                        // lands on x 200.
                        this.setPivotX(boundingBox[0][2]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX - boundingBox[0][2]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    } else {
                        // Unflipped, with box -50..50 and offset (200, 300): pivot (50, 50) and
                        // translation (150, 250) put the origin at (200, 300), and setRotation
                        // turns the view about it.
                        this.setPivotX(-boundingBox[0][0]);
                        this.setPivotY(-boundingBox[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(offset.gridX + boundingBox[0][0]);
                        this.setTranslationY(offset.gridY + boundingBox[0][1]);
                    }
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // In selection and wire page modes the container takes the whole gesture, so
                    // the WebView sees none of it, and the container's own onTouchEvent then
                    // declines it.
                    if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_SELECTION || AppState.circuitManager.mode == CircuitManager.PageState.PAGE_WIRE) {
                        return true;
                    }
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    // The touch position is stored in grid units: raw screen pixels divided by
                    // AppState.scale and truncated. Example: rawX 301 at scale 2.0 gives 150.
                    cursor.gridX = (int) (rawX / AppState.scale);
                    cursor.gridY = (int) (rawY / AppState.scale);
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // A press runs the shared click logic in every display mode. Release
                            // and move below act only in "Normal" mode.
                            handleClick(CircuitElement.this);
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_UP: {
                            if (!AppState.modeName.equals("Normal")) break;
                            dropFloatingElements(CircuitElement.this);
                            super.performClick();
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!AppState.modeName.equals("Normal")) break;
                            // MOVE falls through into default, which only breaks.
                            onDrag(CircuitElement.this);
                        }
                        default:
                            break;
                    }
                    // Returning false lets the WebView keep receiving the gesture while the
                    // element also reacts to it here.
                    return false;
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_SELECTION || AppState.circuitManager.mode == CircuitManager.PageState.PAGE_WIRE) {
                        return false;
                    } else {
                        if (AppState.modeName.equals("Normal")) {
                            // Claiming the event in "Normal" mode keeps later events of the same
                            // gesture coming to this container.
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
            layout.addView(webView);
            // Adding to AppState.circuitManager.layout during construction requires the editor and its
            // container to exist before any element is created.
            AppState.circuitManager.layout.addView(layout);
        } else {
            // Every type except "Advanced text" draws here. It draws symbol primitives, powered
            // glows, the highlight frame and pins, then sizes and places the view from
            // boundingBox[0].
            view = new View(activity) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    int canvasWidth = boundingBox[0][2] - boundingBox[0][0];
                    int canvasHeight = boundingBox[0][3] - boundingBox[0][1];
                    // Same collapse rule as the text container: a 0 x 0 box hides the view until
                    // bounds are computed.
                    if (canvasWidth == 0 && canvasHeight == 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    canvas.save();
                    // Same mapping as the text container. Flipped, it mirrors about the box's
                    // right edge; otherwise it shifts the box's top-left to (0, 0).
                    if (flipped) {
                        canvas.translate(boundingBox[0][2], -boundingBox[0][1]);
                        canvas.scale(-1, 1);
                    } else {
                        canvas.translate(-boundingBox[0][0], -boundingBox[0][1]);
                    }

                    // Set again on every draw because drawPins leaves the paint in FILL_AND_STROKE
                    // style.
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);

                    // A custom type with a non-empty Picture value counts as a custom image. It
                    // skips the thick selection stroke and gets the rectangular highlight frame
                    // further down instead.
                    boolean customImage = false;
                    if (getType().startsWith("Custom")) {
                        CircuitPart view = findByName("Picture");
                        if (view != null && view.value != null && !view.value.toString().equals("")) {
                            customImage = true;
                        }
                    }

                    // Priority runs from the selection stroke, to the pin highlight for wires, to
                    // the normal wire or pin colour. With suppressHighlight set, a selected
                    // element draws in its normal colour.
                    if (!AppState.suppressHighlight && selected && !customImage) {
                        strokePaint.setColor(AppState.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (AppState.pinHighlight && isWireMode()) {
                        // Whenever pinHighlight is on, every wire element needs a part named
                        // pin-1-W-V, because the lookup result is used without a null check.
                        CircuitPart view = findByName("pin-1-W-V");
                        // Any of these four fields reading "yes" colors the stroke with foreColor,
                        // used as a color int.
                        if (view.showPlot.toString().equals("yes") || view.showIndicator.toString().equals("yes") || view.showText.toString().equals("yes") || view.showGraph.toString().equals("yes")) {
                            strokePaint.setColor(view.foreColor);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (AppState.customWireColorEnabled) {
                                strokePaint.setColor(AppState.customWireColor);
                            } else {
                                strokePaint.setColor(AppState.normalColor);
                            }
                            strokePaint.setStrokeWidth(AppState.lineStroke);
                        }
                    } else {
                        if (isWireMode() && AppState.customWireColorEnabled) {
                            strokePaint.setColor(AppState.customWireColor);
                        } else if (AppState.customPinColorEnabled) {
                            strokePaint.setColor(AppState.customPinColor);
                        } else {
                            strokePaint.setColor(AppState.normalColor);
                        }
                        strokePaint.setStrokeWidth(AppState.lineStroke);
                    }

                    // While count is above zero this returns the active switched-N part, so the
                    // drawn symbol follows the tap-cycling phase.
                    CircuitPart mainView = findElement("Main");
                    if (mainView != null) {
                        SymbolDef symbol = mainView.findSymbol();
                        if (symbol != null) {
                            // primitive kinds by ordinal: 0 line list, 1 wire segment, 2 arc, 3 circle, 6 picture
                            for (DrawObject p : symbol.symbols) {
                                switch (p.type.ordinal()) {
                                    case 0:
                                        // An unselected 7-segment display draws four-value line
                                        // lists whose first x lies within 150 of the origin in a
                                        // fixed grey, and the rest in the pin or normal colour.
                                        // That colour stays on strokePaint for the primitives that
                                        // follow.
                                        if (getType().equals("7-segment display") && !selected) {
                                            if (p.bounds.length == 4 && Math.abs(p.bounds[0]) < 150) {
                                                strokePaint.setColor(Color.argb(255, 230, 230, 230));
                                            } else if (AppState.customPinColorEnabled) {
                                                strokePaint.setColor(AppState.customPinColor);
                                            } else {
                                                strokePaint.setColor(AppState.normalColor);
                                            }
                                            canvas.drawLines(p.bounds, strokePaint);
                                            break;
                                        }
                                        canvas.drawLines(p.bounds, strokePaint);
                                        break;
                                    case 1:
                                        if (isWireMode()) {
                                            // The main view draws the first segment, from
                                            // (wirePoints[0], [1]) to ([2], [3]). The two extra
                                            // views draw the next pairs, so wirePoints holds four
                                            // x, y points chained into up to three segments.
                                            canvas.drawLine(wirePoints[0], wirePoints[1], wirePoints[2], wirePoints[3], strokePaint);
                                        }
                                        break;
                                    case 2:
                                        // parameters 0 to 3 are the oval's corners, 4 is the start
                                        // angle and 5 the sweep. A non-zero parameter 6 is passed
                                        // as drawArc's useCenter flag.
                                        arcBounds.set(p.parameters[0], p.parameters[1], p.parameters[2], p.parameters[3]);
                                        boolean fill = false;
                                        if (p.parameters[6] != 0) {
                                            fill = true;
                                        }
                                        canvas.drawArc(arcBounds, p.parameters[4], p.parameters[5], fill, strokePaint);
                                        break;
                                    case 3:
                                        // A circle reads its center x, center y and radius from
                                        // p.circle[0..2].
                                        canvas.drawCircle(p.circle[0], p.circle[1], p.circle[2], strokePaint);
                                        break;
                                    case 6:
                                        // A custom picture is drawn centered on the element
                                        // origin, and only when its value is non-empty. The
                                        // built-in Picture bitmap starts at the box's top-left.
                                        if (getType().startsWith("Custom")) {
                                            CircuitPart v = findByName("Picture");
                                            if (v != null && !v.value.toString().equals("")) {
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
                    // except that Switched source always keeps its indicator. AppState.settingsElement
                    // must exist before any element draws.
                    CircuitPart mainSettings = AppState.settingsElement.findByName("Main");
                    if (mainSettings == null || mainSettings.analysis == null || !mainSettings.analysis.toString().equals("AC")) {
                        CircuitManager editor = AppState.circuitManager;
                        if (editor == null || !editor.getFileName().endsWith("-finished.elst") || getType().equals("Switched source")) {
                            if (getType().equals("Custom wire straight") || getType().equals("Custom diode")) {
                                // Glow shapes are in the symbol's local units inside the transform
                                // set up above, so they mirror with the element.
                                CircuitPart pinView1 = findByName("pin-1-wirestraight-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                // pin1Lit is a cached result. It is recomputed from the pin's
                                // simulatedValue only while hasChanges is set, and then
                                // hasChanges is cleared. Code that changes simulatedValue must
                                // also set hasChanges, or the glow keeps its old state. A missing
                                // pin view keeps the previous flag, and any magnitude above
                                // 0.00001 counts as on.
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 0.00001) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-50, -9, 50, 9, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire el")) {
                                CircuitPart pinView1 = findByName("pin-1-wireel-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 0.00001) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-50, -9, 9, 9, fillPaint);
                                    canvas.drawRect(-9, -9, 9, 50, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire te")
                                    || getType().equals("Custom resistor 1") || getType().equals("Custom resistor 2") || getType().equals("Custom resistor 3")
                            ) {
                                // The three resistor types reuse the tee wire's pin part names and
                                // glow layout, and each pin lights its own rectangle.
                                CircuitPart pinView1 = findByName("pin-1-wirete-I");
                                CircuitPart pinView2 = findByName("pin-2-wirete-I");
                                CircuitPart pinView3 = findByName("pin-3-wirete-I");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 0.00001) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    if (pinView2 != null) {
                                        if (Math.abs(pinView2.simulatedValue) > 0.00001) {
                                            pin2Lit = true;
                                        } else {
                                            pin2Lit = false;
                                        }
                                    }
                                    if (pinView3 != null) {
                                        if (Math.abs(pinView3.simulatedValue) > 0.00001) {
                                            pin3Lit = true;
                                        } else {
                                            pin3Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-50, -9, 9, 9, fillPaint);
                                    canvas.restore();
                                }
                                if (pin2Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-9, -9, 9, 50, fillPaint);
                                    canvas.restore();
                                }
                                if (pin3Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-9, -9, 50, 9, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom bulb")) {
                                CircuitPart pinView1 = findByName("pin-1-lamp-I");
                                int colorVal = Color.parseColor("#ffffff00");
                                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                fillPaint.setStrokeCap(Paint.Cap.SQUARE);
                                fillPaint.setColor(colorVal);
                                fillPaint.setStrokeWidth(2);
                                float[] positions = {0f, 0.4f, 1.0f};
                                int[] colors = {colorVal, colorVal, Color.TRANSPARENT};
                                // The gradient keeps the full colour out to 40 percent of the
                                // radius of 45, which is 18 units, then fades to transparent at
                                // the circle's edge.
                                fillPaint.setShader(new RadialGradient(0, 12, 45, colors, positions, Shader.TileMode.MIRROR));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 0.00001) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawCircle(0, 12, 45, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom bulb large")) {
                                CircuitPart pinView1 = findByName("pin-1-lamplarge-I");
                                int colorVal = Color.parseColor("#ffffff00");
                                fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                fillPaint.setStrokeCap(Paint.Cap.SQUARE);
                                fillPaint.setColor(colorVal);
                                fillPaint.setStrokeWidth(2);
                                float[] positions = {0f, 0.4f, 1.0f};
                                int[] colors = {colorVal, colorVal, Color.TRANSPARENT};
                                // Same glow as the small bulb, scaled up: solid out to 40 units,
                                // then fading out at 100.
                                fillPaint.setShader(new RadialGradient(0, 20, 100, colors, positions, Shader.TileMode.MIRROR));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 0.00001) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawCircle(0, 20, 100, fillPaint);
                                    canvas.restore();
                                }

                            } else if (getType().equals("Custom wire 100")) {
                                CircuitPart pinView1 = findByName("pin-1-wire-V");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        // This type lights only when the magnitude exceeds 2.5,
                                        // not the 0.00001 used by the types above.
                                        if (Math.abs(pinView1.simulatedValue) > 2.5) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-16, -16, 116, 16, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Custom wire 200")) {
                                // Same rule as the 100 type, but the glow covers both sides of the
                                // origin, from x -116 to 116.
                                CircuitPart pinView1 = findByName("pin-1-wire-V");
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setColor(Color.parseColor("#ffffff00"));
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 2.5) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
                                    canvas.save();
                                    canvas.drawRect(-116, -16, 116, 16, fillPaint);
                                    canvas.restore();
                                }
                            } else if (getType().equals("Switched source")) {
                                // Unlike the glows above, both states draw something: a yellow
                                // indicator with "1" when lit, or a grey one with "0" otherwise.
                                // The 2.5 threshold matches the wire types.
                                CircuitPart pinView1 = findByName("pin-1-switched-V");
                                if (hasChanges) {
                                    if (pinView1 != null) {
                                        if (Math.abs(pinView1.simulatedValue) > 2.5) {
                                            pin1Lit = true;
                                        } else {
                                            pin1Lit = false;
                                        }
                                    }
                                    hasChanges = false;
                                }
                                if (pin1Lit == true) {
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
                                    canvas.drawText("1", -71, 32, fillPaint);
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
                                    canvas.drawText("0", -71, 32, fillPaint);
                                    canvas.restore();
                                }
                            }
                        }
                    }


                    // The rectangle frame marks highlight for custom images, pictures and text
                    // types, and for every type while AppState.suppressHighlight is set.
                    if (highlighted && (customImage == true || getType().equals("Picture") || getType().equals("Textbox") || getType().equals("Advanced text") || AppState.suppressHighlight)) {
                        //SHOW HIGHLIGHT BORDER
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(7);
                        strokePaint.setColor(AppState.selectionColor);
                        canvas.drawRect(boundingBox[0][0], boundingBox[0][1], boundingBox[0][2], boundingBox[0][3], strokePaint);
                    }
                    // Drawn before the restore, so the pins share the box transform used for the
                    // symbol.
                    if (selected)
                        drawPins(canvas, 1);
                    canvas.restore();
                    // As in the text container, size, pivot and translation are recomputed from
                    // boundingBox[0] on every draw.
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
                    // In selection and wire page modes the element declines touches, leaving the
                    // gesture to its parent.
                    if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_SELECTION || AppState.circuitManager.mode == CircuitManager.PageState.PAGE_WIRE) {
                        return false;
                    }
                    if (count > 0) {
                        gestureDetector.onTouchEvent(ev);
                    }
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    cursor.gridX = (int) (rawX / AppState.scale);
                    cursor.gridY = (int) (rawY / AppState.scale);
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            handleClick(CircuitElement.this);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            // This view handles release in every display mode. The text container
                            // handles it only in "Normal" mode.
                            dropFloatingElements(CircuitElement.this);
                            super.performClick();
                            break;
                        case MotionEvent.ACTION_POINTER_UP: {
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!AppState.modeName.equals("Normal")) break;
                            onDrag(CircuitElement.this);
                        }
                        default:
                            break;
                    }
                    // Outside "Normal" mode the first event is declined, so later events of that
                    // gesture are not delivered to this view.
                    if (AppState.modeName.equals("Normal")) {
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
            AppState.circuitManager.layout.addView(view);
        }

        // Wire-mode elements get two more views for the second and third segments, using
        // boundingBox rows 1 and 2 and points 1 to 3 of wirePoints. These views have no flipped
        // branch, so they never mirror, though they rotate about the same origin as the main view.
        if (isWireMode() == true) {
            secondSegmentView = new View(activity) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Rows 1 and 2 stay at all zeros when wireCount does not use them, so these
                    // views collapse to 0 x 0.
                    if (boundingBox[1][2] == boundingBox[1][0] && boundingBox[1][3] == boundingBox[1][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    canvas.save();
                    // Only translated. Segment views never mirror, which suits wires, since flip
                    // returns early for them and onDrag clears flipped.
                    canvas.translate(-boundingBox[1][0], -boundingBox[1][1]);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                    if (AppState.suppressHighlight == false && selected) {
                        strokePaint.setColor(AppState.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (AppState.pinHighlight && isWireMode()) {
                        // Same pin-1-W-V requirement as in the main view.
                        CircuitPart view = findByName("pin-1-W-V");
                        if (view.showPlot.toString().equals("yes") || view.showIndicator.toString().equals("yes") || view.showText.toString().equals("yes") || view.showGraph.toString().equals("yes")) {
                            strokePaint.setColor(view.foreColor);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (AppState.customWireColorEnabled) {
                                strokePaint.setColor(AppState.customWireColor);
                            } else {
                                strokePaint.setColor(AppState.normalColor);
                            }
                            strokePaint.setStrokeWidth(AppState.lineStroke);
                        }
                    } else {
                        if (isWireMode() && AppState.customWireColorEnabled) {
                            strokePaint.setColor(AppState.customWireColor);
                        } else if (AppState.customPinColorEnabled) {
                            strokePaint.setColor(AppState.customPinColor);
                        } else {
                            strokePaint.setColor(AppState.normalColor);
                        }
                        strokePaint.setStrokeWidth(AppState.lineStroke);
                    }
                    CircuitPart mainView = findElement("Main");
                    if (mainView != null) {
                        SymbolDef symbol = mainView.findSymbol();
                        if (symbol != null) {
                            for (DrawObject p : symbol.symbols) {
                                // wire segment primitives only
                                if (p.type.ordinal() == 1) {
                                    // Segment 2 runs from point 1, entries 2 and 3, to point 2,
                                    // entries 4 and 5.
                                    canvas.drawLine(wirePoints[2], wirePoints[3], wirePoints[4], wirePoints[5], strokePaint);
                                }
                            }
                        }
                    }
                    // Current indicators for segment 2 read wirePoints entries 2 to 5.
                    drawDots(canvas, 2);
                    // With suppressHighlight set, a highlighted wire shows a frame around this
                    // segment's box instead of the selection stroke.
                    if (AppState.suppressHighlight == true) {
                        if (highlighted) {
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(7);
                            strokePaint.setColor(AppState.selectionColor);
                            canvas.drawRect(boundingBox[1][0], boundingBox[1][1], boundingBox[1][2], boundingBox[1][3], strokePaint);
                        }
                    }
                    // Pins show on the segment view whose number matches wireCount: 2 here, 3 on the
                    // third segment's view.
                    if (selected && wireCount == 2)
                        drawPins(canvas, 2);
                    canvas.restore();
                    // Sized, pivoted and placed from row 1 like the main view. The pivot is on the
                    // element origin, so all three views rotate together.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(boundingBox[1][2] - boundingBox[1][0]);
                    params.height = Math.abs(boundingBox[1][3] - boundingBox[1][1]);
                    this.setLayoutParams(params);
                    this.setPivotX(-boundingBox[1][0]);
                    this.setPivotY(-boundingBox[1][1]);
                    this.setRotation(rotation);
                    this.setTranslationX(offset.gridX + boundingBox[1][0]);
                    this.setTranslationY(offset.gridY + boundingBox[1][1]);
                }
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_SELECTION || AppState.circuitManager.mode == CircuitManager.PageState.PAGE_WIRE) {
                        return false;
                    } else {
                        int rawX = (int) ev.getRawX();
                        int rawY = (int) ev.getRawY();
                        cursor.gridX = (int) (rawX / AppState.scale);
                        cursor.gridY = (int) (rawY / AppState.scale);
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
                            // MOVE falls through to POINTER_UP, which only breaks.
                            case MotionEvent.ACTION_MOVE:
                                if (AppState.modeName.equals("Normal") == false) break;
                                onDrag(CircuitElement.this);
                            case MotionEvent.ACTION_POINTER_UP:
                                break;
                            default:
                                break;
                        }
                        if (AppState.modeName.equals("Normal")) {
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
            // Same as the second segment view, but for segment 3: row 2 of the boxes and
            // wirePoints entries 4 to 7.
            thirdSegmentView = new View(activity) {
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
                    if (AppState.suppressHighlight == false && selected) {
                        strokePaint.setColor(AppState.selectionColor);
                        strokePaint.setStrokeWidth(8);
                    } else if (AppState.pinHighlight && isWireMode()) {
                        CircuitPart view = findByName("pin-1-W-V");
                        if (view.showPlot.toString().equals("yes") || view.showIndicator.toString().equals("yes") || view.showText.toString().equals("yes") || view.showGraph.toString().equals("yes")) {
                            strokePaint.setColor(view.foreColor);
                            strokePaint.setStrokeWidth(8);
                        } else {
                            if (AppState.customWireColorEnabled) {
                                strokePaint.setColor(AppState.customWireColor);
                            } else {
                                strokePaint.setColor(AppState.normalColor);
                            }
                            strokePaint.setStrokeWidth(AppState.lineStroke);
                        }
                    } else {
                        if (isWireMode() && AppState.customWireColorEnabled) {
                            strokePaint.setColor(AppState.customWireColor);
                        } else if (AppState.customPinColorEnabled) {
                            strokePaint.setColor(AppState.customPinColor);
                        } else {
                            strokePaint.setColor(AppState.normalColor);
                        }
                        strokePaint.setStrokeWidth(AppState.lineStroke);
                    }
                    CircuitPart mainView = findElement("Main");
                    if (mainView != null) {
                        SymbolDef symbol = mainView.findSymbol();
                        if (symbol != null) {
                            for (DrawObject p : symbol.symbols) {
                                // wire segment primitives only
                                if (p.type.ordinal() == 1) {
                                    canvas.drawLine(wirePoints[4], wirePoints[5], wirePoints[6], wirePoints[7], strokePaint);
                                }
                            }
                        }
                    }
                    // Indicators for segment 3 read wirePoints entries 4 to 7.
                    drawDots(canvas, 3);
                    if (AppState.suppressHighlight == true) {
                        if (highlighted) {
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(7);
                            strokePaint.setColor(AppState.selectionColor);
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
                    if (AppState.circuitManager.mode == CircuitManager.PageState.PAGE_SELECTION || AppState.circuitManager.mode == CircuitManager.PageState.PAGE_WIRE) {
                        return false;
                    } else {
                        int rawX = (int) ev.getRawX();
                        int rawY = (int) ev.getRawY();
                        cursor.gridX = (int) (rawX / AppState.scale);
                        cursor.gridY = (int) (rawY / AppState.scale);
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
                                if (AppState.modeName.equals("Normal") == false) break;
                                onDrag(CircuitElement.this);
                            case MotionEvent.ACTION_POINTER_UP:
                                break;
                            default:
                                break;
                        }
                        if (AppState.modeName.equals("Normal")) {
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
            AppState.circuitManager.layout.addView(secondSegmentView);
            AppState.circuitManager.layout.addView(thirdSegmentView);
        }
    }

    /**
     * Maps each used row of boundingBox through rotatePoint, which applies flip, rotation and
     * offset, and stores the ordered corners in bounds. Example: rotation 90, offset (100, 100)
     * and box (-50, -20, 50, 20) give corners (120, 50) and (80, 150), so bounds is (80, 50, 120,
     * 150).
     */
    public void updateBounds() {
        GridPoint tl = new GridPoint();
        GridPoint br = new GridPoint();

        // Wires also keep the boxes of segments 2 and 3 in rows 1 and 2.
        int len = isWireMode() ? 3 : 1;

        for (int i = 0; i < len; i++) {
            tl.gridX = boundingBox[i][0];
            tl.gridY = boundingBox[i][1];
            br.gridX = boundingBox[i][2];
            br.gridY = boundingBox[i][3];

            // Rotating just two opposite corners is exact because quarter turns keep the box
            // axis-aligned. The min and max below restore the corner order.
            tl = rotatePoint(tl);
            br = rotatePoint(br);

            int x1 = Math.min(tl.gridX, br.gridX);
            int x2 = Math.max(tl.gridX, br.gridX);
            int y1 = Math.min(tl.gridY, br.gridY);
            int y2 = Math.max(tl.gridY, br.gridY);

            bounds[i][0] = x1;
            bounds[i][1] = y1;
            bounds[i][2] = x2;
            bounds[i][3] = y2;
        }
    }

    /**
     * Requires createPins to have sized pins, pinPosX and pinPosY. Example: offset (100, 200) and
     * a rotated pin start of (-50, 0) give (50, 200).
     */
    public void updatePointPositions(){
        for (int i = 0; i < pinCount; i++){
            pinPosX[i] = offset.gridX + pins[i].start.gridX;
            pinPosY[i] = offset.gridY + pins[i].start.gridY;
        }
    }


    public void updateOffsetPoints() {
        // wirePoints holds four local pairs, x at even and y at odd indices. For example
        // wirePoints[0]=5 with offset.gridX=100 gives 105.
        absWirePoints[0] = wirePoints[0] + offset.gridX;
        absWirePoints[1] = wirePoints[1] + offset.gridY;
        absWirePoints[2] = wirePoints[2] + offset.gridX;
        absWirePoints[3] = wirePoints[3] + offset.gridY;
        absWirePoints[4] = wirePoints[4] + offset.gridX;
        absWirePoints[5] = wirePoints[5] + offset.gridY;
        absWirePoints[6] = wirePoints[6] + offset.gridX;
        absWirePoints[7] = wirePoints[7] + offset.gridY;
    }

    /**
     * Call after rotation or flipped changes and before updatePointPositions, which derives pin
     * positions from pins.
     */
    public void rotatePosts() {
        GridPoint origin = new GridPoint();
        origin.gridX = 0;
        origin.gridY = 0;

        for (int i = 0; i < pinCount; i++) {
            // Pins are always rebuilt from the basePins geometry about the local origin,
            // so repeated calls do not stack rotations.
            pins[i].start = clockwiseRotFlipPoint(basePins[i].start, origin, rotation, flipped);
            pins[i].end = clockwiseRotFlipPoint(basePins[i].end, origin, rotation, flipped);

            // a quarter turn swaps the pin's orientation flag
            if (rotation == 90 || rotation == 270) {
                pins[i].horizontal = !basePins[i].horizontal;
            } else {
                pins[i].horizontal = basePins[i].horizontal;
            }
        }
    }

    /**
     * Reads the Main part's points text, such as "(2)(0 0)(20 0)(20 30)(0 0)", into wireCount and
     * wirePoints, then refreshes absWirePoints. Returns false for non-wire elements, for no Main
     * part or points text, and for a count outside 1 to 3.
     */
    public boolean parseWirePoints() {
        if (!isWireMode()) return false;

        CircuitPart cpMain = findElement("Main");

        if (cpMain == null || cpMain.points == null) {
            AppState.circuitManager.writeLog("Elem", "Warning: wire points were not found in setWirePointsFromSub()");
            return false;
        }

        // The count allows digits only, while each coordinate may start with a minus sign. All
        // four points must be present even when fewer segments are used.
        Pattern pattern = Pattern.compile("[(](\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        Matcher matcher = pattern.matcher(cpMain.points.toString());

        // On no match, wireCount and both wire point arrays keep their previous values, and the
        // range check below still runs on the old count.
        if (matcher.matches()) {
            wireCount = AppState.parseIntSafe(matcher.group(1));

            wirePoints[0] = AppState.parseIntSafe(matcher.group(2));
            wirePoints[1] = AppState.parseIntSafe(matcher.group(3));
            wirePoints[2] = AppState.parseIntSafe(matcher.group(4));
            wirePoints[3] = AppState.parseIntSafe(matcher.group(5));
            wirePoints[4] = AppState.parseIntSafe(matcher.group(6));
            wirePoints[5] = AppState.parseIntSafe(matcher.group(7));
            wirePoints[6] = AppState.parseIntSafe(matcher.group(8));
            wirePoints[7] = AppState.parseIntSafe(matcher.group(9));

            updateOffsetPoints();
        }

        // An out-of-range count is clamped to 1, so drawing and pins then use only the first
        // segment.
        if (wireCount < 1 || wireCount > 3) {
            wireCount = 1;
            AppState.circuitManager.writeLog("Elem", "Warning: wrong number of wCount in setWirePointsFromSub()");
            return false;
        }

        return true;
    }

    /**
     * Returns true when no bitmap was loaded and false only after a successful decode; "failed"
     * is never changed, so every early return reports failure.
     */
    public boolean loadPictureBitmap()
    {
        String pictureName = "";
        String picturePath = "";
        boolean failed = true;

        // Custom types read the part whose kind is "picture". Other types take the value of the
        // last part whose kind is "file".
        if (getType().startsWith("Custom"))
        {
            // Get the picture property
            CircuitPart picture = findElement("picture");
            if (picture != null)
                pictureName = picture.value.toString();
        }
        else
        {
            for (CircuitPart cp: elements)
                if (cp.kind != null && cp.value != null)
                    if (cp.kind.toString().equals("file"))
                        pictureName = cp.value.toString();
        }

        // If there is not picture path, there is nothing
        // to draw.

        if (pictureName.equals(""))
            return failed;

        // Next, the picture path has to exist.

        if (pictureName.endsWith("/"))
        {
            // A trailing slash marks a path under the app's files directory and is dropped before
            // joining. A leading slash marks a path under AppState.picturesDir. A value in neither form
            // leaves no path, and the method returns at the existence check below.
            pictureName = pictureName.substring(0, pictureName.length() - 1);
            // Example: "img.png/" becomes "img.png" under the files directory followed by
            // tempCircuitSuffix and picturesSuffix.
            picturePath = activity.getFilesDir().getPath() + AppState.tempCircuitSuffix + AppState.picturesSuffix + "/" + pictureName;
        }
        else if (pictureName.startsWith("/"))
        {
            // Example: "/img.png" becomes picturesDir plus "/img.png". Only the first slash is
            // dropped.
            picturePath = AppState.picturesDir.toString() + "/" + pictureName.substring(1);
        }

        // If picture does not exist, then return.
        // Draw no picture.

        if (!(new File(picturePath)).exists())
        {
            AppState.circuitManager.writeLog("Elem", "File does not exist in createPictureBitmap()");
            return failed;
        }

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Set inJustDecodeBounds to true when finding image size.
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile only reads the size into outWidth and
            // outHeight and allocates no pixels.
            BitmapFactory.decodeFile(picturePath, options); // Find width and height.

            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;

            // Example: 2000 x 1500 gives halves of 1000 and 750. Both pass at 1, so inSampleSize
            // becomes 2, and 750 / 2 = 375 ends the loop. A 600 x 400 image enters the branch, but
            // its half height of 200 keeps the sample size at 1.
            if (height > 501 || width > 501)
            {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Calculate the largest inSampleSize value (it must be power of 2) that keeps both
                // half height and half width at least 501.

                while (halfHeight / inSampleSize >= 501 &&
                        halfWidth / inSampleSize >= 501)
                {
                    inSampleSize *= 2;
                }
            }

            // Decode the image, but keep it from overloading
            // memory. If there is not sufficient memory, do not load it.
            options.inSampleSize = inSampleSize;
            // This pass is still bounds-only. It reports the size for the chosen sample size,
            // which the memory estimate below uses.
            BitmapFactory.decodeFile(picturePath, options);
            float embeddedHeight = options.outHeight;
            float embeddedWidth  = options.outWidth;
            // Estimates four bytes per pixel and compares the result with a quarter of the maximum
            // heap. Example: 1000 x 750 gives about 2930 KB.
            float embeddedSizeKb = (embeddedHeight * embeddedWidth * 4.0f) / 1024;
            int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int freeMemoryKb = maxMemoryKb / 4;
            if (embeddedSizeKb >= freeMemoryKb)
            {
                AppState.circuitManager.writeLog("Elem", "Not enough memory in createPictureBitmap()");
                return failed;
            }

            // Pixels are decoded only now. A null result leaves the previous bitmap in place.
            options.inJustDecodeBounds = false;
            Bitmap bi = BitmapFactory.decodeFile(picturePath, options);
            if (bi != null)
                bitmap = bi;
            else
            {
                AppState.circuitManager.writeLog("Elem", "Bitmap is null in createPictureBitmap()");
                return failed;
            }
        }
        catch (IllegalArgumentException e)
        {
            AppState.circuitManager.writeLog("Elem", "IllegalArgumentException" + " in createPictureBitmap()");
            return failed;
        }

        return !failed;
    }

    /**
     * Draws pin dots and, when the settings Main part has showPins "yes", their 1-based numbers.
     * segmentIndex names the calling view: 1 for the main view, 2 or 3 for a wire segment view.
     * AppState.settingsElement must have a Main part.
     */
    public void drawPins(Canvas c, int segmentIndex)
    {
        // Draw a circle at the start of each pin and,
        // when the Main element asks for it, the pin number
        // at the end of the pin.

        CircuitPart main = AppState.settingsElement.findByName("Main");
        c.save();

        // The canvas arrives already mirrored when flipped. Scaling again undoes the mirror so the
        // numbers do not draw backwards, and negating x below puts the dots back on their mirrored
        // positions.
        if (flipped)
            c.scale(-1, 1);

        for (int i = 0; i < pinCount; i++)
        {
            // For a wire, skip the second pin in mode 1.

            if (isWireMode() && segmentIndex == 1)
                if (wireCount == 2 || wireCount == 3)
                    if (i == 1)
                        continue;

            // For a wire, skip the first pin in modes 2 and 3.

            if (isWireMode() && (segmentIndex == 2 || segmentIndex == 3))
                if (i == 0)
                    continue;

            // Draw the pin itself.

            Component pin = basePins[i];

            // basePins are used, not pins, because the view's setRotation already turns the whole
            // canvas.
            float x1 = pin.start.gridX;
            float x2 = pin.end.gridX;

            float y1 = pin.start.gridY;
            float y2 = pin.end.gridY;

            if (flipped)
            {
                x1 = -x1;
                x2 = -x2;
            }

            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(6);
            strokePaint.setColor(AppState.pinColor);
            // The dot sits on the pin's start point, the same point the junction map is keyed by.
            c.drawCircle(x1, y1, AppState.pinRadius, strokePaint);

            // Draw the connection number over
            // the end of the pin.

            if (main.showPins != null)
            {
                if (main.showPins.toString().equals("yes"))
                {
                    String s = String.format(Locale.ROOT, "%d", i + 1); // 1-based

                    strokePaint.setColor(AppState.pinNumberColor);
                    strokePaint.setStyle(Paint.Style.FILL);
                    strokePaint.setTextAlign(Paint.Align.CENTER);
                    strokePaint.setTextSize(40);
                    strokePaint.setAntiAlias(true);
                    strokePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    Rect r = new Rect();
                    strokePaint.getTextBounds(s, 0, s.length(), r);

                    // Counter the element's rotation so
                    // the number stays upright.

                    c.save();
                    c.rotate(-rotation, x2, y2);
                    c.drawText(s, x2, y2 + (r.height() / 2.0f), strokePaint);
                    c.restore();
                }
            }
        }
        c.restore();
    }

    /**
     * Builds pins and basePins, both unrotated, from the wire geometry or from the Main symbol's
     * pin list, then refreshes the absolute positions. Registered pins must leave their junctions
     * first, since the arrays are replaced, and a rotated or flipped element needs rotatePosts
     * afterwards.
     */
    public void createPins()
    {
        Pin pin = null;
        ArrayList<Pin> pinCollection = new ArrayList<Pin>();

        if (isWireMode())
        {
            // Create the start and end
            // pins for a wire.

            pin = new Pin();
            Pin secondPin = new Pin();

            // Calculate the start pin.

            if (wirePoints[0] == wirePoints[2]) // Vertical line
            {
                // delta is the sign of the first point's y minus the second's, or 1 for a
                // zero-length segment. For example, y 0 to 100 gives -1.
                int delta = 1;
                if (wirePoints[1] != wirePoints[3])
                {
                    delta = Math.abs(wirePoints[1] - wirePoints[3]);
                    delta /= (wirePoints[1] - wirePoints[3]);
                }
                pin.setCoordinates(wirePoints[0], wirePoints[1],
                        wirePoints[0] + (delta * 40), wirePoints[1] + (delta * 40),
                        false);
            }
            else // Horizontal line
            {
                // Same sign rule on x for a horizontal first segment. The last argument marks the
                // pin as horizontal.
                int delta = 1;
                if (wirePoints[0] != wirePoints[2])
                {
                    delta = Math.abs(wirePoints[0] - wirePoints[2]);
                    delta /= (wirePoints[0] - wirePoints[2]);
                }
                pin.setCoordinates(wirePoints[0], wirePoints[1],
                        wirePoints[0] + (delta * 40), wirePoints[1] + (delta * 40),
                        true);
            }

            // Calculate the end pin. The segment used
            // depends on the wire count.

            int offset = (wireCount == 1) ? 0 : (wireCount == 2) ? 2 : 4;

            // The end pin sits on the last point of the last segment: offset is 0, 2 or 4 for one,
            // two or three segments, and 4 for any other count. Here delta is the sign of end
            // minus start, the reverse of the start pin's rule.
            if (wirePoints[offset] == wirePoints[offset + 2]) // Vertical line
            {
                int delta = 1;
                if (wirePoints[offset + 3] != wirePoints[offset + 1])
                {
                    delta = Math.abs(wirePoints[offset + 3] - wirePoints[offset + 1]);
                    delta /= (wirePoints[offset + 3] - wirePoints[offset + 1]);
                }
                secondPin.setCoordinates(wirePoints[offset + 2], wirePoints[offset + 3],
                        wirePoints[offset + 2] + (delta * 40), wirePoints[offset + 3] + (delta * 40),
                        false);
            }
            else // Horizontal line
            {
                int delta = 1;
                if (wirePoints[offset + 2] != wirePoints[offset])
                {
                    delta = Math.abs(wirePoints[offset + 2] - wirePoints[offset]);
                    delta /= (wirePoints[offset + 2] - wirePoints[offset]);
                }
                secondPin.setCoordinates(wirePoints[offset + 2], wirePoints[offset + 3],
                        wirePoints[offset + 2] + (delta * 40), wirePoints[offset + 3] + (delta * 40),
                        true);
            }

            // Add both pins to the collection.

            pinCollection.add(0, secondPin);
            // With secondPin already at the front, this puts the wire start at index 0 and its end
            // at index 1.
            pinCollection.add(0, pin);
        }
        else // Else not wire mode...
        {
            // Take the pins from the symbol of the Main element.
            CircuitPart main = findElement("Main");
            if (main != null)
            {
                SymbolDef symbol = main.findSymbol();
                if (symbol != null)
                {
                    // Each symbol pin is inserted at the front, so the order reverses: the
                    // symbol's last pin becomes pins[0], which drawPins numbers 1.
                    for (Pin aPin : symbol.pins)
                        pinCollection.add(0, aPin);
                }
            }
        }

        // With no pins, the old arrays and pinCount are left as they were.
        if (pinCollection.size() == 0)
            return;

        // There is at least one pin in the pin collection.
        // Reserve known amount of space for pins.
        // Clear out any prior pins.

        pinCount = pinCollection.size();
        pins = null;
        basePins = null;
        // pins and basePins get separate Component objects with the same coordinates, so
        // changing one does not change the other.
        pins = new Component[pinCount];
        basePins = new Component[pinCount];
        pinPosX = new int[pinCount];
        pinPosY = new int[pinCount];

        int index = 0; // Hold current pin
        for (Pin pinDef : pinCollection)
        {
            // Create both components for the pin
            // and point them to this element.

            pin = pinDef;
            pins[index] = new Component();
            basePins[index] = new Component();

            // Each pin starts with node and terminal 0. holder, set below, lets junction code
            // reach the owning element from a pin, as onDrag does.
            pins[index].node = 0;
            basePins[index].node = 0;

            pins[index].terminal = 0;
            basePins[index].terminal = 0;

            pins[index].start.gridX = pin.x1;
            basePins[index].start.gridX = pin.x1;

            pins[index].start.gridY = pin.y1;
            basePins[index].start.gridY = pin.y1;

            pins[index].end.gridX = pin.x2;
            basePins[index].end.gridX = pin.x2;

            pins[index].end.gridY = pin.y2;
            basePins[index].end.gridY = pin.y2;

            pins[index].horizontal = pin.horizontal;
            basePins[index].horizontal = pin.horizontal;

            pins[index].holder = this;
            basePins[index].holder = this;

            index++;
        }

        // Pins are still unrotated here, so these positions hold for a rotated or flipped element
        // only after rotatePosts and another updatePointPositions.
        updatePointPositions();
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    public float getOffsetX()
    {
        return offsetX;
    }

    public float getOffsetY()
    {
        return offsetY;
    }

    public boolean hasRefdes()
    {
        return hasRefdes;
    }

    /**
     * The variant is the tap-cycling phase held in count, where 0 means none.
     */
    public int getVariant()
    {
        return count;
    }

    public float getPosX()
    {
        return posX;
    }

    public float getPosY()
    {
        return posY;
    }

    public String getCategory()
    {
        return category.toString();
    }

    public String getName()
    {
        return name.toString();
    }

    public String getType()
    {
        return type.toString();
    }

    public String getLabel()
    {
        return label.toString();
    }

    /**
     * The origin is the anchor offset in absolute grid units.
     */
    public int getOriginX()
    {
        return this.offset.gridX;
    }

    public int getOriginY()
    {
        return this.offset.gridY;
    }

    /**
     * Returns the live array, so callers share the pin objects stored in junctions.
     */
    public Component[] getStartPins()
    {
        return pins;
    }

    public int getPinCount()
    {
        return pinCount;
    }

    public int getRotation()
    {
        return rotation;
    }

    /**
     * Returns the live parts list.
     */
    public List<CircuitPart> getProperties()
    {
        return elements;
    }

    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY)
    {
        this.offsetY = offsetY;
    }

    public boolean isWireMode()
    {
        return isWire ? true : false;
    }

    /**
     * Styles and fills the WebView from the Background color, Font size and Text parts. It does
     * nothing for elements without a WebView.
     */
    public void configureWebView()
    {
        if (webView == null)
            return;

        webView.setPadding(0, 0, 0, 0);

        // Get the background color.

        int color = Color.WHITE;
        // Only strings that pass AppState.isColorString reach Color.parseColor, which throws
        // IllegalArgumentException on text it cannot parse. Anything else keeps white.
        CircuitPart cp = this.findByName("Background color");
        if (cp != null && cp.value != null)
            if (AppState.isColorString(cp.value.toString()))
                color = Color.parseColor(cp.value.toString());
        webView.setBackgroundColor(color);

        // Set other display properties.

        webView.setInitialScale(100);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Software rendering
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Get font size to display: the value scaled
        // by the power of ten of its unit.

        int size = 42;
        CircuitPart fontSizePart = findByName("Font size");
        if (fontSizePart != null && fontSizePart.value != null && fontSizePart.suffix != null)
        {
            // The value is scaled by 10^(3*unitOrder - 15). Example: a unit order of 5 gives a
            // factor of 1, so "12" becomes size 12. Without both value and suffix the size stays
            // 42.
            double scale = Math.pow(10, 3 * AppState.unitOrder(fontSizePart.suffix.toString()) - 15);
            double value = AppState.parseFloatSafe(fontSizePart.value.toString());
            size = (int) Math.round((scale * value));
        }

        WebSettings settings = webView.getSettings();
        // The same size serves proportional and fixed-width fonts.
        settings.setDefaultFontSize(size);
        settings.setDefaultFixedFontSize(size);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Network images are blocked, while other images still load automatically.
        settings.setBlockNetworkImage(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setSaveFormData(false);

        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        // Get the main text.

        String s = "Text";
        // With no Text part or value, the literal "Text" remains. The string is loaded as HTML
        // with no base URL.
        cp = this.findByName("Text");
        if (cp != null && cp.value != null)
            s = cp.value.toString();

        // Paint the text view and scroll to the upper left corner.

        webView.loadDataWithBaseURL(null, s, "text/html; charset=utf-8", "utf-8", null);
        webView.scrollTo(0, 0);
    }

    public boolean removePinsFromJunctions()
    {
        // **************************************************** //
        // For a pin's x-y grid coordinate, look up the
        // junction in which this pin exists and remove the
        // pin from the junction's list of items at that spot.
        // **************************************************** //

        GridPoint p = new GridPoint();
        Junction junction;

        // This must run while pinPosX and pinPosY still hold the positions the pins were
        // registered under, so callers run it before moving, rotating or flipping.
        for (int i = 0; i < pinCount; i++)
        {
            p.gridX = pinPosX[i];
            p.gridY = pinPosY[i];
            junction = AppState.circuitManager.pinViews.get(p);
            if (junction == null)
            {
                AppState.circuitManager.writeLog("Elem", "Pin is not in Glob.circuit's junction list" + " in removePinsFromJunctions()");
                // Stops at the first pin without a junction, so pins before it stay removed and
                // the rest stay registered.
                return false;
            }

            junction.items.remove(pins[i]);
            // count is kept in step with items by hand, and registerPins raises it only for new
            // entries.
            junction.count--;

            // If there is nothing else in a junction,
            // take it out of the circuit as well.

            if (junction.count == 0)
            {
                // An emptied junction leaves both the map and the layout.
                AppState.circuitManager.pinViews.remove(p);
                AppState.circuitManager.layout.removeView(junction.view);
                AppState.circuitManager.layout.invalidate();
                junction.view = null;
            }
        }
        return true;
    }

    /**
     * Invalidates the container that all element views live in, not the views themselves. The
     * parent is looked up once, so the view must be attached before the first call, which the
     * constructor ensures.
     */
    public final void invalidateLayout()
    {
        if (parentLayout == null)
        {
            if (getType().equals("Advanced text"))
                parentLayout = (RelativeLayout) layout.getParent();
            else
                parentLayout = (RelativeLayout) view.getParent();
        }
        parentLayout.invalidate();
    }

    /**
     * Fills row 0 of boundingBox and bounds with identical values in the order min x, min y,
     * max x, max y. For switches it also fills rows 1 and 2. Both arrays need three rows of four.
     */
    public void createBoundingAndSelectBox() {
        // Half a grid cell of padding around each wire segment.
        int halfGrid = AppState.gridPixels / 2;

        // Render box calculation
        int maxX = Integer.MIN_VALUE;
        // Starting from the extreme values lets the first primitive set all four limits.
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        // Calculate symbol bounds
        CircuitPart cv = findElement("Main");
        if (cv != null) {
            SymbolDef symbol = cv.findSymbol();
            if (symbol != null) {
                for (DrawObject symbolPart : symbol.symbols) {
                    switch (symbolPart.type.ordinal()) {
                        case 0:
                            // Two points of the part
                            maxX = (int) Math.max(symbolPart.bounds[0], maxX);
                            maxY = (int) Math.max(symbolPart.bounds[1], maxY);
                            minX = (int) Math.min(symbolPart.bounds[0], minX);
                            minY = (int) Math.min(symbolPart.bounds[1], minY);

                            maxX = (int) Math.max(symbolPart.bounds[2], maxX);
                            maxY = (int) Math.max(symbolPart.bounds[3], maxY);
                            minX = (int) Math.min(symbolPart.bounds[2], minX);
                            minY = (int) Math.min(symbolPart.bounds[3], minY);
                            break;

                        case 1:
                            // Switch: clear the extra boxes and span the first segment
                            boundingBox[1][0] = boundingBox[1][1] = boundingBox[1][2] = boundingBox[1][3] = 0;
                            boundingBox[2][0] = boundingBox[2][1] = boundingBox[2][2] = boundingBox[2][3] = 0;
                            bounds[1][0] = bounds[1][1] = bounds[1][2] = bounds[1][3] = 0;
                            bounds[2][0] = bounds[2][1] = bounds[2][2] = bounds[2][3] = 0;

                            // This assigns rather than merges, so bounds from earlier parts are
                            // replaced by the first segment. Each segment is widened by half a
                            // grid cell on all sides. With gridSize 20 and wirePoints {0,0,40,0},
                            // the box is -10,-10 to 50,10.
                            minX = Math.min(wirePoints[0], wirePoints[2]) - halfGrid;
                            minY = Math.min(wirePoints[1], wirePoints[3]) - halfGrid;
                            maxX = Math.max(wirePoints[0], wirePoints[2]) + halfGrid;
                            maxY = Math.max(wirePoints[1], wirePoints[3]) + halfGrid;

                            // wirePoints needs at least 6 values when wireCount is 2, and 8 when
                            // it is 3. Any other count keeps rows 1 and 2 zeroed.
                            if (wireCount == 2 || wireCount == 3) {
                                int segment2Left = Math.min(wirePoints[2], wirePoints[4]) - halfGrid;
                                int segment2Top = Math.min(wirePoints[3], wirePoints[5]) - halfGrid;
                                int segment2Right = Math.max(wirePoints[2], wirePoints[4]) + halfGrid;
                                int segment2Bottom = Math.max(wirePoints[3], wirePoints[5]) + halfGrid;

                                // store the extents of the second segment
                                boundingBox[1][0] = segment2Left;
                                boundingBox[1][1] = segment2Top;
                                boundingBox[1][2] = segment2Right;
                                boundingBox[1][3] = segment2Bottom;
                                bounds[1][0] = segment2Left;
                                bounds[1][1] = segment2Top;
                                bounds[1][2] = segment2Right;
                                bounds[1][3] = segment2Bottom;
                            }
                            if (wireCount == 3) {
                                int segment3Left = Math.min(wirePoints[4], wirePoints[6]) - halfGrid;
                                int segment3Top = Math.min(wirePoints[5], wirePoints[7]) - halfGrid;
                                int segment3Right = Math.max(wirePoints[4], wirePoints[6]) + halfGrid;
                                int segment3Bottom = Math.max(wirePoints[5], wirePoints[7]) + halfGrid;

                                // store the extents of the third segment
                                boundingBox[2][0] = segment3Left;
                                boundingBox[2][1] = segment3Top;
                                boundingBox[2][2] = segment3Right;
                                boundingBox[2][3] = segment3Bottom;
                                bounds[2][0] = segment3Left;
                                bounds[2][1] = segment3Top;
                                bounds[2][2] = segment3Right;
                                bounds[2][3] = segment3Bottom;
                            }
                            break;

                        case 2:
                            // Two opposite corners
                            maxX = (int) Math.max(Math.max(symbolPart.parameters[0], symbolPart.parameters[2]), maxX);
                            maxY = (int) Math.max(Math.max(symbolPart.parameters[1], symbolPart.parameters[3]), maxY);
                            minX = (int) Math.min(Math.min(symbolPart.parameters[0], symbolPart.parameters[2]), minX);
                            minY = (int) Math.min(Math.min(symbolPart.parameters[1], symbolPart.parameters[3]), minY);
                            break;

                        case 3:
                            // Center and radius
                            maxX = (int) Math.max(symbolPart.circle[0] + symbolPart.circle[2], maxX);
                            maxY = (int) Math.max(symbolPart.circle[1] + symbolPart.circle[2], maxY);
                            minX = (int) Math.min(symbolPart.circle[0] - symbolPart.circle[2], minX);
                            minY = (int) Math.min(symbolPart.circle[1] - symbolPart.circle[2], minY);
                            break;

                        case 4:
                            // Text-box primitive: the box is the Textbox part's width and height
                            // centred on the origin, plus 10 on each side. A width of 100 and
                            // height of 40 give x -60..60 and y -30..30. The Textbox part must
                            // exist.
                            CircuitPart c = findByName("Textbox");
                            maxX = (int) Math.max(c.width / 2.0F + 10.0F, maxX);
                            maxY = (int) Math.max(c.height / 2.0F + 10.0F, maxY);
                            minX = (int) Math.min(-c.width / 2.0F - 10.0F, minX);
                            minY = (int) Math.min(-c.height / 2.0F - 10.0F, minY);
                            break;

                        case 5:
                            break;

                        case 6:

                            // "Advanced text" takes its size and centre from the Width, Height,
                            // Shift in x and Shift in y parts, each scaled by its unit order.
                            // Example with factors of 1: width 200, height 100 and shift (10, 0)
                            // give x -90..110 and y -50..50. If any part or field is absent, the
                            // box keeps what earlier primitives gave.
                            if (getType().equals("Advanced text")) {
                                CircuitPart widthPart = findByName("Width");
                                CircuitPart heightPart = findByName("Height");
                                CircuitPart shiftXPart = findByName("Shift in x");
                                CircuitPart shiftYPart = findByName("Shift in y");

                                if (widthPart != null && widthPart.value != null && widthPart.suffix != null && heightPart != null && heightPart.value != null && heightPart.suffix != null &&
                                        shiftXPart != null && shiftXPart.value != null && shiftXPart.suffix != null && shiftYPart != null && shiftYPart.value != null && shiftYPart.suffix != null) {

                                    double scale = Math.pow(10, 3 * AppState.unitOrder(widthPart.suffix.toString()) - 15);
                                    double width = (scale * AppState.parseFloatSafe(widthPart.value.toString())) / 2;

                                    scale = Math.pow(10, 3 * AppState.unitOrder(heightPart.suffix.toString()) - 15);
                                    double height = (scale * AppState.parseFloatSafe(heightPart.value.toString())) / 2;

                                    scale = Math.pow(10, 3 * AppState.unitOrder(shiftXPart.suffix.toString()) - 15);
                                    double shiftX = (scale * AppState.parseFloatSafe(shiftXPart.value.toString()));

                                    scale = Math.pow(10, 3 * AppState.unitOrder(shiftYPart.suffix.toString()) - 15);
                                    double shiftY = (scale * AppState.parseFloatSafe(shiftYPart.value.toString()));

                                    minX = Math.min((int) (shiftX - Math.round(width)), minX);
                                    minY = Math.min((int) (shiftY - Math.round(height)), minY);

                                    maxX = Math.max((int) (shiftX + Math.round(width)), maxX);
                                    maxY = Math.max((int) (shiftY + Math.round(height)), maxY);
                                }

                            } else {
                                // A Picture's box is its bitmap centred on the shift. The 100 x
                                // 100 placeholder with no shift gives -50..50 on both axes.
                                if (getType().equals("Picture")) {
                                    double shiftX = 0;
                                    double shiftY = 0;
                                    CircuitPart shiftXPart = findByName("Shift in x");
                                    CircuitPart shiftYPart = findByName("Shift in y");

                                    if (shiftXPart != null && shiftXPart.value != null && shiftXPart.suffix != null && shiftYPart != null && shiftYPart.value != null && shiftYPart.suffix != null) {
                                        double scale = Math.pow(10, 3 * AppState.unitOrder(shiftXPart.suffix.toString()) - 15);
                                        shiftX = (scale * AppState.parseFloatSafe(shiftXPart.value.toString()));

                                        scale = Math.pow(10, 3 * AppState.unitOrder(shiftYPart.suffix.toString()) - 15);
                                        shiftY = (scale * AppState.parseFloatSafe(shiftYPart.value.toString()));
                                    }

                                    minX = Math.min((int) (shiftX - Math.round(bitmap.getWidth() / 2.0)), minX);
                                    minY = Math.min((int) (shiftY - Math.round(bitmap.getHeight() / 2.0)), minY);

                                    maxX = Math.max((int) (shiftX + Math.round(bitmap.getWidth() / 2.0)), maxX);
                                    maxY = Math.max((int) (shiftY + Math.round(bitmap.getHeight() / 2.0)), maxY);

                                } else {
                                    // Other picture symbols centre the bitmap on the origin with
                                    // integer halves, so a bitmap 101 wide spans -50..50.
                                    minX = Math.min(-bitmap.getWidth() / 2, minX);
                                    minY = Math.min(-bitmap.getHeight() / 2, minY);

                                    maxX = Math.max(bitmap.getWidth() / 2, maxX);
                                    maxY = Math.max(bitmap.getHeight() / 2, maxY);
                                }
                            }

                            // Custom components are at least 100 x 100 in size
                            if (getType().startsWith("Custom")) {
                                minX = Math.min(minX, -50);
                                minY = Math.min(minY, -50);
                                maxX = Math.max(maxX, 50);
                                maxY = Math.max(maxY, 50);
                            }
                            break;

                        default:
                            AppState.circuitManager.writeLog("Elem", "Warning: unknown constant object in createBoundingAndSelectBox()");
                    }

                }
            }
            else {
                // No symbol in component, use placeholders
                minX = Integer.MAX_VALUE;
                minY = Integer.MAX_VALUE;

                maxX = Integer.MIN_VALUE;
                maxY = Integer.MIN_VALUE;
            }
        } else {
            // No graphics, use placeholders
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;

            maxX = Integer.MIN_VALUE;
            maxY = Integer.MIN_VALUE;
        }

        // Apply bounds considering any special cases
        int left;
        int right;
        int top;
        int bottom;

        // The computed limits are used only in the Logic gates category or for Picture. Every
        // other type gets a fixed -50..50 square, and a Switched source among logic gates gets its
        // own fixed box.
        if (activity.currentCategory != null && activity.currentCategory.equals("Logic gates")) {
            if (getType().equals("Switched source")) {
                // Special case
                left = -150;
                right = 0;
                top = -70;
                bottom = 70;
            } else {
                left = minX;
                right = maxX;
                top = minY;
                bottom = maxY;
            }
        } else {
            if (!getType().equals("Picture")) {
                // Other elements have a standard glyph size
                left = -50;
                right = 50;
                top = -50;
                bottom = 50;
            } else {
                left = minX;
                right = maxX;
                top = minY;
                bottom = maxY;
            }
        }

        // Store the bounds
        boundingBox[0][0] = left;
        boundingBox[0][1] = top;
        boundingBox[0][2] = right;
        boundingBox[0][3] = bottom;

        // Store the select box
        bounds[0][0] = left;
        // bounds gets the same local values. updateBounds, which updateLabelsAndBounds calls after
        // this, turns them into absolute rotated values.
        bounds[0][1] = top;
        bounds[0][2] = right;
        bounds[0][3] = bottom;
    }

    /**
     * Moves the dragged elements during a drag, together with the wires connected to them.
     */
    public static boolean onDrag(final CircuitElement touched) {
        // Drags are handled only while the page is idle or a drag has begun, and other page modes
        // ignore moves. Always returns true.
        if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE && AppState.circuitManager.mode != CircuitManager.PageState.PAGE_DRAG_START) return true;

        // grabPoint becomes the cursor snapped to the nearest grid point. Example with gridPixels
        // 20: a cursor move of 11 from previousCursor passes the test below and a move of 10 does
        // not, and the element moves only if the snapped point also changed.
        touched.snapToGrid(touched.grabPoint);

        // offset of current drag snap point from layout top corner
        GridPoint offset = AppState.subtractPoints(touched.grabPoint, touched.previousGrabPoint);

        // difference from current snap point to previous one
        GridPoint diff = AppState.subtractPoints(touched.cursor, touched.previousCursor);

        // only if we have at least moved to another snap point
        if (Math.abs(diff.gridX) > AppState.gridPixels / 2 || Math.abs(diff.gridY) > AppState.gridPixels / 2)
        {
            // and only if the layout has moved
            if (offset.gridX != 0 || offset.gridY != 0)
            {
                // The first accepted step starts the drag. The mode changes once, connected wires
                // are gathered, and the dragged pins leave the junction map so they are not found
                // at their old places.
                if ( AppState.circuitManager.mode == CircuitManager.PageState.PAGE_IDLE ) {
                    AppState.circuitManager.mode = CircuitManager.PageState.PAGE_DRAG_START;

                    // With resetOnDrag set, the activity's resetSimulation runs once when a drag
                    // begins.
                    if (AppState.resetOnDrag) touched.activity.resetSimulation();

                    // collect the wires connected to the pins of the dragged elements
                    CircuitManager circuit = AppState.circuitManager;
                    GridPoint pinPoint = new GridPoint();
                    // circuit.elements is reused as the list of wires dragged along. It is cleared
                    // here and again by dropFloatingElements at the end.
                    circuit.elements.clear();
                    for (CircuitElement element : circuit.draggedElements) {
                        for (int i = 0; i < element.pinCount; i++) {
                            pinPoint.gridX = element.getPinX(i);
                            pinPoint.gridY = element.getPinPosY(i);
                            Junction junction = circuit.pinViews.get(pinPoint);
                            if (junction != null) {
                                for (Component pin : junction.items) {
                                    // Only wires that are not dragged themselves are collected,
                                    // each at most once. Dragged wires move whole instead of being
                                    // rerouted.
                                    if (pin.holder.isWireMode() && !circuit.draggedElements.contains(pin.holder) && !circuit.elements.contains(pin.holder)) {
                                        circuit.elements.add(0, pin.holder);
                                        int x0 = pin.holder.getPinX(0);
                                        int y0 = pin.holder.getPinPosY(0);
                                        int x1 = pin.holder.getPinX(1);
                                        int y1 = pin.holder.getPinPosY(1);

                                        // the end on the dragged pin moves, the other one stays
                                        if (x0 == pinPoint.gridX && y0 == pinPoint.gridY) {
                                            pin.holder.draggedEnd.gridX = x0;
                                            pin.holder.draggedEnd.gridY = y0;
                                            pin.holder.fixedEnd.gridX = x1;
                                            pin.holder.fixedEnd.gridY = y1;
                                            continue;
                                        }
                                        // Otherwise pin 1 is the end at the dragged pin, and pin 0
                                        // stays.
                                        pin.holder.draggedEnd.gridX = x1;
                                        pin.holder.draggedEnd.gridY = y1;
                                        pin.holder.fixedEnd.gridX = x0;
                                        pin.holder.fixedEnd.gridY = y0;
                                    }
                                }
                            }
                        }
                    }

                    // Dragged elements' pins stay out of their junctions for the whole drag, and
                    // dropFloatingElements registers them again.
                    for (CircuitElement dragged : AppState.circuitManager.draggedElements)
                        dragged.removePinsFromJunctions();
                }

                // refuse the move if any dragged element would leave the grid
                final GridPoint topLeft = new GridPoint();
                final GridPoint bottomRight = new GridPoint();
                final GridPoint newPoint = new GridPoint();
                final int limit = AppState.gridLimit;
                boolean fail = false;

                // A step that would put any corner of any dragged element's bounds below 0 or
                // above gridLimit is refused for all of them. The previous points then stay, so
                // the next move is measured from the last accepted step.
                for (CircuitElement dragged : AppState.circuitManager.draggedElements ) {
                    dragged.getBounds(topLeft,bottomRight);

                    int x1 = topLeft.gridX + offset.gridX;
                    int y1 = topLeft.gridY + offset.gridY;
                    int x2 = bottomRight.gridX + offset.gridX;
                    int y2 = bottomRight.gridY + offset.gridY;

                    if ( x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0 || x1 > limit || y1 > limit || x2 > limit || y2 > limit )
                    {
                        fail = true;
                    }
                }

                // actually move the elements if the check is passed
                if ( !fail )
                {
                    // update previous drag point
                    touched.previousCursor.gridX = touched.cursor.gridX;
                    touched.previousCursor.gridY = touched.cursor.gridY;
                    touched.previousGrabPoint.gridX = touched.grabPoint.gridX;
                    touched.previousGrabPoint.gridY = touched.grabPoint.gridY;

                    // drag the actual components
                    for (CircuitElement dragged : AppState.circuitManager.draggedElements) {
                        // Each dragged element shifts by the same step from its own offset.
                        // setPosition updates its pins, bounds and label edges.
                        newPoint.gridX = offset.gridX + dragged.offset.gridX;
                        newPoint.gridY = offset.gridY + dragged.offset.gridY;
                        dragged.setPosition(newPoint);
                    }

                    // move the loose ends of the connected wires along and reroute them
                    CircuitManager manager = AppState.circuitManager;
                    GridPoint start = new GridPoint();
                    GridPoint corner1 = new GridPoint();
                    GridPoint corner2 = new GridPoint();
                    GridPoint end = new GridPoint();
                    for (CircuitElement wire : manager.elements) {
                        wire.removePinsFromJunctions();
                        manager.circuitElements.remove(wire);
                    }
                    // Every connected wire is taken out of the junctions and circuitElements
                    // before any is rerouted. Each one is then added back to circuitElements and
                    // the junctions after its reroute.
                    for (CircuitElement wire : manager.elements) {
                        int dx = Math.round(wire.fixedEnd.gridX - wire.offset.gridX);
                        int dy = Math.round(wire.fixedEnd.gridY - wire.offset.gridY);
                        // When the wire's offset equals fixedEnd, the route runs from the fixed end
                        // to the moved end. Otherwise it runs the other way. Either way draggedEnd
                        // is shifted by the step offset.
                        if (dx == 0 && dy == 0) {
                            start.gridX = wire.fixedEnd.gridX;
                            start.gridY = wire.fixedEnd.gridY;
                            // Offset is the movement since the last accepted step, because
                            // previousGrabPoint is reset to grabPoint further up. Adding it on each
                            // step keeps draggedEnd on the dragged pin.
                            end.gridX = wire.draggedEnd.gridX + offset.gridX;
                            end.gridY = wire.draggedEnd.gridY + offset.gridY;
                            wire.draggedEnd.gridX = end.gridX;
                            wire.draggedEnd.gridY = end.gridY;
                        } else {
                            end.gridX = wire.fixedEnd.gridX;
                            end.gridY = wire.fixedEnd.gridY;
                            start.gridX = wire.draggedEnd.gridX + offset.gridX;
                            start.gridY = wire.draggedEnd.gridY + offset.gridY;
                            wire.draggedEnd.gridX = start.gridX;
                            wire.draggedEnd.gridY = start.gridY;
                        }
                        // routeWire's return value is passed in as the segment count, and the four
                        // points become wirePoints relative to start.
                        wire.setWirePointsFromRouting(manager.routeWire(start, corner1, corner2, end), start, corner1, corner2, end);
                        // The wire's transform is reset before labels and boxes are rebuilt, so
                        // label edges are computed at the origin. setPosition then shifts them,
                        // with pins and bounds, by the full start point.
                        wire.offset.gridX = 0;
                        wire.offset.gridY = 0;
                        wire.rotation = 0;
                        wire.flipped = false;
                        wire.createPins();
                        wire.updateLabelsAndBounds(null, false, false, false);
                        // setPosition must come before registerPins, which keys junctions by the
                        // positions it computes.
                        wire.setPosition(start);
                        wire.addToCircuit();
                        wire.registerPins();
                        AppState.dumpCircuitState("moveDraggedWires");
                    }

                    AppState.circuitManager.bringOverlaysToFront();
                }
            }
        }

        return true;
    }

    /**
     * An index past the end is logged and replaced by 0, so the caller gets pin 0's y.
     */
    public int getPinPosY(int i) {
        if (i > pinPosY.length-1) {
            i = 0;
            AppState.circuitManager.writeLog("Elem", "Index of pinPosY array is out of the range in getPinPosY()");
        }

        return pinPosY[i];
    }

    public void setPosY(float value) {
        posY = value;
    }

    public void setHasChanges(boolean selected) {
        // The flag is kept in hasChanges, so the next draw re-reads the glow states.
        hasChanges = selected;
    }

    /**
     * Matches parts by kind, not by name, and returns the first match. While count is above zero,
     * "Main" is looked up by name instead, so count 2 gives "switched-2". If that part does not
     * exist, the result is null even when a Main kind exists.
     */
    public CircuitPart findElement(String what) {
        // Special case: search for rendered switch instead of "main"
        if (count > 0 && what != null && what.equals("Main")) {
            return findByName(String.format(Locale.ROOT, "switched-%d", count));
        }

        // Standard case: find text as is
        for (CircuitPart cv : elements) {
            if (cv.kind != null && cv.kind.toString().equals(what)) return cv;
        }

        return null;
    }

    /**
     * Adds without checking for an existing entry. onDrag removes each rerouted wire from
     * circuitElements before it is added back.
     */
    public void addToCircuit() {
        AppState.circuitManager.circuitElements.add(this);
    }

    /**
     * Ends a press on release. Without a started drag it only deselects an element pressed while
     * already selected. After a drag it deletes zero-length wires, re-registers the dragged pins,
     * checks crossings and returns the page to idle.
     */
    public static boolean dropFloatingElements(CircuitElement component) {
        AppState.dumpCircuitState("Floating elements drop - start");

        if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_DRAG_START) {
            if (component.dragging) {
                // A press on an element that was already selected, released without a drag,
                // deselects it.
                component.setActive(false, false);
                component.dragging = false;

                AppState.circuitManager.updateSelectionMode();

                if (AppState.modeName.equals("Normal")) {
                    AppState.circuitManager.ensureActivity();
                }

                AppState.circuitManager.verifyActivity();
            }
        } else {
            // copy the list so it is not modified during iteration
            ArrayList<CircuitElement> connectedWires = new ArrayList<>(AppState.circuitManager.elements);

            // drop the wires whose ends did not move apart
            for (CircuitElement wire : connectedWires) {
                // A wire whose moving end came back onto its fixed end has zero length, so it is
                // deleted from the drag list and the circuit.
                if (wire.fixedEnd.gridX == wire.draggedEnd.gridX &&
                        wire.fixedEnd.gridY == wire.draggedEnd.gridY) {
                    AppState.circuitManager.elements.remove(AppState.circuitManager.elements.indexOf(wire));
                    AppState.circuitManager.removeElement(wire);
                }
            }

            // empty list of copies
            connectedWires.clear();

            // copy the list so it is not modified during iteration
            ArrayList<CircuitElement> draggedElements = new ArrayList<>(AppState.circuitManager.draggedElements);

            for (CircuitElement dragged : draggedElements) {
                // Pins removed at drag start go back into the junction map at their new positions.
                dragged.registerPins();
                AppState.circuitManager.findCrossings(dragged);
            }

            draggedElements.clear();

            for (CircuitElement wire : AppState.circuitManager.elements)
            {
                AppState.circuitManager.findCrossings(wire);
            }

            // reset the drag state
            AppState.circuitManager.elements.clear();
            AppState.circuitManager.draggedElements.clear();
            AppState.circuitManager.bringOverlaysToFront();
            // handleClick ignores presses until the page is back to idle here.
            AppState.circuitManager.mode = CircuitManager.PageState.PAGE_IDLE;
            AppState.circuitManager.advanceSlot();

            AppState.circuitManager.updateSelectionMode();

            if (AppState.modeName.equals("Normal")) {
                AppState.circuitManager.ensureActivity();
            }

            AppState.circuitManager.verifyActivity();

            AppState.dumpCircuitState("Floating elements drop - end");
        }

        return true;
    }


    /**
     * Returns, through its arguments, the box around the edges of all filled parts, leaving out
     * the hidden meter pins. With no such part, topLeft stays at MAX_VALUE and bottomRight at
     * MIN_VALUE.
     */
    public void computeBounds(GridPoint topLeft, GridPoint bottomRight) {
        GridPoint tempTopLeft = new GridPoint();
        GridPoint tempBottomRight = new GridPoint();
        topLeft.gridX = Integer.MAX_VALUE;
        topLeft.gridY = Integer.MAX_VALUE;
        bottomRight.gridX = Integer.MIN_VALUE;
        bottomRight.gridY = Integer.MIN_VALUE;

        // cycle through all the parts
        for (CircuitPart p : elements ) {
            // only filled parts are counted, except for these meter pins
            if (p.isFilled() && !(
                    type.toString().equals("Ohmmeter") &&
                        ( p.name.toString().equals("pin-1-ohmmeter-I") || p.name.toString().equals("pin-1-2-ohmmeter-Vdiff") )
                    || type.toString().equals("Voltmeter") && p.name.toString().equals("pin-1-2-voltmeter-Vdiff")
                    || type.toString().equals("Ammeter") && p.name.toString().equals("pin-1-ammeter-I")
            )) {
                p.fillEdges(tempTopLeft, tempBottomRight);

                // update bounds when needed
                if (tempTopLeft.gridX < topLeft.gridX) {
                    topLeft.gridX = tempTopLeft.gridX;
                }
                if (tempTopLeft.gridY < topLeft.gridY) {
                    topLeft.gridY = tempTopLeft.gridY;
                }
                if (tempBottomRight.gridX > bottomRight.gridX) {
                    bottomRight.gridX = tempBottomRight.gridX;
                }
                if (tempBottomRight.gridY > bottomRight.gridY) {
                    bottomRight.gridY = tempBottomRight.gridY;
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // GEOMETRY HELPERS
    // ════════════════════════════════════════════════════════════════════════

    public int findSegmentHit(GridPoint point) {
        // Hit codes: 0 none, 1/3/5 strictly inside the first/second/third segment, 2/4 on the
        // first/second inner corner. The strict comparisons exclude segment ends, so the wire's
        // start and end points never count. wireCount 2 reads six entries of coords, wireCount
        // 3 reads eight.
        if (!isWireMode()) return 0;
        // Example: points (0, 0) and (0, 100) with one segment: (0, 50) gives 1, while (0, 0) and
        // (0, 100) give 0.
        int[] coords = absWirePoints;
        // Vertical wire
        if (coords[0] == coords[2] && point.gridX == coords[0]) {
            if (point.gridY > coords[1] && point.gridY < coords[3]) return 1;
            if (point.gridY < coords[1] && point.gridY > coords[3]) return 1;
        }
        // Horizontal wire
        if (coords[1] == coords[3] && point.gridY == coords[1]) {
            if (point.gridX > coords[0] && point.gridX < coords[2]) return 1;
            if (point.gridX < coords[0] && point.gridX > coords[2]) return 1;
        }
        if (wireCount == 2 || wireCount == 3) {
            // Corner point
            if (point.gridX == coords[2] && point.gridY == coords[3]) return 2;
            // Vertical wire
            if (coords[2] == coords[4] && point.gridX == coords[2]) {
                if (point.gridY > coords[3] && point.gridY < coords[5]) return 3;
                if (point.gridY < coords[3] && point.gridY > coords[5]) return 3;
            }
            // Horizontal wire
            if (coords[3] == coords[5] && point.gridY == coords[3]) {
                if (point.gridX > coords[2] && point.gridX < coords[4]) return 3;
                if (point.gridX < coords[2] && point.gridX > coords[4]) return 3;
            }
        }
        if (wireCount == 3) {
            // Corner point
            if (point.gridX == coords[4] && point.gridY == coords[5]) return 4;
            // Vertical wire
            if (coords[4] == coords[6] && point.gridX == coords[4]) {
                if (point.gridY > coords[5] && point.gridY < coords[7]) return 5;
                if (point.gridY < coords[5] && point.gridY > coords[7]) return 5;
            }
            // Horizontal wire
            if (coords[5] == coords[7] && point.gridY == coords[5]) {
                if (point.gridX > coords[4] && point.gridX < coords[6]) return 5;
                if (point.gridX < coords[4] && point.gridX > coords[6]) return 5;
            }
        }
        return 0;
    }

    // ════════════════════════════════════════════════════════════════════════
    // MOVEMENT METHODS
    // ════════════════════════════════════════════════════════════════════════

    public void setPosition(GridPoint p) {
        // Shifts the edges of filled parts along with the anchor, then moves the anchor
        GridPoint p1 = new GridPoint();
        GridPoint p2 = new GridPoint();
        // A negative coordinate is logged and ignored, so nothing moves.
        if (p.gridX < 0 || p.gridY < 0) { AppState.circuitManager.writeLog("Elem", "Wrong position in setPosition()"); return; }

        // Update any filled shapes
        for (CircuitPart part : elements) {
            // Edges move by the new point minus the old offset, so this loop must run before
            // offset changes. Example: offset (100, 100), new point (120, 100) and edges (80, 90,
            // 140, 110) give (100, 90, 160, 110).
            if (part.isFilled()) {
                part.fillEdges(p1, p2);  // current edge points of the part
                p1.gridX = p.gridX - offset.gridX + p1.gridX;
                p1.gridY = p.gridY - offset.gridY + p1.gridY;
                p2.gridX = p2.gridX + (p).gridX - offset.gridX;
                p2.gridY = p2.gridY + (p).gridY - offset.gridY;
                part.edges[0] = p1.gridX;
                part.edges[1] = p1.gridY;
                part.edges[2] = p2.gridX;
                part.edges[3] = p2.gridY;
            }
        }

        // Move the anchor point
        offset.gridX = p.gridX;
        offset.gridY = p.gridY;

        // Pins, bounds and wire points all derive from offset, so they are refreshed after it
        // changes.
        updatePointPositions();
        updateBounds();

        if (isWireMode()) {
            updateOffsetPoints();
        }
        invalidateLayout();
        AppState.dumpCircuitState("Set position");
    }

    // ════════════════════════════════════════════════════════════════════════
    // DRAWING UTILITIES
    // ════════════════════════════════════════════════════════════════════════


    public void drawChevron(Canvas canvas, Paint paint, float x, float y,
                     float dx, float dy, float size, boolean flip, boolean horz) {
        // A ">" shape
        float ox, oy;
        // Without flip, the point of the shape is (x, y) and both arms end beside (dx, dy). flip
        // swaps the ends, so the point is at (dx, dy).
        if (flip) { ox = dx; oy = dy; dx = x; dy = y; }
        else { ox = x; oy = y; }
        // Without horz, the arm ends spread by size/2 in y; with horz they spread in x, which
        // drawDots passes for vertical runs. Sizes of 0.1 or less draw nothing.
        if (!horz && size > 0.1) {
            canvas.drawLine(dx, dy - size/2, ox, oy, paint);
            canvas.drawLine(ox, oy, dx, dy + size/2, paint);
        } else if (size > 0.1) {
            canvas.drawLine(dx - size/2, dy, ox, oy, paint);
            canvas.drawLine(ox, oy, dx + size/2, dy, paint);
        }
    }

    public void drawFilledArrow(Canvas canvas, Paint fillPaint, float xTail, float yTail,
                         float xTip, float yTip, float headSize, boolean flip, boolean horz) {
        // Fills a triangle with its point at the tail argument and its base, headSize wide,
        // centred on the tip argument. flip swaps the two points, and the paint is left in STROKE
        // style afterwards.
        float tail_x, tail_y, tip_x, tip_y;

        if (!flip) {
            tip_x = xTip; tip_y = yTip;
            tail_x = xTail; tail_y = yTail;
        } else {
            tip_x = xTail; tip_y = yTail;
            tail_x = xTip; tail_y = yTip;
        }
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!horz && headSize > 0.1) {
            path.moveTo(tip_x, tip_y - headSize / 2);
            path.lineTo(tail_x, tail_y);
            path.lineTo(tip_x, tip_y + headSize / 2);
            path.lineTo(tip_x, tip_y - headSize / 2);
            path.close();
            canvas.drawPath(path, fillPaint);
            path.reset();
        } else if (headSize > 0.1) {
            path.moveTo(tip_x - headSize / 2, tip_y);
            path.lineTo(tail_x, tail_y);
            path.lineTo(tip_x + headSize / 2, tip_y);
            path.lineTo(tip_x - headSize / 2, tip_y);
            path.close();
            canvas.drawPath(path, fillPaint);
            path.reset();
        }
        fillPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Maps a local point to absolute grid units using the element's own flip and rotation, then
     * adds offset. Example: rotation 90 and offset (100, 100) turn (10, 0) into (100, 110). An
     * unsupported angle is logged and left unrotated.
     */
    public GridPoint rotatePoint(GridPoint p) {
        int angle = rotation;
        boolean flip = flipped;
        GridPoint res = new GridPoint();
        float x = p.gridX;
        float y = p.gridY;

        x = flip ? -x : x;
        double ca = 1, sa = 0, sh = 0, ch = 1;
        switch (angle) {
            case 0:
                // No rotation
                break;
            case 90:
                ca = 0; sa = 1; sh = 1; ch = 0;
                break;
            case 180:
                ca = -1; sa = 0; sh = 0; ch = -1;
                break;
            case 270:
                ca = 0; sa = -1; sh = -1; ch = 0;
                break;
            default:
                AppState.circuitManager.writeLog("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");
                sa = sh = 0;
                break;
        }


        res.gridX = (int) (ca * (x+0) - sa * (y+0) + 0);
        res.gridY = (int) (sh * (x-0) + ch * (y-0) + 0);
        res.gridX = Math.round((offset.gridX + res.gridX));
        res.gridY = Math.round((offset.gridY + res.gridY));
        return res;
    }

    public void drawBlockArrow(Canvas canvas, Paint paint, float xTail, float yTail,
                         float xTip, float yTip, float headSize, boolean flip, boolean horz) {
        // flip has the opposite sense here from drawFilledArrow: without flip, the tail and tip
        // arguments are swapped.
        float tail_x, tail_y, tip_x, tip_y;

        if (!flip) {
            tip_x = xTail; tip_y = yTail;
            tail_x = xTip; tail_y = yTip;
        } else {
            tip_x = xTip; tip_y = yTip;
            tail_x = xTail; tail_y = yTail;
        }

        // Draws a filled bar headSize wide from tail to tip. Then it draws an opaque white
        // chevron over it, from the bar's tail corners to the tip. The colour is restored
        // afterwards, but the style is left at STROKE.
        if (!horz && headSize > 0.1) {
            int col = paint.getColor();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            path.moveTo(tail_x, tail_y - headSize / 2);
            path.lineTo(tip_x, tail_y - headSize / 2);
            path.lineTo(tip_x, tail_y + headSize / 2);
            path.lineTo(tail_x, tail_y + headSize / 2);
            path.lineTo(tail_x, tail_y - headSize / 2);
            path.close();
            canvas.drawPath(path, paint);
            path.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawLine(tail_x, (float)(tail_y - headSize / 2.0), tip_x, tip_y, paint);
            canvas.drawLine(tip_x, tip_y, tail_x, (float)(tail_y + headSize / 2.0), paint);
            paint.setColor(col);
        } else if (headSize > 0.1) {
            int col = paint.getColor();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            path.moveTo(tail_x - headSize / 2, (tail_y));
            path.lineTo(tail_x - headSize / 2, (tip_y));
            path.lineTo(tail_x + headSize / 2, (tip_y));
            path.lineTo(tail_x + headSize / 2, (tail_y));
            path.lineTo(tail_x - headSize / 2, (tail_y));
            path.close();
            canvas.drawPath(path, paint);
            path.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawLine((float)(tail_x - headSize / 2.0), tail_y, tip_x, tip_y, paint);
            canvas.drawLine(tip_x, tip_y, (float)(tail_x + headSize / 2.0), tail_y, paint);
            paint.setColor(col);
        }
    }

    /**
     * segmentIndex is 1-based and selects the wire segment in wirePoints. Segment r uses entries
     * 2(r-1) to 2(r-1)+3.
     */
    public void drawDots(Canvas canvas, int segmentIndex) {
        // Crossovers and diagonals never show indicators, and hideDots turns them off for every
        // type.
        if (type.toString().equals("Crossover") || type.toString().equals("Custom diagonal")) {
            return;
        }
        if (AppState.hideDots) return;
        // In ledMode with LED symbols, suppress the dot indicators
        if (AppState.ledMode && type.toString().equals("LED diode")) return;
        if (AppState.ledMode && type.toString().equals("Custom 2-pin 3")) {
            // Only skip for the small LED symbol, not other symbols
            CircuitPart sym = findElement("symbol");
            if (sym != null && sym.value != null && sym.value.toString().equals("LED-small-sym")) return;
        }
        // Every size taken from dialValue is multiplied by pxPerDp.
        float displayScale = AppState.pxPerDp;
        for (final CircuitPart part : elements) {
            final SymbolDef symbols = part.findSymbol();
            if (symbols == null) {
                continue;
            }
            // A part is flagged only when its showIndicator was "yes" the last time createLabels
            // ran, and never for the hidden meter parts.
            if (!part.flagged) {
                continue;
            }
            // The sign of dialValue sets the indicator's direction, and its magnitude sets the
            // size, scaled by displayScale.
            float multiplier = part.dialValue;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // foreColor is used as the stroke colour.
            strokePaint.setColor(part.foreColor);
            // indicator holds a point or line in entries 0 to 3 and the stroke width in entry 4.
            int[] coords = symbols.indicator;
            // A V-type part draws a circle whose radius is the magnitude of dialValue times
            // pxPerDp; dialValue -3 at pxPerDp 2 gives radius 6. For wires it sits on the wire
            // start, and only the first segment view draws it.
            if (part.isV()) {
                multiplier = Math.abs(multiplier);
                strokePaint.setStrokeWidth(coords[4]);
                if (isWireMode())
                {
                    if (segmentIndex == 1)
                        canvas.drawCircle(wirePoints[0], wirePoints[1], multiplier * displayScale, strokePaint);
                } else {
                    canvas.drawCircle(coords[0], coords[1], multiplier * displayScale, strokePaint);
                }

            } else if (part.isInputType()) {
                boolean flip = true;
                int angularphase = 1;
                // Dashes fill every fourth slot. Positive dialValue tests (i + 5 - dashPhase) % 4,
                // so raising dashPhase moves them toward the end. Negative dialValue tests
                // (i + 3 + dashPhase) % 4, so they move toward the start. Java's remainder is
                // still 0 for negative multiples of 4, so a large dashPhase keeps the pattern.
                int phase = 5;
                if (multiplier < 0) {
                    multiplier = Math.abs(multiplier);
                    flip = false;
                    angularphase = -1;
                    phase = 3;
                }
                int segmentcount = 1;
                // Slots are a quarter of arrowSize long. Example: arrowSize 40 and a horizontal
                // run from 0 to 100 give 10 slots of length 10. With dashPhase 0 and a positive
                // dialValue, (i + 5) % 4 is 0 at slots 3 and 7.
                float maxdashlength = AppState.arrowSize / 4.f;
                float startx, starty, endx, endy;
                float lineLength, dashjump;
                if (!isWireMode()) {
                    startx = coords[0];
                    starty = coords[1];
                    endx = coords[2];
                    endy = coords[3];
                    strokePaint.setStrokeWidth(coords[4]);
                } else {
                    startx = wirePoints[2 * (segmentIndex - 1)];
                    starty = wirePoints[2 * (segmentIndex - 1) + 1];
                    endx = wirePoints[2 * (segmentIndex - 1) + 2];
                    endy = wirePoints[2 * (segmentIndex - 1) + 3];
                    strokePaint.setStrokeWidth(7);
                }
                // Equal x means a vertical run along y. dashjump carries the run's sign so the
                // slots step toward its end, and a zero-length run gives zero slots and draws
                // nothing.
                if (startx == endx) {
                    lineLength = (endy - starty);
                    dashjump = Math.abs(lineLength) * maxdashlength / lineLength;
                    segmentcount = (int) Math.floor(Math.abs(lineLength) / maxdashlength);
                    for (int i = 0; i < segmentcount; ++i) {
                        if ((i + phase - angularphase * AppState.dashPhase) % 4 == 0) {
                            // arrowStyle picks the shape: 1 chevron, 3 filled triangle, 2 block
                            // arrow, any other value an outlined triangle. Vertical runs pass horz
                            // true.
                            if (AppState.arrowStyle == 1) drawChevron(canvas, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else if (AppState.arrowStyle == 3) drawFilledArrow(canvas, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else if (AppState.arrowStyle == 2) drawBlockArrow(canvas, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else drawTriangleArrow(canvas, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                        }
                    }
                } else {
                    lineLength = (endx - startx);
                    dashjump = Math.abs(lineLength) * maxdashlength / lineLength;
                    segmentcount = (int) Math.floor(Math.abs(lineLength) / maxdashlength);
                    for (int i = 0; i < segmentcount; ++i) {
                        if ((i + phase - angularphase * AppState.dashPhase) % 4 == 0) {
                            // Horizontal runs pass horz false and use endy for the second point's
                            // y.
                            if (AppState.arrowStyle == 1) drawChevron(canvas, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else if (AppState.arrowStyle == 3) drawFilledArrow(canvas, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else if (AppState.arrowStyle == 2) drawBlockArrow(canvas, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else drawTriangleArrow(canvas, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                        }
                    }
                }
            } else if (part.isVdiff()) {
                // A Vdiff part draws an arrow between the indicator's two points, shrunk about
                // their midpoint. A negative dialValue reverses its direction.
                boolean flip = false;
                if (multiplier < 0) {
                    multiplier = Math.abs(multiplier);
                    flip = true;
                }
                strokePaint.setStrokeWidth(coords[4]);
                final float midx = ((float) coords[0] + (float) coords[2]) / 2.f;
                final float midy = ((float) coords[1] + (float) coords[3]) / 2.f;
                // Each end moves toward the midpoint, so the drawn line is |dialValue| times the
                // full length and stays centred. Example: ends at 0 and 100 with dialValue 0.5
                // become 25 and 75. A dialValue of 0 collapses both ends and nothing is drawn.
                float startx = (midx - coords[0]) * (1 - multiplier) + coords[0];
                float starty = (midy - coords[1]) * (1 - multiplier) + coords[1];
                float endx = (midx - coords[2]) * (1 - multiplier) + coords[2];
                float endy = (midy - coords[3]) * (1 - multiplier) + coords[3];
                float xCurve = 0, yCurve = 0, xCurve2 = 0, yCurve2 = 0;
                if (startx != endx || starty != endy) {
                    double length = Math.sqrt(Math.abs(startx - endx) * Math.abs(startx - endx)
                            + Math.abs(starty - endy) * Math.abs(starty - endy));
                    // Arrows shorter than 4 are skipped. The wing length is clamped to 4..30 and
                    // the spread to 2..15, so a length of 100 gives 30 and 15 and a length of 10
                    // gives 10 and 5.
                    if (length < 4) continue;
                    float distance = Math.min(Math.max(4, (float) length), 30);
                    float radius = Math.min(Math.max(2, (float) length / 2), 15);
                    float xDest, yDest, xOrig, yOrig;
                    if (!flip) {
                        xDest = endx;
                        yDest = endy;
                        xOrig = startx;
                        yOrig = starty;
                    } else {
                        xDest = startx;
                        yDest = starty;
                        xOrig = endx;
                        yOrig = endy;
                    }
                    float tgAngle;
                    // tgAngle is the line's angle to the x axis, from 0 to pi/2. The four branches
                    // below choose the signs from where the destination lies relative to the
                    // origin point.
                    if (xDest == xOrig) tgAngle = (float) (Math.PI / 2);
                    else tgAngle = (float) Math.atan(Math.abs((yDest - yOrig) / (xDest - xOrig)));
                    // Two arrow-head wings ending at the destination point
                    if (xDest >= xOrig && yDest >= yOrig) {
                        // Each wing starts distance back along the line from the destination,
                        // offset radius/2 to one side.
                        xCurve = (float) (xDest - distance * Math.cos(tgAngle) - radius * Math.sin(tgAngle) / 2);
                        yCurve = (float) (yDest - distance * Math.sin(tgAngle) + radius * Math.cos(tgAngle) / 2);

                        xCurve2 = (float) (xDest - distance * Math.cos(tgAngle) + radius * Math.sin(tgAngle) / 2);
                        yCurve2 = (float) (yDest - distance * Math.sin(tgAngle) - radius * Math.cos(tgAngle) / 2);
                    } else if (xDest >= xOrig && yDest <= yOrig) {
                        xCurve = (float) (xDest - distance * Math.cos(tgAngle) - radius * Math.sin(tgAngle) / 2);
                        yCurve = (float) (yDest + distance * Math.sin(tgAngle) - radius * Math.cos(tgAngle) / 2);

                        xCurve2 = (float) (xDest - distance * Math.cos(tgAngle) + radius * Math.sin(tgAngle) / 2);
                        yCurve2 = (float) (yDest + distance * Math.sin(tgAngle) + radius * Math.cos(tgAngle) / 2);
                    } else if (xDest <= xOrig && yDest >= yOrig) {
                        xCurve = (float) (xDest + distance * Math.cos(tgAngle) - radius * Math.sin(tgAngle) / 2);
                        yCurve = (float) (yDest - distance * Math.sin(tgAngle) - radius * Math.cos(tgAngle) / 2);

                        xCurve2 = (float) (xDest + distance * Math.cos(tgAngle) + radius * Math.sin(tgAngle) / 2);
                        yCurve2 = (float) (yDest - distance * Math.sin(tgAngle) + radius * Math.cos(tgAngle) / 2);
                    } else if (xDest <= xOrig && yDest <= yOrig) {
                        xCurve = (float) (xDest + distance * Math.cos(tgAngle) - radius * Math.sin(tgAngle) / 2);
                        yCurve = (float) (yDest + distance * Math.sin(tgAngle) + radius * Math.cos(tgAngle) / 2);

                        xCurve2 = (float) (xDest + distance * Math.cos(tgAngle) + radius * Math.sin(tgAngle) / 2);
                        yCurve2 = (float) (yDest + distance * Math.sin(tgAngle) - radius * Math.cos(tgAngle) / 2);
                    }
                    // The shaft and both wings end at the destination, which forms the arrow head.
                    canvas.drawLine(xOrig, yOrig, xDest, yDest, strokePaint);
                    canvas.drawLine(xCurve, yCurve, xDest, yDest, strokePaint);
                    canvas.drawLine(xCurve2, yCurve2, xDest, yDest, strokePaint);
                }
            }
        }
    }

  public int getPinX(int pin) // index of pin in Pins - x coordinate
  {
    // An index past the end falls back to pin 0 and is logged.
    if (pin > pinPosX.length - 1) {
      pin = 0;
      AppState.circuitManager.writeLog("Elem", "Index of pinPosX array is out of the range in getPinPosX()");
    }

    return pinPosX[pin];
  }

  public void setPosX(float factor) {
    posX = factor;
  }


  /**
   * Returns the first part whose name matches exactly. Parts with no name are skipped, and no
   * match gives null.
   */
  public CircuitPart findByName(String name) {
    for (CircuitPart e : elements) {
      if (e.name != null) {
        if (e.name.toString().equals(name)) {
          return e;
        }
      }
    }

      return null;
  }


  /**
   * Activating puts this element at the front of the selectedElements list, at most once.
   * Deactivating removes it.
   */
  public void setActive(boolean active, boolean showLabels)
  {
    if (!active) {
      selected = false;
      AppState.circuitManager.selectedElements.remove(this);
      highlighted = false;
    }
    else {
      selected = true;
      if (!AppState.circuitManager.selectedElements.contains(this)) {
        // Inserted at the front, so the element activated most recently comes first.
        AppState.circuitManager.selectedElements.add(0, this);
      }

      highlighted = true;

      // For a Textbox, every filled subelement is marked, and selectedPart ends up holding the
      // last filled subelement in the list.
      if (type.toString().equals("Textbox")) {
        for (CircuitPart e : elements) {
          if (e.isFilled()) {
            e.selectionStroke = true;
            e.selected = true;
            AppState.circuitManager.selectedPart = e;
          }
        }
      }
    }

    // Without animation, each flagged subelement is first hidden. It is then shown again if any of
    // its flags allow it, and its selection and selectedPart entry are cleared.
    if (!showLabels) {
      for (CircuitPart e : elements) {
        // Only filled parts marked editable are changed, so editable must be non-null for every
        // filled part.
        if (e.isFilled() && e.editable.toString().equals("yes")) {
          e.visible = false;
          e.hoverStroke = false;

          if (e.showText != null) {
            if (e.showText.toString().equals("yes")) {
            e.visible = true;
          }
          }

          if (type.toString().equals("Textbox")) {
            e.visible = true;
          }

          if (e.showGraph != null) {
            if (e.showGraph.toString().equals("yes")) {
              e.visible = true;
              e.hoverStroke = true;
            }
          }

          // A plot whose indicator is "no" also shows the label. With the indicator on, the label
          // stays hidden here.
          if (e.showPlot != null) {
            if (e.showPlot.toString().equals("yes")) {
            if (e.showIndicator != null) {
              if (e.showIndicator.toString().equals("no")){
              e.visible = true;
              e.hoverStroke = true;
            }
            }
          }
          }

          // A part left selected loses its selection, and the manager's selectedPart is set to
          // null whatever it pointed to.
          if (e.selected) {
            e.selectionStroke = false;
            e.selected = false;
            AppState.circuitManager.selectedPart = null;
          }

          // Meter measurement labels stay hidden whatever their flags say.
          if (type.toString().equals("Ohmmeter") && (e.name.toString().equals("pin-1-ohmmeter-I") || e.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Voltmeter") && e.name.toString().equals("pin-1-2-voltmeter-Vdiff")){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Ammeter") && e.name.toString().equals("pin-1-ammeter-I")){
          e.visible = false;
          e.hoverStroke = false;
          }

          // Each changed part redraws its own canvas view.
          e.canvasView.invalidate();
        }
      }
    } else {
      for (CircuitPart e : elements) {
        if (e.isFilled() && e.editable.toString().equals("yes")) {
          // When state labels are limited, or the display mode is not "Normal", a relevant part
          // with none of its four show flags set keeps its current visibility.
          if (e.isRelevantType() && (AppState.limitStateLabels || (AppState.displayModeActive && !AppState.modeName.equals("Normal")))) {
            // skip subelements that have none of the flags set
            if (!(e.showText != null && e.showText.toString().equals("yes"))
              && !(e.showIndicator != null && e.showIndicator.toString().equals("yes"))
              && !(e.showGraph != null && e.showGraph.toString().equals("yes"))
              && !(e.showPlot != null && e.showPlot.toString().equals("yes"))) {
              continue;
            }
          }

          // Every other editable filled part shows its label with the hover stroke.
          e.visible = true;
          e.hoverStroke = true;

          if (type.toString().equals("Ohmmeter") && (e.name.toString().equals("pin-1-ohmmeter-I") || e.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Voltmeter") && e.name.toString().equals("pin-1-2-voltmeter-Vdiff")){
          e.visible = false;
          e.hoverStroke = false;
          }
          else if (type.toString().equals("Ammeter") && e.name.toString().equals("pin-1-ammeter-I")){
          e.visible = false;
          e.hoverStroke = false;
          }

          e.canvasView.invalidate();
        }
      }
    }

    // The element's own views are redrawn after its parts, so the selection stroke and pins follow
    // the new state.
    if (!getType().equals("Advanced text")) {
      if (view != null) {
        view.invalidate();
      }
    }

    if (getType().equals("Advanced text")) {
      if (layout != null){
        layout.invalidate();
      }
    }

    if (isWireMode()) {
      if (secondSegmentView != null && thirdSegmentView != null) {
        secondSegmentView.invalidate();
        thirdSegmentView.invalidate();
      }
    }

    invalidateLayout();
  }



  public void registerPins()
  {
    // One GridPoint is reused for every lookup, so its coordinates are overwritten on each pass.
    // New boards are therefore stored under junction.anchor rather than under pinPos.
    GridPoint pinPos = new GridPoint();

    // pinPosX, pinPosY and pins must each hold at least pinCount entries.
    for (int i = 0; i < pinCount; i++) {
      pinPos.gridX = pinPosX[i];
      pinPos.gridY = pinPosY[i];
      Junction junction = AppState.circuitManager.pinViews.get(pinPos);

      if (junction == null) {
        junction = new Junction(activity, pinPos);
        AppState.circuitManager.pinViews.put(junction.anchor, junction);
      }

      // A pin already in the junction is not added twice, so calling this again does not inflate
      // count.
      if (junction.items.indexOf(pins[i]) == -1) {
        junction.items.add(0, pins[i]);
        junction.count++;
      }

      // The junction view is redrawn only once more than two pins share the point.
      if (junction.count > 2) {
        junction.view.invalidate();
      }
    }
  }

  
  /**
   * Handles a press on the element. In "Restricted" mode a qualifying press runs the element's
   * action; in other modes it updates the selection and prepares a possible drag. Always returns
   * true.
   */
  public static boolean handleClick(CircuitElement el) {
    // Presses are ignored while a drag or another page mode is active.
    if (AppState.circuitManager.mode != CircuitManager.PageState.PAGE_IDLE) {
      return true;
    }

    if (AppState.modeName.equals("Restricted")) {
      // A Restricted press acts only when the activity is not dragging, the element is not a
      // Picture, and the file name does not end in "-finished.elst". The category must also not be
      // Logic gates, unless the element is a Switched source. Any other press does nothing.
      if (!el.activity.isDragging && !el.getType().equals("Picture")) {
        if (!AppState.circuitManager.getFileName().endsWith("-finished.elst")) {
          String category = el.activity.currentCategory;
          if ((category == null || !category.equals("Logic gates"))
            || el.getType().equals("Switched source")) {
            AppState.circuitManager.refresh(false, false);
            el.setActive(true, true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(el.activity);
            // Sound plays unless the "Sounds" preference is set to something other than "yes"; a
            // missing preference counts as "yes". A new MediaPlayer is created on every click and
            // released once it has played.
            String sounds = prefs.getString("Sounds", "yes");
            if (sounds.equals("yes")) {
              MediaPlayer mp = MediaPlayer.create(el.activity.getApplicationContext(), R.raw.touch);
              mp.setOnCompletionListener(MediaPlayer::release);
              mp.start();
            }

            // A Switched source toggles the simulation, and every other element runs a
            // calculation.
            if (el.getType().equals("Switched source")) {
              el.activity.toggleSimulation();
            } else {
              el.activity.runCalculation();
            }

            AppState.circuitManager.refresh(false, false);

            return true;
          }
        }
      }
    } else {
      AppState.circuitManager.clearDraggedElements();

      // Outside "Normal" mode, Picture, Textbox and "Advanced text" elements can only be
      // deselected here, never selected.
      if (AppState.modeName.equals("Normal")
        || (!el.getType().equals("Picture") && !el.getType().equals("Textbox") && !el.getType().equals("Advanced text"))) {
        if (AppState.modeName.equals("Normal") || !AppState.circuitManager.selectedElements.contains(el)) {
          // Clicking an element that is already selected starts a drag. When more than one element
          // is selected, the clicked one is added without showing its labels. Otherwise the page
          // is refreshed first, so it becomes the only selection that shows its labels.
          if (AppState.circuitManager.selectedElements.contains(el)) {
            el.dragging = true;
          } else if (AppState.circuitManager.selectedElements.size() > 1) {
            el.setActive(true, false);
          } else {
            AppState.circuitManager.refresh(false, false);
            el.setActive(true, true);
          }
        } else {
          // Outside "Normal" mode, pressing an element that is already selected toggles it off.
          el.setActive(false, false);
        }
      } else if (AppState.circuitManager.selectedElements.contains(el)) {
        el.setActive(false, false);
      }

      // The drag list is a snapshot of the selection after this press, so every selected element
      // moves together.
      AppState.circuitManager.draggedElements = new ArrayList<CircuitElement>(AppState.circuitManager.selectedElements);
      // The press's snapped point and raw cursor become the baseline for the first step in onDrag.
      el.snapToGrid(el.previousGrabPoint);
      // previousCursor gets the unsnapped cursor; snapToGrid wrote only into previousGrabPoint.
      el.previousCursor.gridX = el.cursor.gridX;
      el.previousCursor.gridY = el.cursor.gridY;

      AppState.circuitManager.updateSelectionMode();

      if (AppState.modeName.equals("Normal")) {
        AppState.circuitManager.ensureActivity();
      }
      AppState.circuitManager.verifyActivity();

      return true;
    }

    return true;
  }



  /**
   * Rounds cursor to the nearest multiple of gridPixels and writes the result into snapped.
   * Example: gridPixels 20 and cursor (153, 47) give (160, 40). Always returns true.
   */
  public boolean snapToGrid(GridPoint snapped) {
    float gridSize = AppState.gridPixels;
    float centerX = cursor.gridX;
    float centerY = cursor.gridY;
    int x = (int) (gridSize * Math.round(centerX / gridSize));
    snapped.gridX = x;
    int y = (int) (gridSize * Math.round(centerY / gridSize));
    snapped.gridY = y;

    return true;
  }


  /**
   * Copies each settings part into a new part at the front of elements. It then checks the
   * settings of every part, replaces invalid values with defaults, logs each replacement, and
   * publishes the results into AppState and the manager's paints.
   */
  public void validateSettings(List<CircuitPart> settings)
  {
    for (CircuitPart e : settings) {
      // Empty fields get their defaults before the copy, so the copy carries them too.
      if (e.lineColor == null || e.lineColor.length() < 1) {
        e.lineColor.delete(0, e.lineColor.length());
        e.lineColor.append("#ff000000");
      }

      if (e.canvasBackgroundColor == null || e.canvasBackgroundColor.length() < 1) {
        e.canvasBackgroundColor.delete(0, e.canvasBackgroundColor.length());
        e.canvasBackgroundColor.append("#ffffffff");
      }

      if (e.canvasTextColor == null || e.canvasTextColor.length() < 1) {
        e.canvasTextColor.delete(0, e.canvasTextColor.length());
        e.canvasTextColor.append("#ff000000");
      }

      if (e.plotForegroundColor == null || e.plotForegroundColor.length() < 1) {
        e.plotForegroundColor.delete(0, e.plotForegroundColor.length());
        e.plotForegroundColor.append("#ff555555");
      }

      if (e.plotBackgroundColor == null || e.plotBackgroundColor.length() < 1) {
        e.plotBackgroundColor.delete(0, e.plotBackgroundColor.length());
        e.plotBackgroundColor.append("#ffffffff");
      }

      if (e.boxBorderColor == null || e.boxBorderColor.length() < 1) {
        e.boxBorderColor.delete(0, e.boxBorderColor.length());
        e.boxBorderColor.append("#ffcccccc");
      }

      if (e.controlColor == null || e.controlColor.length() < 1) {
        e.controlColor.delete(0, e.controlColor.length());
        e.controlColor.append("#cccccccc");
      }

      if (e.graphLineWidth == null || e.graphLineWidth.length() < 1) {
        e.graphLineWidth.delete(0, e.graphLineWidth.length());
        e.graphLineWidth.append("4");
      }

      if (e.forcePreserve == null || e.forcePreserve.length() < 1) {
        e.forcePreserve.delete(0, e.forcePreserve.length());
        e.forcePreserve.append("no");
      }

      if (e.forceGear == null || e.forceGear.length() < 1) {
        e.forceGear.delete(0, e.forceGear.length());
        e.forceGear.append("no");
      }

      CircuitPart elem = new CircuitPart(activity);
      elem.setName(e.name.toString());
      elem.setLabel(e.label.toString());
      elem.setDescription(e.description.toString());
      elem.setKind(e.kind.toString());
      elem.setBaseName(e.baseName.toString());
      elem.setTransStart(e.transStart.toString());
      elem.setTransStop(e.transStop.toString());
      elem.setTransPointCount(e.transPointCount.toString());
      elem.setTransInitCond(e.transInitCond.toString());
      elem.setDcStart(e.dcStart.toString());
      elem.setDenotation(e.denotation.toString());
      elem.setDcStep(e.dcStep.toString());
      elem.setDcSrc(e.dcSrc.toString());
      elem.setAcStart(e.acStart.toString());
      elem.setAcStop(e.acStop.toString());
      elem.setAcPointCount(e.acPointCount.toString());
      elem.setAcType(e.acType.toString());
      elem.setAnalysis(e.analysis.toString());
      elem.setShowGrid(e.showGrid.toString());
      elem.setCanvasBackgroundColor(e.canvasBackgroundColor.toString());
      elem.setCanvasTextColor(e.canvasTextColor.toString());
      elem.setLineWidth(e.lineWidth.toString());
      elem.setStrokeName(e.strokeName.toString());
      elem.setMinSize(e.minSize.toString());
      elem.setMaxSize(e.maxSize.toString());
      elem.setGridColor(e.gridColor.toString());
      elem.setBoxMargins(e.boxMargins.toString());
      elem.setTextboxMargins(e.textboxMargins.toString());
      elem.setShowPins(e.showPins.toString());
      elem.setIecSymbols(e.iecSymbols.toString());
      elem.setVersion(e.version.toString());
      elem.setPrecision(e.precision.toString());
      elem.setAutoTime(e.autoTime.toString());
      elem.setLineColor(e.lineColor.toString());
      elem.setPlotForegroundColor(e.plotForegroundColor.toString());
      elem.setPlotBackgroundColor(e.plotBackgroundColor.toString());
      elem.setBoxBorderColor(e.boxBorderColor.toString());
      elem.setControlColor(e.controlColor.toString());
      elem.setGraphLineWidth(e.graphLineWidth.toString());
      elem.setForcePreserve(e.forcePreserve.toString());
      elem.setForceGear(e.forceGear.toString());

      // Front insertion reverses the order of the settings parts in elements.
      elements.add(0, elem);
    }

    // Every part is checked and its values are pushed into AppState, so with several parts the
    // last one checked decides the globals.
    for (CircuitPart e : elements) {
      e.sheet = this;

      // acType must be DEC, LIN or OCT and falls back to DEC. analysis must be AC, DC or
      // Transient and falls back to Transient.
      if (!(e.acType != null && (e.acType.toString().equals("DEC") || e.acType.toString().equals("LIN") || e.acType.toString().equals("OCT")))) {
        e.setAcType("DEC");
        AppState.circuitManager.writeLog("Elem", "Wrong acType in setSettingsSubelements()");
      }

      if (!(e.analysis != null && (e.analysis.toString().equals("AC") || e.analysis.toString().equals("DC") || e.analysis.toString().equals("Transient")))) {
        e.setAnalysis("Transient");
        AppState.circuitManager.writeLog("Elem", "Wrong analysis in setSettingsSubelements()");
      }

      // showGrid must be "yes" or "no"; any other value turns the grid on and is saved back as
      // "yes".
      boolean fault = true;
      if (e.showGrid != null && e.showGrid.length() > 0) {
        if (e.showGrid.toString().equals("yes")) {
          AppState.variantEnabled = true;
          fault = false;
        } else if (e.showGrid.toString().equals("no")) {
          AppState.variantEnabled = false;
          fault = false;
        }
      }

      if (fault == true) {
        AppState.variantEnabled = true;
        e.setShowGrid("yes");
        AppState.circuitManager.writeLog("Elem", "Wrong value of showGrid in setSettingsSubelements()");
      }

      // Colour checks share one pattern. A value that is empty or fails isColorString is replaced
      // by a fixed default, and the result is parsed into the matching AppState colour.
      fault = true;
      if (e.canvasBackgroundColor != null && e.canvasBackgroundColor.length() > 0) {
        if (AppState.isColorString(e.canvasBackgroundColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setCanvasBackgroundColor("#ffffffff");
        AppState.circuitManager.writeLog("Elem", "Wrong value of canvasBackgroundColor in setSettingsSubelements()");
      }

      AppState.canvasBackgroundColor = AppState.parseColorSafe(e.canvasBackgroundColor.toString());

      fault = true;
      if (e.canvasTextColor != null && e.canvasTextColor.length() > 0) {
        if (AppState.isColorString(e.canvasTextColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setCanvasTextColor("#ff000000");
        AppState.circuitManager.writeLog("Elem", "Wrong value of canvasTextColor in setSettingsSubelements()");
      }

      AppState.canvasTextColor = AppState.parseColorSafe(e.canvasTextColor.toString());

      fault = true;
      if (e.plotForegroundColor != null && e.plotForegroundColor.length() > 0) {
        if (AppState.isColorString(e.plotForegroundColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setPlotForegroundColor("#ff555555");
        AppState.circuitManager.writeLog("Elem", "Wrong value of plotForegroundColor in setSettingsSubelements()");
      }

      // plotForegroundColor feeds AppState.textColor, and plotBackgroundColor below feeds
      // AppState.backgroundColor.
      AppState.textColor = AppState.parseColorSafe(e.plotForegroundColor.toString());

      fault = true;
      if (e.plotBackgroundColor != null && e.plotBackgroundColor.length() > 0) {
        if (AppState.isColorString(e.plotBackgroundColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setPlotBackgroundColor("#ffffffff");
        AppState.circuitManager.writeLog("Elem", "Wrong value of plotBackgroundColor in setSettingsSubelements()");
      }

      AppState.backgroundColor = AppState.parseColorSafe(e.plotBackgroundColor.toString());

      fault = true;
      if (e.boxBorderColor != null && e.boxBorderColor.length() > 0) {
        if (AppState.isColorString(e.boxBorderColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setBoxBorderColor("#ffcccccc");
        AppState.circuitManager.writeLog("Elem", "Wrong value of boxBorderColor in setSettingsSubelements()");
      }

      AppState.boxBorderColor = AppState.parseColorSafe(e.boxBorderColor.toString());

      fault = true;
      if (e.controlColor != null && e.controlColor.length() > 0) {
        if (AppState.isColorString(e.controlColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setControlColor("#cccccccc");
        AppState.circuitManager.writeLog("Elem", "Wrong value of controlColor in setSettingsSubelements()");
      }

      AppState.controlColor = AppState.parseColorSafe(e.controlColor.toString());

      // The activity's shared paint takes controlColor at once.
      AppState.circuitManager.activity.paint.setColor(AppState.controlColor);

      fault = true;
      float graphLineWidth = 0.1f;
      // The value must pass isFloatString and lie in 1 to 10 inclusive. For example, "12" is reset
      // to "4".
      if (e.graphLineWidth != null && e.graphLineWidth.length() > 0 && AppState.isFloatString(e.graphLineWidth.toString()) == true) {
        graphLineWidth = Float.parseFloat(e.graphLineWidth.toString());

        if (!(graphLineWidth < 1.0f) && !(graphLineWidth > 10.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setGraphLineWidth("4");
        AppState.circuitManager.writeLog("Elem", "Wrong value of graphLineWidth in setSettingsSubelements()");
        graphLineWidth = 4.0f;
      }

      AppState.traceWidth = graphLineWidth;

      fault = true;
      float lineWidth = 0.1f;
      // Line width must lie in 0.2 to 20, and "0.1", for example, falls back to 5. The result
      // becomes AppState.lineStroke, the stroke width of unselected symbols.
      if (e.lineWidth != null && e.lineWidth.length() > 0 && AppState.isFloatString(e.lineWidth.toString()) == true) {
        lineWidth = Float.parseFloat(e.lineWidth.toString());

        if (!(lineWidth < 0.2) && !(lineWidth > 20.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        lineWidth = 5.0f;
        e.setLineWidth("5");
        AppState.circuitManager.writeLog("Elem", "Wrong value of lineWidth in setSettingsSubelements()");
      }

      AppState.lineStroke = lineWidth;

      fault = true;
      float minSize = 0.1f;
      // minSize must lie in 0 to 1 and falls back to 0.1.
      if (e.minSize != null && e.minSize.length() > 0 && AppState.isFloatString(e.minSize.toString()) == true) {
        minSize = Float.parseFloat(e.minSize.toString());

        if (!(minSize < 0.0f) && !(minSize > 1.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setMinSize("0.1");
        AppState.circuitManager.writeLog("Elem", "Wrong value of minSize in setSettingsSubelements()");
        minSize = 0.1f;
      }

      AppState.minSize = minSize;

      fault = true;
      float maxSize = 0.1f;
      // maxSize must lie in 1 to 100 and falls back to 40. It sets arrowSize, a quarter of which
      // is the slot length in drawDots.
      if (e.maxSize != null && e.maxSize.length() > 0 && AppState.isFloatString(e.maxSize.toString()) == true) {
        maxSize = Float.parseFloat(e.maxSize.toString());

        if (!(maxSize < 1.0f) && !(maxSize > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        maxSize = 40.0f;
        e.setMaxSize("40");
        AppState.circuitManager.writeLog("Elem", "Wrong value of maxSize in setSettingsSubelements()");
      }

      AppState.arrowSize = maxSize;

      fault = true;
      // A valid grid colour goes straight to the manager's grid paint; otherwise a fixed default
      // is applied and stored.
      if (e.gridColor != null && e.gridColor.length() > 0) {
        if (AppState.isColorString(e.gridColor.toString()) == true) {
          AppState.circuitManager.gridLinePaint.setColor(Color.parseColor(e.gridColor.toString()));
          fault = false;
        }
      }

      if (fault == true) {
        AppState.circuitManager.gridLinePaint.setColor(Color.parseColor("#22333333"));
        e.setGridColor("#22333333");
        AppState.circuitManager.writeLog("Elem", "Wrong value of gridColor in setSettingsSubelements()");
      }

      fault = true;
      float boxMargins = 0.0f;
      // boxMargins, from 0 to 100, becomes AppState.strokeWidth, which createLabels halves, scales
      // and adds to label margins.
      if (e.boxMargins != null && e.boxMargins.length() > 0 && AppState.isFloatString(e.boxMargins.toString()) == true) {
        boxMargins = Float.parseFloat(e.boxMargins.toString());

        if (!(boxMargins < 0.0f) && !(boxMargins > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setBoxMargins("0");
        AppState.circuitManager.writeLog("Elem", "Wrong value of box margins in setSettingsSubelements()");
        boxMargins = 0.0f;
      }

      AppState.strokeWidth = boxMargins;

      fault = true;
      float textboxMargins = 0.0f;
      // textboxMargins plays the same role for Textbox elements.
      if (e.textboxMargins != null && e.textboxMargins.length() > 0 && AppState.isFloatString(e.textboxMargins.toString()) == true) {
        textboxMargins = Float.parseFloat(e.textboxMargins.toString());

        if (!(textboxMargins < 0.0f) && !(textboxMargins > 100.0f)) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setTextboxMargins("0");
        AppState.circuitManager.writeLog("Elem", "Wrong value of textbox margins in setSettingsSubelements()");
        textboxMargins = 0.0f;
      }

      AppState.textboxStrokeWidth = textboxMargins;

      fault = true;
      // showPins accepts only "yes" or "no" and defaults to "yes". drawPins reads it from the
      // settings Main part.
      if (e.showPins != null && e.showPins.length() > 0) {
        if (e.showPins.toString().equals("yes") || e.showPins.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setShowPins("yes");
        AppState.circuitManager.writeLog("Elem", "Wrong value of showPins in setSettingsSubelements()");
      }

      fault = true;
      if (e.iecSymbols != null && e.iecSymbols.length() > 0) {
        if (e.iecSymbols.toString().equals("yes") || e.iecSymbols.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setIecSymbols("no");
        AppState.circuitManager.writeLog("Elem", "Wrong value of iecSymbols in setSettingsSubelements()");
      }

      fault = true;
      if (e.autoTime != null && e.autoTime.length() > 0) {
        if (e.autoTime.toString().equals("yes") || e.autoTime.toString().equals("no")) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setAutoTime("yes");
        AppState.circuitManager.writeLog("Elem", "Wrong value of autoTime in setSettingsSubelements()");
      }

      fault = true;
      float precision = 0;
      // precision must be an integer from 2 to 10 and defaults to 2. Above 2, createLabels widens
      // value labels to fit that many digits.
      if (e.precision != null && e.precision.length() > 0 && AppState.isIntegerString(e.precision.toString()) == true) {
        precision = Integer.parseInt(e.precision.toString());

        if (precision >= 2 && precision <= 10) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setPrecision("2");
        AppState.circuitManager.writeLog("Elem", "Wrong value of precision in setSettingsSubelements()");
        precision = 2.0f;
      }

      AppState.significantDigits = (int) precision;

      // This runs after analysis has been normalized: dcOrAc is true for DC or AC and false for
      // Transient.
      if (!e.analysis.toString().equals("DC") && !e.analysis.toString().equals("AC")) {
        AppState.dcOrAc = false;
      } else
        AppState.dcOrAc = true;

      fault = true;
      if (e.lineColor != null && e.lineColor.length() > 0) {
        if (AppState.isColorString(e.lineColor.toString()) == true) {
          fault = false;
        }
      }

      if (fault == true) {
        e.setLineColor("#ff000000");
        AppState.circuitManager.writeLog("Elem", "Wrong value of lineColor in setSettingsSubelements()");
      }

      AppState.lineColor = AppState.parseColorSafe(e.lineColor.toString());
    }
  }

  /**
   * Rebuilds labels for one part or for all, then the local boxes, then their absolute rotated
   * form. The order matters because updateBounds reads the boundingBox that
   * createBoundingAndSelectBox writes. Labels are always invalidated.
   */
  public void updateLabelsAndBounds(CircuitPart e, boolean override, boolean showNameLabels, boolean deleteOld)
  {
    createLabels(e, override, showNameLabels, deleteOld, true);
    createBoundingAndSelectBox();
    updateBounds();
  }

    // Sets text, size, position, bounds and visibility flags of the labels (all of them, or only qPart).
    // qMode resets the label angle and drag offset.
    public void createLabels(CircuitPart qPart, boolean qMode, boolean qShowNameLabels, boolean qDeleteOld, boolean qInvalidate) {

        // The alignment codes repeat every four entries, and the wire branch uses only the first
        // four.
        int[] alignCodes = {2, 3, 6, 5, 2, 3, 6, 5, 2, 3, 6, 5};

        GridPoint labelPos = new GridPoint();
        GridPoint edgePoint1 = new GridPoint();
        GridPoint edgePoint2 = new GridPoint();
        GridPoint pivot = new GridPoint();

        for (CircuitPart subel : elements) {

            // Only filled parts with a symbol get labels. With qPart set, every other part is
            // skipped.
            if (qPart != null && subel != qPart || !subel.isFilled()) {
                continue;
            }

            SymbolDef symbol = subel.findSymbol();

            if (symbol == null) {
                continue;
            }

            // qDeleteOld resets the part's cached bitmap to a single pixel, in the opaque
            // background colour or transparent.
            if (subel.isRelevantType() && qDeleteOld) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                subel.bitmap = bitmap;
                if (AppState.useBackgroundColor) {
                    int color = AppState.backgroundColor;
                    bitmap.eraseColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                } else {
                    bitmap.eraseColor(Color.TRANSPARENT);
                }
            }

            float scale = subel.scaleFactor;

            int orientation;
            if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
                AppState.circuitManager.writeLog("Elem", "Wrong element rotation in createLabels()");
                orientation = 0;
            } else {
                orientation = rotation / 90;
            }

            // The index runs 0 to 7: quarter turns 0 to 3, plus 4 when flipped. For example, 270
            // flipped gives 3 + 4 = 7. The posX, posY, anchors and rotations arrays of the
            // symbol must therefore hold at least 8 entries.
            if (flipped) orientation = orientation + 4;

            int tint;
            // Without qMode the part keeps its own base rotation. qMode resets that rotation and
            // its text to 0.
            if (!qMode) {
                tint = subel.baseRotation;
            } else {
                subel.setRotationText("0");
                tint = 0;
                subel.baseRotation = 0;
            }

            int angle;
            int anchorX;
            int anchorY;
            int align;

            if (isWireMode()) {

                // Wire labels are placed by the direction of the first wire segment.
                int deltaX = wirePoints[2] - wirePoints[0];
                int deltaY = wirePoints[3] - wirePoints[1];

                // Wire labels are always laid out unflipped, and this line also clears the
                // element's flipped field.
                flipped = false;

                anchorY = 5;
                anchorX = -1;
                angle = 0;

                if (subel.isInputType()) {
                    // Example: a first segment pointing down, deltaX 0 and deltaY above 0, gives
                    // an input-type label align code 2 at anchor (5, 1), and any other label code
                    // 3 at (-5, 1).
                    if (deltaX == 0 && deltaY > 0) {
                        align = alignCodes[0];
                        anchorY = 1;
                        anchorX = 5;
                    } else if (deltaX == 0 && deltaY < 0) {
                        align = alignCodes[2];
                        anchorY = -1;
                        anchorX = -5;
                    } else if (deltaX > 0 && deltaY == 0) {
                        if (!flipped) {
                            align = alignCodes[3];
                            anchorY = -5;
                            anchorX = 1;
                        } else {
                            align = alignCodes[1];
                        }
                    } else if (flipped) {
                        align = alignCodes[3];
                        anchorY = -5;
                        anchorX = 1;
                    } else {
                        align = alignCodes[1];
                    }
                } else {
                    if (deltaX == 0 && deltaY > 0) {
                        align = alignCodes[1];
                        anchorY = 1;
                        anchorX = -5;
                    } else if (deltaX == 0 && deltaY < 0) {
                        align = alignCodes[3];
                        anchorY = -1;
                        anchorX = 5;
                    } else if (deltaX > 0 && deltaY == 0) {
                        if (!flipped) {
                            align = alignCodes[0];
                            anchorX = 1;
                        } else {
                            align = alignCodes[2];
                            anchorY = -5;
                        }
                    } else if (flipped) {
                        align = alignCodes[0];
                        anchorX = 1;
                    } else {
                        align = alignCodes[2];
                        anchorY = -5;
                    }
                }

            } else {

                // Non-wire labels take their anchor, align code and angle from the symbol tables
                // for this orientation, then the anchor is turned by the element's rotation about
                // the origin. Mirroring is not applied again, because flipped orientations have
                // their own table entries.
                labelPos.gridX = symbol.posX[orientation];
                labelPos.gridY = symbol.posY[orientation];
                pivot.gridX = 0;
                pivot.gridY = 0;

                labelPos = clockwiseRotFlipPoint(labelPos, pivot, rotation, false);

                anchorX = labelPos.gridX;
                anchorY = labelPos.gridY;
                align = symbol.anchors[orientation];
                angle = symbol.rotations[orientation];
            }

            // Alignment text overrides the symbol's code: Center gives 0, Right 8 and Left 7,
            // while Default and anything else keep it.
            if (subel.alignment != null && subel.alignment.toString().equals("Default")) ; // align = default
            else if (subel.alignment != null && subel.alignment.toString().equals("Center")) align = 0;
            else if (subel.alignment != null && subel.alignment.toString().equals("Right")) align = 8;
            else if (subel.alignment != null && subel.alignment.toString().equals("Left")) align = 7;

            float labelX = anchorX;
            subel.anchorX = labelX;
            float labelY = anchorY;
            subel.anchorY = labelY;

            // The part's baseRotation is added to the symbol angle, e.g. 270 + 180 gives 90. The
            // result is also stored on the part.
            int labelRotation = subel.rotation = (tint + angle) % 360;

            if (subel.roundedFlag != null && subel.roundedFlag.toString().equals("yes")) {
                // The corner radius scales with the part, e.g. 20 at scale 1 and 40 at scale 2.
                subel.cornerRadius = 20.0F * scale;
            } else {
                subel.cornerRadius = 0.0F;
            }

            subel.drawable.paint.setColor(subel.foreColor);
            subel.drawable.paint.setTextSize(45.0F * scale);

            // Highlighted parts, such as Refdes, show denotation followed by designation, so "R"
            // and "3" give "R3".
            if (subel.highlighted) {
                subel.drawable.setText(subel.denotation.toString() + subel.designation.toString());
            } else if (subel.kind != null && subel.suffix != null && subel.kind.toString().equals("label-param")) {
                TextDrawable label = subel.drawable;
                // A label-param shows its value followed by the unit's first character when that
                // is a known prefix, and a space prefix adds nothing. Example: value "4.7" with
                // suffix "kΩ" gives "4.7k".
                StringBuilder builder = new StringBuilder().append(subel.value.toString());

                // The unit prefix is the first character of the unit
                String unit = subel.suffix.toString();
                String unitPrefix;
                int wrongUnit;
                if (unit != null && unit.length() > 0) {
                    unitPrefix = unit.substring(0, 1);
                    wrongUnit = 0;
                } else {
                    wrongUnit = 1;
                    unitPrefix = "";
                }
                if (wrongUnit != 1) {
                    if (unitPrefix.equals("f") || unitPrefix.equals("p") || unitPrefix.equals("n") || unitPrefix.equals("\u03bc")
                            || unitPrefix.equals("m") || unitPrefix.equals(" ") || unitPrefix.equals("k") || unitPrefix.equals("M")
                            || unitPrefix.equals("G") || unitPrefix.equals("T") || unitPrefix.equals("P")) {
                        wrongUnit = 0;
                    } else {
                        wrongUnit = 1;
                    }
                }
                if (unitPrefix.equals(" ")) {
                    unitPrefix = "";
                }
                if (wrongUnit == 1) {
                    AppState.circuitManager.writeLog("Glob", "Wrong unit in Glob.getUnitPrefixFromUnit()");
                }
                label.setText(builder.append(unitPrefix).toString());
            } else if (subel.isRelevantType() && qShowNameLabels && subel.code != null)
                subel.drawable.setText(subel.code.toString());
            else if (subel.isRelevantType() && !qShowNameLabels)
                ; // Name labels are not shown
            else if (subel.code != null)
                subel.drawable.setText(subel.code.toString());
            else
                AppState.circuitManager.writeLog("Elem", "Wrong text item in createLabels()");

            Rect tx = new Rect();
            float textWidth;

            // Relevant parts are sized for the widest value at the current precision, measured on
            // a sample of significantDigits zeros plus "-.mV", so the width does not depend on the
            // current text.
            if (subel.isRelevantType() && AppState.significantDigits > 2) {
                // Width of the widest value that can be shown
                String zeros = "";
                for (int i = 0; i < AppState.significantDigits; i++) {
                    zeros = StringHelper.concatPair(zeros, "0");
                }
                String sample = StringHelper.concatPair(zeros, "-.mV");
                subel.drawable.paint.getTextBounds(sample, 0, sample.length(), tx);
                textWidth = tx.width();
            } else if (!subel.drawable.getText().trim().equals(subel.drawable.getText())) {
                // Leading and trailing spaces are measured between two "x" characters
                subel.drawable.paint.getTextBounds("x", 0, 1, tx);
                float xWidth = tx.width();
                subel.drawable.paint.getTextBounds(StringHelper.newBuilder("x").append(subel.drawable.getText()).append("x").toString(), 0,
                        subel.drawable.getText().length() + 2, tx);
                textWidth = tx.width() - xWidth * 2.0F;
            } else {
                TextDrawable label = subel.drawable;
                label.paint.getTextBounds(label.getText(), 0, subel.drawable.getText().length(), tx);
                textWidth = tx.width();
            }

            subel.drawable.paint.getTextBounds("R", 0, 1, tx);
            // Height comes from the glyph R, so every label at a given scale has the same height
            // whatever its text.
            float textHeight = tx.height();

            // Half the border stroke is added to the margins so the border stays off the text. For
            // example, scale 1 and stroke 4 give marginX 12 and marginY 14.
            float halfStroke = (type.toString().equals("Textbox") ? AppState.textboxStrokeWidth : AppState.strokeWidth) * scale / 2.0F;
            float marginX = 10.0F * scale + halfStroke;
            float marginY = 12.0F * scale + halfStroke;

            float w;
            if (subel.isRelevantType()) {
                w = 2.0F * marginX + textWidth;
                // Relevant parts are at least minLabelWidth times scale wide.
                float minWidth = AppState.minLabelWidth * scale;
                if (!(w > minWidth)) {
                    w = minWidth;
                }
            } else {
                w = 2.0F * marginX + textWidth;
            }

            float h;
            if (!type.toString().equals("Textbox")) {
                // Non-Textbox labels have a text height of at least minLabelHeight times scale
                // inside their margins.
                float minHeight = scale * AppState.minLabelHeight;
                if (!(textHeight > minHeight)) {
                    h = marginY * 2.0F + minHeight;
                } else {
                    h = marginY * 2.0F + textHeight;
                }
            } else {
                h = marginY * 2.0F + textHeight;
            }

            // Shift the label box from its anchor by the alignment
            switch (align) {
                // Each code puts the anchor on a point of the box: 0 centre, 1 top-centre, 2
                // top-left, 3 top-right, 4 bottom-centre, 5 bottom-left, 6 bottom-right, 7
                // left-middle, 8 right-middle, and any other code centres it. Example: code 6 with
                // w 100 and h 40 at anchor (30, 20) puts the box's top-left at (-70, -20).
                case 0: // center
                    labelX = labelX - w / 2.0F;
                    labelY = labelY - h / 2.0F;
                    subel.drawable.paint.setTextAlign(Paint.Align.CENTER);
                    subel.drawable.textX = w / 2.0F;
                    // In every case the text baseline sits 1.1 margins above the bottom of the
                    // box.
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 1:
                    labelX = labelX - w / 2.0F;
                    subel.drawable.paint.setTextAlign(Paint.Align.CENTER);
                    subel.drawable.textX = w / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 2:
                    subel.drawable.paint.setTextAlign(Paint.Align.LEFT);
                    subel.drawable.textX = marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 3:
                    labelX = labelX - w;
                    subel.drawable.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.drawable.textX = w - marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 4:
                    labelX = labelX - w / 2.0F;
                    labelY = labelY - h;
                    subel.drawable.paint.setTextAlign(Paint.Align.CENTER);
                    subel.drawable.textX = w / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 5:
                    labelY = labelY - h;
                    subel.drawable.paint.setTextAlign(Paint.Align.LEFT);
                    subel.drawable.textX = marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 6:
                    labelX = labelX - w;
                    labelY = labelY - h;
                    subel.drawable.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.drawable.textX = w - marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 7:
                    labelY = labelY - h / 2.0F;
                    subel.drawable.paint.setTextAlign(Paint.Align.LEFT);
                    subel.drawable.textX = marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                case 8:
                    labelX = labelX - w;
                    labelY = labelY - h / 2.0F;
                    subel.drawable.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.drawable.textX = w - marginX / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
                default:
                    labelX = labelX - w / 2.0F;
                    labelY = labelY - h / 2.0F;
                    subel.drawable.paint.setTextAlign(Paint.Align.CENTER);
                    subel.drawable.textX = w / 2.0F;
                    subel.drawable.textY = h - marginY * 1.1F;
                    break;
            }

            subel.offsetX = labelX;
            subel.offsetY = labelY;
            subel.width = w;
            subel.height = h;

            // qMode also clears the part's drag offset and its stored shift.
            if (qMode) {
                subel.dragX = 0;
                subel.dragY = 0;
                subel.setShift("(0 0)");
            }

            // The pivot is the anchor measured from the box's top-left, so the box's corners turn
            // about the anchor.
            pivot.gridX = anchorX - Math.round(labelX);
            pivot.gridY = anchorY - Math.round(labelY);

            edgePoint1.gridX = 0;
            edgePoint1.gridY = 0;

            edgePoint2.gridX = Math.round(w);
            edgePoint2.gridY = Math.round(h);

            // Rotation (and drag) makes real boxes different from the initial one
            edgePoint1 = clockwiseRotFlipPoint(edgePoint1, pivot, (rotation + labelRotation) % 360, false);
            edgePoint2 = clockwiseRotFlipPoint(edgePoint2, pivot, (rotation + labelRotation) % 360, false);

            // The corners then return to grid units by adding the box position, the part's drag
            // and the element offset. Example: a total angle of 90 with w 100, h 40 and pivot
            // (100, 40) keeps corner (100, 40) and moves corner (0, 0) to (140, -60).
            edgePoint1.gridX += Math.round(labelX) + subel.dragX + offset.gridX;
            edgePoint2.gridX += Math.round(labelX) + subel.dragX + offset.gridX;
            edgePoint1.gridY += Math.round(labelY) + subel.dragY + offset.gridY;
            edgePoint2.gridY += Math.round(labelY) + subel.dragY + offset.gridY;

            // Edges are stored as min and max so they stay ordered after rotation.
            int[] labelBounds = subel.edges;
            labelBounds[0] = Math.min(edgePoint1.gridX, edgePoint2.gridX);
            labelBounds[1] = Math.min(edgePoint1.gridY, edgePoint2.gridY);
            labelBounds[2] = Math.max(edgePoint1.gridX, edgePoint2.gridX);
            labelBounds[3] = Math.max(edgePoint1.gridY, edgePoint2.gridY);

            // All display flags are cleared, then set again from the show fields, so a field
            // switched to another value turns its flag off.
            subel.flagged = false;
            subel.fillBackground = false;
            subel.visible = false;
            subel.hoverStroke = false;
            subel.selectionStroke = false;
            subel.markerVisible = false;
            subel.altMarker = false;

            if (subel.showIndicator != null && subel.showIndicator.toString().equals("yes")) subel.flagged = true;
            if (subel.showBox != null && subel.showBox.toString().equals("yes")) subel.fillBackground = true;
            if (subel.showText != null && subel.showText.toString().equals("yes")) subel.visible = true;
            if (type.toString().equals("Textbox")) subel.visible = true;
            if (subel.showGraph != null && subel.showGraph.toString().equals("yes")) {
                subel.visible = true;
                subel.hoverStroke = true;
            }
            if (subel.showPlot != null && subel.showPlot.toString().equals("yes") && subel.showIndicator != null && subel.showIndicator.toString().equals("no")) {
                subel.visible = true;
                subel.hoverStroke = true;
            }
            // stateVisible is dereferenced without a null check here and at the selected-check
            // below. It must be set whenever highlighted or selected is true.
            if (highlighted && subel.editable.toString().equals("yes")) {
                // When state labels are limited, or the display mode is not "Normal", a
                // relevant-type label shows only if one of its showText, showIndicator, showGraph
                // or showPlot flags is "yes".
                if (subel.isRelevantType() && (AppState.limitStateLabels || AppState.displayModeActive && !AppState.modeName.equals("Normal"))) {
                    if (subel.showText != null && subel.showText.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.showIndicator != null && subel.showIndicator.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.showGraph != null && subel.showGraph.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.showPlot != null && subel.showPlot.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    }
                } else {
                    subel.visible = true;
                    subel.hoverStroke = true;
                }
            }
            if (subel.cursor1 != null && subel.cursor1.toString().equals("yes")) subel.markerVisible = true;
            if (subel.cursor2 != null && subel.cursor2.toString().equals("yes")) subel.altMarker = true;
            if (subel.selected && subel.editable.toString().equals("yes")) subel.selectionStroke = true;
            // Meter measurement parts end with every flag off, whatever their fields say.
            if (type.toString().equals("Ohmmeter") &&
                    (subel.name.toString().equals("pin-1-ohmmeter-I") ||
                            subel.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
                subel.flagged = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.selectionStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            } else if (type.toString().equals("Voltmeter") && subel.name.toString().equals("pin-1-2-voltmeter-Vdiff")) {
                subel.flagged = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.selectionStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            } else if (type.toString().equals("Ammeter") && subel.name.toString().equals("pin-1-ammeter-I")) {
                subel.flagged = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.selectionStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            }

            // qInvalidate redraws the part's canvas view right away.
            if (qInvalidate) subel.canvasView.invalidate();
        }
    }

    /**
     * Turns a non-wire element by a further quarter turn; for example, 270 plus 180 gives 90. Pins
     * leave their junctions before they move and rejoin at the new positions, and reversing that
     * order would leave them under stale keys.
     */
    public void rotate(int angle, boolean qMode) {
        if (isWireMode()) return;
        if (angle == 0) return;
        if (angle != 90 && angle != 180 && angle != 270) {
            AppState.circuitManager.writeLog("Elem", "Warning: bad rotation angle in rotate()");
            return;
        }

        rotation = (rotation + angle) % 360;
        removePinsFromJunctions();
        rotatePosts();
        updatePointPositions();
        registerPins();
        updateLabelsAndBounds(null, qMode, false, false);

        if (getType().equals("Advanced text")) layout.invalidate();
        else view.invalidate();

        if (isWireMode()) {
            secondSegmentView.invalidate();
            thirdSegmentView.invalidate();
        }

        updateOffsetPoints();
        AppState.dumpCircuitState("Rotate");
    }

    /**
     * Toggles the mirror of a non-wire element, with the same pin and label sequence as rotate.
     * Wires are never flipped.
     */
    public void flip(boolean qMode) {
        if (isWireMode()) return;

        if (flipped) flipped = false;
        else flipped = true;

        removePinsFromJunctions();
        rotatePosts();
        updatePointPositions();
        registerPins();
        updateLabelsAndBounds(null, qMode, false, false);

        if (getType().equals("Advanced text")) layout.invalidate();
        else view.invalidate();

        if (isWireMode()) {
            secondSegmentView.invalidate();
            thirdSegmentView.invalidate();
        }

        updateOffsetPoints();
        AppState.dumpCircuitState("Flip");
    }

    // Rotates point clockwise about pivot by 0, 90, 180 or 270 degrees; mirror negates x first.
    public GridPoint clockwiseRotFlipPoint(GridPoint point, GridPoint pivot, int angle, boolean mirror) {
        // Example: (10, 0) about (0, 0) gives (0, 10) at 90 and (-10, 0) at 180. Unlike
        // rotatePoint it adds no offset and takes angle and mirror as arguments. An unsupported
        // angle is logged and left unrotated.
        GridPoint result = new GridPoint();
        int x = point.gridX;
        int y = point.gridY;
        int cos = 1, sin = 0;

        // The mirror negates the raw x before rotating, so it is about x = 0, not about pivot.
        if (mirror) x = -x;

        if (angle == 0) {
            cos = 1;
            sin = 0;
        } else if (angle == 90) {
            cos = 0;
            sin = 1;
        } else if (angle == 180) {
            cos = -1;
            sin = 0;
        } else if (angle == 270) {
            cos = 0;
            sin = -1;
        } else AppState.circuitManager.writeLog("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");

        result.gridX = cos * (x - pivot.gridX) - sin * (y - pivot.gridY) + pivot.gridX;
        result.gridY = cos * (y - pivot.gridY) + sin * (x - pivot.gridX) + pivot.gridY;

        return result;
    }

    // Returns the min and max points of the element; a wire covers three bounding boxes.
    public void getBounds(GridPoint point0, GridPoint point1) {

        // For a wire the box spans all three rows. Rows that wireCount does not use hold a zero
        // box, which updateBounds maps onto the element's origin point.
        if (isWireMode()) {
            point0.gridX = Math.min(bounds[0][0], bounds[1][0]);
            point0.gridX = Math.min(point0.gridX, bounds[2][0]);
            point0.gridY = Math.min(bounds[0][1], bounds[1][1]);
            point0.gridY = Math.min(point0.gridY, bounds[2][1]);
            point1.gridX = Math.max(bounds[0][2], bounds[1][2]);
            point1.gridX = Math.max(point1.gridX, bounds[2][2]);
            point1.gridY = Math.max(bounds[0][3], bounds[1][3]);
            point1.gridY = Math.max(point1.gridY, bounds[2][3]);
        } else {
            point0.gridX = bounds[0][0];
            point0.gridY = bounds[0][1];
            point1.gridX = bounds[0][2];
            point1.gridY = bounds[0][3];
        }
    }

    // Stores the routed wire points relative to start and writes them to the "Main" sub-element.
    public void setWirePointsFromRouting(int wCount, GridPoint start, GridPoint corner1, GridPoint corner2, GridPoint end) {

        // Points are stored relative to start, so the first point is always (0, 0) and the caller
        // places the element at start. Entries past the last point are zeroed.
        if (wCount == 1) {
            wirePoints[0] = 0;
            wirePoints[1] = 0;
            wirePoints[2] = end.gridX - start.gridX;
            wirePoints[3] = end.gridY - start.gridY;
            wirePoints[4] = 0;
            wirePoints[5] = 0;
            wirePoints[6] = 0;
            wirePoints[7] = 0;
        } else if (wCount == 2) {
            wirePoints[0] = 0;
            wirePoints[1] = 0;
            wirePoints[2] = corner1.gridX - start.gridX;
            wirePoints[3] = corner1.gridY - start.gridY;
            wirePoints[4] = end.gridX - start.gridX;
            wirePoints[5] = end.gridY - start.gridY;
            wirePoints[6] = 0;
            wirePoints[7] = 0;
        } else if (wCount == 3) {
            wirePoints[0] = 0;
            wirePoints[1] = 0;
            wirePoints[2] = corner1.gridX - start.gridX;
            wirePoints[3] = corner1.gridY - start.gridY;
            wirePoints[4] = corner2.gridX - start.gridX;
            wirePoints[5] = corner2.gridY - start.gridY;
            wirePoints[6] = end.gridX - start.gridX;
            wirePoints[7] = end.gridY - start.gridY;
        } else {
            // A count outside 1 to 3 leaves wireCount and the geometry unchanged. Only wirePoints
            // may already have been written.
            AppState.circuitManager.writeLog("Elem", "Warning: wrong wCount in setWirePointsFromRouting()");
            return;
        }

        wireCount = wCount;
        updateOffsetPoints();

        // For example, wCount 2 with start (10 10), corner1 (30 10) and end (30 40) gives "(2)(0
        // 0)(20 0)(20 30)(0 0)".
        String text = "(" + wireCount + ")(" + wirePoints[0] + " " + wirePoints[1] + ")(" + wirePoints[2] + " " + wirePoints[3]
                + ")(" + wirePoints[4] + " " + wirePoints[5] + ")(" + wirePoints[6] + " " + wirePoints[7] + ")";

        // The Main part's points text is kept in the format parseWirePoints reads, so it can be
        // read back.
        CircuitPart el = findElement("Main");
        if (el != null) el.setPoints(text);
        else AppState.circuitManager.writeLog("Elem", "Warning: no Main sub in setWirePointsFromRouting()");
    }

    // Fills this element from a library page and checks the settings of each of its parts.
    public void loadPageData(PartType page, boolean fastAddFlag) {
        //Settings Page
        this.type.delete(0,type.length());
        this.type.append(page.name.toString());
        this.category.delete(0, category.length());
        this.category.append(page.label.toString());
        // The page index sets the starting tap-cycling phase, so a page with an index above 0
        // draws its switched-N part from the start.
        this.count=page.index;
        // A Settings page only has its settings parts checked and copied, and none of the part
        // steps below run for it.
        if (page.name.toString().equals("Settings")) {
            validateSettings(page.children);
        }
        else
        {
        //Elements
        for (CircuitPart partTemp : page.children)
        {
                // Each library part becomes a new part filled from its text fields. Front
                // insertion reverses the page order in elements.
                CircuitPart copy = new CircuitPart(activity);
                copy.setName(partTemp.name.toString());
                copy.setKind(partTemp.kind.toString());
                copy.setBaseName(partTemp.baseName.toString());
                copy.editable.delete(0, copy.editable.length());
                copy.editable.append(partTemp.editable.toString());
                copy.code.delete(0, copy.code.length());
                copy.code.append(partTemp.code.toString());
                copy.font.delete(0, copy.font.length());
                copy.font.append(partTemp.font.toString());
                copy.setValue(partTemp.value.toString());
                copy.setSuffix(partTemp.suffix.toString());
                copy.setMinValue(partTemp.minValue.toString());
                copy.setMaxValue(partTemp.maxValue.toString());
                copy.denotation.delete(0, copy.denotation.length());
                copy.denotation.append(partTemp.denotation.toString());
                copy.setDesignation(partTemp.designation.toString());

                copy.modelType.delete(0, copy.modelType.length());
                copy.modelType.append(partTemp.modelType.toString());
                copy.subckt.delete(0, copy.subckt.length());
                copy.subckt.append(partTemp.subckt.toString());
                copy.setShift(partTemp.shift.toString());
                copy.setScale(partTemp.scale.toString());

                copy.setRotationText(partTemp.rotationText.toString());
                copy.setShowGraph(partTemp.showGraph.toString());
                copy.setShowText(partTemp.showText.toString());
                copy.showIndicator.delete(0, copy.showIndicator.length());
                copy.showIndicator.append(partTemp.showIndicator.toString());

                copy.showPlot.delete(0, copy.showPlot.length());
                copy.showPlot.append(partTemp.showPlot.toString());

                copy.showBox.delete(0, copy.showBox.length());
                copy.showBox.append(partTemp.showBox.toString());

                copy.numType.delete(0, copy.numType.length());
                copy.numType.append(partTemp.numType.toString());

                copy.setCursor1(partTemp.cursor1.toString());
                copy.setCursor2(partTemp.cursor2.toString());
                copy.setPoints(partTemp.points.toString());
                copy.setPlotColor(partTemp.plotColor.toString());
                copy.setForegroundColor(partTemp.foregroundColor.toString());
                copy.setBackgroundColor(partTemp.backgroundColor.toString());
                copy.roundedFlag.delete(0, copy.roundedFlag.length());
                copy.roundedFlag.append(partTemp.roundedFlag.toString());
                copy.setAlignment(partTemp.alignment.toString());

                elements.add(0, copy);
        }
        // Settings Main part. Its canvasTextColor is the default foreground for a normal add.
        CircuitPart mainView = AppState.settingsElement.findByName("Main");

        for (CircuitPart partTemp : elements)
        {
            partTemp.sheet= this;
            partTemp.selected = false;
            partTemp.cycleCount=0;
            // Each part's canvas view joins the manager's layout here, so it must not already have
            // a parent.
            AppState.circuitManager.layout.addView(partTemp.canvasView);

            if ((partTemp.kind!=null) && (partTemp.kind.toString().equals("label")||partTemp.kind.toString().equals("label-param"))) {partTemp.filled = true;}

            //Main

            if ((partTemp.name!=null) && partTemp.name.toString().equals("Refdes"))
            {
                // The Refdes part is highlighted and sets hasRefdes, whether or not a
                // new number is chosen.
                partTemp.highlighted = true;       //Refdes
                this.hasRefdes = true;
                // On a fast add the part keeps the designation it came with, and no new number is
                // searched for.
                if(!fastAddFlag)
                {
                    // marks the reference numbers already used by elements of the same kind
                    int[] usedNumbers = new int[300];
                    for (int index = 0; index < 300; index++) usedNumbers[index] = 0;

                    for (CircuitElement scan : AppState.circuitManager.circuitElements)
                    {
                        // Kinds match by comparing the element name with this part's denotation,
                        // ignoring case.
                        if (scan.getName().toLowerCase(Locale.ROOT).equals(partTemp.denotation.toString().toLowerCase(Locale.ROOT)) &&
                                AppState.isIntegerString(scan.getLabel()))
                        {
                            int rawValue = Integer.parseInt(scan.getLabel());
                            if ((rawValue >= 1) && (rawValue <= 299)) usedNumbers[rawValue] = 1;
                        }
                    }
                    String refdesName = "";
                    for (int index = 1; index < 300; index++)
                    {
                        if (usedNumbers[index] == 0)
                        {
                            refdesName = String.format(Locale.ROOT, "%d", index);
                            break;
                        }
                    }
                    if (refdesName.isEmpty())
                    {
                        // When 1 to 299 are all taken, the new element reuses 299.
                        refdesName = String.format(Locale.ROOT, "%d", 299);   // overflow
                    }
                    partTemp.setDesignation(refdesName);   //refdes
                }

                // The base name comes from denotation and the reference number from designation,
                // and together they become this element's name and label.
                this.name.delete(0, this.name.length());
                this.name.append(partTemp.denotation.toString());  //base

                this.label.delete(0, this.label.length());
                this.label.append(partTemp.designation.toString());  //refdes
            }

            //Range
            if(partTemp.isParamKind())
            {
                double valueDouble, factorDouble;
                // The value must parse as a float and also contain only digits, minus signs and
                // dots. A string such as "1e3" passes the first test but fails the second, so it
                // is reset to "0".
                if(partTemp.value==null || !AppState.isFloatString(partTemp.value.toString()) || !partTemp.value.toString().matches( "[-0-9.]*"))
                {
                    partTemp.setValue("0");
                    AppState.circuitManager.writeLog("Elem","Wrong value of a parameter in subsSettingAfterStringsLoading()");
                }
                //unit
                boolean unitFlag = false;
                // Order 5 stays in effect when the unit is rejected, which means the value is
                // taken unscaled.
                int unitInt = 5;
                if(partTemp.suffix!=null)
                {
                    String rawString = partTemp.suffix.toString();
                    if(rawString!=null && rawString.length()>0)
                    {
                        unitFlag = true;
                        // The first character of the suffix is the prefix and the rest is the
                        // unit, so "kV" gives unit "V". A one-character suffix gives an empty
                        // unit, which is accepted.
                        String unitRaw = rawString.substring(1);
                        if (unitRaw.equals("V")) {}
                        else if (unitRaw.equals("V<sup><small>-1</small></sup>")) {}
                        else if (unitRaw.equals("A/A")) {}
                        else if (unitRaw.equals("A/V")) {}
                        else if (unitRaw.equals("A/V\u00B2")) {}
                        else if (unitRaw.equals("V/V")) {}
                        else if (unitRaw.equals("%")) {}
                        else if (unitRaw.equals("m\u00B2")) {}
                        else if (unitRaw.equals("Wh")) {}
                        else if (unitRaw.equals("VAr")) {}
                        else if (unitRaw.equals("VA")) {}
                        else if (unitRaw.equals("Ah")) {}
                        else if (unitRaw.equals("C")) {}
                        else if (unitRaw.equals("F")) {}
                        else if (unitRaw.equals("H")) {}
                        else if (unitRaw.equals("W")) {}
                        else if (unitRaw.equals("A")) {}
                        else if (unitRaw.equals("m")) {}
                        else if (unitRaw.equals("\u00B0C")) {}
                        else if (unitRaw.equals(""))   {}
                        else if (unitRaw.equals("s")) {}
                        else if (unitRaw.equals("\u03A9")) {}
                        else if (unitRaw.equals("Hz")) {}
                        else if (unitRaw.equals("\u00B0")) {}
                        else if (unitRaw.equals("Nm/A")) {}
                        else if (unitRaw.equals("Nm/rad/s\u00B2")) {}
                        else if (unitRaw.equals("Nm/rad/s")) {}
                        else if (unitRaw.equals("V/rad/s")) {}
                        else if (unitRaw.equals("h")) {}
                        else
                        {
                            AppState.circuitManager.writeLog("Glob","Wrong unit in Glob.checkUnit()");
                            unitFlag = false;
                        }
                    }
                }
                if (unitFlag)
                {
                    unitInt = AppState.unitOrder(partTemp.suffix.toString());
                }
                else
                {
                    // A rejected or absent unit is stored as a single space, which createLabels
                    // shows as no prefix.
                    partTemp.setSuffix(" ");
                    AppState.circuitManager.writeLog("Elem","Wrong unit of a parameter in subsSettingAfterStringsLoading()");
                }
                // The parameter is scaled to base units in steps of a thousand, with order 5
                // meaning no scaling. For example, unitInt 5 gives 10^15 * 10^-15 = 1, unitInt 4
                // gives 0.001, and unitInt 6 gives 1000, so value "2.5" at order 6 becomes 2500.
                factorDouble = Math.pow(10.0, unitInt * 3) * Math.pow(10.0, -15.0);
                valueDouble = Float.parseFloat(partTemp.value.toString());
                float scaledValue = (float)(factorDouble*valueDouble);
                float minValue;
                // A missing or unparsable minimum is replaced by the global default and written
                // back into minValue, so the stored text matches the value used.
                if(partTemp.minValue!=null && AppState.isFloatString(partTemp.minValue.toString()))
                {
                    minValue = Float.parseFloat(partTemp.minValue.toString());
                }
                else
                {
                    AppState.circuitManager.writeLog("Elem","Wrong minimum value of a parameter in subsSettingAfterStringsLoading()");
                    minValue = AppState.minValue;
                    partTemp.setMinValue(String.format(Locale.ROOT, "%f", minValue));
                }
                float maxValue;
                // The maximum is handled the same way and written back into maxValue.
                if(partTemp.maxValue!=null && AppState.isFloatString(partTemp.maxValue.toString()))
                {
                    maxValue = Float.parseFloat(partTemp.maxValue.toString());
                }
                else
                {
                    AppState.circuitManager.writeLog("Elem","Wrong maximum value of a parameter in subsSettingAfterStringsLoading()");
                    maxValue = AppState.maxValue;
                    partTemp.setMaxValue(String.format(Locale.ROOT, "%f", maxValue));
                }
                // The comparison uses the scaled value in base units, so min and max are also
                // base-unit numbers. An out-of-range value resets both the unit and the value
                // below.
                if((scaledValue<minValue)||(scaledValue>maxValue))
                {
                    // Example: "5" at unit order 6 scales to 5000, which is out of range for min 0
                    // and max 1000. The suffix becomes unitValues[5] and the value "0", or the
                    // minimum when 0 lies outside the range.
                    AppState.circuitManager.writeLog("Elem","The value of " + partTemp.name.toString()+ "is outside of the range in subsSettingAfterStringsLoading()");
                    String[] unitValues;
                    String rawString = partTemp.suffix.toString();
                    String unitRaw;
                    if(rawString!=null && rawString.length()>0)
                    {
                        unitRaw = rawString.substring(1);
                    }
                    else
                    {
                        unitRaw = "error";
                    }
                    // The unit picks its prefix table, and an unknown unit uses plainPrefixes.
                    if (unitRaw.equals("V")) unitValues = AppState.voltUnits;
                    else if (unitRaw.equals("V<sup><small>-1</small></sup>")) unitValues = AppState.inverseVoltageUnits;
                    else if (unitRaw.equals("A/A")) unitValues = AppState.currentGainUnits;
                    else if (unitRaw.equals("A/V")) unitValues = AppState.conductanceUnits;
                    else if (unitRaw.equals("A/V\u00B2")) unitValues = AppState.transconductanceUnits;
                    else if (unitRaw.equals("V/V")) unitValues = AppState.voltageGainUnits;
                    else if (unitRaw.equals("%")) unitValues = AppState.percentUnits;

                    else if (unitRaw.equals("Wh")) unitValues = AppState.energyUnits;
                    else if (unitRaw.equals("m\u00B2")) unitValues = AppState.areaUnits;
                    else if (unitRaw.equals("VAr")) unitValues = AppState.reactiveUnits;        //reactive power
                    else if (unitRaw.equals("VA")) unitValues = AppState.apparentUnits;          //apparent power
                    else if (unitRaw.equals("Ah")) unitValues = AppState.chargeAhUnits;
                    else if (unitRaw.equals("C")) unitValues = AppState.chargeUnits;
                    else if (unitRaw.equals("H")) unitValues = AppState.inductanceUnits;
                    else if (unitRaw.equals("F")) unitValues = AppState.capacitanceUnits;
                    else if (unitRaw.equals("W")) unitValues = AppState.powerUnits;
                    else if (unitRaw.equals("A")) unitValues = AppState.ampereUnits;
                    else if (unitRaw.equals("m")) unitValues = AppState.lengthUnits;
                    else if (unitRaw.equals("\u00B0C")) unitValues = AppState.temperatureUnits;
                    else if (unitRaw.equals("")) unitValues = AppState.plainPrefixes;

                    else if (unitRaw.equals("s")) unitValues = AppState.timeUnits;
                    else if (unitRaw.equals("\u03A9")) unitValues = AppState.ohmUnits;
                    else if (unitRaw.equals("Hz")) unitValues = AppState.frequencyUnits;
                    else if (unitRaw.equals("\u00B0")) unitValues = AppState.angleUnits;
                    else if (unitRaw.equals("Nm/A")) unitValues = AppState.torqueUnits;
                    else if (unitRaw.equals("Nm/rad/s\u00B2")) unitValues = AppState.inertiaUnits;
                    else if (unitRaw.equals("Nm/rad/s")) unitValues = AppState.dampingUnits;
                    else if (unitRaw.equals("V/rad/s")) unitValues = AppState.voltPerRadUnits;
                    else if (unitRaw.equals("h")) unitValues = AppState.hourUnits;
                    else
                    {
                        AppState.circuitManager.writeLog("Glob","Wrong unit " + rawString + " in Glob.getUnitArrayFomUnit()");
                        unitValues = AppState.plainPrefixes;
                    }
                    // Index 5 is the order whose factor is 1, so after this the value is read as
                    // a plain base-unit number, which matches the min and max it is checked
                    // against.
                    partTemp.setSuffix(unitValues[5]);
                    // With min 10 and max 1000, 0 lies outside, so the value becomes "10.000000",
                    // as %f formats it.
                    if((0.f >= minValue) && (0.f <= maxValue))
                    {
                        partTemp.setValue("0");
                    }
                    else
                    {
                        partTemp.setValue(String.format(Locale.ROOT, "%f", minValue));
                    }
                }
            }

            //Element
            if(partTemp.isRelevantType()&& AppState.circuitManager.components.indexOf(partTemp)==-1) AppState.circuitManager.components.add(0,partTemp);

            if(partTemp.isRelevantType())
            {
                if(partTemp.isVdiff())
                {
                    // Keys of this kind look like "pin-N-M-name". For example, "pin-2-3-out" gives
                    // firstPin 2 and secondPin 3, and a 0 is raised to 1. A key that does not
                    // match leaves both pin numbers as they were.
                    Pattern pattern = Pattern.compile("pin-(\\d+)-(\\d+)-\\S+");
                    Matcher matcher = pattern.matcher(partTemp.name.toString());
                    if (matcher.matches())
                    {
                        partTemp.firstPin = Math.max(AppState.parseIntSafe(matcher.group(1)), 1);
                        partTemp.secondPin = Math.max(AppState.parseIntSafe(matcher.group(2)), 1);
                    }
                    else
                    {
                        AppState.circuitManager.writeLog("Elem","Wrong measuring label name in subsSettingAfterStringsLoading()");
                    }
                }
                else
                {
                    // Keys of this kind look like "pin-N-name", e.g. "pin-4-in" gives firstPin 4,
                    // and a 0 is raised to 1.
                    Pattern pattern = Pattern.compile("pin-(\\d+)-\\S+");
                    Matcher matcher = pattern.matcher(partTemp.name.toString());
                    if (matcher.matches())
                    {
                        partTemp.firstPin = Math.max(AppState.parseIntSafe(matcher.group(1)), 1);
                    }
                    else
                    {
                        AppState.circuitManager.writeLog("Elem","Wrong measuring label name in subsSettingAfterStringsLoading()");
                    }
                }
            }
            ////colorIndex////
            if(partTemp.isRelevantType())
            {
                // An integer plot colour from 1 to 20 keeps its trace slot and marks it used.
                // 7-segment displays with any show flag, and meters showing text, take slot 19.
                // Everything else is stored as "0".
                if ((partTemp.plotColor != null) && partTemp.plotColor.length() > 0 && AppState.isIntegerString(partTemp.plotColor.toString()))
                {
                    int symbolIdInt = Integer.parseInt(partTemp.plotColor.toString());
                    if ((symbolIdInt >= 1) && (symbolIdInt <= 20))
                    {
                        partTemp.colorIndex = symbolIdInt;
                        if (AppState.circuitManager.components.indexOf(partTemp) == -1) AppState.circuitManager.components.add(0, partTemp);
                        AppState.usedPlotColors[symbolIdInt] = 1;
                    } else if (getType().equals("7-segment display") &&
                            (partTemp.showPlot.toString().equals("yes") || partTemp.showGraph.toString().equals("yes")||
                                    partTemp.showText.toString().equals("yes") || partTemp.showIndicator.toString().equals("yes")))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setPlotColor("19");
                        if (AppState.circuitManager.components.indexOf(partTemp) == -1) AppState.circuitManager.components.add(0, partTemp);
                        AppState.usedPlotColors[19] = 1;
                    }
                    else if ((getType().equals("Ohmmeter") || getType().equals("Voltmeter") || getType().equals("Ammeter")) &&
                            partTemp.showText.toString().equals("yes"))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setPlotColor("19");
                        if (AppState.circuitManager.components.indexOf(partTemp) == -1) AppState.circuitManager.components.add(0, partTemp);
                        AppState.usedPlotColors[19] = 1;
                    }
                    else
                    {
                        partTemp.setPlotColor("0");
                    }
                }
                else
                {
                    if (getType().equals("7-segment display") &&
                            (partTemp.showPlot.toString().equals("yes") || partTemp.showGraph.toString().equals("yes")||
                                    partTemp.showText.toString().equals("yes") || partTemp.showIndicator.toString().equals("yes")))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setPlotColor("19");
                        if (AppState.circuitManager.components.indexOf(partTemp) == -1) AppState.circuitManager.components.add(0, partTemp);
                        AppState.usedPlotColors[19] = 1;
                    }
                    else if ((getType().equals("Ohmmeter") || getType().equals("Voltmeter") || getType().equals("Ammeter")) &&
                            partTemp.showText.toString().equals("yes"))
                    {
                        partTemp.colorIndex = 19;
                        partTemp.setPlotColor("19");
                        if (AppState.circuitManager.components.indexOf(partTemp) == -1) AppState.circuitManager.components.add(0, partTemp);
                        AppState.usedPlotColors[19] = 1;
                    }
                    else
                    {
                        partTemp.setPlotColor("0");
                    }
                }
            }

            //Cursors
            if(partTemp.isRelevantType())
            {
                if ((partTemp.cursor1!=null) && partTemp.cursor1.toString().equals("yes"))
                {
                    // Only one part in the whole circuit may hold cursor1 "yes". The previous
                    // holder is switched to "no", redrawn and re-boxed before this part takes its
                    // place.
                    if (AppState.circuitManager.cursor1Part != null)
                    {
                        AppState.circuitManager.cursor1Part.setCursor1("no");
                        CircuitPart previousRole = AppState.circuitManager.cursor1Part;
                        previousRole.sheet.createLabels(previousRole, false,true,true,true);
                        AppState.circuitManager.cursor1Part.sheet.createBoundingAndSelectBox();
                    }
                    AppState.circuitManager.cursor1Part = partTemp;
                }
                if ((partTemp.cursor2!=null) && partTemp.cursor2.toString().equals("yes"))
                {
                    // The cursor2 flag follows the same one-holder rule as cursor1.
                    if (AppState.circuitManager.cursor2Part != null)
                    {
                        AppState.circuitManager.cursor2Part.setCursor2("no");
                        CircuitPart previousCategory = AppState.circuitManager.cursor2Part;
                        previousCategory.sheet.createLabels(previousCategory, false,true,true,true);
                        AppState.circuitManager.cursor2Part.sheet.createBoundingAndSelectBox();
                    }
                    AppState.circuitManager.cursor2Part = partTemp;
                }
            }

            if (partTemp.isFilled())     //primary label
            {
                Pattern pattern;
                Matcher matcher;
                // shift of the label
                if ((partTemp.shift!=null) && (partTemp.shift.length() > 0))
                {
                    // Shift text looks like "(12 -8)", which gives dragX 12 and dragY -8. Anything
                    // else resets to "(0 0)".
                    pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
                    matcher = pattern.matcher(partTemp.shift);
                    if (matcher.matches())
                    {
                        partTemp.dragX = AppState.parseIntSafe(matcher.group(1));
                        partTemp.dragY = AppState.parseIntSafe(matcher.group(2));
                    }
                    else
                    {
                        partTemp.setShift("(0 0)");
                        partTemp.dragX = 0;
                        partTemp.dragY = 0;
                        AppState.circuitManager.writeLog("Elem","Wrong value of shift in subsSettingAfterStringsLoading()");
                    }
                }
                else
                {
                    partTemp.setShift("(0 0)");
                    partTemp.dragX = 0;
                    partTemp.dragY = 0;
                }

                float scale = 1.f;
                boolean correctFlag;
                // scale must parse and lie in 0.1 to 10. Otherwise the text is reset to "1" and
                // scaleFactor becomes 1.
                if ((partTemp.scale!=null) && (partTemp.scale.length() > 0))
                {
                    float scaleValue;
                    if (AppState.isFloatString(partTemp.scale.toString()))
                    {
                        scaleValue = Float.parseFloat(partTemp.scale.toString());
                        if ((scaleValue < 0.1) || (scaleValue > 10.f)) correctFlag = true;
                        else correctFlag = false;
                    }
                    else
                    {
                        scaleValue = 1.f;
                        correctFlag = true;
                    }

                    if(correctFlag)
                    {
                        partTemp.setScale("1");
                        AppState.circuitManager.writeLog("Elem","Wrong value of scale in subsSettingAfterStringsLoading()");
                    }
                    else
                    {
                        scale = scaleValue;
                    }
                    partTemp.scaleFactor = scale;
                }
                else
                {
                    partTemp.setScale("1");
                    partTemp.scaleFactor = 1.f;
                }
                int labelRotation;
                // Label rotation must be 0, 90, 180 or 270. It becomes baseRotation, which
                // createLabels adds to the symbol's angle.
                if ((partTemp.rotationText!=null) && (partTemp.rotationText.length() > 0))
                {
                    if(AppState.isIntegerString(partTemp.rotationText.toString()))
                    {
                        labelRotation = Integer.parseInt(partTemp.rotationText.toString());
                        if((labelRotation==0)||(labelRotation==90)||(labelRotation==180)||(labelRotation==270)) correctFlag = false;
                        else correctFlag = true;
                    }
                    else
                    {
                        labelRotation = 0;
                        correctFlag = true;
                    }
                    if(correctFlag)
                    {
                        partTemp.setRotationText("0");
                        AppState.circuitManager.writeLog("Elem","Wrong value of rotation in subsSettingAfterStringsLoading()");
                        labelRotation = 0;
                    }
                    partTemp.baseRotation = labelRotation;
                }
                else
                {
                    partTemp.setRotationText("0");
                    partTemp.baseRotation = 0;
                }

                //background color
                int color = 0;
                boolean colorCorrect = false;
                if ((partTemp.backgroundColor!=null) && (partTemp.backgroundColor.length() > 0))
                {
                    if (AppState.isColorString(partTemp.backgroundColor.toString()))
                    {
                        color = Color.parseColor(partTemp.backgroundColor.toString());
                        colorCorrect = true;
                    }
                    else AppState.circuitManager.writeLog("Elem","Wrong background color in subsSettingAfterStringsLoading()");
                }
                else AppState.circuitManager.writeLog("Elem","Wrong background color in subsSettingAfterStringsLoading()");
                // This fallback colour is used whenever the backgroundColor text is missing or is
                // not a valid colour string.
                if (!colorCorrect) color = Color.parseColor("#ffdddddd");
                partTemp.fillColor = color;

                //Foreground color
                colorCorrect = false;
                // Relevant parts take their colour from traceColors at colorIndex. Other parts, or
                // a bad entry, fall back to the settings colour or to the part's own foreground.
                if((partTemp.isRelevantType()))
                {
                    if(AppState.isColorString(AppState.traceColors[partTemp.colorIndex]))
                    {
                        color = Color.parseColor(AppState.traceColors[partTemp.colorIndex]);
                        colorCorrect = true;
                    }
                    else AppState.circuitManager.writeLog("Elem","Wrong plotColorNumber in subsSettingAfterStringsLoading()");
                }
                if(!colorCorrect)
                {
                    // A normal add takes the colour from the "Main" library part and records it in
                    // foregroundColor. A fast add reuses the foregroundColor the part already
                    // carries.
                    if (!fastAddFlag)
                    {
                        if (AppState.isColorString(mainView.canvasTextColor.toString()))
                        {
                            color = Color.parseColor(mainView.canvasTextColor.toString());
                            partTemp.setForegroundColor(mainView.canvasTextColor.toString());
                            colorCorrect = true;
                        } else
                            AppState.circuitManager.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }
                    else
                    {
                        if ((partTemp.foregroundColor!=null) && partTemp.foregroundColor.length() > 0)
                        {
                            if (AppState.isColorString(partTemp.foregroundColor.toString()))
                            {
                                color = Color.parseColor(partTemp.foregroundColor.toString());
                                colorCorrect = true;
                            } else
                                AppState.circuitManager.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                        } else
                            AppState.circuitManager.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }

                    if (!colorCorrect) color = Color.parseColor("#ff000000");
                }

                // The foreground colour is kept in foreColor.
                partTemp.foreColor = color;

                //alignment
                boolean wrongAlignment = false;
                // Alignment accepts Default, Center, Right or Left, and createLabels maps the last
                // three to codes 0, 8 and 7.
                if ((partTemp.alignment!=null) && (partTemp.alignment.toString().equals("Default") || partTemp.alignment.toString().equals("Center") ||
                        partTemp.alignment.toString().equals("Right") || partTemp.alignment.toString().equals("Left")))
                    {}
                else wrongAlignment = true;
                if(wrongAlignment)
                {
                    partTemp.setAlignment("Default");
                    AppState.circuitManager.writeLog("Elem","Wrong alignment in subsSettingAfterStringsLoading()");
                }

                //Font
                String fontString = AppState.fontName;
                // An empty font falls back to AppState.fontName as the font.
                if((partTemp.font!=null) && (partTemp.font.length()>0))
                {
                    fontString = partTemp.font.toString();
                }
                partTemp.drawable.setFont(fontString);
            }
        }
        }

        //picture
        if(page.name.toString().equals("Picture") || page.name.toString().startsWith("Custom"))
        {
            // Picture and Custom pages load their image after all parts are set up. The result is
            // not checked, so a failed load keeps the current bitmap.
            loadPictureBitmap();
        }
        else if(page.name.toString().equals("Advanced text"))
        {
            // "Advanced text" builds its WebView content from the parts just loaded.
            configureWebView();
        }
    }

    // Adds to the segment how far it runs over this element's body rectangles and, if requested, its blocking pins.
    public void measureOverlap(Bounds segment, boolean withPins) {
        // Runs along an axis-aligned segment from pointE to pointF and adds the length inside each
        // box it crosses to overlapLength. Example: a vertical segment at x 50 from y 0 to 200
        // adds 80 for box (0, 40)-(100, 120), and the same segment from y 60 adds 60.
        GridPoint topLeft = new GridPoint();
        GridPoint bottomRight = new GridPoint();
        GridPoint start = segment.pointE;
        int startX = start.gridX;
        int startY = start.gridY;
        GridPoint end = segment.pointF;
        int endX = end.gridX;
        int endY = end.gridY;
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minY = Math.min(startY, endY);
        int maxY = Math.max(startY, endY);
        // Without isWire only bounds[0] is read; a wire reads all three boxes.
        int count = isWire ? 3 : 1;
        for (int index = 0; index < count; index++) {
            topLeft.gridX = bounds[index][0];
            int right = bounds[index][2];
            bottomRight.gridX = right;
            topLeft.gridY = bounds[index][1];
            int bottom = bounds[index][3];
            bottomRight.gridY = bottom;
            int left = topLeft.gridX;
            // The comparisons are strict, so a segment lying exactly on a box edge does not count.
            if (maxX > left && minX < right) {
                int top = topLeft.gridY;
                if (maxY > top && minY < bottom) {
                    int overlap;
                    if (startX == endX) {
                        overlap = bottom - top - Math.max(0, minY - top) - Math.max(0, bottomRight.gridY - maxY);
                    } else {
                        overlap = right - left - Math.max(0, minX - left) - Math.max(0, bottomRight.gridX - maxX);
                    }
                    if (overlap > 0) {
                        segment.overlapLength += overlap;
                        // Crossing a wire's box counts as 10 body hits, against 1 for any other
                        // element.
                        if (isWire) {
                            segment.bodyHits += 10;
                        } else {
                            segment.bodyHits++;
                        }
                    }
                }
            }
        }
        if (!withPins) {
            return;
        }
        // With withPins set, each filled part of this element that shows any label also blocks,
        // adding labelHits instead of bodyHits.
        for (CircuitPart pin : elements) {
            if (pin.isFilled()) {
                int blocking;
                // Text boxes and the measuring pins of meters never block
                if (!getType().equals("Textbox") && (!type.toString().equals("Ohmmeter") || !pin.name.toString()
                        .equals("pin-1-ohmmeter-I") && !pin.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))
                        && (!type.toString().equals("Voltmeter") || !pin.name.toString().equals("pin-1-2-voltmeter-Vdiff"))
                        && (!type.toString().equals("Ammeter") || !pin.name.toString().equals("pin-1-ammeter-I"))) {
                    // Any one of showText, showIndicator, showGraph or showPlot set to "yes" makes
                    // the pin block; a null flag counts as not set.
                    if (pin.showText == null || !pin.showText.toString().equals("yes")) {
                        if (pin.showIndicator == null || !pin.showIndicator.toString().equals("yes")) {
                            if (pin.showGraph == null || !pin.showGraph.toString().equals("yes")) {
                                if (pin.showPlot == null || !pin.showPlot.toString().equals("yes")) {
                                    blocking = 0;
                                } else {
                                    blocking = 1;
                                }
                            } else {
                                blocking = 1;
                            }
                        } else {
                            blocking = 1;
                        }
                    } else {
                        blocking = 1;
                    }
                } else {
                    blocking = 0;
                }
                if (blocking == 1) {
                    pin.fillEdges(topLeft, bottomRight);
                    int left = topLeft.gridX;
                    if (maxX > left) {
                        int right = bottomRight.gridX;
                        if (minX < right) {
                            int top = topLeft.gridY;
                            if (maxY > top) {
                                int bottom = bottomRight.gridY;
                                if (minY < bottom) {
                                    int overlap;
                                    if (startX == endX) {
                                        overlap = bottom - top - Math.max(0, minY - top) - Math.max(0, bottomRight.gridY - maxY);
                                    } else {
                                        overlap = right - left - Math.max(0, minX - left) - Math.max(0, bottomRight.gridX - maxX);
                                    }
                                    if (overlap > 0) {
                                        segment.overlapLength += overlap;
                                        segment.labelHits++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a triangle whose apex is the second point when flip is set and the first otherwise,
     * with a base of width size centred on the other point.
     */
    public void drawTriangleArrow(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float size, boolean flip, boolean horz) {
        // After the swap below, (xc, yc) is the apex and (x1, y1) is the centre of the base.
        float xc;
        float yc;
        if (flip) {
            xc = x2;
            yc = y2;
        } else {
            xc = x1;
            yc = y1;
            x1 = x2;
            y1 = y2;
        }

        // The base is vertical without horz and horizontal with it; size 4 gives a base from
        // 2 below to 2 above the point. A size of 0.1 or less draws nothing.
        if (!horz && (size > 0.1)) {
            float xd = 0.5f*size;
            float yo = y1 - xd;
            canvas.drawLine(x1, yo, xc, yc, paint);
            float yd = xd + y1;
            canvas.drawLine(xc, yc, x1, yd, paint);
            // The third line closes the base, so the triangle is outlined, not filled.
            canvas.drawLine(x1, yo, x1, yd, paint);
        } else if (size > 0.1) {
            float xofs = 0.5f*size;
            float xo = x1 - xofs;
            canvas.drawLine(xo, y1, xc, yc, paint);
            float xe = xofs + x1;
            canvas.drawLine(xc, yc, xe, y1, paint);
            canvas.drawLine(xo, y1, xe, y1, paint);
        }
    }
}
