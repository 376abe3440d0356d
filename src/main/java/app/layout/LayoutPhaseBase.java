package app.layout;

import app.geometry.Environment;

/**
 * A phase of the layered layout.
 */
interface LayoutPhaseBase {
  void layout(Environment env, LayeredGraph g, Link link, ObstacleChecker items);
}
