package app.layout;

/**
 * Key of the layer constraints: get(graph) gives the map from node id to its list of
 * PortConstraints.
 */
class EdgeEditor {
  static final Object nodeMapKey = "EdgeEditor.nodeMapKey";

  private EdgeEditor() {
  }
}
