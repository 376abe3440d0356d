/*
 * Wraps another NodeCreator so that nodes created during reading are entered into the graph's
 * hierarchy data. Edge and port creation pass straight to the delegate. For nodes, the delegate
 * creates the node first. Then, if creation properties are present, the node's id value is stored,
 * the node is marked as a group if flagged, and it is linked to a parent. Id values are kept in a
 * map so a later child can find its parent's value, which means a parent must be created before
 * its children.
 */
package graphml.handlers;

import app.graphml.NodeData;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.NodeCreator;
import app.graphml.deserial.BooleanPropertyMap;
import b.f.grouping.HierarchyKeys;
import app.graph.DataAcceptor;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.graph.Settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeFolderDecorator implements NodeCreator {
    public NodeFolderDecorator(NodeCreator delegate) {
        this.delegate = delegate;
        this.nodeValues = new HashMap();
    }

    public NodeCreator getDelegate() {
        return this.delegate;
    }

    public Node2 createNode(DeserializationContext context) {
        Node2 node = this.getDelegate().createNode(context);
        Class lookupType = dataMapClass;
        if (dataMapClass == null) {
            lookupType = dataMapClass = loadClass("app.graphml.deserial.BooleanPropertyMap");
        }

        // With no BooleanPropertyMap in the context, the node is returned as the delegate made it,
        // and no hierarchy data is written.
        BooleanPropertyMap creationProperties = (BooleanPropertyMap) context.lookup(lookupType);
        if (creationProperties != null) {
            Settings graph = context.getGraph();
            setFolderNodeValue(graph, node, this.storeValue(node));
            // Group marking depends on the group key that FolderNodeSerializer sets while reading
            // the node element.
            if (creationProperties.getBoolean("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE")) {
                setGroupNode(graph, node, true);
            }

            // The id value must be stored before the parent is linked, and the parent must already
            // have been stored earlier in the read.
            Node2 parent = this.getSecondNode(context);
            if (parent != null) {
                this.setParentNode(graph, node, parent);
            }
        }

        return node;
    }

    public Edge createEdge(DeserializationContext context, Node2 source, NodeData sourceData, Node2 target, NodeData targetData) {
        return this.getDelegate().createEdge(context, source, sourceData, target, targetData);
    }

    public NodeData createPort(DeserializationContext context, Node2 node) {
        return this.getDelegate().createPort(context, node);
    }

    /**
     * Uses the second entry of the context's node collection as the parent, and only when that
     * collection has more than two entries. Example: with entries [a, b, c] it returns b; with
     * exactly two it returns null.
     */
    protected Node2 getSecondNode(DeserializationContext context) {
        Collection nodes = context.getNodes();
        if (nodes.size() > 2) {
            Iterator iterator = nodes.iterator();
            iterator.next();
            return (Node2) iterator.next();
        } else {
            return null;
        }
    }

    /**
     * By default the id value is the node itself. Whatever this returns is what the node-id and
     * parent-id maps receive.
     */
    protected Object toValue(Node2 node) {
        return node;
    }

    private Object storeValue(Node2 node) {
        Object value = this.toValue(node);
        this.nodeValues.put(node, value);
        return value;
    }

    private Object fetchValue(Node2 node) {
        return this.nodeValues.get(node);
    }

    /**
     * Writes the stored id value of parent, not the parent node. If parent was never passed to
     * storeValue, the map lookup gives null and null is written.
     */
    private void setParentNode(Settings graph, Node2 node, Node2 parent) {
        NodeMap2 provider = graph.getDataProvider(HierarchyKeys.PARENT_NODE_ID);
        // A data provider that is not a DataAcceptor is skipped without error; the same applies in
        // the two setters below.
        if (provider instanceof DataAcceptor) {
            ((DataAcceptor) provider).set(node, this.fetchValue(parent));
        }

    }

    private static void setGroupNode(Settings graph, Node2 node, boolean group) {
        NodeMap2 provider = graph.getDataProvider(HierarchyKeys.GROUP_NODE);
        if (provider instanceof DataAcceptor) {
            ((DataAcceptor) provider).setBool(node, group);
        }

    }

    private static void setFolderNodeValue(Settings graph, Node2 node, Object value) {
        NodeMap2 provider = graph.getDataProvider(HierarchyKeys.NODE_ID);
        if (provider instanceof DataAcceptor) {
            ((DataAcceptor) provider).set(node, value);
        }

    }

    /**
     * True only when all three hierarchy providers exist; createElementFactory uses this to decide
     * whether to wrap.
     */
    static boolean isFolderDecorated(Settings graph) {
        return graph.getDataProvider(HierarchyKeys.NODE_ID) != null
                && graph.getDataProvider(HierarchyKeys.PARENT_NODE_ID) != null
                && graph.getDataProvider(HierarchyKeys.GROUP_NODE) != null;
    }

    private final NodeCreator delegate;
    /**
     * Maps each created node to its id value. Nothing in this class removes entries, so the map
     * grows with every node read through this decorator.
     */
    private final Map nodeValues;
    static Class dataMapClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
