/*
 * Holds one placed part read from text: its name, label, description, index, rotation, position
 * and a list of child parts. The name, label and description setters clear and refill the same
 * StringBuffer, so a reference taken earlier from getName or getDescription sees later changes.
 * Position and rotation are parsed with regexes; on a mismatch a line is logged and the previous
 * value stays.
 */
package app.circuit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartType {
    public StringBuffer name;
    public StringBuffer label;
    public StringBuffer description;
    public int index;
    public int rotation;
    public GridPoint position;
    public List<CircuitPart> children;

    public PartType() {
        this.name = new StringBuffer();
        this.label = new StringBuffer();
        this.children = new ArrayList();
        this.description = new StringBuffer();
        this.position = new GridPoint();
    }

    public void addChild(final CircuitPart child) {
        // Inserts at the head, so children end up in reverse order of the calls and the last one
        // added is children.get(0).
        this.children.add(0, child);
    }

    public StringBuffer getName() {
        return this.name;
    }

    public GridPoint getPosition() {
        return this.position;
    }

    public void setName(final String s) {
        this.name.delete(0, this.name.length());
        this.name.append(s);
    }

    public void setPositionText(final String s) {
        // The whole string must match, with exactly one space: "(3 -2)" gives gridX 3 and gridY
        // -2, while "( 3 -2)" or "(3  -2)" fail.
        final Pattern pattern = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.position.gridX = AppState.parseIntSafe(matcher.group(1));
            this.position.gridY = AppState.parseIntSafe(matcher.group(2));
        } else {
            AppState.circuitManager.writeLog("LibraryElement", "Wrong string in setPosition()");
        }
    }

    public void setRotationText(final String s) {
        // Only digits are accepted: "90" gives 90, while "-90" or " 90" are logged and leave
        // rotation unchanged.
        final Pattern pattern = Pattern.compile("(\\d+)");
        final Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            this.rotation = AppState.parseIntSafe(matcher.group(1));
        } else {
            AppState.circuitManager.writeLog("LibraryElement", "Wrong string in setRotation()");
        }
    }

    public StringBuffer getDescription() {
        return this.description;
    }

    public void setLabel(final String s) {
        this.label.delete(0, this.label.length());
        this.label.append(s);
    }

    public void setDescription(final String s) {
        this.description.delete(0, this.description.length());
        this.description.append(s);
    }

    public void setIndex(final String s) {
        this.index = AppState.parseIntSafe(s);
    }

    public int getRotation() {
        return this.rotation;
    }
}
