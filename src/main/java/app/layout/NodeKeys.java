package app.layout;

/**
 * Key of the sequence constraints: get(graph) gives the constraint graph.
 */
class NodeKeys {
  static final Object settingsKey = "NodeKeys.settingsKey";

  private NodeKeys() {
  }
}
