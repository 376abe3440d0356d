/*
 * Wraps a delegate layout stage: it temporarily reroutes groups of edges at nodes in root layers
 * through proxy nodes placed in newly inserted layers, runs the delegate, and then undoes every
 * change. For each root layer, edges of type-0 nodes are grouped by key. Each group that has at
 * least two edges and that its settings allow to merge gets a proxy. The proxy goes in a layer
 * before the root when the group's first edge enters the node, and in a layer after the root
 * otherwise. Every change is recorded as a Step in one chain, and after the delegate returns the
 * steps are executed from last to first.
 */
package app.layout;

import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.Cursor2;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.NodeCursor;
import app.geometry.Environment;
import app.util.Factory;
import app.util.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NodeMerger implements LayoutStage
{
  /**
   * The stage that runs while the merges are in place; apply calls it once, between building the
   * merges and undoing them.
   */
  private LayoutStage delegate;

  NodeMerger(LayoutStage delegate)
  {
    super();
    this.delegate = delegate;
  }

  public void apply(Environment env,
                    LayeredGraph graph,
                    Link info,
                    ObstacleChecker items)
  {
    boolean debug = Config.DEBUG;
    // Undo log: every Step added here is executed in reverse order after the delegate, so later
    // changes are undone before the earlier ones they were built on.
    LinkedChain list = new LinkedChain();
    PortState state =
      (PortState) env.getDataProvider(Config.PORT_STATE_KEY).get(env);
    // Roots are collected before any layer is inserted, so layers created below are never treated
    // as roots.
    Iterator root_iterator = collectRoots(graph).iterator();
    while (root_iterator.hasNext())
    {
      Layer root = (Layer) root_iterator.next();
      // The index is read from the layer itself because layers inserted for earlier roots have
      // shifted it.
      int rootIndex = root.getIndex();
      // A fresh map for each root layer, so edges are only grouped with edges of the same root
      // layer.
      Map group_map = new HashMap();
      List pending_list = new ArrayList();
      for (NodeCursor cursor = root.getNodes().cursor();
           cursor.ok();
           cursor.next())
      {
        Node node = cursor.node();
        NodeInfo nodeInfo = info.getNodeInfo(node);
        if (nodeInfo.getType() != 0) { continue; }

        EdgeIterator eit = node.edges();
        while (eit.ok())
        {
          Edge  edge = eit.edge();
          PortGroupAssigner.GroupKey key =
            PortGroupAssigner.createGroupKey(node, edge, info);
          if (key != null)
          {
            EdgeAction set = (EdgeAction) group_map.get(key);
            if (set == null)
            {
              set = new EdgeAction();
              group_map.put(key, set);
            }
            // A merge is queued when a group receives its second edge, so one-edge groups never
            // merge and each group is queued once. The PendingMerge holds the set itself, so edges
            // added later are still rerouted. For example, with edges a, b and c under one key,
            // the merge is queued at b and its set ends up holding a, b and c.
            if (set.size() == 1)
            {
              pending_list.add(new PendingMerge(node, set));
            }
            set.add(edge);
          }

          eit.next();
        }
      }
      if (pending_list.isEmpty()) { continue; }

      List flipped_list = new ArrayList();
      List unflipped_list = new ArrayList();
      for (Iterator iterator = pending_list.iterator();
           iterator.hasNext();)
      {
        PendingMerge pending = (PendingMerge) iterator.next();
        // Merges the group settings refuse are dropped before they touch the graph or the undo
        // log.
        if (!pending.isMovable(info)) { continue; }

        list.add(pending);
        if (pending.isFlipped())
        {
          flipped_list.add(pending);
        }
        else
        {
          unflipped_list.add(pending);
        }
      }
      if (!flipped_list.isEmpty())
      {
        Layer layer = graph.createLayer
          ((byte) 3, rootIndex);
        final GroupMap node_map = Factory.createMap();
        for (Iterator iterator = flipped_list.iterator();
             iterator.hasNext();)
        {
          PendingMerge pending = (PendingMerge) iterator.next();
          Node proxy = pending.reconnect(env, layer, items);
          node_map.setBool(proxy, true);
        }
        // Edges that touch one of the new proxies are passed to insertProxies, and each returned
        // entry is logged as a ProxyReplay so it is reversed after the delegate; this is skipped
        // when the root was the first layer.
        if (rootIndex > 0)
        {
          Predicate test = new Predicate()
          {
            public boolean accept(Object obj)
            {
              Edge e = (Edge) obj;
              return
                node_map.getBool(e.source()) ||
                node_map.getBool(e.target());
            }
          };
          Cursor2 cursor =
          items.insertProxies(root, false, layer, test).cursor();
          while (cursor.ok())
          {
            list.add(new ProxyReplay((ObstacleChecker.Entry) cursor.current()));
            cursor.next();
          }
        }
        // The marker is logged after the merges and replays of this layer, so on undo the layer is
        // removed before they are reversed.
        list.add(new NodeMarker(layer));
        bindSlots(layer, info, true, state);

        // The inserted layer moves the root layer down by one.
        rootIndex++;
      }
      if (!unflipped_list.isEmpty())
      {
        // The layer goes right after the root; rootIndex points at the root again even if a
        // flipped layer was inserted.
        Layer layer = graph.createLayer
          ((byte) 2, rootIndex + 1);
        final GroupMap node_map = Factory.createMap();
        for (Iterator iterator = unflipped_list.iterator();
          iterator.hasNext();)
        {
          PendingMerge pending = (PendingMerge) iterator.next();
          Node proxy = pending.reconnect(env, layer, items);
          node_map.setBool(proxy, true);
        }
        Predicate test = new Predicate()
        {
          public boolean accept(Object obj)
          {
            Edge e = (Edge) obj;
            return
              node_map.getBool(e.source()) ||
              node_map.getBool(e.target());
          }
        };
        // Same as the flipped case, but against the root layer with true, and with no check on the
        // root's index.
        Cursor2 cursor =
          items.insertProxies
            (graph.getLayer(rootIndex), true, layer, test).cursor();
        while (cursor.ok())
        {
          list.add(new ProxyReplay((ObstacleChecker.Entry) cursor.current()));
          cursor.next();
        }
        list.add(new NodeMarker(layer));
        bindSlots(layer, info, false, state);
      }
    }
      
    // Port state is prepared and committed only when some merge, replay or layer was recorded.
    boolean use_list = !list.isEmpty();
    if (use_list)
    {
      state.prepare(graph);
      state.commit(graph);
    }
    delegate.apply(env, graph, info, items);
    // Walking from the last cell back undoes each root's work in the order layer marker, then
    // proxy replays, then merges, starting with the last root handled.
    for (ChainNode sub = list.lastCell();
         sub != null;
         sub = sub.previous())
    {
      Step step = (Step) sub.getValue();
      step.execute(env);
    }
    // Runs a second time so the port state matches the restored graph.
    if (use_list)
    {
      state.prepare(graph);
      state.commit(graph);
    }
  }

  /**
   * Gives each node of a new layer the slot and rank of its first neighbour on the root side: the
   * successor for a flipped layer, the predecessor otherwise.
   */
  private void bindSlots(Layer layer, 
                         Link info,
                         boolean flipped,
                         PortState state)
  {
    boolean debug = Config.DEBUG;
    for (NodeCursor cursor = layer.getNodes().cursor();
         cursor.ok();
         cursor.next())
    {
      Node node = cursor.node();
      NodeInfo nodeInfo = info.getNodeInfo(node);
      // For a proxy made by reconnect, this neighbour is the original root node, since reconnect
      // links proxy to node when flipped and node to proxy otherwise.
      Node neighbor =
        flipped ? 
          node.successors().node() :
          node.predecessors().node();
      NodeInfo neighborInfo = info.getNodeInfo(neighbor);
      // Take over the range and rank of the neighbour this node connects to.
      NodePortRange range = state.getRange(neighborInfo.getGroupNode());
      // A node whose neighbour's group node has no range keeps its slot; a null rank likewise
      // leaves the node's rank unchanged.
      if (range != null)
      {
        nodeInfo.setSlot(range.slot);
        range.addNode(node);
      }
      Rank rank = neighborInfo.getRank();
      if (rank != null)
      {
        nodeInfo.setRank(rank);
      }
    }
  }

  /**
   * Returns the type-0 layers in ascending index order; when there are none, apply only runs the
   * delegate.
   */
  private static List collectRoots(LayeredGraph graph)
  {
    boolean debug = Config.DEBUG;
    List root_list = new ArrayList();
    for (int li = 0;
         li < graph.layerCount();
         li++)
    {
      Layer layer = graph.getLayer(li);
      if (layer.type() != 0) { continue; }

      root_list.add(layer);
    }
    return root_list;
  }

  /**
   * Undo step that removes a layer inserted by apply.
   */
  private static class NodeMarker
    implements Step
  {
    private Layer layer;

    NodeMarker(Layer layer)
    {
      super();
      this.layer = layer;
    }

    public void execute(Environment env)
    {
      layer.remove();
    }
  }

  /**
   * Undo step for one entry returned by insertProxies: it reconnects the edge to its recorded
   * source and target, restores the edge's map value and removes the proxy.
   */
  private static class ProxyReplay
    implements Step
  {
    private final ObstacleChecker.Entry entry;

    ProxyReplay(ObstacleChecker.Entry e)
    {
      super();
      this.entry = e;
    }

    public void execute(Environment env)
    {
      boolean debug = Config.DEBUG;
      Edge e = entry.getEdge();
      // An edge still in the environment only has its endpoints changed; otherwise it is
      // reinserted first and then reconnected.
      if (env.contains(e))
      {
        env.changeEdge(e, entry.getSource(), entry.getTarget());
        if (debug) { env.reinsertEdge(e); }
      }
      else
      {
        env.reinsertEdge(e);
        env.changeEdge(e, entry.getSource(), entry.getTarget());
      }
      entry.getEdgeMap().set(e, entry.getValue());
      env.removeNode(entry.getProxy());
    }
  }

  /**
   * One group's merge at one node, serving both as the action (reconnect) and as its own undo step
   * (execute).
   */
  private static class PendingMerge
    implements Step
  {
    private final Node                  node;
    private final EdgeAction                   set;
    private Node                  proxy;
    private Edge                  edge;

    PendingMerge(Node n, EdgeAction s)
    {
      super();
      this.node = n;
      this.set = s;

      // When constructed, the set holds exactly one edge, so this is the group's first edge, and
      // its direction decides whether the merge is flipped.
      edge = s.firstEdge();
    }

    boolean isFlipped()
    {
      return edge.target() == node;
    }

    Node reconnect(Environment env,
                          Layer layer,
                          ObstacleChecker items)
    {
      boolean debug = Config.DEBUG;
      boolean flipped = isFlipped();
      // The first edge is redirected to join node and proxy, with the node as target when flipped
      // and as source otherwise. keepsSource tells whether the edge keeps its source.
      proxy = items.createProxy(layer, edge);
      Node src = flipped ? proxy : node;
      Node tgt = flipped ? node : proxy;
      boolean keepsSource = edge.source() == src;
      items.createEdge(src, tgt, edge, keepsSource, !keepsSource);
      // Every edge of the group, including the first, is rerouted and its original hidden: edges
      // leaving the node now leave the proxy, and the others now enter it.
      EdgeIterator eiter = set.cursor();
      while (eiter.ok())
      {
        Edge e0 = eiter.edge();
        Node n = e0.source();
        if (n == node)
        {
          // The edge leaves the original node: let it leave the proxy.
          items.createEdge(proxy, e0.target(), e0, false, true);
          if (debug)
          {
            items.createEdge(e0.source(), proxy, e0, true, false);
          }
        }
        else
        {
          items.createEdge(e0.source(), proxy, e0, true, false);
        }
        env.hideEdge(e0);
        eiter.next();
      }
      return proxy;
    }

    /**
     * Removes the proxy, then unhides each group edge not currently in the environment.
     */
    public void execute(Environment env)
    {
      boolean debug = Config.DEBUG;
      env.removeNode(proxy);
      EdgeIterator eiter = set.cursor();
      while (eiter.ok())
      {
        Edge e0 = eiter.edge();
        if (!env.contains(e0))
        {
          env.unhideEdge(e0);
        }
        eiter.next();
      }
    }

    /**
     * Because && binds tighter than ||, this is two alternatives: a flipped merge needs a non-null
     * target group that allows target merges, and an unflipped one needs a non-null source group
     * that allows source merges.
     */
    public boolean isMovable(Link info)
    {
      EdgeInfo edge_info = info.getEdgeInfo(edge);
      return
        isFlipped() &&
          edge_info.getTargetGroup() != null &&
          edge_info.getTargetGroup().allowsTargetMerge() ||
        !isFlipped() &&
          edge_info.getSourceGroup() != null &&
          edge_info.getSourceGroup().allowsSourceMerge();
    }
  }

  private interface Step
  {
    void execute(Environment env);
  }
}
