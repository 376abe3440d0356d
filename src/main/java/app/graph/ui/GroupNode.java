package app.graph.ui;

import app.draw.Anchor2;
import app.draw.NodeLabel;
import app.geom.Insets;
import app.model.LabelModel;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Table group node realizer: below a header the table stacks its rows from top to bottom, and a
 * row stacks its own rows inside its insets. A row is at least as high as its minimum height and
 * as its rows with its insets. Side by side the table holds its columns, which may hold columns
 * in turn; while the table resizes automatically, the node is as wide as its columns.
 */
public class GroupNode extends b.j.a.GenericGroupNodeRealizer {
    private final ItemContainer table;

    private double defaultRowHeight = 40;

    private double defaultMinimumRowHeight = 10;

    private Insets defaultRowInsets = new Insets(0, 0, 0, 0);

    private double defaultColumnWidth = 120;

    private double defaultMinimumColumnWidth = 20;

    private Insets defaultColumnInsets = new Insets(0, 0, 0, 0);

    private boolean autoResizeTable = true;

    /** One column and one row of the default sizes below a header of 20. */
    public GroupNode() {
        table = new ItemContainer(this, new Insets(20, 0, 0, 0));
        NodeItem row = new NodeItem(defaultRowHeight, defaultMinimumRowHeight, copy(defaultRowInsets));
        row.parent = table;
        table.rows.add(row);
        table.columns.add(new Column(this, defaultColumnWidth, defaultMinimumColumnWidth, copy(defaultColumnInsets)));
        fitTable(false);
        relayout();
    }

    /** A copy of source; a table node's rows are copied too. */
    public GroupNode(Anchor2 source) {
        super(source);
        if (source instanceof GroupNode) {
            GroupNode s = (GroupNode) source;
            table = new ItemContainer(this, copy(s.table.insets));
            table.copyRows(s.table);
            table.copyColumns(s.table);
            defaultRowHeight = s.defaultRowHeight;
            defaultMinimumRowHeight = s.defaultMinimumRowHeight;
            defaultRowInsets = copy(s.defaultRowInsets);
            defaultColumnWidth = s.defaultColumnWidth;
            defaultMinimumColumnWidth = s.defaultMinimumColumnWidth;
            defaultColumnInsets = copy(s.defaultColumnInsets);
            autoResizeTable = s.autoResizeTable;
        } else {
            table = new ItemContainer(this, new Insets(20, 0, 0, 0));
        }
    }

    public Anchor2 createCopy() {
        return new GroupNode(this);
    }

    /** The table: the root of the rows. */
    public ItemContainer getTableInfo() {
        return table;
    }

    /** A new label for a custom column or row label to be read into. */
    public NodeLabel getNodeLabel() {
        return new NodeLabel();
    }

    /** Width of a new column. */
    public double getDefaultColumnWidth() {
        return defaultColumnWidth;
    }

    public void setDefaultColumnWidth(double width) {
        defaultColumnWidth = width;
    }

    public double getDefaultMinimumColumnWidth() {
        return defaultMinimumColumnWidth;
    }

    public void setDefaultMinimumColumnWidth(double width) {
        defaultMinimumColumnWidth = width;
    }

    public Insets getDefaultColumnInsets() {
        return defaultColumnInsets;
    }

    public void setDefaultColumnInsets(Insets insets) {
        defaultColumnInsets = insets;
    }

    /** Whether the node takes the size of its table when columns or rows are added or resized. */
    public boolean isAutoResizeTable() {
        return autoResizeTable;
    }

    public void setAutoResizeTable(boolean on) {
        autoResizeTable = on;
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

    /**
     * With automatic resizing, the node is as wide as its columns with the table's insets and as
     * high as its header, rows and bottom inset.
     */
    void relayout() {
        if (!autoResizeTable)
            return;
        if (!table.columns.isEmpty()) {
            double w = table.insets == null ? 0 : table.insets.left + table.insets.right;
            for (int i = 0; i < table.columns.size(); i++)
                w += ((Column) table.columns.get(i)).getWidth();
            setSize(w, getHeight());
        }
        fitTable(true);
    }

    /** The node, then the borders of its columns and rows in its outline colour and line style. */
    public void paint(Graphics2D g) {
        super.paint(g);
        if (getOutlineColor() == null)
            return;
        g.setColor(getOutlineColor());
        g.setStroke(getLineStyle());
        Rectangle2D inner = table.innerBounds();
        paintColumns(g, table.columns, inner.getX(), inner.getY(), inner.getHeight());
        paintRows(g, table);
    }

    /** Each column from x on, side by side, and its child columns within it. */
    private static void paintColumns(Graphics2D g, List columns, double x, double y, double height) {
        for (int i = 0; i < columns.size(); i++) {
            Column column = (Column) columns.get(i);
            g.draw(new Rectangle2D.Double(x, y, column.getWidth(), height));
            paintColumns(g, column.columns, x, y, height);
            x += column.getWidth();
        }
    }

    /** Each row of item, and its child rows within it. */
    private static void paintRows(Graphics2D g, LayoutItem item) {
        for (int i = 0; i < item.rows.size(); i++) {
            NodeItem row = (NodeItem) item.rows.get(i);
            g.draw(row.getBounds());
            paintRows(g, row);
        }
    }

    /** A holder of columns: the table or a column. */
    public interface ColumnContainer {
        /** Child columns in order. */
        List getColumns();

        /** A new column appended to this holder, for a column read beyond the existing ones. */
        ColumnContainer getColumnTemplate();
    }

    /** A column: its own width, or the widths of its child columns. */
    public static class Column implements ColumnContainer {
        final GroupNode owner;

        final List columns = new ArrayList();

        private double width;

        private double minimumWidth;

        private Insets insets;

        Column(GroupNode owner, double width, double minimumWidth, Insets insets) {
            this.owner = owner;
            this.width = width;
            this.minimumWidth = minimumWidth;
            this.insets = insets;
        }

        public List getColumns() {
            return columns;
        }

        public ColumnContainer getColumnTemplate() {
            return owner.appendColumn(columns);
        }

        public double getMinimumWidth() {
            return minimumWidth;
        }

        public void setMinimumWidth(double width) {
            minimumWidth = width;
        }

        /** The set width, or the sum of the child columns' widths when there are any. */
        public double getWidth() {
            if (columns.isEmpty())
                return width;
            double w = 0;
            for (int i = 0; i < columns.size(); i++)
                w += ((Column) columns.get(i)).getWidth();
            return w;
        }

        /** At least the minimum; the table is laid out again. */
        public void setWidth(double width) {
            this.width = Math.max(width, minimumWidth);
            owner.relayout();
        }

        public Insets getInsets() {
            return insets;
        }

        public void setInsets(Insets insets) {
            this.insets = insets;
        }

        void copyColumns(GroupNode node, List source) {
            for (int i = 0; i < source.size(); i++) {
                Column s = (Column) source.get(i);
                Column c = new Column(node, s.width, s.minimumWidth, copy(s.insets));
                c.copyColumns(node, s.columns);
                columns.add(c);
            }
        }
    }

    /** A new column of the default sizes at the end of columns. */
    Column appendColumn(List columns) {
        Column column = new Column(this, defaultColumnWidth, defaultMinimumColumnWidth, copy(defaultColumnInsets));
        columns.add(column);
        relayout();
        return column;
    }

    /** A container of rows. */
    public abstract static class LayoutItem {
        final List rows = new ArrayList();

        /** Child rows (NodeItem) in order. */
        public List getRows() {
            return rows;
        }

        public int getChildCount() {
            return rows.size();
        }

        /** A new row of the default sizes appended to this holder, for a row read beyond the existing ones. */
        public LayoutItem getRowTemplate() {
            GroupNode node = owner();
            NodeItem row = new NodeItem(node.defaultRowHeight, node.defaultMinimumRowHeight, copy(node.defaultRowInsets));
            row.parent = this;
            rows.add(row);
            node.relayout();
            return row;
        }

        double rowsHeight() {
            double h = 0;
            for (int i = 0; i < rows.size(); i++)
                h += ((NodeItem) rows.get(i)).getHeight();
            return h;
        }

        /** World bounds of the area the rows stack in. */
        abstract Rectangle2D innerBounds();

        /** World bounds of the child row at index. */
        Rectangle2D childBounds(int index) {
            Rectangle2D inner = innerBounds();
            double y = inner.getY();
            for (int i = 0; i < index; i++)
                y += ((NodeItem) rows.get(i)).getHeight();
            return new Rectangle2D.Double(inner.getX(), y, inner.getWidth(), ((NodeItem) rows.get(index)).getHeight());
        }

        abstract GroupNode owner();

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

    /** The table: the top-level rows, below the header and inside the table's insets, and the top-level columns. */
    public static class ItemContainer extends LayoutItem implements ColumnContainer {
        private final GroupNode node;

        final List columns = new ArrayList();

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

        public List getColumns() {
            return columns;
        }

        public ColumnContainer getColumnTemplate() {
            return node.appendColumn(columns);
        }

        void copyColumns(ItemContainer source) {
            Column holder = new Column(node, 0, 0, null);
            holder.copyColumns(node, source.columns);
            columns.addAll(holder.columns);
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

    /** Places a label at a column or a row, at an offset; the parameter says where. */
    abstract static class TableLabelModel implements LabelModel {
        private final double offset;

        TableLabelModel(double offset) {
            this.offset = offset;
        }

        public double getOffset() {
            return offset;
        }

        /** Inside the column or row, else outside it. */
        public static boolean isInside(Object parameter) {
            return ((Parameter) parameter).inside;
        }
    }

    /** Places a label at a column: inside or above it, at a relative vertical position. */
    public static class ColumnLabelModel extends TableLabelModel {
        public ColumnLabelModel(double offset) {
            super(offset);
        }

        public static Object createParameter(Column column, boolean inside, double verticalPosition) {
            return new Parameter(column, inside, verticalPosition);
        }

        public static Column getColumn(NodeLabel label) {
            return (Column) ((Parameter) label.getModelParameter()).item;
        }

        public static double getVerticalPosition(Object parameter) {
            return ((Parameter) parameter).position;
        }
    }

    /** Places a label at a row: inside or beside it, at a relative horizontal position. */
    public static class RowLabelModel extends TableLabelModel {
        public RowLabelModel(double offset) {
            super(offset);
        }

        public static Object createParameter(NodeItem row, boolean inside, double horizontalPosition) {
            return new Parameter(row, inside, horizontalPosition);
        }

        public static NodeItem getRow(NodeLabel label) {
            return (NodeItem) ((Parameter) label.getModelParameter()).item;
        }

        public static double getHorizontalPosition(Object parameter) {
            return ((Parameter) parameter).position;
        }
    }

    /** Column or row, side and position of a table label. */
    static final class Parameter {
        final Object item;

        final boolean inside;

        final double position;

        Parameter(Object item, boolean inside, double position) {
            this.item = item;
            this.inside = inside;
            this.position = position;
        }
    }
}
