package app.graphml.creation;

import app.graph.Settings;
import app.draw.Connector;
import app.draw.Graph;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Log;
import org.w3c.dom.Node;

/**
 * Fallback serializer for EdgeRealizers of unknown type.
 */
public final class FallbackEdgeRealizerSerializer
	extends EdgeRealizerSerializer {

	/**
	 * The private constructor below makes this the only instance.
	 */
	private static final FallbackEdgeRealizerSerializer INSTANCE =
		new FallbackEdgeRealizerSerializer();

	private FallbackEdgeRealizerSerializer() {
	}

	/**
	 * @return the only instance of <code>FallbackEdgeRealizerSerializer</code>.
	 */
	public static FallbackEdgeRealizerSerializer getInstance() {
		return INSTANCE;
	}

	public String getEdgeTypeName() {
		return "FallbackEdgeRealizer";
	}

	public String getNamespaceUri() {
		return "http://www.yworks.com/xml/graphml";
	}

	public Class getRealizerClass() {
		// This serializer has no realizer class of its own, so callers must accept null.
		return null;
	}

	/**
	 * Parses the contents of an <code>EdgeRealizer</code> which might be unknown.
	 *
	 * @param realizer the instance where to set the properties
	 * @param element the element to parse
	 * @param context the context for the current deserialization process
	 *
	 * @throws DeserializationException if the process fails
	 */
	public void parseRealizer(Connector realizer, Node element,
							  DeserializationContext context)
		throws DeserializationException {
		Log.info("Using FallbackEdgeRealizerSerializer for unknown element " +
				 element.getNamespaceURI() + ":" + element.getLocalName());
		super.parseRealizer(realizer, element, context);
	}

	public void writeRealizer(Connector realizer, XmlWriter out,
							  GraphModel context) throws SerializationException {
		// The base output is written first, and the XML comment naming the runtime class follows
		// it.
		super.writeRealizer(realizer, out, context);

		out.writeComment(
			"FallbackEdgeRealizerSerializer for unknown EdgeRealizer " +
			realizer.getClass());
		Log.info("Using FallbackEdgeRealizerSerializer for unknown EdgeRealizer " +
				 realizer.getClass());
	}

	public boolean ignoresUnknownRealizers(Connector edgeRealizer,
										   GraphModel model) {
		// The boolean model property under this key decides whether unknown realizers are skipped.
		return ColorCodec.isEnabled(model,
									   "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
	}

	public Connector createRealizer(Node node, DeserializationContext dc) throws
		DeserializationException {
		Settings g = dc.getGraph();
		try {
			// For a Graph, a new instance of its default connector is used. Other graph types go
			// to the base class.
			if (g instanceof Graph) {
				return ((Graph) g).getDefaultConnector().getInstance();
			}
			return super.createRealizer(node, dc);
		} catch (DeserializationException e) {
			throw(e);
		}
	}
}
