package app.graphml.deserial;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A base handler implementation for scope-sensitive handling and deserialization.
 */
public abstract class ScopedValueHandler implements NodeHandler {

	/**
	 * value and defaultLoaded hold the default read by handleDefault. When activeScopes is null, every
	 * scope counts as active.
	 */
	private Object value;
	private boolean defaultLoaded;
	private Mapper scope = Mapper.DEFAULT;
	private boolean enabled = true;
	private Set activeScopes;

	/**
	 * Creates a new instance with a default scope.
	 * The default scope will be {@link Mapper#DEFAULT}.
	 */
	protected ScopedValueHandler() {
		this(Mapper.DEFAULT);
	}

	/**
	 * Creates a new instance with a specific scope.
	 * @param scope the scope to be applied for the value.
	 */
	protected ScopedValueHandler( Mapper scope ) {
		this.scope = scope;
	}

	/**
	 * Returns whether <code>&lt;default&gt;</code> values are read.
	 * @return <code>false</code> if this handler ignores <code>&lt;default&gt;</code> values.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the current enablement.
	 * @param enabled whether <code>&lt;default&gt;</code> values are read.
	 */
	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

	/**
	 * Returns the default value.
	 * @return the value currently in use.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Defines a value.
	 * This is used internally as the value is being updated.
	 * @param value the value to be stored.
	 */
	public void setValue( Object value ) {
		this.value = value;
	}


	/**
	 * Returns whether a default value has been loaded.
	 * @return <code>true</code> if the default value needs to be stored.
	 */
	public boolean isDefaultLoaded() {
		return defaultLoaded;
	}

	/**
	 * Marks whether a default value has been loaded.
	 * @param defaultLoaded the new state.
	 */
	public void setDefaultLoaded( boolean defaultLoaded ) {
		this.defaultLoaded = defaultLoaded;
	}

	/**
	 * Returns the current scope.
	 * @return the current scope.
	 */
	public Mapper getMapper() {
		return scope;
	}

	/**
	 * Defines a new scope to which this handler is applied
	 * @param scope the new scope to be applied.
	 */
	public void setScope( Mapper scope ) {
		this.scope = scope;
	}

	/**
	 * Nothing is read outside an active scope. The key is the context's current value.
	 */
	public void deserialize( DeserializationContext context, Node nd ) throws DeserializationException {
		if( isScopeActive(context) ) {
			store(context, context.getValue(), deserializeValue(context, nd));
		}
	}

	/**
	 * The current scope is read through lookup and cast to KeyScope, so any other type stored under
	 * that key throws ClassCastException.
	 */
	private boolean isScopeActive( DeserializationContext context ) {
		return activeScopes == null || activeScopes.contains(app.graphml.KeyScope.ALL) ||
		activeScopes.contains((app.graphml.KeyScope)context.lookup("y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE"));
	}

	/**
	 * Returns a collection of active scopes.
	 * @return active scopes.
	 */
	public Set getActiveScopes() {
		// The set is created lazily and holds ALL, so every scope stays active until a caller
		// removes ALL. The returned set is live and its changes take effect immediately.
		if( activeScopes == null ) {
			activeScopes = new HashSet();
			activeScopes.add(app.graphml.KeyScope.ALL); //activates every scope
		}
		return activeScopes;
	}

	/**
	 * Defines a new active scope. The set needs to contain instances of
	 * {@link app.graphml.KeyScope}.
	 * @param scopes a set of scopes.
	 */
	public void setActiveScopes( Set scopes ) {
		// null is rejected, so the lazy default cannot be restored. A set containing ALL activates
		// every scope again.
		if( scopes == null ) {
			throw new IllegalArgumentException("value must not be null");
		}
		this.activeScopes = scopes;
	}

	/**
	 * Only the first default child in the core namespace is read. If there is none, value and
	 * defaultLoaded stay as they were, so an earlier default remains.
	 */
	public void handleDefault( DeserializationContext context, Element el ) throws DeserializationException {
		if( enabled ) {
			Collection c = XmlNodes.findChildren(el, "default", getCoreNamespace(context));
			if( c.size() > 0 ) {
				setValue(deserializeValue(context, (Element)c.iterator().next()));
				setDefaultLoaded(true);
			}
		}
	}

	private static String getCoreNamespace( DeserializationContext context ) {
		Object o = context.lookup("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
		// A lookup result that is not a String is treated as no namespace.
		return o instanceof String ? (String)o : null;
	}

	/**
	 * Defines the deserialization bridge that interprets a value from a given node.
	 * The values returned by this method are going to be used as argument in
	 * {@link #store(DeserializationContext, Object, Object) store(Object, Object)}.
	 * @param context the current context
	 * @param nd        the node to be deserialized.
	 * @return a value.
	 */
	protected abstract Object deserializeValue( DeserializationContext context, Node nd ) throws DeserializationException;

	/**
	 * Callback that actually maps the read object, if the scope is active, to the output.
	 * @param context the current context
	 * @param key    the key to be used e.g. as node.
	 * @param value  the value deserialized.
	 */
	protected abstract void store( DeserializationContext context, Object key, Object value ) throws DeserializationException;

	public void handle( DeserializationContext ctx ) throws DeserializationException {
		// The stored default is written for the current value only after a default was loaded and
		// while the scope is active.
		if( isDefaultLoaded() && isScopeActive(ctx) ) {
			store(ctx, ctx.getValue(), getValue());
		}
	}
}
