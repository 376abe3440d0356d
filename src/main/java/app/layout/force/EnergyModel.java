/*
 * Weights an interaction by how the direction of its force changes from one call to the next. Each
 * weight call copies the current force into the interaction's AngleState and takes the cosine
 * between it and the previously stored force. One of four factors is chosen by the cosine's sign
 * and by whether that sign flipped since the last call. The result is added to the interaction's
 * scale and clamped to MIN_WEIGHT..MAX_WEIGHT. Every call advances the stored state, so two calls
 * in one step compare a force with itself.
 */
package app.layout.force;

import java.util.HashMap;
import java.util.Map;

/**
 * Weights an interaction by how the angle between successive forces changes. One state per
 * interaction is kept in stateMap and never removed.
 */
class EnergyModel implements WeightFunction
{
  private static final double EPSILON = .0000001;

  double sameSignPosWeight;
  double diffSignPosWeight;

  double diffSignNegWeight;
  double sameSignNegWeight;

  private static final double NEAR_WEIGHT = 0.04;
  private static final double FAR_WEIGHT = 0.04;
  private static final double NEAR_DIST = 0.01;
  private static final double FAR_DIST = 0.01;
  public static final double MAX_WEIGHT = 1;
  public static final double MIN_WEIGHT = 0;


  /**
   * The keys are the interaction objects themselves, so lookups rely on Interaction's equals and
   * hashCode.
   */
  private Map stateMap = new HashMap();

  EnergyModel(){
    // The arguments map in order to diffSignPos, sameSignPos, diffSignNeg and sameSignNeg, so the
    // two negative-case weights take the values of FAR_DIST and FAR_WEIGHT.
    this(0.0099999, 0.0399999,
            FAR_DIST, FAR_WEIGHT);
  }

  EnergyModel(double diffSignPosWeight, double sameSignPosWeight,
              double diffSignNegWeight, double sameSignNegWeight){

    this.diffSignNegWeight = diffSignNegWeight;
    this.sameSignPosWeight = sameSignPosWeight;
    this.diffSignPosWeight = diffSignPosWeight;
    this.sameSignNegWeight = sameSignNegWeight;

  }

  public double weight(Interaction ri, PathState context){
    // This early return means an interaction with range 1 never creates or advances any angle
    // state.
    if(ri.getRange() == 1) return MIN_WEIGHT;
    double e = angleEnergy(ri);
    // For example, scale 0.5 with a positive, unchanged cosine of 0.8 gives 0.5 + 0.0399999*0.8,
    // about 0.532.
    return Math.max(MIN_WEIGHT, Math.min(ri.getScale() + e, MAX_WEIGHT));
  }

  double angleEnergy(Interaction ri){
    AngleState state = getState(ri);
    state.update(ri.getForce());
    double cos = state.getCos();

    // the weight depends on whether the cosine changed its sign
    if(state.getLastCos() * cos >= 0){
      // In the negative branches a negative cosine is multiplied by the weight, so a reversing
      // force lowers the result whenever that weight is positive.
      if(cos > 0) return sameSignPosWeight * cos;
      else return sameSignNegWeight * cos;
    }else{
      if(cos > 0){
        return diffSignPosWeight * cos;
      }else{
        return diffSignNegWeight * cos;
      }

    }
  }


  AngleState getState(Interaction ri){
    AngleState st = (AngleState)stateMap.get(ri);
    if(st == null){
      // A state is created on first use and is kept for as long as this model lives.
      stateMap.put(ri, st = new AngleState());
    }
    return st;
  }


  static class AngleState
  {

    private MutableLayoutPoint pointA = new MutableLayoutPoint();
    private MutableLayoutPoint pointB = new MutableLayoutPoint();
    private double cos;
    private double prevCos;


    public double getPrevCos(){
      return prevCos;
    }

    public LayoutPoint getPointB(){
      return pointB;
    }

    /**
     * The previous force moves into B and the new one is copied into A. Later changes to b
     * therefore do not affect the stored state.
     */
    public void update(LayoutPoint b){
      // A must be copied into B before A is overwritten; otherwise both would hold the new force.
      pointB.setX(pointA.getX());
      pointB.setY(pointA.getY());
      pointB.setZ(pointA.getZ());

      pointA.setX(b.getX());
      pointA.setY(b.getY());
      pointA.setZ(b.getZ());
      updateCos();
    }

    private void updateCos(){
      double lena;
      double lenb;

      // The old cosine is saved first, so getLastCos compares against the pair from the previous
      // update.
      prevCos = cos;

      // If either vector has zero length, cos is set to 0 instead of becoming NaN from a division
      // by zero.
      if((lena = pointA.getLength()) != 0 && (lenb = pointB.getLength()) != 0){
        cos = (pointA.getX() * pointB.getX() + pointA.getY() * pointB.getY() +
                pointA.getZ() * pointB.getZ()) / (lena * lenb);
      }else{
        cos = 0;
      }
    }

    public LayoutPoint getPointA(){
      return pointA;
    }

    public double getCos(){
      return cos;
    }

    public double getLastCos(){
      return prevCos;
    }

  }



}
