/*
 * Layers a child scope over another DeserializationContext: services and lookup keys stored here
 * shadow the inner context's, while the registry and actual deserialization go to the inner one.
 * The value-taking constructor pushes the value onto the front of the inner node collection and,
 * if it is a Settings, makes it the graph this scope reports.
 */
package app.graphml.deserial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ContextWrapper implements DeserializationContext {
	private final DeserializationContext inner;
	private final Object value;
	private final Collection values;
	private Map map;
	private app.graphml.ObjectStore registry;
	private app.graph.Settings graphRoot;

	public ContextWrapper( DeserializationContext inner, Object value ) {
		this.inner = inner;
		this.value = value;
		// The list is sized one larger than the inner collection; index 0 holds the new value so
		// getNodes stays most recent first, e.g. inner [b, a] becomes [v, b, a].
		List list = new ArrayList(inner.getNodes().size() + 1);
		list.add(0, value);
		list.addAll(inner.getNodes());
		this.values = list;
		if( value instanceof app.graph.Settings ) {
			graphRoot = (app.graph.Settings)value;
		}
	}

	public ContextWrapper( DeserializationContext inner ) {
		this.inner = inner;
		this.value = inner.getValue();
		// Shares the inner collection instead of copying it; graphRoot stays null, so getGraph
		// defers to the inner context.
		this.values = inner.getNodes();
	}

	public DeserializationContext getWrapped() {
		return inner;
	}

	public Object getService( Class type ) {
		if( registry != null ) {
			Object service = registry.get(type);
			// A local entry that is null falls through to the inner context, so registering null
			// cannot hide an inner service.
			if( service != null ) return service;
		}
		// Asking for ContextWrapper itself returns this wrapper instead of the inner context's
		// answer.
		return (type == ContextWrapper.class) ? this : inner.getService(type);
	}

	public void register( Class type, Object service ) {
		if( registry == null ) {
			registry = new app.graphml.ObjectStore();
		}
		registry.put(type, service);
	}

	public void unregister( Class type ) {
		if( registry != null ) {
			registry.remove(type);
		}
	}

	public Collection getNodes() {
		return Collections.unmodifiableCollection(values);
	}

	public Object getValue() {
		return value;
	}

	public EventDispatcher getRegistry() {
		return inner.getRegistry();
	}

	public app.graph.Settings getGraph() {
		return graphRoot != null ? graphRoot : inner.getGraph();
	}

	public Object lookup( Object key ) {
		if( map != null ) {
			Object found = map.get(key);
			if( found != null ) return found;
		}
		return inner.lookup(key);
	}

	public void put( Object key, Object value ) {
		if( map == null ) {
			map = new HashMap();
		}
		map.put(key, value);
	}

	public void remove( Object key ) {
		if( map != null ) {
			map.remove(key);
		}
	}

	public Object deserialize( DeserializationContext context, Node node, Class type ) throws DeserializationException {
		// A null node yields null without asking the inner context; otherwise the given context,
		// not the inner one, is passed on so callbacks see this scope.
		return node == null ? null : inner.deserialize(context, node, type);
	}

	public Object deserializeNode( Node node ) throws DeserializationException {
		// Passes this wrapper as the context so its local services and keys apply during reading.
		return deserialize(this, node, null);
	}

}
