package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.NodeHandler;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Graph-scope key handler. The library writes no graph-scope diagram data, so it accepts no key.
 */
public class GraphScopeInputHandler implements NodeHandler {
	public GraphScopeInputHandler() {
	}

	public boolean acceptAttributes(NamedNodeMap keyAttributes) {
		return false;
	}

	public Mapper getMapper() {
		return Mapper.DEFAULT;
	}

	public void deserialize(DeserializationContext context, Node data) {
	}

	public void handle(DeserializationContext context) {
	}
}
