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
        Long key = Long.valueOf(((long) width << 8) | (type & 0xff));
        synchronized (CACHE) {
            LineStyle style = (LineStyle) CACHE.get(key);
            if (style == null) {
                style = new LineStyle(width, CAP_SQUARE, JOIN_MITER, 10f, dashes(width, type), 0f, type);
                CACHE.put(key, style);
            }
            return style;
        }
    }

    private static float[] dashes(int width, byte type) {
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
        out.writeInt(dash == null ? -1 : dash.length);
        for (int i = 0; dash != null && i < dash.length; i++)
            out.writeFloat(dash[i]);
    }

    public static LineStyle read(ObjectInput in) throws IOException {
        if (!in.readBoolean())
            return null;
        byte type = in.readByte();
        float width = in.readFloat();
        if (type != 127)
            return getLineStyle(Math.round(width), type);
        int cap = in.readInt();
        int join = in.readInt();
        float miterLimit = in.readFloat();
        float dashPhase = in.readFloat();
        int n = in.readInt();
        float[] dash = n < 0 ? null : new float[n];
        for (int i = 0; i < n; i++)
            dash[i] = in.readFloat();
        return createCustom(width, cap, join, miterLimit, dash, dashPhase);
    }
}
