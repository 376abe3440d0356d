package app.util;

import app.graph.Settings;

/**
 * Time budget of the improving steps of a layout of one graph.
 */
public class AbortMonitor {
   private static final long BUDGET = 10000L;
   private final long deadline;

   private AbortMonitor(long deadline) {
      this.deadline = deadline;
   }

   /** A monitor for a run on the graph, with a budget of ten seconds from now. */
   public static AbortMonitor forGraph(Settings graph) {
      return new AbortMonitor(System.currentTimeMillis() + BUDGET);
   }

   /** True once the budget is spent: improving steps stop. */
   public boolean check() {
      return System.currentTimeMillis() > this.deadline;
   }
}
