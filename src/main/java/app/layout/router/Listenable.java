package app.layout.router;

import java.util.List;

/**
 * A partition that reports its cells while it builds them.
 */
public interface Listenable {
   void addListener(Listenable.Listener listener);

   void removeListener(Listenable.Listener listener);

   interface Listener {
      /** A cell was created. */
      void notifyCellCreated(RoutableNode cell);

      /** The edges of a cell changed. */
      void notifyEdgesChanged(RoutableNode cell, List edges);

      /** A cell is final: its obstacle links are known. */
      void notifyCellCompleted(RoutableNode cell);
   }
}
