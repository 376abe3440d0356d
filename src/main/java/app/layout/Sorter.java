package app.layout;

/**
 * Holder of the entries that the height and offset comparators order.
 */
class Sorter {
  static class HeightEntry {
    double height;
  }

  static class OffsetEntry {
    double offset;
  }
}
