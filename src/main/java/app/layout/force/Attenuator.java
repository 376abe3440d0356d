/*
 * Force that multiplies a displacement's x by an attenuation factor and divides its y by it, the
 * factor coming from the vertex's y and z positions.
 */
package app.layout.force;

class Attenuator implements Force {

  private double falloff;

  Attenuator(double falloff) {
    this.falloff = falloff;
  }


  Attenuator() {
    this(.2);
  }


  public LayoutPoint computeForce(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
    LayoutPoint p = interaction.getPoint();
    double att = attenuation(path);
    // A non-finite or near-zero factor returns the displacement as passed, which also avoids
    // dividing y by zero.
    if (Double.isNaN(att) || Double.isInfinite(att) || att < 1e-7) {
      return displacement;
    }
    p.cross(path.getVertex().getOrigin(), displacement);
    // Adding x*att - x and y/att - y leaves x scaled by att and y divided by it.
    displacement.add(displacement.getX() * att - displacement.getX(), displacement.getY()
      / att - displacement.getY(), 0);

    return displacement;
  }

  public void setFalloff(double falloff) {
    this.falloff = falloff;
  }

  public double getFalloff() {
    return falloff;
  }

  double attenuation(PathState state) {
    double depth = state.getVertex().getPosY();
    double dist = state.getVertex().getPosZ();
    double zdist = depth / dist;
    // Example: falloff 0.2, posY 2, posZ 0.4 give zdist 5 and factor 0.2. A zero posZ gives factor
    // 0, and a negative ratio gives NaN, both caught above.
    return Math.sqrt(falloff / zdist);
  }

}
