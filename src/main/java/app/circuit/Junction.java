/*
 * Creates a junction marker at a grid point. It sets up a fill paint in the custom or default
 * color, copies the anchor coordinates and adds a View to the circuit layout behind its siblings.
 * items holds Component entries and starts empty.
 */
package app.circuit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.sellemex.electricpuzzles.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class Junction {
    public View view;
    public Paint paint;
    public GridPoint anchor;
    public List<Component> items = new ArrayList();
    public int count;

    public List<Component> getItems() {
        return this.items;
    }

    public Junction(final MainActivity activity, final GridPoint anchorPoint) {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        if (AppState.useCustomColor) {
            this.paint.setColor(AppState.customColor);
        } else {
            this.paint.setColor(AppState.defaultColor);
        }
        // Copies the two coordinates into a new point, so later changes to anchorPoint do not move
        // this junction.
        this.anchor = new GridPoint();
        this.anchor.gridX = anchorPoint.gridX;
        this.anchor.gridY = anchorPoint.gridY;
        this.view = new View(activity) {
            @Override
            public void onDraw(final Canvas canvas) {
                super.onDraw(canvas);
            }
        };
        // AppState.circuitManager and its layout must be set before a Junction is built.
        AppState.circuitManager.layout.addView(this.view);
        // Move the view to the back of its parent
        final ViewGroup viewGroup = (ViewGroup)this.view.getParent();
        // Removing the view and adding it again at index 0 makes it draw first, under the others;
        // the null check skips this when it has no parent.
        if (viewGroup != null) {
            viewGroup.removeView(this.view);
            viewGroup.addView(this.view, 0);
        }
    }
}
