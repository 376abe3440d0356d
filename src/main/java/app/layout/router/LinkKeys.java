package app.layout.router;

/**
 * Graph nodes linked to a cell: the nodes whose margin covers it (same key as Keys.NODES).
 */
class LinkKeys {
   static final Object INCOMING = Keys.NODES;
   static final Object OUTGOING = Keys.NODES;
}
