package app.layout;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.Label;
import app.geometry.LabelModel;
import app.geometry.OrientationUtil;
import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeMap2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Places the labels of nodes of a layered layout: the labels of a node go as one block into the
 * first free gap of its layer to the right of the node, centred on the layer line.
 */
class PortRouter {
  /** Per-node provider: the ArrayList of the node's labels. */
  static final Object LABELS_KEY = "PortRouter.LABELS_KEY";
  /** Graph-level provider: get(graph) gives the OrientationUtil of the layout, if any. */
  static final Object ORIENTATION_KEY = "PortRouter.ORIENTATION_KEY";

  private final double margin;
  private final double gap;
  private final NodeMap2 labelMap;

  PortRouter(double margin, double gap, NodeMap2 labelMap) {
    this.margin = margin;
    this.gap = gap;
    this.labelMap = labelMap;
  }

  public double getMargin() {
    return margin;
  }

  public double getGap() {
    return gap;
  }

  public NodeMap2 getLabelMap() {
    return labelMap;
  }

  static OrientationUtil orientationOf(Environment env) {
    NodeMap2 provider = env.getDataProvider(ORIENTATION_KEY);
    return provider == null ? null : (OrientationUtil) provider.get(env);
  }

  /** Readies a label model for block placement; node labels keep their model in every frame. */
  static void prepare(LabelModel m, Edge e, Link link) {
  }

  /** Places the label block of every node that has labels. */
  void placeLabels(Environment env, LayeredGraph g, Link link) {
    for (int i = 0; i < g.size(); i++) {
      Layer layer = g.getLayer(i);
      List occupied = new ArrayList();
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        Node2 v = (Node2) c.getValue();
        occupy(occupied, env.getX(v), env.getX(v) + env.getWidth(v));
      }
      double end = occupied.isEmpty() ? 0 : ((Double) Collections.max(occupied)).doubleValue();
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        Node2 v = (Node2) c.getValue();
        List list = (List) labelMap.get(v);
        if (list == null) {
          continue;
        }
        double line = env.getCenterY(v);
        Point2 from = new Point2(env.getX(v) + env.getWidth(v), line);
        // search up to beyond the last node, where the block always fits in either frame
        double extent = 0;
        for (int k = 0; k < list.size(); k++) {
          Label label = (Label) list.get(k);
          extent += Math.max(label.getWidth(), label.getHeight()) + gap;
        }
        Point2 to = new Point2(end + 2 * (extent + 2 * margin), line);
        BlockPlacer block = new BlockPlacer(v, link, from, to, true, this, null);
        if (block.isVisible() && block.place(coords(occupied))) {
          block.setOffset(line);
          // later blocks of the layer keep clear of this one
          occupy(occupied, block.getOffset(), block.getOffset() + block.getWidth());
          end = Math.max(end, block.getOffset() + block.getWidth());
        } else if (orientationOf(env) != null) {
          // the block turned its labels into the layout frame; turn them back unplaced
          for (int k = 0; k < list.size(); k++) {
            orientationOf(env).commitLabel(env, (Label) list.get(k));
          }
        }
      }
    }
  }

  /**
   * Marks from..to as occupied: BlockPlacer.place takes the space between any two neighbouring
   * coordinates as free, so the points stand at most one margin apart, closer than any block needs.
   */
  private void occupy(List occupied, double from, double to) {
    for (double x = from; x < to; x += margin) {
      occupied.add(Double.valueOf(x));
    }
    occupied.add(Double.valueOf(to));
  }

  private static double[] coords(List occupied) {
    double[] coords = new double[occupied.size()];
    for (int i = 0; i < coords.length; i++) {
      coords[i] = ((Double) occupied.get(i)).doubleValue();
    }
    Arrays.sort(coords);
    return coords;
  }
}
