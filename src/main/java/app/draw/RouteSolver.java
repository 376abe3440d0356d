package app.draw;

import app.graph.ChainNode;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds edge paths. Each method fills the path, stores the end points clipped at the node
 * borders into source and target, and returns 1, or 0 when there is nothing to draw.
 */
public final class RouteSolver {
    /** Pieces of the circle of a one-bend self-loop. */
    private static final int LOOP_PIECES = 72;

    private RouteSolver() {
    }

    /**
     * Straight segments from the source port through the bends to the target port.
     */
    public static byte route(Connector edge, GeneralPath path, Point2D source, Point2D target) {
        return clip(edge, controlPoints(edge), path, source, target);
    }

    /**
     * A smooth curve through the bends: cubic pieces whose tangent at a bend is ratio times half
     * the distance between its neighbours, flattened and clipped.
     */
    public static byte solve(Connector edge, GeneralPath path, Point2D source, Point2D target, double ratio) {
        List pts = controlPoints(edge);
        int n = pts.size();
        double[][] tangent = new double[n][];
        for (int i = 0; i < n; i++) {
            double[] prev = (double[]) pts.get(Math.max(0, i - 1));
            double[] next = (double[]) pts.get(Math.min(n - 1, i + 1));
            double f = (i == 0 || i == n - 1) ? ratio : ratio / 2;
            tangent[i] = new double[] {(next[0] - prev[0]) * f, (next[1] - prev[1]) * f};
        }
        GeneralPath curve = new GeneralPath();
        double[] p0 = (double[]) pts.get(0);
        curve.moveTo((float) p0[0], (float) p0[1]);
        for (int i = 0; i + 1 < n; i++) {
            double[] a = (double[]) pts.get(i);
            double[] b = (double[]) pts.get(i + 1);
            curve.curveTo((float) (a[0] + tangent[i][0] / 3), (float) (a[1] + tangent[i][1] / 3),
                (float) (b[0] - tangent[i + 1][0] / 3), (float) (b[1] - tangent[i + 1][1] / 3),
                (float) b[0], (float) b[1]);
        }
        return solve(edge, curve, path, source, target);
    }

    /**
     * The polyline with each bend cut off by a quadratic curve from the middle of the segment
     * before it to the middle of the segment after it.
     */
    public static byte routeCurved(Connector edge, GeneralPath path, Point2D source, Point2D target) {
        GeneralPath straight = new GeneralPath();
        byte status = route(edge, straight, source, target);
        if (status == 0)
            return status;
        List pts = new ArrayList();
        pts.add(new double[] {source.getX(), source.getY()});
        for (ChainNode cell = edge.points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            pts.add(new double[] {bend.x, bend.y});
        }
        pts.add(new double[] {target.getX(), target.getY()});
        path.reset();
        path.moveTo((float) source.getX(), (float) source.getY());
        for (int i = 1; i + 1 < pts.size(); i++) {
            double[] a = (double[]) pts.get(i - 1);
            double[] b = (double[]) pts.get(i);
            double[] c = (double[]) pts.get(i + 1);
            path.lineTo((float) ((a[0] + b[0]) / 2), (float) ((a[1] + b[1]) / 2));
            path.quadTo((float) b[0], (float) b[1], (float) ((b[0] + c[0]) / 2), (float) ((b[1] + c[1]) / 2));
        }
        path.lineTo((float) target.getX(), (float) target.getY());
        return 1;
    }

    /**
     * A self-loop with one bend: the circle whose diameter joins the source port and the bend,
     * drawn from where it leaves the node to where it comes back.
     */
    public static byte routeSelfLoop(Connector edge, GeneralPath path, Point2D source, Point2D target) {
        Anchor2 box = edge.getSourceBox();
        Anchor port = edge.getSourceOffsets();
        double px = port.computeX(box);
        double py = port.computeY(box);
        Link bend = edge.first();
        double cx = (px + bend.x) / 2;
        double cy = (py + bend.y) / 2;
        double r = Math.hypot(bend.x - px, bend.y - py) / 2;
        double start = Math.atan2(py - cy, px - cx);
        List pts = new ArrayList();
        for (int k = 0; k <= LOOP_PIECES; k++) {
            double a = start + 2 * Math.PI * k / LOOP_PIECES;
            pts.add(new double[] {cx + r * Math.cos(a), cy + r * Math.sin(a)});
        }
        return clip(edge, pts, path, source, target);
    }

    /**
     * Clips an already flattened path at both node borders into out.
     */
    public static byte solve(Connector edge, GeneralPath flattened, GeneralPath out, Point2D source, Point2D target) {
        List pts = new ArrayList();
        double[] c = new double[6];
        for (PathIterator it = flattened.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_CLOSE)
                pts.add(new double[] {c[0], c[1]});
        }
        return clip(edge, pts, out, source, target);
    }

    /**
     * The same path, running from its end to its start.
     */
    public static GeneralPath reversePath(GeneralPath path) {
        List types = new ArrayList();
        List coords = new ArrayList();
        double[] c = new double[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            types.add(Integer.valueOf(type));
            coords.add(c.clone());
        }
        GeneralPath reversed = new GeneralPath(path.getWindingRule());
        // walk the segments backwards; each ends where the previous one ended
        boolean open = false;
        for (int i = types.size() - 1; i >= 0; i--) {
            int type = ((Integer) types.get(i)).intValue();
            double[] s = (double[]) coords.get(i);
            if (type == PathIterator.SEG_CLOSE)
                continue;
            double[] end = endOf(type, s);
            if (!open) {
                reversed.moveTo((float) end[0], (float) end[1]);
                open = true;
            }
            if (type == PathIterator.SEG_MOVETO) {
                open = false;
                continue;
            }
            double[] before = endOf(((Integer) types.get(i - 1)).intValue(), (double[]) coords.get(i - 1));
            if (type == PathIterator.SEG_LINETO)
                reversed.lineTo((float) before[0], (float) before[1]);
            else if (type == PathIterator.SEG_QUADTO)
                reversed.quadTo((float) s[0], (float) s[1], (float) before[0], (float) before[1]);
            else
                reversed.curveTo((float) s[2], (float) s[3], (float) s[0], (float) s[1], (float) before[0], (float) before[1]);
        }
        return reversed;
    }

    private static double[] endOf(int type, double[] c) {
        int n = type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 4 : 0;
        return new double[] {c[n], c[n + 1]};
    }

    /** Source port, bends and target port, absolute. */
    private static List controlPoints(Connector edge) {
        List pts = new ArrayList();
        Anchor2 sb = edge.getSourceBox();
        Anchor2 tb = edge.getTargetBox();
        pts.add(new double[] {edge.getSourceOffsets().computeX(sb), edge.getSourceOffsets().computeY(sb)});
        for (ChainNode cell = edge.points.firstCell(); cell != null; cell = cell.next()) {
            Link bend = (Link) cell.getValue();
            pts.add(new double[] {bend.x, bend.y});
        }
        pts.add(new double[] {edge.getTargetOffsets().computeX(tb), edge.getTargetOffsets().computeY(tb)});
        return pts;
    }

    /**
     * Leaves out the points inside the end nodes, clips the first and the last remaining segment
     * at the node borders (through the ports' isHit) and writes the rest into out.
     */
    private static byte clip(Connector edge, List pts, GeneralPath out, Point2D source, Point2D target) {
        out.reset();
        int n = pts.size();
        if (n < 2)
            return 0;
        Anchor2 sb = edge.getSourceBox();
        Anchor2 tb = edge.getTargetBox();
        int first = 0;
        while (first + 2 < n && sb.contains(x(pts, first + 1), y(pts, first + 1)))
            first++;
        int last = n - 1;
        while (last - 1 > first && tb.contains(x(pts, last - 1), y(pts, last - 1)))
            last--;
        if (!edge.getSourceOffsets().isHit(sb, x(pts, first), y(pts, first), x(pts, first + 1), y(pts, first + 1), source))
            source.setLocation(x(pts, first), y(pts, first));
        if (!edge.getTargetOffsets().isHit(tb, x(pts, last), y(pts, last), x(pts, last - 1), y(pts, last - 1), target))
            target.setLocation(x(pts, last), y(pts, last));
        out.moveTo((float) source.getX(), (float) source.getY());
        for (int i = first + 1; i < last; i++)
            out.lineTo((float) x(pts, i), (float) y(pts, i));
        out.lineTo((float) target.getX(), (float) target.getY());
        return 1;
    }

    private static double x(List pts, int i) {
        return ((double[]) pts.get(i))[0];
    }

    private static double y(List pts, int i) {
        return ((double[]) pts.get(i))[1];
    }
}
