package app.io;

import app.draw.Graph;
import java.io.IOException;
import java.net.URL;

/**
 * File engine of a format module: reads a file into a diagram graph or writes the graph to a file.
 */
public interface GraphModel {
    /** Replaces the content of the graph with the file's. */
    void read(Graph graph, URL url) throws IOException;

    void write(Graph graph, String fileName) throws IOException;
}
