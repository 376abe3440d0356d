/*
 * Contract for stages that the Router applies during route and resets on clear.
 */
package app.layout.router;

public interface RouterStage extends Listenable.Listener {
   void apply(RoutingContext context, Router router);

   void reset();
}
