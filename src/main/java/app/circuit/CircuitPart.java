/*
 * Holds one circuit part: its text properties as mutable string buffers, its drawing flags and
 * geometry, and an Android View that draws the part and lets the user drag it. The constructor
 * builds a paint, a 1×1 placeholder bitmap, a long-press detector and the view, then gives every
 * property its own empty buffer. In Normal mode the view's onDraw sizes itself to width×height and
 * paints the fill, hover stroke, selection stroke, marker line, and then the bitmap or the text
 * drawable. It then places itself using the sheet's rotation and grid offset plus the part's own
 * drag. A touch-down selects the part, and only after a long press has switched the manager to
 * PAGE_DRAG_SUB do moves shift it. On touch-up the drag is written into the shift buffer.
 */
package app.circuit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;

import java.util.Locale;

/**
 * The constructor gives each StringBuffer field its own empty buffer. The setters clear and refill
 * that same buffer instead of replacing it, so a buffer handed out by a getter keeps showing the
 * latest text.
 */
public class CircuitPart {
    /**
     * Added to the sheet's rotation when the view sets its rotation in onDraw.
     */
    public int rotation;
    public RelativeLayout parentLayout;
    /**
     * Supplies the base rotation, the grid offset and the type string that onDraw and onTouchEvent
     * read. It is not set here, so it must be assigned before the view is drawn or touched.
     */
    public CircuitElement sheet;
    /**
     * Read on touch-down before the manager refresh. Only a part that was not yet selected goes
     * through the selection steps.
     */
    public boolean selected;
    public int signalIndex;
    /**
     * Raw screen coordinates of the last touch-down. Each move measures its distance from these.
     */
    public int touchStartX;
    public int touchStartY;
    public GestureDetector gestureDetector;
    /**
     * Together with anchorY, this is the rotation centre in the same space as offsetX/offsetY.
     * onDraw subtracts the offset to turn it into a pivot inside the view.
     */
    public float anchorX;
    public float anchorY;
    /**
     * Base position of the view before the drag and the sheet's grid offset are added to the
     * translation.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Width and height are floats. onDraw rounds them up to whole pixels for the layout size and
     * uses the exact values for drawing.
     */
    public float width;
    public float height;
    public MainActivity activity;
    public Paint paint;
    public TextDrawable drawable;
    public boolean visible;
    public boolean highlighted;
    public boolean filled;
    public int firstPin;
    public int secondPin;
    public Bitmap bitmap;
    public float dialValue;
    /**
     * Drag distance in unscaled canvas units. It is added to the translation in onDraw and written
     * as "(dragX dragY)" into shift on touch-up.
     */
    public int dragX;
    public int dragY;
    /**
     * Snapshot of dragX/dragY taken at touch-down. Each move adds its scaled distance to this
     * snapshot, not to the running value, so rounding does not pile up across moves.
     */
    public int dragStartX;
    public int dragStartY;
    /**
     * These six flags choose what onDraw paints. visible and the five below are ORed: if all are
     * false, the view shrinks to 1×1.
     */
    public boolean hoverStroke;
    public boolean selectionStroke;
    public boolean fillBackground;
    public boolean flagged;
    public boolean markerVisible;
    public boolean altMarker;
    /**
     * Corner radius in pixels for the fill, used only when roundedFlag is "yes".
     */
    public float cornerRadius;
    /**
     * Reused for every rounded fill, so onDraw does not allocate a rectangle per frame.
     */
    public RectF bounds;
    /**
     * Four ints read by fillEdges as x and y of a first point, then x and y of a second point.
     */
    public int[] edges;
    public float scaleFactor;
    public int baseRotation;
    public int fillColor;
    public int foreColor;
    /**
     * Index into AppState.traceColors for the marker line colour.
     */
    public int colorIndex;
    public int cycleCount;
    public float simulatedValue;
    public Vibrator vibrator;
    public View canvasView;
    public StringBuffer name;
    public StringBuffer label;
    public StringBuffer font;
    public StringBuffer kind;
    public StringBuffer baseName;
    public StringBuffer movable;
    public StringBuffer value;
    public StringBuffer unit;
    public StringBuffer symbolName;
    public StringBuffer showBox;
    public StringBuffer dcStep;
    public StringBuffer backgroundColor;
    public StringBuffer description;
    public StringBuffer title;
    public StringBuffer code;
    public StringBuffer text;
    public StringBuffer dragOffset;
    public StringBuffer minValue;
    public StringBuffer showPlot;
    public StringBuffer bitmapFlag;
    public StringBuffer showText;
    public StringBuffer showIndicator;
    public StringBuffer color;
    public StringBuffer modelType;
    public StringBuffer numType;
    public StringBuffer cursor2;
    public StringBuffer showGrid;
    public StringBuffer cursor1;
    public StringBuffer maxValue;
    public StringBuffer status;
    public StringBuffer subckt;
    public StringBuffer shift;
    public StringBuffer scale;
    public StringBuffer rotationText;
    public StringBuffer transStart;
    public StringBuffer acStop;
    public StringBuffer boxMargins;
    public StringBuffer plotForegroundColor;
    public StringBuffer transInitCond;
    public StringBuffer acPointCount;
    public StringBuffer minSize;
    public StringBuffer alignment;
    public StringBuffer version;
    public StringBuffer analysis;
    public StringBuffer boxBorderColor;
    public StringBuffer canvasBackgroundColor;
    public StringBuffer acStart;
    public StringBuffer denotation;
    public StringBuffer autoTime;
    public StringBuffer suffix;
    public StringBuffer graphLineWidth;
    public StringBuffer roundedFlag;
    public StringBuffer overlay;
    public StringBuffer textboxMargins;
    public StringBuffer foregroundColor;
    public StringBuffer dcSrc;
    public StringBuffer iecFlag;
    public StringBuffer gridColor;
    public StringBuffer sheetName;
    public StringBuffer acType;
    public StringBuffer truthTable;
    public StringBuffer markerName;
    public StringBuffer bundleId;
    public StringBuffer descriptor;
    public StringBuffer strokeName;
    public StringBuffer precision;
    public StringBuffer showPins;
    public StringBuffer iecSymbols;
    public StringBuffer controlColor;
    public StringBuffer editable;
    public StringBuffer plotColor;
    public StringBuffer showGraph;
    public StringBuffer points;
    public StringBuffer designation;
    public StringBuffer transStop;
    public StringBuffer transPointCount;
    public StringBuffer dcStart;
    public StringBuffer dcStop;
    public StringBuffer canvasTextColor;
    public StringBuffer lineWidth;
    public StringBuffer maxSize;
    public StringBuffer lineColor;
    public StringBuffer plotBackgroundColor;
    public StringBuffer forcePreserve;
    public StringBuffer forceGear;

    /**
     * Sets the defaults every part starts with. The view created here refers back to this object's
     * fields, and those fields are read only when the view later draws or is touched.
     */
    public CircuitPart(MainActivity activity) {
        this.activity = activity;
        this.paint = new Paint();
        // The square cap makes stroked rectangles meet fully at the corners. The same paint and
        // width are used for the hover, selection and marker strokes.
        this.paint.setStrokeCap(Paint.Cap.SQUARE);
        this.paint.setStrokeWidth(5);
        this.drawable = new TextDrawable();
        this.visible = false;
        this.highlighted=false;
        this.filled=false;
        this.firstPin = 1;
        this.secondPin = 1;
        // A 1×1 placeholder. onDraw draws a bitmap only when it is wider than 1 pixel, so this one
        // is never painted. A real bitmap has to come in through setBitmap.
        this.bitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // When a background colour is in use, the placeholder takes that colour's red, green and
        // blue with alpha forced to 255, so it is fully opaque. Otherwise it is erased to 0, which
        // is fully transparent.
        if(AppState.useBackgroundColor) {
            int background = AppState.backgroundColor;
            this.bitmap.eraseColor(Color.argb(255,Color.red(background),Color.green(background),Color.blue(background)));
        }
        else this.bitmap.eraseColor(0);
        // The dial value starts at 1. Callers change it through setDialValue.
        this.dialValue=1;
        this.dragX=0;
        this.dragY=0;
        this.hoverStroke=false;
        this.selectionStroke=false;
        this.fillBackground=false;
        this.flagged=false;
        this.markerVisible=false;
        this.altMarker=false;
        // 20 pixels of rounding for both the x and y corner radii of a rounded fill.
        this.cornerRadius=20;
        this.bounds=new RectF();
        // Starts as four zeros, so fillEdges gives (0,0) and (0,0) until something fills it.
        this.edges=new int[4];
        this.scaleFactor=1;
        this.baseRotation=0;
        this.fillColor=0;
        this.foreColor=0;
        this.colorIndex=0;
        this.cycleCount=0;
        // The simulated value starts at 0, not 1, unlike scaleFactor.
        this.simulatedValue=0;
        // Used only by the long-press callback below.
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Moves reach the drag code only after this long press has set the manager's mode to
        // PAGE_DRAG_SUB. A plain touch-and-move therefore selects the part but does not move it.
        // The 100 ms vibration tells the user dragging has started.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                AppState.circuitManager.mode = CircuitManager.PageState.PAGE_DRAG_SUB;
                CircuitPart.this.vibrator.vibrate(100L);
            }
        });
        // Each part owns one view that does both the drawing and the touch handling. Its layout
        // params are cast to RelativeLayout.LayoutParams, so its parent must be a RelativeLayout.
        this.canvasView=new View(activity){
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // Looked up on every draw. Its iecSymbols value decides below whether "-iec" and
                // "-ieee" variants of a part are shown.
                CircuitPart sheetElement=AppState.settingsElement.findByName("Main");
                // Outside Normal mode nothing is painted. Control falls through to the code that
                // shrinks the view to 1×1.
                if(AppState.modeName.equals("Normal")) {
                    if(visible|| selectionStroke || hoverStroke || fillBackground || markerVisible || altMarker){
                        CircuitPart.checkNotNull(CircuitPart.this);
                        // A part whose name ends in "-iec" is hidden only when the main page's
                        // iecSymbols is exactly "no".
                        if(!name.toString().endsWith("-iec") || !sheetElement.iecSymbols.toString().equals("no")){
                            CircuitPart.checkNotNull(CircuitPart.this);
                            // A part whose name ends in "-ieee" is hidden only when the main
                            // page's iecSymbols is exactly "yes". Any other value shows both
                            // kinds.
                            if(!name.toString().endsWith("-ieee") || !sheetElement.iecSymbols.toString().equals("yes")){
                                // The view is resized to the part on each draw, rounding up. For
                                // example, a width of 10.2 becomes 11 pixels, so nothing drawn up
                                // to 10.2 is clipped.
                                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)this.getLayoutParams();
                                layoutParams.width=(int)Math.ceil(width);
                                layoutParams.height=(int)Math.ceil(height);
                                this.setLayoutParams(layoutParams);

                                // Draw the background
                                if(fillBackground){
                                    // When bitmapFlag is "yes", the fill is skipped even if only
                                    // the placeholder bitmap is set. A null bitmapFlag counts as
                                    // not "yes".
                                    if(bitmapFlag==null || !bitmapFlag.toString().equals("yes")){
                                        paint.setColor(fillColor);
                                        paint.setStyle(Paint.Style.FILL);
                                        // A rounded fill needs a RectF, so the shared bounds is
                                        // set to the full part size. A square fill draws straight
                                        // from the four numbers.
                                        if(roundedFlag !=null && roundedFlag.toString().equals("yes")){
                                            bounds.set(0,0,width,height);
                                            canvas.drawRoundRect(bounds,cornerRadius,cornerRadius,paint);
                                        }else canvas.drawRect(0,0,width,height,paint);
                                    }
                                }
                                // Draw the hover stroke
                                if(hoverStroke){
                                    // Hover is drawn before the selection stroke. Where both are
                                    // set, the red selection outline ends up on top.
                                    paint.setColor(AppState.hoverColor);
                                    paint.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(0,0,width,height,paint);
                                }
                                // Draw the selection stroke
                                if(selectionStroke){
                                    // The selection outline is always red, whatever colour the
                                    // hover stroke uses. Both strokes share the paint's width of
                                    // 5.
                                    paint.setColor(Color.RED);
                                    paint.setStyle(Paint.Style.STROKE);
                                    canvas.drawRect(0,0,width,height,paint);
                                }
                                // Draw the marker line
                                if(markerVisible || altMarker){
                                    // colorIndex must be a valid index into AppState.traceColors.
                                    // Color.parseColor throws IllegalArgumentException for a name
                                    // it does not know.
                                    paint.setColor(Color.parseColor(AppState.traceColors[colorIndex]));
                                    paint.setStyle(Paint.Style.STROKE);
                                    // The marker is a vertical line along the left edge, from the
                                    // top to the full height.
                                    canvas.drawLine(0,0,0,height,paint);
                                }
                                // The bitmap wins only when bitmapFlag is "yes" and the bitmap is
                                // real (wider than 1 pixel). Otherwise the text drawable is used,
                                // but only when visible is set. With only a stroke flag set, just
                                // the strokes appear.
                                if(bitmapFlag!=null && bitmapFlag.toString().equals("yes") && bitmap.getWidth()>1) canvas.drawBitmap(bitmap, 0, 0, null);
                                else if(visible) drawable.draw(canvas);
                                // The anchor is in the same space as the offset, and the view's
                                // origin is moved by the offset. Subtracting the offset gives the
                                // pivot inside the view. For example, anchor (50,40) with offset
                                // (30,20) gives pivot (20,20).
                                setPivotX(anchorX -offsetX);
                                setPivotY(anchorY -offsetY);
                                // The part turns by the sheet's rotation plus its own, around the
                                // pivot set just above.
                                setRotation(sheet.rotation + rotation);
                                // The final position adds the base offset, the user's drag and the
                                // sheet's grid offset. For example, offsetX 30, dragX 8 and a grid
                                // x of 100 give a translation of 138.
                                setTranslationX(offsetX +dragX + sheet.offset.gridX);
                                setTranslationY(offsetY +dragY + sheet.offset.gridY);
                                // Restores before the early return. The return keeps the 1×1
                                // shrink below from undoing the size just set.
                                canvas.restore();
                                return;
                            }
                        }
                    }
                }
                // Reached when the part is not drawn: not in Normal mode, no drawing flag set, or
                // filtered out by the iec checks. The view stays in its parent but is sized to
                // 1×1.
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)this.getLayoutParams();
                layoutParams.width=1;
                layoutParams.height=1;
                this.setLayoutParams(layoutParams);
                canvas.restore();
            }
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event){
                CircuitPart.checkNotNull(CircuitPart.this);
                // Parts on a Textbox sheet never handle touches here. Returning false lets the
                // event go on to other views.
                if(!sheet.getType().equals("Textbox")){
                    CircuitPart.checkNotNull(CircuitPart.this);
                    // Only movable parts react, and not while the manager is in selection or wire
                    // mode. Any movable value other than exactly "no", including an empty one,
                    // counts as movable.
                    if(!movable.toString().equals("no") &&
                            AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_SELECTION &&
                            AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_WIRE){
                        // Outside Normal mode the touch is not consumed.
                        if(!AppState.modeName.equals("Normal")) return false;
                        // Every event is fed to the detector, not just touch-down, because it
                        // needs the whole sequence to recognise a long press.
                        gestureDetector.onTouchEvent(event);
                        // Raw screen coordinates are used because the view itself moves as dragX
                        // changes. Coordinates relative to the view would shift under the finger.
                        int x=(int)event.getRawX();
                        int y=(int)event.getRawY();
                        // Masking off the pointer index bits leaves the bare action code for the
                        // switch.
                        switch(event.getAction()&MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_DOWN:
                                CircuitPart.this.touchStartX=x;
                                CircuitPart.this.touchStartY=y;
                                CircuitPart.this.dragStartX=CircuitPart.this.dragX;
                                CircuitPart.this.dragStartY=CircuitPart.this.dragY;
                                // Captured before the refresh call, so the check below uses the
                                // selection as it was when this touch began.
                                boolean wasSelected=CircuitPart.this.selected;
                                AppState.circuitManager.refresh(false,false);
                                // An already selected part skips these steps. Touching it again
                                // only records the start point for a possible drag.
                                if(!wasSelected){
                                    CircuitPart.this.selected=true;
                                    CircuitPart.this.selectionStroke=true;
                                    AppState.circuitManager.selectedPart=CircuitPart.this;
                                    CircuitPart.this.sheet.setActive(true,true);
                                    // The parent layout is found lazily on first need and cached.
                                    // Invalidating it makes the new selection stroke redraw.
                                    if(CircuitPart.this.parentLayout==null) CircuitPart.this.parentLayout=(RelativeLayout)CircuitPart.this.canvasView.getParent();
                                    CircuitPart.this.parentLayout.invalidate();
                                    AppState.circuitManager.updateSelectionMode();
                                    if(AppState.modeName.equals("Normal")) AppState.circuitManager.ensureActivity();
                                    AppState.circuitManager.verifyActivity();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Without a prior long press, moves are swallowed by returning
                                // true, and the part stays where it is.
                                if(AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_DRAG_SUB) return true;
                                // The screen distance from the touch-down point is divided by the
                                // scale and rounded together with the drag the part had at that
                                // point. For example, a 15-pixel move at scale 2 from dragX 0 gives
                                // round(7.5) = 8. At scale 4, four 1-pixel steps add 1.
                                CircuitPart.this.dragX=Math.round((x-CircuitPart.this.touchStartX)/ AppState.scale + CircuitPart.this.dragStartX);
                                // Same calculation as for x, using the vertical distance and
                                // dragStartY.
                                CircuitPart.this.dragY=Math.round((y-CircuitPart.this.touchStartY)/ AppState.scale + CircuitPart.this.dragStartY);
                                if(CircuitPart.this.parentLayout==null) CircuitPart.this.parentLayout=(RelativeLayout)CircuitPart.this.canvasView.getParent();
                                // Invalidating the parent triggers onDraw, which applies the new
                                // drag through the translation.
                                CircuitPart.this.parentLayout.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                                if(AppState.modeName.equals("Normal")){
                                    // The drag is saved as text. Locale.ROOT keeps plain ASCII
                                    // digits and minus signs whatever the device locale is. For
                                    // example, dragX 8 and dragY -3 give "(8 -3)".
                                    CircuitPart.this.setShift(String.format(Locale.ROOT,"(%d %d)",CircuitPart.this.dragX,CircuitPart.this.dragY));
                                    // Setting the mode back to idle means later moves will not
                                    // drag again until another long press.
                                    AppState.circuitManager.mode= CircuitManager.PageState.PAGE_IDLE;
                                    AppState.circuitManager.advanceSlot();
                                    AppState.dumpCircuitState("Sub's ACTION_UP");
                                }
                                break;
                        }
                        // Every action of a movable part in Normal mode is consumed, including
                        // ones the switch ignores.
                        return true;
                    }
                }
                return false;
            }
        };
        name = new StringBuffer();
        label = new StringBuffer();
        font = new StringBuffer();
        kind = new StringBuffer();
        baseName = new StringBuffer();
        movable = new StringBuffer();
        value = new StringBuffer();
        unit = new StringBuffer();
        symbolName = new StringBuffer();
        showBox = new StringBuffer();
        dcStep = new StringBuffer();
        backgroundColor = new StringBuffer();
        description = new StringBuffer();
        title = new StringBuffer();
        code = new StringBuffer();
        text = new StringBuffer();
        dragOffset = new StringBuffer();
        minValue = new StringBuffer();
        showPlot = new StringBuffer();
        bitmapFlag = new StringBuffer();
        showText = new StringBuffer();
        showIndicator = new StringBuffer();
        color = new StringBuffer();
        modelType = new StringBuffer();
        numType = new StringBuffer();
        cursor2 = new StringBuffer();
        showGrid = new StringBuffer();
        cursor1 = new StringBuffer();
        maxValue = new StringBuffer();
        status = new StringBuffer();
        subckt = new StringBuffer();
        shift = new StringBuffer();
        scale = new StringBuffer();
        rotationText = new StringBuffer();
        transStart = new StringBuffer();
        acStop = new StringBuffer();
        boxMargins = new StringBuffer();
        plotForegroundColor = new StringBuffer();
        transInitCond = new StringBuffer();
        acPointCount = new StringBuffer();
        minSize = new StringBuffer();
        alignment = new StringBuffer();
        version = new StringBuffer();
        analysis = new StringBuffer();
        boxBorderColor = new StringBuffer();
        canvasBackgroundColor = new StringBuffer();
        acStart = new StringBuffer();
        denotation = new StringBuffer();
        autoTime = new StringBuffer();
        suffix = new StringBuffer();
        graphLineWidth = new StringBuffer();
        roundedFlag = new StringBuffer();
        overlay = new StringBuffer();
        textboxMargins = new StringBuffer();
        foregroundColor = new StringBuffer();
        dcSrc = new StringBuffer();
        iecFlag = new StringBuffer();
        gridColor = new StringBuffer();
        sheetName = new StringBuffer();
        acType = new StringBuffer();
        truthTable = new StringBuffer();
        markerName = new StringBuffer();
        bundleId = new StringBuffer();
        descriptor = new StringBuffer();
        strokeName = new StringBuffer();
        precision = new StringBuffer();
        showPins = new StringBuffer();
        iecSymbols = new StringBuffer();
        controlColor = new StringBuffer();
        editable = new StringBuffer();
        plotColor = new StringBuffer();
        showGraph = new StringBuffer();
        points = new StringBuffer();
        designation = new StringBuffer();
        transStop = new StringBuffer();
        transPointCount = new StringBuffer();
        dcStart = new StringBuffer();
        dcStop = new StringBuffer();
        canvasTextColor = new StringBuffer();
        lineWidth = new StringBuffer();
        maxSize = new StringBuffer();
        lineColor = new StringBuffer();
        plotBackgroundColor = new StringBuffer();
        forcePreserve = new StringBuffer();
        forceGear = new StringBuffer();
    }

    // Throws a NullPointerException for a null part, otherwise hands it back
    public static CircuitPart checkNotNull(CircuitPart me) {
        if(me==null) throw null;
        return me;
    }

    /**
     * Clears the buffer and appends the new text into the same object. As with
     * StringBuffer.append, a null str stores the four letters "null".
     */
    public void setControlColor(String str) {
        controlColor.delete(0,controlColor.length());
        controlColor.append(str);
    }

    /**
     * Returns the live buffer, not a copy, so later setGridColor calls show through it and edits
     * to it change the part.
     */
    public StringBuffer getGridColor() {
        return gridColor;
    }

    /**
     * On the "Main" element, "yes" makes findSymbol prefer "-iec" symbols and hides "-ieee" parts.
     * "no" hides "-iec" parts.
     */
    public void setIecSymbols(String str) {
        iecSymbols.delete(0,iecSymbols.length());
        iecSymbols.append(str);
    }

    /**
     * A null name counts as not an input.
     */
    public boolean isInputType(){
        if(name!=null) return name.toString().endsWith("-I");
        else return false;
    }

    public void setSuffix(String str) {
        suffix.delete(0,suffix.length());
        suffix.append(str);
    }

    /**
     * Only reads the flag. Nothing in this class draws differently when it is set.
     */
    public boolean isFilled(){
        return filled;
    }

    public void setShowPins(String str) {
        showPins.delete(0,showPins.length());
        showPins.append(str);
    }

    public boolean isRelevantType(){
        // True for names ending in "-V", "-I" or "-Vdiff".
        return isV() || isInputType() || isVdiff();
    }

    public void setOverlay(String str) {
        overlay.delete(0,overlay.length());
        overlay.append(str);
    }

    /**
     * Matches exactly "param" or "label-param". Case and spaces must match.
     */
    public boolean isParamKind() {
        if(kind!=null) if(kind.toString().equals("param")) return true;
        return kind.toString().equals("label-param");
    }

    public void setIecFlag(String str) {
        iecFlag.delete(0,iecFlag.length());
        iecFlag.append(str);
    }

    /**
     * Exact, case-sensitive match on "Phase". A null numType gives false.
     */
    public boolean isPhase(){
        return numType!=null && numType.toString().equals("Phase");
    }

    public void setMarkerName(String str) {
        markerName.delete(0,markerName.length());
        markerName.append(str);
    }

    public boolean isVdiff(){
        // "-Vdiff" is a separate suffix. A name ending in "-Vdiff" does not end in "-V", so isV()
        // is false for it.
        if(name!=null) return name.toString().endsWith("-Vdiff");
        else return false;
    }

    public void setCanvasBackgroundColor(String str) {
        canvasBackgroundColor.delete(0,canvasBackgroundColor.length());
        canvasBackgroundColor.append(str);
    }

    /**
     * Matches only the exact ending "-V". A name like "X-Vdiff" gives false here.
     */
    public boolean isV(){
        if(name!=null) return name.toString().endsWith("-V");
        else return false;
    }

    public void setAutoTime(String str) {
        autoTime.delete(0,autoTime.length());
        autoTime.append(str);
    }

    /**
     * Gives the same answer as isV() || isVdiff().
     */
    public boolean isVOrVdiff(){
        if(name!=null) return name.toString().endsWith("-V") || name.toString().endsWith("-Vdiff");
        else return false;
    }

    public void setBackgroundColor(String str) {
        backgroundColor.delete(0,backgroundColor.length());
        backgroundColor.append(str);
    }

    public void setDenotation(String str) {
        denotation.delete(0,denotation.length());
        denotation.append(str);
    }

    public void setDcStep(String str) {
        dcStep.delete(0,dcStep.length());
        dcStep.append(str);
    }

    public void setCode(String str) {
        code.delete(0,code.length());
        code.append(str);
    }

    /**
     * The name's suffix drives isV, isVdiff, isInputType and the "-iec"/"-ieee" filtering in
     * onDraw.
     */
    public void setName(String str) {
        name.delete(0,name.length());
        name.append(str);
    }

    public void setNumType(String str){
        numType.delete(0,numType.length());
        numType.append(str);
    }

    public void setDescriptor(String str) {
        descriptor.delete(0,descriptor.length());
        descriptor.append(str);
    }

    public void setVersion(String str) {
        version.delete(0,version.length());
        version.append(str);
    }

    public void setBundleId(String str) {
        bundleId.delete(0,bundleId.length());
        bundleId.append(str);
    }

    public void setCursor1(String str){
        cursor1.delete(0,cursor1.length());
        cursor1.append(str);
    }

    public void setAcType(String str) {
        acType.delete(0,acType.length());
        acType.append(str);
    }

    public void setShowPlot(String str) {
        showPlot.delete(0,showPlot.length());
        showPlot.append(str);
    }

    /**
     * Only "yes" rounds the background fill, using cornerRadius.
     */
    public void setRoundedFlag(String str) {
        roundedFlag.delete(0,roundedFlag.length());
        roundedFlag.append(str);
    }

    public void setMinValue(String str){
        minValue.delete(0,minValue.length());
        minValue.append(str);
    }

    public void setDragOffset(String str) {
        dragOffset.delete(0,dragOffset.length());
        dragOffset.append(str);
    }

    public void setModelType(String str){
        modelType.delete(0,modelType.length());
        modelType.append(str);
    }

    /**
     * Only "yes" makes onDraw use the bitmap, and it also suppresses the background fill.
     */
    public void setBitmapFlag(String str){
        bitmapFlag.delete(0,bitmapFlag.length());
        bitmapFlag.append(str);
    }

    public void setAlignment(String str) {
        alignment.delete(0,alignment.length());
        alignment.append(str);
    }

    public void setBoxMargins(String str) {
        boxMargins.delete(0, boxMargins.length());
        boxMargins.append(str);
    }

    public void setShowIndicator(String str) {
        showIndicator.delete(0,showIndicator.length());
        showIndicator.append(str);
    }

    public void setPlotForegroundColor(String str) {
        plotForegroundColor.delete(0,plotForegroundColor.length());
        plotForegroundColor.append(str);
    }

    public void setDcSrc(String str){
        dcSrc.delete(0,dcSrc.length());
        dcSrc.append(str);
    }

    public void setAcPointCount(String str) {
        acPointCount.delete(0,acPointCount.length());
        acPointCount.append(str);
    }

    public void setColor(String str) {
        color.delete(0,color.length());
        color.append(str);
    }

    public void setSheetName(String str) {
        sheetName.delete(0,sheetName.length());
        sheetName.append(str);
    }

    public void setShowText(String str){
        showText.delete(0,showText.length());
        showText.append(str);
    }

    public void setMinSize(String str) {
        minSize.delete(0,minSize.length());
        minSize.append(str);
    }

    public void setText(String str) {
        text.delete(0,text.length());
        text.append(str);
    }

    public void setTruthTable(String str) {
        truthTable.delete(0,truthTable.length());
        truthTable.append(str);
    }

    public void setValue(String str) {
        value.delete(0, value.length());
        value.append(str);
    }

    public void setGraphLineWidth(String str){
        graphLineWidth.delete(0,graphLineWidth.length());
        graphLineWidth.append(str);
    }

    public void setForegroundColor(String str) {
        foregroundColor.delete(0,foregroundColor.length());
        foregroundColor.append(str);
    }

    public void setStrokeName(String str){
        strokeName.delete(0,strokeName.length());
        strokeName.append(str);
    }

    public void setLabel(String str) {
        label.delete(0,label.length());
        label.append(str);
    }

    public void setTextboxMargins(String str) {
        textboxMargins.delete(0,textboxMargins.length());
        textboxMargins.append(str);
    }

    /**
     * The touch-up handler writes here in the "(dragX dragY)" form.
     */
    public void setShift(String str) {
        shift.delete(0,shift.length());
        shift.append(str);
    }

    public void setAnalysis(String str) {
        analysis.delete(0,analysis.length());
        analysis.append(str);
    }

    public void setSubckt(String str) {
        subckt.delete(0,subckt.length());
        subckt.append(str);
    }

    public void setBoxBorderColor(String str) {
        boxBorderColor.delete(0,boxBorderColor.length());
        boxBorderColor.append(str);
    }

    public void setMaxValue(String str){
        maxValue.delete(0,maxValue.length());
        maxValue.append(str);
    }

    public void setBaseName(String str) {
        baseName.delete(0,baseName.length());
        baseName.append(str);
    }

    public void setStatus(String str) {
        status.delete(0,status.length());
        status.append(str);
    }

    public void setPrecision(String str) {
        precision.delete(0,precision.length());
        precision.append(str);
    }

    public void setKind(String str) {
        kind.delete(0,kind.length());
        kind.append(str);
    }

    public void setCursor2(String str){
        cursor2.delete(0,cursor2.length());
        cursor2.append(str);
    }

    public void setShowBox(String str) {
        showBox.delete(0,showBox.length());
        showBox.append(str);
    }

    public void setShowGrid(String str){
        showGrid.delete(0,showGrid.length());
        showGrid.append(str);
    }

    public void setSymbolName(String str) {
        symbolName.delete(0,symbolName.length());
        symbolName.append(str);
    }

    public void setAcStart(String str) {
        acStart.delete(0,acStart.length());
        acStart.append(str);
    }

    public void setGridColor(String str) {
        gridColor.delete(0,gridColor.length());
        gridColor.append(str);
    }

    public void setAcStop(String str) {
        acStop.delete(0,acStop.length());
        acStop.append(str);
    }

    public int getCycleCount(){
        return cycleCount;
    }

    public void setScale(String str) {
        scale.delete(0,scale.length());
        scale.append(str);
    }

    public StringBuffer getLabel() {
        return label;
    }

    public void setTransStart(String str) {
        transStart.delete(0,transStart.length());
        transStart.append(str);
    }

    public StringBuffer getShift() {
        return shift;
    }

    public void setRotationText(String str) {
        rotationText.delete(0, rotationText.length());
        rotationText.append(str);
    }

    public StringBuffer getSubckt() {
        return subckt;
    }

    public void setDescription(String str) {
        description.delete(0,description.length());
        description.append(str);
    }

    public StringBuffer getMaxValue() {
        return maxValue;
    }

    public void setFont(String str) {
        font.delete(0,font.length());
        font.append(str);
    }

    public StringBuffer getStatus() {
        return status;
    }

    public void setTitle(String str) {
        title.delete(0,title.length());
        title.append(str);
    }

    public StringBuffer getKind() {
        return kind;
    }

    /**
     * Only "no" stops the part from being selected and dragged by touch.
     */
    public void setMovable(String str) {
        movable.delete(0,movable.length());
        movable.append(str);
    }

    public StringBuffer getShowBox() {
        return showBox;
    }

    public void setUnit(String str) {
        unit.delete(0,unit.length());
        unit.append(str);
    }

    public StringBuffer getSymbolName() {
        return symbolName;
    }

    public StringBuffer getTitle() {
        return title;
    }

    public StringBuffer getMovable() {
        return movable;
    }

    public CircuitElement getSheet() {
        return sheet;
    }

    public StringBuffer getUnit() {
        return unit;
    }

    public StringBuffer getControlColor() {
        return controlColor;
    }

    public StringBuffer getIecSymbols() {
        return iecSymbols;
    }

    public StringBuffer getSuffix() {
        return suffix;
    }

    public StringBuffer getShowPins() {
        return showPins;
    }

    public StringBuffer getOverlay() {
        return overlay;
    }

    public StringBuffer getIecFlag() {
        return iecFlag;
    }

    public int getForeColor(){
        return foreColor;
    }

    // Custom parts use their "symbol" element's symbol; otherwise the IEC variant is preferred when the main page asks for it
    public SymbolDef findSymbol() {
        CircuitPart sheetElement=AppState.settingsElement.findByName("Main");
        // A Custom sheet's Main part takes its symbol from the sheet's "symbol" element. That
        // element's value is the key into AppState.symbolDefs, so the element must exist.
        if(sheet.getType().startsWith("Custom") && kind.toString().equals("Main")){
            CircuitPart e=sheet.findElement("symbol");
            return AppState.symbolDefs.get(e.value.toString());
        }else if(sheetElement.iecSymbols.toString().equals("yes")){
            // Tries the IEC variant first and falls back to the plain name. For baseName "X" it
            // looks up "X-iec", then "X". The result can still be null if neither key exists.
            SymbolDef sym=AppState.symbolDefs.get(baseName.toString()+"-iec");
            if(sym==null) sym=AppState.symbolDefs.get(baseName.toString());
            return sym;
        }
        // With iecSymbols anything other than "yes", only the plain base name is looked up.
        return AppState.symbolDefs.get(baseName.toString());
    }

    public StringBuffer getMarkerName() {
        return markerName;
    }

    public StringBuffer getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }

    public StringBuffer getAutoTime() {
        return autoTime;
    }

    public StringBuffer getBackgroundColor() {
        return backgroundColor;
    }

    public StringBuffer getDenotation() {
        return denotation;
    }

    public StringBuffer getDcStep() {
        return dcStep;
    }

    public StringBuffer getCode() {
        return code;
    }

    public StringBuffer getName() {
        return name;
    }

    public StringBuffer getNumType() {
        return numType;
    }

    public int getFirstPin() {
        return firstPin;
    }

    public StringBuffer getDescriptor() {
        return descriptor;
    }

    public StringBuffer getVersion() {
        return version;
    }

    public StringBuffer getBundleId() {
        return bundleId;
    }

    public StringBuffer getCursor1() {
        return cursor1;
    }

    public void setTransInitCond(String str) {
        transInitCond.delete(0,transInitCond.length());
        transInitCond.append(str);
    }

    public StringBuffer getAcType() {
        return acType;
    }

    public StringBuffer getBoxMargins() {
        return boxMargins;
    }

    public StringBuffer getShowPlot() {
        return showPlot;
    }

    public StringBuffer getPlotForegroundColor() {
        return plotForegroundColor;
    }

    public StringBuffer getRoundedFlag() {
        return roundedFlag;
    }

    public StringBuffer getAcPointCount() {
        return acPointCount;
    }

    public StringBuffer getMinValue() {
        return minValue;
    }

    public StringBuffer getSheetName() {
        return sheetName;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public StringBuffer getMinSize() {
        return minSize;
    }

    public StringBuffer getDragOffset() {
        return dragOffset;
    }

    public StringBuffer getTruthTable() {
        return truthTable;
    }

    public StringBuffer getModelType() {
        return modelType;
    }

    public StringBuffer getGraphLineWidth() {
        return graphLineWidth;
    }

    public StringBuffer getBitmapFlag() {
        return bitmapFlag;
    }

    public StringBuffer getStrokeName() {
        return strokeName;
    }

    public StringBuffer getAlignment() {
        return alignment;
    }

    public float getHeight() {
        return height;
    }

    public StringBuffer getShowIndicator() {
        return showIndicator;
    }

    public StringBuffer getTextboxMargins() {
        return textboxMargins;
    }

    public StringBuffer getDcSrc() {
        return dcSrc;
    }

    public float getWidth() {
        return width;
    }

    public StringBuffer getColor() {
        return color;
    }

    public StringBuffer getAnalysis() {
        return analysis;
    }

    public StringBuffer getShowText() {
        return showText;
    }

    public StringBuffer getBoxBorderColor() {
        return boxBorderColor;
    }

    public StringBuffer getText() {
        return text;
    }

    public int getSignalIndex() {
        return signalIndex;
    }

    public StringBuffer getValue() {
        return value;
    }

    public StringBuffer getBaseName() {
        return baseName;
    }

    public TextDrawable getDrawable() {
        return drawable;
    }

    public StringBuffer getPrecision() {
        return precision;
    }

    public StringBuffer getForegroundColor() {
        return foregroundColor;
    }

    public StringBuffer getCursor2() {
        return cursor2;
    }

    public StringBuffer getShowGrid() {
        return showGrid;
    }

    public StringBuffer getAcStart() {
        return acStart;
    }

    public StringBuffer getAcStop() {
        return acStop;
    }

    public StringBuffer getScale() {
        return scale;
    }

    public StringBuffer getTransStart() {
        return transStart;
    }

    public StringBuffer getRotationText() {
        return rotationText;
    }

    public StringBuffer getDescription() {
        return description;
    }

    public StringBuffer getFont() {
        return font;
    }

    public StringBuffer getTransInitCond() {
        return transInitCond;
    }

    /**
     * Stored as is, with no redraw triggered here.
     */
    public void setSimulatedValue(float f){
        this.simulatedValue=f;
    }

    /**
     * Replaces the bitmap reference. It is drawn only if bitmapFlag is "yes" and the new bitmap is
     * wider than 1 pixel.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
    }

    /**
     * Stored as is. The constructor starts it at 1.
     */
    public void setDialValue(float f){
        this.dialValue=f;
    }

    public void setCycleCount(int i){
        cycleCount=i;
    }

    public void setEditable(String str) {
        editable.delete(0,editable.length());
        editable.append(str);
    }
    public StringBuffer getEditable() {
        return editable;
    }
    public void setPlotColor(String str) {
        plotColor.delete(0,plotColor.length());
        plotColor.append(str);
    }
    public StringBuffer getPlotColor() {
        return plotColor;
    }
    public void setShowGraph(String str) {
        showGraph.delete(0,showGraph.length());
        showGraph.append(str);
    }
    public StringBuffer getShowGraph() {
        return showGraph;
    }
    public void setPoints(String str) {
        points.delete(0,points.length());
        points.append(str);
    }
    public StringBuffer getPoints() {
        return points;
    }
    public void setDesignation(String str) {
        designation.delete(0,designation.length());
        designation.append(str);
    }
    public StringBuffer getDesignation() {
        return designation;
    }
    public void setTransStop(String str) {
        transStop.delete(0,transStop.length());
        transStop.append(str);
    }
    public StringBuffer getTransStop() {
        return transStop;
    }
    public void setTransPointCount(String str) {
        transPointCount.delete(0,transPointCount.length());
        transPointCount.append(str);
    }
    public StringBuffer getTransPointCount() {
        return transPointCount;
    }
    public void setDcStart(String str) {
        dcStart.delete(0,dcStart.length());
        dcStart.append(str);
    }
    public StringBuffer getDcStart() {
        return dcStart;
    }
    public void setDcStop(String str) {
        dcStop.delete(0,dcStop.length());
        dcStop.append(str);
    }
    public StringBuffer getDcStop() {
        return dcStop;
    }
    public void setCanvasTextColor(String str) {
        canvasTextColor.delete(0,canvasTextColor.length());
        canvasTextColor.append(str);
    }
    public StringBuffer getCanvasTextColor() {
        return canvasTextColor;
    }
    public void setLineWidth(String str) {
        lineWidth.delete(0,lineWidth.length());
        lineWidth.append(str);
    }
    public StringBuffer getLineWidth() {
        return lineWidth;
    }
    public void setMaxSize(String str) {
        maxSize.delete(0,maxSize.length());
        maxSize.append(str);
    }
    public StringBuffer getMaxSize() {
        return maxSize;
    }
    public void setLineColor(String str) {
        lineColor.delete(0,lineColor.length());
        lineColor.append(str);
    }
    public StringBuffer getLineColor() {
        return lineColor;
    }
    public void setPlotBackgroundColor(String str) {
        plotBackgroundColor.delete(0,plotBackgroundColor.length());
        plotBackgroundColor.append(str);
    }
    public StringBuffer getPlotBackgroundColor() {
        return plotBackgroundColor;
    }
    public void setForcePreserve(String str) {
        forcePreserve.delete(0,forcePreserve.length());
        forcePreserve.append(str);
    }
    public StringBuffer getForcePreserve() {
        return forcePreserve;
    }
    public void setForceGear(String str) {
        forceGear.delete(0,forceGear.length());
        forceGear.append(str);
    }
    public StringBuffer getForceGear() {
        return forceGear;
    }
    /**
     * Copies edges[0] and edges[1] into the first point and edges[2] and edges[3] into the second.
     * Both points must be non-null, and the array keeps its constructor length of four.
     */
    public void fillEdges(GridPoint point, GridPoint point2){
        point.gridX=edges[0];
        point.gridY=edges[1];
        point2.gridX=edges[2];
        point2.gridY=edges[3];
    }
}
