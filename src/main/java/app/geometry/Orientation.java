package app.geometry;

/**
 * The box of a label as its models place it: its width and height.
 */
public class Orientation {
   private final double width;
   private final double height;

   public Orientation(double width, double height) {
      this.width = width;
      this.height = height;
   }

   public double getWidth() {
      return this.width;
   }

   public double getHeight() {
      return this.height;
   }
}
