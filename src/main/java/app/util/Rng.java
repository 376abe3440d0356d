package app.util;

import java.util.Random;

/**
 * Random numbers for a layout run; a fixed seed makes runs repeat.
 */
public class Rng extends Random {

  public Rng() {
  }

  public Rng(long seed) {
    super(seed);
  }

}
