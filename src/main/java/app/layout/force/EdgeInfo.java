package app.layout.force;

/**
 * Layout information of one edge.
 */
public interface EdgeInfo {

  /**
   * The preferred length of the edge.
   */
  double getLength();

}
