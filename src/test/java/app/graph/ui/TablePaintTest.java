/*
 * Paints one table node with CanvasRenderer into an image and samples single pixels to check that
 * the row and column borders and the header fill land where the layout puts them.
 */
package app.graph.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.draw.CanvasRenderer;
import app.draw.Graph;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** A table node paints the borders of its columns and rows. */
class TablePaintTest {
    @Test
    void theBordersOfColumnsAndRowsArePainted() {
        GroupNode table = new GroupNode();
        // The return values of these two calls are dropped; only what they do to the table info is
        // wanted.
        table.getTableInfo().getColumnTemplate();
        table.getTableInfo().getRowTemplate();
        // With the table at (10,10), the header covers y 10..30 and the rows 30..70 and 70..110,
        // and the column border falls at x 10 + 120 = 130, so the probes below sit on those lines.
        table.setLocation(10, 10);
        Graph graph = new Graph();
        graph.createNode(table);
        // columns 120 and 120 wide, header 20, rows 40 and 40 high: 240 x 100
        BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new CanvasRenderer().paint(g, graph);
        g.dispose();
        int black = Color.black.getRGB();
        assertEquals(black, image.getRGB(60, 30), "the top of the first row");
        assertEquals(black, image.getRGB(60, 70), "between the rows");
        assertEquals(black, image.getRGB(130, 50), "between the columns");
        assertEquals(table.getFillColor().getRGB(), image.getRGB(60, 20), "the header");
    }
}
