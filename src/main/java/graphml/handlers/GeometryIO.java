/*
 * Static helpers that convert node geometry and edge paths between DOM attributes and layout
 * objects. Reading parses every present attribute with Double.parseDouble, so a malformed number
 * throws NumberFormatException. Writing emits Geometry, Path and Point elements in a single fixed
 * namespace through an XmlWriter, with coordinates and sizes as attributes. The class is
 * static-only and cannot be instantiated.
 */
package graphml.handlers;

import app.graphml.serialize.XmlWriter;
import app.geometry.EdgePath;
import app.geometry.MutableNodeLayout;
import app.geom.Point2;
import app.geom.Dimension2;
import app.graph.Settings;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeometryIO {
    private GeometryIO() {
    }

    /**
     * A missing attribute keeps the geometry's current value. Example: a 10 by 20 box at (5,5)
     * read from an element with only width="30" becomes 30 by 20 at (5,5).
     */
    public static void readGeometryAttributes(Node node, MutableNodeLayout geometry) {
        int flag = GraphMLSerializer.suppressFlag;
        double x = geometry.getX();
        double y = geometry.getY();
        double width = geometry.getWidth();
        double height = geometry.getHeight();
        NamedNodeMap attributes = node.getAttributes();
        Node xItem = attributes.getNamedItem("x");
        if (xItem != null) {
            x = Double.parseDouble(xItem.getNodeValue());
        }

        Node yItem = attributes.getNamedItem("y");
        if (yItem != null) {
            y = Double.parseDouble(yItem.getNodeValue());
        }

        Node widthItem = attributes.getNamedItem("width");
        if (widthItem != null) {
            width = Double.parseDouble(widthItem.getNodeValue());
        }

        Node heightItem = attributes.getNamedItem("height");
        if (heightItem != null) {
            height = Double.parseDouble(heightItem.getNodeValue());
        }

        // Size is applied before location, and each setter runs only when its pair of values
        // differs from the current one. An element that repeats the current values therefore calls
        // neither setter.
        if (width != geometry.getWidth()
                || height != geometry.getHeight()) {
            geometry.setSize(width, height);
        }

        if (x != geometry.getX()
                || y != geometry.getY()) {
            geometry.setLocation(x, y);
        }

        if (flag != 0) {
            Settings.controlFlag = !Settings.controlFlag;
        }

    }

    /**
     * Unlike geometry, a missing coordinate here defaults to 0 rather than keeping the path's old
     * value. Example: an element with only sx="4" sets the source to (4,0) and the target to
     * (0,0).
     */
    public static void readPathAttributes(Node node, EdgePath path) {
        int flag = GraphMLSerializer.suppressFlag;
        double sourceX = 0.0D;
        double sourceY = 0.0D;
        double targetX = 0.0D;
        double targetY = 0.0D;
        NamedNodeMap attributes = node.getAttributes();
        Node sourceXItem = attributes.getNamedItem("sx");
        if (sourceXItem != null) {
            sourceX = Double.parseDouble(sourceXItem.getNodeValue());
        }

        Node sourceYItem = attributes.getNamedItem("sy");
        if (sourceYItem != null) {
            sourceY = Double.parseDouble(sourceYItem.getNodeValue());
        }

        Node targetXItem = attributes.getNamedItem("tx");
        if (targetXItem != null) {
            targetX = Double.parseDouble(targetXItem.getNodeValue());
        }

        Node targetYItem = attributes.getNamedItem("ty");
        if (targetYItem != null) {
            targetY = Double.parseDouble(targetYItem.getNodeValue());
        }

        // No existing control points are removed before Point children are appended with addPoint.
        // Reading into a reused layout therefore adds to the points it already holds.
        path.setSourcePoint(new Point2(sourceX, sourceY));
        path.setTargetPoint(new Point2(targetX, targetY));
        NodeList children = node.getChildNodes();
        if (children != null) {
            int index = 0;

            while(true) {
                if (index >= children.getLength()) {
                    break;
                }

                Node child = children.item(index);
                // Point children are matched by local name only; unlike the Path element itself,
                // their namespace is not checked.
                if (child.getNodeType() == Node.ELEMENT_NODE
                        && "Point".equals(child.getLocalName())) {
                    Point2 point = readPoint(child);
                    path.addPoint(point.getX(), point.getY());
                }

                ++index;
                if (flag != 0) {
                    break;
                }
            }
        }

        if (Settings.controlFlag) {
            GraphMLSerializer.suppressFlag = ++flag;
        }

    }

    /**
     * A Point with a missing x or y reads that coordinate as 0.
     */
    static Point2 readPoint(Node node) {
        double x = 0.0D;
        double y = 0.0D;
        NamedNodeMap attributes = node.getAttributes();
        Node xItem = attributes.getNamedItem("x");
        if (xItem != null) {
            x = Double.parseDouble(xItem.getNodeValue());
        }

        Node yItem = attributes.getNamedItem("y");
        if (yItem != null) {
            y = Double.parseDouble(yItem.getNodeValue());
        }

        return new Point2(x, y);
    }

    /**
     * Writes one Geometry element whose attributes are x and y from the location, followed by
     * width and height.
     */
    public static void writeGeometryElement(XmlWriter writer, MutableNodeLayout geometry) {
        writer.startElement("Geometry",
                "http://www.yworks.com/xml/graphml");
        writePointAttributes(new Point2(geometry.getX(), geometry.getY()), writer);
        writeDimensionAttributes(new Dimension2(geometry.getWidth(), geometry.getHeight()), writer);
        writer.writeEndElement();
    }

    /**
     * A null path writes nothing, not even an empty Path element. Otherwise the source and target
     * go in as attributes, and control points follow as Point children in index order.
     */
    public static void writePathElement(XmlWriter writer, EdgePath path) {
        int flag = GraphMLSerializer.suppressFlag;
        if (path != null) {
            Point2 source = path.getSourcePoint();
            Point2 target = path.getTargetPoint();
            writer.startElement("Path",
                    "http://www.yworks.com/xml/graphml");
            writer.writeAttribute("sx", source.getX());
            writer.writeAttribute("sy", source.getY());
            writer.writeAttribute("tx", target.getX());
            writer.writeAttribute("ty", target.getY());

            for(int index = 0; index < path.pointCount(); ++index) {
                writePointElement(writer, "Point", path.getPoint(index));
                if (flag != 0) {
                    return;
                }

                if (flag != 0) {
                    break;
                }
            }

            writer.writeEndElement();
        }
    }

    /**
     * A null point is skipped, so no empty Point element appears.
     */
    private static void writePointElement(XmlWriter writer, String name, Point2 point) {
        if (point != null) {
            writer.startElement(name,
                    "http://www.yworks.com/xml/graphml");
            writePointAttributes(point, writer);
            writer.writeEndElement();
        }
    }

    /**
     * Writes nothing for a null point; this is also the only null check applied to geometry
     * locations.
     */
    private static void writePointAttributes(Point2 point, XmlWriter writer) {
        if (point != null) {
            writer.writeAttribute("x", point.getX());
            writer.writeAttribute("y", point.getY());
        }
    }

    /**
     * A null size writes no width or height attributes.
     */
    private static void writeDimensionAttributes(Dimension2 size, XmlWriter writer) {
        if (size != null) {
            writer.writeAttribute("width", size.getWidth());
            writer.writeAttribute("height", size.getHeight());
        }
    }
}
