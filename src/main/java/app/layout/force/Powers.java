package app.layout.force;

/**
 * Integer powers.
 */
public class Powers {

  private Powers() {
  }

  /**
   * base raised to n; a negative n gives the reciprocal.
   */
  public static double pow(double base, int n) {
    double result = 1;
    for (int i = Math.abs(n); i > 0; i--) {
      result *= base;
    }
    return n < 0 ? 1 / result : result;
  }

}
