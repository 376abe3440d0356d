package app.draw;

/**
 * Location of a node port, relative to the bounds of its node realizer: (0, 0) is the upper-left
 * corner, (1, 1) the lower-right one.
 */
public class PortConstraint {
    private final double ratioX;

    private final double ratioY;

    public PortConstraint(double ratioX, double ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    public double getRatioX() {
        return ratioX;
    }

    public double getRatioY() {
        return ratioY;
    }

    /**
     * Maps port locations to absolute points of a node realizer and back.
     */
    public interface Model {
        app.geom.Point2 snap(Port port, PortConstraint geometry);

        PortConstraint createConstraint(Object owner, app.geom.Point2 location);
    }
}
