package b.e.b;

/**
 * Maps the class names written to a GraphML file to runtime class names and back.
 */
public interface ClassNameResolver {
	/**
	 * The name written for a runtime class name.
	 */
	String resolveName(String className, app.graphml.serialize.GraphModel context);

	/**
	 * The runtime class name for a name read.
	 */
	String resolveName(String className, app.graphml.deserial.DeserializationContext context);
}
