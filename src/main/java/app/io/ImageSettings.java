package app.io;

import app.draw.Graph;
import app.draw.GraphView;

/**
 * Settings of an image export: output size, margin, scaling, clipping, and the graph and views
 * to export.
 */
public class ImageSettings {
    /** Size modes, the indices of the SIZE choice of GraphIoBase. */
    public static final byte ORIGINAL_SIZE = 0;

    public static final byte CUSTOM_WIDTH = 1;

    public static final byte CUSTOM_HEIGHT = 2;

    /** Clip modes, the indices of the CLIP_REGION choice. */
    public static final byte GRAPH_CLIP = 0;

    public static final byte VIEW_CLIP = 1;

    private byte sizeMode = ORIGINAL_SIZE;

    private int customWidth;

    private int customHeight;

    private int margin;

    private byte clipMode = GRAPH_CLIP;

    private double scalingFactor = 1.0;

    private Graph graph;

    private GraphView view;

    private GraphView dataView;

    public ImageSettings() {
    }

    public byte getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(byte mode) {
        sizeMode = mode;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public void setCustomWidth(int width) {
        customWidth = width;
    }

    public int getCustomHeight() {
        return customHeight;
    }

    public void setCustomHeight(int height) {
        customHeight = height;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public byte getClipMode() {
        return clipMode;
    }

    public void setClipMode(byte mode) {
        clipMode = mode;
    }

    public double getScalingFactor() {
        return scalingFactor;
    }

    public void setScalingFactor(double factor) {
        scalingFactor = factor;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
    }

    /** The view whose clip and zoom are used. */
    public void setView(GraphView view) {
        this.view = view;
    }

    /** The view whose rendering hints are used. */
    public void setDataView(GraphView view) {
        dataView = view;
    }
}
