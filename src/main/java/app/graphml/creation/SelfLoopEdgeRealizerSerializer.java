package app.graphml.creation;

/**
 * SelfLoopEdge elements: no self-loop realizer class exists in this library, so the serializer
 * writes none and reads the element's common edge content into the graph's default realizer.
 */
public class SelfLoopEdgeRealizerSerializer extends EdgeRealizerSerializer {
	public SelfLoopEdgeRealizerSerializer() {
	}

	public String getEdgeTypeName() {
		return "SelfLoopEdge";
	}

	public Class getRealizerClass() {
		return null;
	}
}
