/*
 * Keeps a group node's open or closed state together with two remembered sizes, so switching state
 * swaps the node between them. setClosed saves the current size into the slot of the state being
 * left and applies the stored size of the state entered, while getClosedWidth and getClosedHeight
 * read the live size when closed and the stored one when open. When the source is also a group
 * realizer, the copy constructor and createCopy carry over all eight fields, with new Insets
 * objects.
 */
package b.j.a;

import app.draw.Anchor2;
import app.draw.GenericNodeRealizer;
import app.geom.Insets;

/**
 * Generic group node realizer: a generic node that is open or closed, with the insets its
 * content keeps from the border.
 */
public class GenericGroupNodeRealizer extends GenericNodeRealizer {
	private boolean autoResize;
	private boolean closed;
	/**
	 * The 80 x 30 defaults apply at the first close, until setClosedWidth, setClosedHeight or a
	 * reopen stores other values.
	 */
	private double closedWidth = 80;
	private double closedHeight = 30;
	/**
	 * Zero until the first close stores the size the node had while open, so opening a
	 * never-closed group sets a 0 x 0 size.
	 */
	private double openWidth;
	private double openHeight;
	private Insets insets = new Insets(15, 15, 15, 15);
	private Insets borderInsets = new Insets(0, 0, 0, 0);

	public GenericGroupNodeRealizer() {
	}

	public GenericGroupNodeRealizer(Anchor2 source) {
		super(source);
		if (source instanceof GenericGroupNodeRealizer) {
			GenericGroupNodeRealizer group = (GenericGroupNodeRealizer) source;
			autoResize = group.autoResize;
			closed = group.closed;
			closedWidth = group.closedWidth;
			closedHeight = group.closedHeight;
			openWidth = group.openWidth;
			openHeight = group.openHeight;
			// Copying keeps changes to the fields of one realizer's Insets object from showing in
			// the other.
			insets = copy(group.insets);
			borderInsets = copy(group.borderInsets);
		}
	}

	/** A copy of insets; null stays null. */
	public static Insets copy(Insets insets) {
		return insets == null ? null : new Insets(insets.top, insets.left, insets.bottom, insets.right);
	}

	public Anchor2 createCopy() {
		return new GenericGroupNodeRealizer(this);
	}

	public boolean isAutoResize() {
		return autoResize;
	}

	public void setAutoResize(boolean on) {
		autoResize = on;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * A closed group takes its closed size; opening restores the size it had.
	 */
	public void setClosed(boolean closed) {
		// The early return matters: without it, closing twice would store the closed size, 80 x 30
		// by default, as the open size.
		if (closed == this.closed) {
			return;
		}
		this.closed = closed;
		if (closed) {
			openWidth = getWidth();
			openHeight = getHeight();
			setSize(closedWidth, closedHeight);
		} else {
			closedWidth = getWidth();
			closedHeight = getHeight();
			setSize(openWidth, openHeight);
		}
	}

	public double getClosedWidth() {
		return closed ? getWidth() : closedWidth;
	}

	public void setClosedWidth(double width) {
		closedWidth = width;
	}

	public double getClosedHeight() {
		return closed ? getHeight() : closedHeight;
	}

	public void setClosedHeight(double height) {
		closedHeight = height;
	}

	public Insets getInsets() {
		return insets;
	}

	public void setInsets(Insets insets) {
		this.insets = insets;
	}

	public Insets getBorderInsets() {
		return borderInsets;
	}

	public void setBorderInsets(Insets insets) {
		borderInsets = insets;
	}
}
