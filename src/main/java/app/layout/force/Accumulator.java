/*
 * Interface receiving a path, events, an event list and a weight, then flushing.
 */
package app.layout.force;

import java.util.List;

interface Accumulator {

  void receivePath(PathState path);

  void receiveEvent(Event event);

  void receiveAll(List events);

  void receiveWeight(WeightFunction weight);

  void flush();

}
