package app.layout;

/**
 * Keeps the layers in step after steps moved nodes between them; active when the layout works
 * with swimlane ranks.
 */
class LayerUpdater {
  private final boolean active;

  LayerUpdater(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  /** Renews the layer index and position of every node. */
  public void update(LayeredGraph g) {
    for (int i = 0; i < g.size(); i++) {
      g.getLayer(i).setNodes(g.getLayer(i).getNodes());
    }
  }

  /** Drops the layers that were left empty. */
  public void finish(LayeredGraph g) {
    for (int i = g.size() - 1; i >= 0; i--) {
      if (g.getLayer(i).getNodes().isEmpty()) {
        g.getLayer(i).remove();
      }
    }
  }
}
