/*
 * Settings.fire builds one event per structural change and hands it to every registered listener.
 * The event carries the graph, a type code and the node or edge concerned.
 */
package app.graph;

/** A structural change of a graph; its source is the node or edge concerned. */
public class GraphEvent {
    /**
     * Removals and edge changes come as PRE and POST pairs around the change. Hiding is reported
     * with the removal codes and unhiding with the reinsertion codes.
     */
    public static final int NODE_CREATION = 0;
    public static final int EDGE_CREATION = 1;
    public static final int PRE_NODE_REMOVAL = 2;
    public static final int POST_NODE_REMOVAL = 3;
    public static final int NODE_REINSERTION = 4;
    public static final int PRE_EDGE_REMOVAL = 5;
    public static final int POST_EDGE_REMOVAL = 6;
    public static final int EDGE_REINSERTION = 7;
    public static final int PRE_EDGE_CHANGE = 8;
    public static final int POST_EDGE_CHANGE = 9;

    private final Settings graph;
    private final int type;
    private final Object element;

    public GraphEvent(Settings graph, int type, Object element) {
        this.graph = graph;
        this.type = type;
        this.element = element;
    }

    public int getType() {
        return type;
    }

    public Object getSource() {
        return element;
    }

    public Settings getGraph() {
        return graph;
    }
}
