package app.graphml.deserial;

import org.w3c.dom.Node;

/**
 * Service for creating objects from dom nodes
 *
 */
public interface NodeHandler {

  /**
   * The handler is used in two steps: deserialize creates the objects for a node, then handle runs
   * after that node has been handled.
   */
  public Mapper getMapper();

  /**
   * Creates the objects that are represented by the current node. This method
   * can have side-effects.
   *
   * @param ctx
   * @param current
   * @throws DeserializationException
   */
  public void deserialize(DeserializationContext ctx, Node current)
      throws DeserializationException;

  /**
   * Called after the current node has already been handled.
   *
   * @param ctx
   * @throws DeserializationException
   */
  public void handle(DeserializationContext ctx) throws DeserializationException;

}
