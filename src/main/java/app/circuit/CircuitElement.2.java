package app.circuit;

import android.graphics.Paint;
import android.view.View;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file is part 2 of 9 of the CircuitElement class. It holds the pin, bounds and wire-point
// handling. Members used here but declared in other parts:
//   public boolean isWireMode()
//   public Point rotatePoint(Point point)
//   public CircuitPart findElement(String name)
//   public Point clockwiseRotFlipPoint2(Point point, Point origin, int rotation, boolean flipped)
public class CircuitElement {
    public int pinCount;
    public Pin[] pins;
    public Pin[] columnConnectors;
    public int[] pinIndices;
    public int[] pinPosY;
    public Paint paint;

    public Point offset;
    public Point anchor2;
    public StringBuffer label2;

    public int rotation;

    public boolean flipped;

    public int count;

    public int[][] boundingBox;
    public int[][] bounds;

    public boolean selected;
    public boolean dragging;

    public int[] altCoords;
    public int[] auxCoords;

    public int wireCount;
    public View view;
    public View advancedTextView;

    public void updateBounds() {
        Point tl = new Point();
        Point br = new Point();

        // Wire mode keeps three boxes. Otherwise only box 0 is refreshed.
        int len = isWireMode() ? 3 : 1;

        for (int i = 0; i < len; i++) {
            tl.x = boundingBox[i][0];
            tl.y = boundingBox[i][1];
            br.x = boundingBox[i][2];
            br.y = boundingBox[i][3];

            tl = rotatePoint(tl);
            br = rotatePoint(br);

            // Rotation can swap which corner is top-left, so min/max keeps x1 <= x2 and y1 <= y2.
            int x1 = Math.min(tl.x, br.x);
            int x2 = Math.max(tl.x, br.x);
            int y1 = Math.min(tl.y, br.y);
            int y2 = Math.max(tl.y, br.y);

            bounds[i][0] = x1;
            bounds[i][1] = y1;
            bounds[i][2] = x2;
            bounds[i][3] = y2;
        }
    }

    public void updatePointPositions(){
        for (int i = 0; i < pinCount; i++){
            // This reads pins[i].start, which rotatePosts sets, so absolute positions follow the
            // current rotation only after that runs.
            pinIndices[i] = offset.x + pins[i].start.x;
            pinPosY[i] = offset.y + pins[i].start.y;
        }
    }


    public void updateOffsetPoints() {
        // altCoords holds four local pairs, x at even and y at odd indices. For example
        // altCoords[0]=5 with offset.x=100 gives 105.
        auxCoords[0] = altCoords[0] + offset.x;
        auxCoords[1] = altCoords[1] + offset.y;
        auxCoords[2] = altCoords[2] + offset.x;
        auxCoords[3] = altCoords[3] + offset.y;
        auxCoords[4] = altCoords[4] + offset.x;
        auxCoords[5] = altCoords[5] + offset.y;
        auxCoords[6] = altCoords[6] + offset.x;
        auxCoords[7] = altCoords[7] + offset.y;
    }

    public void rotatePosts() {
        Point origin = new Point();
        origin.x = 0;
        origin.y = 0;

        for (int i = 0; i < pinCount; i++) {
            // Pins are always rebuilt from the columnConnectors geometry about the local origin,
            // so repeated calls do not stack rotations.
            pins[i].start = clockwiseRotFlipPoint2(columnConnectors[i].start, origin, rotation, flipped);
            pins[i].end = clockwiseRotFlipPoint2(columnConnectors[i].end, origin, rotation, flipped);

            // a quarter turn swaps the pin's orientation flag
            if (rotation == 90 || rotation == 270) {
                pins[i].vertical = !columnConnectors[i].vertical;
            } else {
                pins[i].vertical = columnConnectors[i].vertical;
            }
        }
    }

    public boolean parseWirePoints() {
        if (!isWireMode()) return false;

        CircuitPart cpMain = findElement("Main");

        if (cpMain == null || cpMain.params == null) {
            AppState.logger.writeLog("Elem", "Warning: wire points were not found in setWirePointsFromSub()");
            return false;
        }

        // The whole string must match "(n)(x y)(x y)(x y)(x y)": a digit-only count, then four
        // signed x y pairs. For example "(2)(0 0)(10 -5)(0 0)(0 0)" gives wireCount 2.
        Pattern pattern = Pattern.compile("[(](\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        Matcher matcher = pattern.matcher(cpMain.params.toString());

        // On no match, wireCount, altCoords and auxCoords keep their previous values, and the
        // range check below still runs on the old count.
        if (matcher.matches()) {
            wireCount = AppState.parseIntSafe(matcher.group(1));

            altCoords[0] = AppState.parseIntSafe(matcher.group(2));
            altCoords[1] = AppState.parseIntSafe(matcher.group(3));
            altCoords[2] = AppState.parseIntSafe(matcher.group(4));
            altCoords[3] = AppState.parseIntSafe(matcher.group(5));
            altCoords[4] = AppState.parseIntSafe(matcher.group(6));
            altCoords[5] = AppState.parseIntSafe(matcher.group(7));
            altCoords[6] = AppState.parseIntSafe(matcher.group(8));
            altCoords[7] = AppState.parseIntSafe(matcher.group(9));

            updateOffsetPoints();
        }

        // Only 1 to 3 wires are accepted. Any other count is reset to 1 and false is returned, but
        // coordinates already parsed above stay in place.
        if (wireCount < 1 || wireCount > 3) {
            wireCount = 1;
            AppState.logger.writeLog("Elem", "Warning: wrong number of wCount in setWirePointsFromSub()");
            return false;
        }

        return true;
    }
}
