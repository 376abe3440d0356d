package app.layout.router;

/**
 * A routing grid: lines at origin + k * spacing on both axes. A flag horizontal = true means the
 * coordinates run along x.
 */
class BoundsProvider {
   private final double originX;
   private final double originY;
   private final double spacing;

   BoundsProvider(double originX, double originY, double spacing) {
      this.originX = originX;
      this.originY = originY;
      this.spacing = spacing;
   }

   double getSpacing() {
      return this.spacing;
   }

   double getOriginX() {
      return this.originX;
   }

   double getOriginY() {
      return this.originY;
   }

   private double origin(boolean horizontal) {
      return horizontal ? this.originX : this.originY;
   }

   // index of the first grid line at or after v, and of the last one at or before v
   private double firstLine(double v, boolean horizontal) {
      return Math.ceil((v - this.origin(horizontal)) / this.spacing - 1.0E-9D);
   }

   private double lastLine(double v, boolean horizontal) {
      return Math.floor((v - this.origin(horizontal)) / this.spacing + 1.0E-9D);
   }

   private double line(double k, boolean horizontal) {
      return this.origin(horizontal) + k * this.spacing;
   }

   /** The part of interval between its first and last grid line, or null without a grid line. */
   Interval align(Interval interval, boolean horizontal) {
      double first = this.firstLine(interval.getMin(), horizontal);
      double last = this.lastLine(interval.getMax(), horizontal);
      return first <= last ? new Interval(this.line(first, horizontal), this.line(last, horizontal)) : null;
   }

   boolean canAlign(Interval interval, boolean horizontal) {
      return this.align(interval, horizontal) != null;
   }

   Interval restrict(Interval interval, boolean horizontal) {
      return this.align(interval, horizontal);
   }

   boolean canRestrict(Interval interval, boolean horizontal) {
      return this.canAlign(interval, horizontal);
   }

   /** The grid line in range nearest to value; the clamped value when range holds none. */
   double snap(double value, Interval range, boolean horizontal) {
      Interval lines = this.align(range, horizontal);
      if(lines == null) {
         return range.clamp(value);
      }
      double k = Math.rint((lines.clamp(value) - this.origin(horizontal)) / this.spacing);
      return lines.clamp(this.line(k, horizontal));
   }

   boolean canSnap(Interval range, boolean horizontal) {
      return this.canAlign(range, horizontal);
   }

   /** 0 when range holds at least count grid lines to choose from, else -1. */
   int findSlot(Interval range, boolean horizontal, int count) {
      Interval lines = this.align(range, horizontal);
      if(lines == null) {
         return -1;
      }
      return Math.rint((lines.getMax() - lines.getMin()) / this.spacing) + 1.0D >= count ? 0 : -1;
   }

   /** The grid line nearest to value among the lines of range from index slot on. */
   double snapToSlot(double value, Interval range, boolean horizontal, int slot) {
      Interval lines = this.align(range, horizontal);
      if(lines == null) {
         return range.clamp(value);
      }
      return this.snap(value, new Interval(lines.getMin() + slot * this.spacing, lines.getMax()), horizontal);
   }

   /** True when the segment lies on a grid line. */
   boolean isOnGrid(EdgeRoute route) {
      return this.deviation(route.getPosition(), !route.isHorizontal()) < 1.0E-9D;
   }

   private double deviation(double value, boolean horizontal) {
      double k = Math.rint((value - this.origin(horizontal)) / this.spacing);
      return Math.abs(value - this.line(k, horizontal));
   }

   /** Distance from pos, a coordinate along route, to the nearest grid line. */
   double deviation(double pos, EdgeRoute route) {
      return this.deviation(pos, route.isHorizontal());
   }

   /** value snapped to a grid line within the interval of route. */
   double clamp(double value, EdgeRoute route) {
      return this.snap(value, route.getInterval(), route.isHorizontal());
   }
}
