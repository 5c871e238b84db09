/*
 * A view that paints a filled circle in the accent colour, centred on its own top-left corner,
 * with the radius set by setRadius, which also redraws.
 */
package com.sellemex.electricpuzzles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.circuit.AppState;

class WireEnd extends View {
    public float radius;
    public final Paint paint = new Paint();

    public WireEnd(Context context) {
        super(context);

        // The colour is read once at construction, so later changes to the accent colour do not
        // reach this view.
        paint.setColor(AppState.accentColor);

        // Zero radius draws nothing until setRadius is called.
        setRadius(0);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Centred on the view's top-left corner, so only the circle's lower-right quarter lies
        // inside the view.
        final float center = 0;

        canvas.drawCircle(center, center, radius, paint);
    }

    public void setRadius(final float radius) {
        this.radius = radius;

        invalidate();
    }
}
