/*
 * Holds the two data provider keys for the constraint graph's id-to-node and head/tail maps.
 */
package app.layout;

class SequenceConstraintKeys {

    static final Object id2NodeKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";
    static final Object headTailKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
}
