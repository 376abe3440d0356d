package app.layout.router;

import app.geometry.Bounds;

/**
 * An obstacle: a box and the item it stands for (a graph node or a stage record).
 */
public class Link {
   private final Bounds bounds;
   private final Object item;

   public Link(Bounds bounds, Object item) {
      this.bounds = bounds;
      this.item = item;
   }

   public Bounds getBounds() {
      return this.bounds;
   }

   public Object getItem() {
      return this.item;
   }
}
