/*
 * Builds a symbol definition from text. It holds draw objects, pins, a text string, eight
 * rotations, eight positions, eight anchors and a five-value indicator. Each add method makes one
 * object and inserts it at the head of its list, so every list ends up in reverse order of the
 * calls. Each parse method needs the whole string to match a pattern of integers separated by
 * single spaces. On a mismatch it writes a log line through AppState.circuitManager, which must
 * then be non-null. Draw objects are added even when their string fails, with their data left
 * unset by this code.
 */
package app.circuit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolDef {
    public List<DrawObject> symbols;
    public List<Pin> pins;
    public StringBuffer text;
    /**
     * These arrays have eight slots each and are filled all at once by setRotation, setPosition
     * and setAnchor; their sizes must match the eight groups those patterns capture.
     */
    public int[] rotations;
    public int[] posX;
    public int[] posY;
    public int[] anchors;
    /**
     * Five slots, filled by setIndicator from two points and one trailing value.
     */
    public int[] indicator;

    public SymbolDef() {
        this.text = new StringBuffer();
        this.symbols = new ArrayList();
        this.pins = new ArrayList();
        this.rotations = new int[8];
        this.posX = new int[8];
        this.posY = new int[8];
        this.anchors = new int[8];
        this.indicator = new int[5];
    }

    public StringBuffer getText() {
        return this.text;
    }

    public void addArc(final String s) {
        final DrawObject e = new DrawObject();
        e.type = DrawObject.ObjectType.ARC_OBJECT;
        // Seven integers in one bracket pair; the first six may be negative, the last may not. For
        // example, "(0 0 10 10 0 90 1)" fills parameters[0..6] with 0, 0, 10, 10, 0, 90, 1.
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            e.parameters[0] = AppState.parseIntSafe(matcher.group(1));
            e.parameters[1] = AppState.parseIntSafe(matcher.group(2));
            e.parameters[2] = AppState.parseIntSafe(matcher.group(3));
            e.parameters[3] = AppState.parseIntSafe(matcher.group(4));
            e.parameters[4] = AppState.parseIntSafe(matcher.group(5));
            e.parameters[5] = AppState.parseIntSafe(matcher.group(6));
            e.parameters[6] = AppState.parseIntSafe(matcher.group(7));
        } else {
            AppState.circuitManager.writeLog("SymbolObject", "Wrong string in setArc()");
        }
        // Added even on a mismatch, so a bad string still produces an arc whose parameters were
        // not set here.
        this.symbols.add(0, e);
    }

    public void addText() {
        final DrawObject e = new DrawObject();
        e.type = DrawObject.ObjectType.TEXT_OBJECT;
        // Takes no argument, so the object carries only its type and nothing is parsed.
        this.symbols.add(0, e);
    }

    public void setIndicator(final String s) {
        // Two points and then a single value, written with no space between groups: "(1 2)(3
        // -4)(5)" gives indicator {1, 2, 3, -4, 5}.
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.indicator[0] = AppState.parseIntSafe(matcher.group(1));
            this.indicator[1] = AppState.parseIntSafe(matcher.group(2));
            this.indicator[2] = AppState.parseIntSafe(matcher.group(3));
            this.indicator[3] = AppState.parseIntSafe(matcher.group(4));
            this.indicator[4] = AppState.parseIntSafe(matcher.group(5));
        } else {
            AppState.circuitManager.writeLog("LibraryConstant", "Wrong string in setIndicator()");
        }
    }

    public void addLine(final String s) {
        final DrawObject drawObject = new DrawObject();
        drawObject.type = DrawObject.ObjectType.LINE_OBJECT;
        // Two points written back to back: "(0 -5)(0 5)" fills bounds with 0, -5, 0, 5. Lines
        // store into bounds, arcs into parameters and circles into circle.
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            drawObject.bounds[0] = AppState.parseIntSafe(matcher.group(1));
            drawObject.bounds[1] = AppState.parseIntSafe(matcher.group(2));
            drawObject.bounds[2] = AppState.parseIntSafe(matcher.group(3));
            drawObject.bounds[3] = AppState.parseIntSafe(matcher.group(4));
        } else {
            AppState.circuitManager.writeLog("SymbolObject", "Wrong string in setLine()");
        }
        // Also added on a mismatch, like arcs and circles.
        this.symbols.add(0, drawObject);
    }

    public void setText(final String s) {
        // Clears and refills the same buffer, so a StringBuffer returned earlier by getText
        // reflects the new text.
        this.text.delete(0, this.text.length());
        this.text.append(s);
    }

    /**
     * The last group is unsigned, and only "1" sets horizontal, so "(0 0)(5 0)(2)" gives a pin
     * that is not horizontal. Unlike the draw objects, a mismatch adds no pin at all.
     */
    public void addPin(final String s) {
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            final Pin pin = new Pin();
            pin.setCoordinates(AppState.parseIntSafe(matcher.group(1)), AppState.parseIntSafe(matcher.group(2)), AppState.parseIntSafe(matcher.group(3)), AppState.parseIntSafe(matcher.group(4)), matcher.group(5).equals("1"));
            // Head insertion, as for draw objects, so pins.get(0) is the last pin added.
            this.pins.add(0, pin);
        } else {
            AppState.circuitManager.writeLog("LibraryConstant", "Wrong string in setPin()");
        }
    }

    public void setPosition(final String s) {
        // Eight points back to back; groups 2i+1 and 2i+2 go to posX[i] and posY[i]. For example,
        // a third point "(7 -1)" sets posX[2] to 7 and posY[2] to -1. A string with seven or nine
        // points fails as a whole and leaves all sixteen values as they were.
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.posX[0] = AppState.parseIntSafe(matcher.group(1));
            this.posY[0] = AppState.parseIntSafe(matcher.group(2));
            this.posX[1] = AppState.parseIntSafe(matcher.group(3));
            this.posY[1] = AppState.parseIntSafe(matcher.group(4));
            this.posX[2] = AppState.parseIntSafe(matcher.group(5));
            this.posY[2] = AppState.parseIntSafe(matcher.group(6));
            this.posX[3] = AppState.parseIntSafe(matcher.group(7));
            this.posY[3] = AppState.parseIntSafe(matcher.group(8));
            this.posX[4] = AppState.parseIntSafe(matcher.group(9));
            this.posY[4] = AppState.parseIntSafe(matcher.group(10));
            this.posX[5] = AppState.parseIntSafe(matcher.group(11));
            this.posY[5] = AppState.parseIntSafe(matcher.group(12));
            this.posX[6] = AppState.parseIntSafe(matcher.group(13));
            this.posY[6] = AppState.parseIntSafe(matcher.group(14));
            this.posX[7] = AppState.parseIntSafe(matcher.group(15));
            this.posY[7] = AppState.parseIntSafe(matcher.group(16));
        } else {
            AppState.circuitManager.writeLog("LibraryConstant", "Wrong string in setPosition()");
        }
    }

    public void setRotation(final String s) {
        // Eight unsigned integers separated by single spaces, with no brackets, such as "0 1 2 3 4
        // 5 6 7". A minus sign, a ninth value or a doubled space fails the match.
        final Pattern pattern = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.rotations[0] = AppState.parseIntSafe(matcher.group(1));
            this.rotations[1] = AppState.parseIntSafe(matcher.group(2));
            this.rotations[2] = AppState.parseIntSafe(matcher.group(3));
            this.rotations[3] = AppState.parseIntSafe(matcher.group(4));
            this.rotations[4] = AppState.parseIntSafe(matcher.group(5));
            this.rotations[5] = AppState.parseIntSafe(matcher.group(6));
            this.rotations[6] = AppState.parseIntSafe(matcher.group(7));
            this.rotations[7] = AppState.parseIntSafe(matcher.group(8));
        } else {
            AppState.circuitManager.writeLog("LibraryConstant", "Wrong string in setRotation()");
        }
    }

    /**
     * Same format as setRotation, filling anchors instead.
     */
    public void setAnchor(final String s) {
        final Pattern pattern = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.anchors[0] = AppState.parseIntSafe(matcher.group(1));
            this.anchors[1] = AppState.parseIntSafe(matcher.group(2));
            this.anchors[2] = AppState.parseIntSafe(matcher.group(3));
            this.anchors[3] = AppState.parseIntSafe(matcher.group(4));
            this.anchors[4] = AppState.parseIntSafe(matcher.group(5));
            this.anchors[5] = AppState.parseIntSafe(matcher.group(6));
            this.anchors[6] = AppState.parseIntSafe(matcher.group(7));
            this.anchors[7] = AppState.parseIntSafe(matcher.group(8));
        } else {
            // On a mismatch, anchors keep their earlier values, just as rotations do in
            // setRotation.
            AppState.circuitManager.writeLog("LibraryConstant", "Wrong string in setAnchor()");
        }
    }

    /**
     * The three signed integers go into circle[0..2], not into bounds or parameters. A mismatch
     * still adds the circle.
     */
    public void addCircle(final String s) {
        final DrawObject e = new DrawObject();
        e.type = DrawObject.ObjectType.CIRCLE_OBJECT;
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            e.circle[0] = AppState.parseIntSafe(matcher.group(1));
            e.circle[1] = AppState.parseIntSafe(matcher.group(2));
            e.circle[2] = AppState.parseIntSafe(matcher.group(3));
        } else {
            AppState.circuitManager.writeLog("SymbolObject", "Wrong string in setCircle()");
        }
        // Inserted at the head even when the match fails.
        this.symbols.add(0, e);
    }

    public void addWire() {
        final DrawObject e = new DrawObject();
        e.type = DrawObject.ObjectType.WIRE_OBJECT;
        // Adds an object that carries only its type; no coordinates are parsed.
        this.symbols.add(0, e);
    }

    public void addPicture() {
        final DrawObject e = new DrawObject();
        e.type = DrawObject.ObjectType.PICTURE_OBJECT;
        // Like addWire, no data is parsed; only the type is set.
        this.symbols.add(0, e);
    }
}
