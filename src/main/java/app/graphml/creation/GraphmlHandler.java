package app.graphml.creation;

import b.e.ClassNameMapping;
import b.e.b.Base64Codec;
import b.e.b.GraphmlBase;
import b.e.b.KeyScope;
import b.e.b.m;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.Deserializer;
import app.graphml.deserial.ElementFactory;
import app.graphml.deserial.GraphMLReadException;
import app.graphml.deserial.GraphMLReader;
import app.graphml.deserial.InputHandler;
import app.graphml.deserial.InputHandlerProvider;
import app.graphml.deserial.InputHandlerQuery;
import app.graphml.deserial.InputKeyType;
import app.graphml.deserial.ReadContext;
import app.graphml.serialize.ReadEvent;
import app.graphml.deserial.ReadEventAdapter;
import app.graphml.deserial.XmlNodes;
import app.graphml.deserial.af;
import app.graphml.serialize.GraphMLWriteException;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.OutputHandler;
import app.graphml.serialize.OutputHandlerProvider;
import app.graphml.serialize.OutputHandlerQuery;
import app.graphml.serialize.OutputKeyType;
import app.graphml.serialize.SerializationEvent;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.Serializer;
import app.graphml.serialize.WriteContext;
import app.graphml.serialize.WriteEvent;
import app.graphml.serialize.WriteEventAdapter;
import app.graphml.serialize.XmlAttribute;
import app.graphml.serialize.XmlWriter;
import app.graphml.serialize.p;
import b.graph.Edge;
import b.graph.GraphNode;
import b.graph.Settings;
import b.util.Log;
import b.view.Arrow;
import b.view.DiagramGraph;
import app.draw.EdgeLabel;
import b.view.EdgeRealizer;
import b.view.GenericEdgeRealizer;
import b.view.GenericNodeRealizer;
import b.view.LabelBase;
import b.view.LineType;
import app.draw.NodeLabel;
import b.view.NodePort;
import b.view.NodeRealizer;
import b.view.ShapeStyle;
import b.view.hierarchy.HierarchyManager;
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

public class GraphmlHandler extends GraphmlBase{

	List elementSerializers = new LinkedList();
	List resourceSerializers = new LinkedList();

	// cached class objects, resolved by name on first use
	static Class realizerClass, resourcesReaderClass, nameMapperClass, serializerClass, objectClass, registryClass, 
	entryListenerClass, nodeConfigClass, edgeConfigClass, portConfigClass, groupConfigClass,
	locatorClass, booleanPropertyMapClass;

	protected void addWriteRealizers(Settings settings, GraphMLWriter writer) {
		super.addWriteRealizers(settings, writer);
		p realizer = createRealizer(settings, writer);
		if (realizer != null) {
			Class cls;
			if (realizerClass == null) {
				cls = realizerClass = loadClass("b.e.b.d.p");
			} else {
				cls = realizerClass;
			}
			writer.registerType(cls, realizer);
		}
		Class handlerCls;
		if (resourcesReaderClass == null) {
			handlerCls = resourcesReaderClass = loadClass("b.e.b.a.aj");
		} else {
			handlerCls = resourcesReaderClass;
		}
		writer.registerType(handlerCls, new ResourceManager());
		Class nameCls;
		if (nameMapperClass == null) {
			nameCls = nameMapperClass = loadClass("b.e.b.m");
		} else {
			nameCls = nameMapperClass;
		}
		writer.registerType(nameCls, new NameMapper());
	}

	/**
	 * Returns null unless the graph is a DiagramGraph with a hierarchy manager; addWriteRealizers
	 * then skips that registration.
	 */
	protected p createRealizer(Settings settings, GraphMLWriter writer) {
		if (settings instanceof DiagramGraph) {
			HierarchyManager manager = HierarchyManager.getInstance(settings);
			if (manager != null) {
				return new HierarchyWriteSupport(manager, settings);
			}
		}
		return null;
	}

	/**
	 * Realizer serializers are registered before the dispatching serializers that iterate over
	 * their lists.
	 */
	public GraphmlHandler() {
		registerRealizerSerializers();
		registerSerializers();
		registerDeserializers();
	}

	/**
	 * Graphics, graph-scope and port handlers apply only to DiagramGraph instances. The resources
	 * handler is added for every graph, matching configureOutputHandlers.
	 */
	protected void configureInputHandlers(Settings settings, GraphMLReader reader) {
		super.configureInputHandlers(settings, reader);
		if (settings instanceof DiagramGraph) {
			reader.addInputHandlerProvider(createGraphInputHandlerProvider());
			reader.addInputHandlerProvider(createNodeGraphicsInputHandlerProvider());
			reader.addInputHandlerProvider(createEdgeGraphicsInputHandlerProvider());
			reader.addInputHandlerProvider(createPortInputHandlerProvider());
		}
		reader.addInputHandlerProvider(createResourcesInputHandlerProvider());
	}

	protected InputHandlerProvider createPortInputHandlerProvider() {
		return new InputHandlerProvider() {
			public void addHandlers(InputHandlerQuery query) {
				as portGraphics = new as();
				// Each handler is offered the key only if no earlier one has claimed it, so for
				// port keys graphics comes before geometry, and geometry before user data.
				if (!query.isHandled() && portGraphics.acceptKey(query.getKeyDefinition())) {
					query.addHandler(portGraphics);
				}
				PortGeometryInputHandler portGeometry = new PortGeometryInputHandler();
				if (!query.isHandled() && portGeometry.acceptKey(query.getKeyDefinition())) {
					query.addHandler(portGeometry);
				}
				PortUserDataInputHandler portUserData = new PortUserDataInputHandler();
				if (!query.isHandled() && portUserData.acceptKey(query.getKeyDefinition())) {
					query.addHandler(portUserData);
				}
			}
		};
	}

	protected InputHandlerProvider createGraphInputHandlerProvider() {
		return new InputHandlerProvider() {
			public void addHandlers(InputHandlerQuery query) {
				Element keyDefinition = query.getKeyDefinition();
				GraphScopeInputHandler handler = new GraphScopeInputHandler();
				if (!query.isHandled() && GraphmlBase.matchesScope(keyDefinition, KeyScope.GRAPH)
						&& handler.acceptAttributes(keyDefinition.getAttributes())) {
					query.addHandler(handler);
				}
			}
		};
	}

	protected InputHandlerProvider createNodeGraphicsInputHandlerProvider() {
		return new InputHandlerProvider() {
			public void addHandlers(InputHandlerQuery query) {
				Element keyDefinition = query.getKeyDefinition();
				NodeGraphicsInputHandler handler = new NodeGraphicsInputHandler();
				if (!query.isHandled() && handler.acceptKey(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	protected InputHandlerProvider createEdgeGraphicsInputHandlerProvider() {
		return new InputHandlerProvider() {
			public void addHandlers(InputHandlerQuery query) {
				Element keyDefinition = query.getKeyDefinition();
				EdgeGraphicsInputHandler handler = new EdgeGraphicsInputHandler();
				if (!query.isHandled() && handler.acceptKey(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	protected InputHandlerProvider createResourcesInputHandlerProvider() {
		return new InputHandlerProvider() {
			public void addHandlers(InputHandlerQuery query) {
				Element keyDefinition = query.getKeyDefinition();
				ResourcesInputHandler handler = new ResourcesInputHandler();
				if (!query.isHandled() && handler.acceptKey(keyDefinition)) {
					query.addHandler(handler);
				}
			}
		};
	}

	/**
	 * Output mirrors configureInputHandlers: graphics and port handlers only for DiagramGraph, the
	 * resources handler always.
	 */
	protected void configureOutputHandlers(Settings settings, GraphMLWriter writer) {
		super.configureOutputHandlers(settings, writer);
		if (settings instanceof DiagramGraph) {
			writer.addOutputHandlerProvider(createNodeGraphicsOutputHandlerProvider());
			writer.addOutputHandlerProvider(createEdgeGraphicsOutputHandlerProvider());
			writer.addOutputHandlerProvider(createPortOutputHandlerProvider());
		}
		writer.addOutputHandlerProvider(createResourcesOutputHandlerProvider());
	}

	protected OutputHandlerProvider createResourcesOutputHandlerProvider() {
		return new OutputHandlerProvider() {
			public void addHandlers(OutputHandlerQuery query) {
				// The resources key is declared only when a resource manager is found in the write
				// context; addWriteRealizers registers one for every writer this handler
				// configures.
				if (query.getContext().lookup(GraphmlHandler.resourcesReaderClass == null
						? (GraphmlHandler.resourcesReaderClass = GraphmlHandler.loadClass("b.e.b.a.aj"))
						: GraphmlHandler.resourcesReaderClass) != null) {
					query.addHandler(new ResourcesOutputHandler(), KeyScope.GRAPHML);
				}
			}
		};
	}

	protected OutputHandlerProvider createPortOutputHandlerProvider() {
		return new OutputHandlerProvider() {
			public void addHandlers(OutputHandlerQuery query) {
				query.addHandler(new PortGraphicsOutputHandler(), KeyScope.PORT);
				query.addHandler(new PortGeometryOutputHandler(), KeyScope.PORT);
				query.addHandler(new PortUserDataOutputHandler(), KeyScope.PORT);
			}
		};
	}

	protected OutputHandlerProvider createEdgeGraphicsOutputHandlerProvider() {
		return new OutputHandlerProvider() {
			public void addHandlers(OutputHandlerQuery query) {
				query.addHandler(new EdgeGraphicsOutputHandler(), KeyScope.EDGE);
			}
		};
	}

	protected OutputHandlerProvider createNodeGraphicsOutputHandlerProvider() {
		return new OutputHandlerProvider() {
			public void addHandlers(OutputHandlerQuery query) {
				query.addHandler(new NodeGraphicsOutputHandler(), KeyScope.NODE);
			}
		};
	}

	/**
	 * This list and configureDeserializers register the same value types in the same order. Keep
	 * them in step so every value written can be read back.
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
	}

	protected void configureDeserializers(Settings settings, GraphMLReader reader) {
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
	}

	private void registerDeserializers() {
		super.addDeserializer((Deserializer) new LineType.Handler());
		super.addDeserializer(new aa());
		super.addDeserializer(new aa.ModelDeserializer());
		super.addDeserializer(new t());
		super.addDeserializer(new t.ModelDeserializer());
		super.addDeserializer(new t.ParameterDeserializer());
		super.addDeserializer(new t.PlacementDeserializer());
		super.addDeserializer(new t.IconDeserializer());
		super.addDeserializer(new ViewProperties.Deserializer());
		super.addDeserializer((Deserializer) new Arrow.Handler());
		super.addDeserializer((Deserializer) new ShapeStyle.Handler());
		super.addDeserializer(new NodeRealizerDeserializer(this));
		super.addDeserializer(new EdgeRealizerDeserializer(this));
		super.addDeserializer(new RegisteredNodeRealizerDeserializer(this));
		super.addDeserializer(new RegisteredEdgeRealizerDeserializer(this));
	}

	private void registerSerializers() {
		super.addSerializer((Serializer) new LineType.Handler());
		super.addSerializer(new EdgeLabelSerializer());
		super.addSerializer(new EdgeLabelSerializer.ModelSerializer());
		super.addSerializer(new NodeLabelSerializer());
		super.addSerializer(new NodeLabelSerializer.ModelSerializer());
		super.addSerializer(new NodeLabelSerializer.ParameterSerializer());
		super.addSerializer(new NodeLabelSerializer.PlacementSerializer());
		super.addSerializer(new NodeLabelSerializer.IconSerializer());
		super.addSerializer(new ViewProperties.Serializer());
		super.addSerializer((Serializer) new Arrow.Handler());
		super.addSerializer((Serializer) new ShapeStyle.Handler());
		super.addSerializer(new Serializer() {
			public void serialize(SerializationEvent event) throws GraphMLWriteException {
				WriteContext context = event.getContext();
				Object item = event.getItem();
				if (item instanceof NodeRealizer) {
					NodeRealizer realizer = (NodeRealizer) item;
					XmlWriter xmlWriter = context.getWriter();
					NodeRealizerSerializer serializer = DefaultNodeRealizerSerializer.getInstance();
					if (serializer.canHandle(realizer, context)) {
						xmlWriter.writePrefixedStartElement(serializer.getName(), serializer.getNamespaceUri(), serializer.getNamespacePrefix());
						serializer.writeAttributes(realizer, xmlWriter, context);
						serializer.write(realizer, xmlWriter, context);
						xmlWriter.writeEndElement();
						event.setHandled(true);
					}
				}
			}
		});
		super.addSerializer(new Serializer() {
			public void serialize(SerializationEvent event) throws GraphMLWriteException {
				WriteContext context = event.getContext();
				Object item = event.getItem();
				if (item instanceof EdgeRealizer) {
					EdgeRealizer realizer = (EdgeRealizer) item;
					XmlWriter xmlWriter = context.getWriter();
					EdgeRealizerSerializer serializer = DefaultEdgeRealizerSerializer.getInstance();
					if (serializer.canHandle(realizer, context)) {
						xmlWriter.writePrefixedStartElement(serializer.getName(), serializer.getNamespaceUri(), serializer.getNamespacePrefix());
						serializer.writeAttributes(realizer, xmlWriter, context);
						serializer.write(realizer, xmlWriter, context);
						xmlWriter.writeEndElement();
						event.setHandled(true);
					}
				}
			}
		});
		super.addSerializer(new Serializer() {
			public void serialize(SerializationEvent event) throws GraphMLWriteException {
				boolean alternate = FlowControl.alternate;
				WriteContext context = event.getContext();
				Object item = event.getItem();
				if (item instanceof NodeRealizer) {
					NodeRealizer realizer = (NodeRealizer) item;
					XmlWriter xmlWriter = context.getWriter();
					// Candidates are asked in list order, and those whose canHandle is false are
					// skipped. The first match writes one element with its own name, namespace and
					// prefix, then marks the event handled and returns. If none matches, the event
					// stays unhandled.
					candidates: for (Object entry : GraphmlHandler.this.elementSerializers) {
						NodeRealizerSerializer serializer = (NodeRealizerSerializer) entry;
						do {
							if (!serializer.canHandle(realizer, context)) {
								continue candidates;
							}
							xmlWriter.writePrefixedStartElement(serializer.getName(), serializer.getNamespaceUri(), serializer.getNamespacePrefix());
							serializer.writeAttributes(realizer, xmlWriter, context);
							serializer.write(realizer, xmlWriter, context);
							xmlWriter.writeEndElement();
							event.setHandled(true);
						} while (alternate);
						return;
					}
				}
			}
		});
		super.addSerializer(new Serializer() {
			public void serialize(SerializationEvent event) throws GraphMLWriteException {
				boolean alternate = FlowControl.alternate;
				WriteContext context = event.getContext();
				Object item = event.getItem();
				if (item instanceof EdgeRealizer) {
					EdgeRealizer realizer = (EdgeRealizer) item;
					XmlWriter xmlWriter = context.getWriter();
					// Edge counterpart of the node dispatch above; it walks resourceSerializers,
					// which holds the EdgeRealizerSerializer instances.
					candidates: for (Object entry : GraphmlHandler.this.resourceSerializers) {
						EdgeRealizerSerializer serializer = (EdgeRealizerSerializer) entry;
						do {
							if (!serializer.canHandle(realizer, context)) {
								continue candidates;
							}
							xmlWriter.writePrefixedStartElement(serializer.getName(), serializer.getNamespaceUri(), serializer.getNamespacePrefix());
							serializer.writeAttributes(realizer, xmlWriter, context);
							serializer.write(realizer, xmlWriter, context);
							xmlWriter.writeEndElement();
							event.setHandled(true);
						} while (alternate);
						return;
					}
				}
			}
		});
	}

	protected void configureReadLookup(Settings settings, GraphMLReader reader) {
		super.configureReadLookup(settings, reader);
		Class registryCls;
		if (registryClass == null) {
			registryCls = registryClass = loadClass("b.e.b.a.ai");
		} else {
			registryCls = registryClass;
		}
		reader.registerType(registryCls, new ResourceRegistry());
		Class nodeRealizerCls;
		if (entryListenerClass == null) {
			nodeRealizerCls = entryListenerClass = loadClass("b.e.b.a.l$a");
		} else {
			nodeRealizerCls = entryListenerClass;
		}
		// unknown configurations are registered under their name with the default configuration
		reader.registerType(nodeRealizerCls, new l.a() {
			public void afterNodeRealizerRead(Node node, GenericNodeRealizer realizer, ReadContext context) {
				// getAttribute yields an empty string when the attribute is absent, so realizers
				// without a configuration name are left alone. After the first substitution the
				// name is known to the factory. Later elements with the same name then read
				// without a warning and keep that name when written again.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						GenericNodeRealizer.Factory factory = GenericNodeRealizer.getFactory();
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
		if (nodeConfigClass == null) {
			edgeRealizerCls = nodeConfigClass = loadClass("b.e.b.a.f$a");
		} else {
			edgeRealizerCls = nodeConfigClass;
		}
		reader.registerType(edgeRealizerCls, new f.a() {
			public void afterEdgeRealizerRead(Node node, GenericEdgeRealizer realizer, ReadContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						GenericEdgeRealizer.Factory factory = GenericEdgeRealizer.getFactory();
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
		if (edgeConfigClass == null) {
			portCls = edgeConfigClass = loadClass("b.e.b.a.as$a");
		} else {
			portCls = edgeConfigClass;
		}
		reader.registerType(portCls, new as.a() {
			public void afterPortRead(NodePort port, Node node, ReadContext context) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String configuration = ((Element) node).getAttribute("configuration");
					if (configuration.length() > 0) {
						NodePort.Factory factory = NodePort.getFactory();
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
		if (portConfigClass == null) {
			nodeLabelCls = portConfigClass = loadClass("b.e.b.a.t$b");
		} else {
			nodeLabelCls = portConfigClass;
		}
		reader.registerType(nodeLabelCls, new t.b() {
			public void afterNodeLabelRead(NodeLabel label, Node node, ReadContext context) {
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
		if (groupConfigClass == null) {
			edgeLabelCls = groupConfigClass = loadClass("b.e.b.a.aa$b");
		} else {
			edgeLabelCls = groupConfigClass;
		}
		reader.registerType(edgeLabelCls, new aa.b() {
			public void afterEdgeLabelRead(EdgeLabel label, Node node, ReadContext context) {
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
			nameCls = nameMapperClass = loadClass("b.e.b.m");
		} else {
			nameCls = nameMapperClass;
		}
		reader.registerType(nameCls, new NameMapper());
	}

	protected void configureWriteEvents(Settings settings, GraphMLWriter writer) {
		super.configureWriteEvents(settings, writer);
		writer.getWriteEvents().addListener(new WriteEventAdapter() {
			public void onWritingNode(WriteEvent event) {
				HierarchyManager manager = HierarchyManager.getInstance(event.getContext().getGraph());
				if (manager != null) {
					Object item = event.getContext().getCurrentItem();
					if (item instanceof GraphNode) {
						GraphNode node = (GraphNode) item;
						// A folder node gets only the folder marker. The group marker is written
						// for group nodes that are not folders. The reader below turns the same
						// two values back into creation properties.
						if (manager.isFolderNode(node)) {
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
			locatorCls = locatorClass = loadClass("b.e.b.d.s");
		} else {
			locatorCls = locatorClass;
		}
		writer.registerType(locatorCls, new GraphWriteSupport());
	}

	protected void configureReadEvents(Settings settings, GraphMLReader reader) {
		super.configureReadEvents(settings, reader);
		reader.getReadEvents().addListener(new ReadEventAdapter() {
			public void onNodeStarted(ReadEvent event) {
				af properties = (af) event.getContext().lookup(GraphmlHandler.booleanPropertyMapClass == null
						? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("b.e.b.b.af"))
						: GraphmlHandler.booleanPropertyMapClass);
				if (properties != null) {
					// Values other than "folder" and "group", or a missing attribute, set no
					// creation property.
					String folderType = event.getElement().getAttribute("yfiles.foldertype");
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

			public void onNodeRead(ReadEvent event) {
				boolean alternate = FlowControl.alternate;
				ReadContext context = event.getContext();
				if (context.getGraph() instanceof DiagramGraph) {
					af properties = (af) context.lookup(GraphmlHandler.booleanPropertyMapClass == null
							? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("b.e.b.b.af"))
							: GraphmlHandler.booleanPropertyMapClass);
					if (properties != null) {
						Object ports = properties.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
						if (ports instanceof Collection) {
							Collection collection = (Collection) ports;
							if (!collection.isEmpty()) {
								DiagramGraph graph = (DiagramGraph) context.getGraph();
								GraphNode node = (GraphNode) context.getCurrentItem();
								// attach ports that do not belong to a realizer yet
								for (Object element : collection) {
									NodePort port = (NodePort) element;
									// Only ports not yet owned by a realizer are added, so a port
									// already attached elsewhere is never added a second time.
									if (port.getRealizer() == null) {
										graph.getNodeRealizer(node).addPort(port);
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

			public void onEdgeRead(ReadEvent event) {
				boolean alternate = FlowControl.alternate;
				ReadContext context = event.getContext();
				if (context.getGraph() instanceof DiagramGraph) {
					af properties = (af) context.lookup(GraphmlHandler.booleanPropertyMapClass == null
							? (GraphmlHandler.booleanPropertyMapClass = GraphmlHandler.loadClass("b.e.b.b.af"))
							: GraphmlHandler.booleanPropertyMapClass);
					if (properties != null) {
						DiagramGraph graph = (DiagramGraph) context.getGraph();
						Edge edge = (Edge) context.getCurrentItem();
						HierarchyManager manager = graph.getHierarchyManager();
						// A port binds directly to the edge realizer when there is no hierarchy
						// manager, the edge is not an inter-edge, or its real source is its own
						// source node. Otherwise the port is stored in the inter-edge data, keyed
						// by the real source node, so each real endpoint keeps its own port.
						Object sourcePort = properties.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
						if (sourcePort instanceof NodePort) {
							boolean direct = manager == null || !manager.isInterEdge(edge) || manager.getRealSource(edge) == edge.source();
							if (direct) {
								((NodePort) sourcePort).bindSourcePort(graph.getEdgeRealizer(edge));
							}
							// inter edges keep their port per real source node
							if (!direct || alternate) {
								Map portsByNode = (Map) manager.getInterEdgeData(edge).getProperty("HierarchyManager.InterEdgeData.SOURCE_PORT");
								// The per-edge map is created on first use and then shared by
								// later reads for the same inter-edge.
								if (portsByNode == null) {
									portsByNode = new HashMap();
									manager.getInterEdgeData(edge).setProperty("HierarchyManager.InterEdgeData.SOURCE_PORT", portsByNode);
								}
								portsByNode.put(manager.getRealSource(edge), sourcePort);
							}
						}
						Object targetPort = properties.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
						if (targetPort instanceof NodePort) {
							// Target side of the same rule, keyed by the real target node.
							boolean direct = manager == null || !manager.isInterEdge(edge) || manager.getRealTarget(edge) == edge.target();
							if (direct) {
								((NodePort) targetPort).bindTargetPort(graph.getEdgeRealizer(edge));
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
	 * A graph with a hierarchy manager gets the hierarchy-aware factory. Other DiagramGraph
	 * instances get the plain one, and any other graph falls back to the base factory.
	 */
	protected ElementFactory createElementFactory(GraphMLReader reader, Settings settings) {
		if (settings instanceof DiagramGraph) {
			if (HierarchyManager.getInstance(settings) != null) {
				return new HierarchyElementFactory();
			}
			return new GraphElementFactory();
		}
		return super.createElementFactory(reader, settings);
	}

	/**
	 * Because each call inserts at the head, the last line of each kind is tried first. Here
	 * SelfLoopEdgeRealizerSerializer is asked before the other edge serializers, and
	 * SvgNodeRealizerSerializer before the other node serializers. Reordering these lines changes
	 * which serializer writes a realizer that several of them accept.
	 */
	protected void registerRealizerSerializers() {
		addRealizerSerializer(new ShapeNodeRealizerSerializer());
		addRealizerSerializer(new ImageNodeRealizerSerializer());
		addRealizerSerializer(new GroupNodeRealizerSerializer());
		addRealizerSerializer(new l());
		addRealizerSerializer(new ProxyNodeRealizerSerializer());
		addRealizerSerializer(new TableNodeRealizerSerializer());
		addRealizerSerializer(new SvgNodeRealizerSerializer());
		addRealizerSerializer(new PolyLineEdgeRealizerSerializer());
		addRealizerSerializer(new ArcEdgeRealizerSerializer());
		addRealizerSerializer(new BezierEdgeRealizerSerializer());
		addRealizerSerializer(new SplineEdgeRealizerSerializer());
		addRealizerSerializer(new QuadCurveEdgeRealizerSerializer());
		addRealizerSerializer(new f());
		addRealizerSerializer(new SelfLoopEdgeRealizerSerializer());
	}

	protected void configureSerializationProperties(Settings settings, GraphMLWriter writer) {
		super.configureSerializationProperties(settings, writer);
		writer.setSerializationProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
	}

	/**
	 * Reading is lenient by default: unknown realizers, resource errors and postprocessor errors
	 * do not stop the read.
	 */
	protected void configureDeserializationProperties(Settings settings, GraphMLReader reader) {
		super.configureDeserializationProperties(settings, reader);
		reader.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
		reader.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
		reader.setDeserializationProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
	}

	/**
	 * New serializers go to the head of the list. The dispatching serializers stop at the first
	 * entry whose canHandle accepts, so the most recently added one wins. Entries added after
	 * construction therefore take precedence over all those from registerRealizerSerializers. A
	 * null argument is rejected here, not at write time.
	 */
	public void addRealizerSerializer(NodeRealizerSerializer serializer) {
		if (serializer == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		elementSerializers.add(0, serializer);
	}

	/**
	 * Same head-insertion rule as the node variant: the latest edge serializer is asked first.
	 */
	public void addRealizerSerializer(EdgeRealizerSerializer serializer) {
		if (serializer == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		resourceSerializers.add(0, serializer);
	}

	/**
	 * Removes the first equal entry; absent or null arguments change nothing.
	 */
	public void removeRealizerSerializer(NodeRealizerSerializer serializer) {
		elementSerializers.remove(serializer);
	}

	public void removeRealizerSerializer(EdgeRealizerSerializer serializer) {
		resourceSerializers.remove(serializer);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * lookups in field initializers and anonymous classes need no throws clause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The same mapper is registered for writing and reading, so class names go out through
	 * toExternalName and come back through toInternalName.
	 */
	private static class NameMapper implements m {
		public String mapOutputName(String name, WriteContext context) {
			return ClassNameMapping.toExternalName(name);
		}

		public String mapInputName(String name, ReadContext context) {
			return ClassNameMapping.toInternalName(name);
		}
	}

	static final class ImageDeserializer implements Deserializer {
		private static final ImageDeserializer INSTANCE = new ImageDeserializer();
		private GraphicsEnvironment environment;
		private GraphicsConfiguration configuration;

		private ImageDeserializer() {}

		public static ImageDeserializer getInstance() {
			return INSTANCE;
		}

		protected Object decodeImage(Node node, ReadContext context) throws GraphMLReadException {
			if (node == null) {
				return null;
			}
			byte[] data = Base64Codec.decode(node.getNodeValue());
			ByteArrayInputStream stream = null;
			Image image;
			try {
				stream = new ByteArrayInputStream(data);
				BufferedImage rawImage = ImageIO.read(stream);
				// Without a display there is no screen device to match, so the image from ImageIO
				// is returned as read.
				if (GraphicsEnvironment.isHeadless()) {
					return rawImage;
				}
				try {
					// Copying into a screen-compatible image is optional. Any failure falls back
					// to the image as read, with a warning.
					image = createCompatibleImage(rawImage.getWidth(null), rawImage.getHeight(null), rawImage);
				} catch (Exception e) {
					Log.warn("Creating optimized image failed, returning raw image IO image: " + e.getMessage());
					return rawImage;
				}
			} catch (IOException e) {
				String message = "Cannot load image from embedded location: " + e.getMessage();
				// configureDeserializationProperties sets this flag, so by default a broken
				// embedded image logs a warning and yields null instead of aborting the read.
				if (GraphmlProperties.isEnabled(context, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
					Log.warn(message + ", ignoring");
					return null;
				}
				throw new GraphMLReadException(message, e);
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

		protected Image createCompatibleImage(int width, int height, BufferedImage image) {
			GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// The screen configuration is cached and refreshed only when the local graphics
			// environment instance changes or none has been obtained yet.
			if (environment != localGraphicsEnvironment || configuration == null) {
				environment = localGraphicsEnvironment;
				configuration = environment.getDefaultScreenDevice().getDefaultConfiguration();
			}
			BufferedImage compatible = configuration.createCompatibleImage(width, height, image.getColorModel().getTransparency());
			Graphics2D graphics = (Graphics2D) compatible.getGraphics();
			try {
				// Clearing with a fully transparent colour before drawing keeps the transparent
				// parts of the source transparent in the copy.
				graphics.setBackground(new Color(255, 255, 255, 0));
				graphics.clearRect(0, 0, width, height);
				graphics.drawImage(image, 0, 0, null);
			} finally {
				graphics.dispose();
			}
			return compatible;
		}

		public void deserialize(DeserializationEvent event) throws GraphMLReadException {
			Node node = event.getXmlNode();
			// Only a text node carries the Base64 data; any other node leaves the event without a
			// result.
			if (node.getNodeType() == Node.TEXT_NODE) {
				event.setResult(decodeImage(node, event.getContext()));
			}
		}
	}

	static final class ImageSerializer implements Serializer {
		private static final ImageSerializer INSTANCE = new ImageSerializer();

		private ImageSerializer() {}

		public static ImageSerializer getInstance() {
			return INSTANCE;
		}

		protected void writeImage(Image image, XmlWriter writer, WriteContext context) throws SerializationException {
			String encoded = null;
			ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("png").next();
			if (imageWriter != null) {
				// Redrawing into an ARGB buffer gives the PNG writer a BufferedImage with an alpha
				// channel, whatever kind of Image was passed in.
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
					encoded = Base64Codec.encode(stream.toByteArray());
				} catch (IOException e) {
					// configureSerializationProperties sets this flag, so by default an encoding
					// failure logs a warning and writes no text instead of throwing.
					if (GraphmlProperties.isEnabled(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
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
			// Nothing is written when encoding failed or was skipped, leaving the element empty.
			if (encoded != null) {
				writer.writeText(encoded);
			}
		}

		public void serialize(SerializationEvent event) throws SerializationException {
			Object item = event.getItem();
			if (item instanceof Image) {
				writeImage((Image) item, event.getWriter(), event.getContext());
				event.setHandled(true);
			}
		}
	}

	/**
	 * Reads graph-level resource definitions into the registry found in the read context. Without
	 * such a registry the data is skipped.
	 */
	private static class ResourcesInputHandler implements InputHandler {
		public boolean acceptKey(Element keyDefinition) {
			boolean alternate = FlowControl.alternate;
			NamedNodeMap attributes = keyDefinition.getAttributes();
			String type = null;
			// The attribute name is compared after lower-casing, so its case in the file does not
			// matter. The value must be exactly "resources".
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

		public InputKeyType getKeyType() {
			return InputKeyType.COMPLEX;
		}

		public void readData(ReadContext context, Node node) {
			boolean alternate = FlowControl.alternate;
			ai registry = (ai) context.lookup(GraphmlHandler.registryClass == null
					? (GraphmlHandler.registryClass = GraphmlHandler.loadClass("b.e.b.a.ai"))
					: GraphmlHandler.registryClass);
			if (registry != null) {
				Node resourcesNode = null;
				// Only the first matching Resources child is used; any further ones in the same
				// data element are ignored.
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					Node child = node.getChildNodes().item(i);
					if (alternate) {
						return;
					}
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
							// Resources are keyed by their id attribute; a later Resource with the
							// same id replaces the earlier one in the HashMap.
							registry.addResource(child.getAttributes().getNamedItem("id").getNodeValue(), child);
						}
						if (alternate) {
							break;
						}
					}
				}
			}
		}

		public void applyDefault(ReadContext context) {}
	}

	private static class ResourcesOutputHandler implements OutputHandler {
		public OutputKeyType getKeyType() {
			return OutputKeyType.COMPLEX;
		}

		/**
		 * These attributes mark the key as the resources key at graphml scope;
		 * ResourcesInputHandler.acceptKey recognises it by the same type value.
		 */
		public Collection getKeyAttributes() {
			Collection attributes = new ArrayList();
			attributes.add(new XmlAttribute("yfiles.type", null, "resources"));
			attributes.add(new XmlAttribute("for", null, "graphml"));
			return attributes;
		}

		public Collection getDefaultAttributes() {
			return new ArrayList();
		}

		/**
		 * Never treated as default, so the Resources element is always written, even when no
		 * resource was registered.
		 */
		public boolean isDefaultValue(WriteContext context) {
			return false;
		}

		public void writeValue(WriteContext context) throws GraphMLWriteException {
			XmlWriter writer = context.getWriter();
			writer.writeStartElement("Resources", "http://www.yworks.com/xml/graphml");
			Class managerCls;
			if (GraphmlHandler.resourcesReaderClass == null) {
				managerCls = GraphmlHandler.resourcesReaderClass = GraphmlHandler.loadClass("b.e.b.a.aj");
			} else {
				managerCls = GraphmlHandler.resourcesReaderClass;
			}
			aj manager = (aj) context.lookup(managerCls);
			if (manager != null) {
				manager.writeResources(context, writer);
			}
			writer.writeEndElement();
		}

		public void writeKeyContent(WriteContext context) {}
	}

	private static class ResourceRegistry implements ai {
		private HashMap resources = new HashMap();

		/**
		 * An unknown id yields null. Once a value has been resolved, it is cached per id, even
		 * when null, and later calls return it whatever deserializer or type they pass. If the
		 * stored element has no content node, loaded stays false, so the lookup is repeated on
		 * every request for that id.
		 */
		public Object getResource(String id, Deserializer deserializer, Class type, ReadContext context) throws GraphMLReadException {
			CachedResource entry = (CachedResource) resources.get(id);
			if (entry == null) {
				return null;
			}
			// resources are decoded lazily on first request
			if (!entry.loaded) {
				Node node = XmlNodes.getContent(entry.node);
				if (node == null) {
					entry.value = null;
					return null;
				}
				resolve: {
					if (deserializer != null) {
						DeserializationEvent event = new DeserializationEvent(this, context, node, type);
						deserializer.deserialize(event);
						if (!event.isHandled()) {
							break resolve;
						}
						entry.value = event.getResult();
						if (!FlowControl.alternate) {
							break resolve;
						}
					}
					entry.value = context.deserialize(context, node, type);
				}
				entry.loaded = true;
			}
			return entry.value;
		}

		public void addResource(String id, Node node) {
			CachedResource entry = new CachedResource();
			entry.node = node;
			resources.put(id, entry);
		}

		private static class CachedResource {
			private Object value;
			private Node node;
			private boolean loaded;
		}
	}

	private static class ResourceManager implements aj {
		private int lastId;
		private HashMap resources = new HashMap();
		private List order = new LinkedList();

		public Resource register(Object value, Serializer serializer) {
			return registerTyped(value, serializer, null);
		}

		/**
		 * Values are deduplicated by equals/hashCode through the HashMap. Registering an equal
		 * value again returns the first entry, keeping its id, type and serializer. Ids count up
		 * from 1 per manager, so registering A, B, A yields ids "1", "2", "1".
		 */
		public Resource registerTyped(Object value, Serializer serializer, String type) {
			if (isRegistered(value)) {
				return (Resource) resources.get(value);
			}
			lastId++;
			String id = String.valueOf(lastId);
			ResourceEntry entry = new ResourceEntry(id, type, serializer, value);
			resources.put(value, entry);
			order.add(entry);
			return entry;
		}

		public Collection getResources() {
			return order;
		}

		public boolean isRegistered(Object value) {
			return resources.containsKey(value);
		}

		/**
		 * Entries are written in registration order, each as a Resource element whose id is the
		 * one handed out by registerTyped. A type attribute is written only when the type is
		 * non-empty. With no serializer of its own, a value goes through the context's general
		 * serialization.
		 */
		public void writeResources(WriteContext context, XmlWriter writer) throws GraphMLWriteException {
			boolean alternate = FlowControl.alternate;
			int index = 0;
			// writing a resource may register further ones, so work on snapshots until all are written
			while (index < order.size()) {
				// The copy is needed because iterating the live LinkedList while a serializer
				// appends to it would fail on the next iterator step. The copy is re-taken on each
				// outer pass. For example, if order holds 2 entries and writing entry 2 registers
				// a third, the inner loop ends with index 2 and order.size() 3. A new copy then
				// resumes at position 2 and writes only the third entry.
				List snapshot = new LinkedList(order);
				// Starting the iterator at index skips every entry already written on an earlier
				// pass, so no Resource element is written twice.
				Iterator iterator = snapshot.listIterator(index);
				while (iterator.hasNext()) {
					Resource resource = (Resource) iterator.next();
					Serializer serializer = resource.getSerializer();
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
						serializer.serialize(new SerializationEvent(this, context, resource.getValue()));
					} else {
						context.serialize(resource.getValue());
					}
					writer.writeEndElement();
					index++;
				}
			}
		}

		private static class ResourceEntry implements Resource {
			private String id;
			private Serializer serializer;
			private String type;
			private Object value;

			public String getType() {
				return type;
			}

			public ResourceEntry(String id, String type, Serializer serializer, Object value) {
				this.value = value;
				this.id = id;
				this.serializer = serializer;
				this.type = type;
			}

			public String getId() {
				return id;
			}

			public Serializer getSerializer() {
				return serializer;
			}

			public Object getValue() {
				return value;
			}
		}
	}
}
