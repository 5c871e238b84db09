package app.circuit;

public class Bounds {
    public GridPoint pointA;
    public GridPoint pointB;
    public GridPoint pointC;
    public GridPoint pointD;
    public GridPoint pointE;
    public GridPoint pointF;
    public int xOffset;
    public int yOffset;
    public int zOffset;
    public int extra;
    public int scale;

    /**
     * Every point is allocated here, so none is null after construction. Scores start at 0 and
     * segmentCount at 1.
     */
    public Bounds() {
        pointA = new GridPoint();
        pointB = new GridPoint();
        pointC = new GridPoint();
        pointD = new GridPoint();
        pointE = new GridPoint();
        pointF = new GridPoint();
        xOffset = 0;
        yOffset = 0;
        zOffset = 0;
        extra = 0;
        scale = 1;
    }
}
