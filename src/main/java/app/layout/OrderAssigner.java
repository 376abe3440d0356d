/*
 * Reorders the nodes inside each layer so that ranked nodes appear in ascending rank order.
 * buildTable must run first: it numbers the distinct ranks and enables ordering. assignOrder then
 * gives each node its rank index in one array shared with groupByRange. groupByRange derives an
 * index for unranked group nodes of types 12 and 13 from the ranked nodes around them in their
 * layers. Finally, each layer whose ranked nodes are out of order is sorted by those indices.
 */
package app.layout;

import app.graph.ChainNode;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.NodeCursor;
import app.geometry.Environment;
import app.util.Comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class OrderAssigner
{
  /**
   * Stays false until buildTable finds at least one rank, and assignOrder returns immediately
   * while it is false.
   */
  private boolean enabled;
  /**
   * The distinct ranks in sorted order, each at the position equal to its rank index; null until
   * buildTable finds a rank.
   */
  private Rank[] table;

  public OrderAssigner()
  {
    super();
    this.enabled = false;
    this.table   = null;
  }

  public void assignOrder(Environment env,
                          LayeredGraph graph,
                          Link info)
  {
    boolean debug = Config.DEBUG;
    if (!enabled) { return; }
    
    // Rank index of every node, -1 for nodes without a rank.
    final int[] indices  = new int[env.nodeCount()];
    // The comparator reads indices when it is called, so values rewritten below for unranked and
    // group nodes take part in the sort. Every node index must be below env.nodeCount().
    Comparator rank_order = new Comparator()
    {
      public int compare(Object obj0, Object obj1)
      {
        return
          Comparators.compareInts
            (indices[((Node)obj0).index()],
             indices[((Node)obj1).index()]);
      }
    };
    for (NodeCursor cursor = env.nodes();
         cursor.ok();
         cursor.next())
    {
      Node n  = cursor.node();
      NodeInfo ni  = info.getNodeInfo(n);
      Rank r = ni.getRank();
      indices[n.index()] = 
        r == null ? -1 : r.index();
    }

    // Overwrites the entries of unranked group members with a derived index, so from here on they
    // count as ranked.
    groupByRange(graph, info, indices);

    Node[] work = null;
    for (int li = 0; li < graph.layerCount(); li++)
    {
      Layer layer = graph.getLayer(li);
      // A layer is ordered when its ranked values never decrease from left to right, skipping -1
      // entries; min_value holds the last ranked value seen. For example, 0, -1, 2 is ordered,
      // while 2, -1, 1 is not.
      boolean ordered = true;
      int min_value = -1;
      for (ChainNode sub = layer.getNodes().firstCell();
           sub != null;
           sub = sub.next())
      {
        Node n   = (Node) sub.getValue();
        int   idx = n.index();
        int   val = indices[idx];
        if (val >= 0 &&
            indices[idx] < min_value)
        {
          ordered = false;
          break;
        }
        if (val >= 0)
        {
          min_value = indices[idx];
        }
      }
      if (!ordered)
      {
        int max_value = -1;
        // The buffer is shared across layers and only replaced when a layer has more nodes than it
        // holds.
        if (work == null ||
            work.length < layer.getNodes().size())
        {
          work = new Node[layer.getNodes().size()];
        }
        int nidx = 0;
        for (ChainNode sub = layer.getNodes().firstCell();
             sub != null;
             sub = sub.next(), nidx++)
        {
          Node   n   = (Node) sub.getValue();
          int     idx = n.index();
          int     val = indices[idx];
          NodeInfo ni  = info.getNodeInfo(n);
          // An unranked node takes max_value, so it sorts with the ranked nodes before it; before
          // any ranked node it gets -1 and moves to the front. A type-12 node sets max_value to
          // its own value, which can lower it. For example, values 2, -1, 1 become 2, 2, 1, and
          // the node ranked 1 then sorts ahead of the other two.
          if (val < 0)
          {
            indices[idx] = max_value;
          }
          else
          {
            switch (ni.getType())
            {
              case 12:
                max_value = val;
                break;
              default:
                max_value = Math.max(max_value, val);
                break;
            }
          }
          work[nidx] = n;
        }

        // Sort the nodes and write them back into the layer's
        // cells in that order.
        Comparators.sortRange(work, 0, nidx, rank_order);
        int idx = 0;
        for (ChainNode sub = layer.getNodes().firstCell();
             sub != null;
             sub = sub.next(), idx++)
        {
          sub.setValue(work[idx]);
        }
        // The same list is set again after its cells were rewritten in place.
        layer.setNodes(layer.getNodes());
      }
    }
  }

  /*
  **
  ** groupByRange
  **  Computes an index range for the members of each group
  **  and assigns it to them.
  **
  */
  private void groupByRange(LayeredGraph graph,
                            Link   info,
                            final int[]         indices)
  {
    boolean debug = Config.DEBUG;
    // One map for all layers, keyed by group node, so constraints from several layers accumulate
    // in one range.
    Map range_map = new HashMap();

    for (int li = 0; li < graph.layerCount(); li++)
    {
      Layer      layer = graph.getLayer(li);
      EdgeLabelData lows  = new EdgeLabelData();
      EdgeLabelData highs   = new EdgeLabelData();
      // lowIndex is the value of the last ranked node in this layer, and highIndex is the value of
      // the last ranked node of type 12 or 13. Both start at -1 for each layer, which raises
      // nothing, since bounds and limits start at 0.
      int        lowIndex    = -1;
      int        highIndex    = -1;
      for (ChainNode sub = layer.getNodes().firstCell();
           sub != null;
           sub = sub.next())
      {
        Node n  = (Node) sub.getValue();
        NodeInfo ni = info.getNodeInfo(n);
        int   index  = n.index();
        byte         type  = ni.getType();
        int         val   = indices[index];
        if (val >= 0)
        {
          // A ranked node caps the upper bounds of the groups
          // collected since the last ranked node.
          lowIndex = indices[index];
          markLow(lows, range_map, lowIndex);
          lows.clear();
          if (type == 12 ||
              type == 13)
          {
            // A ranked group node caps their upper limits too.
            highIndex = lowIndex;
            markHigh(highs, range_map, highIndex);
            highs.clear();
          }
        }
        else if (type == 12 ||
            type == 13)
        {
          Node proxy = ni.getGroupNode();
          OrderRange range = rangeFor(proxy, range_map);
          range.addMember(n);
          if (type == 12)
          {
            // The last ranks seen are lower bounds for the group.
            range.raiseLowerBound(lowIndex);
            range.raiseLowerLimit(highIndex);
          }
          else
          {
            // The group of an unranked type-13 node waits here until the next ranked node in the
            // layer caps its upper bound, and its upper limit too if that node is of type 12 or
            // 13. A group still waiting at the end of the layer gets no cap from that layer.
            lows.add(proxy);
            highs.add(proxy);
          }
        }
      }
    }

    // Finally, assign an index to each member of each group.
    for (Iterator iterator = range_map.values().iterator();
         iterator.hasNext();)
    {
      OrderRange range = (OrderRange) iterator.next();
      // After all layers are scanned, each range writes a single index to all of its members.
      range.assignIndices(indices);
    }
  }

  private static OrderRange rangeFor(Node          group,
                                              Map  rangeMap)
  {
    OrderRange range = (OrderRange) rangeMap.get(group);
    if (range == null)
    {
      range = new OrderRange();
      rangeMap.put(group, range);
    }
    return range;
  }

  /**
   * Every listed group already has a range, because rangeFor ran before the group was added to the
   * list.
   */
  private static void markLow(EdgeLabelData list,
                                       Map  rangeMap,
                                       int          index)
  {
    boolean debug = Config.DEBUG;
    for (NodeCursor cursor = list.cursor();
         cursor.ok();
         cursor.next())
    {
      OrderRange range = (OrderRange)
        rangeMap.get(cursor.node());
      range.lowerUpperBound(index);
    }
  }

  /**
   * lowerUpperLimit also caps the upper bound, so a ranked group node constrains both.
   */
  private static void markHigh(EdgeLabelData list,
                                        Map rangeMap,
                                        int         index)
  {
    boolean debug = Config.DEBUG;
    for (NodeCursor cursor = list.cursor();
         cursor.ok();
         cursor.next())
    {
      OrderRange range = (OrderRange)
        rangeMap.get(cursor.node());
      range.lowerUpperLimit(index);
    }
  }

  /**
   * Ranks are collected from every layer with duplicates kept, then sorted, and a new index starts
   * whenever a rank compares greater than the one before it. For example, A, A, B, C, C gets
   * indices 0, 0, 1, 2, 2 and the table holds the first A, B and C. With no ranks, nothing is
   * changed.
   */
  public void buildTable(Environment env,
                                  LayeredGraph graph,
                                  Link info)
  {
    boolean debug = Config.DEBUG;
    List      list = new ArrayList();

    for (int li = 0; li < graph.layerCount(); li++)
    {
      Layer layer = graph.getLayer(li);
      for (ChainNode sub = layer.getNodes().firstCell();
           sub != null;
           sub = sub.next())
      {
        Node n = (Node) sub.getValue();
        NodeInfo ni = info.getNodeInfo(n);
        Rank     r = ni.getRank();
        if (r != null)
        {
          list.add(r);
        }
      }
    }
    if (list.size() > 0)
    {
      Rank[] work = new Rank[list.size()];
      enabled = true;
      Comparators.sortList(list, null);
      int ri = 0;
      Rank prev = (Rank) list.get(ri);
      work[ri] = prev;
      prev.setIndex(ri);
      for (int i = 1; i < list.size(); i++)
      {
        Rank curr = (Rank) list.get(i);
        if (curr.compareTo(prev) > 0)
        {
          ri++;
          work[ri] = curr;
        }
        curr.setIndex(ri);
        prev = curr;
      }
      table = new Rank[ri + 1];
      System.arraycopy(work, 0, table, 0, table.length);
    }
  }

  /**
   * Returns null before a table exists or for an index outside it.
   */
  Rank tableAt(int index)
  {
    return
      table == null || index < 0 || index >= table.length ?
        null :
        table[index];
  }

  /**
   * The bounds hold the index suggested by neighbouring ranked nodes, and the limits hold the
   * range set by ranked group nodes; assignIndices clamps the bound into the limits.
   */
  private static class OrderRange
  {
    private int       lowerBound;
    private int       upperBound;
    private int       lowerLimit;
    private int       upperLimit;
    private EdgeLabelData members;

    OrderRange()
    {
      super();
      this.lowerBound = 0;
      this.upperBound = Integer.MAX_VALUE;
      this.lowerLimit = 0;
      this.upperLimit = Integer.MAX_VALUE;
      this.members    = new EdgeLabelData();
    }

    void addMember(Node n)
    {
      members.add(n);
    }

    /**
     * A bound above the current upper bound is ignored, so an earlier conflicting constraint wins.
     * For example, with an upper bound of 3, raising to 5 changes nothing.
     */
    void raiseLowerBound(int bound)
    {
      try
      {
        if (upperBound >= bound)
        {
          lowerBound = Math.max(lowerBound, bound);
        }
      }
      catch (IllegalStateException ese)
      {
        throw ese;
      }
    }

    /**
     * A bound below the current lower bound is ignored, mirroring raiseLowerBound.
     */
    void lowerUpperBound(int bound)
    {
      try
      {
        if (lowerBound <= bound)
        {
          upperBound = Math.min(upperBound, bound);
        }
      }
      catch (IllegalStateException ise)
    {
      throw ise;
    }
    }

    /**
     * A limit also raises the lower bound, and it is ignored if it lies above the upper limit.
     */
    void raiseLowerLimit(int limit)
    {
      try
      {
        raiseLowerBound(limit);
        if (upperLimit >= limit)
        {
          lowerLimit = Math.max(lowerLimit, limit);
        }
      }
      catch (IllegalStateException ise)
      {
        throw ise;
      }
    }
    
    void lowerUpperLimit(int limit)
    {
      try
      {
        lowerUpperBound(limit);
        if (lowerLimit <= limit)
        {
          upperLimit = Math.min(upperLimit, limit);
        }
      }
      catch (IllegalStateException ise)
      {
        throw ise;
      }
    }

    void assignIndices(int[] indices)
    {
      // Clamp the lower bound into the lower and upper limits
      // and give that index to all members.
      boolean debug = Config.DEBUG;
      try
      {
        // Crossed limits leave no valid index, so an IllegalStateException is thrown.
        if (upperLimit < lowerLimit)
        {
          throw new IllegalStateException();
        }
      }
      catch (IllegalStateException ise)
      {
        throw ise;
      }
      try
      {
              int      index = lowerLimit;
      try
      {
        // With limits 1 to 4, a lower bound of 3 gives 3, a lower bound of 6 gives 4, and a lower
        // bound of 0 gives 1. A range with no constraints gets 0.
        if (lowerLimit <= lowerBound &&
            lowerBound <= upperLimit)
        {
          index = lowerBound;
        }
        else if (lowerBound > upperLimit)
        {
          index = upperLimit;
        }
      }
      catch (IllegalStateException ise)
      {
        throw ise;
      }
      for (NodeCursor mems = members.cursor();
           mems.ok();
           mems.next())
      {
        indices[mems.node().index()] = index;
      }
    }
    catch (IllegalStateException ise)
    {
      throw ise;
    }
    }
  }
}
