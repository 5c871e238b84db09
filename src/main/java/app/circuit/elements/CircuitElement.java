package app.circuit.elements;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.List;

public class CircuitElement {
    public int state;
    public Node[] nodes;
    public List<Pin> pins;
    public StringBuffer model;
    public int[][] bodyRects;
    public boolean multiRect;
    public int rectCount;

    // Adds to the segment how far it runs over this element's body rectangles and, if requested, its blocking pins.
    public void measureOverlap(Segment segment, boolean withPins) {
        // Both points are reused as scratch bounds for every rectangle and pin, so they are filled
        // before each test.
        Point topLeft = new Point();
        Point bottomRight = new Point();
        Point start = segment.start;
        int startX = start.x;
        int startY = start.y;
        Point end = segment.end;
        int endX = end.x;
        int endY = end.y;
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minY = Math.min(startY, endY);
        int maxY = Math.max(startY, endY);
        // Without multiRect only bodyRects[0] is read and rectCount is ignored.
        int count = multiRect ? rectCount : 1;
        for (int index = 0; index < count; index++) {
            int[][] rects = bodyRects;
            topLeft.x = rects[index][0];
            int right = rects[index][2];
            bottomRight.x = right;
            topLeft.y = rects[index][1];
            int bottom = rects[index][3];
            bottomRight.y = bottom;
            int left = topLeft.x;
            // The tests are strict, so a segment that only touches a rectangle edge adds nothing.
            if (maxX > left && minX < right) {
                int top = topLeft.y;
                if (maxY > top && minY < bottom) {
                    int overlap;
                    // A segment with equal x ends is measured along y; any other segment is
                    // measured along x, so only axis-aligned segments give a true length.
                    if (startX == endX) {
                        // The rectangle extent is clipped to the segment, e.g. top 10, bottom 50
                        // and a segment from y 20 to 70 gives 40 - 10 - 0 = 30.
                        overlap = bottom - top - Math.max(0, minY - top) - Math.max(0, bottomRight.y - maxY);
                    } else {
                        overlap = right - left - Math.max(0, minX - left) - Math.max(0, bottomRight.x - maxX);
                    }
                    if (overlap > 0) {
                        segment.overlapLength += overlap;
                        if (multiRect) {
                            // Each hit rectangle of a multi-rectangle body weighs ten times a
                            // single-rectangle hit.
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
        for (Pin pin : pins) {
            if (pin.isActive()) {
                int blocking;
                // Text boxes and the measuring pins of meters never block
                if (!getType().equals("Texbox") && (!model.toString().equals("Ohmmeter") || !pin.name.toString()
                        .equals("pin-1-ohmmeter-I") && !pin.name.toString().equals("pin-1-2-ohmmeter-Vdiff"))
                        && (!model.toString().equals("Voltmeter") || !pin.name.toString().equals("pin-1-2-voltmeter-Vdiff"))
                        && (!model.toString().equals("Ammeter") || !pin.name.toString().equals("pin-1-ammeter-I"))) {
                    StringBuffer obstacle = pin.obstacle;
                    // Any one of obstacle, blocked, fixedPos or solid set to "yes" makes the pin
                    // block; a null flag counts as not set.
                    if (obstacle == null || !obstacle.toString().equals("yes")) {
                        StringBuffer blocked = pin.blocked;
                        if (blocked == null || !blocked.toString().equals("yes")) {
                            StringBuffer fixedPos = pin.fixedPos;
                            if (fixedPos == null || !fixedPos.toString().equals("yes")) {
                                StringBuffer solid = pin.solid;
                                if (solid == null || !solid.toString().equals("yes")) {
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
                    pin.getBounds(topLeft, bottomRight);
                    int left = topLeft.x;
                    if (maxX > left) {
                        int right = bottomRight.x;
                        if (minX < right) {
                            int top = topLeft.y;
                            if (maxY > top) {
                                int bottom = bottomRight.y;
                                if (minY < bottom) {
                                    int overlap;
                                    if (startX == endX) {
                                        overlap = bottom - top - Math.max(0, minY - top) - Math.max(0, bottomRight.y - maxY);
                                    } else {
                                        overlap = right - left - Math.max(0, minX - left) - Math.max(0, bottomRight.x - maxX);
                                    }
                                    if (overlap > 0) {
                                        segment.overlapLength += overlap;
                                        // Each blocking pin adds one hit, whatever its overlap
                                        // length.
                                        segment.pinHits++;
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
     * Draws a triangle whose apex is the second point when bottom is set and the first otherwise,
     * with a base of width overlap centred on the other point.
     */
    public void drawCorner(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float overlap, boolean bottom, boolean pattern) {
        float xc;
        float yc;
        if (bottom) {
            xc = x2;
            yc = y2;
        } else {
            xc = x1;
            yc = y1;
            x1 = x2;
            y1 = y2;
        }

        // The base is vertical without pattern and horizontal with it; overlap 4 gives a base from
        // 2 below to 2 above the point. An overlap of 0.1 or less draws nothing.
        if (!pattern && (overlap > 0.1)) {
            float xd = 0.5f*overlap;
            float yo = y1 - xd;
            canvas.drawLine(x1, yo, xc, yc, paint);
            float yd = xd + y1;
            canvas.drawLine(xc, yc, x1, yd, paint);
            canvas.drawLine(x1, yo, x1, yd, paint);
        } else if (overlap > 0.1) {
            float xofs = 0.5f*overlap;
            float xo = x1 - xofs;
            canvas.drawLine(xo, y1, xc, yc, paint);
            float xe = xofs + x1;
            canvas.drawLine(xc, yc, xe, y1, paint);
            canvas.drawLine(xo, y1, xe, y1, paint);
        }
    }
}
