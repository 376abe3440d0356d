package app.shapes;

/** An item that {@link Sweep} pairs with the others whose bounding boxes it overlaps. */
public interface Placeable extends Bounded {
}
