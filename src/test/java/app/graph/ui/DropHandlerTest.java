/*
 * Checks where a dragged row lands in a GroupNode table by replaying the AWT drag sequence into a
 * DropHandler. handler() puts the per-test table into a fresh graph and view, so it must run
 * before a test reads or changes the table's rows. dragAndDrop then feeds matching drag and drop
 * events at one point, and each test checks the rows' count, heights and bounds afterwards.
 */
package app.graph.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.draw.Graph;
import app.draw.GraphView;
import app.graph.ui.GroupNode.ItemContainer;
import app.graph.ui.GroupNode.NodeItem;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Dropping a row onto a table node. */
class DropHandlerTest {
    static {
        // Headless mode is fixed the first time AWT asks for it, so the property is set in the
        // static initializer, before any test builds a table or a view.
        System.setProperty("java.awt.headless", "true");
    }

    /*
     * A headless JVM cannot make the DropTarget that drag events need, so the events are made
     * without a constructor and give only their location, which is all DropHandler reads.
     */
    static class DragAt extends DropTargetDragEvent {
        Point at;

        /**
         * In these tests this constructor never runs: instances come from allocate, so only the at
         * field, set afterwards, holds a value.
         */
        DragAt() {
            super(null, null, 0, 0);
        }

        public Point getLocation() {
            return at;
        }
    }

    static class DropAt extends DropTargetDropEvent {
        Point at;

        DropAt() {
            super(null, null, 0, 0);
        }

        public Point getLocation() {
            return at;
        }
    }

    /**
     * Creates an object of the given class without calling any of its constructors, by fetching
     * the theUnsafe singleton through reflection and invoking its allocateInstance method; fields
     * start at their default values, so at stays null until the caller sets it.
     */
    static Object allocate(Class type) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    /**
     * Sends enter, over, then drop, the order AWT uses; both events carry the same point, so the
     * handler sees the pointer resting where it is released.
     */
    static void dragAndDrop(DropHandler handler, int x, int y) throws Exception {
        DragAt drag = (DragAt) allocate(DragAt.class);
        drag.at = new Point(x, y);
        DropAt drop = (DropAt) allocate(DropAt.class);
        drop.at = new Point(x, y);
        handler.dragEnter(drag);
        handler.dragOver(drag);
        handler.drop(drop);
    }

    /**
     * JUnit makes a new test instance for each test method by default, so every test starts from
     * its own untouched table.
     */
    GroupNode table = new GroupNode();

    DropHandler handler() {
        Graph graph = new Graph();
        graph.createNode(table);
        table.setSize(100, 60);
        return new DropHandler(new GraphView(graph));
    }

    @Test
    void aRowDroppedOnTheLowerHalfOfARowGoesAfterIt() throws Exception {
        DropHandler handler = handler();
        ItemContainer rows = table.getTableInfo();
        new LayoutHelper().createItem(rows, 1);
        // The depth limit of 1 is set only in this test; the other two drop with the handler's
        // default.
        handler.setMaxDepth(1);
        // rows at 20..60 and 60..100; 50 is in the lower half of the first
        dragAndDrop(handler, 50, 50);
        // The table starts with one row, createItem adds a second, and the drop adds a third.
        assertEquals(3, rows.getChildCount());
        NodeItem added = (NodeItem) rows.getRows().get(1);
        assertEquals(10, added.getHeight());
        assertEquals(10, added.getInsets().left);
        // Worked numbers: the new row of height 10 starts where the first row ends at 60, pushes
        // the old second row from 60 to 70, and the table grows from 100 to 110 (header 20, then
        // rows of 40, 10 and 40).
        assertEquals(60, added.getBounds().getY());
        assertEquals(70, ((NodeItem) rows.getRows().get(2)).getBounds().getY());
        assertEquals(110, table.getHeight());
    }

    @Test
    void aRowDroppedInsideARowBecomesItsChild() throws Exception {
        DropHandler handler = handler();
        // Here y 30 lies in the upper half of the first row (20..60, middle 40), and the test
        // expects the new row nested inside that row.
        dragAndDrop(handler, 50, 30);
        NodeItem row = (NodeItem) table.getTableInfo().getRows().get(0);
        assertEquals(1, row.getChildCount());
        assertEquals(row, ((NodeItem) row.getRows().get(0)).getParent());
        // The child is expected to take the full bounds of its parent row: 100 wide and 40 high at
        // y 20.
        assertEquals(new java.awt.geom.Rectangle2D.Double(0, 20, 100, 40), ((NodeItem) row.getRows().get(0)).getBounds());
    }

    @Test
    void aRowDroppedOnAnEmptyTableIsItsFirst() throws Exception {
        DropHandler handler = handler();
        // With the row list cleared there is no row to drop beside, so the drop at y 25 must
        // create the first row, with the same height 10 the first test sees.
        table.getTableInfo().getRows().clear();
        dragAndDrop(handler, 50, 25);
        assertEquals(1, table.getTableInfo().getChildCount());
        assertEquals(10, ((NodeItem) table.getTableInfo().getRows().get(0)).getHeight());
    }
}
