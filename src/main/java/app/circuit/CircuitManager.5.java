package app.circuit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sellemex.electricpuzzles.MainActivity;
import java.util.ArrayList;
import java.util.List;

public class CircuitManager
{
    public MainActivity activity;
    public List<CircuitElement> circuitElements;

    public BoardLayout layout;

    public Paint wirePaint;
    public Paint wirePaint2;

    /**
     * Builds ce as a wire from p1 to p2 and registers it. c1 and c2 are used only when auto is
     * false and the straight-line case does not apply.
     */
    public void createWire(CircuitElement ce, Point p1, Point c1, Point c2, Point p2, boolean auto, int type, boolean exists)
    {
        int wireType = type;
        Point wc1 = new Point();
        Point wc2 = new Point();

        PartType pt = Glob.partTypes.get("Wire");

        // Endpoints sharing a grid line need only a single straight segment
        if (exists && ( p1.x == p2.x || p1.y == p2.y ) )
        {
            wireType = 1;
        }
        else
        {
            if (auto)
            {
                // routeWire fills wc1 and wc2, and its result replaces the requested type.
                wireType = routeWire(p1, wc1, wc2, p2);
            }
            else
            {
                wc1.x = c1.x;
                wc1.y = c1.y;
                wc2.x = c2.x;
                wc2.y = c2.y;
            }
        }

        ce.loadPageData(pt, false);

        ce.setWirePointsFromRouting2(wireType, p1, wc1, wc2, p2);
        ce.createPins();
        ce.insertElement(null, false, true, true);
        ce.setPosition2(p1);
        ce.addToPending();
        ce.registerPins();

        Glob.dumpCircuitState("createWireObject");
    }

    public enum Destination
    {
        TO_LIBRARY,
        TO_CIRCUIT
	}

    /**
     * Replaces ce with two wires that meet at p. The list comes back as [ce2, ce1] because both
     * are added at index 0. Segment numbers run from 1 to 2*wireCount-1, and any other pairing
     * returns null.
     */
    public final List<CircuitElement> splitWire(CircuitElement ce, Point p)
    {
        List<CircuitElement> list = new ArrayList<>();

        Point wirePoints[] = new Point[5];
        wirePoints[0] = new Point();
        wirePoints[1] = new Point();
        wirePoints[2] = new Point();
        wirePoints[3] = new Point();
        wirePoints[4] = new Point(); // unset control point for straight segments

        // auxCoords must hold at least eight values, even when the wire has a single segment.
        int auxCoords[] = ce.auxCoords;
        int wireCount   = ce.wireCount;

        wirePoints[0].x = auxCoords[0]; wirePoints[0].y = auxCoords[1];
        wirePoints[1].x = auxCoords[2]; wirePoints[1].y = auxCoords[3];
        wirePoints[2].x = auxCoords[4]; wirePoints[2].y = auxCoords[5];

        wirePoints[3].x = auxCoords[6]; wirePoints[3].y = auxCoords[7];

        int wireSegment = ce.findSegmentHit(p);

        CircuitElement ce1 = new CircuitElement(activity, "Wire");

        CircuitElement ce2 = new CircuitElement(activity, "Wire");

        // A hit of 0 leaves ce in the circuit and ends in the null return.
        if (wireSegment != 0)
        {
            this.removeElement(ce);
        }

        if ( (wireCount == 1) && (wireSegment == 1) )
        {
            // Every call here passes exists as false, so createWire keeps the given type and
            // control points and never straightens aligned ends.
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[1], false, 1, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 1) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[1],wirePoints[4],wirePoints[2], false, 2, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 2) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[2], false, 1, false);
        }
        else if ( (wireCount == 2) && (wireSegment == 3) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[2], false, 1, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 1) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[1],wirePoints[2],wirePoints[3], false, 3, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 2) )
        {
            createWire(ce1, wirePoints[0],wirePoints[4],wirePoints[4],p, false, 1, false);
            createWire(ce2, p,wirePoints[2],wirePoints[4],wirePoints[3], false, 2, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 3) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[2],wirePoints[4],wirePoints[3], false, 2, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 4) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[4],p, false, 2, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[3], false, 1, false);
        }
        else if ( (wireCount == 3) && (wireSegment == 5) )
        {
            createWire(ce1, wirePoints[0],wirePoints[1],wirePoints[2],p, false, 3, false);
            createWire(ce2, p,wirePoints[4],wirePoints[4],wirePoints[3], false, 1, false);
        }
        else
        {
            return null;
        }

        list.add(0, ce1);
        list.add(0, ce2);

        return list;
    }

    public class ElementView extends View
    {
        public Paint paint;

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas	);
            float edge = 0;
            canvas.drawRect(edge, edge, edge, edge, paint);
        }

        public ElementView(Context context)
        {
            super(context);
            paint = new Paint();
            paint.setColor(Glob.backgroundColor);
        }
    }
}
