package app.util;

/**
 * A helper that lives for one layout run, or is shared, until it is disposed.
 */
public class ClassUtil {

  private boolean disposed;

  public ClassUtil() {
  }

  /**
   * Releases the helper; a disposed helper is not handed out again.
   */
  public void dispose() {
    disposed = true;
  }

  boolean isDisposed() {
    return disposed;
  }

}
