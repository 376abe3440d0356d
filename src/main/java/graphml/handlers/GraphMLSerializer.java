package graphml.handlers;

import b.e.b.PathEntry;
import b.e.b.SerializationProperties;
import app.graphml.deserial.CollectionEvent;
import app.graphml.deserial.DeserializationListener;
import app.graphml.deserial.Deserializer;
import app.graphml.deserial.ElementEvent;
import app.graphml.deserial.ElementListener;
import app.graphml.deserial.NoOpVisitor;
import app.graphml.deserial.NodeCreator;
import app.graphml.deserial.NodeVisitor;
import app.graphml.deserial.af;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationAdapter;
import app.graphml.serialize.SerializationEvent;
import app.graphml.serialize.SerializationListener;
import app.graphml.serialize.WriteEvent;
import app.graphml.serialize.WriteListener;
import app.graphml.serialize.p;
import app.geometry.Environment;
import b.graph.Node2;
import b.graph.Settings;

import org.w3c.dom.Element;

/**
 * Registers the default node geometry and edge path handlers for both reading and writing, and
 * adds folder and group handling on top of the PathEntry configuration.
 */
public class GraphMLSerializer extends PathEntry {

    public GraphMLSerializer() {
        super();
        // Output handlers are registered before input handlers, once per instance.
        registerSerializers();
        registerHandlers();
    }

    protected void configureDeserializer(Settings graph, Deserializer deserializer) {
        super.configureDeserializer(graph, deserializer);
        // A subclass may return null from createReadHandler to skip folder-type handling on input.
        NodeVisitor visitor = this.createReadHandler(graph, deserializer);
        if (visitor != null) {
            deserializer.getVisitors().add(visitor);
        }

    }

    protected NodeVisitor createReadHandler(Settings graph, Deserializer deserializer) {
        return new GraphMLSerializer.FolderNodeSerializer();
    }

    protected NodeCreator createNodeCreator(Deserializer deserializer, Settings graph) {
        NodeCreator creator = super.createNodeCreator(deserializer, graph);
        // The base creator is wrapped only when the graph has all three hierarchy data providers;
        // otherwise node creation is left unchanged.
        return NodeFolderDecorator.isFolderDecorated(graph) ? new NodeFolderDecorator(creator) : creator;
    }

    protected void registerInputListeners(Settings graph, Deserializer deserializer) {
        super.registerInputListeners(graph, deserializer);
        // Graphics handlers are added only for Environment graphs.
        if (graph instanceof Environment) {
            deserializer.addElementListener(this.createNodeGraphicsHandler());
            deserializer.addElementListener(this.createEdgeGraphicsHandler());
        }

    }

    protected ElementListener createEdgeGraphicsHandler() {
        // A new handler is created for each element. It is offered only when no earlier listener
        // has handled the element and its yfiles.type is "edgegraphics".
        return new ElementListener() {
            public void onElement(CollectionEvent event) {
                Element element = event.getElement();
                EdgeGraphicsHandler handler = new EdgeGraphicsHandler();
                if (!event.isHandled()) {
                    if (handler.accepts(element)) {
                        event.addItem(handler);
                    }

                }
            }
        };
    }

    protected ElementListener createNodeGraphicsHandler() {
        return new ElementListener() {
            public void onElement(CollectionEvent event) {
                Element element = event.getElement();
                NodeGraphicsHandler handler = new NodeGraphicsHandler();
                if (!event.isHandled()) {
                    if (handler.accepts(element)) {
                        event.addItem(handler);
                    }

                }
            }
        };
    }

    private void registerHandlers() {
        super.addInputHandler((DeserializationListener) new DefaultNodeSerializer());
        super.addInputHandler((DeserializationListener) new DefaultEdgeSerializer());
    }

    protected void configureSerializer(Settings graph, GraphMLWriter writer) {
        super.configureSerializer(graph, writer);
        SerializationListener listener = this.createWriteHandler(graph, writer);
        if (listener != null) {
            writer.getSerializationListeners().add(listener);
        }

    }

    protected SerializationListener createWriteHandler(Settings graph, GraphMLWriter writer) {
        return new GraphMLSerializer.GroupFolderSerializer();
    }

    protected void configureLookup(Settings graph, GraphMLWriter writer) {
        super.configureLookup(graph, writer);
        // A null provider, returned for non-grouping graphs, leaves the writer lookup untouched.
        p provider = this.createGroupProvider(graph, writer);
        if (provider != null) {
            // The lookup class is loaded on first use and cached in the static mapperClass, which
            // GroupFolderSerializer shares.
            Class lookupType = mapperClass;
            if (mapperClass == null) {
                lookupType = mapperClass = loadClass("b.e.b.d.p");
            }

            writer.setLookup(lookupType, provider);
        }

    }

    protected p createGroupProvider(Settings graph, GraphMLWriter writer) {
        // Returns null when the graph is not a grouping graph.
        return GraphElementProvider.forGraph(graph);
    }

    protected void registerOutputListeners(Settings graph, GraphMLWriter writer) {
        super.registerOutputListeners(graph, writer);
        // The data writers are registered only for Environment graphs, because
        // EdgeGraphicsSerializer casts the model graph to Environment.
        if (graph instanceof Environment) {
            writer.addWriteListener(this.createEdgeDataHandler());
            writer.addWriteListener(this.createNodeDataHandler());
        }

    }

    protected WriteListener createEdgeDataHandler() {
        return new WriteListener() {
            public void onWrite(WriteEvent event) {
                event.register(new EdgeGraphicsSerializer(),
                        SerializationProperties.EDGE_GRAPHICS);
            }
        };
    }

    protected WriteListener createNodeDataHandler() {
        return new WriteListener() {
            public void onWrite(WriteEvent event) {
                event.register(new NodeGraphicsSerializer(),
                        SerializationProperties.NODE_GRAPHICS);
            }
        };
    }

    private void registerSerializers() {
        super.addOutputHandler((ReadListener) new DefaultNodeSerializer());
        super.addOutputHandler((ReadListener) new DefaultEdgeSerializer());
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static int suppressFlag;
    static Class mapperClass;
    static Class dataMapClass;
    private static final class DefaultEdgeSerializer extends AbstractEdgePathHandler {
        public String getElementName() {
            return "DefaultEdge";
        }

        public String getNamespaceUri() {
            return "http://www.yworks.com/xml/graphml";
        }

        public String getNamespacePrefix() {
            return null;
        }
    }

    private static final class DefaultNodeSerializer extends AbstractGeometryHandler {
        public String getElementName() {
            return "DefaultNode";
        }

        public String getNamespaceUri() {
            return "http://www.yworks.com/xml/graphml";
        }

        public String getNamespacePrefix() {
            return null;
        }
    }

    // Marks created nodes as folder or group nodes according to their yfiles.foldertype attribute.
    private static class FolderNodeSerializer extends NoOpVisitor {
        /**
         * This only acts when the context supplies the creation-property map. A missing or
         * unrecognized yfiles.foldertype attribute sets nothing.
         */
        public void onText(ElementEvent event) {
            af creationProperties = (af) event.getContext()
                    .lookup(dataMapClass == null ? (dataMapClass = loadClass("b.e.b.b.af")) : dataMapClass);
            if (creationProperties != null) {
                String folderType = event.getElement().getAttribute("yfiles.foldertype");
                if ("folder".equals(folderType)) {
                    creationProperties.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
                    if (suppressFlag == 0) {
                        return;
                    }
                }

                if ("group".equals(folderType)) {
                    creationProperties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
                }
            }

        }
    }

    // Writes yfiles.foldertype="group" for nodes that the registered provider does not accept.
    private static class GroupFolderSerializer extends SerializationAdapter {
        /**
         * Nodes the provider rejects are tagged so that FolderNodeSerializer marks them as group
         * nodes again on input. Under GraphElementProvider, these are the group nodes.
         */
        public void beginNode(SerializationEvent event) {
            GraphModel model = event.getModel();
            p provider = (p) model
                    .lookup(GraphMLSerializer.mapperClass == null
                            ? (GraphMLSerializer.mapperClass = loadClass("b.e.b.d.p"))
                            : GraphMLSerializer.mapperClass);
            if (provider != null) {
                Object current = model.getCurrentObject();
                if (current instanceof Node2 && !provider.accepts(model, (Node2) current)) {
                    model.getElementWriter().addAttribute("yfiles.foldertype", "group");
                }
            }
        }
    }
}
