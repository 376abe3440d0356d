package app.layout.force;

/**
 * Callback taking a LayoutConstants configuration in its one method.
 */
public interface Visitor {

  void visit(LayoutConstants config);

}
