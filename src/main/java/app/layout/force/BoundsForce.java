package app.layout.force;

import app.graph.NodeCursor;

/**
 * Pushes nodes back into a rectangle, acting within a margin of strength inside each edge. As a
 * Translator it moves the whole graph onto the rectangle's center.
 */
public class BoundsForce implements Force, Translator
{

  private double x;
  private double y;
  private double width;
  private double height;

  private double centerX;
  private double centerY;

  private double ratio = 0.5;

  private double strength = 50;


  public BoundsForce(){
  }

  /**
   * convenience setter to init field with a true 'center' that can be translated.
   * @param x x position of the highest left corner
   * @param y y position of the highest left corner
   * @param width width of the bounds on the x-axis
   * @param height height of the bounds on the y-axis
   */
  public void setBounds(double x, double y, double width, double height){
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    // Every setter recomputes the center so it always matches x, y, width and height.
    centerX = this.x + this.width / 2;
    centerY = this.y + this.height / 2;

  }

  public double getStrength(){
    return strength;
  }

  public void setStrength(double strength){
    this.strength = strength;
  }

  public double getRatio(){
    return ratio;
  }

  public void setRatio(double ratio){
    this.ratio = ratio;
  }

  public BoundsForce(double x, double y, double width, double height, double strength){
    setBounds(x, y, width, height);
    this.strength = strength;
  }

  public double getHeight(){
    return height;
  }

  public void setHeight(double height){
    this.height = height;
    centerY = y + height / 2;
  }

  public double getWidth(){
    return width;
  }

  public void setWidth(double width){
    this.width = width;
    this.centerX = x + width / 2;
  }

  public double getX(){
    return x;
  }

  public void setX(double x){
    this.x = x;
    centerX = x + width / 2;
  }

  public double getY(){
    return y;
  }

  public void setY(double y){
    this.y = y;
    this.centerY = y + height / 2;
  }


  public LayoutPoint computeForce(Interaction ri, PathState ctx, MutableLayoutPoint result){
    LayoutPoint node = ri.getPoint();

    // With zero or negative size no force is applied, and result is returned unchanged.
    if(width <= 0 || height <= 0) return result;


    // This is the half-size of the inner area. For example, width 300 and strength 50 give 100, so
    // the area spans centerX ± 100.
    double innerWidth = (width - 2 * strength) / 2;
    double innerHeight = (height - 2 * strength) / 2;


    double cx = centerX - node.getX();
    double cy = centerY - node.getY();
    // These are the four corner cases, where the node is beyond the inner area on both axes. The
    // offsets are mirrored to be non-negative for computeDisplacement, and signs are flipped back
    // afterwards.
    if(-cx > innerWidth && -cy > innerHeight){
      computeDisplacement(node.getX() - (centerX + innerWidth), node.getY() - (centerY + innerHeight), result);
    }else if(cx > innerWidth && -cy > innerHeight){
      computeDisplacement(-node.getX() + (centerX - innerWidth), node.getY() - (centerY + innerHeight), result);
      result.setX(-result.getX());
    }else if(cx > innerWidth && cy > innerHeight){
      computeDisplacement(-node.getX() + (centerX - innerWidth), -node.getY() + (centerY - innerHeight), result);
      result.setX(-result.getX());
      result.setY(-result.getY());
    }else if(-cx > innerWidth && cy > innerHeight){
      computeDisplacement(node.getX() - (centerX + innerWidth), -node.getY() + (centerY - innerHeight), result);
      result.setY(-result.getY());
    }else{
      if(cx > 0){
        if(cx > innerWidth){
          result.setX((cx - innerWidth) / strength);
          return result;
        }else{
          result.setX(0);
        }
      }else if(-cx > innerWidth){
        result.setX((cx + innerWidth) / strength);
        return result;
      }else{
        result.setX(0);
      }

      if(cy > 0){
        if(cy > innerHeight){
          result.setY((cy - innerHeight) / strength);
          return result;
        }else{
          result.setY(0);
        }
      }else if(-cy > innerHeight){
        result.setY((cy + innerHeight) / strength);
        return result;
      }else{
        result.setY(0);
      }

    }
    return result;
  }


  // displacement for a position beyond a corner of the inner area
  private void computeDisplacement(double cx, double cy, MutableLayoutPoint disp){
    double x = 0;
    double y = 0;

    double range = strength * ratio;
    if(cx - range >= cy){
      x = -cx / strength;
    }else if(cy - range >= cx){
      y = -cy / strength;
    }else if((cx < range && cy < range) && Math.sqrt(cx * cx + cy * cy) <= range){
      x = -cx / strength;
      y = -cy / strength;
    }else{
      double len = ((cx + cy) / 2) - Math.sqrt(range * range - ((cx - cy) * (cx - cy) / 2)) * (0.5 * Math.sqrt(2.0));
      double f = (len + range) / (strength * range);
      x = (len - cx) * f;
      y = (len - cy) * f;
    }
    disp.setX(x);
    disp.setY(y);
  }


  /**
   * Every node of the graph moves by the same vector, from the graph's centre to the bounds
   * center. For example, graph centre (10,10) and center (100,50) move each node by (90,40).
   */
  public void translate(PathState ctx, Vertex vertex){
    double dx = centerX - vertex.getPosX();
    double dy = centerY - vertex.getPosY();

    Interaction info;
    for(NodeCursor nc = vertex.getScene().nodes();nc.ok();nc.next()){
      info = vertex.getNodeInfo(nc.node());
      info.setX(info.getPosX() + dx);
      info.setY(info.getPosY() + dy);
    }
  }
}
