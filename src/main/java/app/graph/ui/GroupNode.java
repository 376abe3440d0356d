package app.graph.ui;

import app.draw.Anchor2;
import app.draw.NodeLabel;
import app.geom.Insets;
import app.model.LabelModel;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Table group node realizer: a tree of columns side by side and a tree of rows stacked below the
 * header (the table's top inset). While the table resizes automatically, the node takes the size
 * of its columns and rows.
 */
public class GroupNode extends b.j.a.b {
    private final ItemContainer table;

    private double defaultColumnWidth = 120;

    private double defaultMinimumColumnWidth = 20;

    private double defaultRowHeight = 80;

    private double defaultMinimumRowHeight = 20;

    private Insets defaultColumnInsets = new Insets(0, 0, 0, 0);

    private Insets defaultRowInsets = new Insets(0, 0, 0, 0);

    private boolean autoResizeTable = true;

    /**
     * One column and one row of the default sizes.
     */
    public GroupNode() {
        table = new ItemContainer(this);
        table.columns.add(new Column(this, table));
        table.rows.add(new NodeItem(this, table));
        relayout();
    }

    /**
     * Deep copy of the source's table.
     */
    public GroupNode(Anchor2 source) {
        super(source);
        table = new ItemContainer(this);
        if (source instanceof GroupNode) {
            GroupNode g = (GroupNode) source;
            defaultColumnWidth = g.defaultColumnWidth;
            defaultMinimumColumnWidth = g.defaultMinimumColumnWidth;
            defaultRowHeight = g.defaultRowHeight;
            defaultMinimumRowHeight = g.defaultMinimumRowHeight;
            defaultColumnInsets = g.defaultColumnInsets;
            defaultRowInsets = g.defaultRowInsets;
            autoResizeTable = g.autoResizeTable;
            table.insets = g.table.insets;
            copyColumns(g.table.columns, table.columns, table);
            copyRows(g.table.rows, table.rows, table);
        } else {
            table.columns.add(new Column(this, table));
            table.rows.add(new NodeItem(this, table));
        }
    }

    private void copyColumns(List from, List to, ColumnContainer parent) {
        for (int i = 0; i < from.size(); i++) {
            Column c = (Column) from.get(i);
            Column copy = new Column(this, parent);
            copy.width = c.width;
            copy.minimumWidth = c.minimumWidth;
            copy.insets = c.insets;
            to.add(copy);
            copyColumns(c.columns, copy.columns, copy);
        }
    }

    private void copyRows(List from, List to, LayoutItem parent) {
        for (int i = 0; i < from.size(); i++) {
            NodeItem r = (NodeItem) from.get(i);
            NodeItem copy = new NodeItem(this, parent);
            copy.height = r.height;
            copy.minimumHeight = r.minimumHeight;
            copy.insets = r.insets;
            to.add(copy);
            copyRows(r.rows, copy.rows, copy);
        }
    }

    public Anchor2 createCopy() {
        return new GroupNode(this);
    }

    public ItemContainer getTableInfo() {
        return table;
    }

    /**
     * The label that custom column and row labels are read into.
     */
    public NodeLabel getNodeLabel() {
        return getLabel();
    }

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

    public Insets getDefaultColumnInsets() {
        return defaultColumnInsets;
    }

    public void setDefaultColumnInsets(Insets insets) {
        defaultColumnInsets = insets;
    }

    public Insets getDefaultRowInsets() {
        return defaultRowInsets;
    }

    public void setDefaultRowInsets(Insets insets) {
        defaultRowInsets = insets;
    }

    public boolean isAutoResizeTable() {
        return autoResizeTable;
    }

    public void setAutoResizeTable(boolean on) {
        autoResizeTable = on;
        relayout();
    }

    /**
     * Distance from the node's top to the first row: the table's top inset.
     */
    public double getHeaderHeight() {
        return table.insets.top;
    }

    /**
     * With automatic resizing, the node takes the width of the top-level columns and the height
     * of the top-level rows, plus the table insets.
     */
    void relayout() {
        if (!autoResizeTable || table == null)
            return;
        double w = table.insets.left + table.insets.right;
        for (int i = 0; i < table.columns.size(); i++)
            w += ((Column) table.columns.get(i)).getWidth();
        double h = table.insets.top + table.insets.bottom;
        for (int i = 0; i < table.rows.size(); i++)
            h += ((NodeItem) table.rows.get(i)).getHeight();
        setSize(w, h);
    }

    /**
     * Holder of columns.
     */
    public interface ColumnContainer {
        List getColumns();

        /**
         * A new column appended to this container, for a column read beyond the existing ones.
         */
        ColumnContainer getColumnTemplate();
    }

    public static class Column implements ColumnContainer {
        final GroupNode owner;

        final ColumnContainer parent;

        final List columns = new ArrayList();

        double width;

        double minimumWidth;

        Insets insets;

        Column(GroupNode owner, ColumnContainer parent) {
            this.owner = owner;
            this.parent = parent;
            width = owner.defaultColumnWidth;
            minimumWidth = owner.defaultMinimumColumnWidth;
            insets = owner.defaultColumnInsets;
        }

        public List getColumns() {
            return columns;
        }

        public ColumnContainer getColumnTemplate() {
            Column column = new Column(owner, this);
            columns.add(column);
            owner.relayout();
            return column;
        }

        public double getMinimumWidth() {
            return minimumWidth;
        }

        public void setMinimumWidth(double width) {
            minimumWidth = width;
        }

        /**
         * The own width, or the sum of the child columns' widths when there are any.
         */
        public double getWidth() {
            if (columns.isEmpty())
                return width;
            double w = 0;
            for (int i = 0; i < columns.size(); i++)
                w += ((Column) columns.get(i)).getWidth();
            return w;
        }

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
    }

    /**
     * A holder of rows: a row or the table.
     */
    public static class LayoutItem {
        final GroupNode owner;

        final List rows = new ArrayList();

        LayoutItem(GroupNode owner) {
            this.owner = owner;
        }

        public List getRows() {
            return rows;
        }

        /**
         * A new row appended to this holder, for a row read beyond the existing ones.
         */
        public LayoutItem getRowTemplate() {
            NodeItem row = new NodeItem(owner, this);
            rows.add(row);
            owner.relayout();
            return row;
        }

        public int getChildCount() {
            return getRows().size();
        }

        /** World y of the top of this holder's first child row. */
        double childTop() {
            return owner.getY() + owner.getHeaderHeight();
        }
    }

    public static class NodeItem extends LayoutItem {
        final LayoutItem parent;

        double height;

        double minimumHeight;

        Insets insets;

        NodeItem(GroupNode owner, LayoutItem parent) {
            super(owner);
            this.parent = parent;
            height = owner.defaultRowHeight;
            minimumHeight = owner.defaultMinimumRowHeight;
            insets = owner.defaultRowInsets;
        }

        public double getMinimumHeight() {
            return minimumHeight;
        }

        public void setMinimumHeight(double height) {
            minimumHeight = height;
        }

        /**
         * The own height, or the sum of the child rows' heights when there are any.
         */
        public double getHeight() {
            if (rows.isEmpty())
                return height;
            double h = 0;
            for (int i = 0; i < rows.size(); i++)
                h += ((NodeItem) rows.get(i)).getHeight();
            return h;
        }

        public void setHeight(double height) {
            this.height = Math.max(height, minimumHeight);
            owner.relayout();
        }

        public Insets getInsets() {
            return insets;
        }

        public void setInsets(Insets insets) {
            this.insets = insets;
        }

        /**
         * World bounds: the table's width inside its insets, below the rows before this one.
         */
        public Rectangle2D getBounds() {
            double y = parent.childTop();
            for (int i = 0; i < getIndex(); i++)
                y += ((NodeItem) parent.rows.get(i)).getHeight();
            Insets t = owner.table.insets;
            return new Rectangle2D.Double(owner.getX() + t.left, y, owner.getWidth() - t.left - t.right, getHeight());
        }

        double childTop() {
            return getBounds().getY();
        }

        public LayoutItem getParent() {
            return parent;
        }

        public int getIndex() {
            return parent.rows.indexOf(this);
        }
    }

    /**
     * The table: the top-level columns and rows and the table insets.
     */
    public static class ItemContainer extends LayoutItem implements ColumnContainer {
        final List columns = new ArrayList();

        Insets insets = new Insets(0, 0, 0, 0);

        ItemContainer(GroupNode owner) {
            super(owner);
        }

        public List getColumns() {
            return columns;
        }

        public ColumnContainer getColumnTemplate() {
            Column column = new Column(owner, this);
            columns.add(column);
            owner.relayout();
            return column;
        }

        public Insets getInsets() {
            return insets;
        }

        public void setInsets(Insets insets) {
            this.insets = insets;
            owner.relayout();
        }

        /**
         * The deepest row containing the world point, or null.
         */
        public NodeItem findItemAt(double x, double y) {
            return find(this, x, y);
        }

        private static NodeItem find(LayoutItem item, double x, double y) {
            for (int i = 0; i < item.rows.size(); i++) {
                NodeItem row = (NodeItem) item.rows.get(i);
                if (row.getBounds().contains(x, y)) {
                    NodeItem inner = find(row, x, y);
                    return inner != null ? inner : row;
                }
            }
            return null;
        }
    }

    /**
     * Places a label at a column: inside or above it, at a relative vertical position.
     */
    public static class ColumnLabelModel implements LabelModel {
        private final double offset;

        public ColumnLabelModel(double offset) {
            this.offset = offset;
        }

        public double getOffset() {
            return offset;
        }

        public static Object createParameter(Column column, boolean inside, double verticalPosition) {
            return new Parameter(column, inside, verticalPosition);
        }

        public static Column getColumn(NodeLabel label) {
            return (Column) ((Parameter) label.getModelParameter()).item;
        }

        public static boolean isInside(Object parameter) {
            return ((Parameter) parameter).inside;
        }

        public static double getVerticalPosition(Object parameter) {
            return ((Parameter) parameter).position;
        }
    }

    /**
     * Places a label at a row: inside or beside it, at a relative horizontal position.
     */
    public static class RowLabelModel implements LabelModel {
        private final double offset;

        public RowLabelModel(double offset) {
            this.offset = offset;
        }

        public double getOffset() {
            return offset;
        }

        public static Object createParameter(NodeItem row, boolean inside, double horizontalPosition) {
            return new Parameter(row, inside, horizontalPosition);
        }

        public static NodeItem getRow(NodeLabel label) {
            return (NodeItem) ((Parameter) label.getModelParameter()).item;
        }

        public static boolean isInside(Object parameter) {
            return ((Parameter) parameter).inside;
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
