package app.graph.ui;

import app.graph.Node2;
import app.graph.EdgeLabelData;
import app.geom.Insets;
import app.draw.Anchor2;
import app.draw.Drawable;
import app.draw.Graph;
import app.draw.GraphView;
import app.draw.HitResult;
import app.graph.ui.AbstractShape.PreviewIcon;
import app.graph.ui.AbstractShape.ShapeHolder;
import app.graph.ui.GroupNode.ItemContainer;
import app.graph.ui.GroupNode.LayoutItem;
import app.graph.ui.GroupNode.NodeItem;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A drop target listener which previews and performs drops of objects onto a
 * {@link GroupNode}.
 */
public class DropHandler implements DropTargetListener
{
  private LayoutHelper layout;
  private ShapeHolder previewHolder;
  private GroupNode targetNode;
  private PreviewIcon previewIcon;
  /**
   * Set together by updateDropTarget and cleared by resetDrag; dropIndex is the insertion position
   * among the children of dropTargetItem.
   */
  private LayoutItem dropTargetItem;
  private int dropIndex;
  private GraphView view;
  private double width;
  private double height;
  private double minHeight;
  private Insets insets;
  private int maxDepth;
  private boolean autoSize;
  
  
  /**
   * Creates a new DropHandler with default settings.
   * @param view the GraphView which this DropHandler controls
   */
  public DropHandler(GraphView view)
  {
    this.view = view;
    // Height starts at minHeight, so height never falls below minHeight, as setHeight and
    // setMinHeight keep it.
    this.minHeight = 10.0;
    this.height = minHeight;
    this.width = 100.0;
    // Argument order is top, left, bottom, right, as placeItem copies it: new items are indented
    // by 10 on the left only.
    this.insets = new Insets(0.0, 10.0, 0.0, 0.0);
    // No depth limit by default.
    this.maxDepth = Integer.MAX_VALUE;
    this.layout = new LayoutHelper();
    this.previewHolder = new ShapeHolder();
  }
  
  
  /**
   * Gets the LayoutHelper to be used for adjusting the layout while dropping
   * nodes.
   * @return the LayoutHelper to be used
   */
  public LayoutHelper getLayout()
  {
    return this.layout;
  }
  
  
  /**
   * Sets the LayoutHelper to be used for adjusting the layout while dropping 
   * nodes.
   * @param layout the LayoutHelper to be used
   */
  public void setLayout(LayoutHelper layout)
  {
    this.layout = layout;
  }
  
  
  /**
   * Creates the drop preview icon for the given bounds and padding.
   * @param bounds the previewed bounds of the drop
   * @param padding the padding of the previewed node
   * @return a drawable which visualizes the drop preview
   */
  protected Drawable createPreview(Rectangle2D bounds, Insets padding)
  {
    // One PreviewIcon is reused across all drag events; only its bounds and padding change.
    if (previewIcon == null) {
      previewIcon = new PreviewIcon();
    }
    
    // setBounds rounds width and height up, e.g. 100.4 becomes 101.
    previewIcon.setBounds(
        bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    previewIcon.setPadding(padding);
    
    return previewIcon;
  }
  
  
  @Override
  public void dragEnter(DropTargetDragEvent event)
  {
    Point loc = event.getLocation();
    double xPos = view.toModelX(loc.x);
    double yPos = view.toModelY(loc.y);
    // The preview starts at the pointer with the default size. A non-null shape is what marks the
    // drag as active for dragOver and drop.
    previewHolder.setShape(createPreview(
        new Rectangle2D.Double(xPos, yPos, width, height), insets));
    view.addOverlay(previewHolder);
    view.updateView();
  }
  
  
  @Override
  public void dragOver(DropTargetDragEvent event)
  {
    // Ignored unless dragEnter set a shape; resetDrag clears it on exit and drop.
    if (previewHolder.getShape() == null) {
      return;
    }
    
    Point loc = event.getLocation();
    double xPos = view.toModelX(loc.x);
    double yPos = view.toModelY(loc.y);
    HitResult hit = LayoutHelper.hitTest(view, xPos, yPos);
    Node2 node = findNodeAt(hit);
    
    // Defaults: without a GroupNode under the pointer the preview follows it with the handler's
    // own size.
    double pX = xPos;
    double pY = yPos;
    double pW = width;
    double pH = height;
    Insets pInsets = insets;
    
    if (node != null) {
      Anchor2 item = findItem(view.getGraph(), node);
      if (item instanceof GroupNode) {
        this.targetNode = (GroupNode) item;
        updateDropTarget(targetNode, xPos, yPos);
        
        // In autoSize mode the preview height and padding come from the target node.
        if (autoSize) {
          pH = targetNode.getDefaultRowHeight();
          pInsets = targetNode.getDefaultRowInsets();
        }
        
        // The preview aligns with a neighbouring child. When dropIndex is past the last child it
        // sits just below that child; otherwise it sits on top of the child that will move down.
        // Example: 3 children and dropIndex 3 use child 2, shifted by its height.
        if (dropTargetItem instanceof ItemContainer && dropTargetItem.getChildCount() > 0) {
          List<NodeItem> children = ((ItemContainer) dropTargetItem).getRows();
          int index = children.size() > dropIndex 
              ? dropIndex : dropIndex - 1;
          Rectangle2D b = children.get(index).getBounds();
          double offY = children.size() > dropIndex ? 0.0 : b.getHeight();
          pX = b.getX();
          pY = b.getY() + offY;
          pW = b.getWidth();
        }
        else if (dropTargetItem instanceof NodeItem) {
          NodeItem ni = (NodeItem) dropTargetItem;
          List<NodeItem> children = ni.getRows();
          // An empty item is filled inside its insets, but the preview never gets shorter than pH;
          // e.g. height 40 with top and bottom insets 5 gives 30, which beats the default 10.
          if (children.isEmpty()) {
            Rectangle2D b = ni.getBounds();
            Insets insets2 = ni.getInsets();
            if (insets2 != null) {
              double h = b.getHeight() - insets2.top - insets2.bottom;
              pX = b.getX() + insets2.left;
              pY = b.getY() + insets2.top;
              pW = b.getWidth() - insets2.left - insets2.right;
              if (h > pH) {
                pH = h;
              }
            }
            else {
              pX = b.getX();
              pY = b.getY();
              pW = b.getWidth();
              if (b.getHeight() > pH) {
                pH = b.getHeight();
              }
            }
          }
          else {
            // Same alignment rule as for the top-level container.
            boolean after = children.size() > dropIndex;
            int index = after ? dropIndex : dropIndex - 1;
            Rectangle2D b = children.get(index).getBounds();
            double offY = after ? 0.0 : b.getHeight();
            pX = b.getX();
            pY = b.getY() + offY;
            pW = b.getWidth();
          }
        }
      }
      else {
        // The preview falls back to the pointer position and default size.
        this.targetNode = null;
      }
    }
    
    previewHolder.setShape(createPreview(
        new Rectangle2D.Double(pX, pY, pW, pH), pInsets));
    view.updateView();
  }
  
  
  // the node that was hit, or the target node of a hit edge
  private Node2 findNodeAt(HitResult hit)
  {
    // Stays null when neither a node nor an edge was hit.
    Node2 node = null;
    if (hit.isNodeHit()) {
      node = hit.getNode();
    }
    else if (hit.isEdgeHit()) {
      node = hit.getEdge().target();
    }
    return node;
  }

  
  @Override
  public void dropActionChanged(DropTargetDragEvent event)
  {
  }
  
  
  @Override
  public void dragExit(DropTargetEvent event)
  {
    resetDrag();
  }

  
  @Override
  public void drop(DropTargetDropEvent event)
  {
    // Only drags that passed dragEnter have a preview shape; resetDrag below runs in every case,
    // so the preview is always removed.
    if (previewHolder.getShape() != null) {
      Point loc = event.getLocation();
      double xPos = view.toModelX(loc.x);
      double yPos = view.toModelY(loc.y);
      HitResult hit = LayoutHelper.hitTest(view, xPos, yPos);
      Node2 node = findNodeAt(hit);
      
      if (node != null) {
        Graph g = view.getGraph();
        Anchor2 item = findItem(g, node);
        if (item instanceof GroupNode) {
          targetNode = (GroupNode) item;
          // The target is computed again from the drop location, not taken from the last dragOver.
          updateDropTarget(targetNode, xPos, yPos);
          
          if (dropTargetItem != null) {
            // endUpdate runs in finally, so each beginUpdate is matched even when placing throws.
            g.beginUpdate();
            try {
              // The hit node is backed up before the layout changes.
              g.backupNodes(new EdgeLabelData(node).nodes());
              
              // The anchor is looked up again after the backup; if it no longer is targetNode, the
              // chosen target item is mapped into that GroupNode before placing.
              Anchor2 item2 = findItem(g, node);
              if (item2 == targetNode) {
                placeItem(dropTargetItem);
              }
              else if (item2 instanceof GroupNode) {
                LayoutItem targetItem = LayoutHelper.findLayoutItem(
                    dropTargetItem, (GroupNode) item2);
                placeItem(targetItem);
              }
            }
            finally {
              g.endUpdate();
            }
          }
        }
      }
    }
    
    resetDrag();
  }
  
  
  /**
   * Inserts a new NodeItem at dropIndex in target. Unless autoSize, it also gets this handler's
   * minimum height, insets with the same values, and a height.
   */
  private void placeItem(LayoutItem target)
  {
    // determine the height of the target item
    double childHeight = target instanceof NodeItem 
        ? ((NodeItem) target).getHeight() : -1;
    
    // create a new NodeItem at the target position
    NodeItem item = layout.createItem(target, dropIndex);
    
    if (! autoSize) {
      // set the minimum height of the layout item
      item.setMinimumHeight(getMinHeight());
      Insets insets = getInsets();
      if (insets != null) {
        item.setInsets(new Insets(
            insets.top, insets.left, insets.bottom, insets.right));
      }
      
      // set the new size for the LayoutItem
      if (target.getChildCount() == 1) {
        Insets insets2 = target instanceof NodeItem ? ((NodeItem) target).getInsets() : null;
        double insY = insets2 != null ? insets2.top + insets2.bottom : 0.0;
        
        // Example: childHeight 50, insets 5 and 5, height 10: 20 is below 50, so h is 40; with
        // height 45, 55 reaches 50 and h stays 45.
        double h = height + insY >= childHeight ? height : childHeight - insY;
        layout.adjustItem(item, h, false);
      }
      else {
        layout.adjustItem(item, height, false);
      }
    }
  }

  
  private void resetDrag()
  {
    if (previewHolder.getShape() != null) {
      previewHolder.setShape(null);
      view.removeOverlay(previewHolder);
      view.updateView();
    }
    this.targetNode = null;
    this.dropTargetItem = null;
    this.dropIndex = 0;
  }
  
  
  private void updateDropTarget(GroupNode target, double x, double y)
  {
    ItemContainer container = target.getTableInfo();
    NodeItem item = container.findItemAt(x, y);
    
    if (item != null) {
      int level = 1;
      LayoutItem parent = item.getParent();
      
      // find the nesting level of the drop target
      while (parent instanceof NodeItem) {
        ++level;
        parent = ((NodeItem) parent).getParent();
      }
      // Items nested deeper than maxDepth are replaced by their ancestor at maxDepth; e.g. level 4
      // with maxDepth 2 climbs two parents and then counts as level 2.
      if (level > maxDepth) {
        for (int i = level - maxDepth; i > 0; --i) {
          item = (NodeItem) item.getParent();
        }
        level = maxDepth;
      }
      
      Rectangle2D b = item.getBounds();
      Insets insets2 = item.getInsets();
      
      // At maximum depth, or left of the item's inner left edge, the drop goes beside the item in
      // its parent: before it when y is in the upper half, after it in the lower half. Otherwise
      // it goes inside the item: first when above its inner top edge, else last.
      if (level == maxDepth 
          || (insets2 != null && x < (b.getX() + insets2.left))) {
        this.dropTargetItem = item.getParent();
        if (y < (b.getY() + b.getHeight() / 2.0)) {
          this.dropIndex = item.getIndex();
        }
        else {
          this.dropIndex = item.getIndex() + 1;
        }
      }
      else {
        this.dropTargetItem = item;
        if (insets2 != null && y < (b.getY() + insets2.top)) {
          this.dropIndex = 0;
        }
        else {
          this.dropIndex = item.getChildCount();
        }
      }
    }
    else {
      // With no item under the pointer, the drop goes into the top-level container, skipping every
      // child whose midpoint lies above y, counted from below the header. Example: header ends at
      // 20, children 30 and 30 high, y 50: first midpoint 35 is passed, second midpoint 65 is not,
      // so dropIndex is 1.
      ItemContainer children = target.getTableInfo();
      this.dropTargetItem = children;
      this.dropIndex = 0;
      
      double top = target.getY() + target.getHeaderHeight();
      for (NodeItem child : (List<NodeItem>) children.getRows()) {
        if (y < top + child.getHeight() / 2.0) {
          break;
        }
        
        ++this.dropIndex;
        top += child.getHeight();
      }
    }
  }
  
  
  /**
   * Gets the height assigned to newly created layout items to which objects are
   * dropped.
   * @return the height allocated for a newly created layout item
   */
  public double getHeight()
  {
    return height;
  }
  
  
  /**
   * Sets the height to be assigned to newly created layout items to which 
   * objects are dropped.
   * @param height the height to be allocated for a newly created layout item
   */
  public void setHeight(double height)
  {
    // Clamped to at least minHeight.
    this.height = Math.max(height, getMinHeight());
  }
  
  
  /**
   * Gets the minimum height to be assigned to newly created layout items to 
   * which objects are dropped.
   * @return the minimum height allocated for a newly created layout item
   */
  public double getMinHeight()
  {
    return minHeight;
  }
  
  
  /**
   * Sets the minimum height to be assigned to newly created layout items to
   * which objects are dropped.
   * @param minHeight the minimum height to be allocated for a newly created 
   *   layout item
   */
  public void setMinHeight(double minHeight)
  {
    // Raising minHeight above height raises height too; lowering it leaves height as it is.
    this.minHeight = minHeight;
    if (minHeight > getHeight()) {
      setHeight(minHeight);
    }
  }
  
  
  /**
   * Gets the insets assigned to newly created NodeItems which the drop handler
   * adds to a GroupNode.
   * @return the padding allocated for a newly created NodeItem
   */
  public Insets getInsets()
  {
    return insets;
  }
  
  
  /**
   * Sets the insets to be assigned to newly created NodeItems which the drop
   * manger adds to a GroupNode.
   * @param insets the padding to be allocated for a newly created NodeItem
   */
  public void setInsets(Insets insets)
  {
    this.insets = insets;
  }
  
  
  /**
   * Gets the maximum nesting level to be checked on selecting a node as drop 
   * target. For example, if the property is set to 1 and a NodeItem has another
   * node's child as parent, that child will be interpreted as drop target. 
   * @return the maximum nesting level to be checked
   */
  public int getMaxDepth()
  {
    return maxDepth;
  }
  
  
  /**
   * Sets the maximum nesting level to be checked on selecting a node as drop 
   * target.
   * @param maxDepth the maximum nesting level to be checked
   */
  public void setMaxDepth(int maxDepth)
  {
    // Values below 1 are ignored and the previous depth is kept.
    if (maxDepth > 0) {
      this.maxDepth = maxDepth;
    }
  }
  
  
  /**
   * Determines whether the preview size and the settings of newly created 
   * items are taken from the target node instead of this handler's settings.
   * @return <code>true</code> if the size is taken from the target node
   */
  public boolean isAutoSize()
  {
    return autoSize;
  }
  
  
  /**
   * Specifies whether the preview size and the settings of newly created 
   * items are taken from the target node instead of this handler's settings.
   * @param autoSize <code>true</code> if the size is taken from the target node
   */
  public void setAutoSize(boolean autoSize)
  {
    this.autoSize = autoSize;
  }
  
  
  /**
   * Gets the default width to be assigned to newly created NodeItems which the 
   * drop handler adds to a GroupNode.
   * @return the default width allocated for a newly created NodeItem
   */
  public double getWidth()
  {
    return width;
  }

  
  /**
   * Sets the default width to be assigned to newly created NodeItems which the
   * drop manger adds to a GroupNode.
   * @param width the default width to be allocated for a newly created NodeItem
   */
  public void setWidth(double width)
  {
    this.width = width;
  }
  
  
  private static Anchor2 findItem(Graph g, Node2 n)
  {
    return LayoutHelper.findAnchor(g, n);
  }
}
