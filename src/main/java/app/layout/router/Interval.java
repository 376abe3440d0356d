/*
 * Holds a closed range on one axis and answers the queries routing needs: its centre, clamping a
 * value into it, the gap to another range, and their overlap.
 */
package app.layout.router;

/**
 * Closed interval [min, max] on one axis.
 */
class Interval {
   private final double min;
   private final double max;

   Interval(double min, double max) {
      this.min = min;
      this.max = max;
   }

   double getMin() {
      return this.min;
   }

   double getMax() {
      return this.max;
   }

   double getCenter() {
      return (this.min + this.max) / 2.0D;
   }

   /**
    * With [2, 5], 7 gives 5 and 3 gives 3, so callers test clamp(v) == v to ask whether v lies
    * inside.
    */
   double clamp(double value) {
      return Math.max(this.min, Math.min(this.max, value));
   }

   /**
    * Gap between the two intervals; 0 when they overlap or touch.
    */
   double distanceTo(Interval other) {
      if(other.min > this.max) {
         return other.min - this.max;
      }
      if(this.min > other.max) {
         return this.min - other.max;
      }
      return 0.0D;
   }

   /**
    * Returns null for disjoint ranges; ranges that only touch, such as [1, 3] and [3, 6], give the
    * single point [3, 3].
    */
   static Interval intersect(Interval a, Interval b) {
      double min = Math.max(a.min, b.min);
      double max = Math.min(a.max, b.max);
      return min <= max ? new Interval(min, max) : null;
   }
}
