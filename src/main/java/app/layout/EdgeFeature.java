package app.layout;

/**
 * A constraint record kept in the per-id constraint lists.
 */
class EdgeFeature {
}
