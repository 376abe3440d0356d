package app.graphml.serialize;

/**
 * Immutable holder of three strings, any of which may be null.
 */
public class NameTriple {
   private String first;
   private String second;
   private String third;

   public NameTriple(String first, String second, String third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }

   public String getFirst() {
      return first;
   }

   public String getSecond() {
      return second;
   }

   public String getThird() {
      return third;
   }
}
