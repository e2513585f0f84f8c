/*
 * Draws LINES and SEGMENTS commands on a 512-pixel canvas whose user coordinates are its pixels,
 * then compares rows or columns of the image as strings, with '.' for white and '#' for any other
 * colour, to check dash runs, line width and where lines end.
 */
package com.cyvitix.gdevice;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Dash types and widths of LINES and SEGMENTS, drawn through SCustomLineAWT. */
public class LineTest {

    /** A 512 x 512 page whose user coordinates are its pixels, y downwards. */
    static BufferedImage draw(String commands) {
        SCanvasAWT canvas = (SCanvasAWT) DrawTest.read("<MULTICANVAS><DEFINE ID=\"P\" USR=\"0,512,512,0\"/><CANVAS>"
            + commands + "</CANVAS></MULTICANVAS>").elementAt(0);
        canvas.setSize(512, 512);
        return DrawTest.draw(canvas, false);
    }

    static String row(BufferedImage image, int y, int x0, int x1) {
        StringBuilder s = new StringBuilder();
        for (int x = x0; x <= x1; x++) {
            // Any non-white pixel counts as ink, whatever its colour.
            s.append(image.getRGB(x, y) == DrawTest.WHITE ? '.' : '#');
        }
        return s.toString();
    }

    @Test
    public void dashTypeTwoDrawsRunsOfTwoAndFour() {
        BufferedImage image = draw("<SEGMENTS REF=\"P\" DASH=\"2\"><X1 D=\"10\"/><Y1 D=\"50\"/><X2 D=\"40\"/><Y2 D=\"50\"/></SEGMENTS>");
        // Pixels 8 and 9 are blank, so the segment starts at x = 10. From there it runs 2 on and 4
        // off, and the last dash is cut to one pixel at x = 40.
        assertEquals("..##....##....##....##....##....#..", row(image, 50, 8, 42));
        // The row above is blank, so the default width is a single row.
        assertEquals("...", row(image, 49, 20, 22));
    }

    @Test
    public void widthThreeCoversThreeRows() {
        BufferedImage image = draw("<LINES REF=\"P\" WIDTH=\"3\"><X D=\"10,100\"/><Y D=\"100,100\"/></LINES>");
        StringBuilder column = new StringBuilder();
        for (int y = 96; y <= 104; y++) {
            column.append(image.getRGB(50, y) == DrawTest.WHITE ? '.' : '#');
        }
        // Width 3 centred on y = 100 covers rows 99 to 101 only.
        assertEquals("...###...", column.toString());
        // The line starts exactly at x = 10 and ends exactly at x = 100, with no cap beyond either
        // end.
        assertEquals(".#", row(image, 100, 9, 10));
        assertEquals("#.", row(image, 100, 100, 101));
    }

    @Test
    public void dashedPolylineKeepsItsPatternAcrossAVertex() {
        BufferedImage image = draw("<LINES REF=\"P\" DASH=\"2\"><X D=\"10,13,40\"/><Y D=\"200,200,200\"/></LINES>");
        // The vertex at x = 13 falls inside the first gap (12 to 15), yet the 2 on, 4 off pattern
        // continues unbroken to x = 40.
        assertEquals("##....##....##....##....##....#", row(image, 200, 10, 40));
    }
}
