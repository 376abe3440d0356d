/*
 * Converts between GML text and a diagram graph. Reading loads the whole resource, clears the
 * graph, and lets parse walk the Tokenizer's tokens with a stack of handlers, where GraphHandler
 * and its NodeElement build nodes and their group membership. Writing numbers the nodes in cursor
 * order and prints the nodes, then the edges, as nested GML lists. Key marks key tokens so that
 * parse can tell them from string values.
 */
package app.io;

import app.draw.Anchor2;
import app.draw.Connector;
import app.draw.CurvedConnector;
import app.draw.CurvedConnector2;
import app.draw.Graph;
import app.draw.PolyLine;
import app.draw.QuadCurveLine;
import app.draw.SplineConnector;
import app.draw.ShapeNodeRealizer;
import app.draw.grouping.LabelLayouter;
import app.graph.Edge;
import app.graphml.creation.ColorCodec;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.shape.node.EdgeHandler;
import app.shape.node.GraphMLHandler;
import app.shape.node.Layer;
import app.shape.node.NodeLayoutHandler;
import app.shape.node.ShapeNodeElement;
import app.shape.node.ShapeTypeNames;
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * GML engine: reads a GML file into a diagram graph through the GML handlers of app.shape.node,
 * and writes a diagram graph as GML.
 */
public class ArrowDecoder implements GraphModel {
    /**
     * Indexed by a line type byte: 0 line, 1 dashed, 2 dotted, 3 dashed_dotted; any other byte is
     * written as line.
     */
    private static final String[] LINE_STYLES = {"line", "dashed", "dotted", "dashed_dotted"};

    public ArrowDecoder() {
    }

    public void read(Graph graph, URL url) throws IOException {
        String text;
        InputStream in = url.openStream();
        try {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        // The graph is emptied before parsing, so a FormatException leaves it holding only what
        // was built before the error; the source URL is set only after a full parse.
        while (graph.nodeCount() > 0)
            graph.removeNode(graph.nodes().node());
        GraphMLHandler top = new GraphMLHandler();
        // The top-level graph list goes to a GraphHandler that builds into this graph, and the URL
        // is handed on to the node graphics handler.
        top.addAttribute("graph", new GraphHandler(graph, url));
        parse(text, top);
        graph.setSourceUrl(url);
    }

    /**
     * Hands the lists of the GML text to the handlers: "key [" to startElement, scalars to
     * addAttribute/addStringAttribute, "]" to buildNode and the parent's onChildEnd.
     */
    void parse(String text, GraphMLHandler top) throws FormatException {
        Tokenizer tokens = new Tokenizer(text);
        Deque stack = new ArrayDeque();
        stack.push(top);
        // Example: graph [ node [ id 0 ] ] pushes the graph and node handlers and passes id 0 as
        // an Integer; on each ] the popped handler is built and reported to its parent, and END
        // arrives with only the top handler left.
        while (true) {
            Object token = tokens.next();
            if (token == Tokenizer.END) {
                if (stack.size() > 1)
                    throw tokens.error("missing ]");
                return;
            }
            if (token == Tokenizer.CLOSE) {
                // The bottom of the stack is the top handler, which a ] must never pop.
                if (stack.size() == 1)
                    throw tokens.error("] without [");
                GraphMLHandler child = (GraphMLHandler) stack.pop();
                try {
                    child.buildNode();
                } catch (IllegalArgumentException e) {
                    // a value that the handler cannot use, such as a bad colour or configuration
                    throw tokens.error(e.getMessage());
                }
                ((GraphMLHandler) stack.peek()).onChildEnd(child);
                // Checked after buildNode and onChildEnd; an edge handler still without a realizer
                // object fails the whole parse at the current line.
                if (child instanceof EdgeHandler && child.getRealizerObject() == null)
                    throw tokens.error("edge whose source or target is no node");
                continue;
            }
            if (!(token instanceof Key))
                throw tokens.error("key expected");
            String key = ((Key) token).name;
            GraphMLHandler handler = (GraphMLHandler) stack.peek();
            // A key's value is the next token: [ opens a child list, a string or number becomes an
            // attribute, and anything else (another key, ] or the end) is an error.
            Object value = tokens.next();
            if (value == Tokenizer.OPEN) {
                handler.startElement(key);
                stack.push(handler.getCurrentChild());
            } else if (value instanceof String) {
                handler.addStringAttribute(key, (String) value);
            } else if (value instanceof Number) {
                handler.addAttribute(key, value);
            } else {
                throw tokens.error("value expected after " + key);
            }
        }
    }

    public void write(Graph graph, String fileName) throws IOException {
        // The stream is closed even when writing fails, and the source URL changes only after a
        // complete write.
        Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
        try {
            write(graph, out);
        } finally {
            out.close();
        }
        graph.setSourceUrl(new File(fileName).toURI().toURL());
    }

    /**
     * The graph as GML: nodes with id, label, group data and graphics (with second fill and outline
     * width and style); edges with source, target, labels, graphics (line width and style, colour,
     * arrows, arc values, quad curve straightness, the points of the line) and the end offsets.
     */
    void write(Graph graph, Writer writer) throws IOException {
        // PrintWriter does not throw I/O errors; they are picked up by checkError at the end
        // instead.
        PrintWriter out = new PrintWriter(writer);
        LabelLayouter hierarchy = LabelLayouter.getInstance(graph);
        Map ids = new HashMap();
        // Ids follow cursor order from 0 and are all assigned before any output, so gid and edge
        // ends can refer to any node.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            ids.put(nc.node(), Integer.valueOf(ids.size()));
        out.println("graph");
        out.println("[");
        if (hierarchy != null)
            out.println("  hierarchic 1");
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            Anchor2 box = graph.getAnchor(node);
            out.println("  node");
            out.println("  [");
            out.println("    id " + ids.get(node));
            // Only the first label of a node is written.
            if (box.labelCount() > 0)
                out.println("    label " + quote(box.getLabel().getText()));
            if (hierarchy != null && hierarchy.isGroupNode(node))
                out.println("    isGroup 1");
            // gid holds the parent's id, which NodeElement groups by when reading back.
            if (hierarchy != null && hierarchy.getParentNode(node) != null)
                out.println("    gid " + ids.get(hierarchy.getParentNode(node)));
            out.println("    graphics");
            out.println("    [");
            out.println("      x " + box.getX());
            out.println("      y " + box.getY());
            out.println("      w " + box.getWidth());
            out.println("      h " + box.getHeight());
            if (box instanceof ShapeNodeRealizer)
                out.println("      type " + quote(ShapeTypeNames.getName(((ShapeNodeRealizer) box).getShapeType())));
            // A missing fill or outline colour is written as hasFill 0 or hasOutline 0 in place of
            // a colour.
            if (box.getFillColor() != null)
                out.println("      fill " + quote(ColorCodec.format(box.getFillColor())));
            else
                out.println("      hasFill 0");
            if (box.getLineColor() != null)
                out.println("      outline " + quote(ColorCodec.format(box.getLineColor())));
            else
                out.println("      hasOutline 0");
            if (box.getFillColor2() != null)
                out.println("      fill2 " + quote(ColorCodec.format(box.getFillColor2())));
            // Widths are truncated to int, so 1.5 becomes 1.
            out.println("      outlineWidth " + (int) box.getLineStyle().getLineWidth());
            byte outlineStyle = box.getLineStyle().getLineType();
            // Out-of-range style bytes fall back to index 0, line.
            out.println("      outlineStyle " + quote(LINE_STYLES[outlineStyle >= 0 && outlineStyle < LINE_STYLES.length ? outlineStyle : 0]));
            out.println("    ]");
            out.println("  ]");
        }
        for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Connector path = graph.routeOf(edge);
            out.println("  edge");
            out.println("  [");
            out.println("    source " + ids.get(edge.source()));
            out.println("    target " + ids.get(edge.target()));
            out.println("    graphics");
            out.println("    [");
            String type = typeName(path);
            if (type != null)
                out.println("      type " + quote(type));
            if (path instanceof CurvedConnector2 && ((CurvedConnector2) path).isCurved())
                out.println("      smoothBends 1");
            if (path instanceof CurvedConnector) {
                CurvedConnector arc = (CurvedConnector) path;
                out.println("      arcType " + quote(arc.getMode() == CurvedConnector.MODE_FIXED_HEIGHT ? "fixedHeight" : "fixedRatio"));
                out.println("      arcRatio " + arc.getRatio());
                out.println("      arcHeight " + arc.getHeight());
            }
            if (path instanceof QuadCurveLine)
                out.println("      quadCurveStraightness " + ((QuadCurveLine) path).getStraightness());
            out.println("      width " + (int) path.getLineStyle().getLineWidth());
            byte style = path.getLineStyle().getLineType();
            out.println("      style " + quote(LINE_STYLES[style >= 0 && style < LINE_STYLES.length ? style : 0]));
            // The line paint is cast to Color, so a path painted with any other Paint throws
            // ClassCastException here.
            out.println("      fill " + quote(ColorCodec.format((Color) path.getLinePaint())));
            out.println("      sourceArrow " + quote(path.getSourceArrow().toString()));
            out.println("      targetArrow " + quote(path.getTargetArrow().toString()));
            // the path places the bends that some drawings compute (an arc's control point)
            path.updatePath();
            out.println("      Line");
            out.println("      [");
            writePoint(out, graph.sourcePoint(edge).getX(), graph.sourcePoint(edge).getY());
            // The Line list runs from the source point through each bend in order to the target
            // point.
            for (int i = 0; i < path.pointCount(); i++)
                writePoint(out, path.getLink(i).x, path.getLink(i).y);
            writePoint(out, graph.targetPoint(edge).getX(), graph.targetPoint(edge).getY());
            out.println("      ]");
            out.println("    ]");
            Anchor2 from = graph.getAnchor(edge.source()), to = graph.getAnchor(edge.target());
            // EdgeHandler reads the end offsets from here, relative to half the node size; it skips the line's ends
            if (path.getStart().x != 0 || path.getStart().y != 0 || path.getEnd().x != 0 || path.getEnd().y != 0)
                out.println("    edgeAnchor [ xSource " + ratio(path.getStart().x, from.getWidth()) + " ySource " + ratio(path.getStart().y, from.getHeight())
                    + " xTarget " + ratio(path.getEnd().x, to.getWidth()) + " yTarget " + ratio(path.getEnd().y, to.getHeight()) + " ]");
            // Each edge label becomes its own LabelGraphics list that carries only its text.
            for (int i = 0; i < path.labelCount(); i++) {
                out.println("    LabelGraphics");
                out.println("    [");
                out.println("      text " + quote(path.getLabel(i).getText()));
                out.println("    ]");
            }
            out.println("  ]");
        }
        out.println("]");
        out.flush();
        // checkError also flushes, and any error the PrintWriter has met becomes one IOException;
        // the caller's writer is flushed but not closed.
        if (out.checkError())
            throw new IOException("GML output failed");
    }

    /** An end offset relative to half the node extent; 0 where the node has no extent. */
    private static double ratio(double offset, double extent) {
        // Example: an offset of 10 on a node 40 wide gives 10 * 2 / 40 = 0.5, and an offset of -20
        // gives -1.
        return extent == 0 ? 0 : offset * 2 / extent;
    }

    private static void writePoint(PrintWriter out, double x, double y) {
        out.println("        point [ x " + x + " y " + y + " ]");
    }

    /** The GML graphics type that EdgeGraphicsHandler reads back as this realizer's class. */
    private static String typeName(Connector path) {
        // The checks run in this order, so a realizer matching more than one class gets the first
        // name; other realizers write no type line.
        if (path instanceof CurvedConnector)
            return "arc";
        if (path instanceof SplineConnector)
            return "spline";
        if (path instanceof PolyLine)
            return "bezier";
        if (path instanceof QuadCurveLine)
            return "quadCurve";
        return null;
    }

    private static String quote(String text) {
        // & must be escaped first, or the & of each inserted &quot; would become &amp;quot;;
        // Tokenizer undoes &quot; first and then &amp;, so text that literally holds &quot; is
        // written as &amp;quot; and read back unchanged.
        return "\"" + text.replace("&", "&amp;").replace("\"", "&quot;") + "\"";
    }

    /**
     * Handler of the "graph" list: nodes and edges, default node sizes, and the group
     * membership given by the nodes' gid values.
     */
    class GraphHandler extends NodeLayoutHandler {
        /**
         * One NodeElement and one EdgeHandler serve every node list and every edge list of this
         * graph.
         */
        GraphHandler(Graph graph, URL base) {
            super(graph);
            addAttribute("node", new NodeElement(base));
            addAttribute("edge", new EdgeHandler(graph, getNodeMap(), new HashMap()));
        }

        /** The hierarchy manager of the graph, created for the first group data. */
        LabelLayouter hierarchy() {
            LabelLayouter layouter = LabelLayouter.getInstance(graph);
            return layouter != null ? layouter : new LabelLayouter(graph);
        }

        /**
         * Handler of a "node" list: the node with the realizer of its graphics and its label.
         */
        class NodeElement extends GraphMLHandler {
            private final ShapeNodeElement graphics;

            private final Layer labelGraphics = new Layer();

            private Anchor2 realizer;

            /**
             * Key to value map that LabelGraphics yields; its text entry overrides the label
             * attribute.
             */
            private Map labelValues;

            NodeElement(URL base) {
                graphics = new ShapeNodeElement(base);
                addAttribute("graphics", graphics);
                addAttribute("LabelGraphics", labelGraphics);
            }

            public void reset() {
                // Per-node state is cleared so that a node without graphics or label graphics does
                // not take over the previous node's.
                super.reset();
                realizer = null;
                labelValues = null;
            }

            public void onChildEnd(GraphMLHandler child) {
                // Identity checks pick out the two registered child handlers; any other child is
                // ignored.
                if (child == graphics)
                    realizer = graphics.getRealizer();
                else if (child == labelGraphics)
                    labelValues = (Map) labelGraphics.getRealizerObject();
            }

            public void buildNode() {
                Node node;
                // Group nodes come from the layouter, and the realizer that was read is applied to
                // them afterwards.
                if (getBoolean("isGroup")) {
                    node = hierarchy().createGroupNode(graph);
                    if (realizer != null)
                        graph.setRealizer(node, realizer);
                } else {
                    node = realizer != null ? graph.createNode(realizer) : graph.createNode();
                }
                // The label attribute is set first and the LabelGraphics text after it, so the
                // latter wins when both are present.
                if (getAttribute("label").length() > 0)
                    graph.getAnchor(node).getLabel().setText(getAttribute("label"));
                if (labelValues != null && labelValues.get("text") != null)
                    graph.getAnchor(node).getLabel().setText(labelValues.get("text").toString());
                // Only nodes with an id enter nodeMap.
                if (attributes.get("id") != null)
                    nodeMap.put(attributes.get("id"), node);
                Object gid = attributes.get("gid");
                if (gid != null) {
                    // Called only for its effect: group data needs a layouter over the graph, and
                    // one is created here when none exists.
                    hierarchy();
                    // Members are collected per gid value in edgeLabelMap, with a new list created
                    // for the first member.
                    EdgeLabelData members = (EdgeLabelData) edgeLabelMap.get(gid);
                    if (members == null) {
                        members = new EdgeLabelData();
                        edgeLabelMap.put(gid, members);
                    }
                    members.add(node);
                }
            }
        }
    }

    /** A GML key. */
    static final class Key {
        final String name;

        Key(String name) {
            this.name = name;
        }
    }

    /**
     * Splits GML text into keys, numbers (Integer or Double), strings, "[" and "]"; "#" starts a
     * comment line.
     */
    static final class Tokenizer {
        /**
         * OPEN, CLOSE and END are identity sentinels, compared with == in parse.
         */
        static final Object OPEN = new Object();

        static final Object CLOSE = new Object();

        static final Object END = new Object();

        private final String text;

        private int pos;

        /**
         * Line of the current position, starting at 1 and counted through newlines both between
         * tokens and inside strings.
         */
        private int line = 1;

        Tokenizer(String text) {
            this.text = text;
        }

        /**
         * Returns rather than throws, so callers write throw tokens.error(...) and the throw is
         * visible at each call.
         */
        FormatException error(String message) {
            return new FormatException("GML line " + line + ": " + message);
        }

        Object next() throws FormatException {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '\n') {
                    line++;
                    pos++;
                } else if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '#') {
                    // The newline after a comment is left for the loop to count.
                    while (pos < text.length() && text.charAt(pos) != '\n')
                        pos++;
                } else {
                    break;
                }
            }
            // END is returned once only whitespace and comments remain.
            if (pos >= text.length())
                return END;
            char c = text.charAt(pos);
            if (c == '[') {
                pos++;
                return OPEN;
            }
            if (c == ']') {
                pos++;
                return CLOSE;
            }
            if (c == '"') {
                // A string ends at the next double quote, so an inner quote must be written as
                // &quot;, which is decoded below together with &amp;.
                int end = text.indexOf('"', pos + 1);
                if (end < 0)
                    throw error("unterminated string");
                String value = text.substring(pos + 1, end);
                for (int i = 0; i < value.length(); i++) {
                    if (value.charAt(i) == '\n')
                        line++;
                }
                pos = end + 1;
                return value.replace("&quot;", "\"").replace("&amp;", "&");
            }
            int start = pos;
            // Keys start with a letter or an underscore, so numbers and signs are never read as
            // keys.
            if (Character.isLetter(c) || c == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
                    pos++;
                return new Key(text.substring(start, pos));
            }
            // Example: 12 gives Integer 12 and +7 gives Integer 7, while -3.5 and 1e3 give
            // Doubles; 3000000000 overflows Integer and, like a stray { that yields an empty run,
            // ends as a bad token error.
            while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0)
                pos++;
            String number = text.substring(start, pos);
            try {
                if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
                    return Integer.valueOf(number.startsWith("+") ? number.substring(1) : number);
                return Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error("bad token " + (number.length() > 0 ? number : String.valueOf(c)));
            }
        }
    }
}
