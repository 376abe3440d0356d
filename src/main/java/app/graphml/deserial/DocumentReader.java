package app.graphml.deserial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.graph.Edge;
import app.graph.Node2;
import app.graph.Settings;
import app.graphml.KeyScope;
import app.graphml.NodeData;
import app.io.PathEntry;

/**
 * Walks a GraphML document and builds the graph through the node creator: the keys first, then
 * the nodes of every nesting level in document order, then the edges, each element with its
 * data. Parse events go to the deserializer's visitors: onDocument/onEndDocument for the root,
 * onDefault per key, onStartElement/onEndElement per graph, onText/onAttribute at the start/end
 * of a node, onEntity/onNamespace around a port, onComment/onCData at the start/end of an edge.
 * A value that a handler rejects (IllegalArgumentException) ends the read in a DeserializationException.
 */
public class DocumentReader {
	static final String CURRENT_SCOPE = "y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE";
	static final String GRAPHML_CORE_NAMESPACE = "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE";

	private final Deserializer deserializer;
	private final NodeCreator creator;
	private final DefaultEventDispatcher events;
	private String namespace;
	/** key id to its handlers, in the order of the key elements */
	private final Map keyHandlers = new HashMap();
	/** KeyScope to the handlers that apply to elements of that kind */
	private final Map scopeHandlers = new HashMap();
	private final Map nodes = new HashMap();
	private final Map ports = new HashMap();
	/** edge elements with the context of their graph */
	private final List edges = new ArrayList();
	private final LinkedList graphs = new LinkedList();

	public DocumentReader( Deserializer deserializer, NodeCreator creator ) {
		this.deserializer = deserializer;
		this.creator = creator;
		this.events = (DefaultEventDispatcher)deserializer.getEventDispatcher();
	}

	public void read( DeserializationContext context, Document document, Settings graph ) throws DeserializationException {
		Element root = document.getDocumentElement();
		namespace = root.getNamespaceURI();
		ContextWrapper rootContext = new ContextWrapper(context);
		rootContext.put(GRAPHML_CORE_NAMESPACE, namespace);
		rootContext.put(CURRENT_SCOPE, KeyScope.GRAPHML);
		events.fireDocument(new ElementEvent(this, rootContext, root));

		for( Iterator it = children(root, "key").iterator(); it.hasNext(); ) {
			readKey(rootContext, (Element)it.next());
		}
		readData(rootContext, root, KeyScope.GRAPHML);
		for( Iterator it = children(root, "graph").iterator(); it.hasNext(); ) {
			readGraph(rootContext, (Element)it.next());
		}
		for( Iterator it = edges.iterator(); it.hasNext(); ) {
			Object[] entry = (Object[])it.next();
			readEdge((ContextWrapper)entry[0], (Element)entry[1]);
		}
		while( !graphs.isEmpty() ) {
			Object[] entry = (Object[])graphs.removeLast();
			events.fireEndElement(new ElementEvent(this, (DeserializationContext)entry[0], (Element)entry[1]));
		}
		events.fireEndDocument(new ElementEvent(this, rootContext, root));
	}

	private void readKey( ContextWrapper context, Element key ) throws DeserializationException {
		String id = required(key, "id");
		Collection handlers = deserializer.deserializeCollection(context, key);
		keyHandlers.put(id, handlers);
		for( Iterator it = handlers.iterator(); it.hasNext(); ) {
			NodeHandler handler = (NodeHandler)it.next();
			if( handler instanceof ScopedValueHandler ) {
				((ScopedValueHandler)handler).handleDefault(context, key);
			}
			for( Iterator scopes = KeyScope.getAll().iterator(); scopes.hasNext(); ) {
				KeyScope scope = (KeyScope)scopes.next();
				if( handler.getMapper() == Mapper.ALL || PathEntry.matchesScope(key, scope) ) {
					handlersOf(scope).add(handler);
				}
			}
		}
		events.fireDefault(new ElementEvent(this, context, key));
	}

	private void readGraph( DeserializationContext parent, Element element ) throws DeserializationException {
		ContextWrapper context = new ContextWrapper(parent, parent.getGraph());
		context.put(CURRENT_SCOPE, KeyScope.GRAPH);
		graphs.add(new Object[] {context, element});
		events.fireStartElement(new ElementEvent(this, context, element));
		readData(context, element, KeyScope.GRAPH);
		for( Iterator it = children(element, "node").iterator(); it.hasNext(); ) {
			readNode(context, (Element)it.next());
		}
		for( Iterator it = children(element, "edge").iterator(); it.hasNext(); ) {
			edges.add(new Object[] {context, it.next()});
		}
	}

	private void readNode( ContextWrapper graphContext, Element element ) throws DeserializationException {
		String id = required(element, "id");
		BooleanPropertyMap properties = new BooleanPropertyMap();
		properties.put(CreationPropertyKeys.NODE_ID, id);
		ContextWrapper context = creationContext(graphContext, properties, KeyScope.NODE);
		events.fireText(new ElementEvent(this, context, element));
		Node2 node = creator.createNode(context);
		nodes.put(id, node);
		ContextWrapper nodeContext = new ContextWrapper(context, node);

		Collection nodePorts = new ArrayList();
		for( Iterator it = children(element, "port").iterator(); it.hasNext(); ) {
			Element portElement = (Element)it.next();
			String name = required(portElement, "name");
			NodeData port = creator.createPort(nodeContext, node);
			ContextWrapper portContext = new ContextWrapper(nodeContext, port);
			portContext.put(CURRENT_SCOPE, KeyScope.PORT);
			events.fireEntity(new ElementEvent(this, portContext, portElement));
			readData(portContext, portElement, KeyScope.PORT);
			ports.put(id + "\u0000" + name, port);
			nodePorts.add(port);
			events.fireNamespace(new ElementEvent(this, portContext, portElement));
		}
		properties.put(CreationPropertyKeys.NODE_PORTS, nodePorts);
		readData(nodeContext, element, KeyScope.NODE);

		for( Iterator it = children(element, "graph").iterator(); it.hasNext(); ) {
			readGraph(nodeContext, (Element)it.next());
		}
		events.fireAttribute(new ElementEvent(this, nodeContext, element));
	}

	private void readEdge( ContextWrapper graphContext, Element element ) throws DeserializationException {
		Node2 source = node(required(element, "source"));
		Node2 target = node(required(element, "target"));
		NodeData sourcePort = port(element, "source", "sourceport");
		NodeData targetPort = port(element, "target", "targetport");
		String directed = element.getAttribute("directed");
		if( directed.length() == 0 ) {
			Element graph = (Element)element.getParentNode();
			directed = String.valueOf(!"undirected".equals(graph.getAttribute("edgedefault")));
		}

		BooleanPropertyMap properties = new BooleanPropertyMap();
		properties.put(CreationPropertyKeys.SOURCE_PORT, sourcePort);
		properties.put(CreationPropertyKeys.TARGET_PORT, targetPort);
		properties.put(CreationPropertyKeys.EDGE_DIRECTEDNESS,
			"false".equals(directed) ? EdgeDirectedness.UNDIRECTED : EdgeDirectedness.DIRECTED);
		ContextWrapper context = creationContext(graphContext, properties, KeyScope.EDGE);
		events.fireComment(new ElementEvent(this, context, element));
		Edge edge = creator.createEdge(context, source, sourcePort, target, targetPort);
		ContextWrapper edgeContext = new ContextWrapper(context, edge);
		readData(edgeContext, element, KeyScope.EDGE);
		events.fireCData(new ElementEvent(this, edgeContext, element));
	}

	/**
	 * A context for creating one element: the scope and a fresh creation-property map, published
	 * both as a service and as a lookup value.
	 */
	private ContextWrapper creationContext( ContextWrapper graphContext, BooleanPropertyMap properties, KeyScope scope ) {
		ContextWrapper context = new ContextWrapper(graphContext);
		context.put(CURRENT_SCOPE, scope);
		context.register(BooleanPropertyMap.class, properties);
		context.put(BooleanPropertyMap.class, properties);
		return context;
	}

	/**
	 * Runs the data elements of the element through the handlers of their key that apply to the
	 * scope, then lets every other applicable handler apply its default.
	 */
	private void readData( DeserializationContext context, Element element, KeyScope scope ) throws DeserializationException {
		Collection applicable = handlersOf(scope);
		Collection done = new ArrayList();
		for( Iterator it = children(element, "data").iterator(); it.hasNext(); ) {
			Element data = (Element)it.next();
			Collection handlers = (Collection)keyHandlers.get(required(data, "key"));
			if( handlers == null ) {
				continue;
			}
			for( Iterator hs = handlers.iterator(); hs.hasNext(); ) {
				NodeHandler handler = (NodeHandler)hs.next();
				if( applicable.contains(handler) ) {
					try {
						handler.deserialize(context, data);
					} catch( IllegalArgumentException e ) {
						// a handler that parses a bad number or misses a value it needs
						throw new DeserializationException("Bad data for key " + data.getAttribute("key") + ": " + e.getMessage(), e);
					}
					done.add(handler);
				}
			}
		}
		for( Iterator it = applicable.iterator(); it.hasNext(); ) {
			NodeHandler handler = (NodeHandler)it.next();
			if( !done.contains(handler) ) {
				handler.handle(context);
			}
		}
	}

	private Collection handlersOf( KeyScope scope ) {
		Collection handlers = (Collection)scopeHandlers.get(scope);
		if( handlers == null ) {
			scopeHandlers.put(scope, handlers = new ArrayList());
		}
		return handlers;
	}

	private Node2 node( String id ) throws DeserializationException {
		Node2 node = (Node2)nodes.get(id);
		if( node == null ) {
			throw new DeserializationException("Unknown node id " + id);
		}
		return node;
	}

	private NodeData port( Element edge, String nodeAttribute, String portAttribute ) throws DeserializationException {
		String name = edge.getAttribute(portAttribute);
		if( name.length() == 0 ) {
			return null;
		}
		String key = edge.getAttribute(nodeAttribute) + "\u0000" + name;
		if( !ports.containsKey(key) ) {
			throw new DeserializationException("Unknown port " + name + " of node " + edge.getAttribute(nodeAttribute));
		}
		return (NodeData)ports.get(key);
	}

	private Collection children( Element element, String name ) {
		return XmlNodes.findChildren(element, name, namespace);
	}

	private static String required( Element element, String name ) throws DeserializationException {
		if( !element.hasAttribute(name) ) {
			throw new DeserializationException("Missing attribute " + name + " in element " + element.getLocalName());
		}
		return element.getAttribute(name);
	}
}
