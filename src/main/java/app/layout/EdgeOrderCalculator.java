package app.layout;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;

import java.util.Comparator;

/**
 * Orders the edges at one node along a side of the node by the positions of their other ends,
 * so that the ports do not make the edges cross. A node marked with -1 in numAdjEdges stands for
 * a same-layer edge; its edges sort before or after all others, by the side on which the real
 * other end lies.
 */
class EdgeOrderCalculator {
  private final Link link;
  private final int[] numAdjEdges;

  private EdgeOrderCalculator(Link link, int[] numAdjEdges) {
    this.link = link;
    this.numAdjEdges = numAdjEdges;
  }

  /** Keeps the arrays; numAdjEdges gets the degree of every node. */
  static EdgeOrderCalculator create(Environment env, LayeredGraph g, Link link, int[] numAdjEdges,
                                    int[] a, byte[] b, int[] c, byte[] d, int[] e, byte f, byte h) {
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      numAdjEdges[nc.node().index()] = nc.node().degree();
    }
    return new EdgeOrderCalculator(link, numAdjEdges);
  }

  Comparator getComparator(boolean bottomToTop) {
    return bottomToTop ? new BottomToTopComparator(this) : new TopToBottomComparator(this);
  }

  private static Node shared(Edge e1, Edge e2) {
    if (e1.source() == e2.source() || e1.source() == e2.target()) {
      return e1.source();
    }
    return e1.target();
  }

  /** Position of the other end of e seen from v. */
  private double key(Edge e, Node v) {
    Node other = e.opposite(v);
    if (numAdjEdges[other.index()] != -1) {
      return link.getNodeData(other).level();
    }
    Node real = v;
    for (EdgeIterator it = other.edges(); it.ok(); it.next()) {
      if (it.edge().opposite(other) != v) {
        real = it.edge().opposite(other);
      }
    }
    int level = link.getNodeData(real).level();
    return level < link.getNodeData(v).level() ? -1e9 + level : 1e9 + level;
  }

  private int compare(Object o1, Object o2, Comparator delegate) {
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    Node v = shared(e1, e2);
    int result = Double.compare(key(e1, v), key(e2, v));
    return result != 0 || delegate == null ? result : delegate.compare(o1, o2);
  }

  /** Orders edges by the calculator; ties go to the delegate. */
  abstract static class DelegatingComparator implements Comparator {
    private final EdgeOrderCalculator calculator;
    private Comparator delegate;

    DelegatingComparator(EdgeOrderCalculator calculator) {
      this.calculator = calculator;
    }

    Comparator getDelegate() {
      return delegate;
    }

    void setDelegate(Comparator c) {
      delegate = c;
    }

    public int compare(Object a, Object b) {
      return calculator.compare(a, b, delegate);
    }
  }

  /** Order of the edges at the upper side of a node. */
  static class BottomToTopComparator extends DelegatingComparator {
    BottomToTopComparator(EdgeOrderCalculator calculator) {
      super(calculator);
    }
  }

  /** Order of the edges at the lower side of a node. */
  static class TopToBottomComparator extends DelegatingComparator {
    TopToBottomComparator(EdgeOrderCalculator calculator) {
      super(calculator);
    }
  }
}
