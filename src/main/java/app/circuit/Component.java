/*
 * Plain record of a segment from start to end, with its owning CircuitElement, a direction flag
 * and node, internal node and terminal numbers. The constructor allocates both points, so neither
 * starts null.
 */
package app.circuit;

public class Component {
    public GridPoint end;
    public CircuitElement holder;
    public int internalNode;
    public boolean horizontal;
    public GridPoint start;
    public int node;
    public int terminal;

    public Component() {
        this.start = new GridPoint();
        this.end = new GridPoint();
    }

    public int getNode() {
        return this.node;
    }

    public int getTerminal() {
        return this.terminal;
    }

    public void setNode(final int _node) {
        this.node = _node;
    }

    public void setTerminal(final int _terminal) {
        this.terminal = _terminal;
    }
}
