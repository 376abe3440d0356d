package app.layout2;

/**
 * The link from a LayoutNode to one of its children.
 */
class EdgeReverser
{
}
