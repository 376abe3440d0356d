package app.option;

/**
 * Constraints among the items of an option handler.
 */
public class Layer {
    private final NodeKeys options;

    public Layer(NodeKeys options) {
        this.options = options;
    }

    /**
     * The target item is enabled only while the source item has this value.
     */
    public void enableOnValue(String source, Object value, String target) {
        NodeKeys.Item from = options.getItem(source);
        NodeKeys.Item to = options.getItem(target);
        if (from != null && to != null)
            to.enabled = value.equals(from.value);
    }
}
