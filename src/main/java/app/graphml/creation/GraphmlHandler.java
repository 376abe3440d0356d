/*
 * Configures GraphML reading and writing for drawable graphs by extending PathEntry's configure
 * hooks. It registers input and output key handlers, value serializers and deserializers, lookup
 * services keyed by Class objects, and event listeners on a given writer or reader. Node and edge
 * realizer serializers sit in two lists, newest first, and write listeners pass each Anchor2 or
 * Connector to the first entry that accepts it. Shared resources go through nested types:
 * ResourceManager numbers values while writing and ResourcesOutputHandler emits them, while
 * ResourcesInputHandler collects Resource elements into ResourceRegistry, which decodes each one
 * on first request. Class objects used as lookup keys are resolved once by name and cached in
 * static fields shared by every instance.
 */
package app.graphml.creation;

import b.e.ClassNameMapping;
import b.e.b.Base64Codec;
import app.io.PathEntry;
import app.graphml.KeyScope;
import b.e.b.ClassNameResolver;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.Deserializer;
import app.graphml.deserial.NodeCreator;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.deserial.NodeHandler;
import app.graphml.deserial.ElementListener;
import app.graphml.deserial.CollectionEvent;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.DeserializationContext;
import app.graphml.serialize.ReadEvent;
import app.graphml.deserial.NoOpVisitor;
import app.graphml.deserial.XmlNodes;
import app.graphml.deserial.BooleanPropertyMap;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.OutputHandler;
import app.graphml.serialize.WriteListener;
import app.graphml.serialize.OutputKeyType;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.WriteEvent;
import app.graphml.serialize.SerializationAdapter;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.XmlWriter;
import app.graphml.serialize.TypeMapper;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.Settings;
import app.util.Log;
import app.draw.ArrowType;
import app.draw.Graph;
import app.draw.EdgeLabel;
import app.draw.Connector;
import app.draw.CustomConfiguration;
import app.draw.GenericNodeRealizer;
import app.draw.LabelBase;
import app.draw.LineStyle;
import app.draw.NodeLabel;
import app.draw.Port;
import app.draw.Anchor2;
import b.view.ShapeStyle;
import app.draw.grouping.LabelLayouter;
import b.view.support.ViewProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GraphmlHandler extends PathEntry{

	/**
	 * Holds Flags instances for node realizers. addRealizerSerializer inserts at index 0, so the
	 * serializer added last is offered a node first by the dispatch listener in
	 * registerSerializers.
	 */
	List nodeRealizerSerializers = new LinkedList();
	/**
	 * Holds EdgeRealizerSerializer instances, also newest first; the edge dispatch listener in
	 * registerSerializers walks this list.
	 */
	List edgeRealizerSerializers = new LinkedList();

	// cached class objects, resolved by name on first use
	static Class typeMapperClass, handlerRegistryClass, nameMapperClass, serializerClass, objectClass, registryClass, 
	nodeConfigurationHandlerClass, edgeConfigurationHandlerClass, portConfigurationHandlerClass, nodeLabelConfigurationHandlerClass, edgeLabelConfigurationHandlerClass,
	locatorClass, booleanPropertyMapClass;

	/**
	 * Runs the base registrations, then registers up to three lookup services keyed by Class: the
	 * type mapper only when createTypeMapper returns non-null, a new ResourceManager under
	 * HandlerRegistry, and a NameMapper under ClassNameResolver. A new ResourceManager is made on
	 * every call, so resource ids start again at 1 for each configured writer.
	 */
	protected void configureWriteLookup(Settings settings, GraphMLWriter writer) {
		super.configureWriteLookup(settings, writer);
		TypeMapper typeMapper = createTypeMapper(settings, writer);
		if (typeMapper != null) {
			Class cls;
			// The first call fills the shared static cache and later calls reuse it. loadClass
			// raises NoClassDefFoundError if the name cannot be resolved, so a misspelled name
			// fails on first use.
			if (typeMapperClass == null) {
				cls = typeMapperClass = loadClass("app.graphml.serialize.TypeMapper");
			} else {
				cls = typeMapperClass;
			}
			writer.registerType(cls, typeMapper);
		}
		Class handlerCls;
		if (handlerRegistryClass == null) {
			handlerCls = handlerRegistryClass = loadClass("app.graphml.creation.HandlerRegistry");
		} else {
			handlerCls = handlerRegistryClass;
		}
		// The resources output provider looks up this HandlerRegistry in the write context and
		// declares the resources key only when it is found.
		writer.registerType(handlerCls, new ResourceManager());
		Class nameCls;
		if (nameMapperClass == null) {
			nameCls = nameMapperClass = loadClass("b.e.b.ClassNameResolver");
		} else {
			nameCls = nameMapperClass;
		}
		writer.registerType(nameCls, new NameMapper());
	}

	/**
	 * Returns null unless the graph is a DiagramGraph with a hierarchy manager; configureWriteLookup
	 * then skips that registration.
	 */
	protected TypeMapper createTypeMapper(Settings settings, GraphMLWriter writer) {
		if (settings instanceof Graph) {
			LabelLayouter manager = LabelLayouter.getInstance(settings);
			if (manager != null) {
				// The adapter receives both the LabelLayouter found for the settings object and
				// the settings object itself.
				return new GraphAccessAdapter(manager, settings);
			}
		}
		return null;
	}

	/**
	 * The realizer lists filled here are read by the dispatch listeners from registerSerializers
	 * each time an item is written. A later addRealizerSerializer or removeRealizerSerializer call
	 * therefore still changes how realizers are written.
	 */
	public GraphmlHandler() {
		registerRealizerSerializers();
		registerSerializers();
		registerDeserializers();
	}

	/**
	 * The graph, node graphics, edge graphics and port providers are added only when the settings
	 * object is a Graph. The resources provider is added in every case.
	 */
	protected void configureInputHandlers(Settings settings, Deserializer reader) {
		super.configureInputHandlers(settings, reader);
		if (settings instanceof Graph) {
			reader.addInputHandlerProvider(createGraphInputHandlerProvider());
			reader.addInputHandlerProvider(createNodeGraphicsInputHandlerProvider());
			reader.addInputHandlerProvider(createEdgeGraphicsInputHandlerProvider());
			reader.addInputHandlerProvider(createPortInputHandlerProvider());
		}
		reader.addInputHandlerProvider(createResourcesInputHandlerProvider());
	}

	/**
	 * Builds three new port handlers for every key query and offers them in a fixed order. Each
	 * one is added only if the query is still unhandled and the handler matches the key
	 * definition.
	 */
	protected ElementListener createPortInputHandlerProvider() {
		return new ElementListener() {
			public void onElement(CollectionEvent query) {
				b.e.b.a.PortGraphicsHandler portGraphics = new b.e.b.a.PortGraphicsHandler();
				if (!query.isHandled() && portGraphics.matches(query.getKeyDefinition())) {
					query.addHandler(portGraphics);
				}
				PortGeometryHandler portGeometry = new PortGeometryHandler();
				if (!query.isHandled() && portGeometry.matches(query.getKeyDefinition())) {
					query.addHandler(portGeometry);
				}
				PortUserDataHandler portUserData = new PortUserDataHandler();
				if (!query.isHandled() && portUserData.matches(query.getKeyDefinition())) {
					query.addHandler(portUserData);
				}
			}
		};
	}

	/**
	 * The graph-scope handler needs two things: the key definition must match the GRAPH scope, and
	 * the handler must accept the key's attribute map. A key whose scope matches but whose
	 * attributes are rejected gets no handler from this provider.
	 */
	protected ElementListener createGraphInputHandlerProvider() {
		return new ElementListener() {
			public void onElement(CollectionEvent query) {
				Element keyDefinition = query.getKeyDefinition();
				GraphScopeInputHandler handler = new GraphScopeInputHandler();
				if (!query.isHandled() && PathEntry.matchesScope(keyDefinition, KeyScope.GRAPH)
						&& handler.acceptAttributes(keyDefinition.getAttributes())) {
					query.addHandler(handler);
				}
			}
		};
	}

	/**
	 * A new NodeGraphicsHandler is made for each query, and it is added only when the key
	 * definition matches it and no other handler has claimed the query.
	 */
	protected ElementListener createNodeGraphicsInputHandlerProvider() {
		return new ElementListener() {
			public void onElement(CollectionEvent query) {
				Element keyDefinition = query.getKeyDefinition();
				NodeGraphicsHandler handler = new NodeGraphicsHandler();
				if (!query.isHandled() && handler.matches(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	/**
	 * This is the edge counterpart of the node graphics provider, with the same check on whether
	 * the query is already handled.
	 */
	protected ElementListener createEdgeGraphicsInputHandlerProvider() {
		return new ElementListener() {
			public void onElement(CollectionEvent query) {
				Element keyDefinition = query.getKeyDefinition();
				EdgeGraphicsHandler handler = new EdgeGraphicsHandler();
				if (!query.isHandled() && handler.matches(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	/**
	 * Matching is left to ResourcesInputHandler.acceptKey, which looks for a key whose type
	 * attribute has the value "resources".
	 */
	protected ElementListener createResourcesInputHandlerProvider() {
		return new ElementListener() {
			public void onElement(CollectionEvent query) {
				Element keyDefinition = query.getKeyDefinition();
				ResourcesInputHandler handler = new ResourcesInputHandler();
				if (!query.isHandled() && handler.acceptKey(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	/**
	 * This mirrors configureInputHandlers. Node, edge and port output providers are added only for
	 * a Graph, and the resources provider is added every time.
	 */
	protected void configureOutputHandlers(Settings settings, GraphMLWriter writer) {
		super.configureOutputHandlers(settings, writer);
		if (settings instanceof Graph) {
			writer.addOutputHandlerProvider(createNodeGraphicsOutputHandlerProvider());
			writer.addOutputHandlerProvider(createEdgeGraphicsOutputHandlerProvider());
			writer.addOutputHandlerProvider(createPortOutputHandlerProvider());
		}
		writer.addOutputHandlerProvider(createResourcesOutputHandlerProvider());
	}

	protected WriteListener createResourcesOutputHandlerProvider() {
		return new WriteListener() {
			public void onWrite(WriteEvent query) {
				// The resources key is declared only when a resource manager is found in the write
				// context; configureWriteLookup registers one for every writer this handler
				// configures.
				if (query.getContext().lookup(GraphmlHandler.handlerRegistryClass == null
						? (GraphmlHandler.handlerRegistryClass = GraphmlHandler.loadClass("app.graphml.creation.HandlerRegistry"))
						: GraphmlHandler.handlerRegistryClass) != null) {
					query.addHandler(new ResourcesOutputHandler(), KeyScope.GRAPHML);
				}
			}
		};
	}

	/**
	 * Adds three port-scoped handlers on every query, with no matching test, so each written port
	 * gets graphics, geometry and user-data keys.
	 */
	protected WriteListener createPortOutputHandlerProvider() {
		return new WriteListener() {
			public void onWrite(WriteEvent query) {
				query.addHandler(new PortGraphicsWriter(), KeyScope.PORT);
				query.addHandler(new PortGeometryWriter(), KeyScope.PORT);
				query.addHandler(new PortUserDataWriter(), KeyScope.PORT);
			}
		};
	}

	/**
	 * Adds one edge-scoped graphics handler for every query.
	 */
	protected WriteListener createEdgeGraphicsOutputHandlerProvider() {
		return new WriteListener() {
			public void onWrite(WriteEvent query) {
				query.addHandler(new EdgeGraphicsOutputHandler(), KeyScope.EDGE);
			}
		};
	}

	/**
	 * Adds one node-scoped graphics handler for every query.
	 */
	protected WriteListener createNodeGraphicsOutputHandlerProvider() {
		return new WriteListener() {
			public void onWrite(WriteEvent query) {
				query.addHandler(new NodeGraphicsOutputHandler(), KeyScope.NODE);
			}
		};
	}

	/**
	 * Adds general-purpose value serializers after the base ones. configureDeserializers registers
	 * the same handler classes on the reader, so each of these types is handled in both directions
	 * by a matching class.
	 */
	protected void configureSerializers(Settings settings, GraphMLWriter writer) {
		super.configureSerializers(settings, writer);
		writer.addSerializer(new ReflectionHandler());
		writer.addSerializer(new ArrayHandlers.ObjectArrayHandler());
		writer.addSerializer(new ArrayHandlers.ListHandler());
		writer.addSerializer(new ValueHandlers.ColorHandler());
		writer.addSerializer(new ValueHandlers.FontHandler());
		writer.addSerializer(new ValueHandlers.PointHandler());
		writer.addSerializer(new ValueHandlers.InsetsHandler());
		writer.addSerializer(new ValueHandlers.RectangleHandler());
		writer.addSerializer(new ValueHandlers.DimensionHandler());
		writer.addSerializer(new ValueHandlers.StrokeHandler());
		writer.addSerializer(new ValueHandlers.EnumHandler());
		writer.addSerializer(new PrimitiveTypes.StringSerializer());
		writer.addSerializer(new PrimitiveTypes.BooleanSerializer());
		writer.addSerializer(new PrimitiveTypes.ByteSerializer());
		writer.addSerializer(new PrimitiveTypes.ShortSerializer());
		writer.addSerializer(new PrimitiveTypes.IntegerSerializer());
		writer.addSerializer(new PrimitiveTypes.LongSerializer());
		writer.addSerializer(new PrimitiveTypes.FloatSerializer());
		writer.addSerializer(new PrimitiveTypes.DoubleSerializer());
	}

	/**
	 * Reader-side twin of configureSerializers, with the same classes in the same order.
	 */
	protected void configureDeserializers(Settings settings, Deserializer reader) {
		super.configureDeserializers(settings, reader);
		reader.addDeserializer(new ReflectionHandler());
		reader.addDeserializer(new ArrayHandlers.ObjectArrayHandler());
		reader.addDeserializer(new ArrayHandlers.ListHandler());
		reader.addDeserializer(new ValueHandlers.ColorHandler());
		reader.addDeserializer(new ValueHandlers.FontHandler());
		reader.addDeserializer(new ValueHandlers.PointHandler());
		reader.addDeserializer(new ValueHandlers.InsetsHandler());
		reader.addDeserializer(new ValueHandlers.RectangleHandler());
		reader.addDeserializer(new ValueHandlers.DimensionHandler());
		reader.addDeserializer(new ValueHandlers.StrokeHandler());
		reader.addDeserializer(new ValueHandlers.EnumHandler());
		reader.addDeserializer(new PrimitiveTypes.StringSerializer());
		reader.addDeserializer(new PrimitiveTypes.BooleanSerializer());
		reader.addDeserializer(new PrimitiveTypes.ByteSerializer());
		reader.addDeserializer(new PrimitiveTypes.ShortSerializer());
		reader.addDeserializer(new PrimitiveTypes.IntegerSerializer());
		reader.addDeserializer(new PrimitiveTypes.LongSerializer());
		reader.addDeserializer(new PrimitiveTypes.FloatSerializer());
		reader.addDeserializer(new PrimitiveTypes.DoubleSerializer());
	}

	/**
	 * The casts choose the DeserializationListener overload of addDeserializer for handlers that
	 * registerSerializers also adds through ReadListener.
	 */
	private void registerDeserializers() {
		super.addDeserializer((DeserializationListener) new LineStyle.Handler());
		super.addDeserializer(new EdgeLabelDeserializer());
		super.addDeserializer(new EdgeLabelDeserializer.ModelDeserializer());
		super.addDeserializer(new NodeLabelDeserializer());
		super.addDeserializer(new NodeLabelDeserializer.ModelDeserializer());
		super.addDeserializer(new NodeLabelDeserializer.ParameterDeserializer());
		super.addDeserializer(new NodeLabelDeserializer.PlacementDeserializer());
		super.addDeserializer(new NodeLabelDeserializer.IconDeserializer());
		super.addDeserializer(new ViewProperties.Deserializer());
		super.addDeserializer((DeserializationListener) new ArrowType.Handler());
		super.addDeserializer((DeserializationListener) new ShapeStyle.Handler());
		// The realizer deserializers are given this handler instance.
		super.addDeserializer(new NodeRealizerDeserializer(this));
		super.addDeserializer(new EdgeRealizerDeserializer(this));
		super.addDeserializer(new RegisteredNodeRealizerDeserializer(this));
		super.addDeserializer(new RegisteredEdgeRealizerDeserializer(this));
	}

	private void registerSerializers() {
		// The same handler types as in registerDeserializers are added here, cast to ReadListener
		// to select the serializer overload.
		super.addSerializer((ReadListener) new LineStyle.Handler());
		super.addSerializer(new EdgeLabelSerializer());
		super.addSerializer(new EdgeLabelSerializer.ModelSerializer());
		super.addSerializer(new NodeLabelSerializer());
		super.addSerializer(new NodeLabelSerializer.ModelSerializer());
		super.addSerializer(new NodeLabelSerializer.ParameterSerializer());
		super.addSerializer(new NodeLabelSerializer.PlacementSerializer());
		super.addSerializer(new NodeLabelSerializer.IconSerializer());
		super.addSerializer(new ViewProperties.Serializer());
		super.addSerializer((ReadListener) new ArrowType.Handler());
		super.addSerializer((ReadListener) new ShapeStyle.Handler());
		// Fallback node writer. When the fallback serializer accepts the Anchor2, it opens one
		// element with the serializer's prefix, name and namespace, writes the attributes while
		// that element is still open, writes the body, closes it, and marks the event handled.
		super.addSerializer(new ReadListener() {
			public void onRead(ReadEvent event) throws SerializationException {
				GraphModel context = event.getContext();
				Object item = event.getItem();
				if (item instanceof Anchor2) {
					Anchor2 realizer = (Anchor2) item;
					XmlWriter xmlWriter = context.getWriter();
					Flags serializer = FallbackNodeRealizerSerializer.getInstance();
					if (serializer.canHandle(realizer, context)) {
						xmlWriter.writeStartElement(serializer.getNamespacePrefix(), serializer.getElementName(), serializer.getNamespaceUri());
						serializer.writeAttributes(realizer, xmlWriter, context);
						serializer.writeRealizer(realizer, xmlWriter, context);
						xmlWriter.writeEndElement();
						event.setHandled(true);
					}
				}
			}
		});
		// Edge fallback. It follows the same steps as the node fallback, but uses
		// FallbackEdgeRealizerSerializer for Connector items.
		super.addSerializer(new ReadListener() {
			public void onRead(ReadEvent event) throws SerializationException {
				GraphModel context = event.getContext();
				Object item = event.getItem();
				if (item instanceof Connector) {
					Connector realizer = (Connector) item;
					XmlWriter xmlWriter = context.getWriter();
					EdgeRealizerSerializer serializer = FallbackEdgeRealizerSerializer.getInstance();
					if (serializer.canHandle(realizer, context)) {
						xmlWriter.writeStartElement(serializer.getNamespacePrefix(), serializer.getElementName(), serializer.getNamespaceUri());
						serializer.writeAttributes(realizer, xmlWriter, context);
						serializer.writeRealizer(realizer, xmlWriter, context);
						xmlWriter.writeEndElement();
						event.setHandled(true);
					}
				}
			}
		});
		// Node dispatch. The list is walked from the newest entry. With FlowControl.alternate
		// false the do block runs once per candidate: a serializer that rejects moves on to the
		// next entry, and the first one that accepts writes its element and ends the method. For a
		// list [C, B, A], where A was added first, if C rejects and B accepts, B writes and A is
		// never asked. If no entry accepts, the event stays unhandled.
		super.addSerializer(new ReadListener() {
			public void onRead(ReadEvent event) throws SerializationException {
				boolean alternate = FlowControl.alternate;
				GraphModel context = event.getContext();
				Object item = event.getItem();
				if (item instanceof Anchor2) {
					Anchor2 realizer = (Anchor2) item;
					XmlWriter xmlWriter = context.getWriter();
					candidates: for (Object entry : GraphmlHandler.this.nodeRealizerSerializers) {
						Flags serializer = (Flags) entry;
						do {
							if (!serializer.canHandle(realizer, context)) {
								continue candidates;
							}
							xmlWriter.writeStartElement(serializer.getNamespacePrefix(), serializer.getElementName(), serializer.getNamespaceUri());
							serializer.writeAttributes(realizer, xmlWriter, context);
							serializer.writeRealizer(realizer, xmlWriter, context);
							xmlWriter.writeEndElement();
							event.setHandled(true);
						} while (alternate);
						// Returning here means at most one serializer writes an element for each
						// node.
						return;
					}
				}
			}
		});
		super.addSerializer(new ReadListener() {
			public void onRead(ReadEvent event) throws SerializationException {
				boolean alternate = FlowControl.alternate;
				GraphModel context = event.getContext();
				Object item = event.getItem();
				if (item instanceof Connector) {
					Connector realizer = (Connector) item;
					XmlWriter xmlWriter = context.getWriter();
					// Edge counterpart of the node dispatch above; it walks edgeRealizerSerializers,
					// which holds the EdgeRealizerSerializer instances.
					candidates: for (Object entry : GraphmlHandler.this.edgeRealizerSerializers) {
						EdgeRealizerSerializer serializer = (EdgeRealizerSerializer) entry;
						do {
							if (!serializer.canHandle(realizer, context)) {
								continue candidates;
							}
							xmlWriter.writeStartElement(serializer.getNamespacePrefix(), serializer.getElementName(), serializer.getNamespaceUri());
							serializer.writeAttributes(realizer, xmlWriter, context);
							serializer.writeRealizer(realizer, xmlWriter, context);
							xmlWriter.writeEndElement();
							event.setHandled(true);
						} while (alternate);
						// Returning after the first accepting serializer means each edge gets at
						// most one realizer element.
						return;
					}
				}
			}
		});
	}

	/**
	 * Registers a new ResourceRegistry per reader under ElementSerializer, so Resource elements
	 * collected from one document are looked up only through that reader's context. Five
	 * unknown-configuration handlers follow. All of them apply the same rule to different
	 * factories: node realizer, edge realizer, port, node label and edge label.
	 */
	protected void configureReadLookup(Settings settings, Deserializer reader) {
		super.configureReadLookup(settings, reader);
		Class registryCls;
		if (registryClass == null) {
			registryCls = registryClass = loadClass("app.graphml.creation.ElementSerializer");
		} else {
			registryCls = registryClass;
		}
		reader.registerType(registryCls, new ResourceRegistry());
		Class nodeRealizerCls;
		if (nodeConfigurationHandlerClass == null) {
			nodeRealizerCls = nodeConfigurationHandlerClass = loadClass("app.graphml.creation.GenericNodeSerializer$UnknownConfigurationHandler");
		} else {
			nodeRealizerCls = nodeConfigurationHandlerClass;
		}
		// unknown configurations are registered under their name with the default configuration
		reader.registerType(nodeRealizerCls, new GenericNodeSerializer.UnknownConfigurationHandler() {
			public void readConfiguration(Node node, GenericNodeRealizer realizer, DeserializationContext context) {
				// Only element nodes carry the attribute. The DOM returns an empty string for an
				// absent attribute, so the length test skips nodes that have none.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						GenericNodeRealizer.Factory factory = GenericNodeRealizer.getFactory();
						// The missing name is added to the factory, mapped to the default
						// configuration, so later elements that use the same name find it and log
						// no further warning. The realizer is then set to the name read from the
						// file. When the name is already known, nothing is changed.
						if (!factory.getConfigurations().contains(configuration)) {
							Log.warn("Configuration " + configuration + " not found, substituting default configuration");
							factory.addConfiguration(configuration, factory.getDefaultConfiguration());
							realizer.setConfiguration(configuration);
						}
					}
				}
			}
		});
		Class edgeRealizerCls;
		if (edgeConfigurationHandlerClass == null) {
			edgeRealizerCls = edgeConfigurationHandlerClass = loadClass("app.graphml.creation.GenericEdgeSerializer$UnknownConfigurationHandler");
		} else {
			edgeRealizerCls = edgeConfigurationHandlerClass;
		}
		// Same rule for edge realizers, through CustomConfiguration's factory. Here it runs after
		// the edge realizer has been read.
		reader.registerType(edgeRealizerCls, new GenericEdgeSerializer.UnknownConfigurationHandler() {
			public void afterEdgeRealizerRead(Node node, CustomConfiguration realizer, DeserializationContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						CustomConfiguration.Factory factory = CustomConfiguration.getFactory();
						if (!factory.getConfigurations().contains(configuration)) {
							Log.warn("Configuration " + configuration + " not found, substituting default configuration");
							factory.addConfiguration(configuration, factory.getDefaultConfiguration());
							realizer.setConfiguration(configuration);
						}
					}
				}
			}
		});
		Class portCls;
		if (portConfigurationHandlerClass == null) {
			portCls = portConfigurationHandlerClass = loadClass("b.e.b.a.PortGraphicsHandler$Configurator");
		} else {
			portCls = portConfigurationHandlerClass;
		}
		// Same rule for ports, using Port's factory. A port whose configuration is already
		// registered keeps whatever the reader gave it.
		reader.registerType(portCls, new b.e.b.a.PortGraphicsHandler.Configurator() {
			public void configure(Port port, Node node, DeserializationContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						Port.Factory factory = Port.getFactory();
						if (!factory.getConfigurations().contains(configuration)) {
							Log.warn("Configuration " + configuration + " not found, substituting default configuration");
							factory.addConfiguration(configuration, factory.getDefaultConfiguration());
							port.setConfiguration(configuration);
						}
					}
				}
			}
		});
		Class nodeLabelCls;
		if (nodeLabelConfigurationHandlerClass == null) {
			nodeLabelCls = nodeLabelConfigurationHandlerClass = loadClass("app.graphml.creation.NodeLabelDeserializer$UnknownConfigurationHandler");
		} else {
			nodeLabelCls = nodeLabelConfigurationHandlerClass;
		}
		// Same rule for node labels. The factory comes from NodeLabel and is typed as
		// LabelBase.Factory.
		reader.registerType(nodeLabelCls, new NodeLabelDeserializer.UnknownConfigurationHandler() {
			public void afterNodeLabelRead(NodeLabel label, Node node, DeserializationContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						LabelBase.Factory factory = NodeLabel.getFactory();
						if (!factory.getConfigurations().contains(configuration)) {
							Log.warn("Configuration " + configuration + " not found, substituting default configuration");
							factory.addConfiguration(configuration, factory.getDefaultConfiguration());
							label.setConfiguration(configuration);
						}
					}
				}
			}
		});
		Class edgeLabelCls;
		if (edgeLabelConfigurationHandlerClass == null) {
			edgeLabelCls = edgeLabelConfigurationHandlerClass = loadClass("app.graphml.creation.EdgeLabelDeserializer$UnknownConfigurationHandler");
		} else {
			edgeLabelCls = edgeLabelConfigurationHandlerClass;
		}
		// Same rule for edge labels, using EdgeLabel's factory.
		reader.registerType(edgeLabelCls, new EdgeLabelDeserializer.UnknownConfigurationHandler() {
			public void afterEdgeLabelRead(EdgeLabel label, Node node, DeserializationContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						LabelBase.Factory factory = EdgeLabel.getFactory();
						if (!factory.getConfigurations().contains(configuration)) {
							Log.warn("Configuration " + configuration + " not found, substituting default configuration");
							factory.addConfiguration(configuration, factory.getDefaultConfiguration());
							label.setConfiguration(configuration);
						}
					}
				}
			}
		});
		Class nameCls;
		if (nameMapperClass == null) {
			nameCls = nameMapperClass = loadClass("b.e.b.ClassNameResolver");
		} else {
			nameCls = nameMapperClass;
		}
		// The reader gets its own NameMapper, whose DeserializationContext overload maps names
		// read from the file back to internal class names.
		reader.registerType(nameCls, new NameMapper());
	}

	/**
	 * Adds a listener that tags group-related nodes as they are written, then registers
	 * GraphWriteSupport under the Locator class.
	 */
	protected void configureWriteEvents(Settings settings, GraphMLWriter writer) {
		super.configureWriteEvents(settings, writer);
		writer.getSerializationRegistry().addListener(new SerializationAdapter() {
			public void beginNode(app.graphml.serialize.ElementEvent event) {
				// The attribute is written only when a LabelLayouter exists for the graph being
				// written and the current item is a Node2.
				LabelLayouter manager = LabelLayouter.getInstance(event.getContext().getGraph());
				if (manager != null) {
					Object item = event.getContext().getCurrentItem();
					if (item instanceof Node2) {
						Node2 node = (Node2) item;
						if (manager.isFolderNode(node)) {
							// The attribute is written while the node element is open, which is
							// why this happens in beginNode. With FlowControl.alternate false, a
							// folder node returns here, so no node receives both values.
							event.getContext().getWriter().writeAttribute("yfiles.foldertype", "folder");
							if (!FlowControl.alternate) {
								return;
							}
						}
						if (manager.isGroupNode(node)) {
							event.getContext().getWriter().writeAttribute("yfiles.foldertype", "group");
						}
					}
				}
			}
		});
		Class locatorCls;
		if (locatorClass == null) {
			locatorCls = locatorClass = loadClass("app.graphml.serialize.Locator");
		} else {
			locatorCls = locatorClass;
		}
		// The Locator class is resolved and cached in the same way as the other lookup keys.
		writer.registerType(locatorCls, new GraphWriteSupport());
	}

	/**
	 * Adds a visitor with three callbacks. onText turns the folder-type attribute into creation
	 * flags, onAttribute attaches the collected ports to a node, and onCData binds the source and
	 * target ports of an edge.
	 */
	protected void configureReadEvents(Settings settings, Deserializer reader) {
		super.configureReadEvents(settings, reader);
		reader.getEventDispatcher().addVisitor(new NoOpVisitor() {
			public void onText(app.graphml.deserial.ElementEvent event) {
				// The flags go into the BooleanPropertyMap found in the context. If no map is
				// registered, nothing is recorded.
				BooleanPropertyMap properties = (BooleanPropertyMap) event.getContext().lookup(GraphmlHandler.booleanPropertyMapClass == null
						? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("app.graphml.deserial.BooleanPropertyMap"))
						: GraphmlHandler.booleanPropertyMapClass);
				if (properties != null) {
					String folderType = event.getElement().getAttribute("yfiles.foldertype");
					// The value "folder" sets only the folder flag and returns when
					// FlowControl.alternate is false. The value "group" sets the group flag. Any
					// other value, or an absent attribute (an empty string), sets nothing.
					if ("folder".equals(folderType)) {
						properties.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
						if (!FlowControl.alternate) {
							return;
						}
					}
					if ("group".equals(folderType)) {
						properties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
					}
				}
			}

			public void onAttribute(app.graphml.deserial.ElementEvent event) {
				boolean alternate = FlowControl.alternate;
				DeserializationContext context = event.getContext();
				// Runs only when the target graph is a Graph, because ports are attached through
				// its anchors.
				if (context.getGraph() instanceof Graph) {
					BooleanPropertyMap properties = (BooleanPropertyMap) context.lookup(GraphmlHandler.booleanPropertyMapClass == null
							? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("app.graphml.deserial.BooleanPropertyMap"))
							: GraphmlHandler.booleanPropertyMapClass);
					if (properties != null) {
						// The ports under the NODE_PORTS creation key are used only if they form a
						// non-empty Collection. Any other value type is ignored.
						Object ports = properties.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
						if (ports instanceof Collection) {
							Collection collection = (Collection) ports;
							if (!collection.isEmpty()) {
								Graph graph = (Graph) context.getGraph();
								// The context value is the node being created here, and each
								// collected port goes to that node's anchor.
								Node2 node = (Node2) context.getValue();
								// attach ports that do not belong to a realizer yet
								for (Object element : collection) {
									Port port = (Port) element;
									// A port that already has a realizer is left alone, so only
									// unattached ports are added. With FlowControl.alternate
									// false, the loop goes through every element.
									if (port.getRealizer() == null) {
										graph.getAnchor(node).addPort(port);
										if (alternate) {
											return;
										}
									}
								}
							}
						}
					}
				}
			}

			public void onCData(app.graphml.deserial.ElementEvent event) {
				boolean alternate = FlowControl.alternate;
				DeserializationContext context = event.getContext();
				if (context.getGraph() instanceof Graph) {
					BooleanPropertyMap properties = (BooleanPropertyMap) context.lookup(GraphmlHandler.booleanPropertyMapClass == null
							? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("app.graphml.deserial.BooleanPropertyMap"))
							: GraphmlHandler.booleanPropertyMapClass);
					if (properties != null) {
						Graph graph = (Graph) context.getGraph();
						// The context value here is the edge being created. manager may be null
						// when the graph has no LabelLayouter.
						Edge edge = (Edge) context.getValue();
						LabelLayouter manager = LabelLayouter.getInstance(graph);
						Object sourcePort = properties.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
						if (sourcePort instanceof Port) {
							// A source port is bound directly to the edge's route when there is no
							// manager, the edge is not an inter-edge, or its real source is the
							// edge's own source node. When direct is false, manager cannot be
							// null, because a null manager forces direct to be true.
							boolean direct = manager == null || !manager.isInterEdge(edge) || manager.getRealSource(edge) == edge.source();
							if (direct) {
								((Port) sourcePort).bindSourcePort(graph.routeOf(edge));
							}
							// inter edges keep their port per real source node
							if (!direct || alternate) {
								// For an inter-edge whose real source differs from edge.source(),
								// the port is kept in a map inside the inter-edge data, keyed by
								// the real source node. The map is created and stored on first
								// use, and a second port for the same real node replaces the
								// first.
								Map portsByNode = (Map) manager.getInterEdgeData(edge).getProperty("HierarchyManager.InterEdgeData.SOURCE_PORT");
								if (portsByNode == null) {
									portsByNode = new HashMap();
									manager.getInterEdgeData(edge).setProperty("HierarchyManager.InterEdgeData.SOURCE_PORT", portsByNode);
								}
								portsByNode.put(manager.getRealSource(edge), sourcePort);
							}
						}
						Object targetPort = properties.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
						if (targetPort instanceof Port) {
							// The target side follows the same rule as the source side, comparing
							// the real target with edge.target() and storing under the target-port
							// property.
							boolean direct = manager == null || !manager.isInterEdge(edge) || manager.getRealTarget(edge) == edge.target();
							if (direct) {
								((Port) targetPort).bindTargetPort(graph.routeOf(edge));
							}
							if (!direct || alternate) {
								Map portsByNode = (Map) manager.getInterEdgeData(edge).getProperty("HierarchyManager.InterEdgeData.TARGET_PORT");
								if (portsByNode == null) {
									portsByNode = new HashMap();
									manager.getInterEdgeData(edge).setProperty("HierarchyManager.InterEdgeData.TARGET_PORT", portsByNode);
								}
								portsByNode.put(manager.getRealTarget(edge), targetPort);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Picks the element factory. A Graph with a LabelLayouter gets FolderAwareCreator, a Graph
	 * without one gets DefaultGraphCreator, and any other settings object falls back to the base
	 * class.
	 */
	protected NodeCreator createElementFactory(Deserializer reader, Settings settings) {
		if (settings instanceof Graph) {
			if (LabelLayouter.getInstance(settings) != null) {
				return new FolderAwareCreator();
			}
			return new DefaultGraphCreator();
		}
		return super.createElementFactory(reader, settings);
	}

	/**
	 * Each add inserts at the front of its list, so the serializer registered last here is
	 * consulted first in its list. Because the constructor calls this method, an override in a
	 * subclass runs before that subclass's own field initializers.
	 */
	protected void registerRealizerSerializers() {
		addRealizerSerializer(new ShapeNodeSerializer());
		addRealizerSerializer(new ImageNodeRealizerSerializer());
		addRealizerSerializer(new GenericGroupNodeSerializer());
		addRealizerSerializer(new GenericNodeSerializer());
		addRealizerSerializer(new ProxyNodeRealizerSerializer());
		addRealizerSerializer(new TableSerializer());
		addRealizerSerializer(new SvgNodeRealizerSerializer());
		addRealizerSerializer(new PolyLineEdgeSerializer());
		addRealizerSerializer(new ArcEdgeRealizerSerializer());
		addRealizerSerializer(new BezierEdgeSerializer());
		addRealizerSerializer(new SplineEdgeSerializer());
		addRealizerSerializer(new QuadCurveEdgeRealizerSerializer());
		addRealizerSerializer(new GenericEdgeSerializer());
		addRealizerSerializer(new SelfLoopEdgeRealizerSerializer());
	}

	protected void configureSerializationProperties(Settings settings, GraphMLWriter writer) {
		super.configureSerializationProperties(settings, writer);
		// The write-side flag is set to TRUE. ImageSerializer checks this same key to decide
		// whether an image-encoding failure is logged or thrown.
		writer.putAttribute("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
		// Declares the prefix "y" for the namespace that the Resources elements are written in.
		writer.putAttribute("ToplevelNamespaces", java.util.Collections.singletonMap("y", "http://www.yworks.com/xml/graphml"));
	}

	protected void configureDeserializationProperties(Settings settings, Deserializer reader) {
		super.configureDeserializationProperties(settings, reader);
		// With IGNORE_RESOURCE_ERRORS set to TRUE, ImageDeserializer logs a bad embedded image and
		// returns null instead of throwing.
		reader.put("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
		reader.put("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
		reader.put("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
	}

	/**
	 * A null serializer is rejected with IllegalArgumentException. Duplicates are not checked, so
	 * adding one instance twice puts it in the list twice.
	 */
	public void addRealizerSerializer(Flags serializer) {
		if (serializer == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		nodeRealizerSerializers.add(0, serializer);
	}

	/**
	 * The edge overload follows the same rules: null is rejected, insertion is at the front, and
	 * duplicates are kept.
	 */
	public void addRealizerSerializer(EdgeRealizerSerializer serializer) {
		if (serializer == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		edgeRealizerSerializers.add(0, serializer);
	}

	/**
	 * List.remove takes out only the first equal element and does nothing if the serializer is
	 * absent. An instance added twice therefore needs two removals.
	 */
	public void removeRealizerSerializer(Flags serializer) {
		nodeRealizerSerializers.remove(serializer);
	}

	public void removeRealizerSerializer(EdgeRealizerSerializer serializer) {
		edgeRealizerSerializers.remove(serializer);
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no try
	 * block. Only the message is carried over; the original exception is not attached as a cause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Maps class names in both directions. The writing overload (GraphModel) converts to external
	 * names and the reading overload (DeserializationContext) converts back to internal names. The
	 * context type chooses the direction.
	 */
	private static class NameMapper implements ClassNameResolver {
		public String resolveName(String name, GraphModel context) {
			return ClassNameMapping.toExternalName(name);
		}

		public String resolveName(String name, DeserializationContext context) {
			return ClassNameMapping.toInternalName(name);
		}
	}

	/**
	 * Shared singleton that decodes base64 text into an Image. It caches the GraphicsEnvironment
	 * and its default screen configuration across calls.
	 */
	static final class ImageDeserializer implements DeserializationListener {
		private static final ImageDeserializer INSTANCE = new ImageDeserializer();
		private GraphicsEnvironment environment;
		private GraphicsConfiguration configuration;

		private ImageDeserializer() {}

		public static ImageDeserializer getInstance() {
			return INSTANCE;
		}

		protected Object decodeImage(Node node, DeserializationContext context) throws DeserializationException {
			if (node == null) {
				return null;
			}
			// The node value is base64 text. Base64Codec turns it into the encoded image bytes
			// that ImageIO reads below.
			byte[] data = Base64Codec.decode(node.getNodeValue());
			ByteArrayInputStream stream = null;
			Image image;
			try {
				stream = new ByteArrayInputStream(data);
				// ImageIO.read returns null when no reader recognises the data. In a headless
				// environment that null is returned as is; otherwise the copy step fails, the
				// inner catch logs a warning, and null is returned.
				BufferedImage rawImage = ImageIO.read(stream);
				// A headless environment has no screen device to build a compatible image for, so
				// the image read by ImageIO is returned unchanged.
				if (GraphicsEnvironment.isHeadless()) {
					return rawImage;
				}
				try {
					image = createCompatibleImage(rawImage.getWidth(null), rawImage.getHeight(null), rawImage);
				} catch (Exception e) {
					Log.warn("Creating optimized image failed, returning raw image IO image: " + e.getMessage());
					return rawImage;
				}
			} catch (IOException e) {
				String message = "Cannot load image from embedded location: " + e.getMessage();
				if (ColorCodec.isEnabled(context, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
					Log.warn(message + ", ignoring");
					return null;
				}
				throw new DeserializationException(message, e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// nothing to release for an in-memory stream
					}
				}
			}
			return image;
		}

		/**
		 * The cached configuration is refreshed when the local environment object has changed or
		 * none is cached yet. The image is then copied into one compatible with the default
		 * screen, keeping the source's transparency mode.
		 */
		protected Image createCompatibleImage(int width, int height, BufferedImage image) {
			GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			if (environment != localGraphicsEnvironment || configuration == null) {
				environment = localGraphicsEnvironment;
				configuration = environment.getDefaultScreenDevice().getDefaultConfiguration();
			}
			BufferedImage compatible = configuration.createCompatibleImage(width, height, image.getColorModel().getTransparency());
			Graphics2D graphics = (Graphics2D) compatible.getGraphics();
			try {
				// The target is cleared to fully transparent white before drawing, so transparent
				// areas of the source stay transparent. The graphics object is released in finally
				// even if drawing fails.
				graphics.setBackground(new Color(255, 255, 255, 0));
				graphics.clearRect(0, 0, width, height);
				graphics.drawImage(image, 0, 0, null);
			} finally {
				graphics.dispose();
			}
			return compatible;
		}

		/**
		 * Only text nodes are decoded. For any other node type the event's value is left as it
		 * was.
		 */
		public void handle(DeserializationEvent event) throws DeserializationException {
			Node node = event.getNode();
			if (node.getNodeType() == Node.TEXT_NODE) {
				event.setValue(decodeImage(node, event.getContext()));
			}
		}
	}

	/**
	 * Shared singleton that writes an Image as base64 PNG text and marks the event handled.
	 */
	static final class ImageSerializer implements ReadListener {
		private static final ImageSerializer INSTANCE = new ImageSerializer();

		private ImageSerializer() {}

		public static ImageSerializer getInstance() {
			return INSTANCE;
		}

		protected void writeImage(Image image, XmlWriter writer, GraphModel context) throws SerializationException {
			String encoded = null;
			ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("png").next();
			if (imageWriter != null) {
				// The image is drawn into an ARGB buffer so that any Image subtype, including ones
				// that are not BufferedImage, reaches the PNG writer with its alpha channel kept.
				BufferedImage buffer = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics graphics = buffer.createGraphics();
				graphics.drawImage(image, 0, 0, null);
				graphics.dispose();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				ImageOutputStream output = null;
				try {
					output = ImageIO.createImageOutputStream(stream);
					imageWriter.setOutput(output);
					imageWriter.write(buffer);
					// The bytes are taken from the in-memory stream before the image stream is
					// closed in finally.
					encoded = Base64Codec.encode(stream.toByteArray());
				} catch (IOException e) {
					// This checks the IGNORE_UNKNOWN_REALIZERS output key, which
					// configureSerializationProperties sets to TRUE. When it is enabled, the
					// failure is logged and no text is written; otherwise it is thrown as a
					// SerializationException.
					if (ColorCodec.isEnabled(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
						Log.warn("Unable to encode image resource: " + e.getMessage());
						encoded = null;
					} else {
						throw new SerializationException("Error serializing image content", e);
					}
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							// the encoded data has already been taken
						}
					}
				}
			}
			// When encoding fails and is ignored, the element is left without text content.
			if (encoded != null) {
				writer.writeText(encoded);
			}
		}

		public void onRead(ReadEvent event) throws SerializationException {
			Object item = event.getItem();
			if (item instanceof Image) {
				writeImage((Image) item, event.getWriter(), event.getContext());
				event.setHandled(true);
			}
		}
	}

	/**
	 * Reads the graphml-level resources key into the ResourceRegistry found in the context. handle
	 * does nothing, because all the work happens in deserialize.
	 */
	private static class ResourcesInputHandler implements NodeHandler {
		public boolean acceptKey(Element keyDefinition) {
			boolean alternate = FlowControl.alternate;
			NamedNodeMap attributes = keyDefinition.getAttributes();
			String type = null;
			// Attribute names are lowercased before comparison, so names that differ only in case
			// still match, but the value must be exactly "resources". If several attributes match,
			// the last one decides.
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				boolean isType = "yfiles.type".equals(attribute.getNodeName().toLowerCase());
				if (alternate) {
					return isType;
				}
				if (isType) {
					type = attribute.getNodeValue();
				}
			}
			return type != null && "resources".equals(type);
		}

		public Mapper getMapper() {
			return Mapper.DEFAULT;
		}

		public void deserialize(DeserializationContext context, Node node) throws DeserializationException {
			boolean alternate = FlowControl.alternate;
			ElementSerializer registry = (ElementSerializer) context.lookup(GraphmlHandler.registryClass == null
					? (GraphmlHandler.registryClass = GraphmlHandler.loadClass("app.graphml.creation.ElementSerializer"))
					: GraphmlHandler.registryClass);
			// With no ElementSerializer registered in the context, the key content is skipped.
			if (registry != null) {
				Node resourcesNode = null;
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					Node child = node.getChildNodes().item(i);
					if (alternate) {
						return;
					}
					// Only the first Resources element in the namespace is used. Text nodes and
					// elements in other namespaces are passed over.
					if (child.getNodeType() == Node.ELEMENT_NODE && "Resources".equals(child.getLocalName())
							&& "http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI())) {
						resourcesNode = child;
						break;
					}
				}
				if (resourcesNode != null) {
					NodeList children = resourcesNode.getChildNodes();
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						if (child.getNodeType() == Node.ELEMENT_NODE && "Resource".equals(child.getLocalName())
								&& "http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI())) {
							// A Resource element without an id stops reading with a
							// DeserializationException. A repeated id replaces the earlier entry
							// in the registry.
							if (child.getAttributes().getNamedItem("id") == null) {
								throw new DeserializationException("Missing attribute id in element Resource");
							}
							registry.addResource(child.getAttributes().getNamedItem("id").getNodeValue(), child);
						}
						if (alternate) {
							break;
						}
					}
				}
			}
		}

		public void handle(DeserializationContext context) {}
	}

	/**
	 * Writes the graphml-level resources value. Its key attributes, type "resources" and for
	 * "graphml", are the ones ResourcesInputHandler.acceptKey looks for on reading.
	 */
	private static class ResourcesOutputHandler implements OutputHandler {
		public OutputKeyType getKeyType() {
			return OutputKeyType.COMPLEX;
		}

		public Collection getKeyAttributes() {
			Collection attributes = new ArrayList();
			attributes.add(new NameTriple("yfiles.type", null, "resources"));
			attributes.add(new NameTriple("for", null, "graphml"));
			return attributes;
		}

		public Collection getDefaultAttributes() {
			return new ArrayList();
		}

		/**
		 * Always returning false means the value is never omitted as a default, so the Resources
		 * element is always written.
		 */
		public boolean isDefaultValue(GraphModel context) {
			return false;
		}

		public void writeValue(GraphModel context) throws SerializationException {
			XmlWriter writer = context.getWriter();
			writer.writeStartElement("Resources", "http://www.yworks.com/xml/graphml");
			Class managerCls;
			if (GraphmlHandler.handlerRegistryClass == null) {
				managerCls = GraphmlHandler.handlerRegistryClass = GraphmlHandler.loadClass("app.graphml.creation.HandlerRegistry");
			} else {
				managerCls = GraphmlHandler.handlerRegistryClass;
			}
			// Without a HandlerRegistry in the context, an empty Resources element is still
			// written.
			HandlerRegistry manager = (HandlerRegistry) context.lookup(managerCls);
			if (manager != null) {
				manager.writeResources(context, writer);
			}
			writer.writeEndElement();
		}

		public void writeKeyContent(GraphModel context) {}
	}

	/**
	 * Read-side store of Resource elements keyed by id. Each entry keeps its DOM element until
	 * first requested.
	 */
	private static class ResourceRegistry implements ElementSerializer {
		private HashMap resources = new HashMap();

		/**
		 * An unknown id yields null. Content that the given deserializer does not handle goes
		 * through the context's general deserialization. Once a value has been resolved, it is
		 * cached per id, even when null, and later calls return it whatever deserializer or type
		 * they pass. If the stored element has no content node, loaded stays false, so the lookup
		 * is repeated on every request for that id.
		 */
		public Object getResource(String id, DeserializationListener deserializer, Class type, DeserializationContext context) throws DeserializationException {
			CachedResource entry = (CachedResource) resources.get(id);
			if (entry == null) {
				return null;
			}
			// resources are decoded lazily on first request
			if (!entry.loaded) {
				Node node = XmlNodes.findFirstContent(entry.node);
				if (node == null) {
					entry.value = null;
					return null;
				}
				resolve: {
					// With FlowControl.alternate false, a handled event settles the value and the
					// labelled block is left. If the given deserializer does not handle the event,
					// general deserialization runs.
					if (deserializer != null) {
						DeserializationEvent event = new DeserializationEvent(this, context, node, type);
						deserializer.handle(event);
						if (event.isHandled()) {
							entry.value = event.getValue();
							if (!FlowControl.alternate) {
								break resolve;
							}
						}
					}
					entry.value = context.deserialize(context, node, type);
				}
				entry.loaded = true;
			}
			return entry.value;
		}

		/**
		 * A new entry replaces any earlier one for the same id, dropping any value already decoded
		 * for it.
		 */
		public void addResource(String id, Node node) {
			CachedResource entry = new CachedResource();
			entry.node = node;
			resources.put(id, entry);
		}

		/**
		 * One slot per id. value holds the decoded result, node is the Resource element, and
		 * loaded records whether value is valid.
		 */
		private static class CachedResource {
			private Object value;
			private Node node;
			private boolean loaded;
		}
	}

	/**
	 * Write-side registry that assigns each distinct value a decimal id in registration order,
	 * starting from "1".
	 */
	private static class ResourceManager implements HandlerRegistry {
		private int lastId;
		private HashMap resources = new HashMap();
		private List order = new LinkedList();

		public ValueHandler register(Object value, ReadListener serializer) {
			return registerTyped(value, serializer, null);
		}

		/**
		 * Values are keyed by equals and hashCode, so equal values share one entry. Registering a,
		 * then b, then a again gives ids "1" and "2", and the third call returns a's entry with
		 * its first serializer and type unchanged.
		 */
		public ValueHandler registerTyped(Object value, ReadListener serializer, String type) {
			if (isRegistered(value)) {
				return (ValueHandler) resources.get(value);
			}
			lastId++;
			String id = String.valueOf(lastId);
			ResourceEntry entry = new ResourceEntry(id, type, serializer, value);
			resources.put(value, entry);
			order.add(entry);
			return entry;
		}

		/**
		 * Returns the internal list itself, in registration order, so later registrations show up
		 * in it.
		 */
		public Collection getResources() {
			return order;
		}

		public boolean isRegistered(Object value) {
			return resources.containsKey(value);
		}

		/**
		 * Writes one Resource element per entry, with its id, its type when non-empty, and the
		 * value produced by its serializer or by context.serialize.
		 */
		public void writeResources(GraphModel context, XmlWriter writer) throws SerializationException {
			boolean alternate = FlowControl.alternate;
			int index = 0;
			// writing a resource may register further ones, so work on snapshots until all are written
			while (index < order.size()) {
				// index counts entries already written, and each pass copies order and resumes at
				// index. Entries registered while a value is being written are therefore written
				// in a later pass, and the live list is never iterated while it grows. For
				// example, if writing r1 registers r2, the first pass over [r1] ends with index 1,
				// and a second pass over [r1, r2] starts at r2.
				List snapshot = new LinkedList(order);
				Iterator iterator = snapshot.listIterator(index);
				while (iterator.hasNext()) {
					ValueHandler resource = (ValueHandler) iterator.next();
					ReadListener serializer = resource.getSerializer();
					writer.writeStartElement("Resource", "http://www.yworks.com/xml/graphml");
					writer.writeAttribute("id", resource.getId());
					String type = resource.getType();
					if (alternate) {
						iterator = snapshot.listIterator(index);
						continue;
					}
					if (type != null && type.length() > 0) {
						writer.writeAttribute("type", type);
					}
					if (serializer != null) {
						serializer.onRead(new ReadEvent(this, context, resource.getValue()));
					} else {
						context.serialize(resource.getValue());
					}
					writer.writeEndElement();
					index++;
				}
			}
		}

		/**
		 * Holds the id, optional type, optional serializer and value of one registered resource.
		 * None of these fields is reassigned after construction.
		 */
		private static class ResourceEntry implements ValueHandler {
			private String id;
			private ReadListener serializer;
			private String type;
			private Object value;

			public String getType() {
				return type;
			}

			public ResourceEntry(String id, String type, ReadListener serializer, Object value) {
				this.value = value;
				this.id = id;
				this.serializer = serializer;
				this.type = type;
			}

			public String getId() {
				return id;
			}

			public ReadListener getSerializer() {
				return serializer;
			}

			public Object getValue() {
				return value;
			}
		}
	}
}
