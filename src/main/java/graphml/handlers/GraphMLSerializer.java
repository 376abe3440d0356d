/*
 * Extends PathEntry's XML reading and writing with node geometry, edge paths, and the group and
 * folder hierarchy. The constructor registers default node and edge handlers, and the protected
 * configure and create methods add per-graph listeners, visitors and type lookups. Graphs that are
 * Environments get graphics handlers for reading and graphics data serializers for writing. For
 * grouping graphs, GraphElementProvider is registered so GroupFolderSerializer can mark group
 * nodes. When reading, FolderNodeSerializer records folder and group flags, which
 * NodeFolderDecorator applies to the graph.
 */
package graphml.handlers;

import app.io.PathEntry;
import app.graphml.KeyScope;
import app.graphml.deserial.CollectionEvent;
import app.graphml.deserial.Deserializer;
import app.graphml.deserial.ElementEvent;
import app.graphml.deserial.ElementListener;
import app.graphml.deserial.NoOpVisitor;
import app.graphml.deserial.NodeCreator;
import app.graphml.deserial.NodeVisitor;
import app.graphml.deserial.BooleanPropertyMap;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationAdapter;
import app.graphml.serialize.SerializationListener;
import app.graphml.serialize.WriteEvent;
import app.graphml.serialize.WriteListener;
import app.graphml.serialize.TypeMapper;
import app.geometry.Environment;
import app.graph.Node2;
import app.graph.Settings;

import org.w3c.dom.Element;

public class GraphMLSerializer extends PathEntry {

    /**
     * Serializers are registered before deserializers, and each call creates new
     * DefaultNodeSerializer and DefaultEdgeSerializer objects, so reading and writing use separate
     * instances.
     */
    public GraphMLSerializer() {
        super();
        registerSerializers();
        registerHandlers();
    }

    /**
     * The base configuration runs first. A subclass that returns null from createReadHandler adds
     * no visitor.
     */
    protected void configureDeserializer(Settings graph, Deserializer deserializer) {
        super.configureDeserializer(graph, deserializer);
        NodeVisitor visitor = this.createReadHandler(graph, deserializer);
        if (visitor != null) {
            deserializer.getEventDispatcher().addVisitor(visitor);
        }

    }

    protected NodeVisitor createReadHandler(Settings graph, Deserializer deserializer) {
        return new GraphMLSerializer.FolderNodeSerializer();
    }

    /**
     * The decorator is used only when the graph has all three hierarchy data providers that
     * isFolderDecorated checks; otherwise the base factory is returned unchanged.
     */
    protected NodeCreator createElementFactory(Deserializer deserializer, Settings graph) {
        NodeCreator creator = super.createElementFactory(deserializer, graph);
        return NodeFolderDecorator.isFolderDecorated(graph) ? new NodeFolderDecorator(creator) : creator;
    }

    protected void configureInputHandlers(Settings graph, Deserializer deserializer) {
        super.configureInputHandlers(graph, deserializer);
        // The graphics listeners are added only for Environment graphs; for other graphs these
        // listeners do not claim graphics data elements.
        if (graph instanceof Environment) {
            deserializer.addElementListener(this.createNodeGraphicsHandler());
            deserializer.addElementListener(this.createEdgeGraphicsHandler());
        }

    }

    protected ElementListener createEdgeGraphicsHandler() {
        // A new handler is created for each element event and is added only when no one has
        // handled the event yet and its accepts test passes.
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
        super.addDeserializer(new DefaultNodeSerializer());
        super.addDeserializer(new DefaultEdgeSerializer());
    }

    protected void configureSerializer(Settings graph, GraphMLWriter writer) {
        super.configureSerializer(graph, writer);
        SerializationListener listener = this.createWriteHandler(graph, writer);
        if (listener != null) {
            writer.getSerializationRegistry().addListener(listener);
        }

    }

    protected SerializationListener createWriteHandler(Settings graph, GraphMLWriter writer) {
        return new GraphMLSerializer.GroupFolderSerializer();
    }

    /**
     * The TypeMapper Class object is cached in the static mapperClass, which GroupFolderSerializer
     * also uses, so both register and look up the provider under the same key.
     */
    protected void configureWriteLookup(Settings graph, GraphMLWriter writer) {
        super.configureWriteLookup(graph, writer);
        TypeMapper provider = this.createGroupProvider(graph, writer);
        if (provider != null) {
            Class lookupType = mapperClass;
            if (mapperClass == null) {
                lookupType = mapperClass = loadClass("app.graphml.serialize.TypeMapper");
            }

            writer.registerType(lookupType, provider);
        }

    }

    protected TypeMapper createGroupProvider(Settings graph, GraphMLWriter writer) {
        return GraphElementProvider.forGraph(graph);
    }

    protected void configureOutputHandlers(Settings graph, GraphMLWriter writer) {
        super.configureOutputHandlers(graph, writer);
        // Edge data is registered before node data, and each write event registers new serializer
        // instances under the matching key scope.
        if (graph instanceof Environment) {
            writer.addWriteListener(this.createEdgeDataHandler());
            writer.addWriteListener(this.createNodeDataHandler());
        }

    }

    protected WriteListener createEdgeDataHandler() {
        return new WriteListener() {
            public void onWrite(WriteEvent event) {
                event.register(new EdgeGraphicsSerializer(),
                        KeyScope.EDGE);
            }
        };
    }

    protected WriteListener createNodeDataHandler() {
        return new WriteListener() {
            public void onWrite(WriteEvent event) {
                event.register(new NodeGraphicsSerializer(),
                        KeyScope.NODE);
            }
        };
    }

    private void registerSerializers() {
        super.addSerializer(new DefaultNodeSerializer());
        super.addSerializer(new DefaultEdgeSerializer());
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static int suppressFlag;
    static Class mapperClass;
    /**
     * Cached Class object for BooleanPropertyMap, filled on the first lookup in
     * FolderNodeSerializer.
     */
    static Class dataMapClass;
    /**
     * Binds AbstractEdgePathHandler to the DefaultEdge element; its null prefix is passed through
     * to writeStartElement when writing.
     */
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

    /**
     * Binds AbstractGeometryHandler to the DefaultNode element in the same namespace, also with a
     * null prefix.
     */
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
         * Acts only when the context supplies a BooleanPropertyMap. The folder value sets the
         * folder key and the group value sets the group key; any other value, or a missing
         * attribute, sets neither.
         */
        public void onText(ElementEvent event) {
            BooleanPropertyMap creationProperties = (BooleanPropertyMap) event.getContext()
                    .lookup(dataMapClass == null ? (dataMapClass = loadClass("app.graphml.deserial.BooleanPropertyMap")) : dataMapClass);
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
         * Without a TypeMapper registered for the model, nothing is written. With
         * GraphElementProvider, a group node is rejected by accepts, so the folder type attribute
         * is written as group; ordinary nodes get no attribute.
         */
        public void beginNode(app.graphml.serialize.ElementEvent event) {
            GraphModel model = event.getContext();
            TypeMapper provider = (TypeMapper) model
                    .lookup(GraphMLSerializer.mapperClass == null
                            ? (GraphMLSerializer.mapperClass = loadClass("app.graphml.serialize.TypeMapper"))
                            : GraphMLSerializer.mapperClass);
            if (provider != null) {
                Object current = model.getCurrentItem();
                if (current instanceof Node2 && !provider.accepts(model, (Node2) current)) {
                    model.getOptions().writeAttribute("yfiles.foldertype", "group");
                }
            }
        }
    }
}
