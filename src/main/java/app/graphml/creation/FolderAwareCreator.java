/*
 * Wraps another NodeCreator, DefaultGraphCreator by default, and sends creation through the
 * graph's LabelLayouter when one exists, so nodes can become folders or groups nested under an
 * enclosing node. createNode chooses folder, group or plain node from the IS_FOLDER_NODE and
 * IS_GROUP_NODE flags, finds the parent through getParentNode and then calls the matching
 * on...Created hook. The folder and group hooks copy any REALIZER onto the new node. createEdge
 * likewise prefers the layouter and then applies any connector found in the properties.
 */
package app.graphml.creation;

import java.util.Collection;
import java.util.Iterator;

import app.draw.Anchor2;
import app.draw.Connector;
import app.draw.Graph;
import app.draw.grouping.LabelLayouter;
import app.graphml.deserial.BooleanPropertyMap;
import app.graphml.deserial.CreationPropertyKeys;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.NodeCreator;

/**
 * A {@link app.graphml.deserial.NodeCreator NodeCreator} implementation
 * that inspects the creation properties
 * to generate specific instances of folder and group nodes.
 * This builds on top of its {@link #getDelegate() delegate} but uses
 * a cooperating {@link app.draw.grouping.LabelLayouter} to create folder and group nodes.
 * In addition, corresponding callback methods like {@link #onFolderCreated(app.graph.Settings, app.graph.Node2, BooleanPropertyMap) onFolderCreated}
 * are being called once a node instance has been created.
 */
public class FolderAwareCreator implements NodeCreator {

	public NodeCreator getDelegate() {
		return delegate;
	}

	private NodeCreator delegate;

	public FolderAwareCreator( ) {
		this(new DefaultGraphCreator());
	}

	public FolderAwareCreator( NodeCreator delegate ) {
		this.delegate = delegate;
	}

	public app.graph.Node2 createNode( DeserializationContext ctx ) {
		app.graph.Settings g = ctx.getGraph();
		LabelLayouter layouter = LabelLayouter.getInstance(g);
		BooleanPropertyMap bpmap = (BooleanPropertyMap)ctx.getService(BooleanPropertyMap.class);
		// Without a layouter or property map no hierarchy can be built, so the delegate creates
		// the node and onNodeCreated still runs, possibly with a null map.
		if( layouter == null || bpmap == null ) {
			app.graph.Node2 n = getDelegate().createNode(ctx);
			onNodeCreated(g, n, bpmap);
			return n;
		}
		else {
			// A missing or non-Boolean flag reads as false; if both flags are true the folder
			// branch wins because it is tested first.
			boolean folder = bpmap.getBoolean(CreationPropertyKeys.IS_FOLDER_NODE);
			boolean group = bpmap.getBoolean(CreationPropertyKeys.IS_GROUP_NODE);
			app.graph.Node2 parent = getParentNode(ctx);
			if( folder ) {
				app.graph.Node2 n = parent == null ? layouter.createFolderNode(g) : layouter.createFolderNode(parent);
				onFolderCreated(g, n, bpmap);
				return n;
			}
			else if( group ) {
				app.graph.Node2 n = parent == null ? layouter.createGroupNode(g) : layouter.createGroupNode(parent);
				onGroupCreated(g, n, bpmap);
				return n;
			}
			else {
				// Plain nodes come from the delegate, which with the default delegate already
				// applies realizer or layout, and are only then attached to the parent when there
				// is one.
				app.graph.Node2 n = getDelegate().createNode(ctx);
				if( parent != null ) {
					layouter.setParentNode(n, parent);
				}
				onNodeCreated(g, n, bpmap);
				return n;
			}
		}
	}

	public app.graph.Edge createEdge( DeserializationContext ctx, app.graph.Node2 s, app.graphml.NodeData sd, app.graph.Node2 t, app.graphml.NodeData td ) {
		app.graph.Settings g = ctx.getGraph();
		LabelLayouter layouter = LabelLayouter.getInstance(g);
		BooleanPropertyMap bpmap = (BooleanPropertyMap)ctx.getService(BooleanPropertyMap.class);
		// Whichever path creates the edge, applyEdgeRealizer runs afterwards, so a
		// layouter-created edge still receives the connector.
		app.graph.Edge e = layouter == null ? getDelegate().createEdge(ctx, s, sd, t, td) : layouter.createEdge(s ,t);
		applyEdgeRealizer(g, e, bpmap);
		return e;
	}

	public app.graphml.NodeData createPort( DeserializationContext ctx, app.graph.Node2 e ) {
		return delegate.createPort(ctx, e);
	}

	protected app.graph.Node2 getParentNode( DeserializationContext ctx ) {
		Collection nc = ctx.getNodes();
		// the second entry of the context's collection is the enclosing node, if any
		if( nc.size() > 2 ) {
			Iterator i = nc.iterator();
			i.next();
			return (app.graph.Node2)i.next();
		}
		else {
			return null;
		}
	}

	/**
	 * Empty hook for subclasses; unlike the folder and group hooks it applies no realizer.
	 */
	protected void onNodeCreated( app.graph.Settings g, app.graph.Node2 n, BooleanPropertyMap bp ) {
	}

	protected void onFolderCreated( app.graph.Settings g, app.graph.Node2 f, BooleanPropertyMap bp ) {
		applyRealizer(g, f, bp);
	}

	protected void onGroupCreated( app.graph.Settings g, app.graph.Node2 f, BooleanPropertyMap bp ) {
		applyRealizer(g, f, bp);
	}

	private void applyRealizer( app.graph.Settings g, app.graph.Node2 n, BooleanPropertyMap bp ) {
		Anchor2 realizer = (Anchor2)bp.get(CreationPropertyKeys.REALIZER);
		// The realizer is set only when REALIZER holds a value, and that value is cast to Anchor2.
		if( realizer != null ) {
			((Graph)g).setRealizer(n, realizer);
		}
	}

	protected void applyEdgeRealizer( app.graph.Settings g, app.graph.Edge e, BooleanPropertyMap bp ) {
		Connector connector = bp == null ? null : (Connector)bp.get(CreationPropertyKeys.REALIZER);
		// A null map or missing key leaves the edge unchanged, and the connector is not reassigned
		// when routeOf already returns that very instance (identity comparison).
		if( connector != null && connector != ((Graph)g).routeOf(e) ) {
			((Graph)g).setRealizer(e, connector);
		}
	}
}
