package app.circuit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import java.util.HashMap;
import java.util.List;

public class CircuitManager {

    public MainActivity activity;
    public BoardLayout layout;
    public ElementView background;
    public CircleView overlay;

    public Paint gridPaint;
    public Paint linePaint;
    public Paint fillPaint;
    public Paint wirePaint;
    public Paint wirePaint2;
    public Paint selectPaint;
    public List<Wire> wires;
    public List<CircuitPart> components;

    public boolean dirty;
    public float offsetX;
    public float offsetY;

    public static enum Destination { TO_LIBRARY, TO_CIRCUIT; }
    public static enum PageState { PAGE_IDLE, PAGE_SELECTION, PAGE_WIRE, PAGE_DRAG_START, PAGE_DRAG, PAGE_DRAG_SUB; }

    public HashMap<Point, Pin> pinViews;

    public void drawRect(Canvas c, Paint p, float left, float top, float right, float bottom) {
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, top);
        path.close();
        c.drawPath(path, p);
        path.reset();
    }

    public class BoardLayout extends RelativeLayout {

        public BoardLayout(MainActivity context) {
            super(context);
            // Children may draw outside their own bounds and over the padding.
            setClipChildren(false);
            setClipToPadding(false);
        }

        /**
         * Returning false means this layout never takes a touch gesture away from its children.
         */
        @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
            return false;
        }

        @Override public void dispatchDraw(final Canvas c) {
            c.save();

            int mHeight = getHeight();
            int mWidth = getWidth();
            c.drawColor(Glob.gridColor);

            // Cells are centered on multiples of gridSpacing with half-width size. With spacing 40
            // the first cell spans 20..60, so a 20-pixel strip along the left and top edges keeps
            // gridColor. Each loop stops once a cell's left or top edge reaches the view size.
            int x = 0;
            int y = 0;
            int spacing = Glob.gridSpacing;
            int size = spacing / 2;

            // Checkerboard of grid cells, alternating between two paints
            for (int i = 1; (x = i * spacing) - size < mWidth; i += 2) {
                for (int v = 1; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.isEditMode) drawRect(c, wirePaint2, x - size, y - size, x + size, y + size);
                    else drawRect(c, fillPaint, x - size, y - size, x + size, y + size);
                }
                for (int v = 2; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.isEditMode) drawRect(c, selectPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, wirePaint, x - size, y - size, x + size, y + size);
                }
            }

            for (int i = 2; (x = i * spacing) - size < mWidth; i += 2) {
                for (int v = 1; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.isEditMode) drawRect(c, selectPaint, x - size, y - size, x + size, y + size);
                    else drawRect(c, wirePaint, x - size, y - size, x + size, y + size);
                }
                for (int v = 2; (y = v * spacing) - size < mHeight; v += 2) {
                    if (activity.isEditMode) drawRect(c, wirePaint2, x - size, y - size, x + size, y + size);
                    else drawRect(c, fillPaint, x - size, y - size, x + size, y + size);
                }
            }

            if (Glob.gridMode.equals("Normal") && Glob.showGrid) {
                int mwidth = getWidth();
                int height = getHeight();
                int width = Glob.gridSpacing;

                // Lines fall on multiples of gridSpacing, which run through cell centers rather
                // than along cell edges.
                for (int i = 1; (x = i * width) < mwidth; i++) {
                    c.drawLine(x, 0f, x, height, linePaint);
                }

                for (int v = 1; (y = v * width) < height; v++) {
                    c.drawLine(0f, y, mwidth, y, linePaint);
                }
            }

            // Children are drawn over the background, and the crosshair is drawn over the
            // children.
            super.dispatchDraw(c);
            // Crosshair marker at (offsetX, offsetY)
            if (dirty) {
                // Dividing by Glob.scale offsets the scale applied to this view below, so the
                // on-screen size does not change with zoom.
                int len = Math.round(Glob.ceilScaled(20.0F) / Glob.scale);
                gridPaint.setStrokeWidth(Math.round(Glob.ceilScaled(6.0F) / Glob.scale));
                gridPaint.setColor(Glob.accentColor);
                c.drawLine(offsetX - len, offsetY, offsetX + len, offsetY, gridPaint);
                c.drawLine(offsetX, offsetY - len, offsetX, offsetY + len, gridPaint);
            }
            // Pivot at the origin makes scaling grow from the top-left corner, so the translation
            // values line up with the scaled content.
            setPivotX(0f);
            setPivotY(0f);
            setScaleX(Glob.scale);
            setScaleY(Glob.scale);
            setTranslationX(Glob.translationX);
            setTranslationY(Glob.translationY);
            Glob.needsRedraw = false;

            c.restore();
        }
    }


    public class CanvasView extends View {

        public Paint p = new Paint();
        public float r;

        public CanvasView(Context context) {
            super(context);
            p.setColor(Glob.accentColor);
            r = 0f;
            invalidate();
        }

        @Override public void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(0, 0, r, p);
        }
    }

    public class CircleView extends View {

        public Paint p = new Paint();
        public float r;

        public CircleView(Context context) {
            super(context);
            p.setColor(Glob.accentColor);
            r = 0f;
            invalidate();
        }

        @Override public void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(0, 0, r, p);
        }
    }

    public class ElementView extends View {

        public Paint p = new Paint();

        public ElementView(Context context) {
            super(context);
            p.setColor(Glob.accentColor);
        }

        @Override public void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0, 0, 0, 0, p);
        }
    }
}
