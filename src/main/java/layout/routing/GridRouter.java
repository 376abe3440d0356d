/*
 * Reserves horizontal strips of layout space for one node around everything already placed. It
 * lays square cells over the bounding box of the nodes and edges and feeds the cells plus the
 * content items into one Sweep run. GridMarker flags each cell that the sweep pairs with content.
 * For each row, the span from the first to the last flagged cell becomes a reservation for the
 * node. Each reservation is registered on the route state and also returned. The kind byte on
 * every item is what lets the marker tell cells apart from content.
 */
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

class GridRouter
{
	/**
	 * Side length of each square cell and the height of every reservation strip. GRID_STEP must
	 * stay equal to it, because GRID_STEP sets the column and row counts while CELL_SIZE places
	 * the cells; if they differ, the cells no longer tile the box.
	 */
	private static final double	CELL_SIZE	= 30;

	private static final double	GRID_STEP	= CELL_SIZE;

	/**
	 * Feeds the bounding box and decides whether node reservations join the sweep; node bounds
	 * themselves are always added.
	 */
	private boolean		includeNodes	= true;

	/**
	 * Feeds the bounding box and decides whether edge obstructions join the sweep; edge path
	 * segments are always added.
	 */
	private boolean	includeEdges	= true;

	/**
	 * Creates at most one reservation per grid row, ordered from top to bottom, and only for rows
	 * with a marked cell. Each one is already added to the route state when the array is returned.
	 */
	public Reservation[] route(Environment mapper, Node node)
	{
		Rectangle2D box = LayerListener.getBoundingBox(mapper, mapper.nodes(), mapper.edges(),
				includeNodes, includeEdges, true);

		Point2 origin = new Point2(box.getX(), box.getY());

		// Rounding up gives the last partial column and row a cell of their own. A box 95 wide
		// gives ceil(3.17) = 4 columns spanning 120 units. A box of zero width or height yields no
		// cells and no reservations.
		int width = (int)Math.ceil(box.getWidth() / GRID_STEP);
		int height = (int)Math.ceil(box.getHeight() / GRID_STEP);

		// Content items and grid cells share one chain so that a single sweep can pair cells
		// against content.
		LinkedChain items = new LinkedChain();
		items.appendAll(collectItems(mapper));

		for (int x = 0; x < width; ++x)
		{
			for (int y = 0; y < height; ++y)
			{
				// Cells are indexed grid[x][y].
				items.add(new GridCell(x, y, new Bounds(
						CELL_SIZE * x + origin.getX(), CELL_SIZE * y + origin.getY(),
						CELL_SIZE, CELL_SIZE)));
			}
		}

		boolean grid[][] = new boolean[width][height];

		// The marker writes into this same array, so it must be allocated before the sweep and
		// read only after it.
		Sweep.run(items, new GridMarker(grid));
		RouteState state = LayerListener.getRouteState(mapper);

		// The first strip starts at the box top, so row r is reserved at origin.y + r * 30.
		double rowY = origin.getY();
		List reservations = new ArrayList();
		for (int r = 0; r < height; ++r)
		{
			double[] span = findSpan(grid, r, origin);
			// Both sentinels are replaced at the first marked cell of a row, so this test skips
			// exactly the rows that have no marked cell.
			if (span[0] != Double.MAX_VALUE && span[1] != -Double.MAX_VALUE)
			{
				Reservation res = state.createReservation(node, new Bounds(span[0], rowY,
						span[1] - span[0], CELL_SIZE));
				reservations.add(res);

				state.addReservation(node, res);
			}

			// Advances even for skipped rows, so row r always sits r cells below the box top.
			rowY += CELL_SIZE;
		}

		return (Reservation[])reservations.toArray(new Reservation[reservations.size()]);
	}

	/**
	 * Returns the left edge of the leftmost marked cell and the right edge of the rightmost one in
	 * row r, so unmarked cells between them fall inside the span. With origin.x 10 and cells 2 and 4
	 * marked, the span runs from 70 to 160.
	 */
	private static double[] findSpan(boolean[][] grid, int r, Point2 origin)
	{
		double startX = Double.MAX_VALUE;
		double endX = -Double.MAX_VALUE;

		for (int x = 0; x < grid.length; ++x)
		{
			if (grid[x][r])
			{
				if (startX == Double.MAX_VALUE)
				{
					startX = origin.getX() + x * CELL_SIZE;
				}
				endX = origin.getX() + ((x + 1) * CELL_SIZE);
			}
		}

		return new double[] { startX, endX };
	}

	/**
	 * Holds its column and row index so the marker can flag the matching grid entry. getItem is
	 * null because a cell stands for no graph element.
	 */
	private static class GridCell extends GridItem
	{
		private final int		x;
		private final int		y;
		private final Bounds	cellBounds;

		GridCell(int x, int y, Bounds bounds)
		{
			super(KIND_MARKER);
			this.y = y;
			this.x = x;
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

		/**
		 * Pairs of two cells, or of two content items, change nothing; only a pairing of a cell
		 * with content can mark the cell.
		 */
		public void mark(Object p1, Object p2)
		{
			GridItem i1 = (GridItem)p1;
			GridItem i2 = (GridItem)p2;

			final boolean t1 = i1.getKind() == GridItem.KIND_MARKER;
			final boolean t2 = i2.getKind() == GridItem.KIND_MARKER;

			if (t1 != t2)
			{
				GridCell cell = (GridCell)(t1 ? i1 : i2);
				GridItem other = t1 ? i2 : i1;

				// An edge segment is tested exactly against the cell, so only cells the segment
				// itself crosses are marked, not every cell under its bounding rectangle. Nodes
				// and boxes mark the cell on the pairing alone.
				if (other.getKind() == GridItem.KIND_EDGE)
				{
					if (((EdgeBox)other).getPath().intersects(cell.getBounds()))
					{
						cells[cell.x][cell.y] = true;
					} else
					{
						return;
					}
				} else
				{
					cells[cell.x][cell.y] = true;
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

	/**
	 * One item per segment of an edge's path; its bounds are computed once, at construction.
	 */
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

	/**
	 * Wraps a node reservation or edge obstruction rectangle together with the node or edge it
	 * belongs to.
	 */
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

	/**
	 * Gathers all content for the sweep: each node's bounds and, if enabled, its reservations;
	 * then each edge's path segments and, if enabled, its obstructions.
	 */
	private LinkedChain collectItems(Environment mapper)
	{
		LinkedChain items = new LinkedChain();

		for (NodeCursor nc = mapper.nodes(); nc.ok();
				nc.next())
		{
			Node node = nc.node();
			Reservation[] obs;

			items.add(new NodeItem(node, NodeBounds.getBounds(mapper, node)));

			if (includeNodes)
			{
				obs = mapper.getReservations(node);
				for (int j = 0; j < obs.length; ++j)
				{
					Bounds b = obs[j].getBounds();
					// Rectangles with no positive width or height are dropped, so degenerate
					// reservations never mark cells.
					if (b.width > 0 && b.height > 0)
					{
						items.add(new ObjectBox(b, node));
					}
				}
			}
		}

		for (EdgeIterator ec = mapper.edges(); ec.ok();
				ec.next())
		{
			Edge edge = ec.edge();
			// Each leg becomes its own item, so a bent edge marks cells only along its legs, not
			// across the whole rectangle it spans.
			for (SegmentCursor sc = mapper.getPath(edge).segments(); sc.ok();
					sc.next())
			{
				items.add(new EdgeBox(edge, sc.segment()));
			}

			if (includeEdges)
			{
				Obstruction[] obs = mapper.getObstructions(edge);
				for (int j = 0; j < obs.length; ++j)
				{
					Bounds b = obs[j].getBounds();
					if (b.width > 0 && b.height > 0)
						items.add(new ObjectBox(b, edge));
				}
			}

		}

		return items;
	}

	/**
	 * The four kind codes separate nodes, reservation and obstruction boxes, edge segments and
	 * grid cells; GridMarker reads only the marker and edge codes.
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
