package app.graph;

/** Receives the structural changes of a graph. */
public interface GraphListener {
    void onGraphChanged(GraphEvent event);
}
