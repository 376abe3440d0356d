/*
 * Shared BasicStroke subclass tagged with a line type byte, cached per width and type. It reads
 * and writes itself in a compact binary form and in a LineStyle XML element. The fixed types 0 to
 * 3 are rebuilt from the type and a rounded width, while custom styles (127) carry their full
 * stroke settings.
 */
package app.draw;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Line stroke with a type: 0 line, 1 dashed, 2 dotted, 3 dashed-dotted, 127 custom.
 */
public class LineStyle extends BasicStroke {
    private static final Map CACHE = new HashMap();

    /**
     * Solid line of width 1, taken from the cache like any other fixed style.
     */
    public static final LineStyle DEFAULT = getLineStyle(1, (byte) 0);

    /** Stroke of fast outlines. */
    public static final Stroke OUTLINE_STROKE = new BasicStroke(1f);

    private final byte type;

    protected LineStyle(float width, int cap, int join, float miterLimit, float[] dash, float dashPhase, byte type) {
        super(width, cap, join, miterLimit, dash, dashPhase);
        this.type = type;
    }

    /**
     * The shared instance of this width and type.
     */
    public static LineStyle getLineStyle(int width, byte type) {
        // Packs the width above the type's low eight bits, e.g. width 2 and type 1 give key 0x201,
        // so each pair maps to one key.
        Long key = Long.valueOf(((long) width << 8) | (type & 0xff));
        synchronized (CACHE) {
            LineStyle style = (LineStyle) CACHE.get(key);
            if (style == null) {
                // Square caps and miter joins are fixed for cached styles; only createCustom can
                // choose others.
                style = new LineStyle(width, CAP_SQUARE, JOIN_MITER, 10f, dashes(width, type), 0f, type);
                CACHE.put(key, style);
            }
            return style;
        }
    }

    private static float[] dashes(int width, byte type) {
        // Dash lengths scale with the width, which counts as at least 1, e.g. dashed at width 2
        // gives {12, 6} and at width 0 gives {6, 3}.
        float w = Math.max(1, width);
        switch (type) {
            case 1:
                return new float[] {6 * w, 3 * w};
            case 2:
                return new float[] {w, 2 * w};
            case 3:
                return new float[] {6 * w, 2 * w, w, 2 * w};
            default:
                return null;
        }
    }

    public static LineStyle createCustom(float width, int cap, int join, float miterLimit, float[] dash, float dashPhase) {
        // Custom styles are never cached, so equal settings give distinct instances.
        return new LineStyle(width, cap, join, miterLimit, dash, dashPhase, (byte) 127);
    }

    public byte getLineType() {
        return type;
    }

    /**
     * A null flag, then the type and the width; custom styles add cap, join, miter limit, dash
     * phase and dashes.
     */
    public static void write(ObjectOutput out, LineStyle style) throws IOException {
        // A leading flag lets a null style round-trip; read returns null when the flag is false.
        out.writeBoolean(style != null);
        if (style == null)
            return;
        out.writeByte(style.type);
        out.writeFloat(style.getLineWidth());
        if (style.type != 127)
            return;
        out.writeInt(style.getEndCap());
        out.writeInt(style.getLineJoin());
        out.writeFloat(style.getMiterLimit());
        out.writeFloat(style.getDashPhase());
        float[] dash = style.getDashArray();
        // -1 marks a null dash array, so read can tell a solid custom style from an empty dash
        // array.
        out.writeInt(dash == null ? -1 : dash.length);
        for (int i = 0; dash != null && i < dash.length; i++)
            out.writeFloat(dash[i]);
    }

    public static LineStyle read(ObjectInput in) throws IOException {
        if (!in.readBoolean())
            return null;
        byte type = in.readByte();
        float width = in.readFloat();
        // Fixed types are taken from the cache, with the stored float width rounded to an int.
        if (type != 127)
            return getLineStyle(Math.round(width), type);
        int cap = in.readInt();
        int join = in.readInt();
        float miterLimit = in.readFloat();
        float dashPhase = in.readFloat();
        int n = in.readInt();
        // A negative count restores a null array and skips the loop.
        float[] dash = n < 0 ? null : new float[n];
        for (int i = 0; i < n; i++)
            dash[i] = in.readFloat();
        return createCustom(width, cap, join, miterLimit, dash, dashPhase);
    }

    /**
     * Line styles as a LineStyle element: type name and width; a custom style adds cap, join,
     * miter limit, dash phase and dashes.
     */
    public static class Handler implements app.graphml.serialize.ReadListener, app.graphml.deserial.DeserializationListener {
        static final String NS = "http://www.yworks.com/xml/graphml";

        static final String[] NAMES = {"line", "dashed", "dotted", "dashed_dotted"};

        public void onRead(app.graphml.serialize.ReadEvent event) {
            if (!(event.getItem() instanceof LineStyle))
                return;
            LineStyle style = (LineStyle) event.getItem();
            app.graphml.serialize.XmlWriter writer = event.getWriter();
            writer.writeStartElement("y", "LineStyle", NS);
            // Types 0 to 3 index the names; any other type, including 127, is written as custom.
            writer.writeAttribute("type", style.type >= 0 && style.type < NAMES.length ? NAMES[style.type] : "custom");
            writer.writeAttribute("width", style.getLineWidth());
            if (style.type == 127) {
                writer.writeAttribute("cap", style.getEndCap());
                writer.writeAttribute("join", style.getLineJoin());
                writer.writeAttribute("miter", style.getMiterLimit());
                writer.writeAttribute("phase", style.getDashPhase());
                float[] dash = style.getDashArray();
                StringBuilder text = new StringBuilder();
                for (int i = 0; dash != null && i < dash.length; i++)
                    text.append(i > 0 ? " " : "").append(dash[i]);
                // With no dash array the dash attribute is left out, and reading then yields a
                // null array.
                if (dash != null)
                    writer.writeAttribute("dash", text.toString());
            }
            writer.writeEndElement();
            event.setHandled(true);
        }

        public void handle(app.graphml.deserial.DeserializationEvent event) throws app.graphml.deserial.DeserializationException {
            org.w3c.dom.Node node = event.getNode();
            // Ignores anything but an element named LineStyle in the handler's namespace.
            if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !"LineStyle".equals(node.getLocalName()) || !NS.equals(node.getNamespaceURI()))
                return;
            org.w3c.dom.Element e = (org.w3c.dom.Element) node;
            try {
                float width = Float.parseFloat(e.getAttribute("width"));
                String type = e.getAttribute("type");
                for (byte i = 0; i < NAMES.length; i++) {
                    if (NAMES[i].equals(type)) {
                        event.setValue(getLineStyle(Math.round(width), i));
                        return;
                    }
                }
                // A type that is neither a known name nor custom cannot be rebuilt, so it is
                // reported as an error.
                if (!"custom".equals(type))
                    throw new app.graphml.deserial.DeserializationException("Unknown line type " + type);
                float[] dash = null;
                if (e.hasAttribute("dash")) {
                    String[] parts = e.getAttribute("dash").trim().split("\\s+");
                    dash = new float[parts.length];
                    for (int i = 0; i < parts.length; i++)
                        dash[i] = Float.parseFloat(parts[i]);
                }
                event.setValue(createCustom(width, Integer.parseInt(e.getAttribute("cap")), Integer.parseInt(e.getAttribute("join")),
                    Float.parseFloat(e.getAttribute("miter")), dash, Float.parseFloat(e.getAttribute("phase"))));
            } catch (NumberFormatException ex) {
                // A missing numeric attribute reads as an empty string, so it also lands here as a
                // number format failure.
                throw new app.graphml.deserial.DeserializationException("Bad line style: " + ex.getMessage(), ex);
            }
        }
    }
}
