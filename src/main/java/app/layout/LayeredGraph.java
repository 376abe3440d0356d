package app.layout;

import app.graph.ChainNode;
import app.graph.Node2;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered layers of a layered layout; layer 0 is the top one.
 */
class LayeredGraph {
  private final List layers = new ArrayList();
  private final Link link;

  LayeredGraph(Link link) {
    this.link = link;
  }

  public int size() {
    return layers.size();
  }

  public int layerCount() {
    return size();
  }

  public Layer getLayer(int i) {
    return (Layer) layers.get(i);
  }

  /**
   * Inserts a new empty layer at index; the later layers and the layer index in the data of
   * their nodes move down by one.
   */
  public Layer createLayer(byte type, int index) {
    Layer layer = new Layer(this, type);
    layers.add(index, layer);
    renumber(index);
    return layer;
  }

  void remove(Layer layer) {
    int index = layers.indexOf(layer);
    layers.remove(index);
    renumber(index);
  }

  private void renumber(int from) {
    for (int i = from; i < layers.size(); i++) {
      Layer layer = getLayer(i);
      layer.index = i;
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        link.getNodeData((Node2) c.getValue()).layerIndex = i;
      }
    }
  }

  Link getLink() {
    return link;
  }
}
