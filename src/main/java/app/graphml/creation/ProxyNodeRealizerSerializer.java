package app.graphml.creation;

/**
 * ProxyAutoBoundsNode elements: no proxy realizer exists in this library, so the serializer writes none and
 * reads the element's common node content into the graph's default realizer.
 */
public class ProxyNodeRealizerSerializer extends Flags {
	public ProxyNodeRealizerSerializer() {
	}

	public String getNodeTypeName() {
		return "ProxyAutoBoundsNode";
	}

	public Class getRealizerClass() {
		return null;
	}

}
