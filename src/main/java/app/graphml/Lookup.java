package app.graphml;

/**
 * Class-keyed access to the services of a read context.
 */
public interface Lookup {
	/**
	 * Returns the service registered for exactly the given class, or null.
	 */
	Object getService( Class type );
}
