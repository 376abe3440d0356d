package app.graph.format;

import app.graphml.creation.GraphmlHandler;
import app.io.GraphModel;
import app.io.PathEntry;

/**
 * Reads a GraphML file into a graph.
 *
 * @see PathEntry
 */
public class GraphMLReader extends GraphIoBase {

    public static final String VALIDATION_KEY = "VALIDATION";

    /**
     * Initializes this module.
     */
    public GraphMLReader() {
        super("GraphMLInput");
        // Input mode makes execute read the graph through a new PathEntry engine.
        setMode(GraphIoBase.MODE_INPUT);
    }

    protected GraphModel createEngine() {
        return new GraphmlHandler();
    }
}
