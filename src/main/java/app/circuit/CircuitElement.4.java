package app.circuit;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellemex.electricpuzzles.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// A single component on the canvas, made of several parts (symbol, labels, text, etc.).
public class CircuitElement {

    public boolean hasChanges;
    public RelativeLayout parentLayout;
    public int pinCount;                // Number of pins of the element
    public Pin[] pins;
    public Pin[] savedPins;
    public int[] pinPosY;               // y positions of the pins
    public boolean marked;
    public MainActivity activity;
    public Paint paint;
    public Paint fillPaint;
    public Path path;
    public List<ComponentView> elements;    // parts of the component, found by their kind
    public GridPoint offset;
    public GridPoint anchor2;
    public GridPoint center;
    public StringBuffer type;           // Element type
    public StringBuffer label;
    public int rotation;
    public boolean flipped;
    /**
     * A value above zero makes findElement resolve "Main" to the "switched-<count>" part.
     */
    public int count;
    public int[][] boundingBox;         // [0] - whole element, [1] and [2] - extra switch segments
    public int[][] selectBox;           // same layout as boundingBox
    public boolean dragging;
    public int[] altCoords;             // Format: {x1,y1,x2,y2,x3,y3,x4,y4,...}
    /**
     * Values 2 and 3 add a second and a third segment box in createBoundingAndSelectBox2.
     */
    public int switchCount;
    public GridPoint anchor;
    public GridPoint cursor;
    public GridPoint previousCursor;
    public GridPoint grabPoint;
    public GridPoint bottomPanel;
    public float posY;                  // Scale factor
    public Bitmap bitmap;
    public GestureDetector gestureDetector;
    public RelativeLayout layout;
    public View view;
    public View firstClick;


    /**
     * Fills row 0 of boundingBox and selectBox with identical values in the order min x, min y,
     * max x, max y. For switches it also fills rows 1 and 2. Both arrays need three rows of four.
     */
    public void createBoundingAndSelectBox2() {
        int halfGrid = AppState.gridSize / 2;

        // Render box calculation
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        // Calculate symbol bounds
        ComponentView cv = findElement("Main");
        if (cv != null) {
            SymbolDef symbol = cv.findSymbol();
            if (symbol != null) {
                for (DrawObject symbolPart : symbol.symbols) {
                    switch (symbolPart.type.ordinal()) {
                        case 0:
                            // Two points of the part
                            maxX = (int) Math.max(symbolPart.bounds[0], maxX);
                            maxY = (int) Math.max(symbolPart.bounds[1], maxY);
                            minX = (int) Math.min(symbolPart.bounds[0], minX);
                            minY = (int) Math.min(symbolPart.bounds[1], minY);

                            maxX = (int) Math.max(symbolPart.bounds[2], maxX);
                            maxY = (int) Math.max(symbolPart.bounds[3], maxY);
                            minX = (int) Math.min(symbolPart.bounds[2], minX);
                            minY = (int) Math.min(symbolPart.bounds[3], minY);
                            break;

                        case 1:
                            // Switch: clear the extra boxes and span the first segment
                            boundingBox[1][0] = boundingBox[1][1] = boundingBox[1][2] = boundingBox[1][3] = 0;
                            boundingBox[2][0] = boundingBox[2][1] = boundingBox[2][2] = boundingBox[2][3] = 0;
                            selectBox[1][0] = selectBox[1][1] = selectBox[1][2] = selectBox[1][3] = 0;
                            selectBox[2][0] = selectBox[2][1] = selectBox[2][2] = selectBox[2][3] = 0;

                            // This assigns rather than merges, so bounds from earlier parts are
                            // replaced by the first segment. Each segment is widened by half a
                            // grid cell on all sides. With gridSize 20 and altCoords {0,0,40,0},
                            // the box is -10,-10 to 50,10.
                            minX = Math.min(altCoords[0], altCoords[2]) - halfGrid;
                            minY = Math.min(altCoords[1], altCoords[3]) - halfGrid;
                            maxX = Math.max(altCoords[0], altCoords[2]) + halfGrid;
                            maxY = Math.max(altCoords[1], altCoords[3]) + halfGrid;

                            // altCoords needs at least 6 values when switchCount is 2, and 8 when
                            // it is 3. Any other count keeps rows 1 and 2 zeroed.
                            if (switchCount == 2 || switchCount == 3) {
                                int t1ExL = Math.min(altCoords[2], altCoords[4]) - halfGrid;
                                int t1ExT = Math.min(altCoords[3], altCoords[5]) - halfGrid;
                                int t1ExR = Math.max(altCoords[2], altCoords[4]) + halfGrid;
                                int t1ExB = Math.max(altCoords[3], altCoords[5]) + halfGrid;

                                // store the extents of the second segment
                                boundingBox[1][0] = t1ExL;
                                boundingBox[1][1] = t1ExT;
                                boundingBox[1][2] = t1ExR;
                                boundingBox[1][3] = t1ExB;
                                selectBox[1][0] = t1ExL;
                                selectBox[1][1] = t1ExT;
                                selectBox[1][2] = t1ExR;
                                selectBox[1][3] = t1ExB;
                            }
                            if (switchCount == 3) {
                                int t2ExL = Math.min(altCoords[4], altCoords[6]) - halfGrid;
                                int t2ExT = Math.min(altCoords[5], altCoords[7]) - halfGrid;
                                int t2ExR = Math.max(altCoords[4], altCoords[6]) + halfGrid;
                                int t2ExB = Math.max(altCoords[5], altCoords[7]) + halfGrid;

                                // store the extents of the third segment
                                boundingBox[2][0] = t2ExL;
                                boundingBox[2][1] = t2ExT;
                                boundingBox[2][2] = t2ExR;
                                boundingBox[2][3] = t2ExB;
                                selectBox[2][0] = t2ExL;
                                selectBox[2][1] = t2ExT;
                                selectBox[2][2] = t2ExR;
                                selectBox[2][3] = t2ExB;
                            }
                            break;

                        case 2:
                            // Two opposite corners
                            maxX = (int) Math.max(Math.max(symbolPart.parameters[0], symbolPart.parameters[2]), maxX);
                            maxY = (int) Math.max(Math.max(symbolPart.parameters[1], symbolPart.parameters[3]), maxY);
                            minX = (int) Math.min(Math.min(symbolPart.parameters[0], symbolPart.parameters[2]), minX);
                            minY = (int) Math.min(Math.min(symbolPart.parameters[1], symbolPart.parameters[3]), minY);
                            break;

                        case 3:
                            // Center and radius
                            maxX = (int) Math.max(symbolPart.circle[0] + symbolPart.circle[2], maxX);
                            maxY = (int) Math.max(symbolPart.circle[1] + symbolPart.circle[2], maxY);
                            minX = (int) Math.min(symbolPart.circle[0] - symbolPart.circle[2], minX);
                            minY = (int) Math.min(symbolPart.circle[1] - symbolPart.circle[2], minY);
                            break;

                        case 4:
                            ComponentView c = findByName("Textbox");
                            maxX = (int) Math.max(c.x / 2.0F + 10.0F, maxX);
                            maxY = (int) Math.max(c.y / 2.0F + 10.0F, maxY);
                            minX = (int) Math.min(-c.x / 2.0F - 10.0F, minX);
                            minY = (int) Math.min(-c.y / 2.0F - 10.0F, minY);
                            break;

                        case 5:
                            break;

                        case 6:

                            if (getType().equals("Advanced text")) {
                                ComponentView c1 = findByName("Width");
                                ComponentView c2 = findByName("Height");
                                ComponentView c3 = findByName("Shift in x");
                                ComponentView c4 = findByName("Shift in y");

                                if (c1 != null && c1.prefix != null && c1.suffix != null && c2 != null && c2.prefix != null && c2.suffix != null &&
                                        c3 != null && c3.prefix != null && c3.suffix != null && c4 != null && c4.prefix != null && c4.suffix != null) {

                                    // The scale is 10^(3*order - 15): order 5 gives 1 and order 4
                                    // gives 0.001. Width and height are halved because the box is
                                    // centred on the shift.
                                    double path = Math.pow(10, 3 * AppState.unitOrder(c1.suffix.toString()) - 15);
                                    double width = (path * AppState.parseFloatSafe(c1.prefix.toString())) / 2;

                                    path = Math.pow(10, 3 * AppState.unitOrder(c2.suffix.toString()) - 15);
                                    double height = (path * AppState.parseFloatSafe(c2.prefix.toString())) / 2;

                                    path = Math.pow(10, 3 * AppState.unitOrder(c3.suffix.toString()) - 15);
                                    double shiftX = (path * AppState.parseFloatSafe(c3.prefix.toString()));

                                    path = Math.pow(10, 3 * AppState.unitOrder(c4.suffix.toString()) - 15);
                                    double shiftY = (path * AppState.parseFloatSafe(c4.prefix.toString()));

                                    // For example, Width 100 and Shift in x 20 at scale 1 give x
                                    // from -30 to 70.
                                    minX = Math.min((int) (shiftX - Math.round(width)), minX);
                                    minY = Math.min((int) (shiftY - Math.round(height)), minY);

                                    maxX = Math.max((int) (shiftX + Math.round(width)), maxX);
                                    maxY = Math.max((int) (shiftY + Math.round(height)), maxY);
                                }

                            } else {
                                if (getType().equals("Picture")) {
                                    double shiftX = 0;
                                    double shiftY = 0;
                                    ComponentView c3 = findByName("Shift in x");
                                    ComponentView c4 = findByName("Shift in y");

                                    if (c3 != null && c3.prefix != null && c3.suffix != null && c4 != null && c4.prefix != null && c4.suffix != null) {
                                        double path = Math.pow(10, 3 * AppState.unitOrder(c3.suffix.toString()) - 15);
                                        shiftX = (path * AppState.parseFloatSafe(c3.prefix.toString()));

                                        path = Math.pow(10, 3 * AppState.unitOrder(c4.suffix.toString()) - 15);
                                        shiftY = (path * AppState.parseFloatSafe(c4.prefix.toString()));
                                    }

                                    // Without both shift fields the picture stays centred at 0,0.
                                    minX = Math.min((int) (shiftX - Math.round(bitmap.getWidth() / 2.0)), minX);
                                    minY = Math.min((int) (shiftY - Math.round(bitmap.getHeight() / 2.0)), minY);

                                    maxX = Math.max((int) (shiftX + Math.round(bitmap.getWidth() / 2.0)), maxX);
                                    maxY = Math.max((int) (shiftY + Math.round(bitmap.getHeight() / 2.0)), maxY);

                                } else {
                                    // Integer division truncates, so a 101 pixel wide bitmap spans
                                    // -50 to 50.
                                    minX = Math.min(-bitmap.getWidth() / 2, minX);
                                    minY = Math.min(-bitmap.getHeight() / 2, minY);

                                    maxX = Math.max(bitmap.getWidth() / 2, maxX);
                                    maxY = Math.max(bitmap.getHeight() / 2, maxY);
                                }
                            }

                            // Custom components are at least 100 x 100 in size
                            if (getType().startsWith("Custom")) {
                                // Only widens the box, never shrinks it. A custom component always
                                // covers at least -50..50 on both axes.
                                minX = Math.min(minX, -50);
                                minY = Math.min(minY, -50);
                                maxX = Math.max(maxX, 50);
                                maxY = Math.max(maxY, 50);
                            }
                            break;

                        default:
                            AppState.circuit.writeLog("Elem", "Warning: unknown constant object in createBoundingAndSelectBox()");
                    }

                }
            }
            else {
                // No symbol in component, use placeholders
                minX = Integer.MAX_VALUE;
                minY = Integer.MAX_VALUE;

                maxX = Integer.MIN_VALUE;
                maxY = Integer.MIN_VALUE;
            }
        } else {
            // No graphics, use placeholders
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;

            maxX = Integer.MIN_VALUE;
            maxY = Integer.MIN_VALUE;
        }

        // Apply bounds considering any special cases
        int r;
        int l;
        int t;
        int b;

        // Only logic gates and pictures keep the computed bounds. Every other element is stored as
        // a fixed -50..50 square whatever its parts measured.
        if (activity.currentCategory != null && activity.currentCategory.equals("Logic gates")) {
            if (getType().equals("Switched source")) {
                // Special case
                r = -150;
                l = 0;
                t = -70;
                b = 70;
            } else {
                // Here r receives the minimum x and l the maximum, matching slots 0 and 2 below.
                r = minX;
                l = maxX;
                t = minY;
                b = maxY;
            }
        } else {
            if (!getType().equals("Picture")) {
                // Other elements have a standard glyph size
                r = -50;
                l = 50;
                t = -50;
                b = 50;
            } else {
                r = minX;
                l = maxX;
                t = minY;
                b = maxY;
            }
        }

        // Store the bounds
        boundingBox[0][0] = r;
        boundingBox[0][1] = t;
        boundingBox[0][2] = l;
        boundingBox[0][3] = b;

        // Store the select box
        selectBox[0][0] = r;
        selectBox[0][1] = t;
        selectBox[0][2] = l;
        selectBox[0][3] = b;
    }

    /**
     * Moves the dragged elements during a drag, together with the wires connected to them.
     */
    public static boolean onDrag(final CircuitElement wire2) {
        // Outside the idle and drag-start modes the event is consumed without moving anything.
        // This method always returns true.
        if (AppState.circuit.mode != CircuitManager.PageState.PAGE_IDLE && AppState.circuit.mode != CircuitManager.PageState.PAGE_DRAG_START) return true;

        wire2.snapToGrid(wire2.grabPoint);

        wire2.cursor.gridX = wire2.anchor.gridX;
        wire2.cursor.gridY = wire2.anchor.gridY;

        // offset of current drag snap point from layout top corner
        GridPoint offset = AppState.subtractPoints(wire2.grabPoint, wire2.bottomPanel);

        // difference from current snap point to previous one
        GridPoint diff = AppState.subtractPoints(wire2.cursor, wire2.previousCursor);

        // only if we have at least moved to another snap point
        if (Math.abs(diff.gridX) > AppState.dragThreshold / 2 || Math.abs(diff.gridY) > AppState.dragThreshold / 2)
        {
            // and only if the layout has moved
            if (offset.gridX != 0 || offset.gridY != 0)
            {
                // Only the first accepted step of a drag, while still idle, switches to
                // PAGE_DRAG_START and collects the connected wires. Later steps skip this.
                if ( AppState.circuit.mode == CircuitManager.PageState.PAGE_IDLE ) {
                    AppState.circuit.mode = CircuitManager.PageState.PAGE_DRAG_START;

                    if (AppState.resetOnDrag) wire2.activity.resetSimulation();

                    // collect the wires connected to the pins of the dragged elements
                    CircuitManager circuit = AppState.circuit;
                    GridPoint pinPoint = new GridPoint();
                    // Rebuilt on each drag start. dropFloatingElements reads and clears it at the
                    // end of the drag.
                    circuit.elements.clear();
                    for (CircuitElement element : circuit.wires2) {
                        for (int i = 0; i < element.pinCount; i++) {
                            pinPoint.gridX = element.getPinPosX(i);
                            pinPoint.gridY = element.getPinPosY2(i);
                            Junction junction = circuit.junctions.get(pinPoint);
                            if (junction != null) {
                                for (Pin pin : junction.pins) {
                                    // Dragged elements are excluded, and so is a wire already
                                    // collected through another pin, so each connected wire
                                    // appears once.
                                    if (pin.owner.isWire() && !circuit.wires2.contains(pin.owner) && !circuit.elements.contains(pin.owner)) {
                                        circuit.elements.add(0, pin.owner);
                                        int x0 = pin.owner.getPinPosX(0);
                                        int y0 = pin.owner.getPinPosY2(0);
                                        int x1 = pin.owner.getPinPosX(1);
                                        int y1 = pin.owner.getPinPosY2(1);

                                        // the end on the dragged pin moves, the other one stays
                                        if (x0 == pinPoint.gridX && y0 == pinPoint.gridY) {
                                            pin.owner.anchor2.gridX = x0;
                                            pin.owner.anchor2.gridY = y0;
                                            pin.owner.center.gridX = x1;
                                            pin.owner.center.gridY = y1;
                                            continue;
                                        }
                                        pin.owner.anchor2.gridX = x1;
                                        pin.owner.anchor2.gridY = y1;
                                        pin.owner.center.gridX = x0;
                                        pin.owner.center.gridY = y0;
                                    }
                                }
                            }
                        }
                    }

                    // This runs only after the collection loop above, which finds connected wires
                    // by reading the junctions at each dragged pin.
                    for (CircuitElement w2 : AppState.circuit.wires2)
                        w2.removePinsFromJunctions2();
                }

                // refuse the move if any dragged element would leave the grid
                final GridPoint bbox1_tl = new GridPoint();
                final GridPoint bbox1_br = new GridPoint();
                final GridPoint newPoint = new GridPoint();
                final int limit = AppState.gridLimit;
                boolean fail = false;

                for (CircuitElement w2 : AppState.circuit.wires2 ) {
                    w2.getBounds(bbox1_tl,bbox1_br);

                    int x1 = bbox1_tl.gridX + offset.gridX;
                    int y1 = bbox1_tl.gridY + offset.gridY;
                    int x2 = bbox1_br.gridX + offset.gridX;
                    int y2 = bbox1_br.gridY + offset.gridY;

                    // Every dragged element's shifted bounds must stay within 0..gridLimit on both
                    // axes.
                    if ( x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0 || x1 > limit || y1 > limit || x2 > limit || y2 > limit )
                    {
                        fail = true;
                    }
                }

                // actually move the elements if the check is passed
                if ( !fail )
                {
                    // update previous drag point
                    wire2.previousCursor.gridX = wire2.cursor.gridX;
                    wire2.previousCursor.gridY = wire2.cursor.gridY;
                    wire2.bottomPanel.gridX = wire2.grabPoint.gridX;
                    wire2.bottomPanel.gridY = wire2.grabPoint.gridY;

                    // drag the actual components
                    for (CircuitElement w2 : AppState.circuit.wires2) {
                        // Each element's own offset plus the step offset. All dragged elements
                        // move by the same amount.
                        newPoint.gridX = offset.gridX + w2.offset.gridX;
                        newPoint.gridY = offset.gridY + w2.offset.gridY;
                        w2.setPosition2(newPoint);
                    }

                    // move the loose ends of the connected wires along and reroute them
                    CircuitManager manager = AppState.circuit;
                    GridPoint start = new GridPoint();
                    GridPoint corner1 = new GridPoint();
                    GridPoint corner2 = new GridPoint();
                    GridPoint end = new GridPoint();
                    for (CircuitElement wire : manager.elements) {
                        wire.removePinsFromJunctions2();
                        manager.circuitElements.remove(wire);
                    }
                    // Every connected wire is taken out of the junctions and circuitElements
                    // before any is rerouted. Each one is then added back by addToPending and
                    // registerPins.
                    for (CircuitElement wire : manager.elements) {
                        int dx = Math.round(wire.center.gridX - wire.offset.gridX);
                        int dy = Math.round(wire.center.gridY - wire.offset.gridY);
                        // When the wire's offset equals center, the route runs from the fixed end
                        // to the moved end. Otherwise it runs the other way. Either way anchor2 is
                        // shifted by the step offset.
                        if (dx == 0 && dy == 0) {
                            start.gridX = wire.center.gridX;
                            start.gridY = wire.center.gridY;
                            // Offset is the movement since the last accepted step, because
                            // bottomPanel is reset to grabPoint further up. Adding it on each step
                            // keeps anchor2 on the dragged pin.
                            end.gridX = wire.anchor2.gridX + offset.gridX;
                            end.gridY = wire.anchor2.gridY + offset.gridY;
                            wire.anchor2.gridX = end.gridX;
                            wire.anchor2.gridY = end.gridY;
                        } else {
                            end.gridX = wire.center.gridX;
                            end.gridY = wire.center.gridY;
                            start.gridX = wire.anchor2.gridX + offset.gridX;
                            start.gridY = wire.anchor2.gridY + offset.gridY;
                            wire.anchor2.gridX = start.gridX;
                            wire.anchor2.gridY = start.gridY;
                        }
                        wire.setWireRoute(manager.computeWireRoute(start, corner1, corner2, end), start, corner1, corner2, end);
                        // Rotation, flip and offset are cleared, so the rerouted wire is placed
                        // again from start alone.
                        wire.offset.gridX = 0;
                        wire.offset.gridY = 0;
                        wire.rotation = 0;
                        wire.flipped = false;
                        wire.resetGeometry();
                        wire.updateView(null, false, false, false);
                        wire.setPosition2(start);
                        wire.addToPending();
                        wire.registerPins();
                        AppState.dumpCircuitState("moveDraggedWires");
                    }

                    AppState.circuit.bringOverlaysToFront();
                }
            }
        }

        return true;
    }

    public int getPinPosY2(int i) {
        // An index past the end falls back to pin 0 and is logged instead of throwing.
        if (i > pinPosY.length-1) {
            i = 0;
            AppState.circuit.writeLog("Elem", "Index of pinPosY array is out of the range in getPinPosY()");
        }

        return pinPosY[i];
    }

    public void setScale2(float value) {
        posY = value;
    }

    public void setSelected(boolean selected) {
        // The selection state is kept in hasChanges.
        hasChanges = selected;
    }

    public ComponentView findElement(String what) {
        // Special case: search for rendered switch instead of "main"
        if (count > 0 && what != null && what.equals("Main")) {
            return findByName(String.format(Locale.ROOT, "switched-%d", count));
        }

        // Standard case: find text as is
        for (ComponentView cv : elements) {
            if (cv.kind != null && cv.kind.toString().equals(what)) return cv;
        }

        return null;
    }

    public void addToPending() {
        // onDrag removes connected wires from circuitElements and adds them back through this
        // method after rerouting.
        AppState.circuit.circuitElements.add(this);
    }

    public static boolean dropFloatingElements(CircuitElement component) {
        AppState.dumpCircuitState("Floating elements drop - start");

        // Outside a drag, only a component still flagged as dragging is deactivated. The drag
        // lists are left untouched.
        if (AppState.circuit.mode != CircuitManager.PageState.PAGE_DRAG_START) {
            if (component.dragging) {
                component.setActive(false, false);
                component.dragging = false;

                AppState.circuit.updateSelectionMode();

                if (AppState.simulationMode.equals("Normal")) {
                    AppState.circuit.checkMainActivity();
                }

                AppState.circuit.assertMainActivity();
            }
        } else {
            // copy the list so it is not modified during iteration
            ArrayList<CircuitElement> floatingComponents = new ArrayList<>(AppState.circuit.elements);

            // drop the wires whose ends did not move apart
            for (CircuitElement _component : floatingComponents) {
                if (_component.center.gridX == _component.anchor2.gridX &&
                        _component.center.gridY == _component.anchor2.gridY) {
                    // The removal goes through the live list while the loop walks the copy.
                    AppState.circuit.elements.remove(AppState.circuit.elements.indexOf(_component));
                    AppState.circuit.removeElement(_component);
                }
            }

            // empty list of copies
            floatingComponents.clear();

            // copy the list so it is not modified during iteration
            ArrayList<CircuitElement> floatingWires = new ArrayList<>(AppState.circuit.wires2);

            // Dragged elements get their pins registered again, because onDrag took them out of
            // the junctions when the drag started.
            for (CircuitElement wire : floatingWires) {
                wire.registerPins();
                AppState.circuit.findCrossings(wire);
            }

            floatingWires.clear();

            for (CircuitElement _component : AppState.circuit.elements)
            {
                AppState.circuit.findCrossings(_component);
            }

            // reset the drag state
            AppState.circuit.elements.clear();
            AppState.circuit.wires2.clear();
            AppState.circuit.bringOverlaysToFront();
            AppState.circuit.mode = CircuitManager.PageState.PAGE_IDLE;
            AppState.circuit.advanceSlot();

            AppState.circuit.updateSelectionMode();

            if (AppState.simulationMode.equals("Normal")) {
                AppState.circuit.checkMainActivity();
            }

            AppState.circuit.assertMainActivity();

            AppState.dumpCircuitState("Floating elements drop - end");
        }

        // This method always returns true, in both branches.
        return true;
    }


    /**
     * Unions the edges of the filled parts. If no part qualifies, topLeft stays at MAX_VALUE and
     * bottomRight at MIN_VALUE.
     */
    public void computeBounds(GridPoint topLeft, GridPoint bottomRight) {
        GridPoint tempTopLeft = new GridPoint();
        GridPoint tempBottomRight = new GridPoint();
        topLeft.gridX = Integer.MAX_VALUE;
        topLeft.gridY = Integer.MAX_VALUE;
        bottomRight.gridX = Integer.MIN_VALUE;
        bottomRight.gridY = Integer.MIN_VALUE;

        // cycle through all the parts
        for (ComponentView p : elements ) {
            // only filled parts are counted, except for these meter pins
            if (p.isFilled() && !(
                    type.toString().equals("Ohmmeter") &&
                        ( p.pinId.toString().equals("pin-1-ohmmeter-I") || p.pinId.toString().equals("pin-1-2-ohmmeter-Vdiff") )
                    || type.toString().equals("Voltmeter") && p.pinId.toString().equals("pin-1-2-voltmeter-Vdiff")
                    || type.toString().equals("Ammeter") && p.pinId.toString().equals("pin-1-ammeter-I")
            )) {
                // The temporary points are overwritten for each part and compared right away, so
                // they are reused across the loop.
                p.fillEdges(tempTopLeft, tempBottomRight);

                // update bounds when needed
                if (tempTopLeft.gridX < topLeft.gridX) {
                    topLeft.gridX = tempTopLeft.gridX;
                }
                if (tempTopLeft.gridY < topLeft.gridY) {
                    topLeft.gridY = tempTopLeft.gridY;
                }
                if (tempBottomRight.gridX > bottomRight.gridX) {
                    bottomRight.gridX = tempBottomRight.gridX;
                }
                if (tempBottomRight.gridY > bottomRight.gridY) {
                    bottomRight.gridY = tempBottomRight.gridY;
                }
            }
        }
    }

}
