package app.circuit;

public class Bounds {
    public GridPoint pointA;
    public GridPoint pointB;
    public GridPoint pointC;
    public GridPoint pointD;
    public GridPoint pointE;
    public GridPoint pointF;
    public int overlapLength;
    public int bodyHits;
    public int pinsCrossed;
    public int labelHits;
    public int segmentCount;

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
        overlapLength = 0;
        bodyHits = 0;
        pinsCrossed = 0;
        labelHits = 0;
        segmentCount = 1;
    }
}
