/*
 * Holds the mutable search settings of one edge (end costs, weight, spacing, direction,
 * parameters, a fixed flag and a port list), read and set through plain accessors.
 */
package app.layout.router;

import java.util.List;

/**
 * Search descriptor of one edge: the cost of leaving its source and of reaching its target, its
 * weight, spacing, direction, penalties and ports.
 */
class NodeData {
   private double sourceCost;
   private double targetCost;
   /**
    * Weight starts at 1 and has no setter, so every descriptor reports a weight of 1.
    */
   private double weight = 1.0D;
   private double spacing;
   private byte direction;
   private RouteParams params;
   private boolean fixed;
   private List ports;

   /**
    * Leaves spacing and both end costs at 0, direction at 0, fixed false, and params and ports
    * null.
    */
   NodeData() {
   }

   /**
    * Only spacing and params are taken here; costs, direction, fixed and ports keep their defaults
    * until their setters run.
    */
   NodeData(double spacing, RouteParams params) {
      this.spacing = spacing;
      this.params = params;
   }

   public double getSourceCost() {
      return this.sourceCost;
   }

   public double getTargetCost() {
      return this.targetCost;
   }

   public void setSourceCost(double cost) {
      this.sourceCost = cost;
   }

   public void setTargetCost(double cost) {
      this.targetCost = cost;
   }

   public double getWeight() {
      return this.weight;
   }

   public double getSpacing() {
      return this.spacing;
   }

   public byte getDirection() {
      return this.direction;
   }

   public void setDirection(byte direction) {
      this.direction = direction;
   }

   public RouteParams getParams() {
      return this.params;
   }

   public void setParams(RouteParams params) {
      this.params = params;
   }

   public boolean isFixed() {
      return this.fixed;
   }

   public void setFixed(boolean fixed) {
      this.fixed = fixed;
   }

   public List getPorts() {
      return this.ports;
   }

   public void setPorts(List ports) {
      this.ports = ports;
   }
}
