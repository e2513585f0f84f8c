/*
 * Holds one graph page as an ordered display list of SGraphCommand objects drawn at a logical size
 * that defaults to 512 by 384. Painting and printing fill the background from the color scheme and
 * then replay the commands in insertion order, so later commands draw over earlier ones. Commands
 * call back for colors, dash patterns, fonts and coordinate conversions, and graphSizeChanged
 * tells them when the size or scheme changes. getHit searches the list from the newest command,
 * and getValueFromPoint converts a pixel through the smallest plot region under it.
 */
package com.cyvitix.gdevice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SCanvasAWT implements Serializable, SCanvas {

    // size of window in S-Plus device pixels; used as width/height default and to determine best-fit screen size:
    public static final int SPLUS_DISPLAY_WIDTH = 512;
    public static final int SPLUS_DISPLAY_HEIGHT = 384;
    private Rectangle m_graphRect = new Rectangle(0, 0, SPLUS_DISPLAY_WIDTH, SPLUS_DISPLAY_HEIGHT);
    Vector m_displayList = new Vector();
    String m_title = "#";
    String m_tag = "";

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getTag() {
        return m_tag;
    }

    public void setTag(String tag) {
        m_tag = tag;
    }

    public boolean isEmpty() {
        return m_displayList.isEmpty();
    }

    // translate fraction of width to absolute device x:
    int fracToGraphX(float x) {
        return (int) (getWidth() * x);
    }

    // translate fraction of height to absolute device y:
    int fracToGraphY(float y) {
        return (int) (getHeight() * y);
    }

    // translate absolute device x to fraction of width:
    float graphToFracX(int x) {
        return ((float) x) / getWidth();
    }

    // translate absolute device y to fraction of height:
    float graphToFracY(int y) {
        return ((float) y) / getHeight();
    }

    /**
     * Zero in either dimension means the 512 by 384 default; commands are notified only when the
     * size really changes.
     */
    public void setSize(int graphWidth, int graphHeight) {
        // if 0, set to default:
        if (graphWidth == 0) {
            graphWidth = SPLUS_DISPLAY_WIDTH;
        }
        if (graphHeight == 0) {
            graphHeight = SPLUS_DISPLAY_HEIGHT;
        }
        boolean ischange = m_graphRect.width != graphWidth || m_graphRect.height != graphHeight;
        if (ischange) {
            m_graphRect.width = graphWidth;
            m_graphRect.height = graphHeight;
            graphSizeChanged();
        }
    }

    /**
     * Also called by setColorScheme, so commands get one notification for both kinds of change.
     */
    public void graphSizeChanged() {
        int count = m_displayList.size();
        for (int i = 0; i < count; i++) {
            ((SGraphCommand) m_displayList.elementAt(i)).graphSizeChanged();
        }
    }

    public int getWidth() {
        return m_graphRect.width;
    }

    public int getHeight() {
        return m_graphRect.height;
    }

    /**
     * Appending and dropping the region cache happen together under the canvas lock, so
     * getSmallestPlotRegionCommand never uses a cache built from an older list.
     */
    public void add(SGraphCommand displayListElement) {
        synchronized (this) {
            m_displayList.addElement(displayListElement);
            m_uniqueRegionCommands = null;
        }
    }

    public synchronized void clear() {
        m_displayList.removeAllElements();
        m_uniqueRegionCommands = null;
    }

    /**
     * Synchronized with add and clear so the list cannot change while it is replayed.
     */
    public synchronized void paint(Graphics g) {
        g.setColor(getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        int count = m_displayList.size();
        for (int i = 0; i < count; i++) {
            ((SGraphCommand) m_displayList.elementAt(i)).display(this, g);
        }
        flushGraphics(g);
    }

    /**
     * Same as paint but calls each command's print method instead of display.
     */
    public synchronized void print(Graphics g) {
        g.setColor(getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        int count = m_displayList.size();
        for (int i = 0; i < count; i++) {
            ((SGraphCommand) m_displayList.elementAt(i)).print(this, g);
        }
        flushGraphics(g);
    }

    /**
     * Any exception from the command is swallowed so one bad command does not stop the caller.
     */
    void display(SGraphCommand item, Graphics g) {
        try {
            item.display(this, g);
        } catch (Exception ex) {
        }
    }
    // a place to cache the default color scheme rather than too many instances of new ColorScheme():
    private static ColorScheme m_defaultColorScheme = new ColorScheme();
    /**
     * Every canvas starts with the shared default scheme, and null is mapped back to it on get and
     * set.
     */
    private ColorScheme m_colorScheme = m_defaultColorScheme;

    public ColorScheme getColorScheme() {
        if (m_colorScheme == null) {
            System.out.println("Canvas colorscheme=null: resetting to default colorscheme");
            m_colorScheme = m_defaultColorScheme;
        }
        return m_colorScheme;
    }

    public void setColorScheme(ColorScheme colorScheme) {
        m_colorScheme = (colorScheme == null) ? m_defaultColorScheme : colorScheme;
        graphSizeChanged();
    }

    public Color getBackgroundColor() {
        return getColorScheme().getBackgroundColor();
    }

    public Color getPaletteColor(int i) {
        return getColorScheme().getPaletteColor(i);
    }

    public Color getImageColor(int i) {
        return getColorScheme().getImageColor(i);
    }
    // dash patterns for the line types:
    static int[][] m_dashesArrays = {
        null, {2, 4}, {4, 3, 2, 3}, {8, 3}, {2, 2, 4, 2, 2, 2, 2, 2}, {2, 2, 8, 2}, {2, 2, 2, 2, 2, 5}, {4, 4}};

    /**
     * Line types are 1-based and wrap over eight patterns: type 1, anything below 1, and types 9,
     * 17 and so on give null, since (9 - 1) % 8 = 0; type 2 gives {2, 4}.
     */
    int[] getLineDashes(int lineType) {
        if (lineType < 1) {
            return null;
        }
        lineType = (lineType - 1) % m_dashesArrays.length;
        return m_dashesArrays[lineType];
    }
    // cache of fonts; key is Integer of "size + 1000 * fontnum"
    static Hashtable m_fontHash = new Hashtable(5);
    // font size at the S-Plus display size:
    static final float m_defaultFontSize = 12.0f;
    // font names and styles by font number:
    static String[] m_fontNames = {
        "SansSerif", "SansSerif", "SansSerif", "Serif", "Serif", "Serif"
    };
    static int[] m_fontStyles = {
        Font.PLAIN, Font.ITALIC, Font.BOLD, Font.PLAIN, Font.ITALIC, Font.BOLD
    };
    static final int GREEK_FONT_NUMBER = 13;

    /**
     * The size is scaled by the smaller of the width and height ratios to 512 by 384 and kept
     * between 1 and 32; for example size 1 on a 1024 by 768 canvas gives 12 * 2 = 24. Font numbers
     * are 1-based and wrap over six entries, so 0, 1 and 7 all give index 0; the Greek font number
     * also uses index 0 and relies on getFontText for its characters.
     */
    synchronized Font getFont(float size, float font) {
        // adjust size to screen size: calculate average factor and multiply:
        int fontSize = Math.max(1, (int) (size * m_defaultFontSize * Math.min(((float) getWidth()) / SPLUS_DISPLAY_WIDTH, ((float) getHeight()) / SPLUS_DISPLAY_HEIGHT)));
        int fontNum = 0;
        if (font != GREEK_FONT_NUMBER) {
            fontNum = ((int) font);
            fontNum = (Math.max(0, fontNum - 1)) % m_fontNames.length;
        }
        if (fontSize > 32) {
            fontSize = 32;
        }
        // look up cached font first:
        Integer key = new Integer(fontSize + (1000 * fontNum));
        // Since the size never exceeds 32, size + 1000 * index is unique per pair; the table is
        // static and shared by all canvases.
        Font fontValue = (Font) m_fontHash.get(key);

        if (fontValue == null) {
            fontValue = new Font(m_fontNames[fontNum], m_fontStyles[fontNum], fontSize);
            m_fontHash.put(key, fontValue);
        }
        return fontValue;
    }

    String getFontText(String text, float font) {
        if (text == null || font != GREEK_FONT_NUMBER) {
            return text;
        }
        // for the Greek font, shift 'A'-based characters to Greek capital alpha onwards:
        char chars[] = new char[text.length()];

        // Every character is shifted by the same offset, spaces and digits included; null text or
        // any other font returns the text unchanged.
        for (int i = 0; i < text.length(); i++) {
            chars[i] = (char) (text.charAt(i) + 913 - 65);
        }
        return new String(chars);
    }

    static void flushGraphics(Graphics g) {
        if (g != null && g.getFontMetrics().stringWidth("abc") > 0) {
            return;
        }
    }
    /**
     * Holds the last command for each distinct plot rectangle and is built lazily; being
     * transient, it is null after deserialization and rebuilt on first use.
     */
    private transient Vector m_uniqueRegionCommands = null;

    public synchronized SGraphCommand getSmallestPlotRegionCommand(int x, int y) {
        // cache unique list:
        if (m_uniqueRegionCommands == null) {
            // for redundant commands on the same plot region, keep the last one entered:
            Vector commands = new Vector();
            // Vector.lastIndexOf compares with equals, so equal rectangles count as one region and
            // the later command takes the earlier one's slot.
            Vector regions = new Vector();
            int count = m_displayList.size();
            for (int j = 0; j < count; j++) {
                SGraphCommand cmd = (SGraphCommand) m_displayList.elementAt(j);
                SCanvasRectangle rect = cmd.getPlotRect();
                int pos = regions.lastIndexOf(rect);
                if (pos < 0) {
                    commands.addElement(cmd);
                    regions.addElement(rect);
                } else {
                    commands.setElementAt(cmd, pos);
                }
            }
            m_uniqueRegionCommands = commands;
        }
        // The pixel is turned into fractions of the canvas size before it is tested against each
        // plot rectangle.
        float xfrac = (float) x / getWidth();
        float yfrac = (float) y / getHeight();

        // find the smallest plot region containing the point:
        float minarea = Float.MAX_VALUE;
        // Only a strictly smaller area replaces the choice, so among equal areas the earliest in
        // the unique list wins; null means no region contains the point.
        SGraphCommand mintest = null;
        int count = m_uniqueRegionCommands.size();
        for (int j = 0; j < count; j++) {
            SGraphCommand cmd = (SGraphCommand) m_uniqueRegionCommands.elementAt(j);
            SCanvasRectangle rect = cmd.getPlotRect();
            if (rect.contains(xfrac, yfrac)) {
                float testarea = Math.abs(rect.getWidth() * rect.getHeight());
                if (testarea < minarea) {
                    minarea = testarea;
                    mintest = cmd;
                }
            }
        }
        return mintest;
    }

    public SCanvasPoint getValueFromPoint(Point point) {
        return (point == null) ? null : getValueFromPoint(point.x, point.y);
    }

    public SCanvasPoint getValueFromPoint(int x, int y) {
        return getValueFromPoint(getSmallestPlotRegionCommand(x, y), x, y);
    }

    public SCanvasPoint getValueFromPoint(SGraphCommand test, Point point) {
        return (point == null) ? null : getValueFromPoint(test, point.x, point.y);
    }

    public SCanvasPoint getValueFromPoint(SGraphCommand test, int x, int y) {
        if (test == null) {
            return null;
        }
        float xfrac = test.windowToValX(this, x);
        float yfrac = test.windowToValY(this, y);
        return new SCanvasPoint(xfrac, yfrac);
    }

    public SCanvasAWT createSCanvasAWT() {
        return this;
    }

    // draw a string at a pixel position:
    public void printString(Graphics gs, String s, int x, int y) {
        SGraphTextAWT.paintTextPixels(gs, s, x, y, 0.0f, 0.0f, false);
    }

    public SCanvasHit getHit(Point pos) {
        return (pos == null) ? null : getHit(pos.x, pos.y);
    }

    /**
     * Walks backwards so the most recently added command, drawn on top, gets the first chance to
     * claim the point.
     */
    public synchronized SCanvasHit getHit(int x, int y) {
        // search from the last drawn command back:
        for (int j = m_displayList.size() - 1; j >= 0; j--) {
            SCanvasHit hit = ((SGraphCommand) m_displayList.elementAt(j)).getHit(this, x, y);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    // write XML:
    public void writeXML(PrintWriter pw, String colorSchemeID, Vector colorSchemes) {
        pw.print("<CANVAS");
        XML.writeProperty(pw, "COLORSCHEME", colorSchemeID);
        XML.writeProperty(pw, "TITLE", getTitle());
        XML.writeProperty(pw, "TAG", getTag());
        XML.writeProperty(pw, "USERWIDTH", getUserSize().width);
        XML.writeProperty(pw, "USERHEIGHT", getUserSize().height);
        pw.print(">\n");

        // write commands in this canvas:
        int commandCount = m_displayList.size();
        for (int i = 0; i < commandCount; i++) {
            ((SGraphCommand) m_displayList.elementAt(i)).writeXML(pw, colorSchemes);
        }

        pw.print("</CANVAS>\n");
    }

    // create object from XML.XMLElement:
    public static SCanvasAWT createFromXML(XML.XMLElement xmlElement, XML.IDHash colorSchemeIDs) {
        // look up the color scheme by id:
        String colorSchemeID = XML.getStringProperty(xmlElement, "COLORSCHEME", colorSchemeIDs);
        ColorScheme colorScheme = colorSchemeIDs.getColorScheme(colorSchemeID);

        String title = XML.getStringProperty(xmlElement, "TITLE", colorSchemeIDs);
        String tag = XML.getStringProperty(xmlElement, "TAG", colorSchemeIDs);

        SCanvasAWT canvasAWT = new SCanvasAWT();

        if (title != null) {
            canvasAWT.setTitle(title);
        }
        if (tag != null) {
            canvasAWT.setTag(tag);
        }
        if (colorScheme != null) {
            canvasAWT.setColorScheme(colorScheme);
        }

        String userWidthString = XML.getStringProperty(xmlElement, "USERWIDTH", colorSchemeIDs);
        String userHeightString = XML.getStringProperty(xmlElement, "USERHEIGHT", colorSchemeIDs);
        // A missing or unparseable dimension stays -1, which getBestFitSize treats as unknown and
        // replaces with a 1.33333 aspect.
        Dimension userSize = new Dimension(-1, -1);
        if (userWidthString != null) {
            try {
                userSize.width = Integer.parseInt(userWidthString);
            } catch (Exception ex) {
            }
        }
        if (userHeightString != null) {
            try {
                userSize.height = Integer.parseInt(userHeightString);
            } catch (Exception ex) {
            }
        }
        canvasAWT.setUserSize(userSize);

        // read graphical elements:
        SGraphCommand item;
        // Children for which the command factory returns null are skipped.
        for (Enumeration ee = xmlElement.enumerateChildren(); ee.hasMoreElements();) {
            item = SGraphCommand.createFromXML((XML.XMLElement) ee.nextElement(), colorSchemeIDs);
            if (item != null) {
                canvasAWT.add(item);
            }
        }
        return canvasAWT;
    }

    public static SCanvasAWT createErrorCanvas(String message) {
        SCanvasAWT canvas = new SCanvasAWT();
        SGraphTextAWT text = new SGraphTextAWT(message, 0.5f, 0.5f, 0.0f, 0.5f, 1f, 1f);
        canvas.add(text);
        return canvas;
    }
    private Dimension m_userSize = new Dimension(-1, -1);

    public void setUserSize(Dimension d) {
        m_userSize = d;
    }

    public Dimension getUserSize() {
        return m_userSize;
    }

    // keep the aspect ratio of the canvas and fit within bestSize, i.e. return an aspect-preserved shrink-wrapped size:
    public Dimension getBestFitSize(Dimension bestSize) {
        // Shrinks one side so the result keeps the user size's aspect ratio; for example a user
        // size of 800 by 400 (aspect 2) in a 600 by 600 area gives 600 by 300.
        float oldAspect = ((m_userSize.width < 1 || m_userSize.height < 1) ? 1.33333f : ((float) (m_userSize.width)) / (m_userSize.height));
        float newAspect = ((bestSize.width < 1 || bestSize.height < 1) ? 1.33333f : ((float) bestSize.width) / bestSize.height);
        int w = bestSize.width;
        int h = bestSize.height;

        if (newAspect > oldAspect) {
            // canvas is possibly wider than component: sqeeze it:
            w = (int) (h * oldAspect);
        } else if (newAspect < oldAspect) {
            // canvas is possibly taller than component: sqeeze it:
            h = (int) (w / oldAspect);
        }
        return new Dimension(w, h);
    }
}
