package app.layout;

import app.graph.NodeMap2;
import app.util.Predicate;

/**
 * Maps a key to its id if the id map holds one, else to the key itself.
 */
class MappedNodeLookup extends Predicate {
    MappedNodeLookup(
            final NodeMap2 nodeIds) {
        this.nodeIds = nodeIds;
    }

    public Object get(
            Object key) {
        // Keys without an id, including those mapped to null, map to themselves; the map is read
        // twice per call.
        return nodeIds.get(key) != null ? nodeIds.get(key) :
                key;
    }

    ///////////////////////////////////////////////////////////////////////////

    private final NodeMap2 nodeIds;
}
