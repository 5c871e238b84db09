package app.circuit;

public class Component {
    public GridPoint end;
    public CircuitElement holder;
    public int layer;
    public boolean selected;
    public GridPoint start;
    public int width;
    public int height;

    /**
     * start and end are allocated here, so they are non-null after construction. holder starts as
     * null.
     */
    public Component() {
        this.start = new GridPoint();
        this.end = new GridPoint();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setWidth(final int _node) {
        this.width = _node;
    }

    public void setHeight(final int _terminal) {
        this.height = _terminal;
    }
}
