package app.graph.format;

import app.io.ArrowDecoder;
import app.io.GraphModel;

/**
 * Reads a GML file into a graph.
 *
 * @see ArrowDecoder
 */
public class GmlReader extends GraphIoBase {

    /**
     * Initializes this module.
     */
    public GmlReader() {
        super("GMLInput");
        // Input mode makes execute read the graph through a new ArrowDecoder.
        setMode(GraphIoBase.MODE_INPUT);
    }

    protected GraphModel createEngine() {
        return new ArrowDecoder();
    }
}
