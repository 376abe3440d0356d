package app.geometry;

import app.layout.NodeLabel;

/**
 * Places an edge label centred on the middle of the edge path, shifted by an offset (an
 * app.geom.Point2 parameter).
 */
public class LabelModel {
   public NodeLabel.Placement layout(Orientation orientation, a9 edgeLayout, Point2 sourceBox, Point2 targetBox, Object param) {
      int n = edgeLayout.pointCount();
      double[] xs = new double[n + 2];
      double[] ys = new double[n + 2];
      xs[0] = sourceBox.getX() + sourceBox.getWidth() / 2.0D + edgeLayout.getSourcePoint().getX();
      ys[0] = sourceBox.getY() + sourceBox.getHeight() / 2.0D + edgeLayout.getSourcePoint().getY();
      for(int i = 0; i < n; i++) {
         xs[i + 1] = edgeLayout.getPoint(i).getX();
         ys[i + 1] = edgeLayout.getPoint(i).getY();
      }
      xs[n + 1] = targetBox.getX() + targetBox.getWidth() / 2.0D + edgeLayout.getTargetPoint().getX();
      ys[n + 1] = targetBox.getY() + targetBox.getHeight() / 2.0D + edgeLayout.getTargetPoint().getY();
      double length = 0.0D;
      for(int i = 0; i <= n; i++) {
         length += Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
      }
      // walk to half the length
      double rest = length / 2.0D;
      double cx = xs[0];
      double cy = ys[0];
      for(int i = 0; i <= n; i++) {
         double leg = Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
         if(leg >= rest && leg > 0.0D) {
            cx = xs[i] + (xs[i + 1] - xs[i]) * rest / leg;
            cy = ys[i] + (ys[i + 1] - ys[i]) * rest / leg;
            break;
         }
         rest -= leg;
      }
      app.geom.Point2 offset = (app.geom.Point2)param;
      double w = orientation.getWidth();
      double h = orientation.getHeight();
      return new NodeLabel.Placement(new Bounds(cx + offset.getX() - w / 2.0D, cy + offset.getY() - h / 2.0D, w, h));
   }
}
