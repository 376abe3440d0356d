package app.layout;

import app.geometry.Environment;

/**
 * A stage of the layered layout; stages may wrap each other.
 */
interface LayoutStage {
  void apply(Environment env, LayeredGraph g, Link link, ObstacleChecker items);
}
