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
 * A placed circuit part. It owns its own View (canvasView), which draws the part and moves it when
 * dragged. Its text attributes are StringBuffers that are changed in place, so any reference a
 * caller holds stays current.
 */
public class CircuitPart {
    public int rotation;
    public RelativeLayout parentLayout;
    public CircuitElement sheet2;
    public boolean selected;
    public int layer;
    public int touchStartX;
    public int touchStartY;
    public GestureDetector gestureDetector;
    public float anchorX;
    public float anchorY;
    public float offsetX;
    public float offsetY;
    public float width;
    public float height;
    public MainActivity activity;
    public Paint paint;
    public TextDrawable drawable;
    public boolean visible;
    public boolean highlighted;
    public boolean filled;
    public int unitWidth;
    public int unitHeight;
    public Bitmap bitmap;
    public float alpha;
    public int dragX;
    public int dragY;
    public int dragStartX;
    public int dragStartY;
    public boolean hoverStroke;
    public boolean errorStroke;
    public boolean fillBackground;
    public boolean flagged;
    public boolean markerVisible;
    public boolean altMarker;
    public float cornerRadius;
    public RectF bounds;
    public int[] edges;
    public float scaleFactor;
    public int tint;
    public int fillColor;
    public int pinIndex;
    public int colorIndex;
    public int pageIndex;
    public float zoomFactor;
    public Vibrator vibrator;
    public View canvasView;
    public StringBuffer type;
    public StringBuffer label;
    public StringBuffer caption;
    public StringBuffer kind;
    public StringBuffer baseName;
    public StringBuffer movable;
    public StringBuffer prefix;
    public StringBuffer unit;
    public StringBuffer symbolName;
    public StringBuffer note;
    public StringBuffer hint;
    public StringBuffer tooltip;
    public StringBuffer description;
    public StringBuffer title;
    public StringBuffer code;
    public StringBuffer text;
    public StringBuffer dragOffset;
    public StringBuffer format;
    public StringBuffer pattern;
    public StringBuffer bitmapFlag;
    public StringBuffer style;
    public StringBuffer shape;
    public StringBuffer color;
    public StringBuffer group;
    public StringBuffer phase;
    public StringBuffer category;
    public StringBuffer variant;
    public StringBuffer role;
    public StringBuffer mode;
    public StringBuffer status;
    public StringBuffer source;
    public StringBuffer target;
    public StringBuffer input;
    public StringBuffer output;
    public StringBuffer origin;
    public StringBuffer path;
    public StringBuffer lane;
    public StringBuffer bundle;
    public StringBuffer reference;
    public StringBuffer alias;
    public StringBuffer displayName;
    public StringBuffer nameText;
    public StringBuffer idText;
    public StringBuffer version;
    public StringBuffer rating;
    public StringBuffer legend;
    public StringBuffer summary;
    public StringBuffer detail;
    public StringBuffer tail;
    public StringBuffer suffix;
    public StringBuffer extra;
    public StringBuffer roundedFlag;
    public StringBuffer overlay;
    public StringBuffer tag;
    public StringBuffer annotation;
    public StringBuffer signal;
    public StringBuffer iecFlag;
    public StringBuffer wireName;
    public StringBuffer sheetName;
    public StringBuffer ruleName;
    public StringBuffer truthTable;
    public StringBuffer markerName;
    public StringBuffer bundleId;
    public StringBuffer descriptor;
    public StringBuffer strokeName;
    public StringBuffer colorSpec;
    public StringBuffer sizeText;
    public StringBuffer levelText;
    public StringBuffer flagText;
    public StringBuffer unitText;
    public StringBuffer symbolId;
    public StringBuffer enabledFlag;
    public StringBuffer owner;
    public StringBuffer colorName;
    public StringBuffer scope2;
    public StringBuffer scope;
    public StringBuffer identifier;
    public StringBuffer dcStop;
    public StringBuffer marker;
    public StringBuffer fillColorName;
    public StringBuffer highlightColorName;
    public StringBuffer ruleText;
    public StringBuffer suffix2;
    public StringBuffer hintText;
    public StringBuffer labelText;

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
        this.unitWidth = 1;
        this.unitHeight = 1;
        // The 1x1 bitmap is only a placeholder. onDraw draws the bitmap only when it is wider than
        // 1 pixel, so this one is never drawn.
        this.bitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // With a background colour set, the placeholder is filled with that colour at alpha 255.
        // Otherwise it is fully transparent (0).
        if(AppState.useBackgroundColor) {
            int background = AppState.backgroundColor;
            this.bitmap.eraseColor(Color.argb(255,Color.red(background),Color.green(background),Color.blue(background)));
        }
        else this.bitmap.eraseColor(0);
        this.alpha=1;
        this.dragX=0;
        this.dragY=0;
        this.hoverStroke=false;
        this.errorStroke=false;
        this.fillBackground=false;
        this.flagged=false;
        this.markerVisible=false;
        this.altMarker=false;
        // This radius is used only when the background fill is drawn with roundedFlag "yes".
        this.cornerRadius=20;
        this.bounds=new RectF();
        this.edges=new int[4];
        this.scaleFactor=1;
        this.tint=0;
        this.fillColor=0;
        this.pinIndex=0;
        this.colorIndex=0;
        this.pageIndex=0;
        // The simulated value starts at 0, not 1, unlike scaleFactor.
        this.zoomFactor=0;
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                AppState.circuitManager.mode = CircuitManager.PageState.PAGE_DRAG_SUB;
                CircuitPart.this.vibrator.vibrate(100L);
            }
        });
        this.canvasView=new View(activity){
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                CircuitPart sheetElement=AppState.settingsElement.findByName("Main");
                if(AppState.modeName.equals("Normal")) {
                    // The part draws only if at least one of these flags is set. Otherwise it
                    // takes the 1x1 path at the end of onDraw.
                    if(visible|| errorStroke || hoverStroke || fillBackground || markerVisible || altMarker){
                        CircuitPart.checkNotNull(CircuitPart.this);
                        // A part whose name ends in "-iec" is hidden only when the main page's
                        // iecSymbols is exactly "no".
                        if(!type.toString().endsWith("-iec") || !sheetElement.levelText.toString().equals("no")){
                            CircuitPart.checkNotNull(CircuitPart.this);
                            // A part whose name ends in "-ieee" is hidden only when the main
                            // page's iecSymbols is exactly "yes". Any other value shows both
                            // kinds.
                            if(!type.toString().endsWith("-ieee") || !sheetElement.levelText.toString().equals("yes")){
                                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)this.getLayoutParams();
                                // Rounding up keeps fractional sizes from clipping the last pixel.
                                // For example, a width of 10.2 gives 11.
                                layoutParams.width=(int)Math.ceil(width);
                                layoutParams.height=(int)Math.ceil(height);
                                this.setLayoutParams(layoutParams);

                                // Draw the background
                                if(fillBackground){
                                    // When the bitmap is in use, the background fill is skipped
                                    // and the bitmap covers the area instead.
                                    if(bitmapFlag==null || !bitmapFlag.toString().equals("yes")){
                                        paint.setColor(fillColor);
                                        paint.setStyle(Paint.Style.FILL);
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
                                if(errorStroke){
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
                                    // The marker is a vertical line along the left edge, at x = 0.
                                    canvas.drawLine(0,0,0,height,paint);
                                }
                                // The bitmap is drawn in place of the renderer only when
                                // bitmapFlag is "yes" and a real bitmap (wider than 1 pixel) is
                                // set. The content is drawn last, over the strokes.
                                if(bitmapFlag!=null && bitmapFlag.toString().equals("yes") && bitmap.getWidth()>1) canvas.drawBitmap(bitmap, 0, 0, null);
                                else if(visible) drawable.draw(canvas);
                                // The pivot is the anchor expressed relative to the view's origin,
                                // so rotation turns around the anchor point. For example, anchor
                                // 50 with offset 30 gives pivot 20.
                                setPivotX(anchorX -offsetX);
                                setPivotY(anchorY -offsetY);
                                // The sheet's rotation and the part's own rotation add up. For
                                // example, 90 + 90 turns the view 180 degrees.
                                setRotation(sheet2.rotation + rotation);
                                // The final position adds the part offset, the current drag and
                                // the sheet's grid offset. For example, 30 + 5 + 100 gives 135.
                                setTranslationX(offsetX +dragX + sheet2.offset.gridX);
                                setTranslationY(offsetY +dragY + sheet2.offset.gridY);
                                // restore is called before the early return so that save and
                                // restore stay paired.
                                canvas.restore();
                                return;
                            }
                        }
                    }
                }
                // Hidden parts, or any view mode other than "Normal", shrink to 1x1 rather than
                // leaving the layout. Pivot, rotation and translation are not updated on this
                // path.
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
                // Parts on a "Textbox" sheet never handle touches.
                if(!sheet2.getType().equals("Textbox")){
                    CircuitPart.checkNotNull(CircuitPart.this);
                    // Parts with movable "no", and touches in selection or wire mode, fall through
                    // to return false so the touch goes elsewhere.
                    if(!movable.toString().equals("no") &&
                            AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_SELECTION &&
                            AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_WIRE){
                        if(!AppState.modeName.equals("Normal")) return false;
                        gestureDetector.onTouchEvent(event);
                        // Raw screen coordinates are used because the view itself moves during a
                        // drag. Coordinates relative to the view would shift under the finger.
                        int x=(int)event.getRawX();
                        int y=(int)event.getRawY();
                        switch(event.getAction()&MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_DOWN:
                                CircuitPart.this.touchStartX=x;
                                CircuitPart.this.touchStartY=y;
                                CircuitPart.this.dragStartX=CircuitPart.this.dragX;
                                CircuitPart.this.dragStartY=CircuitPart.this.dragY;
                                // The selection state is read before refresh(false, false), so the
                                // decision uses the state at the moment of touch. A second touch
                                // on a selected part does not run the selection steps again.
                                boolean wasSelected=CircuitPart.this.selected;
                                AppState.circuitManager.refresh(false,false);
                                if(!wasSelected){
                                    CircuitPart.this.selected=true;
                                    CircuitPart.this.errorStroke=true;
                                    AppState.circuitManager.clipboardElement=CircuitPart.this;
                                    CircuitPart.this.sheet2.setActive(true,true);
                                    // The parent layout is looked up lazily and cached on first
                                    // use.
                                    if(CircuitPart.this.parentLayout==null) CircuitPart.this.parentLayout=(RelativeLayout)CircuitPart.this.canvasView.getParent();
                                    CircuitPart.this.parentLayout.invalidate();
                                    AppState.circuitManager.updateSelectionMode();
                                    if(AppState.modeName.equals("Normal")) AppState.circuitManager.ensureActivity();
                                    AppState.circuitManager.verifyActivity();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Outside PAGE_DRAG_SUB the move is still consumed, but the part
                                // does not move.
                                if(AppState.circuitManager.mode!= CircuitManager.PageState.PAGE_DRAG_SUB) return true;
                                // The screen distance from the touch-down point is divided by the
                                // scale and rounded together with the drag the part had at that
                                // point. For example, a 15-pixel move at scale 2 from dragX 0 gives
                                // round(7.5) = 8. At scale 4, four 1-pixel steps add 1.
                                CircuitPart.this.dragX=Math.round((x-CircuitPart.this.touchStartX)/ AppState.scale + CircuitPart.this.dragStartX);
                                CircuitPart.this.dragY=Math.round((y-CircuitPart.this.touchStartY)/ AppState.scale + CircuitPart.this.dragStartY);
                                if(CircuitPart.this.parentLayout==null) CircuitPart.this.parentLayout=(RelativeLayout)CircuitPart.this.canvasView.getParent();
                                CircuitPart.this.parentLayout.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                                if(AppState.modeName.equals("Normal")){
                                    // Locale.ROOT keeps ASCII digits and the plain minus sign
                                    // whatever the device locale is. For example, a drag of 12, -3
                                    // is stored as "(12 -3)".
                                    CircuitPart.this.setTarget(String.format(Locale.ROOT,"(%d %d)",CircuitPart.this.dragX,CircuitPart.this.dragY));
                                    AppState.circuitManager.mode= CircuitManager.PageState.PAGE_IDLE;
                                    AppState.circuitManager.advanceSlot();
                                    AppState.dumpCircuitState("Sub's ACTION_UP");
                                }
                                break;
                        }
                        // Returning true for every action keeps the rest of the gesture coming to
                        // this view.
                        return true;
                    }
                }
                return false;
            }
        };
        // Each buffer is created once here. All setters clear and refill the same buffer and never
        // replace it.
        type = new StringBuffer();
        label = new StringBuffer();
        caption = new StringBuffer();
        kind = new StringBuffer();
        baseName = new StringBuffer();
        movable = new StringBuffer();
        prefix = new StringBuffer();
        unit = new StringBuffer();
        symbolName = new StringBuffer();
        note = new StringBuffer();
        hint = new StringBuffer();
        tooltip = new StringBuffer();
        description = new StringBuffer();
        title = new StringBuffer();
        code = new StringBuffer();
        text = new StringBuffer();
        dragOffset = new StringBuffer();
        format = new StringBuffer();
        pattern = new StringBuffer();
        bitmapFlag = new StringBuffer();
        style = new StringBuffer();
        shape = new StringBuffer();
        color = new StringBuffer();
        group = new StringBuffer();
        phase = new StringBuffer();
        category = new StringBuffer();
        variant = new StringBuffer();
        role = new StringBuffer();
        mode = new StringBuffer();
        status = new StringBuffer();
        source = new StringBuffer();
        target = new StringBuffer();
        input = new StringBuffer();
        output = new StringBuffer();
        origin = new StringBuffer();
        path = new StringBuffer();
        lane = new StringBuffer();
        bundle = new StringBuffer();
        reference = new StringBuffer();
        alias = new StringBuffer();
        displayName = new StringBuffer();
        nameText = new StringBuffer();
        idText = new StringBuffer();
        version = new StringBuffer();
        rating = new StringBuffer();
        legend = new StringBuffer();
        summary = new StringBuffer();
        detail = new StringBuffer();
        tail = new StringBuffer();
        suffix = new StringBuffer();
        extra = new StringBuffer();
        roundedFlag = new StringBuffer();
        overlay = new StringBuffer();
        tag = new StringBuffer();
        annotation = new StringBuffer();
        signal = new StringBuffer();
        iecFlag = new StringBuffer();
        wireName = new StringBuffer();
        sheetName = new StringBuffer();
        ruleName = new StringBuffer();
        truthTable = new StringBuffer();
        markerName = new StringBuffer();
        bundleId = new StringBuffer();
        descriptor = new StringBuffer();
        strokeName = new StringBuffer();
        colorSpec = new StringBuffer();
        sizeText = new StringBuffer();
        levelText = new StringBuffer();
        flagText = new StringBuffer();
        unitText = new StringBuffer();
        symbolId = new StringBuffer();
        enabledFlag = new StringBuffer();
        owner = new StringBuffer();
        colorName = new StringBuffer();
        scope2 = new StringBuffer();
        scope = new StringBuffer();
        identifier = new StringBuffer();
        dcStop = new StringBuffer();
        marker = new StringBuffer();
        fillColorName = new StringBuffer();
        highlightColorName = new StringBuffer();
        ruleText = new StringBuffer();
        suffix2 = new StringBuffer();
        hintText = new StringBuffer();
        labelText = new StringBuffer();
    }

    // Throws a NullPointerException for a null part, otherwise hands it back
    public static CircuitPart checkNotNull(CircuitPart me) {
        if(me==null) throw null;
        return me;
    }

    /**
     * All setters follow this pattern. They clear, then append, so the buffer's identity is kept.
     * A null argument is stored as the text "null", because of how StringBuffer.append works.
     */
    public void setFlagText(String str) {
        flagText.delete(0,flagText.length());
        flagText.append(str);
    }

    /**
     * Getters return the live buffer, not a copy. Changing the returned buffer changes the part.
     */
    public StringBuffer getWireName() {
        return wireName;
    }

    public void setLevelText(String str) {
        levelText.delete(0,levelText.length());
        levelText.append(str);
    }

    public boolean isInputType(){
        // This is a suffix test. "-Idle" would not match, but "X-I" would.
        if(type!=null) return type.toString().endsWith("-I");
        else return false;
    }

    public void setSuffix(String str) {
        suffix.delete(0,suffix.length());
        suffix.append(str);
    }

    public boolean isFilled(){
        return filled;
    }

    public void setSizeText(String str) {
        sizeText.delete(0,sizeText.length());
        sizeText.append(str);
    }

    public boolean isRelevantType(){
        // True for names ending in "-V", "-I" or "-Vdiff".
        return isV() || isInputType() || isVdiff();
    }

    public void setOverlay(String str) {
        overlay.delete(0,overlay.length());
        overlay.append(str);
    }

    public boolean isParamKind() {
        // Exactly "param" or "label-param"; nothing else counts.
        if(kind!=null) if(kind.toString().equals("param")) return true;
        return kind.toString().equals("label-param");
    }

    public void setIecFlag(String str) {
        iecFlag.delete(0,iecFlag.length());
        iecFlag.append(str);
    }

    public boolean isPhase(){
        // Case-sensitive, exact match on "Phase".
        return phase!=null && phase.toString().equals("Phase");
    }

    public void setMarkerName(String str) {
        markerName.delete(0,markerName.length());
        markerName.append(str);
    }

    public boolean isVdiff(){
        // "-Vdiff" is a separate suffix. A name ending in "-Vdiff" does not end in "-V", so isV()
        // is false for it.
        if(type!=null) return type.toString().endsWith("-Vdiff");
        else return false;
    }

    public void setLegend(String str) {
        legend.delete(0,legend.length());
        legend.append(str);
    }

    public boolean isV(){
        if(type!=null) return type.toString().endsWith("-V");
        else return false;
    }

    public void setTail(String str) {
        tail.delete(0,tail.length());
        tail.append(str);
    }

    public boolean isVOrVdiff(){
        // This combines isV() and isVdiff() in one test.
        if(type!=null) return type.toString().endsWith("-V") || type.toString().endsWith("-Vdiff");
        else return false;
    }

    public void setTooltip(String str) {
        tooltip.delete(0,tooltip.length());
        tooltip.append(str);
    }

    public void setDetail(String str) {
        detail.delete(0,detail.length());
        detail.append(str);
    }

    public void setHint(String str) {
        hint.delete(0,hint.length());
        hint.append(str);
    }

    public void setCode(String str) {
        code.delete(0,code.length());
        code.append(str);
    }

    public void setType(String str) {
        type.delete(0,type.length());
        type.append(str);
    }

    public void setPhase(String str){
        phase.delete(0,phase.length());
        phase.append(str);
    }

    public void setDescriptor(String str) {
        descriptor.delete(0,descriptor.length());
        descriptor.append(str);
    }

    public void setIdText(String str) {
        idText.delete(0,idText.length());
        idText.append(str);
    }

    public void setBundleId(String str) {
        bundleId.delete(0,bundleId.length());
        bundleId.append(str);
    }

    public void setRole(String str){
        role.delete(0,role.length());
        role.append(str);
    }

    public void setRuleName(String str) {
        ruleName.delete(0,ruleName.length());
        ruleName.append(str);
    }

    public void setPattern(String str) {
        pattern.delete(0,pattern.length());
        pattern.append(str);
    }

    public void setRoundedFlag(String str) {
        roundedFlag.delete(0,roundedFlag.length());
        roundedFlag.append(str);
    }

    public void setFormat(String str){
        format.delete(0,format.length());
        format.append(str);
    }

    public void setDragOffset(String str) {
        dragOffset.delete(0,dragOffset.length());
        dragOffset.append(str);
    }

    public void setGroup(String str){
        group.delete(0,group.length());
        group.append(str);
    }

    public void setBitmapFlag(String str){
        bitmapFlag.delete(0,bitmapFlag.length());
        bitmapFlag.append(str);
    }

    public void setNameText(String str) {
        nameText.delete(0,nameText.length());
        nameText.append(str);
    }

    public void setLane(String str) {
        lane.delete(0, lane.length());
        lane.append(str);
    }

    public void setShape(String str) {
        shape.delete(0,shape.length());
        shape.append(str);
    }

    public void setBundle(String str) {
        bundle.delete(0,bundle.length());
        bundle.append(str);
    }

    public void setSignal(String str){
        signal.delete(0,signal.length());
        signal.append(str);
    }

    public void setAlias(String str) {
        alias.delete(0,alias.length());
        alias.append(str);
    }

    public void setColor(String str) {
        color.delete(0,color.length());
        color.append(str);
    }

    public void setSheetName(String str) {
        sheetName.delete(0,sheetName.length());
        sheetName.append(str);
    }

    public void setStyle(String str){
        style.delete(0,style.length());
        style.append(str);
    }

    public void setDisplayName(String str) {
        displayName.delete(0,displayName.length());
        displayName.append(str);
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
        prefix.delete(0, prefix.length());
        prefix.append(str);
    }

    public void setExtra(String str){
        extra.delete(0,extra.length());
        extra.append(str);
    }

    public void setAnnotation(String str) {
        annotation.delete(0,annotation.length());
        annotation.append(str);
    }

    public void setStrokeName(String str){
        strokeName.delete(0,strokeName.length());
        strokeName.append(str);
    }

    public void setLabel(String str) {
        label.delete(0,label.length());
        label.append(str);
    }

    public void setTag(String str) {
        tag.delete(0,tag.length());
        tag.append(str);
    }

    public void setTarget(String str) {
        target.delete(0,target.length());
        target.append(str);
    }

    public void setVersion(String str) {
        version.delete(0,version.length());
        version.append(str);
    }

    public void setSource(String str) {
        source.delete(0,source.length());
        source.append(str);
    }

    public void setRating(String str) {
        rating.delete(0,rating.length());
        rating.append(str);
    }

    public void setMode(String str){
        mode.delete(0,mode.length());
        mode.append(str);
    }

    public void setBaseName(String str) {
        baseName.delete(0,baseName.length());
        baseName.append(str);
    }

    public void setStatus(String str) {
        status.delete(0,status.length());
        status.append(str);
    }

    public void setColorSpec(String str) {
        colorSpec.delete(0,colorSpec.length());
        colorSpec.append(str);
    }

    public void setKind(String str) {
        kind.delete(0,kind.length());
        kind.append(str);
    }

    public void setCategory(String str){
        category.delete(0,category.length());
        category.append(str);
    }

    public void setNote(String str) {
        note.delete(0,note.length());
        note.append(str);
    }

    public void setVariant(String str){
        variant.delete(0,variant.length());
        variant.append(str);
    }

    public void setSymbolName(String str) {
        symbolName.delete(0,symbolName.length());
        symbolName.append(str);
    }

    public void setSummary(String str) {
        summary.delete(0,summary.length());
        summary.append(str);
    }

    public void setWireName(String str) {
        wireName.delete(0,wireName.length());
        wireName.append(str);
    }

    public void setPath(String str) {
        path.delete(0,path.length());
        path.append(str);
    }

    public int getPageIndex(){
        return pageIndex;
    }

    public void setInput(String str) {
        input.delete(0,input.length());
        input.append(str);
    }

    public StringBuffer getLabel() {
        return label;
    }

    public void setOrigin(String str) {
        origin.delete(0,origin.length());
        origin.append(str);
    }

    public StringBuffer getTarget() {
        return target;
    }

    public void setOutput(String str) {
        output.delete(0, output.length());
        output.append(str);
    }

    public StringBuffer getSource() {
        return source;
    }

    public void setDescription(String str) {
        description.delete(0,description.length());
        description.append(str);
    }

    public StringBuffer getMode() {
        return mode;
    }

    public void setCaption(String str) {
        caption.delete(0,caption.length());
        caption.append(str);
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

    public void setMovable(String str) {
        movable.delete(0,movable.length());
        movable.append(str);
    }

    public StringBuffer getNote() {
        return note;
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
        return sheet2;
    }

    public StringBuffer getUnit() {
        return unit;
    }

    public StringBuffer getFlagText() {
        return flagText;
    }

    public StringBuffer getLevelText() {
        return levelText;
    }

    public StringBuffer getSuffix() {
        return suffix;
    }

    public StringBuffer getSizeText() {
        return sizeText;
    }

    public StringBuffer getOverlay() {
        return overlay;
    }

    public StringBuffer getIecFlag() {
        return iecFlag;
    }

    public int getPinIndex(){
        return pinIndex;
    }

    // Custom parts use their "symbol" element's symbol; otherwise the IEC variant is preferred when the main page asks for it
    public SymbolDef findSymbol() {
        CircuitPart sheetElement=AppState.settingsElement.findByName("Main");
        // The custom lookup applies only to the part whose kind is exactly "Main". The other parts
        // of a custom element use the plain baseName lookup below.
        if(sheet2.getType().startsWith("Custom") && kind.toString().equals("Main")){
            CircuitPart e=sheet2.findElement("symbol");
            return AppState.symbolDefs.get(e.prefix.toString());
        }else if(sheetElement.levelText.toString().equals("yes")){
            SymbolDef sym=AppState.symbolDefs.get(baseName.toString()+"-iec");
            // If there is no "-iec" entry, the plain baseName is used. The result is still null
            // when neither name is registered.
            if(sym==null) sym=AppState.symbolDefs.get(baseName.toString());
            return sym;
        }
        return AppState.symbolDefs.get(baseName.toString());
    }

    public StringBuffer getMarkerName() {
        return markerName;
    }

    public StringBuffer getLegend() {
        return legend;
    }

    public StringBuffer getTail() {
        return tail;
    }

    public StringBuffer getTooltip() {
        return tooltip;
    }

    public StringBuffer getDetail() {
        return detail;
    }

    public StringBuffer getHint() {
        return hint;
    }

    public StringBuffer getCode() {
        return code;
    }

    public StringBuffer getType() {
        return type;
    }

    public StringBuffer getPhase() {
        return phase;
    }

    public int getUnitWidth() {
        return unitWidth;
    }

    public StringBuffer getDescriptor() {
        return descriptor;
    }

    public StringBuffer getIdText() {
        return idText;
    }

    public StringBuffer getBundleId() {
        return bundleId;
    }

    public StringBuffer getRole() {
        return role;
    }

    public void setReference(String str) {
        reference.delete(0,reference.length());
        reference.append(str);
    }

    public StringBuffer getRuleName() {
        return ruleName;
    }

    public StringBuffer getLane() {
        return lane;
    }

    public StringBuffer getPattern() {
        return pattern;
    }

    public StringBuffer getBundle() {
        return bundle;
    }

    public StringBuffer getRoundedFlag() {
        return roundedFlag;
    }

    public StringBuffer getAlias() {
        return alias;
    }

    public StringBuffer getFormat() {
        return format;
    }

    public StringBuffer getSheetName() {
        return sheetName;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public StringBuffer getDisplayName() {
        return displayName;
    }

    public StringBuffer getDragOffset() {
        return dragOffset;
    }

    public StringBuffer getTruthTable() {
        return truthTable;
    }

    public StringBuffer getGroup() {
        return group;
    }

    public StringBuffer getExtra() {
        return extra;
    }

    public StringBuffer getBitmapFlag() {
        return bitmapFlag;
    }

    public StringBuffer getStrokeName() {
        return strokeName;
    }

    public StringBuffer getNameText() {
        return nameText;
    }

    public float getHeight() {
        return height;
    }

    public StringBuffer getShape() {
        return shape;
    }

    public StringBuffer getTag() {
        return tag;
    }

    public StringBuffer getSignal() {
        return signal;
    }

    public float getWidth() {
        return width;
    }

    public StringBuffer getColor() {
        return color;
    }

    public StringBuffer getVersion() {
        return version;
    }

    public StringBuffer getStyle() {
        return style;
    }

    public StringBuffer getRating() {
        return rating;
    }

    public StringBuffer getText() {
        return text;
    }

    public int getLayer() {
        return layer;
    }

    public StringBuffer getValue() {
        return prefix;
    }

    public StringBuffer getBaseName() {
        return baseName;
    }

    public TextDrawable getDrawable() {
        return drawable;
    }

    public StringBuffer getColorSpec() {
        return colorSpec;
    }

    public StringBuffer getAnnotation() {
        return annotation;
    }

    public StringBuffer getCategory() {
        return category;
    }

    public StringBuffer getVariant() {
        return variant;
    }

    public StringBuffer getSummary() {
        return summary;
    }

    public StringBuffer getPath() {
        return path;
    }

    public StringBuffer getInput() {
        return input;
    }

    public StringBuffer getOrigin() {
        return origin;
    }

    public StringBuffer getOutput() {
        return output;
    }

    public StringBuffer getDescription() {
        return description;
    }

    public StringBuffer getCaption() {
        return caption;
    }

    public StringBuffer getReference() {
        return reference;
    }

    public void setZoomFactor(float f){
        this.zoomFactor=f;
    }

    /**
     * The new bitmap is drawn only while bitmapFlag is "yes" and the bitmap is wider than 1 pixel.
     * Otherwise the renderer is drawn.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
    }

    public void setAlpha(float f){
        this.alpha=f;
    }

    public void setPageIndex(int i){
        pageIndex=i;
    }

    public void setUnitText(String str) {
        unitText.delete(0,unitText.length());
        unitText.append(str);
    }
    public StringBuffer getUnitText() {
        return unitText;
    }
    public void setSymbolId(String str) {
        symbolId.delete(0,symbolId.length());
        symbolId.append(str);
    }
    public StringBuffer getSymbolId() {
        return symbolId;
    }
    public void setEnabledFlag(String str) {
        enabledFlag.delete(0,enabledFlag.length());
        enabledFlag.append(str);
    }
    public StringBuffer getEnabledFlag() {
        return enabledFlag;
    }
    public void setOwner(String str) {
        owner.delete(0,owner.length());
        owner.append(str);
    }
    public StringBuffer getOwner() {
        return owner;
    }
    public void setColorName(String str) {
        colorName.delete(0,colorName.length());
        colorName.append(str);
    }
    public StringBuffer getColorName() {
        return colorName;
    }
    public void setScope2(String str) {
        scope2.delete(0,scope2.length());
        scope2.append(str);
    }
    public StringBuffer getScope2() {
        return scope2;
    }
    public void setScope(String str) {
        scope.delete(0,scope.length());
        scope.append(str);
    }
    public StringBuffer getScope() {
        return scope;
    }
    public void setIdentifier(String str) {
        identifier.delete(0,identifier.length());
        identifier.append(str);
    }
    public StringBuffer getIdentifier() {
        return identifier;
    }
    public void setDcStop(String str) {
        dcStop.delete(0,dcStop.length());
        dcStop.append(str);
    }
    public StringBuffer getDcStop() {
        return dcStop;
    }
    public void setMarker(String str) {
        marker.delete(0,marker.length());
        marker.append(str);
    }
    public StringBuffer getMarker() {
        return marker;
    }
    public void setFillColorName(String str) {
        fillColorName.delete(0,fillColorName.length());
        fillColorName.append(str);
    }
    public StringBuffer getFillColorName() {
        return fillColorName;
    }
    public void setHighlightColorName(String str) {
        highlightColorName.delete(0,highlightColorName.length());
        highlightColorName.append(str);
    }
    public StringBuffer getHighlightColorName() {
        return highlightColorName;
    }
    public void setRuleText(String str) {
        ruleText.delete(0,ruleText.length());
        ruleText.append(str);
    }
    public StringBuffer getRuleText() {
        return ruleText;
    }
    public void setSuffix2(String str) {
        suffix2.delete(0,suffix2.length());
        suffix2.append(str);
    }
    public StringBuffer getSuffix2() {
        return suffix2;
    }
    public void setHintText(String str) {
        hintText.delete(0,hintText.length());
        hintText.append(str);
    }
    public StringBuffer getHintText() {
        return hintText;
    }
    public void setLabelText(String str) {
        labelText.delete(0,labelText.length());
        labelText.append(str);
    }
    public StringBuffer getLabelText() {
        return labelText;
    }
    /**
     * The first point gets (edges[0], edges[1]) and the second gets (edges[2], edges[3]). Until
     * the edges are set, both points are filled with zeros.
     */
    public void fillEdges(GridPoint point, GridPoint point2){
        point.gridX=edges[0];
        point.gridY=edges[1];
        point2.gridX=edges[2];
        point2.gridY=edges[3];
    }
}
