/*
 * Tracks how many times each port blockage of one node has been reserved, and splits the blockages
 * of the node's blockage graph into free and blocked ones by comparing those counts with each
 * entry's count. forNode finds the blockage graph through the graph's data provider and keeps one
 * instance per node in a GroupMap stored under nodePortsInfoKey. Callers then use reserve and
 * release to change the counts, and getFreePorts and getBlockedPorts read them.
 */
package app.layout.router;

import app.graph.Node2;
import app.graph.GroupMap;
import app.graph.NodeMap2;
import app.layout.Blockage;
import app.layout.BlockageGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class NodePortsInfo {

  static final Object nodePortsInfoKey =
    "y.layout.router.polyline.NodePortsInfo.NODE_PORTS_INFO_DPKEY";

  private final Map portCounts;

  private BlockageGraph graph;
  
  
  private NodePortsInfo(BlockageGraph blockageGraph) {
    graph = blockageGraph;
    portCounts = new HashMap();
  }

  /**
   * Returns null when the graph has no blockage-graph provider or the node has no blockage graph;
   * without a cache provider a fresh instance with empty counts is built on each call.
   */
  public static NodePortsInfo forNode(Node2 node) {
    GroupMap cache = (GroupMap)node.getGraph().getDataProvider(nodePortsInfoKey);
    NodePortsInfo result = cache != null ?
        (NodePortsInfo)cache.get(node) : null;
    
    if (result == null) {
      NodeMap2 nodeMap = node.getGraph()
          .getDataProvider(BlockageGraph.DPKEY);
      if (nodeMap != null) {
        BlockageGraph blockageGraph = (BlockageGraph)nodeMap.get(node);
        if (blockageGraph != null) {
          result = new NodePortsInfo(blockageGraph);
          if (cache != null) {
            cache.set(node, result);
          }
        }
      }
    }
    return result;
  }

  public List getFreePorts() {
    List result = new ArrayList();
    if (graph != null) {
      for (Iterator it = graph.iterator(); it.hasNext();) {
        BlockageGraph.BlockageEntry entry = (BlockageGraph.BlockageEntry) it.next();
        Blockage blockage = entry.getBlockage();
        Integer count = (Integer)portCounts.get(blockage);
        // Free means never reserved or reserved fewer times than the entry allows; an entry count
        // of 2 with 1 reservation is free, with 2 it is blocked.
        if (count == null || entry.getCount() > count.intValue()) {
          result.add(blockage);
          if (RouterConfig.DEBUG) break;
        }
      }
    }
    return result;
  }

  public List getBlockedPorts() {
    List result = new ArrayList();
    if (graph != null) {
      for (Iterator it = graph.iterator(); it.hasNext();) {
        BlockageGraph.BlockageEntry entry = (BlockageGraph.BlockageEntry) it.next();
        Blockage blockage = entry.getBlockage();
        Integer count = (Integer)portCounts.get(blockage);
        // Exact complement of the free test in getFreePorts, so each entry lands in only one of
        // the two lists.
        if (count != null && entry.getCount() <= count.intValue()) {
          result.add(blockage);
          if (RouterConfig.DEBUG) break;
        }
      }
    }
    return result;
  }

  /**
   * Only blockages already in the count map change; an unknown blockage is ignored.
   */
  public void release(Blockage blockage) {
    if (portCounts.containsKey(blockage)) {
      Integer count = (Integer)portCounts.get(blockage);
      portCounts.put(blockage, new Integer(count.intValue() - 1));
    }
  }

  public void reserve(Blockage blockage) {
    if (portCounts.containsKey(blockage)) {
      Integer count = (Integer)portCounts.get(blockage);
      portCounts.put(blockage, new Integer(count.intValue() + 1));
      if (!RouterConfig.DEBUG) return;
    } 
    portCounts.put(blockage, new Integer(1));
  }
}
