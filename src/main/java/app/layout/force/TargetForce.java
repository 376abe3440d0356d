/*
 * Pulls a node toward a target point once it lies farther away than length minus strength.
 * Distance is measured in the x/y plane, with the y offset divided by ratio/length. Beyond that
 * radius the pull grows linearly with the excess distance. z is set to zero.
 */
package app.layout.force;

public class TargetForce implements Force
{

  private double strength = 0;
  private double length = 0;
  private double ratio = 0;

  private LayoutPoint target = new MutableLayoutPoint();

  public TargetForce(LayoutPoint target, double strength, double length, double ratio){
    this.strength = strength;
    this.length = length;
    this.ratio = ratio;

    this.target = target;
  }

  public TargetForce(){
  }

  public double getStrength(){
    return strength;
  }

  public void setStrength(double strength){
    this.strength = strength;
  }

  public double getLength(){
    return length;
  }

  public void setLength(double length){
    this.length = length;
  }

  public double getRatio(){
    return ratio;
  }

  public void setRatio(double ratio){
    this.ratio = ratio;
  }

  public LayoutPoint getTarget(){
    return target;
  }

  public void setTarget(LayoutPoint target){
    this.target = target;
  }

  public LayoutPoint computeForce(Interaction ri, PathState ctx, MutableLayoutPoint result){
    LayoutPoint p = ri.getPoint();

    // zr rescales y; with length 100 and ratio 50, zr is 0.5, so a y offset of 10 counts as 20.
    double zr = ratio / length;
    double x = target.getX() - p.getX();
    double y = (target.getY() - p.getY()) / zr;
    double len = Math.sqrt(x * x + y * y);


    double ml = length - strength;
    // A non-positive strength, or a length not above strength, disables the force. Inside radius
    // ml, result is returned without being written.
    if(strength <= 0 || ml <= 0 || len < ml) return result;


    // For example, length 100 and strength 20 give ml 80, so len 100 yields a force of 1. The y
    // component is multiplied by zr to bring it back to real units.
    double force = (len - ml) / strength;
    x = x / len * force;
    y = y / len * force *
            zr;

    result.setX(x);
    result.setY(y);
    result.setZ(0);
    return result;
  }
}
