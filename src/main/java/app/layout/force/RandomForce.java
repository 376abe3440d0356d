/*
 * Ignores the node and fills result with three values drawn between -1 and 1 from the context's
 * sampler.
 */
package app.layout.force;

class RandomForce implements Force
{
  public LayoutPoint computeForce(Interaction node, PathState ctx, MutableLayoutPoint result){
    result.set(ctx.getSampler().nextDouble(-1, 1), ctx.getSampler().nextDouble(-1, 1), ctx.getSampler().nextDouble(-1, 1));
    return result;
  }
}
