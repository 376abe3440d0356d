package app.graph.ui;

import app.draw.Anchor2;
import app.geom.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Table group node realizer: below a header the table stacks its rows from top to bottom, and a
 * row stacks its own rows inside its insets. A row is at least as high as its minimum height and
 * as its rows with its insets.
 */
public class GroupNode extends b.j.a.b {
    private final ItemContainer table;

    private double defaultRowHeight = 40;

    private double defaultMinimumRowHeight = 10;

    private Insets defaultRowInsets = new Insets(0, 0, 0, 0);

    /** One row of the default height below a header of 20. */
    public GroupNode() {
        table = new ItemContainer(this, new Insets(20, 0, 0, 0));
        NodeItem row = new NodeItem(defaultRowHeight, defaultMinimumRowHeight, copy(defaultRowInsets));
        row.parent = table;
        table.rows.add(row);
        fitTable(false);
    }

    /** A copy of source; a table node's rows are copied too. */
    public GroupNode(Anchor2 source) {
        super(source);
        if (source instanceof GroupNode) {
            GroupNode s = (GroupNode) source;
            table = new ItemContainer(this, copy(s.table.insets));
            table.copyRows(s.table);
            defaultRowHeight = s.defaultRowHeight;
            defaultMinimumRowHeight = s.defaultMinimumRowHeight;
            defaultRowInsets = copy(s.defaultRowInsets);
        } else {
            table = new ItemContainer(this, new Insets(20, 0, 0, 0));
        }
    }

    public Anchor2 createCopy() {
        return new GroupNode(this);
    }

    static Insets copy(Insets i) {
        return i == null ? null : new Insets(i.top, i.left, i.bottom, i.right);
    }

    /** The table: the root of the rows. */
    public ItemContainer getTableInfo() {
        return table;
    }

    /** Height of a new row. */
    public double getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public void setDefaultRowHeight(double height) {
        defaultRowHeight = height;
    }

    public double getDefaultMinimumRowHeight() {
        return defaultMinimumRowHeight;
    }

    public void setDefaultMinimumRowHeight(double height) {
        defaultMinimumRowHeight = height;
    }

    public Insets getDefaultRowInsets() {
        return defaultRowInsets;
    }

    public void setDefaultRowInsets(Insets insets) {
        defaultRowInsets = insets;
    }

    /** Distance from the top of the node to the first row. */
    public double getHeaderHeight() {
        return table.insets == null ? 0 : table.insets.top;
    }

    /**
     * Makes the node high enough for the header, the rows and the table's bottom inset; with
     * shrink it also gets no higher than that.
     */
    void fitTable(boolean shrink) {
        double needed = getHeaderHeight() + table.rowsHeight() + (table.insets == null ? 0 : table.insets.bottom);
        if (needed > getHeight() || shrink && needed < getHeight())
            setSize(getWidth(), needed);
    }

    /** A container of rows. */
    public static class LayoutItem {
        final List rows = new ArrayList();

        /** Child rows (NodeItem) in order. */
        public List getRows() {
            return rows;
        }

        public int getChildCount() {
            return rows.size();
        }

        double rowsHeight() {
            double h = 0;
            for (int i = 0; i < rows.size(); i++)
                h += ((NodeItem) rows.get(i)).getHeight();
            return h;
        }

        /** World bounds of the area the rows stack in. */
        Rectangle2D innerBounds() {
            return null;
        }

        /** World bounds of the child row at index. */
        Rectangle2D childBounds(int index) {
            Rectangle2D inner = innerBounds();
            double y = inner.getY();
            for (int i = 0; i < index; i++)
                y += ((NodeItem) rows.get(i)).getHeight();
            return new Rectangle2D.Double(inner.getX(), y, inner.getWidth(), ((NodeItem) rows.get(index)).getHeight());
        }

        GroupNode owner() {
            return null;
        }

        void copyRows(LayoutItem source) {
            for (int i = 0; i < source.rows.size(); i++) {
                NodeItem s = (NodeItem) source.rows.get(i);
                NodeItem row = new NodeItem(s.height, s.minimumHeight, copy(s.insets));
                row.parent = this;
                row.copyRows(s);
                rows.add(row);
            }
        }

        /** The deepest row under this one that contains the world point, or null. */
        NodeItem findIn(double x, double y) {
            for (int i = 0; i < rows.size(); i++) {
                NodeItem row = (NodeItem) rows.get(i);
                if (row.getBounds().contains(x, y)) {
                    NodeItem inner = row.findIn(x, y);
                    return inner != null ? inner : row;
                }
            }
            return null;
        }
    }

    /** A row. */
    public static class NodeItem extends LayoutItem {
        LayoutItem parent;

        private double height;

        private double minimumHeight;

        private Insets insets;

        NodeItem(double height, double minimumHeight, Insets insets) {
            this.height = height;
            this.minimumHeight = minimumHeight;
            this.insets = insets;
        }

        public double getMinimumHeight() {
            return minimumHeight;
        }

        public void setMinimumHeight(double height) {
            minimumHeight = height;
        }

        /** The set height, but at least the minimum and what the child rows need. */
        public double getHeight() {
            double h = Math.max(height, minimumHeight);
            if (!rows.isEmpty())
                h = Math.max(h, rowsHeight() + (insets == null ? 0 : insets.top + insets.bottom));
            return h;
        }

        public void setHeight(double height) {
            this.height = Math.max(height, minimumHeight);
        }

        public Insets getInsets() {
            return insets;
        }

        public void setInsets(Insets insets) {
            this.insets = insets;
        }

        public Rectangle2D getBounds() {
            return parent.childBounds(getIndex());
        }

        /** The parent row, or the table. */
        public LayoutItem getParent() {
            return parent;
        }

        /** Position among the parent's rows. */
        public int getIndex() {
            return parent.rows.indexOf(this);
        }

        Rectangle2D innerBounds() {
            Rectangle2D b = getBounds();
            if (insets == null)
                return b;
            return new Rectangle2D.Double(b.getX() + insets.left, b.getY() + insets.top,
                b.getWidth() - insets.left - insets.right, b.getHeight() - insets.top - insets.bottom);
        }

        GroupNode owner() {
            return parent.owner();
        }
    }

    /** The table: the top-level rows, below the header and inside the table's insets. */
    public static class ItemContainer extends LayoutItem {
        private final GroupNode node;

        Insets insets;

        ItemContainer(GroupNode node, Insets insets) {
            this.node = node;
            this.insets = insets;
        }

        public Insets getInsets() {
            return insets;
        }

        public void setInsets(Insets insets) {
            this.insets = insets;
        }

        /** The deepest row that contains the world point, or null. */
        public NodeItem findItemAt(double x, double y) {
            return findIn(x, y);
        }

        Rectangle2D innerBounds() {
            double left = insets == null ? 0 : insets.left;
            double right = insets == null ? 0 : insets.right;
            return new Rectangle2D.Double(node.getX() + left, node.getY() + node.getHeaderHeight(),
                node.getWidth() - left - right, rowsHeight());
        }

        GroupNode owner() {
            return node;
        }
    }
}
