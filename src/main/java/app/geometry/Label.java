package app.geometry;

import app.layout.NodeLabel;

/**
 * A label of an edge: its box (owner), the model that places it and the model parameter.
 */
public class Label {
   private final NodeLabel.Owner owner;
   private final LabelModel model;
   private final Object index;

   public Label(NodeLabel.Owner owner, LabelModel model, Object index) {
      this.owner = owner;
      this.model = model;
      this.index = index;
   }

   public NodeLabel.Owner getOwner() {
      return this.owner;
   }

   public LabelModel getLayout() {
      return this.model;
   }

   public Object getIndex() {
      return this.index;
   }
}
