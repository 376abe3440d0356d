/*
 * Bend point of an edge's route, holding its position and a highlight flag. Moving it through
 * setPosition marks the owning connector dirty.
 */
package app.draw;

import app.graph.Edge;

/**
 * One bend of an edge realizer, at an absolute position.
 */
public class Link {
    public double x;

    public double y;

    private final Connector owner;

    /** Selected (highlighted) in the view. */
    private boolean active;

    public Link(Connector owner, double x, double y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
        // Writing the public x and y fields directly skips this, so the route is not marked dirty.
        owner.markDirty();
    }

    public app.geom.Point2 getPosition() {
        return new app.geom.Point2(x, y);
    }

    public void setHighlighted(boolean on) {
        active = on;
    }

    public boolean isActive() {
        return active;
    }

    public Edge getEdge() {
        return owner.getEdge();
    }
}
