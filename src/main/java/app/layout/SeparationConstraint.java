package app.layout;

/**
 * A rule for the distance of neighbouring nodes in a layer.
 */
interface SeparationConstraint {
}
