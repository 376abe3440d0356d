package app.geometry;

import app.layout.NodeLabel;

/**
 * A label of an edge or a node: its box (owner), the model that places it, the model parameter
 * and the position it was placed at (upper-left corner, absolute).
 */
public class Label {
   private final NodeLabel.Owner owner;
   private final LabelModel model;
   private final Object index;
   private double width;
   private double height;
   private double offsetX;
   private double offsetY;

   public Label(NodeLabel.Owner owner, LabelModel model, Object index) {
      this.owner = owner;
      this.model = model;
      this.index = index;
      this.width = owner.getOrientation().getWidth();
      this.height = owner.getOrientation().getHeight();
   }

   /** A label of the given size. */
   public Label(LabelModel model, double width, double height) {
      this(new NodeLabel.Owner(new Orientation(width, height)), model, null);
   }

   public NodeLabel.Owner getOwner() {
      return this.owner;
   }

   public LabelModel getModel() {
      return this.model;
   }

   public LabelModel getLayout() {
      return getModel();
   }

   public Object getIndex() {
      return this.index;
   }

   public double getWidth() {
      return this.width;
   }

   public double getHeight() {
      return this.height;
   }

   void setSize(double width, double height) {
      this.width = width;
      this.height = height;
   }

   public void setOffset(double x, double y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public double getOffsetX() {
      return this.offsetX;
   }

   public double getOffsetY() {
      return this.offsetY;
   }
}
