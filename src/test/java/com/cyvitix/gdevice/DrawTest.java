/*
 * Reads pages from XML strings, draws them into images with both paint and print, and checks
 * pixels at places worked out from the default 512 by 384 canvas: a user value v on 0..100 lands
 * at x = 5.12 * v and y = 3.84 * (100 - v). One test writes a graph file and reads it back,
 * comparing pages pixel by pixel and counting the shared DEFINEs. Another checks the mapping from
 * user values to pixels directly, and one compares text drawn in two fonts.
 */
package com.cyvitix.gdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J3 and J13: the commands drawn on a page, and a graph file written and read back. */
public class DrawTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Opaque white as an ARGB int, the background each drawn page is expected to show.
     */
    static final int WHITE = 0xffffffff;

    /** One page in user coordinates 0..100, each command kind at its own place. */
    static final String PAGE = "<MULTICANVAS>" + TestHost.SCHEME
        + "<DEFINE ID=\"U\" PLOT=\"0,0,1,1\" USR=\"0,100,0,100\"/>"
        + "<CANVAS COLORSCHEME=\"CS1\" TITLE=\"All\" TAG=\"all\">"
        + "<LINES REF=\"U\" COLOR=\"2\"><X D=\"0,20\"/><Y D=\"90,90\"/></LINES>"
        + "<SEGMENTS REF=\"U\" COLOR=\"3\"><X1 D=\"0\"/><Y1 D=\"80\"/><X2 D=\"20\"/><Y2 D=\"80\"/></SEGMENTS>"
        + "<POINTS REF=\"U\" COLOR=\"4\" CHAR=\"15\" SYMBOLSIZE=\"1\"><X D=\"30\"/><Y D=\"90\"/></POINTS>"
        + "<POINTS REF=\"U\" COLOR=\"2\" CHAR=\"0\" SYMBOLSIZE=\"1\"><X D=\"30\"/><Y D=\"70\"/></POINTS>"
        + "<POINTS REF=\"U\" COLOR=\"2\" CHAR=\"46\"><X D=\"40\"/><Y D=\"90\"/></POINTS>"
        + "<POINTS REF=\"U\" COLOR=\"3\" CHAR=\"87\" FONTSIZE=\"1\"><X D=\"50\"/><Y D=\"90\"/></POINTS>"
        + "<POLYGON REF=\"U\" COLOR=\"3\"><X D=\"60,80,80,60\"/><Y D=\"95,95,80,80\"/></POLYGON>"
        + "<POLYGON REF=\"U\" COLOR=\"17\"><X D=\"85,95,95,85\"/><Y D=\"95,95,80,80\"/></POLYGON>"
        + "<TEXT REF=\"U\" COLOR=\"2\" X=\"2\" Y=\"60\" TEXT=\"MMM\" JUST=\"0\" FONTSIZE=\"1\" FONTNUMBER=\"1\" ROT=\"0\"/>"
        + "<TEXT REF=\"U\" COLOR=\"2\" X=\"2\" Y=\"50\" TEXT=\"MMM\" JUST=\"0\" FONTSIZE=\"2\" FONTNUMBER=\"1\" ROT=\"0\"/>"
        + "<TEXT REF=\"U\" COLOR=\"4\" X=\"50\" Y=\"55\" TEXT=\"MMMM\" JUST=\"1\" FONTSIZE=\"1\" FONTNUMBER=\"1\" ROT=\"0\"/>"
        + "<TEXT REF=\"U\" COLOR=\"3\" X=\"60\" Y=\"55\" TEXT=\"MMMM\" JUST=\"0.5\" FONTSIZE=\"1\" FONTNUMBER=\"1\" ROT=\"90\"/>"
        + "<TEXT REF=\"U\" COLOR=\"4\" X=\"75\" Y=\"55\" TEXT=\"MMMM\" JUST=\"0\" FONTSIZE=\"1\" FONTNUMBER=\"1\" ROT=\"45\"/>"
        + "<IMAGE REF=\"U\" ZMIN=\"0\" ZMAX=\"256\" ZMISS=\"-1\"><X D=\"0,10,20\"/><Y D=\"0,10\"/><Z D=\"0,1.5\"/></IMAGE>"
        + "<IMAGE REF=\"U\" ZMIN=\"0\" ZMAX=\"256\" ZMISS=\"-1\"><X D=\"30,40,60\"/><Y D=\"0,10\"/><Z D=\"1.5,-1\"/></IMAGE>"
        + "<LINES COLOR=\"2\" PLOT=\"0,0,1,1\" USR=\"0,100,0,100\" CLIP=\"0.7,0.7,0.1,0.1\"><X D=\"60,100\"/><Y D=\"25,25\"/></LINES>"
        + "<IDENTIFY REF=\"U\"><X1 D=\"80\"/><Y1 D=\"30\"/><X2 D=\"100\"/><Y2 D=\"40\"/><LABELS D=\"l\"/><ACTIONS D=\"\"/></IDENTIFY>"
        + "</CANVAS><CANVAS COLORSCHEME=\"CS1\"><LINES COLOR=\"3\" PLOT=\"0.5,0.5,0.5,0.5\" USR=\"0,1,0,1\"><X D=\"0,1\"/><Y D=\"0,1\"/></LINES>"
        + "<TEXT REF=\"U\" X=\"50\" Y=\"50\" TEXT=\"a &amp; &quot;b&quot; \u00e9&#945;\" JUST=\"0.5\" FONTSIZE=\"1\" FONTNUMBER=\"1\" ROT=\"0\"/>"
        + "</CANVAS></MULTICANVAS>";

    static Vector read(String xml) {
        return XML.readCanvasVectorFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
    }

    static BufferedImage draw(SCanvasAWT canvas, boolean print) {
        // ARGB, so getRGB gives alpha too and compares directly with the palette colours' getRGB.
        BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        if (print) {
            canvas.print(g);
        } else {
            canvas.paint(g);
        }
        return image;
    }

    /** Bounds of the pixels of the given colour inside the area, or null if there are none. */
    static Rectangle ink(BufferedImage image, int rgb, Rectangle area) {
        Rectangle found = null;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                if (image.getRGB(x, y) == rgb) {
                    // Grows the bounds one pixel at a time; null stays only when no pixel matches.
                    found = (found == null) ? new Rectangle(x, y, 1, 1) : found.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return found;
    }

    @Test
    public void drawsEveryCommandKindOnScreenAndInPrint() {
        SCanvasAWT canvas = (SCanvasAWT) read(PAGE).elementAt(0);
        // LINES, SEGMENTS, four POINTS, two POLYGON, five TEXT, two IMAGE, the clipped LINES and
        // IDENTIFY make 17.
        assertEquals(17, canvas.m_displayList.size());
        // Palette entries 2, 3 and 4 of scheme CS1; the names are only labels for the test.
        int red = canvas.getPaletteColor(2).getRGB();
        int blue = canvas.getPaletteColor(3).getRGB();
        int green = canvas.getPaletteColor(4).getRGB();
        // Screen and print drawing must agree at every checked pixel.
        for (boolean print : new boolean[]{false, true}) {
            BufferedImage image = draw(canvas, print);
            // LINES, SEGMENTS: x = 5.12 * x, y = 3.84 * (100 - y)
            assertEquals(red, image.getRGB(50, 38));
            assertEquals(blue, image.getRGB(50, 76));
            // a filled square symbol, an outlined one, a '.' and a character:
            assertEquals(green, image.getRGB(153, 38));
            // The outlined symbol at y 70 is centred on row 115, left white inside, with its red
            // edge 20 rows above.
            assertEquals(WHITE, image.getRGB(153, 115));
            assertEquals(red, image.getRGB(153, 95));
            assertEquals(red, image.getRGB(204, 38));
            // The character at x 50, y 90 is centred near pixel 256, 38, so a 20-pixel box round
            // it must hold some blue.
            assertNotNull(ink(image, blue, new Rectangle(246, 28, 20, 20)));
            // POLYGON in a palette colour, and colour 17 as image colour 1:
            assertEquals(blue, image.getRGB(358, 48));
            // The two squares span x 307 to 409 and 435 to 486, rows 19 to 76.
            assertEquals(canvas.getImageColor(1).getRGB(), image.getRGB(460, 48));
            // TEXT left justified from its anchor, twice the size, right justified, at 90 and at 45 degrees:
            Rectangle small = ink(image, red, new Rectangle(0, 140, 120, 26));
            Rectangle large = ink(image, red, new Rectangle(0, 168, 160, 50));
            assertTrue(small.x >= 10 && small.x <= 13 && small.width > small.height);
            assertTrue(large.height > 1.5 * small.height && large.width > 1.5 * small.width);
            Rectangle right = ink(image, green, new Rectangle(150, 160, 120, 20));
            // JUST 1 at x 50 ends the text at pixel 256, within a few pixels.
            assertTrue(right.x + right.width >= 252 && right.x + right.width <= 257);
            Rectangle up = ink(image, blue, new Rectangle(290, 100, 40, 140));
            // Rotated 90 degrees it runs upright; JUST 0.5 centres it on the anchor row 172.
            assertTrue(up.height > 2 * up.width && Math.abs(up.y + up.height / 2 - 172) <= 3);
            Rectangle slant = ink(image, green, new Rectangle(370, 100, 142, 90));
            // At 45 degrees it climbs from the anchor, so its lowest ink stays above row 180.
            assertTrue(slant.width > 30 && slant.height > 30 && slant.y + slant.height <= 180);
            // IMAGE on its even grid, and by cells leaving the missing value out:
            assertEquals(canvas.getImageColor(1).getRGB(), image.getRGB(25, 365));
            assertEquals(canvas.getImageColor(2).getRGB(), image.getRGB(76, 365));
            // The second IMAGE has uneven X steps: x 178 is in the cell from 30 to 40, while x 250
            // is in the cell whose Z equals ZMISS and stays white.
            assertEquals(canvas.getImageColor(2).getRGB(), image.getRGB(178, 365));
            assertEquals(WHITE, image.getRGB(250, 365));
            // clipped to CLIP, and IDENTIFY draws nothing:
            assertEquals(red, image.getRGB(380, 288));
            assertEquals(WHITE, image.getRGB(340, 288));
            assertEquals(WHITE, image.getRGB(430, 288));
            // The IDENTIFY rectangle, pixels about 410 to 512 by 230 to 269, must hold no black.
            assertNull(ink(image, 0xff000000, new Rectangle(415, 231, 97, 37)));
        }
    }

    @Test
    public void greekFontShiftsLettersToGreek() {
        SCanvasAWT canvas = new SCanvasAWT();
        // ABD drawn with 13 as the last argument must match, pixel for pixel, Alpha, Beta and
        // Delta drawn with 1.
        canvas.add(new SGraphTextAWT("ABD", 0.5f, 0.5f, 0, 0.5f, 1, 13));
        SCanvasAWT expected = new SCanvasAWT();
        expected.add(new SGraphTextAWT("\u0391\u0392\u0394", 0.5f, 0.5f, 0, 0.5f, 1, 1));
        assertArrayEquals(pixels(draw(expected, false)), pixels(draw(canvas, false)));
    }

    static int[] pixels(BufferedImage image) {
        // Every pixel in row order, so two images compare with one array check.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void writtenFileReadsBackToTheSamePages() throws Exception {
        Vector pages = read(PAGE);
        String path = new File(m_folder.getRoot(), "out.spj").getPath();
        // Writes a gzip compressed file and reads it back through the same readers the applet
        // uses.
        XML.writeCanvasVector(path, pages);
        Vector back = XML.readCanvasVector(path);

        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            SCanvasAWT a = (SCanvasAWT) pages.elementAt(i);
            SCanvasAWT b = (SCanvasAWT) back.elementAt(i);
            assertEquals(a.getTitle(), b.getTitle());
            assertEquals(a.getTag(), b.getTag());
            assertArrayEquals(a.getColorScheme().getInts(), b.getColorScheme().getInts());
            assertEquals(a.m_displayList.size(), b.m_displayList.size());
            for (int j = 0; j < a.m_displayList.size(); j++) {
                assertEquals(a.m_displayList.elementAt(j).getClass(), b.m_displayList.elementAt(j).getClass());
            }
            // Same pixels shows each command came back with its values, not only its class.
            assertArrayEquals(pixels(draw(a, false)), pixels(draw(b, false)));
        }
        // The entities and the numeric character reference decode when read and survive the write
        // and the second read.
        assertEquals("a & \"b\" \u00e9\u03b1", ((SGraphTextAWT) ((SCanvasAWT) back.elementAt(1)).m_displayList.elementAt(1)).m_txt);
        // one DEFINE for each distinct PLOT, USR and CLIP, shared by REF:
        String text = new String(new GZIPInputStream(new FileInputStream(path)).readAllBytes(), StandardCharsets.ISO_8859_1);
        // Three distinct sets: PLOT 0,0,1,1 with USR 0..100, the same with the CLIP, and the
        // second page's PLOT 0.5 with USR 0..1.
        assertEquals(3, text.split("<DEFINE ").length - 1);
        // Every page-one command but the clipped LINES refers to the first DEFINE, 16 of them,
        // plus the second page's TEXT, so a DEFINE is shared across canvases.
        assertEquals(17, text.split("REF=\"R0\"").length - 1);
    }

    @Test
    public void userValuesMapToPixelsThroughThePlotRegion() {
        SCanvasAWT canvas = (SCanvasAWT) read("<MULTICANVAS><CANVAS><LINES PLOT=\"0.1,0.1,0.8,0.8\" USR=\"0,10,0,10\">"
            + "<X D=\"0\"/><Y D=\"0\"/></LINES></CANVAS></MULTICANVAS>").elementAt(0);
        SGraphCommand cmd = (SGraphCommand) canvas.m_displayList.elementAt(0);
        assertEquals(256, cmd.valToWindowX(canvas, 5));
        assertEquals(192, cmd.valToWindowY(canvas, 5));
        // 0.1 of 512 is 51.2 and 0.9 of 384 is 345.6; the expected 51 and 345 show the fraction is
        // dropped, not rounded up.
        assertEquals(51, cmd.valToWindowX(canvas, 0));
        assertEquals(345, cmd.valToWindowY(canvas, 0));
        assertEquals(5, cmd.windowToValX(canvas, 256), 1e-5);
        assertEquals(5, cmd.windowToValY(canvas, 192), 1e-5);
        // No COLOR in the element leaves the default of 1.
        assertEquals(1, cmd.getColorInt());
        // an unknown command tag is skipped:
        canvas = (SCanvasAWT) read("<MULTICANVAS><CANVAS><CIRCLE/><TEXT TEXT=\"t\"/></CANVAS></MULTICANVAS>").elementAt(0);
        // CIRCLE is not a command tag and is dropped, leaving only the TEXT.
        assertEquals(1, canvas.m_displayList.size());
    }
}
