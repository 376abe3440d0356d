package app.layout;

/**
 * An entry of the sequence layout access.
 */
class LayerEntry {
}
