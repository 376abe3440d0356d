/*
 * Two-value enumeration of edge direction with a name and an ordinal; valueOf maps the exact names
 * back to the shared instances, so identity comparison works.
 */
package app.graphml.deserial;

/**
 * Signals the directedness of an edge.
 */
public class EdgeDirectedness {
	private final String name;

	private EdgeDirectedness( String name, int ordinal ) {
		this.name = name;
		this.ordinal = ordinal;
	}

	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	private final int ordinal;

	public int compareTo( Object obj ) {
		// Orders by ordinal: DIRECTED (0) against UNDIRECTED (1) gives -1; an argument of another
		// type throws ClassCastException.
		return ordinal - ((EdgeDirectedness)obj).ordinal;
	}

	public static final EdgeDirectedness DIRECTED = new EdgeDirectedness("DIRECTED", 0);
	public static final EdgeDirectedness UNDIRECTED = new EdgeDirectedness("UNDIRECTED", 1);

	public static EdgeDirectedness valueOf( String str ) {
		if( str == null ) throw new NullPointerException("String value must not be null");
		if( "DIRECTED".equals(str) ) return DIRECTED;
		if( "UNDIRECTED".equals(str) ) return UNDIRECTED;
		// Matching is case-sensitive, so "directed" is rejected here.
		throw new IllegalArgumentException("Unknown String value " + str + " for enumeration");
	}
}
