package app.layout.router;

/**
 * Keys of the data the stages attach to cells.
 */
class Keys {
   static final Object EDGES = "Keys.EDGES";
   static final Object COSTS = "Keys.COSTS";
   static final Object NODES = "Keys.NODES";
   static final Object NODE_LABELS = "Keys.NODE_LABELS";
   static final Object NODE_COSTS = "Keys.NODE_COSTS";
}
