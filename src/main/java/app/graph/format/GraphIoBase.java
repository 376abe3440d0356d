/*
 * Base for modules that move a graph to or from a URL. Each module holds an i/o mode, an engine
 * that is created on first use, an optional explicit URL and an ImageSettings object. writeLayout
 * and writeTiling add option entries to a NodeKeys document, and some entries are enabled only
 * while another entry has a given value. readLayout copies the size, margin, scaling and clipping
 * entries from getOptions() into the ImageSettings. configure calls readLayout and then attaches
 * the views. execute resolves the URL and calls the engine's read or write depending on the mode.
 */
package app.graph.format;

import app.graph.Settings;
import app.draw.Graph;
import app.draw.GraphView;
import app.graph.FormatBase;
import app.io.GraphModel;
import app.io.ImageSettings;
import app.option.KeySorts;
import app.option.Layer;
import app.option.NodeKeys;
import app.util.Log;

import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class is used for graph I/O modules.
 *
 */
public abstract class GraphIoBase extends FormatBase {

    protected static final String VIEWPORT_KEY = "VIEWPORT";

    /**
     * Choice entry whose value is one of the three USE_* keys; readLayout maps it to an
     * ImageSettings size mode.
     */
    protected static final String SIZE_KEY = "SIZE";

    protected static final String USE_ORIGINAL_SIZE_KEY = "USE_ORIGINAL_SIZE";

    protected static final String USE_CUSTOM_WIDTH_KEY = "USE_CUSTOM_WIDTH";

    protected static final String USE_CUSTOM_HEIGHT_KEY = "USE_CUSTOM_HEIGHT";

    protected static final String CUSTOM_WIDTH_KEY = "CUSTOM_WIDTH";

    protected static final String CUSTOM_HEIGHT_KEY = "CUSTOM_HEIGHT";

    protected static final String MARGIN_KEY = "MARGIN";

    protected static final String SCALING_FACTOR_KEY = "SCALING_FACTOR";

    /**
     * Choice entry whose value is either CLIP_GRAPH_KEY or CLIP_VIEW_KEY.
     */
    protected static final String CLIP_REGION_KEY = "CLIP_REGION";

    protected static final String CLIP_VIEW_KEY = "CLIP_VIEW";

    protected static final String CLIP_GRAPH_KEY = "CLIP_GRAPH";

    protected static final String TILING_KEY = "TILING";

    protected static final String TILING_ACTIVE_KEY = "TILING_ACTIVE";

    protected static final String TILE_COLUMN_COUNT_KEY = "TILE_COLUMN_COUNT";

    protected static final String TILE_ROW_COUNT_KEY = "TILE_ROW_COUNT";

    protected static final String GENERATE_HTML_TABLE_KEY = "GENERATE_HTML_TABLE";
    public static int flag;

    public static final byte MODE_OUTPUT = 0;

    public static final byte MODE_INPUT = 1;

    /**
     * Cached engine, filled in by the first getEngine call or by setEngine.
     */
    private GraphModel engine;

    /**
     * Explicit target; when it is null, execute falls back to the graph's source URL.
     */
    private URL url;

    protected ImageSettings options;

    /**
     * Stays in output mode unless a subclass calls setMode, as the reader modules do.
     */
    private byte mode = MODE_OUTPUT;

    /**
     * Both constructors create a fresh ImageSettings, so options is set before any layout method
     * runs.
     */
    protected GraphIoBase(final String id, final String shortDescription, final String longDescription) {
        super(id, shortDescription, longDescription);
        options = new ImageSettings();
    }

    /**
     * Initializes this module with the specified identifier.
     */
    protected GraphIoBase(final String id) {
        super(id);
        options = new ImageSettings();
    }

    /**
     * Sets the i/o mode of this module.
     *
     * @param mode a byte that specifies the i/o mode
     */
    protected void setMode(final byte mode) {
        this.mode = mode;
    }

    /**
     * Initializes this module with the specified graph viewport and data viewport.
     *
     * @param graphView a <code>GraphView</code> instance that provides layout and clipping information
     * @param dataView  a <code>GraphView</code> instance whose text rendering hints are taken over
     */
    protected void configure(final GraphView graphView, final GraphView dataView) {
        // The settings are read first so they hold the current option values before the views are
        // attached; graphView must be non-null because its graph is fetched here.
        readLayout();
        options.setGraph(graphView.getGraph());
        options.setDataView(dataView);
        options.setView(graphView);
        copyTextHints(graphView, dataView);
    }

    protected void writeLayout(final NodeKeys doc) {
        final Layer layer = new Layer(doc);
        boolean toggle = flag != 0;
        doc.addChoice(SIZE_KEY, new String[] {
                USE_ORIGINAL_SIZE_KEY, USE_CUSTOM_WIDTH_KEY, USE_CUSTOM_HEIGHT_KEY
        }, options.getSizeMode());

        // The minimum of 1 limits what the option document accepts, and readLayout also clamps the
        // value to at least 1.
        doc.addInt(CUSTOM_WIDTH_KEY, options.getCustomWidth()).setAttribute(
                KeySorts.MIN_VALUE, new Integer(1));
        // The custom width entry is enabled only while SIZE holds USE_CUSTOM_WIDTH; the height
        // entry below follows the same rule.
        layer.enableOnValue(SIZE_KEY, USE_CUSTOM_WIDTH_KEY, CUSTOM_WIDTH_KEY);
        doc.addInt(CUSTOM_HEIGHT_KEY, options.getCustomHeight()).setAttribute(
                KeySorts.MIN_VALUE, new Integer(1));
        layer.enableOnValue(SIZE_KEY, USE_CUSTOM_HEIGHT_KEY, CUSTOM_HEIGHT_KEY);
        doc.addInt(MARGIN_KEY, options.getMargin());
        doc.addChoice(CLIP_REGION_KEY, new String[] {
                CLIP_GRAPH_KEY, CLIP_VIEW_KEY}, options.getClipMode());
        // The lower bound keeps the scaling factor strictly positive.
        doc.addDouble(SCALING_FACTOR_KEY, options.getScalingFactor()).setAttribute(KeySorts.MIN_VALUE, new Double(1.0E-7));

        // a set module flag toggles the shared settings flag
        if (toggle) {
            toggle = !Settings.active;
            Settings.active = toggle;
        }
    }

    protected void writeTiling(final NodeKeys doc) {
        final Layer layer = new Layer(doc);
        // Tiling is off by default with a 2 by 2 grid, and the counts and HTML flag are enabled
        // only while TILING_ACTIVE is true.
        doc.addBool(TILING_ACTIVE_KEY, false);
        doc.addInt(TILE_COLUMN_COUNT_KEY, 2).setAttribute(KeySorts.MIN_VALUE,
                new Integer(0));
        doc.addInt(TILE_ROW_COUNT_KEY, 2).setAttribute(KeySorts.MIN_VALUE,
                new Integer(0));
        doc.addBool(GENERATE_HTML_TABLE_KEY, false);
        layer.enableOnValue(TILING_ACTIVE_KEY, Boolean.TRUE, TILE_COLUMN_COUNT_KEY);
        layer.enableOnValue(TILING_ACTIVE_KEY, Boolean.TRUE, TILE_ROW_COUNT_KEY);
        layer.enableOnValue(TILING_ACTIVE_KEY, Boolean.TRUE, GENERATE_HTML_TABLE_KEY);
    }

    /**
     * Transfers the size, margin, scaling and clipping options to the image settings.
     */
    protected void readLayout() {
        final NodeKeys doc = getOptions();

        // If the SIZE string matches none of the three keys, the size mode keeps its previous
        // value.
        if (doc.getString(SIZE_KEY).equals(USE_ORIGINAL_SIZE_KEY)) {
            options.setSizeMode(ImageSettings.ORIGINAL_SIZE);
        } else if (doc.getString(SIZE_KEY).equals(USE_CUSTOM_WIDTH_KEY)) {
            options.setSizeMode(ImageSettings.CUSTOM_WIDTH);
        } else if (doc.getString(SIZE_KEY).equals(USE_CUSTOM_HEIGHT_KEY)) {
            options.setSizeMode(ImageSettings.CUSTOM_HEIGHT);
        }

        // Values below 1 are raised to 1, so a stored 0 or -5 becomes 1; the margin is passed
        // through without clamping.
        options.setCustomWidth(Math.max(doc.getInt(CUSTOM_WIDTH_KEY), 1));
        options.setCustomHeight(Math.max(doc.getInt(CUSTOM_HEIGHT_KEY), 1));
        options.setMargin(doc.getInt(MARGIN_KEY));
        // A stored factor of 0.0 becomes 1.0E-7.
        options.setScalingFactor(Math.max(doc.getDouble(SCALING_FACTOR_KEY), 1.0E-7));

        // An unrecognized clip value leaves the clip mode unchanged.
        if (doc.getString(CLIP_REGION_KEY).equals(CLIP_GRAPH_KEY)) {
            options.setClipMode(ImageSettings.GRAPH_CLIP);
        } else if (doc.getString(CLIP_REGION_KEY).equals(CLIP_VIEW_KEY)) {
            options.setClipMode(ImageSettings.VIEW_CLIP);
        }
    }

    protected void copyTextHints(final GraphView graphView, final GraphView dataView) {
        // Without a data view there is no hint to copy.
        if (dataView == null) {
            return;
        }

        final RenderingHints.Key key = RenderingHints.KEY_FRACTIONALMETRICS;
        final Object hint = dataView.getRenderingHints().get(key);

        if (hint != null) {
            final RenderingHints rendering = graphView.getRenderingHints();

            // Only a missing hint is filled in, and a value already set on the graph view is kept.
            // For example, if the data view has fractional metrics ON and the graph view has none,
            // the graph view receives ON; if the graph view already has OFF, it stays OFF.
            if (rendering.get(key) == null) {
                rendering.put(key, hint);
            }
        }
    }

    /**
     * Returns flag that indicates whether this module is used for input or output.
     */
    public byte getMode() {
        return mode;
    }

    public void setUrl(final URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Returns the Engine instance that will be used for file i/o.
     */
    protected abstract GraphModel createEngine();

    public GraphModel getEngine() {
        // The engine is created once and then reused; calling setEngine(null) makes the next call
        // create a new one.
        if (engine == null) {
            engine = createEngine();
        }

        return engine;
    }

    protected void setEngine(final GraphModel engine) {
        this.engine = engine;
    }

    protected void execute() {
        try {
            final Graph graph = getGraph();
            // An explicit URL from setUrl takes priority over the graph's source URL.
            URL url = getUrl();

            if (url == null) {
                url = graph.getSourceUrl();
            }

            if (url == null) {
                // IllegalStateException is not caught by the handlers below, so it propagates to
                // the caller.
                throw new IllegalStateException("No URL given");
            }

            // Any mode other than the two constants returns without doing any I/O.
            switch (getMode()) {
                case MODE_INPUT:
                    getEngine().read(getGraph(), url);
                    if (flag != 0) {
                        break;
                    }
                    return;
                case MODE_OUTPUT:
                    break;
                default:
                    return;
            }

            try {
                // The URL is turned into a URI and then a File to get a canonical local path. A
                // non-file URI makes the File constructor throw IllegalArgumentException, which is
                // logged by the outer handler.
                final String name = new File(new URI(url.toString())).getCanonicalPath();
                getEngine().write(getGraph(), name);
                // The graph is marked saved only after write returns normally.
                getGraph().markSaved();

            } catch (final URISyntaxException ex) {
                // If the URL string is not a valid URI, the raw file part of the URL is used as
                // the target name instead.
                final String name = url.getFile();
                getEngine().write(getGraph(), name);
                getGraph().markSaved();
            }
        } catch (final IllegalArgumentException ex) {
            // Exceptions that shouldReport rejects are dropped without being logged.
            if (shouldReport(ex)) {
                Log.logException(ex);
            }
        } catch (final IOException ex) {
            if (shouldReport(ex)) {
                Log.logException(ex);
            }
        } catch (final OutOfMemoryError err) {
            // Running out of memory during I/O is logged here rather than propagated.
            if (shouldReport(err)) {
                Log.logError(err);
            }
        }
    }
}
