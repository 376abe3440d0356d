package layout.routing;

import app.geometry.Environment;
import app.geometry.LayerListener;
import app.geometry.NodeBounds;
import app.geometry.Obstruction;
import app.geometry.Reservation;
import app.geometry.RouteState;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.NodeCursor;
import app.geometry.Bounds;
import app.shapes.Placeable;
import app.geom.Point2;
import app.shapes.Segment;
import app.shapes.SegmentCursor;
import app.shapes.Sweep;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Covers the whole drawing with 30-unit cells, marks the cells that touch a node, reservation,
 * edge segment or obstruction, and reserves one horizontal strip per cell row for the given node.
 */
class GridRouter
{
	private static final double	CELL_SIZE	= 30;

	private static final double	GRID_STEP	= CELL_SIZE;

	private boolean		includeNodes	= true;

	private boolean	includeEdges	= true;

	public Reservation[] route(Environment mapper, Node node)
	{
		Rectangle2D is = LayerListener.getBoundingBox(mapper, mapper.nodes(), mapper.edges(),
				includeNodes, includeEdges, true);

		Point2 lp = new Point2(is.getX(), is.getY());

		// Cell counts are rounded up so the grid covers the whole box; for example, a width of 95
		// gives 4 columns.
		int width = (int)Math.ceil(is.getWidth() / GRID_STEP);
		int height = (int)Math.ceil(is.getHeight() / GRID_STEP);

		LinkedChain bounds = new LinkedChain();
		// Cells and drawing items share one chain so a single sweep pass pairs them.
		bounds.appendAll(collectItems(mapper));

		for (int x = 0; x < width; ++x)
		{
			for (int y = 0; y < height; ++y)
			{
				// GridCell's row field receives the x index and column the y index, matching the
				// grid[x][y] layout.
				bounds.add(new GridCell(x, y, new Bounds(
						CELL_SIZE * x + lp.getX(), CELL_SIZE * y + lp.getY(),
						CELL_SIZE, CELL_SIZE)));
			}
		}

		boolean grid[][] = new boolean[width][height];

		Sweep.run(bounds, new GridMarker(grid));
		RouteState state = LayerListener.getRouteState(mapper);

		// The first strip starts at the box top, so row r is reserved at lp.y + r * 30.
		double yy = lp.getY();
		List reservations = new ArrayList();
		for (int r = 0; r < height; ++r)
		{
			double[] sp = findSpan(grid, r, lp);
			// Both sentinels remain when no cell in the row is marked, and such rows get no
			// reservation.
			if (sp[0] != Double.MAX_VALUE && sp[1] != -Double.MAX_VALUE)
			{
				Reservation res = state.createReservation(node, new Bounds(sp[0], yy,
						sp[1] - sp[0], CELL_SIZE));
				reservations.add(res);

				// Each reservation is returned and also registered for node in the route state.
				state.addReservation(node, res);
			}

			yy += CELL_SIZE;
		}

		return (Reservation[])reservations.toArray(new Reservation[reservations.size()]);
	}

	/**
	 * Returns the left edge of the leftmost marked cell and the right edge of the rightmost one in
	 * row r, so unmarked cells between them fall inside the span. With lp.x 10 and cells 2 and 4
	 * marked, the span runs from 70 to 160.
	 */
	private static double[] findSpan(boolean[][] grid, int r, Point2 lp)
	{
		double startX = Double.MAX_VALUE;
		double endX = -Double.MAX_VALUE;

		for (int x = 0; x < grid.length; ++x)
		{
			final boolean entry = grid[x][r];
			if (entry)
			{
				if (startX == Double.MAX_VALUE)
				{
					startX = lp.getX() + x * CELL_SIZE;
				}
				endX = lp.getX() + ((x + 1) * CELL_SIZE);
			}
		}

		return new double[] { startX, endX };
	}

	private static class GridCell extends GridItem
	{
		private final int		row;
		private final int		column;
		private final Bounds	cellBounds;

		GridCell(int row, int column, Bounds bounds)
		{
			super(KIND_MARKER);
			this.column = column;
			this.row = row;
			this.cellBounds = bounds;
		}

		@Override
		public Object getItem()
		{
			return null;
		}

		@Override
		public Bounds getBounds()
		{
			return cellBounds;
		}
	}

	// Marks every grid cell that overlaps a node, a box or an edge segment.
	private static class GridMarker implements Sweep.Visitor
	{
		private final boolean[][]	cells;

		public GridMarker(boolean[][] cells)
		{
			this.cells = cells;
		}

		public void mark(Object p1, Object p2)
		{
			GridItem i1 = (GridItem)p1;
			GridItem i2 = (GridItem)p2;

			final boolean t1 = i1.getKind() == GridItem.KIND_MARKER;
			final boolean t2 = i2.getKind() == GridItem.KIND_MARKER;

			// Only a cell paired with a non-cell item marks anything; cell-cell and item-item
			// pairs are ignored.
			if (t1 != t2)
			{
				GridCell cell = (GridCell)(t1 ? i1 : i2);
				GridItem other = t1 ? i2 : i1;

				if (other.getKind() == GridItem.KIND_EDGE)
				{
					// The sweep pairs items by bounding box, so a sloped segment is tested against
					// the cell itself and marks only the cells it crosses.
					if (((EdgeBox)other).getPath().intersects(cell.getBounds()))
					{
						cells[cell.row][cell.column] = true;
					} else
					{
						return;
					}
				} else
				{
					cells[cell.row][cell.column] = true;
				}
			}
		}
	}

	private static class NodeItem extends GridItem
	{
		private final Node	node;
		private final Bounds	nodeBounds;

		NodeItem(Node node, Bounds nodeBounds)
		{
			super(KIND_NODE);

			this.node = node;
			this.nodeBounds = nodeBounds;
		}

		@Override
		public Object getItem()
		{
			return node;
		}

		@Override
		public Bounds getBounds()
		{
			return nodeBounds;
		}
	}

	private static class EdgeBox extends GridItem
	{
		private final Edge	edge;
		private final Segment	path;
		private final Bounds	edgeBounds;

		EdgeBox(Edge edge, Segment path)
		{
			super(KIND_EDGE);
			this.edge = edge;
			this.path = path;
			this.edgeBounds = path.getBounds();
		}

		public Segment getPath()
		{
			return path;
		}

		@Override
		public Object getItem()
		{
			return edge;
		}

		@Override
		public Bounds getBounds()
		{
			return edgeBounds;
		}
	}

	private static class ObjectBox extends GridItem
	{
		private final Object	target;
		private final Bounds	targetBounds;

		ObjectBox(Bounds bounds, Object target)
		{
			super(KIND_TARGET);
			this.target = target;
			this.targetBounds = bounds;
		}

		public boolean isNodeTarget()
		{
			return target instanceof Node;
		}

		@Override
		public Object getItem()
		{
			return target;
		}

		@Override
		public Bounds getBounds()
		{
			return targetBounds;
		}
	}

	private LinkedChain collectItems(Environment mapper)
	{
		LinkedChain bounds = new LinkedChain();

		for (NodeCursor nc = mapper.nodes(); nc.ok();
				nc.next())
		{
			Node node = nc.node();
			Reservation[] obs;

			bounds.add(new NodeItem(node, NodeBounds.getBounds(mapper, node)));

			if (includeNodes)
			{
				obs = mapper.getReservations(node);
				for (int j = 0; j < obs.length; ++j)
				{
					Bounds b = obs[j].getBounds();
					// Reservations with zero width or height are skipped.
					if (b.width > 0 && b.height > 0)
					{
						bounds.add(new ObjectBox(b, node));
					}
				}
			}
		}

		for (EdgeIterator nc = mapper.edges(); nc.ok();
				nc.next())
		{
			Edge edge = nc.edge();
			for (SegmentCursor sc = mapper.getPath(edge).segments(); sc.ok();
					sc.next())
			{
				bounds.add(new EdgeBox(edge, sc.segment()));
			}

			if (includeEdges)
			{
				Obstruction[] obs = mapper.getObstructions(edge);
				for (int j = 0; j < obs.length; ++j)
				{
					Bounds b = obs[j].getBounds();
					if (b.width > 0 && b.height > 0)
						bounds.add(new ObjectBox(b, edge));
				}
			}

		}

		return bounds;
	}

	/**
	 * KIND_MARKER identifies grid cells, and GridMarker uses it to tell cells from drawing items.
	 */
	private abstract static class GridItem implements Placeable
	{
		final static byte	KIND_NODE	= 0;
		final static byte	KIND_TARGET	= 1;
		final static byte	KIND_EDGE	= 2;
		final static byte	KIND_MARKER	= 3;
		private final byte	kind;

		GridItem(byte kind)
		{
			this.kind = kind;
		}

		public byte getKind()
		{
			return kind;
		}

		public abstract Object getItem();
	}
}
