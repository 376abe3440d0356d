/*
 * Answers each key query of the writer with nothing: every node gets a new, empty key list, and
 * every edge gets null both for its key info and for its default key info.
 */
package app.graphml.creation;

import app.graph.Edge;
import app.graph.Node2;
import app.graphml.KeyInfo;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.Locator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Locator of the diagram writer: diagram graphs declare no per-element keys.
 */
public class GraphWriteSupport implements Locator {
	public GraphWriteSupport() {
	}

	public Collection findKeys(Node2 node, GraphModel context) {
		return new ArrayList();
	}

	public KeyInfo findKeyInfo(Edge edge, GraphModel context) {
		return null;
	}

	public KeyInfo findDefaultKeyInfo(Edge edge, GraphModel context) {
		return null;
	}
}
