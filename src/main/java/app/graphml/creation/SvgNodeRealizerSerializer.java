package app.graphml.creation;

/**
 * SVGNode elements: no SVG realizer exists in this library, so the serializer writes none and
 * reads the element's common node content into the graph's default realizer.
 */
public class SvgNodeRealizerSerializer extends Flags {
	public SvgNodeRealizerSerializer() {
	}

	public String getNodeTypeName() {
		return "SVGNode";
	}

	public Class getRealizerClass() {
		return null;
	}

}
