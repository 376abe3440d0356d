package app.draw;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

/**
 * Timer action that scrolls a view: while running, each tick moves the view origin by the offset
 * (world units per tick).
 */
public class AutoScroller implements ActionListener {
    private GraphView view;

    private double dx;

    private double dy;

    private boolean running;

    /** A scroller of view (may be null until begin) with an offset in world units. */
    public AutoScroller(GraphView view, int dx, int dy) {
        this.view = view;
        this.dx = dx;
        this.dy = dy;
    }

    /** Scrolls view from here on; (x, y) is the world point the scrolling starts from. */
    public void begin(GraphView view, double x, double y) {
        this.view = view;
    }

    public void setOffset(double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /** Starts scrolling the view given to begin by the offset. */
    public void refresh() {
        running = view != null;
    }

    /** Stops scrolling and clears the offset. */
    public void reset() {
        running = false;
        dx = 0;
        dy = 0;
    }

    public void actionPerformed(ActionEvent e) {
        if (!running || (dx == 0 && dy == 0)) {
            return;
        }
        Point2D origin = view.getOrigin();
        view.setOrigin(origin.getX() + dx, origin.getY() + dy);
        view.repaint();
    }
}
