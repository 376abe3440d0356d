/*
 * Imports one edge at a time. Child handlers for graphics, LabelGraphics and edgeAnchor report
 * through onChildEnd, which captures the connector, the anchor offsets and the raw label maps.
 * buildNode then looks up both endpoint nodes, creates the edge and sets its realizer, places its
 * anchor points and labels, and records the edge by id. The graph and the node and edge maps come
 * from the caller and are shared across all edges, while reset clears only the per-edge fields.
 */
package app.shape.node;

import app.graph.Edge;
import app.graph.Node2;
import app.draw.Anchor;
import app.draw.Anchor2;
import app.draw.Connector;
import app.draw.EdgeLabel;
import app.draw.Graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handler to import edges.
 */
public class EdgeHandler extends GraphMLHandler
{
  protected Graph graph;
  /**
   * Looked up with the edge's "source" and "target" attribute values.
   */
  protected Map nodes;
  private Edge edge;
  /**
   * Receives each built edge under its "id" attribute, when one is present.
   */
  protected Map edges;
  protected EdgeGraphicsHandler graphics;
  private GraphMLHandler edgeAnchor;
  protected Layer labelGraphics;
  protected Connector connector;

  /**
   * Offsets read from edgeAnchor; a pair left at zero means no anchor point is set.
   */
  private double sourceX;
  private double sourceY;
  private double targetX;
  private double targetY;
  /**
   * One map per LabelGraphics element, in document order; entry i becomes connector label i.
   */
  private List labels;

  public EdgeHandler(Graph graph, Map nodes, Map edges)
  {
    this.labels = new ArrayList();
    this.graph = graph;
    this.nodes = nodes;
    this.edges = edges;
    this.edgeAnchor = new GraphMLHandler();
    this.graphics = new EdgeGraphicsHandler();
    this.labelGraphics = new Layer();
    addAttribute("graphics", graphics); //$NON-NLS-1$
    addAttribute("LabelGraphics", labelGraphics); //$NON-NLS-1$
    addAttribute("edgeAnchor", edgeAnchor); //$NON-NLS-1$
  }

  public void reset()
  {
    super.reset();
    this.connector = null;
    edge = null;
    targetX = targetY = sourceX = sourceY = 0.0d;
    labels.clear();
  }

  public void onChildEnd(GraphMLHandler aChild)
  {
    if(aChild == graphics)
    {
      connector = graphics.getRealizer();
      if(!enabled) return;
    }

    if(aChild == edgeAnchor)
    {
      sourceX = edgeAnchor.getDouble("xSource"); //$NON-NLS-1$
      sourceY = edgeAnchor.getDouble("ySource"); //$NON-NLS-1$
      targetX = edgeAnchor.getDouble("xTarget"); //$NON-NLS-1$
      targetY = edgeAnchor.getDouble("yTarget"); //$NON-NLS-1$
      if(!enabled) return;
    }

    if(aChild == labelGraphics)
    {
      labels.add( labelGraphics.getRealizerObject());
      // Clearing lets the same Layer start empty for the next LabelGraphics element.
      labelGraphics.clearValues();
    }
  }

  /**
   * Labels are created on demand: for i=2 on a connector with one label, two labels are added.
   * Empty maps are skipped but keep their index, so later labels stay at the same positions.
   */
  protected void applyLabels()
  {
    if(this.connector==null) return;
    String title = getAttribute("label");
    // An empty label attribute leaves the connector's text unchanged.
    if(title.length()>0)
      this.connector.setLabelText(title);
    int i;
    if(labelGraphics!=null)
    for(i=0;i<labels.size();i++)
    {
      Map labelMap = (Map)labels.get(i);
      if(!labelMap.isEmpty())
      {
        while(this.connector.labelCount() < i+1)
        {
          this.connector.addLabel(this.connector.createLabel());
        }
        EdgeLabel label = this.connector.getLabel(i);
        labelGraphics.setValues(labelMap);
        labelGraphics.applyTo(label);
        // set id as string.
        Object type = labelMap.get("type"); //$NON-NLS-1$
        // An index label shows this edge's "id" attribute as a decimal string.
        if("index_label".equals(type)) //$NON-NLS-1$
          label.setText( Integer.toString( getInt( "id" ))); //$NON-NLS-1$
      }
      if(enabled) break;
    }
  }

  public void buildNode()
  {
    Node2 source = (Node2) nodes.get(this.attributes.get("source")); //$NON-NLS-1$
    Node2 target = (Node2) nodes.get(this.attributes.get("target")); //$NON-NLS-1$

    // If either endpoint id is unknown, no edge is created or recorded.
    if(source==null || target==null) return;
    Edge edge = graph.createEdge(source,target);
    this.edge = edge;
    Object id = attributes.get("id"); //$NON-NLS-1$

    // Without a graphics child, a new instance of the graph's default connector is used.
    if(connector==null)
    {
      this.connector = graph.getDefaultConnector().getInstance();
    }

    graph.setRealizer(edge,connector);

    // Offsets are scaled by half the node size: xSource=1 on a node 40 wide gives an x of 20.
    if (sourceX != 0 || sourceY != 0)
    {
      Anchor2 anchor = graph.getAnchor(edge.source());
      connector.setSourcePoint( new Anchor(
        (sourceX * anchor.getWidth() / 2),
        (sourceY * anchor.getHeight() / 2)));
    }

    if (targetX != 0 || targetY!= 0)
    {
      Anchor2 anchor =  graph.getAnchor(edge.target());
      connector.setTargetPoint( new Anchor(
        (targetX * anchor.getWidth() / 2),
        (targetY * anchor.getHeight() / 2)));
    };

    applyLabels();

    if (id != null)
    {
      edges.put(id, edge);
    };
  }

  public Object getRealizerObject()
  {
    return edge;
  }
}
