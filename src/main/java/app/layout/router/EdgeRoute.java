package app.layout.router;

/**
 * An axis-parallel segment: horizontal ones run from min to max along x at y = position, vertical
 * ones along y at x = position.
 */
class EdgeRoute {
   private final double min;
   private final double max;
   private final double position;
   private final boolean horizontal;

   EdgeRoute(double min, double max, double position, boolean horizontal) {
      this.min = min;
      this.max = max;
      this.position = position;
      this.horizontal = horizontal;
   }

   EdgeRoute(Interval interval, double position, boolean horizontal) {
      this(interval.getMin(), interval.getMax(), position, horizontal);
   }

   boolean isHorizontal() {
      return this.horizontal;
   }

   boolean isVertical() {
      return !this.horizontal;
   }

   double getPosition() {
      return this.position;
   }

   double getMin() {
      return this.min;
   }

   double getMax() {
      return this.max;
   }

   double getLength() {
      return this.max - this.min;
   }

   Interval getInterval() {
      return new Interval(this.min, this.max);
   }

   private Interval xRange() {
      return this.horizontal ? this.getInterval() : new Interval(this.position, this.position);
   }

   private Interval yRange() {
      return this.horizontal ? new Interval(this.position, this.position) : this.getInterval();
   }

   /**
    * Manhattan distance between the closest points of the two segments, a lower bound of any
    * orthogonal connection.
    */
   double distanceTo(EdgeRoute other) {
      return this.xRange().distanceTo(other.xRange()) + this.yRange().distanceTo(other.yRange());
   }

   boolean matches(EdgeRoute other) {
      return other != null && this.horizontal == other.horizontal && this.position == other.position && this.min == other.min && this.max == other.max;
   }
}
