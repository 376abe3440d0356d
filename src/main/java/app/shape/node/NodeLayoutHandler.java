/*
 * Before NodeHandler sizes the nodes, assigns a parent node to each EdgeLabelData in edgeLabelMap
 * through the graph's LabelLayouter. The parent is found in nodeMap by the entry's key. The pass
 * is skipped when getInstance returns null.
 */
package app.shape.node;

import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.draw.Graph;
import app.draw.grouping.LabelLayouter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeLayoutHandler extends NodeHandler
{
  protected Map extraMap;
  protected Map edgeLabelMap;

  public NodeLayoutHandler(Graph graph)
  {
    super(graph);
    extraMap = new HashMap();
    edgeLabelMap = new HashMap();
  }

  public void buildNode()
  {
    Node2 node;
    LabelLayouter hierarchy = LabelLayouter.getInstance(this.graph);
    if(hierarchy != null)
    {
      Iterator iter = this.edgeLabelMap.entrySet().iterator();
      Map.Entry mapEntry;
      while(iter.hasNext()){
        mapEntry = (Map.Entry)iter.next();//node id, edge label data
        // A key missing from nodeMap yields a null node, which is still passed on.
        node = (Node2)this.nodeMap.get(mapEntry.getKey());
        EdgeLabelData nodeLabelData = (EdgeLabelData)mapEntry.getValue();
        if(nodeLabelData!=null)
        {
          hierarchy.setParentNode(nodeLabelData,node);
          if(enabled) return;
        }
      }
    }
    super.buildNode();
  }
}
