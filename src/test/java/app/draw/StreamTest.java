/*
 * Writes a drawing through an ObjectOutputStream into a byte array and reads it back into a fresh
 * instance of the same class, comparing the lists that state builds from both. The same byte-array
 * plumbing checks a port's own state round trip and that readData rejects version bytes it does
 * not know with FormatException. bytes builds such hand-made streams byte by byte.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.io.FormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * An edge drawing or a port written to a binary stream and read back.
 */
class StreamTest {
    static byte[] write(Connector d) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Closing flushes the object stream's buffered block data, so the returned array holds
        // everything writeData wrote.
        d.writeData(out);
        out.close();
        return bytes.toByteArray();
    }

    static ObjectInputStream in(byte[] bytes) throws IOException {
        // The ObjectInputStream constructor reads the stream header at once, so the bytes must
        // come from an ObjectOutputStream, as write and bytes both produce.
        return new ObjectInputStream(new ByteArrayInputStream(bytes));
    }

    /** What the stream keeps of a drawing. */
    static List state(Connector d) {
        // Entry order matters because the lists are compared with equals; the class entries catch
        // a drawing or port read back as a different type.
        List s = new ArrayList();
        s.add(d.getClass());
        s.add(d.getSourcePort().getClass());
        s.add(d.getStart());
        s.add(d.getEnd());
        for (int i = 0; i < d.pointCount(); i++)
            s.add(d.getLink(i).getPosition());
        s.add(d.getSourceArrow());
        s.add(d.getTargetArrow());
        s.add(d.getLineStyle());
        s.add(Integer.valueOf(d.getLineStyle().getLineType()));
        s.add(d.getLinePaint());
        // Fields of a subclass are added only for drawings of that type, so the lists of different
        // kinds differ in length.
        if (d instanceof CurvedConnector2)
            s.add(Boolean.valueOf(((CurvedConnector2) d).isCurved()));
        if (d instanceof CurvedConnector)
            s.add(Float.valueOf(((CurvedConnector) d).getRatio()));
        return s;
    }

    @Test
    void drawingsReadBackEqual() throws Exception {
        CurvedConnector2 smooth = new CurvedConnector2();
        smooth.setCurved(true);
        CurvedConnector arc = new CurvedConnector();
        arc.setRatio(-0.5f);
        Connector[] drawings = {smooth, new SplineConnector(), new PolyLine(), arc};
        for (Connector d : drawings) {
            d.setSourcePoint(new IconAnchor());
            d.getSourcePort().setLocation(3, -4);
            d.setTargetPoint(new Anchor(-5, 6));
            // The arc drawing gets no bends, so its round trip covers the case of zero points.
            if (d != arc) {
                d.addPoint(10, 20);
                d.addPoint(30, 40.5);
            }
            d.setSourceArrow(ArrowType.WHITE_DIAMOND);
            d.setTargetArrow(ArrowType.DELTA);
            d.setLineStyle(LineStyle.getLineStyle(2, (byte) 1));
            d.setFillColor(java.awt.Color.red);

            // A new instance is made through the public no-argument constructor, which every
            // drawing class tested here must have.
            Connector back = d.getClass().getConstructor().newInstance();
            back.readData(in(write(d)));
            assertEquals(state(d), state(back), d.getClass().getSimpleName());
            // The source port read back must belong to the new drawing, not to the one that was
            // written.
            assertSame(back, back.getSourcePort().getOwner());
        }
        Connector custom = new CustomConfiguration();
        custom.setLineStyle(LineStyle.createCustom(1.5f, 0, 0, 2f, new float[] {2, 3}, 1f));
        Connector back = new CustomConfiguration();
        back.readData(in(write(custom)));
        assertEquals(custom.getLineStyle(), back.getLineStyle());
        // The custom style, built from width, dash array and other values, reads back with line
        // type 127.
        assertEquals(127, back.getLineStyle().getLineType());
    }

    @Test
    void portReadsBackAndUnknownVersionsAreRejected() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // writeState and readState move a port's position alone, without a surrounding drawing.
        new Anchor(7, -8).writeState(out);
        out.close();
        Anchor port = new Anchor();
        port.readState(in(bytes.toByteArray()));
        assertEquals(7, port.getX(), 1e-6);
        assertEquals(-8, port.getY(), 1e-6);

        // A stream holding only the byte 9 is a drawing version SplineConnector does not accept.
        assertThrows(FormatException.class, () -> new SplineConnector().readData(in(bytes(9))));
        // a known version of the drawing, an unknown one of the base part
        assertThrows(FormatException.class, () -> new CurvedConnector2().readData(in(bytes(1, 5))));
        // Same check for PolyLine: the drawing version 0 is accepted, the base version 5 is not.
        assertThrows(FormatException.class, () -> new PolyLine().readData(in(bytes(0, 5))));
    }

    /**
     * Each value is written as one byte inside an object stream, so in() can open it and readData
     * sees exactly these bytes.
     */
    static byte[] bytes(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // writeByte keeps only the low 8 bits of each int.
        for (int v : values)
            out.writeByte(v);
        out.close();
        return bytes.toByteArray();
    }
}
