package app.graphml;

/**
 * A GraphML key definition.
 */
public class KeyInfo {
}
