/*
 * Checks the four directions, rectangle placement and point tests, segment-against-rectangle tests
 * and the gap measured between two border lines. Each test builds its own values, so the tests
 * share no state.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Dimension2;
import app.geom.Polyline;
import app.geom.Range;
import app.shapes.Intersections;
import app.shapes.SegmentCursor;

import org.junit.jupiter.api.Test;

class BoundsAndDirectionTest {

    @Test
    void directionsTurnClockwiseAndBack() {
        // The array order matches the codes 0 to 3; clockwise is the next index, counter-clockwise
        // three ahead and opposite two ahead, modulo 4.
        Direction[] order = {Direction.UP, Direction.RIGHT, Direction.DOWN, Direction.LEFT};
        for (int i = 0; i < 4; i++) {
            Direction d = order[i];
            assertSame(order[(i + 1) % 4], d.rotateClockwise());
            assertSame(order[(i + 3) % 4], d.rotateCounterClockwise());
            assertSame(order[(i + 2) % 4], d.opposite());
            assertEquals(i, d.getCode());
            // Odd indices, RIGHT and LEFT, are horizontal; even ones, UP and DOWN, are vertical.
            assertEquals(i % 2 == 1, d.isHorizontal());
            assertEquals(i % 2 == 0, d.isVertical());
        }
        assertEquals("^>v<", "" + Direction.UP + Direction.RIGHT + Direction.DOWN + Direction.LEFT);
    }

    @Test
    void boundsPlaceByCornerOrCentreAndTestPoints() {
        Bounds b = new Bounds(new app.geom.Point2(2, 3), new Dimension2(10, 4));
        assertEquals(10, b.getWidth());
        // A 10 x 4 box centred at (5,5) has its corner at (5 - 5, 5 - 2) = (0,3).
        b.setCenter(5, 5);
        assertEquals(0, b.getX());
        assertEquals(3, b.getY());
        Bounds copy = new Bounds(b);
        // Moving b after the copy leaves the copy's x and height, so the copy shares no state with
        // b.
        b.setLocation(100, 100);
        assertEquals(0, copy.x);
        assertEquals(4, copy.height);

        // (10,7) is the bottom-right corner of the box from (0,3) of size 10 x 4; it counts as
        // inside only when the last argument is true.
        assertTrue(Bounds.intersects(0, 3, 10, 4, 10, 7, true));
        assertFalse(Bounds.intersects(0, 3, 10, 4, 10, 7, false));
        assertTrue(Bounds.intersects(0, 3, 10, 4, 5, 5, false));
        // (10.5,5) lies right of the box edge x = 10, so it is outside even with the border
        // included.
        assertFalse(Bounds.intersects(0, 3, 10, 4, 10.5, 5, true));
    }

    @Test
    void segmentsAreTestedAgainstTheRectangleNotItsBox() {
        assertTrue(Intersections.rectangleIntersectsLine(0, 0, 10, 10, -5, 5, 15, 5));
        assertTrue(Intersections.rectangleIntersectsLine(0, 0, 10, 10, 10, 10, 20, 20));
        // The segment from (8,-5) to (20,7) has a box overlapping the square, but its line is y =
        // x - 13, at y = -3 for x = 10, so it never enters.
        assertFalse(Intersections.rectangleIntersectsLine(0, 0, 10, 10, 8, -5, 20, 7));
        SegmentCursor sc = new Polyline(new app.geom.Point2[] {
                new app.geom.Point2(0, 0), new app.geom.Point2(30, 30), new app.geom.Point2(30, 60)}).segments();
        // The first segment, the diagonal from (0,0) to (30,30), crosses the box spanning 10 to 15
        // both ways but passes above the box at x 20 to 25, y 0 to 5.
        assertTrue(sc.segment().intersects(new Bounds(10, 10, 5, 5)));
        assertFalse(sc.segment().intersects(new Bounds(20, 0, 5, 5)));
        sc.next();
        // The second segment is vertical, so its bounds have width 0; after it the cursor has no
        // third segment.
        assertEquals(0, sc.segment().getBounds().width);
        sc.next();
        assertFalse(sc.ok());
    }

    @Test
    void borderLinesMeasureTheirGapOverCommonX() {
        Range top = new Range(0, 10, 50);      // top line of a lower box
        Range bottom = new Range(5, 20, 40);   // bottom line of an upper box
        bottom.setMaxValue(8, 12, 44);
        // After setMaxValue the bottom line's value is 44 over x from 8 to 12, which overlaps the
        // top line's x from 0 to 10, giving 50 - 44 = 6.
        assertEquals(6, bottom.getMinDistance(top));
        // This line shares no x with the top line, so the distance is Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, new Range(30, 40, 0).getMinDistance(top));
        top.setMinValue(-5, 0, 60);            // new stretch left of the line keeps 60
        assertEquals(-5, top.getMinX());
        assertEquals(50, top.getMinValue());

        Range copy = bottom.copy(false, false);
        copy.translateX(100);
        copy.expand(3, 3, true);
        // The copy starts at x 5 to 20; moving by 100 and expanding by 3 each side gives 102 to
        // 123, while bottom keeps its minimum x of 5.
        assertEquals(102, copy.getMinX());
        assertEquals(123, copy.getMaxX());
        assertEquals(44, copy.getMaxValue());
        assertEquals(5, bottom.getMinX());
    }
}
