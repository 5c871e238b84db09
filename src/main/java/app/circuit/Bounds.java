package app.circuit;

public class Bounds {
    public GridPoint first;
    public GridPoint second;
    public GridPoint third;
    public GridPoint fourth;
    public GridPoint fifth;
    public GridPoint sixth;
    public int xOffset;
    public int yOffset;
    public int zOffset;
    public int extra;
    public int scale;

    /**
     * Every point is allocated here, so none is null after construction. Offsets start at 0 and
     * scale at 1.
     */
    public Bounds() {
        first = new GridPoint();
        second = new GridPoint();
        third = new GridPoint();
        fourth = new GridPoint();
        fifth = new GridPoint();
        sixth = new GridPoint();
        xOffset = 0;
        yOffset = 0;
        zOffset = 0;
        extra = 0;
        scale = 1;
    }
}
