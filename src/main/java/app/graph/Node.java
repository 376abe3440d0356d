package app.graph;

/** The runtime class of every node of a graph. */
public class Node extends Node2 {
    protected Node(Settings owner) {
        super(owner);
    }
}
