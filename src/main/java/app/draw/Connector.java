package app.draw;

import app.geometry.Bounds;
import app.graph.ChainNode;
import app.graph.Edge;
import app.io.FormatException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edge realizer: the drawing of one edge of a Graph. It owns the two end ports (offsets from the
 * node centres), the live bend list, the path computed from them, the line style, the arrows and
 * the labels. The path is rebuilt lazily after markDirty.
 *
 * <p>Subclasses hook in under either of two names, which the base bridges: buildPath calls
 * routeBetween, insertPoint/linkPoint/addPointAt/removePoint call createHandle/connect/
 * findHandleAt/removeHandle, createCopy calls copy and writeData/readData call writeState/readState.
 */
public abstract class Connector {
    private static final ConnectorRendering.Renderer DEFAULT_RENDERER = new ConnectorRenderer();

    private static final Color SELECTION_COLOR = new Color(255, 153, 0);

    private static final Stroke SELECTION_STROKE = new BasicStroke(3f);

    /** Bends from source to target. */
    protected Context points;

    /** The same list as points, under the name the handle hooks use. */
    protected Context handles;

    protected GeneralPath path = new GeneralPath();

    protected Rectangle2D cachedBounds;

    private Edge edge;

    private Anchor sourcePort;

    private Anchor targetPort;

    /** Clipped end points of the current path. */
    private Point2D sourcePoint = new Point2D.Double();

    private Point2D targetPoint = new Point2D.Double();

    private boolean dirty = true;

    private boolean selected;

    private LineStyle lineStyle = LineStyle.DEFAULT;

    private Color lineColor = Color.black;

    private ArrowType sourceArrow = ArrowType.NONE;

    private ArrowType targetArrow = ArrowType.NONE;

    private boolean reversed;

    private final List labels = new ArrayList();

    /** Node ports the ends are bound to, or null. */
    Port sourceNodePort;

    Port targetNodePort;

    public Connector() {
        points = handles = new Context();
        setSourcePoint(new Anchor());
        setTargetPoint(new Anchor());
    }

    public Connector(Connector source) {
        points = handles = new Context();
        setSourcePoint(source.sourcePort.copy());
        setTargetPoint(source.targetPort.copy());
        for (ChainNode cell = source.points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            points.add(new Link(this, bend.x, bend.y));
        }
        lineStyle = source.lineStyle;
        lineColor = source.lineColor;
        sourceArrow = source.sourceArrow;
        targetArrow = source.targetArrow;
        reversed = source.reversed;
        for (int i = 0; i < source.labels.size(); i++)
            addLabel(((EdgeLabel) source.labels.get(i)).copy());
    }

    public Connector createCopy(Connector source) {
        return copy(source);
    }

    /**
     * A new instance of this class made from source through its (Connector) constructor.
     */
    public Connector copy(Connector source) {
        try {
            return (Connector) getClass().getConstructor(new Class[] {Connector.class}).newInstance(new Object[] {source});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " has no (Connector) constructor", e);
        }
    }

    /** A fresh unbound copy of this realizer. */
    public Connector getInstance() {
        return createCopy(this);
    }

    /** Binds this realizer to its edge (Graph.setRealizer). */
    void bind(Edge edge) {
        this.edge = edge;
        markDirty();
    }

    public Edge getEdge() {
        return edge;
    }

    public Graph getGraph() {
        return edge == null ? null : (Graph) edge.getGraph();
    }

    public void markDirty() {
        dirty = true;
    }

    public void notifyChanged() {
        markDirty();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Rebuilds the path when dirty: buildPath fills it and gives the clipped end points, then the
     * bounds are recomputed. Nothing happens while the realizer is not bound to an edge of a graph.
     */
    public void updatePath() {
        if (!dirty || getGraph() == null)
            return;
        dirty = false;
        Point2D.Double src = new Point2D.Double();
        Point2D.Double dst = new Point2D.Double();
        path.reset();
        buildPath(src, dst);
        // buildPath may add bends (a routed self-loop), which marks the path dirty again.
        dirty = false;
        sourcePoint = src;
        targetPoint = dst;
        cachedBounds = computeBounds(cachedBounds instanceof Rectangle2D.Float ? (Rectangle2D.Float) cachedBounds : null);
    }

    protected byte buildPath(Point2D source, Point2D target) {
        return routeBetween(source, target);
    }

    protected byte routeBetween(Point2D source, Point2D target) {
        return RouteSolver.route(this, path, source, target);
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return true;
    }

    // ports and end nodes

    public Anchor getSourceOffsets() {
        return sourcePort;
    }

    public Anchor getTargetOffsets() {
        return targetPort;
    }

    public Anchor getSourcePort() {
        return getSourceOffsets();
    }

    public Anchor getStartAnchor() {
        return getSourceOffsets();
    }

    public Anchor getEndAnchor() {
        return getTargetOffsets();
    }

    /** Sets the source port. */
    public void setSourcePoint(Anchor port) {
        port.setOwner(this);
        sourcePort = port;
        markDirty();
    }

    public void setTargetPoint(Anchor port) {
        port.setOwner(this);
        targetPort = port;
        markDirty();
    }

    public Anchor2 getSourceBox() {
        Graph g = getGraph();
        return g == null ? null : g.getAnchor(edge.source());
    }

    public Anchor2 getTargetBox() {
        Graph g = getGraph();
        return g == null ? null : g.getAnchor(edge.target());
    }

    public Anchor2 getSourceNode() {
        return getSourceBox();
    }

    public Anchor2 getTargetNode() {
        return getTargetBox();
    }

    public Anchor2 getStartNode() {
        return getSourceBox();
    }

    public Anchor2 getEndNode() {
        return getTargetBox();
    }

    /** Clipped source end of the current path. */
    public Point2D getSourcePoint() {
        updatePath();
        return sourcePoint;
    }

    public Point2D getTargetPoint() {
        updatePath();
        return targetPoint;
    }

    /** Source port offset from the node centre. */
    public app.geom.Point2 getStart() {
        return new app.geom.Point2(sourcePort.getX(), sourcePort.getY());
    }

    public void setStart(app.geom.Point2 offset) {
        sourcePort.setLocation(offset.x, offset.y);
    }

    public app.geom.Point2 getEnd() {
        return new app.geom.Point2(targetPort.getX(), targetPort.getY());
    }

    public void setEnd(app.geom.Point2 offset) {
        targetPort.setLocation(offset.x, offset.y);
    }

    // bends

    public int pointCount() {
        return points.size();
    }

    public int size() {
        return pointCount();
    }

    public Link first() {
        return (Link) points.first();
    }

    public Link last() {
        return (Link) points.last();
    }

    /** Bend at the 0-based index, null out of range. */
    public Link getLink(int index) {
        return (Link) points.get(index);
    }

    public int getHandleCount() {
        return pointCount();
    }

    /** Bends the orthogonal tools must leave alone; an arc has its control point. */
    public int getFixedCount() {
        return 0;
    }

    public PointCursor pointCursor() {
        return new BendCursor(points);
    }

    public Link addPoint(double x, double y) {
        return insertPoint(x, y, last(), 1);
    }

    public Link addFirstPoint(double x, double y) {
        return insertPoint(x, y, first(), 0);
    }

    /**
     * The orthogonal editor's name, with its own side code: side 1 puts the bend before ref (it
     * splits the segment that ends at ref), any other side after it.
     */
    public Link insert(double x, double y, Link ref, int side) {
        return insertPoint(x, y, ref, side == 1 ? 0 : 1);
    }

    public Link insertPoint(double x, double y, Link ref, int side) {
        return createHandle(x, y, ref, side);
    }

    public Link createHandle(double x, double y, Link ref, int side) {
        Link bend = new Link(this, x, y);
        connect(bend, ref, side);
        return bend;
    }

    public void linkPoint(Link bend, Link ref, int side) {
        connect(bend, ref, side);
    }

    /**
     * Puts bend before (side 0) or after (other sides) ref; without ref it is appended.
     */
    public void connect(Link bend, Link ref, int side) {
        ChainNode cell = points.findNode(ref);
        if (cell == null)
            points.add(bend);
        else if (side == 0)
            points.insertBefore(bend, cell);
        else
            points.insertAfter(bend, cell);
        markDirty();
    }

    /**
     * Moves a handle (a bend) of this drawing to (x, y); a drawing whose shape follows from its
     * handles takes the new place into it.
     */
    public void moveHandle(Link bend, double x, double y) {
        bend.setPosition(x, y);
    }

    public Link addPointAt(double x, double y) {
        return findHandleAt(x, y);
    }

    /**
     * A new bend at (x, y) in the segment there, else at the end.
     */
    public Link findHandleAt(double x, double y) {
        int segment = findSegment(x, y);
        if (segment > 0 && segment <= pointCount())
            return insertPoint(x, y, getLink(segment - 1), 0);
        return addPoint(x, y);
    }

    /** Removes the bend; null when it is not one of this realizer's. */
    public Link remove(Link bend) {
        return points.findNode(bend) == null ? null : removePoint(bend);
    }

    public Link removePoint(Link bend) {
        return removeHandle(bend);
    }

    public Link removeHandle(Link bend) {
        points.remove(bend);
        markDirty();
        return bend;
    }

    public boolean hasHandles() {
        return pointCount() > 0;
    }

    // hit tests and bounds

    /**
     * 0 when the drawn path passes no nearer than 5 units to (x, y), else the 1-based number of the
     * segment whose chord lies nearest, as the path there may be a curve. Segment 1 starts at the
     * source end. A self-loop with fewer than two bends is one curved segment.
     */
    public int findSegment(double x, double y) {
        updatePath();
        if (!pathNear(x, y))
            return 0;
        if (edge != null && edge.isSelfLoop() && pointCount() < 2)
            return 1;
        double px = getSourcePoint().getX();
        double py = getSourcePoint().getY();
        int segment = 1;
        int nearest = 1;
        double best = Double.MAX_VALUE;
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next(), segment++) {
            Link bend = (Link) cell.getValue();
            double d = Line2D.ptSegDistSq(px, py, bend.x, bend.y, x, y);
            if (d < best) {
                best = d;
                nearest = segment;
            }
            px = bend.x;
            py = bend.y;
        }
        Point2D t = getTargetPoint();
        return Line2D.ptSegDistSq(px, py, t.getX(), t.getY(), x, y) < best ? segment : nearest;
    }

    /** Some piece of the flattened path lies within 5 units of (x, y). */
    private boolean pathNear(double x, double y) {
        double[] c = new double[6];
        double px = 0, py = 0;
        for (PathIterator it = path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_MOVETO && Line2D.ptSegDistSq(px, py, c[0], c[1], x, y) < 25)
                return true;
            px = c[0];
            py = c[1];
        }
        return false;
    }

    public boolean containsPoint(double x, double y) {
        return findSegment(x, y) > 0;
    }

    /**
     * A bend, an end point, a visible label (when asked) or a piece of the path lies in rect.
     */
    public boolean intersects(Rectangle2D rect, boolean withLabels) {
        updatePath();
        if (cachedBounds != null && !cachedBounds.intersects(rect))
            return false;
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            if (rect.contains(bend.x, bend.y))
                return true;
        }
        if (rect.contains(getSourcePoint()) || rect.contains(getTargetPoint()))
            return true;
        if (withLabels) {
            for (int i = 0; i < labels.size(); i++) {
                EdgeLabel label = (EdgeLabel) labels.get(i);
                Bounds b = label.getBounds();
                if (label.isVisible() && rect.intersects(b.x, b.y, b.width, b.height))
                    return true;
            }
        }
        double[] c = new double[6];
        double px = 0, py = 0;
        for (PathIterator it = path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_MOVETO && rect.intersectsLine(px, py, c[0], c[1]))
                return true;
            px = c[0];
            py = c[1];
        }
        return false;
    }

    public boolean intersectsRect(Rectangle2D rect) {
        return intersects(rect, false);
    }

    /**
     * Bounds of the path, the bends, the ports and the visible labels, into box (or a new one).
     * They start as a 1 x 1 frame at the target end, so they are never empty.
     */
    Rectangle2D.Float computeBounds(Rectangle2D.Float box) {
        Point2D t = getTargetPoint();
        if (box == null)
            box = new Rectangle2D.Float();
        box.setFrame(t.getX(), t.getY(), 1, 1);
        if (path.getCurrentPoint() != null)
            box.add(path.getBounds2D());
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            box.add(bend.x, bend.y);
        }
        if (getGraph() != null) {
            sourcePort.extendBounds(box, getSourceBox());
            targetPort.extendBounds(box, getTargetBox());
        }
        for (int i = 0; i < labels.size(); i++) {
            EdgeLabel label = (EdgeLabel) labels.get(i);
            if (label.isVisible() && (label.getText().length() != 0 || label.getIcon() != null)) {
                Bounds b = label.getBounds();
                box.add(new Rectangle2D.Double(b.x, b.y, b.width, b.height));
            }
        }
        return box;
    }

    /**
     * Adds the realizer's bounds; bounds with a negative size count as empty.
     */
    public void expandBounds(Rectangle2D bounds) {
        updatePath();
        Rectangle2D own = cachedBounds != null ? cachedBounds : path.getBounds2D();
        if (bounds.getWidth() < 0 || bounds.getHeight() < 0)
            bounds.setRect(own);
        else
            bounds.add(own);
    }

    public Shape getOutline() {
        updatePath();
        return lineStyle.createStrokedShape(path);
    }

    public void appendOutline(PathSink sink) {
        updatePath();
        sink.append(path.getPathIterator(null));
    }

    // style

    public Paint getLinePaint() {
        return lineColor;
    }

    /** Line colour. */
    public void setFillColor(Color color) {
        lineColor = color;
    }

    public Stroke getLineStroke() {
        return getLineStyle();
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle style) {
        lineStyle = style;
    }

    public ArrowType getSourceArrow() {
        return sourceArrow;
    }

    public void setSourceArrow(ArrowType arrow) {
        sourceArrow = arrow;
    }

    public ArrowType getTargetArrow() {
        return targetArrow;
    }

    public void setTargetArrow(ArrowType arrow) {
        targetArrow = arrow;
    }

    public boolean isReversedPathRendering() {
        return reversed;
    }

    public void setReversedPathRendering(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Places an arrow (tip at the origin, pointing along +x) at one end of the path, pointing out
     * of the path, its tip moved back along the path by offset.
     */
    public AffineTransform getArrowTransform(GeneralPath path, ArrowType arrow, double offset, boolean atSource) {
        List pts = new ArrayList();
        double[] c = new double[6];
        for (PathIterator it = path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            it.currentSegment(c);
            pts.add(new Point2D.Double(c[0], c[1]));
        }
        if (pts.isEmpty())
            return new AffineTransform();
        int n = pts.size();
        Point2D tip = (Point2D) pts.get(atSource ? 0 : n - 1);
        Point2D from = tip;
        for (int i = 1; i < n && from.equals(tip); i++)
            from = (Point2D) pts.get(atSource ? i : n - 1 - i);
        double dx = tip.getX() - from.getX();
        double dy = tip.getY() - from.getY();
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            dx = 1;
            len = 1;
        }
        AffineTransform at = AffineTransform.getTranslateInstance(tip.getX() - dx / len * offset, tip.getY() - dy / len * offset);
        at.rotate(dx, dy);
        return at;
    }

    public double getArrowOffset() {
        return 0;
    }

    public static boolean shouldPaintPorts(Connector edge, Graphics2D g) {
        return edge != null && edge.isSelected() && !RenderHints.isPlainRendering(g);
    }

    public static Paint getSelectionPaint() {
        return SELECTION_COLOR;
    }

    public static Stroke getSelectionStroke() {
        return SELECTION_STROKE;
    }

    // painting

    /** Painter of this realizer. */
    ConnectorRendering.Renderer getRenderer() {
        return DEFAULT_RENDERER;
    }

    public void paint(Graphics2D g) {
        if (!isVisible())
            return;
        updatePath();
        getRenderer().paint(this, points, path, g, isSelected());
    }

    public void draw(Graphics2D g) {
        if (!isVisible())
            return;
        updatePath();
        getRenderer().drawOutline(this, points, path, g, isSelected());
    }

    /** Line decoration; plain lines have none. */
    public void drawDecoration(Graphics2D g) {
    }

    public void drawLabels(Graphics2D g) {
        for (int i = 0; i < labels.size(); i++)
            ((EdgeLabel) labels.get(i)).paint(g);
    }

    public void drawEnds(Graphics2D g) {
        if (isSelected())
            drawSelection(g);
    }

    /** Port handles (and port icons). */
    public void drawCaps(Graphics2D g) {
        if (getGraph() == null)
            return;
        sourcePort.paintHandle(g, getSourceBox());
        targetPort.paintHandle(g, getTargetBox());
    }

    public void drawArrows(Graphics2D g) {
        updatePath();
        if (sourceArrow != ArrowType.NONE)
            sourceArrow.paint(g, getArrowTransform(path, sourceArrow, getArrowOffset(), true));
        if (targetArrow != ArrowType.NONE)
            targetArrow.paint(g, getArrowTransform(path, targetArrow, getArrowOffset(), false));
    }

    /** Bend handles, the selected ones ringed. */
    protected void drawSelection(Graphics2D g) {
        drawHandles(g);
        g.setPaint(getSelectionPaint());
        g.setStroke(LineStyle.OUTLINE_STROKE);
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            if (bend.isActive())
                g.draw(new Ellipse2D.Double(bend.x - 5, bend.y - 5, 10, 10));
        }
    }

    protected void drawHandles(Graphics2D g) {
        g.setColor(Color.black);
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            g.fill(new Rectangle2D.Double(bend.x - 3, bend.y - 3, 6, 6));
        }
    }

    // labels

    public int labelCount() {
        return labels.size();
    }

    public EdgeLabel getLabel(int index) {
        return (EdgeLabel) labels.get(index);
    }

    public EdgeLabel createLabel() {
        EdgeLabel label = new EdgeLabel();
        label.owner = this;
        return label;
    }

    public void addLabel(EdgeLabel label) {
        label.owner = this;
        labels.add(label);
        markDirty();
    }

    public void setLabelText(String text) {
        if (labels.isEmpty())
            addLabel(createLabel());
        getLabel(0).setText(text);
        markDirty();
    }

    // streams

    public void writeData(ObjectOutputStream out) throws IOException {
        writeState(out);
    }

    public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readState(in);
    }

    /**
     * Version 1, both ports (class name and state), the bends, the arrows, the line style and
     * colour, the reversed flag and the labels (text, visibility, font and text colour). Version 0
     * ends after the colour.
     */
    public void writeState(ObjectOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeUTF(sourcePort.getClass().getName());
        sourcePort.writeState(out);
        out.writeUTF(targetPort.getClass().getName());
        targetPort.writeState(out);
        out.writeInt(pointCount());
        for (ChainNode cell = points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            out.writeDouble(bend.x);
            out.writeDouble(bend.y);
        }
        out.writeUTF(sourceArrow.toString());
        out.writeUTF(targetArrow.toString());
        LineStyle.write(out, lineStyle);
        out.writeObject(lineColor);
        out.writeBoolean(reversed);
        out.writeInt(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            EdgeLabel label = (EdgeLabel) labels.get(i);
            out.writeUTF(label.getText());
            out.writeBoolean(label.isVisible());
            out.writeObject(label.getFont());
            out.writeObject(label.getTextColor());
        }
    }

    /**
     * Reads what writeState wrote. Existing bends are moved to the positions read, in order, so an
     * arc keeps its control point; missing ones are appended, surplus ones removed. The labels
     * read replace the drawing's own.
     */
    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version != 0 && version != 1)
            throw new FormatException();
        setSourcePoint(readPort(in));
        setTargetPoint(readPort(in));
        int n = in.readInt();
        while (points.size() > n)
            points.remove(points.size() - 1);
        for (int i = 0; i < n; i++) {
            double x = in.readDouble();
            double y = in.readDouble();
            if (i < points.size()) {
                Link bend = getLink(i);
                bend.x = x;
                bend.y = y;
            } else {
                points.add(new Link(this, x, y));
            }
        }
        sourceArrow = ArrowType.getByName(in.readUTF());
        targetArrow = ArrowType.getByName(in.readUTF());
        lineStyle = LineStyle.read(in);
        lineColor = (Color) in.readObject();
        if (version == 1) {
            reversed = in.readBoolean();
            labels.clear();
            for (int i = in.readInt(); i > 0; i--) {
                EdgeLabel label = createLabel();
                label.setText(in.readUTF());
                label.setVisible(in.readBoolean());
                label.setFont((Font) in.readObject());
                label.setTextColor((Color) in.readObject());
                addLabel(label);
            }
        }
        markDirty();
    }

    private static Anchor readPort(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Anchor port;
        try {
            port = (Anchor) Class.forName(in.readUTF()).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new FormatException();
        }
        port.readState(in);
        return port;
    }
}
