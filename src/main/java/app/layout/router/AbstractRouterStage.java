/*
 * Base for router stages: apply stores the context and router that subclasses read through the
 * getters, and reset drops both. The three notification hooks do nothing unless a subclass
 * overrides them.
 */
package app.layout.router;

import java.util.List;

public abstract class AbstractRouterStage implements RouterStage {
   private RoutingContext context;
   private Router router;

   protected Router getRouter() {
      return this.router;
   }

   protected RoutingContext getContext() {
      return this.context;
   }

   public void notifyCellCreated(RoutableNode cell) {
   }

   public void notifyEdgesChanged(RoutableNode cell, List edges) {
   }

   public void notifyCellCompleted(RoutableNode cell) {
   }

   public void apply(RoutingContext context, Router router) {
      this.context = context;
      this.router = router;
   }

   public void reset() {
      this.context = null;
      this.router = null;
   }
}
