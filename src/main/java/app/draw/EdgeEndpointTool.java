/*
 * Lets the user choose which side of its source or target node an edge leaves or enters, by
 * dragging the one selected bend point that sits at the edge's first or last position. On the
 * first drag event startDrag picks that point. On each event buildHandle asks sideAt which side of
 * the node's anchor the point lies on, then shows green arrows for allowed sides, or a red cross
 * with the arrow for a side that getDirections does not allow. finishDrag writes the chosen side
 * into the startSides or endSides map, removes the overlay and calls notifyChanged. The idle flag,
 * candidate and activeHandle carry state between these calls, so each drag must end in finishDrag
 * before the next one can pick a new point.
 */
package app.draw;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import app.geometry.NodeInfo;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.GroupMap;
import app.geom.Point2;

/**
 * A tool for editing the source/target sides of edges. While a single
 * selected point at the end of an edge is dragged, arrow handles are shown
 * next to the attached node: green handles mark an allowed side,
 * red handles mark a side that is not among the allowed directions.
 */
public class EdgeEndpointTool extends EditorTool {

    /**
     * Largest distance, in the anchor's coordinate units, that the bend may lie beyond the
     * anchor's border on the chosen side and still select that side; farther away, sideAt returns
     * NodeInfo.of(0) instead of a direction.
     */
    private float threshold = 500;

    /**
     * Side maps keyed by edge. A null map turns off editing of that end, because hasSides then
     * returns false and both finishDrag and buildHandle skip it.
     */
    protected GroupMap startSides;
    protected GroupMap endSides;

    /**
     * Overlay currently added to the view for the dragged point; it is replaced on drag events and
     * removed in finishDrag.
     */
    protected Drawable activeHandle;

    /**
     * True between drags. startDrag only picks a new candidate while it is set, and finishDrag
     * sets it again in a finally block, so a failing update cannot leave the tool holding an old
     * point.
     */
    private boolean idle = true;

    /**
     * The single selected bend being dragged, or null when the drag does not qualify and is passed
     * on unchanged to EditorTool.
     */
    private Link candidate;

    // north, east, south, west
    private static final NodeInfo[] DIRECTIONS = new NodeInfo[] {
            NodeInfo.of((byte) 1), NodeInfo.of((byte) 4),
            NodeInfo.of((byte) 2), NodeInfo.of((byte) 8)
    };
    
    private static final float HANDLE_SIZE = 5;
    /**
     * Gap between the anchor's border and the centre of a handle. buildArrow adds half a
     * HANDLE_SIZE, so with a size of 5 the handle centre sits 12.5 units outside the border.
     */
    private static final float HANDLE_OFFSET = 2*HANDLE_SIZE;
    private static final float HANDLE_MARGIN = 3*HANDLE_SIZE;

    /**
     * Upward arrow in local coordinates (x along u, y along v): a shaft from 1.5 sizes below the
     * origin, a head with half-width HANDLE_SIZE, and a tip 1.5 sizes above; buildArrow turns it
     * per side.
     */
    private static final float[] ARROW_SHAPE_SIDE = new float[] {
        -HANDLE_SIZE/3, 1.5f*HANDLE_SIZE,
        -HANDLE_SIZE/3, 0,
        -HANDLE_SIZE,0,
        0, -1.5f*HANDLE_SIZE,
        HANDLE_SIZE, 0,
        HANDLE_SIZE/3, 0,
        HANDLE_SIZE/3, 1.5f*HANDLE_SIZE,
    };
    private static final float ARROW_SHAPE_TIP = 0.5f*HANDLE_SIZE;
    private static final float ARROW_SHAPE_WIDTH = 1f*HANDLE_SIZE;
    private static final float ARROW_SHAPE_LENGTH = 1.5f*HANDLE_SIZE;
    /**
     * Twelve points tracing a diagonal cross centred on the origin, drawn in red for a rejected
     * side; because the cross is symmetric, it looks the same in every orientation buildArrow
     * gives it.
     */
    private static final float[] ARROW_SHAPE_BACK = new float[] {
        0,ARROW_SHAPE_TIP,
        ARROW_SHAPE_WIDTH,ARROW_SHAPE_LENGTH,
        ARROW_SHAPE_LENGTH,ARROW_SHAPE_WIDTH,
        ARROW_SHAPE_TIP,0,
        ARROW_SHAPE_LENGTH,-ARROW_SHAPE_WIDTH,
        ARROW_SHAPE_WIDTH,-ARROW_SHAPE_LENGTH,
        0,-ARROW_SHAPE_TIP,
        -ARROW_SHAPE_WIDTH,-ARROW_SHAPE_LENGTH,
        -ARROW_SHAPE_LENGTH,-ARROW_SHAPE_WIDTH,
        -ARROW_SHAPE_TIP,0,
        -ARROW_SHAPE_LENGTH,ARROW_SHAPE_WIDTH,
        -ARROW_SHAPE_WIDTH,ARROW_SHAPE_LENGTH,
    };

    /**
     * When true, target arrows use the opposite orientation to source arrows, so they point toward
     * the node instead of away from it.
     */
    private boolean reverseArrows = true;

    /**
     * Creates a tool without a context.
     */
    public EdgeEndpointTool(GroupMap startSides, GroupMap endSides) {
        setStartSides(startSides);
        setEndSides(endSides);
    }

    public EdgeEndpointTool(GraphView context, GroupMap startSides, GroupMap endSides) {
        super(context);
        setStartSides(startSides);
        setEndSides(endSides);
    }

    /**
     * Applies the side under the released point. When the route has one handle, that handle is
     * both first and last, so both ends can change in one drag. A map is written only when sideAt
     * gives a side different from the stored one, and notifyChanged runs after the finally block,
     * only if a map was written.
     */
    protected void finishDrag(double startX, double startY, double endX, double endY) {
        super.finishDrag(startX, startY, endX, endY);

        Edge edge = null;
        try {
            if(candidate != null) {
                if(startSides!=null && isFirstOnNode(candidate) && hasSides(candidate.getEdge(), true)) {
                    // move the source
                    NodeInfo side = sideAt(candidate, true);
                    if(side!=null && !side.equals(startSides.get(candidate.getEdge()))) {
                        startSides.put(candidate.getEdge(), side);
                        edge = candidate.getEdge();
                    }
                }
                if(endSides!=null && isLastOnNode(candidate) && hasSides(candidate.getEdge(), false)) {
                    // move the target
                    NodeInfo side = sideAt(candidate, false);
                    if(side!=null && !side.equals(endSides.get(candidate.getEdge()))) {
                        endSides.put(candidate.getEdge(), side);
                        edge = candidate.getEdge();
                    }
                }
                candidate = null;
                if(activeHandle!=null) {
                    view.removeOverlay(activeHandle);
                    // The hook receives the handle after it has been taken out of the view.
                    onHandleChanged(activeHandle);
                    activeHandle = null;
                }
            }
        } finally {
            idle = true;
        }
        if(edge!=null) {
            notifyChanged(edge);
        }
    }

    /**
     * Empty hook, called once per finishDrag when either side map was written for the edge.
     */
    protected void notifyChanged(Edge edge) {
    }

    /**
     * On the first event of a drag, the selection is accepted only if no node is selected and
     * exactly one bend is selected: after the current bend is read and the cursor advanced, any
     * further bend cancels it. A null handle from findHandle also turns the drag into an ordinary
     * one. Each later event, and the first one too, rebuilds the handle for the point's current
     * position and swaps the overlay before passing the event to EditorTool.
     */
    protected void startDrag(double startX, double startY, double endX, double endY) {
        if(idle) {
            // first drag event: pick the selected point
            idle = false;
            Graph graph = getGraph();
            NodeCursor nodes = graph.selectedNodes();
            PointCursor bends = graph.selectedBends();

            // only consider selections without selected nodes
            if(nodes.isValid() || !bends.hasNext()) {
                candidate = null;
            }
            else {
                candidate = bends.current();
                bends.advance();
                if(bends.hasNext()) {
                    // only consider a single selected point
                    candidate = null;
                }
            }
            if(candidate==null) {
                super.startDrag(startX, startY, endX, endY);
                return;
            }

            activeHandle = findHandle(candidate);

            if (activeHandle!=null) {
                view.addOverlay(activeHandle);
            } else {
                candidate = null;
                super.startDrag(startX, startY, endX, endY);
                return;
            }
        }
        if(candidate!=null) {
            Drawable d = buildHandle(activeHandle, candidate);
            // buildHandle creates a new group on each call, so the overlay is normally replaced
            // each event; a null result only removes the old one.
            if(d!=activeHandle) {
                if(activeHandle!=null) {
                    view.removeOverlay(activeHandle);
                }
                activeHandle = d;
                if(activeHandle!=null) {
                    view.addOverlay(d);
                }
            }
        }
        super.startDrag(startX, startY, endX, endY);
    }

    protected boolean isFirstOnNode(Link bend) {
        Connector line = getGraph().routeOf(bend.getEdge());
        // Compares by identity: the bend must be the connector's own first handle object.
        return line.getLink(0)==bend;
    }

    protected boolean isLastOnNode(Link bend) {
        Connector line = getGraph().routeOf(bend.getEdge());
        // Uses the same identity comparison as isFirstOnNode, against the route's last handle.
        return line.getLink(line.getHandleCount()-1)==bend;
    }

    protected Drawable findHandle(Link candidate) {
        return buildHandle(null, candidate);
    }

    protected void onHandleChanged(Drawable activeHandle) {
    }

    /**
     * Classifies the point by the anchor of the source or target node. Example with a 100 by 50
     * anchor: widthFactor is 2, and a point 60 right and 40 above the centre gives dx 30 and dy
     * -40. The vertical offset wins, so the result is north (1), since 40 minus the half height 25
     * is 15, below threshold. Without the scaling, the 60 horizontal offset would have chosen
     * east.
     */
    protected NodeInfo sideAt(Link candidate, boolean atStart) {
        Anchor2 shape = getGraph().getAnchor(atStart ?
            candidate.getEdge().getSource() :
            candidate.getEdge().getTarget()
        );
        // Sizes under 20 are raised to 20, so a zero height cannot make the division fail and very
        // flat or thin anchors do not skew the ratio.
        double width = Math.max(20, shape.getWidth());
        double height = Math.max(20, shape.getHeight());
        double widthFactor = width/height;

        // Points within 20 units of the centre give no side even when they lie outside a small
        // anchor, for example 15 units from the centre of a 10 by 10 shape.
        if(Point2.distance(shape.getCenterX(),shape.getCenterY(),candidate.getX(), candidate.getY())<20) {
            return NodeInfo.of((byte) 0);
        }
        
        if(shape.contains(candidate.getX(), candidate.getY())) {
            return NodeInfo.of((byte) 0);
        }

        // compare the offsets relative to the shape's aspect ratio
        double dx = (candidate.getX()-shape.getCenterX())/widthFactor;
        double dy = (candidate.getY()-shape.getCenterY());
        if(Math.abs(dx)>Math.abs(dy)) {
            if(dx>0) {
                // east: in the east area?
                return NodeInfo.of(candidate.getX()-shape.getCenterX()-0.5*shape.getWidth()<threshold ? (byte) 4 : (byte) 0);
            }
            else {
                // west: in the west area?
                return NodeInfo.of(shape.getCenterX()-0.5*shape.getWidth()-candidate.getX()<threshold ? (byte) 8 : (byte) 0);
            }
        }
        else {
            if(dy>0) {
                // south: in the south area?
                return NodeInfo.of(candidate.getY()-shape.getCenterY()-0.5*shape.getHeight()<threshold ? (byte) 2 : (byte) 0);
            }
            else {
                // north: in the north side?
                return NodeInfo.of(shape.getCenterY()-0.5*shape.getHeight()-candidate.getY()<threshold ? (byte) 1 : (byte) 0);
            }
        }
    }

    /**
     * Builds the overlay for each end the point sits on whose side map exists. If sideAt yields a
     * concrete side, the handles narrow to that side when getDirections allows it; otherwise the
     * side goes to the rejected list. If it yields null, or a side for which isAnySide holds,
     * every allowed direction is shown as a green handle.
     */
    protected Drawable buildHandle(Drawable activeHandle, Link candidate) {
        // compute handle areas
        NodeInfo[] startHandle = null;
        NodeInfo[] startRejected = null;
        if(isFirstOnNode(candidate) && hasSides(candidate.getEdge(), true)) {
            startHandle = getDirections(candidate.getEdge(), true);
            NodeInfo side = sideAt(candidate, true);
            if(side!=null && !side.isAnySide()) {
                boolean isValid = false;
                for(int i=0;i<startHandle.length;i++) {
                    if(startHandle[i].equals(side)) {
                        isValid = true;
                        break;
                    }
                }
                if(isValid) {
                    startRejected = null;
                    startHandle = new NodeInfo[] { side };
                } else {
                    startRejected = new NodeInfo[] { side };
                    startHandle = null;
                }
             }
        }

        // compute handle areas
        NodeInfo[] endHandle = null;
        NodeInfo[] endRejected = null;
        if(isLastOnNode(candidate) && hasSides(candidate.getEdge(), false)) {
            endHandle = getDirections(candidate.getEdge(), false);
            NodeInfo side = sideAt(candidate, false);
            if(side!=null && !side.isAnySide()) {
                boolean isValid = false;
                for(int i=0;i<endHandle.length;i++) {
                    if(endHandle[i].equals(side)) {
                        isValid = true;
                        break;
                    }
                }
                if(isValid) {
                    endRejected = null;
                    endHandle = new NodeInfo[] { side };
                } else {
                    endRejected = new NodeInfo[] { side };
                    endHandle = null;
                }
            }
            
        }

        // collect arrow handles
        if(startHandle==null && endHandle==null && endRejected==null && startRejected==null) {
            // With null, startDrag drops the candidate on the first event, and on later events it
            // only removes the overlay.
            return null;
        }
        DrawableGroup result = new DrawableGroup();
        Edge edge = candidate.getEdge();

        // add source arrows
        Node2 node = edge.getSource();
        if(startHandle!=null) {
            for(int i=0;i<startHandle.length;i++) {
                result.add(buildArrow(startHandle[i], node, edge, true, true));
            }
        }
        if(startRejected!=null) { 
            for(int i=0;i<startRejected.length;i++) {
                result.add(buildArrow(startRejected[i], node, edge, true, false));
            }
        }

        // add target arrows
        node = edge.getTarget();
        if(endHandle!=null) {
            for(int i=0;i<endHandle.length;i++) {
                result.add(buildArrow(endHandle[i], node, edge, false, true));
            }
        }
        if(endRejected!=null) {
            for(int i=0;i<endRejected.length;i++) {
                result.add(buildArrow(endRejected[i], node, edge, false, false));
            }
        }
        return result;
    }

    /**
     * Hook for the sides an end may use. The default hands out the shared static array, so callers
     * must not write into it; buildHandle only replaces its local reference.
     */
    protected NodeInfo[] getDirections(Edge edge, boolean atStart) {
        return DIRECTIONS;
    }

    /**
     * Places a handle just outside the anchor border on the given side and maps each shape point
     * (a, b) to (x + a*u_x + b*v_x, y + a*u_y + b*v_y). With Java2D's downward y axis, the north
     * case with u=(1,0), v=(0,1) puts the tip of ARROW_SHAPE_SIDE 7.5 units above the handle
     * centre, pointing away from the node.
     */
    protected Drawable buildArrow(NodeInfo side, Node2 node, Edge edge, boolean atStart, boolean isHandle) {
        if(side==null || side.isAnySide()) {
            return null;
        }
        Anchor2 shape = getGraph().getAnchor(node);
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 14);
        float x = (float) shape.getCenterX();
        float y = (float) shape.getCenterY();
        // move center to the edge of the shape
        float delta = HANDLE_OFFSET+0.5f*HANDLE_SIZE;
        float u_x;
        float u_y;
        float v_x;
        float v_y;
        // Source arrows, and target arrows when reverseArrows is off, point outward. The final
        // else covers west and any side not reported as north, east or south.
        if(atStart || !reverseArrows) {
            if(side.isNorth()) {
                u_x = 1;
                u_y = 0;
                v_x = 0;
                v_y = 1;
                y -= ((float) shape.getHeight()*0.5f+delta);
            }
            else if(side.isEast()) {
                u_x = 0;
                u_y = 1;
                v_x = -1;
                v_y = 0;
                x += ((float) shape.getWidth()*0.5f+delta);
            }
            else if(side.isSouth()) {
                u_x = -1;
                u_y = 0;
                v_x = 0;
                v_y = -1;
                y += ((float) shape.getHeight()*0.5f+delta);
            }
            else {
                u_x = 0;
                u_y = -1;
                v_x = 1;
                v_y = 0;
                x -= ((float) shape.getWidth()*0.5f+delta);
            }
        }
        else {
            // Reversed target arrows reuse the basis of the opposite side: for a north side,
            // u=(-1,0), v=(0,-1) turns the tip toward the node. The final else covers east.
            if(side.isSouth()) {
                u_x = 1;
                u_y = 0;
                v_x = 0;
                v_y = 1;
                y += ((float) shape.getHeight()*0.5f+delta);
            }
            else if(side.isWest()) {
                u_x = 0;
                u_y = 1;
                v_x = -1;
                v_y = 0;
                x -= ((float) shape.getWidth()*0.5f+delta);
            }
            else if(side.isNorth()) {
                u_x = -1;
                u_y = 0;
                v_x = 0;
                v_y = -1;
                y -= ((float) shape.getHeight()*0.5f+delta);
            }
            else {
                u_x = 0;
                u_y = -1;
                v_x = 1;
                v_y = 0;
                x += ((float) shape.getWidth()*0.5f+delta);
            }
        }
        
        float[] handleShape = isHandle ? ARROW_SHAPE_SIDE : ARROW_SHAPE_BACK;
        path.moveTo(x+handleShape[0]*u_x+handleShape[1]*v_x,y+handleShape[0]*u_y+handleShape[1]*v_y);
        for(int i=2;i<handleShape.length;i+=2) {
            path.lineTo(x+handleShape[i]*u_x+handleShape[i+1]*v_x,y+handleShape[i]*u_y+handleShape[i+1]*v_y);
        }
        path.closePath();
        if(isHandle) {
            return new ColoredPath(path, Color.green, Color.black);
        }
        else {
            // A rejected side is shown as its green arrow plus the red cross, with the cross added
            // after the arrow.
            DrawableGroup g = new DrawableGroup();
            g.add(buildArrow(side, node, edge, atStart, true));
            g.add(new ColoredPath(path, Color.red, Color.black));
            return g;
        }
    }

    protected boolean hasSides(Edge edge, boolean atStart) {
        // Ignores the edge and only checks that the end's map is set; subclasses can override it
        // per edge.
        return atStart ? startSides!=null : endSides!=null;
    }

    public GroupMap getStartSides() {
        return startSides;
    }

    public void setStartSides(GroupMap startSides) {
        this.startSides = startSides;
    }

    public GroupMap getEndSides() {
        return endSides;
    }

    public void setEndSides(GroupMap endSides) {
        this.endSides = endSides;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public boolean isReverseArrows() {
        return reverseArrows;
    }

    public void setReverseArrows(boolean reverseArrows) {
        // Takes effect on the next handle built, since handles are rebuilt on each drag event.
        this.reverseArrows = reverseArrows;
    }
    
}
