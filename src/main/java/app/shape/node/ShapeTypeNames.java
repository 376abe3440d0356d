package app.shape.node;

/**
 * Names of the node shape types, as written to files.
 */
public final class ShapeTypeNames {
	static final String[] NAMES = {"rectangle", "roundrectangle", "ellipse", "parallelogram", "hexagon", "triangle", "rectangle3d",
			"octagon", "diamond", "trapezoid", "trapezoid2", "triangle2", "parallelogram2", "star5", "star6", "star8", "fatarrow",
			"fatarrow2"};

	private ShapeTypeNames() {
	}

	/**
	 * The name of a shape type; rectangle for an unknown type.
	 */
	public static String getName(byte type) {
		return type >= 0 && type < NAMES.length ? NAMES[type] : NAMES[0];
	}

	/**
	 * The shape type of a name (oval and circle are ellipses); rectangle (0) for an unknown name.
	 */
	public static byte getShapeType(String name) {
		return ShapeNodeElement.getShapeType(name);
	}
}
