package app.graphml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The domain of a GraphML key, written as its "for" attribute. The reader also publishes the
 * scope of the element being read with it.
 */
public final class KeyScope {
	public static final KeyScope ALL = new KeyScope("all");
	public static final KeyScope GRAPHML = new KeyScope("graphml");
	public static final KeyScope GRAPH = new KeyScope("graph");
	public static final KeyScope NODE = new KeyScope("node");
	public static final KeyScope EDGE = new KeyScope("edge");
	public static final KeyScope PORT = new KeyScope("port");
	/**
	 * The writer's scope before any element is written; no key is declared for it.
	 */
	public static final KeyScope TOPOLOGY = new KeyScope("topology");

	private static final Collection ALL_SCOPES =
		Collections.unmodifiableList(Arrays.asList(new KeyScope[] {ALL, GRAPHML, GRAPH, NODE, EDGE, PORT}));

	private final String name;

	private KeyScope( String name ) {
		this.name = name;
	}

	/**
	 * The scopes a key can be declared for, in the order the keys are written.
	 */
	public static Collection getAll() {
		return ALL_SCOPES;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
