package app.layout.tree;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.PortRouter;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.Factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lays out a directed tree with one placer for all nodes: the placer gives every node's children
 * their sides and combines their shapes from the leaves up; the root keeps its centre and every
 * other node and edge route follows from the root's shape.
 */
public class TreeLayouter implements PortRouter
{
  private final TreePlacer placer;

  public TreeLayouter(TreePlacer placer)
  {
    this.placer = placer;
  }

  /**
   * True when one node has no incoming edge, every other node has one and all are reached from
   * it.
   */
  public boolean canLayout(Environment env)
  {
    for(NodeCursor nc = env.nodes(); nc.ok(); nc.next())
    {
      if(nc.node().inDegree() > 1) return false;
    }
    return order(env).size() == env.nodeCount();
  }

  /** Lays out a tree; a graph that is no tree ({@link #canLayout}) is refused. */
  public void doLayout(Environment env)
  {
    if(!canLayout(env)) throw new IllegalArgumentException("The graph is not a tree");
    List order = order(env);
    if(order.isEmpty()) return;

    GroupMap placements = Factory.createMap();
    for(Iterator it = order.iterator(); it.hasNext();)
    {
      placer.placeNodes((Node)it.next(), placements);
    }
    placer.environment = env;
    try
    {
      for(int i = order.size() - 1; i >= 0; i--)
      {
        Node n = (Node)order.get(i);
        placer.subtrees.set(n, placer.layoutSubtree(n, TreePlacer.sideOf(placements.get(n))));
      }
    }
    finally
    {
      placer.environment = null;
    }

    Node root = (Node)order.get(0);
    Subtree shape = placer.subtreeFor(root);
    // the shape's origin is the root's bottom centre
    double ox = env.getCenterX(root);
    double oy = env.getCenterY(root) + env.getBox(root).getHeight() / 2;
    for(Iterator it = shape.centres.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry en = (Map.Entry)it.next();
      double[] c = (double[])en.getValue();
      Point2 p = TreePlacer.rotate(placer.getOrientation(), new Point2(c[0], c[1]));
      env.setCenter((Node)en.getKey(), ox + p.getX(), oy + p.getY());
    }
    for(Iterator it = shape.routes.iterator(); it.hasNext();)
    {
      SubtreeShape.NodeLabel route = (SubtreeShape.NodeLabel)it.next();
      LinkedChain points = new LinkedChain();
      for(int i = 0; i < route.points.length; i += 2)
      {
        Point2 p = TreePlacer.rotate(placer.getOrientation(), new Point2(route.points[i], route.points[i + 1]));
        points.add(new Point2(ox + p.getX(), oy + p.getY()));
      }
      env.setPath(route.edge, points);
    }
  }

  /**
   * The nodes reached from the first node without incoming edges, parents before children.
   */
  private static List order(Environment env)
  {
    List order = new ArrayList();
    for(NodeCursor nc = env.nodes(); nc.ok() && order.isEmpty(); nc.next())
    {
      if(nc.node().inDegree() == 0) order.add(nc.node());
    }
    for(int i = 0; i < order.size(); i++)
    {
      for(Edge e = ((Node)order.get(i)).firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        if(!order.contains(e.target())) order.add(e.target());
      }
    }
    return order;
  }
}
