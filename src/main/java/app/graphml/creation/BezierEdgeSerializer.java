/*
 * Supplies the type name and namespace under which this edge kind is written, and the realizer
 * class it handles, resolved by name on first request.
 */
package app.graphml.creation;

public class BezierEdgeSerializer extends EdgeRealizerSerializer {

	public String getEdgeTypeName() {
		return "BezierEdge";
	}

	public String getNamespaceUri() {
		return "http://www.yworks.com/xml/graphml";
	}

	public Class getRealizerClass() {
		// The class is looked up only while the cache is null and reused afterwards; a missing
		// class surfaces as NoClassDefFoundError.
		return cachedClass == null ? (cachedClass = loadClass("app.draw.PolyLine")) : cachedClass;
	}

	// can be null!
	static Class cachedClass;

	/**
	 * Replacement for <code>Class.forName(className)</code> that wraps a
	 * potential <code>ClassNotFoundException</code> into a
	 * <code>NoClassDefFoundError</code>.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
