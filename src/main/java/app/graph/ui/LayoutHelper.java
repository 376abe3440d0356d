package app.graph.ui;

import app.draw.Anchor2;
import app.draw.Graph;
import app.draw.GraphView;
import app.draw.HitResult;
import app.graph.Node2;
import app.graph.ui.GroupNode.LayoutItem;
import app.graph.ui.GroupNode.NodeItem;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of DropHandler: hit tests, and adding and sizing rows of table nodes.
 */
public class LayoutHelper {
    public LayoutHelper() {
    }

    /** What lies at the world point of the view, nodes first. */
    public static HitResult hitTest(GraphView view, double x, double y) {
        return view.hitTest(x, y);
    }

    public static Anchor2 findAnchor(Graph graph, Node2 node) {
        return graph.getAnchor(node);
    }

    /** The row (or table) of other at the same place in the row tree as item. */
    public static LayoutItem findLayoutItem(LayoutItem item, GroupNode other) {
        List path = new ArrayList();
        for (LayoutItem i = item; i instanceof NodeItem; i = ((NodeItem) i).getParent())
            path.add(0, Integer.valueOf(((NodeItem) i).getIndex()));
        LayoutItem result = other.getTableInfo();
        for (int i = 0; i < path.size(); i++)
            result = (LayoutItem) result.getRows().get(((Integer) path.get(i)).intValue());
        return result;
    }

    /** A new row of the table's default height and insets, at index among parent's rows. */
    public NodeItem createItem(LayoutItem parent, int index) {
        GroupNode node = parent.owner();
        NodeItem row = new NodeItem(node.getDefaultRowHeight(), node.getDefaultMinimumRowHeight(),
            GroupNode.copy(node.getDefaultRowInsets()));
        row.parent = parent;
        parent.rows.add(index, row);
        node.fitTable(false);
        return row;
    }

    /**
     * Sets the row's height and makes the node as high as its table then needs (flag is not
     * used).
     */
    public void adjustItem(NodeItem item, double height, boolean flag) {
        item.setHeight(height);
        item.owner().fitTable(true);
    }
}
