/*
 * Wraps a configuration map, keyed by interface classes, in a base node realizer style and uses it
 * to hit-test, intersect and paint ports. The constructor builds that style first, which may add a
 * no-op plain painter to the map, then records which of the three capabilities the map supplies.
 * Each interface method throws IllegalStateException when its capability is absent. Every call
 * derives a fresh realizer from the base style, placed at the port's location. Capability classes
 * are loaded by name on first use and cached in static fields.
 */
package app.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * Adapts a configuration map to the {@link Port.IntersectionTest},
 * {@link Port.ContainsTest} and {@link Port.Painter} interfaces.
 */
public class PortConfigAdapter implements
		Port.IntersectionTest,
		Port.ContainsTest,
		Port.Painter {

	private static final String temporaryKey =
		"y.view.PortConfigurationAdapter.TEMPORARY";
	private static final String portKey =
		"y.view.PortConfigurationAdapter.PORT";

	/**
	 * Shared by every adapter as the template for its base style: zero size, null colors and no
	 * labels.
	 */
	private static final Anchor2 defaultStyle = createDefaultStyle();

	private final boolean hasPainter;
	private final boolean hasContainsTest;
	private final boolean hasIntersectionTest;

	/**
	 * Base style that each per-port realizer is built from, so the color and line setters below
	 * affect every port this adapter handles later.
	 */
	private final Anchor2 style;

	private boolean selected;

	/**
	 * Creates an adapter for the specified configuration map.
	 */
	public PortConfigAdapter(Map config) {
		// Must run before the checks below, because buildStyle can add a plain painter entry to
		// the caller's map.
		style = buildStyle(config);
		// Each flag is true only when the map's value under the class key is an instance of that
		// class; a missing or null entry gives false.
		hasContainsTest = isInstanceFor(containsTestClass != null ? containsTestClass : (containsTestClass = loadClass("app.draw.GenericNodeRealizer$ContainsTest")), config);
		hasIntersectionTest = isInstanceFor(intersectionTestClass != null ? intersectionTestClass : (intersectionTestClass = loadClass("app.draw.GenericNodeRealizer$IntersectionTest")), config);
		hasPainter = isInstanceFor(painterClass != null ? painterClass : (painterClass = loadClass("app.draw.GenericNodeRealizer$Painter")), config);
	}

	/**
	 * Returns whether or not the port appears selected.
	 * @see #setSelected(boolean)
	 */
	public boolean getSelected()
	{
		return selected;
	}

	/**
	 * Sets whether or not the port appears selected.
	 * @see #getSelected()
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	// interface Port.ContainsTest

	public boolean containsPoint(Port port, double x, double y) {
		if (hasContainsTest) {
			return styleFor(port).contains(x, y);
		} else {
			throw new IllegalStateException("No ContainsTest implementation");
		}
	}

	// interface Port.Painter

	public void paint(Port port, Graphics2D graphics) {
		if (hasPainter) {
			Anchor2 style = styleFor(port);
			// Drawn selected only when both this adapter and Port.isPaintedSelected agree.
			style.setSelected(getSelected() && Port.isPaintedSelected(port, graphics));
			style.paint(graphics);
			if (Anchor2.controlFlag == 0) {
				return;
			}
		}
		throw new IllegalStateException("No Painter implementation.");
	}

	// interface Port.IntersectionTest

	public boolean intersects(
		Port port,
		double x1,
		double y1,
		double x2,
		double y2,
		Point2D result) {

		if (hasIntersectionTest) {
			return styleFor(port).findIntersection(x1, y1, x2, y2, result);
		} else {
			throw new IllegalStateException("No IntersectionTest implementation.");
		}
	}

	public Color getFillColor() {
		return style.getFillColor();
	}

	public void setFillColor(Color color) {
		this.style.setFillColor(color);
	}

	public Color getOutlineColor() {
		return style.getOutlineColor();
	}

	public void setOutlineColor(Color color) {
		this.style.setOutlineColor(color);
	}

	public Color getLineColor() {
		return style.getLineColor();
	}

	public void setLineColor(Color color) {
		this.style.setLineColor(color);
	}

	public LineStyle getLineStyle() {
		return style.getLineStyle();
	}

	public void setLineStyle(LineStyle style) {
		this.style.setLineStyle(style);
	}

	/**
	 * Builds a new realizer from the base style on each call, stores the port under portKey, moves
	 * it to the port's location and marks it selected only if both the adapter and the port are
	 * selected.
	 */
	protected Anchor2 createStyleFor(final Anchor2 style, Port port) {
		final GenericNodeRealizer styleBuilder = new GenericNodeRealizer(style);
		styleBuilder.setStyleProperty(portKey, port);
		styleBuilder.setLocation(Port.getLocation(port));
		styleBuilder.setSelected(getSelected() && port.isSelected());
		return styleBuilder;
	}

	private Anchor2 styleFor(Port port) {
		return createStyleFor(style, port);
	}

	private static Anchor2 createDefaultStyle() {
		final GenericNodeRealizer result = new GenericNodeRealizer();
		result.setSize(0.0d, 0.0d);
		result.setFillColor(null);
		result.setOutlineColor(null);
		result.setLineColor(null);
		// strip all items from the default style
		while (result.labelCount() > 0) {
			result.removeLabel(result.getLabel(0));
		}
		return result;
	}

	private static Anchor2 buildStyle(Map config) {
		// install a painter that draws nothing if none is configured
		if (!isInstanceFor(plainPainterClass != null ? plainPainterClass : (plainPainterClass = loadClass("app.draw.GenericNodeRealizer$PlainPainter")), config)) {
			config.put(plainPainterClass != null ? plainPainterClass : (plainPainterClass = loadClass("app.draw.GenericNodeRealizer$PlainPainter")), new GenericNodeRealizer.PlainPainter(){
				public void paint(Anchor2 realizer, Graphics2D graphics) {
				}
			});
		}
		final GenericNodeRealizer style = new GenericNodeRealizer(defaultStyle);
		// The configuration is registered under the fixed temporaryKey on a copy of the default
		// style.
		GenericNodeRealizer.Configurations.register(style, temporaryKey, config);
		return style;
	}

	private static boolean isInstanceFor(Class type, Map map) {
		// Class.isInstance(null) is false, so a null value counts as absent.
		return type.isInstance(map.get(type));
	}

	static Class containsTestClass;
	static Class intersectionTestClass;
	static Class painterClass;
	static Class plainPainterClass;

	/**
	 * Turns a checked ClassNotFoundException into an unchecked error, so the lazy lookups above
	 * can run inside expressions.
	 */
	static Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
