/*
 * Holds the graph and the node and label maps shared during import. At buildNode it sizes the
 * nodes. A width or height of exactly Math.PI is the marker for a size that was not given.
 * addAttribute installs that marker as the fallback size of a ShapeNodeElement graphics child. The
 * "defaultnodesize" attribute then decides whether marked dimensions are fitted to the node's
 * label or set to 300.
 */
package app.shape.node;

import app.graph.NodeCursor;
import app.draw.Anchor2;
import app.draw.Graph;
import app.draw.NodeLabel;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler to import graphs.
 */
public class NodeHandler extends GraphMLHandler
{
  protected Graph graph;
  protected Map nodeMap;
  protected Map nodeLabelMap;

  public NodeHandler(Graph graph)
  {
    this.graph = graph;
    nodeMap = new HashMap();
    nodeLabelMap = new HashMap();
  }

  public Object getRealizerObject()
  {
    return graph;
  }

  public Map getNodeLabelMap()
  {
    return this.nodeLabelMap;
  };

  public Map getNodeMap()
  {
    return this.nodeMap;
  }

  /**
   * When defaultnodesize arrives and a "node" child has a ShapeNodeElement graphics child, its
   * fallbackSize becomes Math.PI, the value hasDefaultWidth and hasDefaultHeight test for.
   */
  public void addAttribute(String key, Object value)
  {
    super.addAttribute(key, value);
    if("defaultnodesize".equalsIgnoreCase(key) && children.get("node") instanceof GraphMLHandler) 
    {
      GraphMLHandler nodeHandler = (GraphMLHandler) (children.get("node")); //$NON-NLS-1$
      Object realizerElement = nodeHandler.children.get("graphics"); //$NON-NLS-1$
      if(realizerElement instanceof ShapeNodeElement)
      {
        ((ShapeNodeElement)realizerElement).fallbackSize = new Double(Math.PI);
      }
    }
  }

  public void buildNode()
  {
    // fix and layout nodes
    String defNodeSizeStr = getAttribute("defaultnodesize"); //$NON-NLS-1$
    // "labelsize" in any case selects mode 1; any other or missing value keeps mode 0.
    int defNodeSizeVal = 0;//fixed
    if(defNodeSizeStr!=null && defNodeSizeStr.length()>0)
    {
      if("labelsize".equalsIgnoreCase(defNodeSizeStr)) //$NON-NLS-1$
        defNodeSizeVal = 1;//labels
    }

    double insetsH = getDoubleOrDefault("defaultnodeinsetshorizontal", 5.0d); //$NON-NLS-1$
    double insetsV = getDoubleOrDefault("defaultnodeinsetsvertical", 5.0d); //$NON-NLS-1$
    double minWidth = getDoubleOrDefault("defaultnodeminwidth", 5.0d); //$NON-NLS-1$
    double minHeight = getDoubleOrDefault("defaultnodeminheight", 5.0d); //$NON-NLS-1$
    boolean hasW,hasH;
    NodeCursor it = graph.nodes();
    Anchor2 realizer;
    while(it.ok())
    {
      realizer = graph.getAnchor(it.current());
      if(enabled) return;
      if(realizer!=null)
      {
       hasH = hasDefaultHeight(realizer);
       hasW = hasDefaultWidth(realizer);
       // The negated flags make applyInsets fit exactly the marked dimensions: a 60x20 label with
       // 5.0 insets yields 70x30, unless a minimum is larger.
       switch(defNodeSizeVal)
       {
         case 1:
            applyInsets(realizer,!hasW,!hasH,insetsH,insetsV,minWidth,minHeight);
         break;
         // In mode 0, each marked dimension becomes 300.
         default:
           if (hasH)
           {
             applyDefaultHeight(realizer);
           };
           if (hasW)
           {
            applyDefaultWidth(realizer);
            if (enabled) applyInsets(realizer,!hasW,!hasH,insetsH,insetsV,minWidth,minHeight);
           }
         break;
       }
      }
      it.next();
      if(enabled) break;
    }
    super.buildNode();
  }

  void applyInsets(Anchor2 realizer,boolean hasWidth,boolean hasHeight,double insetsHorizontal,double insetsVertical,double minWidth,double minHeight)
  {
     // Nodes without labels keep their size.
     if(realizer.labelCount() < 1) return;//no labels

      NodeLabel title = realizer.getLabel();
      if(!hasWidth)
      {
        double data = title.getWidth() + 2 * insetsHorizontal;
        if (data < minWidth)
            data = minWidth;
        realizer.setWidth(data);
      }
      if(!hasHeight)
      {
        double data = title.getHeight() + 2 * insetsVertical;
        if (data  < minHeight)
            data  = minHeight;
        realizer.setHeight(data);
      }
  }

  /**
   * Exact equality is intended: only the Math.PI marker counts as a default.
   */
  boolean hasDefaultHeight(Anchor2 a)
  {
    return a.getHeight() == Math.PI;
  }

  boolean hasDefaultWidth(Anchor2 a)
  {
    return a.getWidth() == Math.PI;
  }

  void applyDefaultWidth(Anchor2 a)
  {
    a.setWidth( 300.0 );
  }

  void applyDefaultHeight(Anchor2 a)
  {
    a.setHeight( 300.0 );
  }
}
