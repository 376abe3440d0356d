package b.j.a;

import app.draw.Anchor2;
import app.draw.bs;

/**
 * Generic group node realizer: a generic node realizer that holds other nodes.
 */
public class b extends bs {
    public b() {
    }

    public b(Anchor2 source) {
        super(source);
    }

    public Anchor2 createCopy() {
        return new b(this);
    }
}
