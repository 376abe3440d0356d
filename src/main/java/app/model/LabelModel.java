package app.model;

/**
 * Placement model of a node label: marks the objects a node label is placed with.
 */
public interface LabelModel {
}
