/*
 * GML output module: it runs in output mode, never interactively, and writes through an
 * ArrowDecoder engine that getEngine creates on first use.
 */
package app.graph.format;

import app.io.ArrowDecoder;
import app.io.GraphModel;

/**
 * Writes a graph to a GML file.
 *
 */
public class GmlWriter extends GraphIoBase {

    public GmlWriter() {
        super("GMLOutput");
        setMode(MODE_OUTPUT);
        setInteractive(false);
    }

    @Override
    protected GraphModel createEngine() {
        return new ArrowDecoder();
    }
}
