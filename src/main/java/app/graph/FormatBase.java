package app.graph;

import app.draw.Graph;
import app.option.NodeKeys;

/**
 * Base of the file-format modules: identity, options, and a run on one graph.
 */
public abstract class FormatBase {
    private final String id;

    private final String shortDescription;

    private final String longDescription;

    private NodeKeys options;

    private Graph graph;

    private boolean interactive = true;

    protected FormatBase(String id) {
        this(id, id, id);
    }

    protected FormatBase(String id, String shortDescription, String longDescription) {
        this.id = id;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
    }

    /** The option handler, created on the first call. */
    public NodeKeys getOptions() {
        if (options == null)
            options = new NodeKeys();
        return options;
    }

    /** The graph of the current run. */
    public Graph getGraph() {
        return graph;
    }

    /** Whether the module may prompt the user. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /** Whether execute logs this problem. */
    protected boolean shouldReport(Throwable problem) {
        return true;
    }

    /**
     * Runs the module on the graph.
     */
    public void start(Graph graph) {
        this.graph = graph;
        try {
            execute();
        } finally {
            this.graph = null;
        }
    }

    protected abstract void execute();
}
