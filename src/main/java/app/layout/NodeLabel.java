package app.layout;

import app.geometry.Bounds;
import app.geometry.Orientation;
import app.geometry.Point2;

/**
 * A label of a node: its box (owner), the model that places it and the model parameter.
 */
public class NodeLabel {
   private final NodeLabel.Owner owner;
   private final NodeLabel.Model model;
   private final Object index;

   public NodeLabel(NodeLabel.Owner owner, NodeLabel.Model model, Object index) {
      this.owner = owner;
      this.model = model;
      this.index = index;
   }

   public NodeLabel.Owner getOwner() {
      return this.owner;
   }

   public NodeLabel.Model getLayout() {
      return this.model;
   }

   public Object getIndex() {
      return this.index;
   }

   public static class Owner {
      private final Orientation orientation;

      public Owner(Orientation orientation) {
         this.orientation = orientation;
      }

      public Orientation getOrientation() {
         return this.orientation;
      }
   }

   /**
    * Places a label with its upper-left corner at an offset (an app.geom.Point2 parameter) from the
    * upper-left corner of its node.
    */
   public static class Model {
      public NodeLabel.Placement layout(Orientation orientation, Point2 nodeBox, Object param) {
         app.geom.Point2 offset = (app.geom.Point2)param;
         return new Placement(new Bounds(nodeBox.getX() + offset.getX(), nodeBox.getY() + offset.getY(), orientation.getWidth(), orientation.getHeight()));
      }
   }

   public static class Placement {
      private final Bounds bounds;

      public Placement(Bounds bounds) {
         this.bounds = bounds;
      }

      public Bounds getBounds() {
         return this.bounds;
      }
   }
}
