package app.layout.force;

import java.util.EventListener;
import java.util.EventObject;

public interface LayoutListener extends EventListener
{
  void layoutChanged(LayoutEvent le);


  /**
   * The layout state is both the event source and the graph. x, y and z are the new position, and
   * dx, dy and dz are the given deltas.
   */
  public static class LayoutEvent extends EventObject
  {
    private final Vertex graph;
    private final Interaction node;
    private final double x;
    private final double y;
    private final double z;
    private final double dx;
    private final double dy;
    private final double dz;

    public LayoutEvent(Vertex vertex, Interaction info, double newX, double newY, double newZ, double dx, double dy, double dz){
      // EventObject rejects a null source with IllegalArgumentException.
      super(vertex);
      graph = vertex;
      node = info;
      x = newX;
      y = newY;
      z = newZ;
      this.dx = dx;
      this.dy = dy;
      this.dz = dz;
    }

    public Vertex getGraph(){
      return graph;
    }

    public Interaction getNode(){
      return node;
    }

    public double getDx(){
      return dx;
    }

    public double getDy(){
      return dy;
    }

    public double getDz(){
      return dz;
    }

    public double getX(){
      return x;
    }

    public double getY(){
      return y;
    }

    public double getZ(){
      return z;
    }

  }
}
