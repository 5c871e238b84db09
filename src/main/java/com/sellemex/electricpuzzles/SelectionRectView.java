/*
 * A plain view that paints one filled rectangle in the accent colour. Its edges are set by the
 * float setters below, and it asks for a redraw only when the top edge is set.
 */
package com.sellemex.electricpuzzles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.circuit.AppState;

// Draws a selection rectangle for the Circuit view.
class SelectionRectView extends View {
    public int rectLeft;
    public int rectTop;
    public int rectRight;
    public int rectBottom;
    public final Paint paint = new Paint();

    public SelectionRectView(Context context) {
        super(context);

        // The colour is read once here, so a later change to AppState.accentColor does not reach
        // an existing view.
        paint.setColor(AppState.accentColor);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint defaults to the fill style, so the rectangle is drawn solid rather than as
        // an outline.
        canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
    }

    /**
     * Floats are truncated, e.g. 12.9 becomes 12; an int argument calls View's own setBottom
     * instead.
     */
    public void setBottom(final float bottom) {
        rectBottom = (int) bottom;
    }

    public void setLeft(final float left) {
        rectLeft = (int) left;
    }

    public void setRight(final float right) {
        rectRight = (int) right;
    }

    /**
     * Only this setter requests a redraw, so call it after the other three edges.
     */
    public void setTop(final float top) {
        rectTop = (int) top;

        invalidate();
    }
}
