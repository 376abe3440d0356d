package app.util;

/**
 * Hands out the per-run helper: the main context shares one helper, a fallback context makes a
 * fresh one.
 */
public class RoutingContext {

  public static RoutingContext main = new RoutingContext(true);

  private final boolean shared;

  private ClassUtil helper;

  private RoutingContext(boolean shared) {
    this.shared = shared;
  }

  /**
   * A context whose {@link #get()} makes a fresh helper each time.
   */
  public static RoutingContext fallback() {
    return new RoutingContext(false);
  }

  /**
   * The shared helper (made again once it was disposed), or a fresh one for a fallback context.
   */
  public ClassUtil get() {
    if (!shared) {
      return new ClassUtil();
    }
    if (helper == null || helper.isDisposed()) {
      helper = new ClassUtil();
    }
    return helper;
  }

}
