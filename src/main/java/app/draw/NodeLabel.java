/*
 * Keeps a label's text together with a label model and its parameter, and centres the label on its
 * owning node realizer, or on the origin while it has no owner. Every instance reports the same
 * shared static factory, and copy yields an unowned duplicate.
 */
package app.draw;

import app.model.LabelModel;

/**
 * Label of a node realizer, centred in the node.
 */
public class NodeLabel extends LabelBase {
    private static final LabelBase.Factory FACTORY = new LabelBase.Factory();

    Anchor2 owner;

    private LabelModel model;

    private Object parameter;

    public NodeLabel() {
    }

    public LabelModel getLabelModel() {
        return model;
    }

    public Object getModelParameter() {
        return parameter;
    }

    public void setModel(LabelModel model, Object parameter) {
        this.model = model;
        this.parameter = parameter;
    }

    public static LabelBase.Factory getFactory() {
        return FACTORY;
    }

    LabelBase.Factory factory() {
        return FACTORY;
    }

    double getCenterX() {
        // With no owner, both centre coordinates are 0.
        return owner == null ? 0 : owner.getCenterX();
    }

    double getCenterY() {
        return owner == null ? 0 : owner.getCenterY();
    }

    /**
     * A copy of text, model and parameter, not yet owned.
     */
    NodeLabel copy() {
        NodeLabel label = new NodeLabel();
        label.setText(getText());
        // The copy holds the same model and parameter objects as this label.
        label.setModel(model, parameter);
        return label;
    }
}
