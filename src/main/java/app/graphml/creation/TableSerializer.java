/*
 * Writes a group node's table (default sizes, insets, nested columns and rows) and its column- and
 * row-bound labels to graphml, and reads them back onto an existing GroupNode. On writing, a
 * per-call IdAssigner gives each Column and Row element the same id that the label writer puts in
 * its ModelParameter. On reading, Column and Row elements are matched to the node's columns and
 * rows by position, and a per-call ColumnRowRegistry maps their ids to those objects. The table is
 * read before the rest of the realizer so that labels read later through the same context can find
 * their column or row by id.
 */
package app.graphml.creation;

import app.graph.ui.GroupNode;
import app.graph.ui.GroupNode.Column;
import app.graph.ui.GroupNode.ColumnContainer;
import app.graph.ui.GroupNode.ColumnLabelModel;
import app.graph.ui.GroupNode.ItemContainer;
import app.graph.ui.GroupNode.LayoutItem;
import app.graph.ui.GroupNode.NodeItem;
import app.graph.ui.GroupNode.RowLabelModel;
import app.graphml.deserial.ContextWrapper;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationContext;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.draw.NodeLabel;
import app.draw.Anchor2;
import app.geom.Insets;
import app.model.LabelModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableSerializer extends GenericGroupNodeSerializer
{
	/**
	 * When true, readNodeLabel swallows any DeserializationException or RuntimeException from a
	 * label, so a broken label is skipped instead of aborting the read.
	 */
	private final boolean ignoreErrors;

	/**
	 * Defaults to strict reading, where label errors propagate.
	 */
	public TableSerializer()
	{
		this(false);
	}

	public TableSerializer(boolean ignoreErrors)
	{
		this.ignoreErrors = ignoreErrors;
	}

	public boolean getIgnoreErrors()
	{
		return ignoreErrors;
	}

	public String getElementName()
	{
		return "TableNode";
	}

	public Class getRealizerClass()
	{
		return GroupNode.class;
	}

	/**
	 * A fresh context holding its own IdAssigner is used for each realizer, so id numbering starts
	 * again at 0 for every node. The same context goes to super.writeRealizer and writeTable, so
	 * whichever of the label writer or writeColumn first asks for an object's id fixes it, and the
	 * other reuses it.
	 */
	public void writeRealizer(Anchor2 nr, XmlWriter w, GraphModel gm) throws SerializationException
	{
		final SerializationContext context = new SerializationContext(gm);

		context.register(IdAssigner.class, new IdAssigner());

		super.writeRealizer(nr, w, context);

		writeTable((GroupNode)nr, w, context);
	}

	/**
	 * Write data about this table to the given XML element.
	 */
	protected void writeTable(GroupNode nr, XmlWriter w, GraphModel gm)
	{
		// Elements are written in this order: DefaultColumnInsets, DefaultRowInsets, Insets,
		// Columns, Rows. readTable's visitor takes them in any order.
		w.beginElement("Table", "http://www.yworks.com/xml/graphml")
		 .attribute("defaultMinimumColumnWidth", nr.getDefaultMinimumColumnWidth())
		 .attribute("defaultColumnWidth", nr.getDefaultColumnWidth())
		 .attribute("defaultMinimumRowHeight", nr.getDefaultMinimumRowHeight())
		 .attribute("defaultRowHeight", nr.getDefaultRowHeight())
		 .attribute("autoResizeTable", nr.isAutoResizeTable());

		writeInsets(nr.getDefaultColumnInsets(), "DefaultColumnInsets", w);
		writeInsets(nr.getDefaultRowInsets(), "DefaultRowInsets", w);

		final ItemContainer rInfo = nr.getTableInfo();
		writeInsets(rInfo.getInsets(), "Insets", w);

		// Columns and Rows are skipped when empty, so a table without columns writes no Columns
		// element and reading it leaves the node's columns untouched.
		writeColumns(rInfo.getColumns(), w, gm);
		writeRows(rInfo.getRows(), w, gm);

		w.endElement(); //$ Table
	}

	/**
	 * Create Column elements for the given collection of columns.
	 */
	private void writeColumns(List columns, XmlWriter w, GraphModel gm)
	{
		if (!columns.isEmpty())
		{
			w.beginElement("Columns", "http://www.yworks.com/xml/graphml");

			for (Iterator cit = columns.iterator(); cit.hasNext();)
			{
				writeColumn((Column)cit.next(), w, gm);
			}

			w.endElement(); //$ Columns
		}
	}

	/**
	 * Create a Column element for the given column.
	 */
	protected void writeColumn(Column column, XmlWriter w, GraphModel gm)
	{
		// Ids come from the shared IdAssigner in the order they are first requested. With columns
		// A (holding A1 and A2) and B, and no label asking first, the depth-first walk gives
		// A=column_0, A1=column_1, A2=column_2, B=column_3.
		w.beginElement("Column", "http://www.yworks.com/xml/graphml")
		 .textAttribute("id", ((IdAssigner)gm.lookup(IdAssigner.class)).getColumnId(column))
		 .attribute("minimumWidth", column.getMinimumWidth())
		 .attribute("width", column.getWidth());

		writeInsets(column.getInsets(), "Insets", w);

		// Child columns go inside the parent's Column element, which is how readColumn finds them
		// again through its nested Columns child.
		writeColumns(column.getColumns(), w, gm);

		w.endElement(); //$ Column
	}

	/**
	 * Create Row elements for the given collection of rows.
	 */
	private void writeRows(List rows, XmlWriter w, GraphModel gm)
	{
		if (!rows.isEmpty())
		{
			w.beginElement("Rows", "http://www.yworks.com/xml/graphml");

			for (Iterator rit = rows.iterator(); rit.hasNext();)
			{
				writeRow((NodeItem)rit.next(), w, gm);
			}

			w.endElement(); //$ Rows
		}
	}

	/**
	 * Create a Row element for the given row.
	 */
	protected void writeRow(NodeItem row, XmlWriter w, GraphModel gm)
	{
		// Row ids follow the same first-request numbering as columns, with a separate counter, so
		// the first row is row_0 even after columns were numbered.
		w.beginElement("Row", "http://www.yworks.com/xml/graphml")
		 .textAttribute("id", ((IdAssigner)gm.lookup(IdAssigner.class)).getRowId(row))
		 .attribute("minimumHeight", row.getMinimumHeight())
		 .attribute("height", row.getHeight());

		writeInsets(row.getInsets(), "Insets", w);

		// Nested rows are written inside their parent Row element, mirroring readRow's recursion.
		writeRows(row.getRows(), w, gm);

		w.endElement(); //$ Row
	}

	/**
	 * Write the given insets to the given element as a child element.
	 */
	private void writeInsets(Insets is, String name, XmlWriter w)
	{
		w.beginElement(name, "http://www.yworks.com/xml/graphml")
		 .attribute("top", is.top)
		 .attribute("left", is.left)
		 .attribute("bottom", is.bottom)
		 .attribute("right", is.right)
		  .endElement(); //$ insets
	}

	/**
	 * Create a NodeLabel element as a child of the given element.
	 */
	protected void writeLabel(NodeLabel label, XmlWriter w, GraphModel gm) throws SerializationException
	{
		final LabelModel lm = label.getLabelModel();

		// Only labels whose model is a ColumnLabelModel or RowLabelModel get the table-specific
		// format; the boolean picks column or row element names. Every other label falls back to
		// the generic writer.
		if (lm instanceof ColumnLabelModel)
		{
			new NodeLabelWriter(true).write(label, w, gm);
		}
		else if (lm instanceof RowLabelModel)
		{
			new NodeLabelWriter(false).write(label, w, gm);
		}
		else
		{
			super.writeLabel(label, w, gm);
		}
	}

	public void readRealizer(Anchor2 nr, Node xmlElement, DeserializationContext dc) throws DeserializationException
	{
		// The registry is created per call, so ids from one node's table never resolve labels of
		// another node.
		final ContextWrapper context = new ContextWrapper(dc);

		context.put(ColumnRowRegistry.class, new ColumnRowRegistry());

		final GroupNode rNode = (GroupNode)nr;

		// A realizer without a Table element keeps its current table, and the registry stays
		// empty. Any table-bound label then fails to find its column or row.
		final Node tableNode = XmlNodes.findChild(xmlElement, "Table", "http://www.yworks.com/xml/graphml");
		if (tableNode != null)
		{
			// readTable must run before super.readRealizer, because it fills the registry that
			// label reading looks up by id.
			readTable(rNode, tableNode, context);
		}

		// the table must not resize itself while the rest of the realizer is read
		boolean autoResize = false;
		// At this point the flag already holds the file's autoResizeTable value, since readTable
		// set it at its end.
		autoResize = rNode.isAutoResizeTable();
		if (autoResize)
		{
			rNode.setAutoResizeTable(false);
		}

		super.readRealizer(nr, xmlElement, context);

		if (autoResize)
		{
			rNode.setAutoResizeTable(true);
		}
	}

	public void readTable(final GroupNode node, Node xmlElement, final DeserializationContext dc)
	{
		// Each default keeps its file value if the attribute is present and the node's current
		// value otherwise. For example, with no defaultRowHeight attribute and a node height of
		// 30, 30 is restored at the end. Double.parseDouble throws NumberFormatException on
		// malformed text, and nothing here catches it.
		final NamedNodeMap attrs = xmlElement.getAttributes();

		// the defaults are cleared while columns and rows are read and set again afterwards
		final double defaultColumnWidth;
		final Node colWNode = attrs.getNamedItem("defaultColumnWidth");
		if (colWNode != null)
		{
			defaultColumnWidth = Double.parseDouble(colWNode.getNodeValue());
		}
		else
		{
			defaultColumnWidth = node.getDefaultColumnWidth();
		}
		node.setDefaultColumnWidth(0);

		final double defaultMinimumColumnWidth;
		final Node dMinColWNode = attrs.getNamedItem("defaultMinimumColumnWidth");
		if (dMinColWNode != null)
		{
			defaultMinimumColumnWidth = Double.parseDouble(dMinColWNode.getNodeValue());
		}
		else
		{
			defaultMinimumColumnWidth = node.getDefaultMinimumColumnWidth();
		}
		node.setDefaultMinimumColumnWidth(0);

		final double defaultRowHeight;
		final Node rowHNode = attrs.getNamedItem("defaultRowHeight");
		if (rowHNode != null)
		{
			defaultRowHeight = Double.parseDouble(rowHNode.getNodeValue());
		}
		else
		{
			defaultRowHeight = node.getDefaultRowHeight();
		}
		node.setDefaultRowHeight(0);

		final double defaultMinimumRowHeight;
		final Node dMinRowHNode = attrs.getNamedItem("defaultMinimumRowHeight");
		if (dMinRowHNode != null)
		{
			defaultMinimumRowHeight = Double.parseDouble(dMinRowHNode.getNodeValue());
		}
		else
		{
			defaultMinimumRowHeight = node.getDefaultMinimumRowHeight();
		}
		node.setDefaultMinimumRowHeight(0);

		final boolean autoResizeTable;
		final Node atNode = attrs.getNamedItem("autoResizeTable");
		if (atNode != null)
		{
			// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
			// false.
			autoResizeTable = Boolean.valueOf(atNode.getNodeValue()).booleanValue();
		}
		else
		{
			autoResizeTable = node.isAutoResizeTable();
		}

		// A one-element-per-kind array is used because the anonymous visitor can only write to
		// effectively final locals through an array.
		final Insets[] defaultInsets = new Insets[]{ node.getDefaultColumnInsets(), node.getDefaultRowInsets() };
		node.setDefaultColumnInsets(null);
		node.setDefaultRowInsets(null);
		// Auto-resize stays off for the whole column and row read and is switched back on only by
		// the final setter below.
		node.setAutoResizeTable(false);

		visitChildren(xmlElement, new ChildNodeVisitor()
		{
			public boolean accept(Node n)
			{
				final String name = n.getLocalName();

				// Because these are independent ifs, an element is tested against every name. A
				// repeated element is read again, and the last occurrence wins.
				if ("DefaultColumnInsets".equals(name))
				{
					defaultInsets[0] = parseInsets(n);
				}
				if ("DefaultRowInsets".equals(name))
				{
					defaultInsets[1] = parseInsets(n);
				}

				if ("Insets".equals(name))
				{
					node.getTableInfo().setInsets(parseInsets(n));
				}

				if ("Columns".equals(name))
				{
					readColumns(node.getTableInfo(), n, dc);
				}

				if ("Rows".equals(name))
				{
					readRows(node.getTableInfo(), n, dc);
				}

				return true;
			}
		});

		// When the file has no DefaultColumnInsets or DefaultRowInsets element, the node's
		// original insets captured above are restored.
		node.setDefaultColumnInsets(defaultInsets[0]);
		node.setDefaultRowInsets(defaultInsets[1]);

		node.setDefaultColumnWidth(defaultColumnWidth);
		node.setDefaultMinimumColumnWidth(defaultMinimumColumnWidth);
		node.setDefaultRowHeight(defaultRowHeight);
		node.setDefaultMinimumRowHeight(defaultMinimumRowHeight);
		node.setAutoResizeTable(autoResizeTable);
	}

	private void readColumns(final ColumnContainer container, Node columnsElement, final DeserializationContext dc)
	{
		visitChildren(columnsElement, new ChildNodeVisitor()
		{
			// These fields are initialised once per visitor, so the index counts Column elements
			// across the whole Columns element. Children with other names do not advance it.
			final List columns = container.getColumns();
			final int columnCount = columns.size();
			int columnIndex = 0;

			public boolean accept(Node n)
			{
				final String name = n.getLocalName();
				if ("Column".equals(name))
				{
					// Column elements are matched to existing columns by position, so their order
					// in the file matters. columnCount is taken once, when the visitor is created.
					// Elements past that count are read into a new column that the container's
					// column template appends.
					if (columnIndex < columnCount)
					{
						// Example: a container with 2 columns and a Columns element holding 3
						// Column elements updates columns 0 and 1, then reads the third into
						// getColumnTemplate.
						readColumn((Column)columns.get(columnIndex), n, dc);
					}
					else
					{
						readColumn((Column)container.getColumnTemplate(), n, dc);
					}
					++columnIndex;
				}
				return true;
			}
		});
	}

	protected void readColumn(final Column column, Node xml, final DeserializationContext dc)
	{
		// Missing attributes leave the column's current values unchanged, so only what the file
		// states is overwritten.
		final NamedNodeMap attrs = xml.getAttributes();

		if (attrs.getNamedItem("id") != null)
		{
			((ColumnRowRegistry)dc.lookup(ColumnRowRegistry.class)).registerColumn(attrs.getNamedItem("id").getNodeValue(), column);
		}
		if (attrs.getNamedItem("minimumWidth") != null)
		{
			column.setMinimumWidth(Double.parseDouble(attrs.getNamedItem("minimumWidth").getNodeValue()));
		}
		if (attrs.getNamedItem("width") != null)
		{
			column.setWidth(Double.parseDouble(attrs.getNamedItem("width").getNodeValue()));
		}

		visitChildren(xml, new ChildNodeVisitor()
		{
			public boolean accept(Node n)
			{
				final String name = n.getLocalName();

				if ("Insets".equals(name))
				{
					column.setInsets(parseInsets(n));
				}

				if ("Columns".equals(name))
				{
					// Nested Columns recurse with this column as container, so its sub-columns are
					// matched by position within it.
					readColumns(column, n, dc);
				}

				return true;
			}
		});
	}

	private void readRows(final LayoutItem container, Node rowsElement, final DeserializationContext dc)
	{
		visitChildren(rowsElement, new ChildNodeVisitor()
		{
			// Counted once per visitor like columnCount, and advanced only by Row elements.
			final List rows = container.getRows();
			final int rowCount = rows.size();
			int rowIndex = 0;

			public boolean accept(Node n)
			{
				final String name = n.getLocalName();
				if ("Row".equals(name))
				{
					// Rows follow the same positional rule as columns. Extra Row elements are read
					// into a new row that the row template appends.
					if (rowIndex < rowCount)
					{
						readRow((NodeItem)rows.get(rowIndex), n, dc);
					}
					else
					{
						readRow((NodeItem)container.getRowTemplate(), n, dc);
					}
					++rowIndex;
				}
				return true;
			}
		});
	}

	/**
	 * Rows mirror readColumn: the id is registered for label lookup, only present attributes are
	 * applied, and nested Rows recurse with this row as container.
	 */
	protected void readRow(final NodeItem row, Node xml, final DeserializationContext dc)
	{
		final NamedNodeMap attrs = xml.getAttributes();

		if (attrs.getNamedItem("id") != null)
		{
			((ColumnRowRegistry)dc.lookup(ColumnRowRegistry.class)).registerRow(attrs.getNamedItem("id").getNodeValue(), row);
		}
		if (attrs.getNamedItem("minimumHeight") != null)
		{
			row.setMinimumHeight(Double.parseDouble(attrs.getNamedItem("minimumHeight").getNodeValue()));
		}
		if (attrs.getNamedItem("height") != null)
		{
			row.setHeight(Double.parseDouble(attrs.getNamedItem("height").getNodeValue()));
		}

		visitChildren(xml, new ChildNodeVisitor()
		{
			public boolean accept(Node n)
			{
				final String name = n.getLocalName();

				if ("Insets".equals(name))
				{
					row.setInsets(parseInsets(n));
				}

				if ("Rows".equals(name))
				{
					readRows(row, n, dc);
				}

				return true;
			}
		});
	}

	/**
	 * Each missing side defaults to 0, so <Insets top="5"/> becomes (top 5, left 0, bottom 0,
	 * right 0). A malformed number throws NumberFormatException.
	 */
	private static Insets parseInsets(Node insets)
	{
		final NamedNodeMap attrs = insets.getAttributes();

		double top = 0;
		if (attrs.getNamedItem("top") != null)
		{
			top = Double.parseDouble(attrs.getNamedItem("top").getNodeValue());
		}
		double left = 0;
		if (attrs.getNamedItem("left") != null)
		{
			left = Double.parseDouble(attrs.getNamedItem("left").getNodeValue());
		}
		double bottom = 0;
		if (attrs.getNamedItem("bottom") != null)
		{
			bottom = Double.parseDouble(attrs.getNamedItem("bottom").getNodeValue());
		}
		double right = 0;
		if (attrs.getNamedItem("right") != null)
		{
			right = Double.parseDouble(attrs.getNamedItem("right").getNodeValue());
		}

		return new Insets(top, left, bottom, right);
	}

	protected void readNodeLabel(Anchor2 nr, Node xmlElement, DeserializationContext dc) throws DeserializationException
	{
		// Both exception kinds are caught so that IllegalArgumentException and
		// NumberFormatException from the label reader are covered too. When they are swallowed, a
		// failure before addLabel means the label is not added.
		final boolean ignoreErrors = getIgnoreErrors();
		try
		{
			// Labels that are not custom labels with a column or row model go to the generic
			// reader.
			if (NodeLabelReader.isCustomLabel(xmlElement))
			{
				// createLabel returns a new label of the group, which is filled from the XML and
				// added to the node.
				final NodeLabelReader lReader = new NodeLabelReader((GroupNode)nr);
				NodeLabel label = lReader.createLabel(dc, xmlElement);
				lReader.readLabelData(dc, xmlElement, label);
				nr.addLabel(label);
			}
			else
			{
				super.readNodeLabel(nr, xmlElement, dc);
			}
		}
		catch (DeserializationException e)
		{
			if (!ignoreErrors)
			{
				throw e;
			}
		}
		catch (RuntimeException e)
		{
			if (!ignoreErrors)
			{
				throw e;
			}
		}
	}

	/**
	 * Returning false from accept stops visitChildren from offering any further siblings.
	 */
	private static interface ChildNodeVisitor
	{
		boolean accept(Node childNode);
	}

	/**
	 * Passes the child elements in the graphml namespace to the visitor until it returns false.
	 */
	private static void visitChildren(Node xmlElement, ChildNodeVisitor visitor)
	{
		// Only element children in the graphml namespace reach the visitor; text, comments and
		// foreign elements are skipped. getNamespaceURI is null for elements from a parser that is
		// not namespace-aware, so such a document yields no visits.
		final NodeList children = xmlElement.getChildNodes();
		if (children != null)
		{
			for (int i = 0, l = children.getLength(); i < l; ++i)
			{
				final Node n = children.item(i);
				if (Node.ELEMENT_NODE == n.getNodeType())
				{
					if ("http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI()))
					{
						if (!visitor.accept(n))
						{
							break;
						}
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Writing Helpers
	// -------------------------------------------------------------------------

	/**
	 * Little helper class to assign unique ids to Columns and Rows.
	 */
	private static final class IdAssigner
	{
		/**
		 * Keys are the Column and Row objects themselves, so the same object always gets the same
		 * id within one writeRealizer call.
		 */
		final Map columnIds = new HashMap();
		final Map rowIds = new HashMap();

		String getColumnId(Column c)
		{
			String id = (String)columnIds.get(c);
			if (id == null)
			{
				// The id number is the map size before insertion, giving column_0, column_1 and so
				// on in first-request order.
				id = "column_" + Integer.toString(columnIds.size());
				columnIds.put(c, id);
			}
			return id;
		}

		String getRowId(NodeItem r)
		{
			String id = (String)rowIds.get(r);
			if (id == null)
			{
				// Same scheme as columns, with its own map and counter.
				id = "row_" + Integer.toString(rowIds.size());
				rowIds.put(r, id);
			}
			return id;
		}
	}

	/**
	 * A writer for NodeLabels with label models based on table entities.
	 */
	private static final class NodeLabelWriter extends AbstractNodeLabelWriter
	{
		/**
		 * True writes ColumnNodeLabelModel elements and false writes RowNodeLabelModel ones.
		 * NodeLabelReader tells the two apart by these names.
		 */
		private final boolean column;

		NodeLabelWriter(final boolean column)
		{
			this.column = column;
		}

		void write(NodeLabel label, XmlWriter w, GraphModel gm) throws SerializationException
		{
			w.beginElement("NodeLabel", "http://www.yworks.com/xml/graphml");

			writeLabelData(label, w, gm);

			w.endElement(); //$ NodeLabel
		}

		protected void writeLabelModel(NodeLabel label, XmlWriter w, GraphModel gm)
		{
			// The model element carries only the offset. The parameter below names its column or
			// row by id, so the id must match the one written on the Column or Row element in the
			// Table.
			w.beginElement("LabelModel", "http://www.yworks.com/xml/graphml");
			
			if (column)
			{
				w.beginElement("ColumnNodeLabelModel", "http://www.yworks.com/xml/graphml");
				w.attribute("offset", ((ColumnLabelModel)label.getLabelModel()).getOffset());
				w.endElement();
			}
			else
			{
				w.beginElement("RowNodeLabelModel", "http://www.yworks.com/xml/graphml");
				w.attribute("offset", ((RowLabelModel)label.getLabelModel()).getOffset());
				w.endElement();
			}
			w.endElement();

			final IdAssigner idAssigner = (IdAssigner)gm.lookup(IdAssigner.class);
			final Object lparam = label.getModelParameter();

			w.beginElement("ModelParameter", "http://www.yworks.com/xml/graphml");
			if (column)
			{
				w.beginElement("ColumnNodeLabelModelParameter", "http://www.yworks.com/xml/graphml");
				// The column is obtained from the label through ColumnLabelModel, while the inside
				// and position values are read from the model parameter object.
				w.textAttribute("id", idAssigner.getColumnId(ColumnLabelModel.getColumn(label)));
				w.attribute("inside", ColumnLabelModel.isInside(lparam));
				w.attribute("verticalPosition", ColumnLabelModel.getVerticalPosition(lparam));
				w.endElement();
			}
			else
			{
				w.beginElement("RowNodeLabelModelParameter", "http://www.yworks.com/xml/graphml");
				w.textAttribute("id", idAssigner.getRowId(RowLabelModel.getRow(label)));
				w.attribute("inside", RowLabelModel.isInside(lparam));
				w.attribute("horizontalPosition", RowLabelModel.getHorizontalPosition(lparam));
				w.endElement();
			}

			w.endElement(); //$ ModelParameter
		}
	}

	// -------------------------------------------------------------------------
	// Reading Helpers
	// -------------------------------------------------------------------------

	/**
	 * Helper class to look up Columns and Rows by their associated ids.
	 */
	private static final class ColumnRowRegistry
	{
		/**
		 * Ids map to the live Column and Row objects of the node being read; lookups of
		 * unregistered ids return null.
		 */
		final Map columnsById = new HashMap();
		final Map rowsById = new HashMap();

		void registerColumn(String id, Column column)
		{
			columnsById.put(id, column);
		}

		Column findColumn(String id)
		{
			return (Column)columnsById.get(id);
		}

		void registerRow(String id, NodeItem row)
		{
			rowsById.put(id, row);
		}

		NodeItem findRow(String id)
		{
			return (NodeItem)rowsById.get(id);
		}
	}

	/**
	 * A reader for NodeLabels with label models based on table entities.
	 */
	private static final class NodeLabelReader extends AbstractNodeLabelReader
	{
		private final GroupNode group;

		NodeLabelReader(GroupNode group)
		{
			this.group = group;
		}

		protected void readLabel(final DeserializationContext dc, Node xmlElement, NodeLabel label)
		{
			// Placeholder names make the prefix check below fail whenever either element was not
			// found. For example, with no ModelParameter,
			// "ParameterName".startsWith("ColumnNodeLabelModel") is false. This also guarantees
			// nodes[0] and nodes[1] are set before their attributes are read.
			final String[] nodeNames = new String[]{ "ModelName", "ParameterName" };
			final Node[] nodes = new Node[]{ null, null };
			visitChildren(xmlElement, new TableSerializer.ChildNodeVisitor()
			{
				public boolean accept(Node n)
				{
					final String name = n.getLocalName();

					if ("LabelModel".equals(name))
					{
						visitChildren(n, new TableSerializer.ChildNodeVisitor()
						{
							public boolean accept(Node child)
							{
								final String name = child.getLocalName();
								if ("ColumnNodeLabelModel".equals(name) || "RowNodeLabelModel".equals(name))
								{
									nodeNames[0] = name;
									nodes[0] = child;
									// Only the first column or row model child is kept; returning
									// false stops the scan.
									return false;
								}
								else
								{
									return true;
								}
							}
						});
					}
					if ("ModelParameter".equals(name))
					{
						visitChildren(n, new TableSerializer.ChildNodeVisitor()
						{
							public boolean accept(Node child)
							{
								final String name = child.getLocalName();
								if ("ColumnNodeLabelModelParameter".equals(name) || "RowNodeLabelModelParameter".equals(name))
								{
									nodeNames[1] = name;
									nodes[1] = child;
									return false;
								}
								else
								{
									return true;
								}
							}
						});
					}

					return true;
				}
			});

			// A parameter must belong to its model: "ColumnNodeLabelModelParameter" starts with
			// "ColumnNodeLabelModel" and passes, while a row parameter paired with a column model
			// fails and throws.
			if (!nodeNames[1].startsWith(nodeNames[0]))
			{
				throw new IllegalArgumentException("Model parameter not applicable for label model.");
			}

			final NamedNodeMap attrs;
			double offset;
			final Node offsetNode;
			// Offset, id and inside are required. A missing one throws IllegalArgumentException,
			// which readNodeLabel swallows only when ignoreErrors is set.
			attrs = nodes[0].getAttributes();
			offsetNode = attrs.getNamedItem("offset");
			if (offsetNode != null)
			{
				offset = Double.parseDouble(offsetNode.getNodeValue());
			}
			else
			{
				throw new IllegalArgumentException("Missing \"offset\" attribute for node " + nodeNames[0] + ".");
			}

			final NamedNodeMap parameterAttrs;
			String elementId;
			boolean inside;
			final Node idNode;
			parameterAttrs = nodes[1].getAttributes();
			idNode = parameterAttrs.getNamedItem("id");
			if (idNode != null)
			{
				elementId = idNode.getNodeValue();
			}
			else
			{
				throw new IllegalArgumentException("Missing \"id\" attribute for node " + nodeNames[1] + ".");
			}
			final Node insideNode = parameterAttrs.getNamedItem("inside");
			if (insideNode != null)
			{
				inside = Boolean.valueOf(insideNode.getNodeValue()).booleanValue();
			}
			else
			{
				throw new IllegalArgumentException("Missing \"inside\" attribute for node " + nodeNames[1] + ".");
			}

			try
			{
				final double verticalPosition, horizontalPosition;
				// The model name decides the branch; the prefix check above ensures the parameter
				// matches it.
				if (nodeNames[0].startsWith("Column"))
				{
					final ColumnRowRegistry registry = (ColumnRowRegistry)dc.lookup(ColumnRowRegistry.class);
					// The id must have been registered while the Table was read. For example, a
					// parameter with id="column_1" fails here if no Column element carried that
					// id.
					final Column column = registry.findColumn(elementId);
					if (column == null)
					{
						throw new IllegalArgumentException("Missing column for label (column id: " + elementId + ").");
					}
					final Node verticalPositionNode = parameterAttrs.getNamedItem("verticalPosition");
					if (verticalPositionNode != null)
					{
						verticalPosition = Double.parseDouble(verticalPositionNode.getNodeValue());
					}
					else
					{
						throw new IllegalArgumentException("Missing \"verticalPosition\" attribute for node " + nodeNames[1] + ".");
					}

					// The label gets a new model holding the offset, and a parameter binding it to
					// the found column with its inside flag and vertical position.
					label.setModel(new ColumnLabelModel(offset), ColumnLabelModel.createParameter(column, inside, verticalPosition));
				}
				else
				{
					final ColumnRowRegistry registry = (ColumnRowRegistry)dc.lookup(ColumnRowRegistry.class);
					final NodeItem row = registry.findRow(elementId);
					if (row == null)
					{
						throw new IllegalArgumentException("Missing row for label (row id: " + elementId + ").");
					}
					final Node horizontalPositionNode = parameterAttrs.getNamedItem("horizontalPosition");
					if (horizontalPositionNode != null)
					{
						horizontalPosition = Double.parseDouble(horizontalPositionNode.getNodeValue());
					}
					else
					{
						throw new IllegalArgumentException("Missing \"horizontalPosition\" attribute for node " + nodeNames[1] + ".");
					}

					// The row branch matches the column branch, but uses horizontalPosition and
					// RowLabelModel.
					label.setModel(new RowLabelModel(offset), RowLabelModel.createParameter(row, inside, horizontalPosition));
				}
			}
			catch (IllegalArgumentException e)
			{
				throw e;
			}
		}

		protected NodeLabel createLabel(DeserializationContext dc, Node xmlElement)
		{
			return group.getNodeLabel();
		}

		static boolean isCustomLabel(Node xmlElement)
		{
			// True only when modelName is "custom" and the LabelModel child contains a
			// ColumnNodeLabelModel or RowNodeLabelModel element. Any other custom model is left to
			// the generic reader.
			final Node modelName = xmlElement.getAttributes().getNamedItem("modelName");
			if (modelName != null && "custom".equals(modelName.getNodeValue()))
			{
				final Node lModel = XmlNodes.findChild(xmlElement, "LabelModel", "http://www.yworks.com/xml/graphml");
				if (lModel != null)
				{
					// An array holds the result so the anonymous visitor can set it. The scan
					// stops at the first matching model element.
					final boolean [] result = new boolean[] {false};
					visitChildren(lModel, new ChildNodeVisitor()
					{
						public boolean accept(Node node)
						{
							final String name = node.getLocalName();
							boolean proceed = true;
							if ("ColumnNodeLabelModel".equals(name) || "RowNodeLabelModel".equals(name))
							{
								result[0] = true;
								proceed = false;
							}
							return proceed;
						}
					});
					return result[0];
				}
			}
			return false;
		}
	}
}
