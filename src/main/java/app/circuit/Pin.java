package app.circuit;

/**
 * Segment (x1,y1)-(x2,y2). SymbolDef sets horizontal only for the text "1".
 */
public class Pin {
    public int x1, y1, x2, y2;
    public boolean horizontal;

    public void setCoordinates(int _x1, int _y1, int _x2, int _y2, boolean _horizontal) {
        x1 = _x1;
        y1 = _y1;
        x2 = _x2;
        y2 = _y2;
        horizontal = _horizontal;
    }
}
