/*
 * GraphML output module: it runs in output mode and writes through a GraphmlHandler engine created
 * by getEngine. The four public constants name option entries for the DTD, XML schema, ignored
 * graphics and embedded resources.
 */
package app.graph.format;

import app.graphml.creation.GraphmlHandler;
import app.io.GraphModel;
import app.io.PathEntry;

/**
 * Writes the graph to a GraphML file.
 *
 */
public class GraphMLWriter extends GraphIoBase {

    public static final String WRITE_DTD_KEY = "WRITE_DTD";

    public static final String WRITE_XML_SCHEMA_KEY = "WRITE_XML_SCHEMA";

    public static final String IGNORE_GRAPHICS_KEY = "IGNORE_GRAPHICS";

    public static final String WRITE_EMBEDDED_RESOURCES_KEY = "WRITE_EMBEDDED_RESOURCES";

    /**
     * Initializes this module.
     */
    public GraphMLWriter() {
        super("GraphMLOutput");
        setMode(MODE_OUTPUT);
    }

    protected GraphModel createEngine() {
        return new GraphmlHandler();
    }
}
