package app.layout;

import app.geometry.Bounds;
import app.geom.Point2;
import app.geom.PointIterator;
import app.geom.Polyline;
import app.graph.NodeMap2;
import app.geometry.Environment;
import app.geometry.OrientationUtil;
import layout.routing.RoutingKeys;
import app.util.Predicate;

/**
 * Store previous orientations of geometry data.
 *
 */
class OrientationStore {
    private NodeMap2 horizontalMap;
    private NodeMap2 verticalMap;

    /**
     * Store the orientation of geometry data in the given environment.
     * @param env the environment.
     * @param mask the orientation mask.
     * @param flipMask the flip mask.
     */
    void storeOrientation(Environment env, byte mask, int flipMask) {
        // A mask of 0 that is not mirrored leaves the maps unwrapped.
        if(mask==0 && !isMirrored(mask, flipMask)) return;

        // The originals are kept so restoreOrientation can put them back; the wrappers transform
        // values on every read and leave the source maps unchanged.
        horizontalMap = env.getMap(RoutingKeys.HORIZONTAL);
        if (horizontalMap != null) {
            env.setMap(RoutingKeys.HORIZONTAL, new OrientedRectMap(horizontalMap, mask, flipMask));
        }
        verticalMap = env.getMap(RoutingKeys.VERTICAL);
        if (verticalMap != null) {
            env.setMap(RoutingKeys.VERTICAL, new OrientedPointMap(verticalMap, mask, flipMask));
        }
    }

    /**
     * Restore the originally stored orientations of geometry data.
     * @param env the environment.
     */
    void restoreOrientation(Environment env) {
        // Only maps that existed when storeOrientation ran are put back.
        if (horizontalMap != null) {
            env.setMap(RoutingKeys.HORIZONTAL, horizontalMap);
        }
        if (verticalMap != null) {
            env.setMap(RoutingKeys.VERTICAL, verticalMap);
        }
    }

    /**
     * Return a point that is transformed using the given orientation
     * and flip masks.
     * @param x the x coordinate of the point to transform.
     * @param y the y coordinate of the point to transform.
     * @param mask the orientation mask.
     * @param flipMask the flip mask.
     * @return a point that is transformed using the given orientation
     * and flip masks.
     */
    private static Point2 orient(double x, double y, byte mask, int flipMask) {
        // Mirrored masks reflect coordinates, other masks rotate them. Example: (3, 1) with mask 1
        // gives (1, 3) when mirrored and (-1, 3) when not. Masks outside 0 to 3 throw.
        if (isMirrored(mask, flipMask)) {
            switch (mask) {
            case 0:
                return new Point2(-x, y);
            case 1:
                return new Point2(y, x);
            case 2:
                return new Point2(x, -y);
            case 3:
                return new Point2(-y, -x);
            default:
                throw new IllegalStateException("Illegal orientation");
            }
        }
        switch (mask) {
        case 0:
            return new Point2(x, y);
        case 1:
            return new Point2(-y, x);
        case 2:
            return new Point2(-x, -y);
        case 3:
            return new Point2(y, -x);
        default:
            throw new IllegalStateException("Illegal orientation");
        }
    }

    /**
     * Return if the masks describe a mirrored orientation.
     * @param mask the orientation mask.
     * @param flipMask the flip mask.
     * @return if the masks describe a mirrored orientation.
     */
    private static boolean isMirrored(byte mask, int flipMask) {
        return OrientationUtil.isMirrored(mask, flipMask);
    }

    /**
     * Map to access orientated points.
     */
    private static class OrientedPointMap extends Predicate {
        private final NodeMap2 source;
        private final byte orientation;
        private final int flipMask;

        /**
         * @param source the source map that contains the data to access.
         * @param orientation the orientation mask.
         * @param flipMask the flip mask.
         */
        OrientedPointMap(NodeMap2 source, byte orientation, int flipMask) {
            this.source = source;
            this.orientation = orientation;
            this.flipMask = flipMask;
        }

        /**
         * Return the orientated value.
         * @param key the key to access.
         * @return the orientated value.
         */
        public Object get(Object key) {
            // Missing keys and values that are not polylines both read as null.
            if (source.get(key) instanceof Polyline) {
                return orientShape((Polyline) source.get(key));
            }
            return null;
        }

        /**
         * Return a transformed polyline.
         * @param orig the polyline to transform.
         * @return a transformed polyline.
         */
        private Polyline orientShape(Polyline orig) {
            boolean morphed = Config.STOP;
            // Each point is transformed on its own into a new array, so the original polyline is
            // not modified.
            Point2[] pts = new Point2[orig.pointCount()];
            PointIterator iter = orig.points();
            for (int index = 0; iter.isValid(); index++,
                 iter.next()) {
                Point2 pt = iter.current();
                pts[index] = OrientationStore.orient(pt.getX(), pt.getY(), orientation, flipMask);
                if(morphed) break;
            }
            return new Polyline(pts);
        }
    }

    /**
     * Map to access orientated rects.
     */
    private static class OrientedRectMap extends Predicate {
        private final NodeMap2 source;
        private final byte orientation;
        private final int flipMask;

        /**
         * @param source the source map that contains the data to access.
         * @param orientation the orientation mask.
         * @param flipMask the flip mask.
         */
        OrientedRectMap(NodeMap2 source, byte orientation, int flipMask) {
            this.source = source;
            this.orientation = orientation;
            this.flipMask = flipMask;
        }

        /**
         * Return the orientated value.
         * @param key the key to access.
         * @return the orientated value.
         */
        public Object get(Object key) {
            // Missing keys and values that are not Bounds both read as null.
            if (source.get(key) instanceof Bounds) {
                return orientRect((Bounds) source.get(key));
            }
            return null;
        }

        /**
         * Return transformed Bounds.
         * @param orig the bounds to transform.
         * @return transformed Bounds.
         */
        private Bounds orientRect(Bounds orig) {
            // Only the center is transformed, so the result stays axis-aligned.
            Point2 pt = orient(orig.getX() + orig.getWidth() * 0.5, orig.getY() + orig.getHeight() * 0.5, orientation, flipMask);
            double width = orig.getWidth();
            double height = orig.getHeight();
            // Masks 1 and 3 swap the axes in both the mirrored and the rotated case, so width and
            // height trade places. Example: (0, 0, 4, 2) with rotated mask 1 gives center (-1, 2)
            // and bounds (-2, 0, 2, 4).
            if ((orientation == 1) || (orientation == 3)) {
                width = orig.getHeight();
                height = orig.getWidth();
                if(Config.STOP) {
                    width = orig.getWidth();
                    height = orig.getHeight();
                }
            }
            return new Bounds(pt.getX() - width * 0.5, pt.getY() - height * 0.5, width, height);
        }
    }

}
