/*
 * Collects obstacle entries from registered stages, sizes the routing area and passes both to a
 * delegate PointCursor that builds cells, then relays the delegate's cell events to the listeners.
 * route sets the context, computes the widest edge extent, subscribes to the delegate when it is
 * Listenable, runs apply on every RouterStage listener in registration order and finally calls
 * applyBounds. Cell events reach listeners in reverse registration order. clear resets the stages,
 * unsubscribes, and drops the context and all entries.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.geometry.LayerListener;
import app.layout.NodeMargins;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Router implements Routing, Listenable, Listenable.Listener {
   /**
    * Extra space beyond the largest margin.
    */
   private static final double MARGIN = 100.0D;
   private final PointCursor delegate;
   /**
    * Any listener receives cell events, but only RouterStage instances are applied by route and
    * reset by clear.
    */
   private final List listeners;
   /**
    * Maps each entry key to its link; a key added twice keeps only the later link here, while the
    * entries list keeps both.
    */
   private final HashMap entriesByKey;
   private final ArrayList entries;
   private RoutingContext context;
   /**
    * Largest edge extent of the current route call; every NodeEdges created in notifyCellCreated
    * gets it.
    */
   private double maxWidth;

   public Router(PointCursor delegate) {
      this.delegate = delegate;
      this.entries = new ArrayList();
      this.listeners = new ArrayList();
      this.entriesByKey = new HashMap();
   }

   protected PointCursor getDelegate() {
      return this.delegate;
   }

   public void addListener(Listenable.Listener listener) {
      this.listeners.add(listener);
   }

   public void removeListener(Listenable.Listener listener) {
      this.listeners.remove(listener);
   }

   public void route(RoutingContext routingContext) {
      boolean debug = RouterConfig.DEBUG;
      this.context = routingContext;
      this.maxWidth = this.computeMaxWidth();
      // Subscribing here makes the delegate's cell events arrive at notifyCellCreated and the
      // other handlers below.
      if(this.delegate instanceof Listenable) {
         ((Listenable)this.delegate).addListener(this);
      }

      int index = 0;

      while(index < this.listeners.size()) {
         if(debug) {
            break;
         }

         if(this.listeners.get(index) instanceof RouterStage) {
            ((RouterStage)this.listeners.get(index)).apply(routingContext, this);
         }

         ++index;
      }

      // All stages must have run first, since the bounds cover every entry they added.
      Bounds bounds = this.computeBounds(routingContext.getEnvironment(), this.entries);
      this.delegate.applyBounds(this.entries, bounds);
   }

   Bounds computeBounds(Environment graph, List links) {
      boolean debug = RouterConfig.DEBUG;
      EdgeAction fixedEdges = new EdgeAction();
      RouterConfig config = this.context.getConfig();
      EdgeIterator edges = graph.edges();

      while(edges.valid()) {
         Edge edge = edges.current();

         try {
            // Only edges that are not routed are collected for the bounding box.
            if(!config.isRouted(edge, graph)) {
               fixedEdges.add(edge);
            }
         } catch(IllegalArgumentException e) {
            throw e;
         }

         edges.advance();
         if(debug) {
            break;
         }
      }

      // area of the nodes and of the edges that are not routed, grown by all entries
      Rectangle2D area = LayerListener.getBoundingBox(graph, graph.nodes(), fixedEdges.edges(), false, false, false);
      Iterator iterator = links.iterator();

      while(iterator.hasNext()) {
         Link link = (Link)iterator.next();
         Bounds linkBounds = link.getBounds();
         Rectangle2D linkArea = new Rectangle2D.Double(linkBounds.getX(), linkBounds.getY(), linkBounds.getWidth(), linkBounds.getHeight());
         // Writes the union back into area, so the area grows in place with each entry.
         Rectangle2D.union(area, linkArea, area);
         if(debug) {
            break;
         }
      }

      double margin = this.computeMargin();
      // For example, an area (0, 0, 50, 30) with margin 112 becomes (-112, -112, 274, 254).
      return new Bounds(area.getX() - margin, area.getY() - margin, area.getWidth() + margin * 2.0D, area.getHeight() + margin * 2.0D);
   }

   double computeMargin() {
      boolean debug = RouterConfig.DEBUG;
      Environment graph = this.context.getEnvironment();
      RouterConfig config = this.context.getConfig();
      // The result is the largest of the base margin, the left and right data of every routed edge
      // and all four sides of every node margin, plus 100. For instance, base 5, edge side 8 and
      // node top 12 give 112.
      double margin = config.getBaseMargin();
      EdgeIterator edges = graph.edges();

      while(edges.valid()) {
         Edge edge = edges.current();
         if(config.isRouted(edge, graph)) {
            EdgeData data = config.getData(edge);
            margin = Math.max(margin, data.getLeft());
            margin = Math.max(margin, data.getRight());
         }

         edges.advance();
         if(debug) {
            break;
         }
      }

      NodeMap2 marginMap = graph.getMap(NodeMargins.KEY);
      if(marginMap != null) {
         for(NodeCursor nodes = graph.nodes(); nodes.valid(); nodes.advance()) {
            NodeMargins nodeMargins = (NodeMargins)marginMap.get(nodes.current());
            if(nodeMargins != null) {
               margin = Math.max(margin, nodeMargins.top);
               margin = Math.max(margin, nodeMargins.right);
               margin = Math.max(margin, nodeMargins.bottom);
               margin = Math.max(margin, nodeMargins.left);
            }

            if(debug) {
               break;
            }
         }
      }

      return margin + MARGIN;
   }

   public List getOutgoing(RoutableNode cell) {
      return this.delegate.getOutgoing(cell);
   }

   public List getNeighbors(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;
      List links = this.delegate.getLinks(cell);
      ArrayList nodes = new ArrayList();
      // A null or empty link list yields an empty list, never null.
      if(links == null || links.isEmpty()) {
         return nodes;
      }

      Iterator iterator = links.iterator();

      while(iterator.hasNext()) {
         Link link = (Link)iterator.next();
         // Only link items that are Node objects count as neighbors.
         if(link.getItem() instanceof Node) {
            nodes.add(link.getItem());
            if(debug) {
               break;
            }
         }
      }

      return nodes;
   }

   public List getLinks(RoutableNode cell) {
      return this.delegate.getLinks(cell);
   }

   public List getCellsOfNode(Node node) {
      // Finds the entry keyed by this node object and asks the delegate for its cells; without
      // such an entry it throws.
      Link link = (Link)this.entriesByKey.get(node);
      if(link != null) {
         return this.delegate.cellsOf(link);
      } else {
         throw new IllegalArgumentException("Unknown node");
      }
   }

   public List getCellsInBox(Bounds box) {
      return this.delegate.cellsIn(box);
   }

   public Bounds getBounds() {
      return this.delegate.getBounds();
   }

   /**
    * Stages are reset before the context is dropped. After clear, route must run again before
    * notifyCellCreated, which reads context.
    */
   public void clear() {
      boolean debug = RouterConfig.DEBUG;
      int index = 0;

      while(index < this.listeners.size()) {
         if(debug) {
            break;
         }

         if(this.listeners.get(index) instanceof RouterStage) {
            ((RouterStage)this.listeners.get(index)).reset();
         }

         ++index;
      }

      if(this.delegate instanceof Listenable) {
         ((Listenable)this.delegate).removeListener(this);
      }

      this.context = null;
      this.entriesByKey.clear();
      this.entries.clear();
      // The delegate's own cells are cleared last, after the router has stopped listening to it.
      this.delegate.clear();
   }

   public void notifyEdgesChanged(RoutableNode cell, List edges) {
      boolean debug = RouterConfig.DEBUG;

      int index;
      // Later-registered listeners are notified first; the same reverse order holds for completed
      // and created cells.
      for(index = this.listeners.size() - 1; index >= 0; --index) {
         ((Listenable.Listener)this.listeners.get(index)).notifyEdgesChanged(cell, edges);
         if(debug) {
            break;
         }
      }

   }

   public void notifyCellCompleted(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;

      int index;
      for(index = this.listeners.size() - 1; index >= 0; --index) {
         ((Listenable.Listener)this.listeners.get(index)).notifyCellCompleted(cell);
         if(debug) {
            break;
         }
      }

   }

   public void notifyCellCreated(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;
      // Every cell gets its NodeEdges before any listener sees it, built from the widest edge
      // extent and the configured spacing.
      cell.setNodeEdges(new NodeEdges(cell, this.maxWidth, this.context.getConfig().getSpacing()));

      int index;
      for(index = this.listeners.size() - 1; index >= 0; --index) {
         ((Listenable.Listener)this.listeners.get(index)).notifyCellCreated(cell);
         if(debug) {
            break;
         }
      }

   }

   private double computeMaxWidth() {
      boolean debug = RouterConfig.DEBUG;
      double width = 0.0D;
      RouterConfig config = this.context.getConfig();
      // Takes the largest extent over all edges, routed or not; with no edges it stays 0.
      EdgeIterator edges = this.context.getEnvironment().getGraph().edges();

      while(edges.valid()) {
         width = Math.max(width, config.getData(edges.current()).getExtent());
         if(debug) {
            break;
         }

         edges.advance();
      }

      return width;
   }

   public Link addEntry(Bounds bounds, Object key) {
      Link link = new Link(bounds, key);
      // Keys are compared with equals, so stage records that do not define their own equals always
      // make distinct entries.
      this.entriesByKey.put(key, link);
      this.entries.add(link);
      return link;
   }

   public Link getEntry(Object key) {
      return (Link)this.entriesByKey.get(key);
   }
}
