package app.geometry;

import app.graph.Edge;
import app.graph.Node2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reservations of the nodes and the obstructions of the edges of one layout graph; the graph
 * answers getReservations and getObstructions from it.
 */
public class RouteState
{
  private final Map reservations = new HashMap();

  /** A reservation of the area b for n; addReservation attaches it. */
  public Reservation createReservation(Node2 n, Bounds b)
  {
    return new Reservation(b);
  }

  public void addReservation(Node2 n, Reservation r)
  {
    List list = (List)reservations.get(n);
    if(list == null)
    {
      list = new ArrayList();
      reservations.put(n, list);
    }
    list.add(r);
  }

  Reservation[] reservationsOf(Node2 n)
  {
    List list = (List)reservations.get(n);
    return list == null ? new Reservation[0] : (Reservation[])list.toArray(new Reservation[list.size()]);
  }

  /** No part of the project attaches obstructions to edges, so every edge has none. */
  Obstruction[] obstructionsOf(Edge e)
  {
    return new Obstruction[0];
  }
}
