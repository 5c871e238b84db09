package app.circuit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import app.util.StringHelper;
import java.util.List;

/**
 * A placed circuit element: its pins, sub-parts with labels, rotation and flip state, and bounds.
 * A wire keeps its routed points in altCoords.
 */
public class CircuitElement {

    public int pinCount;
    public Pin[] pins;
    public int[] pinIndices;
    public Paint paint;
    public List<CircuitPart> elements;
    public Point offset;
    public StringBuffer type;
    public StringBuffer label2;
    public int rotation;
    public boolean flipped;
    public int[][] boundingBox;
    public int[][] bounds;
    public boolean showStateLabels;
    public int[] altCoords;
    public int wireCount;
    public RelativeLayout layout; // for Advanced Text window
    public View view;
    public View advancedTextView;
    public View bottomView;

    // Sets text, size, position, bounds and visibility flags of the labels (all of them, or only qPart).
    // qMode resets the label angle and drag offset.
    public void createLabels2(CircuitPart qPart, boolean qMode, boolean qShowNameLabels, boolean qDeleteOld, boolean qInvalidate) {

        // These are alignment codes of the switch below: 2 top left, 3 top right, 6 bottom right,
        // 5 bottom left. Only indices 0 to 3 are read.
        int[] convert = {2, 3, 6, 5, 2, 3, 6, 5, 2, 3, 6, 5};

        Point pixPos0 = new Point();
        Point edgePoint1 = new Point();
        Point edgePoint2 = new Point();
        Point offset0 = new Point();

        for (CircuitPart subel : elements) {

            // && binds tighter than ||. A part is skipped when a specific qPart was asked for and
            // this is not that same object, and unfilled parts are always skipped.
            if (qPart != null && subel != qPart || !subel.isFilled()) {
                continue;
            }

            SymbolDef sd = subel.findSymbol();

            if (sd == null) {
                continue;
            }

            if (subel.isRelevantType() && qDeleteOld) {
                // The old bitmap is replaced by a 1x1 one. It is filled with the background colour
                // at full opacity, or left transparent.
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                subel.bitmap = bitmap;
                if (AppState.useBackgroundColor) {
                    int color = AppState.backgroundColor;
                    bitmap.eraseColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                } else {
                    bitmap.eraseColor(Color.TRANSPARENT);
                }
            }

            float ori = subel.scaleFactor;

            int ratio;
            // Any rotation other than a right angle is logged, and the unrotated index 0 is used.
            if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
                AppState.logger.log("Elem", "Wrong element rotation in createLabels()");
                ratio = 0;
            } else {
                ratio = rotation / 90;
            }

            // The index runs 0 to 7: quarter turns 0 to 3, plus 4 when flipped. For example, 270
            // flipped gives 3 + 4 = 7. The labelX, labelY, anchors and rotations arrays of the
            // symbol must therefore hold at least 8 entries.
            if (flipped) ratio = ratio + 4;

            int tint;
            if (!qMode) {
                tint = subel.tint;
            } else {
                subel.setOutput("0");
                tint = 0;
                subel.tint = 0;
            }

            int angle;
            int anchorX;
            int anchorY;
            int align1;

            if (isWireMode()) {

                // Wire labels are placed by the direction of the first wire segment.
                int deltaX = altCoords[2] - altCoords[0];
                int deltaY = altCoords[3] - altCoords[1];

                flipped = false;

                anchorY = 5;
                anchorX = -1;
                angle = 0;

                if (subel.isInputType()) {
                    if (deltaX == 0 && deltaY > 0) {
                        align1 = convert[0];
                        anchorY = 1;
                        anchorX = 5;
                    } else if (deltaX == 0 && deltaY < 0) {
                        align1 = convert[2];
                        anchorY = -1;
                        anchorX = -5;
                    } else if (deltaX > 0 && deltaY == 0) {
                        if (!flipped) {
                            align1 = convert[3];
                            anchorY = -5;
                            anchorX = 1;
                        } else {
                            align1 = convert[1];
                        }
                    } else if (flipped) {
                        align1 = convert[3];
                        anchorY = -5;
                        anchorX = 1;
                    } else {
                        align1 = convert[1];
                    }
                } else {
                    if (deltaX == 0 && deltaY > 0) {
                        align1 = convert[1];
                        anchorY = 1;
                        anchorX = -5;
                    } else if (deltaX == 0 && deltaY < 0) {
                        align1 = convert[3];
                        anchorY = -1;
                        anchorX = 5;
                    } else if (deltaX > 0 && deltaY == 0) {
                        if (!flipped) {
                            align1 = convert[0];
                            anchorX = 1;
                        } else {
                            align1 = convert[2];
                            anchorY = -5;
                        }
                    } else if (flipped) {
                        align1 = convert[0];
                        anchorX = 1;
                    } else {
                        align1 = convert[2];
                        anchorY = -5;
                    }
                }

            } else {

                pixPos0.gridX = sd.labelX[ratio];
                pixPos0.gridY = sd.labelY[ratio];
                offset0.gridX = 0;
                offset0.gridY = 0;

                // No mirror is applied here because the flipped variant is already chosen through
                // the index.
                pixPos0 = clockwiseRotFlipPoint2(pixPos0, offset0, rotation, false);

                anchorX = pixPos0.gridX;
                anchorY = pixPos0.gridY;
                align1 = sd.anchors[ratio];
                angle = sd.rotations[ratio];
            }

            if (subel.nameText != null && subel.nameText.toString().equals("Default")) ; // align = default
            else if (subel.nameText != null && subel.nameText.toString().equals("Center")) align1 = 0;
            else if (subel.nameText != null && subel.nameText.toString().equals("Right")) align1 = 8;
            else if (subel.nameText != null && subel.nameText.toString().equals("Left")) align1 = 7;

            float posX = anchorX;
            subel.anchorX = posX;
            float posY = anchorY;
            subel.anchorY = posY;

            // The tint is added to the symbol angle, e.g. 270 + 180 gives 90. The result is also
            // stored on the part.
            int labelRotation = subel.rotation = (tint + angle) % 360;

            if (subel.cornerRadius != null && subel.cornerRadius.toString().equals("yes")) {
                // The corner radius scales with the part, e.g. 20 at ori 1 and 40 at ori 2.
                subel.cornerSize = 20.0F * ori;
            } else {
                subel.cornerSize = 0.0F;
            }

            subel.label.paint.setColor(subel.pinIndex);
            subel.label.paint.setTextSize(45.0F * ori);

            if (subel.highlighted) {
                subel.label.setText(subel.status.toString() + subel.colorName.toString());
            } else if (subel.kind != null && subel.suffix != null && subel.kind.toString().equals("label-param")) {
                TextLabel label = subel.label;
                StringBuilder builder = new StringBuilder().append(subel.prefix.toString());

                // The unit prefix is the first character of the unit
                String unit = subel.suffix.toString();
                String unitPrefix;
                int wrongUnit;
                if (unit != null && unit.length() > 0) {
                    unitPrefix = unit.substring(0, 1);
                    wrongUnit = 0;
                } else {
                    wrongUnit = 1;
                    unitPrefix = "";
                }
                if (wrongUnit != 1) {
                    if (unitPrefix.equals("f") || unitPrefix.equals("p") || unitPrefix.equals("n") || unitPrefix.equals("\u03bc")
                            || unitPrefix.equals("m") || unitPrefix.equals(" ") || unitPrefix.equals("k") || unitPrefix.equals("M")
                            || unitPrefix.equals("G") || unitPrefix.equals("T") || unitPrefix.equals("P")) {
                        wrongUnit = 0;
                    } else {
                        wrongUnit = 1;
                    }
                }
                if (unitPrefix.equals(" ")) {
                    unitPrefix = "";
                }
                if (wrongUnit == 1) {
                    AppState.logger.log("Glob", "Wrong unit in Glob.getUnitPrefixFromUnit()");
                }
                label.setText(builder.append(unitPrefix).toString());
            } else if (subel.isRelevantType() && qShowNameLabels && subel.code != null)
                subel.label.setText(subel.code.toString());
            else if (subel.isRelevantType() && !qShowNameLabels)
                ; // Name labels are not shown
            else if (subel.code != null)
                subel.label.setText(subel.code.toString());
            else
                AppState.logger.log("Elem", "Wrong text item in createLabels()");

            Rect tx = new Rect();
            float textWidth;

            // Measuring a fixed sample keeps the width stable as values change. For example, 4
            // digits gives "0000-.mV".
            if (subel.isRelevantType() && AppState.displayDigits > 2) {
                // Width of the widest value that can be shown
                String ratioStr = "";
                for (int ii = 0; ii < AppState.displayDigits; ii++) {
                    ratioStr = StringHelper.concat(ratioStr, "0");
                }
                String sample = StringHelper.concat(ratioStr, "-.mV");
                subel.label.paint.getTextBounds(sample, 0, sample.length(), tx);
                textWidth = tx.width();
            } else if (!subel.label.getText().trim().equals(subel.label.getText())) {
                // Leading and trailing spaces are measured between two "x" characters
                subel.label.paint.getTextBounds("x", 0, 1, tx);
                float w1 = tx.width();
                subel.label.paint.getTextBounds(StringHelper.builder("x").append(subel.label.getText()).append("x").toString(), 0,
                        subel.label.getText().length() + 2, tx);
                textWidth = tx.width() - w1 * 2.0F;
            } else {
                TextLabel label = subel.label;
                label.paint.getTextBounds(label.getText(), 0, subel.label.getText().length(), tx);
                textWidth = tx.width();
            }

            // The height is taken from "R" so that labels of the same text size share one height
            // whatever their content.
            subel.label.paint.getTextBounds("R", 0, 1, tx);
            float textHeight = tx.height();

            // Half the border stroke is added to the margins so the border stays off the text. For
            // example, ori 1 and stroke 4 give marginX 12 and marginY 14.
            float halfStroke = (type.toString().equals("Textbox") ? AppState.textboxStrokeWidth : AppState.strokeWidth) * ori / 2.0F;
            float marginX = 10.0F * ori + halfStroke;
            float marginY = 12.0F * ori + halfStroke;

            float w;
            if (subel.isRelevantType()) {
                w = 2.0F * marginX + textWidth;
                float w0 = AppState.minLabelWidth * ori;
                // A relevant-type label is never narrower than the scaled minimum width.
                if (!(w > w0)) {
                    w = w0;
                }
            } else {
                w = 2.0F * marginX + textWidth;
            }

            float h;
            if (!type.toString().equals("TextBox")) {
                float h0 = ori * AppState.minLabelHeight;
                // The box is at least as tall as the scaled minimum height plus both margins.
                if (!(textHeight > h0)) {
                    h = marginY * 2.0F + h0;
                } else {
                    h = marginY * 2.0F + textHeight;
                }
            } else {
                h = marginY * 2.0F + textHeight;
            }

            // Shift the label box from its anchor by the alignment
            switch (align1) {
                // The code says where on the box the anchor sits: 0 centre, 1 top centre, 2 top
                // left, 3 top right, 4 bottom centre, 5 bottom left, 6 bottom right, 7 left
                // middle, 8 right middle. Unknown codes centre the box. In every case the text
                // baseline sits 1.1 margins above the bottom.
                case 0: // center
                    posX = posX - w / 2.0F;
                    posY = posY - h / 2.0F;
                    subel.label.paint.setTextAlign(Paint.Align.CENTER);
                    subel.label.textX = w / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 1:
                    posX = posX - w / 2.0F;
                    subel.label.paint.setTextAlign(Paint.Align.CENTER);
                    subel.label.textX = w / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 2:
                    subel.label.paint.setTextAlign(Paint.Align.LEFT);
                    subel.label.textX = marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 3:
                    posX = posX - w;
                    subel.label.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.label.textX = w - marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 4:
                    posX = posX - w / 2.0F;
                    posY = posY - h;
                    subel.label.paint.setTextAlign(Paint.Align.CENTER);
                    subel.label.textX = w / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 5:
                    posY = posY - h;
                    subel.label.paint.setTextAlign(Paint.Align.LEFT);
                    subel.label.textX = marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 6:
                    posX = posX - w;
                    posY = posY - h;
                    subel.label.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.label.textX = w - marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 7:
                    posY = posY - h / 2.0F;
                    subel.label.paint.setTextAlign(Paint.Align.LEFT);
                    subel.label.textX = marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                case 8:
                    posX = posX - w;
                    posY = posY - h / 2.0F;
                    subel.label.paint.setTextAlign(Paint.Align.RIGHT);
                    subel.label.textX = w - marginX / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
                default:
                    posX = posX - w / 2.0F;
                    posY = posY - h / 2.0F;
                    subel.label.paint.setTextAlign(Paint.Align.CENTER);
                    subel.label.textX = w / 2.0F;
                    subel.label.textY = h - marginY * 1.1F;
                    break;
            }

            subel.offsetX = posX;
            subel.offsetY = posY;
            subel.width = w;
            subel.height = h;

            if (qMode) {
                subel.dragX = 0;
                subel.dragY = 0;
                subel.setTarget("(0 0)");
            }

            // This is the anchor measured from the box's top-left corner. Both corners turn about
            // the anchor, so a rotated label stays pinned to its anchor point.
            offset0.gridX = anchorX - Math.round(posX);
            offset0.gridY = anchorY - Math.round(posY);

            edgePoint1.gridX = 0;
            edgePoint1.gridY = 0;

            edgePoint2.gridX = Math.round(w);
            edgePoint2.gridY = Math.round(h);

            // Rotation (and drag) makes real boxes different from the initial one
            edgePoint1 = clockwiseRotFlipPoint2(edgePoint1, offset0, (rotation + labelRotation) % 360, false);
            edgePoint2 = clockwiseRotFlipPoint2(edgePoint2, offset0, (rotation + labelRotation) % 360, false);

            edgePoint1.gridX += Math.round(posX) + subel.dragX + offset.gridX;
            edgePoint2.gridX += Math.round(posX) + subel.dragX + offset.gridX;
            edgePoint1.gridY += Math.round(posY) + subel.dragY + offset.gridY;
            edgePoint2.gridY += Math.round(posY) + subel.dragY + offset.gridY;

            int[] labelBounds = subel.labelBounds;
            // Rotation can swap which corner is smaller, so labelBounds is rebuilt as min x, min
            // y, max x, max y.
            labelBounds[0] = Math.min(edgePoint1.gridX, edgePoint2.gridX);
            labelBounds[1] = Math.min(edgePoint1.gridY, edgePoint2.gridY);
            labelBounds[2] = Math.max(edgePoint1.gridX, edgePoint2.gridX);
            labelBounds[3] = Math.max(edgePoint1.gridY, edgePoint2.gridY);

            // All flags are cleared first because the rules below only ever set them. The
            // meter-pin cases at the end clear them again, overriding every earlier rule.
            subel.locked = false;
            subel.fillBackground = false;
            subel.visible = false;
            subel.hoverStroke = false;
            subel.errorStroke = false;
            subel.markerVisible = false;
            subel.altMarker = false;

            if (subel.shape != null && subel.shape.toString().equals("yes")) subel.locked = true;
            if (subel.note != null && subel.note.toString().equals("yes")) subel.fillBackground = true;
            if (subel.style != null && subel.style.toString().equals("yes")) subel.visible = true;
            if (type.toString().equals("Textbox")) subel.visible = true;
            if (subel.enabledFlag != null && subel.enabledFlag.toString().equals("yes")) {
                subel.visible = true;
                subel.hoverStroke = true;
            }
            if (subel.pattern != null && subel.pattern.toString().equals("yes") && subel.shape != null && subel.shape.toString().equals("no")) {
                subel.visible = true;
                subel.hoverStroke = true;
            }
            // stateVisible is dereferenced without a null check here and at the selected-check
            // below. It must be set whenever showStateLabels or selected is true.
            if (showStateLabels && subel.stateVisible.toString().equals("yes")) {
                // When state labels are limited, or the display mode is not "Normal", a
                // relevant-type label shows only if one of its style, shape, enabled or pattern
                // flags is "yes".
                if (subel.isRelevantType() && (AppState.limitStateLabels || AppState.displayModeActive && !AppState.displayMode.equals("Normal"))) {
                    if (subel.style != null && subel.style.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.shape != null && subel.shape.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.enabledFlag != null && subel.enabledFlag.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    } else if (subel.pattern != null && subel.pattern.toString().equals("yes")) {
                        subel.visible = true;
                        subel.hoverStroke = true;
                    }
                } else {
                    subel.visible = true;
                    subel.hoverStroke = true;
                }
            }
            if (subel.role != null && subel.role.toString().equals("yes")) subel.markerVisible = true;
            if (subel.category != null && subel.category.toString().equals("yes")) subel.altMarker = true;
            if (subel.selected && subel.stateVisible.toString().equals("yes")) subel.errorStroke = true;
            if (type.toString().equals("Ohmmeter") &&
                    (subel.pinLabel.toString().equals("pin-1-ohmmeter-I") ||
                            subel.pinLabel.toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
                subel.locked = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.errorStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            } else if (type.toString().equals("Voltmeter") && subel.pinLabel.toString().equals("pin-1-2-voltmeter-Vdiff")) {
                subel.locked = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.errorStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            } else if (type.toString().equals("Ammeter") && subel.pinLabel.toString().equals("pin-1-ammeter-I")) {
                subel.locked = false;
                subel.fillBackground = false;
                subel.visible = false;
                subel.hoverStroke = false;
                subel.errorStroke = false;
                subel.markerVisible = false;
                subel.altMarker = false;
            }

            // The canvas is redrawn only on request, which allows several changes to be batched.
            if (qInvalidate) subel.canvasView.invalidate();
        }
    }

    public void rotate2(int rotation1, boolean qMode) {
        if (isWireMode()) return;
        // Zero is a no-op, and only quarter turns are accepted. The angle accumulates modulo 360,
        // e.g. 270 + 180 = 90.
        if (rotation1 == 0) return;
        if (rotation1 != 90 && rotation1 != 180 && rotation1 != 270) {
            AppState.logger.log("Elem", "Warning: bad rotation angle in rotate()");
            return;
        }

        rotation = (rotation + rotation1) % 360;
        // Pins leave their junctions before the posts move. They are registered again only after
        // the point positions are recomputed.
        removePinsFromJunctions2();
        rotatePosts();
        updatePointPositions();
        registerPins();
        insertElement(null, qMode, false, false);

        if (getType().equals("Advanced text")) layout.invalidate();
        else view.invalidate();

        if (isWireMode()) {
            advancedTextView.invalidate();
            bottomView.invalidate();
        }

        updateOffsetPoints();
        AppState.dumpCircuitState("Rotate");
    }

    public void flip(boolean qMode) {
        if (isWireMode()) return;

        // Each call toggles the mirror state. Two calls restore the original.
        if (flipped) flipped = false;
        else flipped = true;

        removePinsFromJunctions2();
        rotatePosts();
        updatePointPositions();
        registerPins();
        insertElement(null, qMode, false, false);

        if (getType().equals("Advanced text")) layout.invalidate();
        else view.invalidate();

        if (isWireMode()) {
            advancedTextView.invalidate();
            bottomView.invalidate();
        }

        updateOffsetPoints();
        AppState.dumpCircuitState("Flip");
    }

    // Rotates pi clockwise around offset1 by 0, 90, 180 or 270 degrees; mode mirrors x first.
    public Point clockwiseRotFlipPoint2(Point pi, Point offset1, int orientation, boolean mode) {
        Point po = new Point();
        int gridX1 = pi.gridX;
        int gridY1 = pi.gridY;
        int ori1 = 1, ori2 = 0;

        // The mirror negates the raw x before rotating, so it is about x = 0, not about offset1.
        if (mode) gridX1 = -gridX1;

        if (orientation == 0) {
            ori1 = 1;
            ori2 = 0;
        } else if (orientation == 90) {
            ori1 = 0;
            ori2 = 1;
        } else if (orientation == 180) {
            ori1 = -1;
            ori2 = 0;
        } else if (orientation == 270) {
            ori1 = 0;
            ori2 = -1;
        } else AppState.logger.log("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");

        po.gridX = ori1 * (gridX1 - offset1.gridX) - ori2 * (gridY1 - offset1.gridY) + offset1.gridX;
        po.gridY = ori1 * (gridY1 - offset1.gridY) + ori2 * (gridX1 - offset1.gridX) + offset1.gridY;

        return po;
    }

    // Returns the min and max points of the element; a wire covers three bounding boxes.
    public void getBounds(Point point0, Point point1) {

        if (isWireMode()) {
            point0.gridX = Math.min(bounds[0][0], bounds[1][0]);
            point0.gridX = Math.min(point0.gridX, bounds[2][0]);
            point0.gridY = Math.min(bounds[0][1], bounds[1][1]);
            point0.gridY = Math.min(point0.gridY, bounds[2][1]);
            point1.gridX = Math.max(bounds[0][2], bounds[1][2]);
            point1.gridX = Math.max(point1.gridX, bounds[2][2]);
            point1.gridY = Math.max(bounds[0][3], bounds[1][3]);
            point1.gridY = Math.max(point1.gridY, bounds[2][3]);
        } else {
            point0.gridX = bounds[0][0];
            point0.gridY = bounds[0][1];
            point1.gridX = bounds[0][2];
            point1.gridY = bounds[0][3];
        }
    }

    // Stores the routed wire points relative to pix0 and writes them to the "Main" sub-element.
    public void setWirePointsFromRouting2(int wCount, Point pix0, Point pix1, Point pix2, Point pix3) {

        if (wCount == 1) {
            altCoords[0] = 0;
            altCoords[1] = 0;
            altCoords[2] = pix3.gridX - pix0.gridX;
            altCoords[3] = pix3.gridY - pix0.gridY;
            altCoords[4] = 0;
            altCoords[5] = 0;
            altCoords[6] = 0;
            altCoords[7] = 0;
        } else if (wCount == 2) {
            altCoords[0] = 0;
            altCoords[1] = 0;
            altCoords[2] = pix1.gridX - pix0.gridX;
            altCoords[3] = pix1.gridY - pix0.gridY;
            altCoords[4] = pix3.gridX - pix0.gridX;
            altCoords[5] = pix3.gridY - pix0.gridY;
            altCoords[6] = 0;
            altCoords[7] = 0;
        } else if (wCount == 3) {
            altCoords[0] = 0;
            altCoords[1] = 0;
            altCoords[2] = pix1.gridX - pix0.gridX;
            altCoords[3] = pix1.gridY - pix0.gridY;
            altCoords[4] = pix2.gridX - pix0.gridX;
            altCoords[5] = pix2.gridY - pix0.gridY;
            altCoords[6] = pix3.gridX - pix0.gridX;
            altCoords[7] = pix3.gridY - pix0.gridY;
        } else {
            // A count outside 1 to 3 leaves wireCount and the geometry unchanged. Only altCoords
            // may already have been written.
            AppState.logger.log("Elem", "Warning: wrong wCount in setWirePointsFromRouting()");
            return;
        }

        // wireCount must be set before the geometry update and the text below read it.
        wireCount = wCount;
        updateWireGeometry();

        // For example, wCount 2 with pix0 (10 10), pix1 (30 10) and pix3 (30 40) gives "(2)(0
        // 0)(20 0)(20 30)(0 0)".
        String text = "(" + wireCount + ")(" + altCoords[0] + " " + altCoords[1] + ")(" + altCoords[2] + " " + altCoords[3]
                + ")(" + altCoords[4] + " " + altCoords[5] + ")(" + altCoords[6] + " " + altCoords[7] + ")";

        CircuitPart el = findElement("Main");
        if (el != null) el.setOwner(text);
        else AppState.logger.log("Elem", "Warning: no Main sub in setWirePointsFromRouting()");
    }

}
