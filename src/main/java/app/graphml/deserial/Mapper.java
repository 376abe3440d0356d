package app.graphml.deserial;

/**
 * The elements a NodeHandler is applied to.
 */
public final class Mapper {
	/**
	 * The elements of the key's own "for" scope.
	 */
	public static final Mapper DEFAULT = new Mapper("DEFAULT");
	/**
	 * Every element kind, whatever the key's "for" says.
	 */
	public static final Mapper ALL = new Mapper("ALL");

	private final String name;

	private Mapper( String name ) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
