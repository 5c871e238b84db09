package app.circuit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import java.util.List;

/**
 * CircuitElement — one placed element on the canvas.
 *
 * Each element wraps a list of CircuitParts plus its anchor position,
 * rotation and flip state.
 */
public class CircuitElement {

    // ── View references ─────────────────────────────────────────────────────
    public View view;
    public View advancedTextView;
    public List<CircuitPart> elements;       // all parts belonging to this element

    // ── Paint objects ────────────────────────────────────────────────────────
    public Paint paint;
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * Scratch path shared by the arrow drawers, which reset it after each use.
     */
    public Path path;

    // ── Geometry ────────────────────────────────────────────────────────────
    public int[] auxCoords;           // wire corner coordinates: x1,y1, x2,y2, ...
    public int[] altCoords;           // wire segment coordinates used when drawing dots
    public int wireCount;             // wire segment mode; 2 and 3 add further segments
    public int state;
    public Point center;
    public Point offset;              // element anchor position

    public int rotation;              // 0, 90, 180, 270
    public boolean flipped;           // horizontal flip

    public StringBuffer type;         // "Crossover", "LED diode", etc.
    public StringBuffer label2;
    public int count;
    public Pin[] pins;

    public int[][] bounds;
    public int[][] boundingBox;

    // ════════════════════════════════════════════════════════════════════════
    // GEOMETRY HELPERS
    // ════════════════════════════════════════════════════════════════════════

    public int findSegmentHit(Point point) {
        // Hit codes: 0 none, 1/3/5 strictly inside the first/second/third segment, 2/4 on the
        // first/second inner corner. The strict comparisons exclude segment ends, so the wire's
        // start and end points never count. wireCount 2 reads six entries of auxCoords, wireCount
        // 3 reads eight.
        if (!isWireMode()) return 0;
        int[] coords = auxCoords;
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

    public void setPosition2(Point p) {
        // Shifts the edges of filled parts along with the anchor, then moves the anchor
        Point p1 = new Point();
        Point p2 = new Point();
        // Negative grid positions are rejected: the call only logs and leaves the element where it
        // is.
        if (p.gridX < 0 || p.gridY < 0) { AppState.logger.writeLog("Elem", "Wrong position in setPosition()"); return; }

        // Update any filled shapes
        for (CircuitPart part : elements) {
            if (part.isFilled()) {
                part.fillEdges(p1, p2);  // current edge points of the part
                // Shift by the move delta taken against the old anchor, so this must run before
                // offset is overwritten. Example: anchor (10,10) moved to (12,15) takes edge
                // (11,11) to (13,16).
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


    public void drawChevron(Canvas g, Paint style_paint, float x, float y,
                     float dx, float dy, float size, boolean flip, boolean horz) {
        // A ">" shape
        float ox, oy;
        // The apex of the ">" is drawn at (ox, oy) and the wings at (dx, dy). Flip swaps the two
        // ends so the chevron points the other way.
        if (flip) { ox = dx; oy = dy; dx = x; dy = y; }
        else { ox = x; oy = y; }
        // horz picks the direction the wings spread: false spreads them vertically, true
        // horizontally. Sizes of 0.1 or less draw nothing.
        if (!horz && size > 0.1) {
            g.drawLine(dx, dy - size/2, ox, oy, style_paint);
            g.drawLine(ox, oy, dx, dy + size/2, style_paint);
        } else if (size > 0.1) {
            g.drawLine(dx - size/2, dy, ox, oy, style_paint);
            g.drawLine(ox, oy, dx + size/2, dy, style_paint);
        }
    }

    public void drawFilledArrow(Canvas canvas, Paint fillPaint, float xTail, float yTail,
                         float xTip, float yTip, float headSize, boolean flip, boolean horz) {
        float tail_x, tail_y, tip_x, tip_y;

        // Unflipped, the triangle's point lands on the tail coordinates and its base is centred on
        // the tip coordinates. Flip swaps them.
        if (!flip) {
            tip_x = xTip; tip_y = yTip;
            tail_x = xTail; tail_y = yTail;
        } else {
            tip_x = xTail; tip_y = yTail;
            tail_x = xTip; tail_y = yTip;
        }
        // The style goes back to STROKE at the end even when nothing is drawn, because the same
        // paint also draws the stroked dashes.
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (!horz && headSize > 0.1) {
            path.moveTo((float)(tip_x), (float)(tip_y - headSize / 2));
            path.lineTo((float)(tail_x), (float)(tail_y));
            path.lineTo((float)(tip_x), (float)(tip_y + headSize / 2));
            path.lineTo((float)(tip_x), (float)(tip_y - headSize / 2));
            path.close();
            canvas.drawPath(path, fillPaint);
            // The path field is shared scratch, and resetting it leaves it empty for the next
            // arrow.
            path.reset();
        } else if (headSize > 0.1) {
            path.moveTo((float)(tip_x - headSize / 2), (float)(tip_y));
            path.lineTo((float)(tail_x), (float)(tail_y));
            path.lineTo((float)(tip_x + headSize / 2), (float)(tip_y));
            path.lineTo((float)(tip_x - headSize / 2), (float)(tip_y));
            path.close();
            canvas.drawPath(path, fillPaint);
            path.reset();
        }
        fillPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Maps an anchor-relative point to absolute grid coordinates: mirror x if flipped, rotate,
     * then add offset. Example at 90: (2,1) becomes (-1,2) before offset. Any angle other than 0,
     * 90, 180 or 270 is logged and treated as 0.
     */
    public Point rotatePoint(Point p) {
        int angle = rotation;
        boolean flip = flipped;
        Point res = new Point();
        float x = p.gridX;
        float y = p.gridY;

        // Mirroring comes before rotation, so a flipped element is mirrored in its own frame and
        // then turned.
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
                AppState.logger.writeLog("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");
                sa = sh = 0;
                break;
        }


        res.gridX = (int) (ca * (x+0) - sa * (y+0) + 0);
        res.gridY = (int) (sh * (x-0) + ch * (y-0) + 0);
        res.gridX = Math.round((offset.gridX + res.gridX));
        res.gridY = Math.round((offset.gridY + res.gridY));
        return res;
    }

    public void drawBlockArrow(Canvas canvas, Paint w, float xTail, float yTail,
                         float xTip, float yTip, float headSize, boolean flip, boolean horz) {
        float tail_x, tail_y, tip_x, tip_y;

        // This flip sense is the reverse of drawFilledArrow: unflipped, the tip is taken from the
        // tail arguments.
        if (!flip) {
            tip_x = xTail; tip_y = yTail;
            tail_x = xTip; tail_y = yTip;
        } else {
            tip_x = xTip; tip_y = yTip;
            tail_x = xTail; tail_y = yTail;
        }

        // Draws a filled bar headSize wide from tail to tip. Then it draws an opaque white (-1)
        // chevron over it, from the bar's tail corners to the tip. The colour is restored
        // afterwards, but the style is left at STROKE.
        if (!horz && headSize > 0.1) {
            int col = w.getColor();
            w.setStyle(Paint.Style.FILL_AND_STROKE);
            path.moveTo((float)(tail_x), (float)(tail_y - headSize / 2));
            path.lineTo((float)(tip_x), (float)(tail_y - headSize / 2));
            path.lineTo((float)(tip_x), (float)(tail_y + headSize / 2));
            path.lineTo((float)(tail_x), (float)(tail_y + headSize / 2));
            path.lineTo((float)(tail_x), (float)(tail_y - headSize / 2));
            path.close();
            canvas.drawPath(path, w);
            path.reset();
            w.setStyle(Paint.Style.STROKE);
            w.setColor(-1);
            canvas.drawLine((float)(tail_x), (float)(tail_y - headSize / 2.0), (float)(tip_x), (float)(tip_y), w);
            canvas.drawLine((float)(tip_x), (float)(tip_y), (float)(tail_x), (float)(tail_y + headSize / 2.0), w);
            w.setColor(col);
        } else if (headSize > 0.1) {
            int col = w.getColor();
            w.setStyle(Paint.Style.FILL_AND_STROKE);
            path.moveTo((float)(tail_x - headSize / 2), (tail_y));
            path.lineTo((float)(tail_x - headSize / 2), (tip_y));
            path.lineTo((float)(tail_x + headSize / 2), (tip_y));
            path.lineTo((float)(tail_x + headSize / 2), (tail_y));
            path.lineTo((float)(tail_x - headSize / 2), (tail_y));
            path.close();
            canvas.drawPath(path, w);
            path.reset();
            w.setStyle(Paint.Style.STROKE);
            w.setColor(-1);
            canvas.drawLine((float)(tail_x - headSize / 2.0), (float)(tail_y), (float)(tip_x), (float)(tip_y), w);
            canvas.drawLine((float)(tip_x), (float)(tip_y), (float)(tail_x + headSize / 2.0), (float)(tail_y), w);
            w.setColor(col);
        }
    }

    /**
     * rotationIndex is 1-based and selects the wire segment in altCoords. Segment r uses entries
     * 2(r-1) to 2(r-1)+3.
     */
    public void drawDots(Canvas console, int rotationIndex) {
        if (type.toString().equals("Crossover") || type.toString().equals("Custom diagonal")) {
            return;
        }
        if (AppState.hideDots) return;
        // In ledMode with LED symbols, suppress the dot indicators
        if (AppState.ledMode && type.toString().equals("LED diode")) return;
        if (AppState.ledMode && type.toString().equals("Custom 2-pin 3")) {
            // Only skip for the small LED symbol, not other symbols
            CircuitPart sym = findElement("symbol");
            if (sym != null && sym.prefix != null && sym.prefix.toString().equals("LED-small-sym")) return;
        }
        float displayScale = AppState.displayScale;
        for (final CircuitPart part : elements) {
            final SymbolDef symbols = part.findSymbol();
            if (symbols == null) {
                continue;
            }
            if (!part.locked) {
                continue;
            }
            // The sign of alpha sets the indicator's direction, and its magnitude sets the size,
            // scaled by displayScale.
            float multiplier = part.alpha;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // pinIndex is used as the stroke colour.
            strokePaint.setColor(part.pinIndex);
            int[] coords = symbols.indicator;
            if (part.isV()) {
                multiplier = Math.abs(multiplier);
                strokePaint.setStrokeWidth(coords[4]);
                if (isWireMode())
                {
                    // In wire mode the dot is drawn only with the first segment, at the wire's
                    // first point.
                    if (rotationIndex == 1)
                        console.drawCircle(altCoords[0], altCoords[1], multiplier * displayScale, strokePaint);
                } else {
                    console.drawCircle(coords[0], coords[1], multiplier * displayScale, strokePaint);
                }

            } else if (part.isInputType()) {
                boolean flip = true;
                int angularphase = 1;
                // Dashes fill every fourth slot. Positive alpha tests (i + 5 - dashPhase) % 4, so
                // raising dashPhase moves them toward the end. Negative alpha tests (i + 3 +
                // dashPhase) % 4, so they move toward the start. Java's remainder is still 0 for
                // negative multiples of 4, so a large dashPhase keeps the pattern.
                int phase = 5;
                if (multiplier < 0) {
                    multiplier = Math.abs(multiplier);
                    flip = false;
                    angularphase = -1;
                    phase = 3;
                }
                int segmentcount = 1;
                // Example: arrowSize 40 gives 10-unit slots, so a 100-unit segment has 10 slots
                // and dashjump is +10 or -10 by direction. A remainder under one slot stays empty.
                float maxdashlength = AppState.arrowSize / 4.f;
                float startx, starty, endx, endy;
                float linelengh, dashjump;
                if (!isWireMode()) {
                    startx = coords[0];
                    starty = coords[1];
                    endx = coords[2];
                    endy = coords[3];
                    strokePaint.setStrokeWidth(coords[4]);
                } else {
                    startx = altCoords[2 * (rotationIndex - 1)];
                    starty = altCoords[2 * (rotationIndex - 1) + 1];
                    endx = altCoords[2 * (rotationIndex - 1) + 2];
                    endy = altCoords[2 * (rotationIndex - 1) + 3];
                    // Wire segments use a fixed stroke width instead of the symbol's coords[4].
                    strokePaint.setStrokeWidth(7);
                }
                // A zero-length vertical segment gives NaN for dashjump but zero slots, so nothing
                // is drawn.
                if (startx == endx) {
                    linelengh = (endy - starty);
                    dashjump = Math.abs(linelengh) * maxdashlength / linelengh;
                    segmentcount = (int) Math.floor(Math.abs(linelengh) / maxdashlength);
                    for (int i = 0; i < segmentcount; ++i) {
                        if ((i + phase - angularphase * AppState.dashPhase) % 4 == 0) {
                            if (AppState.arrowStyle == 1) drawChevron(console, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else if (AppState.arrowStyle == 3) drawFilledArrow(console, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else if (AppState.arrowStyle == 2) drawBlockArrow(console, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                            else drawBoxedArrow(console, strokePaint, startx, starty + i * dashjump, endx, starty + (i + 1) * dashjump, displayScale * multiplier, flip, true);
                        }
                    }
                } else {
                    // Any segment whose x values differ is stepped along x only.
                    linelengh = (endx - startx);
                    dashjump = Math.abs(linelengh) * maxdashlength / linelengh;
                    segmentcount = (int) Math.floor(Math.abs(linelengh) / maxdashlength);
                    for (int i = 0; i < segmentcount; ++i) {
                        if ((i + phase - angularphase * AppState.dashPhase) % 4 == 0) {
                            if (AppState.arrowStyle == 1) drawChevron(console, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else if (AppState.arrowStyle == 3) drawFilledArrow(console, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else if (AppState.arrowStyle == 2) drawBlockArrow(console, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                            else drawBoxedArrow(console, strokePaint, startx + i * dashjump, starty, startx + (i + 1) * dashjump, endy, displayScale * multiplier, flip, false);
                        }
                    }
                }
            } else if (part.isVdiff()) {
                boolean flip = false;
                if (multiplier < 0) {
                    multiplier = Math.abs(multiplier);
                    flip = true;
                }
                strokePaint.setStrokeWidth(coords[4]);
                final float midx = ((float) coords[0] + (float) coords[2]) / 2.f;
                final float midy = ((float) coords[1] + (float) coords[3]) / 2.f;
                // Each end moves toward the midpoint, so the drawn line is |alpha| times the full
                // length and stays centred. Example: ends at 0 and 100 with alpha 0.5 become 25
                // and 75. Alpha 0 collapses both ends and nothing is drawn.
                float startx = (midx - coords[0]) * (1 - multiplier) + coords[0];
                float starty = (midy - coords[1]) * (1 - multiplier) + coords[1];
                float endx = (midx - coords[2]) * (1 - multiplier) + coords[2];
                float endy = (midy - coords[3]) * (1 - multiplier) + coords[3];
                final Paint paint = strokePaint;
                float xCurve = 0, yCurve = 0, xCurve2 = 0, yCurve2 = 0;
                if (startx != endx || starty != endy) {
                    double length = Math.sqrt(Math.abs(startx - endx) * Math.abs(startx - endx)
                            + Math.abs(starty - endy) * Math.abs(starty - endy));
                    // Too short for an arrow: continue skips the rest of this part and goes on to
                    // the next one.
                    if (length < 4) continue;
                    // distance (4..30) is how far back from the destination the wings start, and
                    // radius (2..15) sets their spread. Length is at least 4 here, so distance
                    // never exceeds the line and the wings stay between its ends.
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
                    // tgAngle is the absolute slope angle in 0..PI/2, and the four branches below
                    // restore the quadrant. A vertical line takes PI/2 so the slope is never
                    // divided by zero.
                    if (xDest == xOrig) tgAngle = (float) (Math.PI / 2);
                    else tgAngle = (float) Math.atan(Math.abs((yDest - yOrig) / (xDest - xOrig)));
                    // Two arrow-head wings ending at the destination point
                    if (xDest >= xOrig && yDest >= yOrig) {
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
                    console.drawLine(xOrig, yOrig, xDest, yDest, paint);
                    console.drawLine(xCurve, yCurve, xDest, yDest, paint);
                    console.drawLine(xCurve2, yCurve2, xDest, yDest, paint);
                }
            }
        }
    }

}
