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

	/**
	 * The new value goes to the front, so getNodes keeps the most recent entry first. A Settings
	 * value also becomes the graph this wrapper reports.
	 */
	public ContextWrapper( DeserializationContext inner, Object value ) {
		this.inner = inner;
		this.value = value;
		List nl = new ArrayList(inner.getNodes().size() + 1);
		nl.add(0, value);
		nl.addAll(inner.getNodes());
		this.values = nl;
		if( value instanceof app.graph.Settings ) {
			graphRoot = (app.graph.Settings)value;
		}
	}

	/**
	 * Shares the inner value and node collection. The graph is always taken from inner.
	 */
	public ContextWrapper( DeserializationContext inner ) {
		this.inner = inner;
		this.value = inner.getValue();
		this.values = inner.getNodes();
	}

	public DeserializationContext getWrapped() {
		return inner;
	}

	/**
	 * Services registered locally win over inner ones. Asking for ContextWrapper returns this
	 * wrapper, not an enclosing one.
	 */
	public Object getService( Class name ) {
		if( registry != null ) {
			Object svc = registry.get(name);
			if( svc != null ) return svc;
		}
		return (name == ContextWrapper.class) ? this : inner.getService(name);
	}

	public void register( Class name, Object svc ) {
		if( registry == null ) {
			registry = new app.graphml.ObjectStore();
		}
		registry.put(name, svc);
	}

	public void unregister( Class name ) {
		if( registry != null ) {
			registry.remove(name);
		}
	}

	public Collection getNodes() {
		// Read-only view. The collection built by the first constructor is this wrapper's own
		// list.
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

	/**
	 * Local entries shadow inner ones. A local null falls through to inner, so put(key, null)
	 * cannot hide an inner value.
	 */
	public Object lookup( Object key ) {
		if( map != null ) {
			Object o = map.get(key);
			if( o != null ) return o;
		}
		return inner.lookup(key);
	}

	public void put( Object key, Object el ) {
		if( map == null ) {
			map = new HashMap();
		}
		map.put(key, el);
	}

	public void remove( Object key ) {
		if( map != null ) {
			map.remove(key);
		}
	}

	public Object deserialize( DeserializationContext context, Node nd, Class type ) throws DeserializationException {
		// A null node returns null without consulting inner.
		return nd == null ? null : inner.deserialize(context, nd, type);
	}

	public Object deserializeNode( Node nd ) throws DeserializationException {
		// Passes this wrapper, so nested reads see its value, services and lookups.
		return deserialize(this, nd, null);
	}

}
