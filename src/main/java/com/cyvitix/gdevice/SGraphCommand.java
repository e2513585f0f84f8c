/*
 * Base of the display-list commands. Each command holds a palette colour (COLOR), a plot region
 * (PLOT, fractions of the canvas from its top-left corner), the user coordinates at that region's
 * left, right, bottom and top edges (USR) and an optional clip region (CLIP, fractions as PLOT).
 * Values convert to pixels through the plot region, with y growing upwards.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * Subclasses supply display and getXMLTag; colour, region conversion, clipping and XML reading and
 * writing are shared here, so every kind of command places its values the same way.
 */
public abstract class SGraphCommand implements Serializable {

    /**
     * A palette index, not an RGB value; it stays 1 when the element has no COLOR.
     */
    int m_color = 1;
    /**
     * Covers the whole canvas; with the default USR of 0 to 1 on each axis, a value maps straight
     * to a canvas fraction.
     */
    SCanvasRectangle m_plotRect = new SCanvasRectangle(0, 0, 1, 1);
    // x1, x2, y1, y2:
    float[] m_usr = {0, 1, 0, 1};
    // null when not clipped:
    SCanvasRectangle m_clipRect = null;

    public int getColorInt() {
        return m_color;
    }

    /**
     * The colour is looked up in the canvas palette at draw time, so the command stores only the
     * index.
     */
    void setColor(SCanvasAWT canvas, Graphics g) {
        g.setColor(canvas.getPaletteColor(m_color));
    }

    public SCanvasRectangle getPlotRect() {
        return m_plotRect;
    }

    // narrow the clip to CLIP; returns the clip g had:
    Rectangle setParClip(SCanvasAWT canvas, Graphics g) {
        // Taken before narrowing; it can be null when g has no clip, and resetClip hands it back
        // unchanged.
        Rectangle oldClip = g.getClipBounds();
        if (m_clipRect != null) {
            int x = canvas.fracToGraphX(m_clipRect.getX());
            int y = canvas.fracToGraphY(m_clipRect.getY());
            // clipRect intersects with the current clip, so CLIP can only shrink the drawn area.
            // Width and height are differences of converted edges, so each edge lands on the same
            // pixel a plot region with that edge would use.
            g.clipRect(x, y,
                       canvas.fracToGraphX(m_clipRect.getX() + m_clipRect.getWidth()) - x,
                       canvas.fracToGraphY(m_clipRect.getY() + m_clipRect.getHeight()) - y);
        }
        return oldClip;
    }

    /**
     * Call with the value setParClip returned, after the command has drawn; with no CLIP the clip
     * was never changed, so nothing is restored.
     */
    void resetClip(SCanvasAWT canvas, Graphics g, Rectangle oldClip) {
        if (m_clipRect != null) {
            g.setClip(oldClip);
        }
    }

    int valToWindowX(SCanvasAWT canvas, float x) {
        // Linear map from x1..x2 onto the plot region's width. With PLOT 0.1,0.1,0.8,0.8 and USR
        // 0,10, x = 5 gives 0.1 + 0.8 * 0.5 = 0.5, which is pixel 256 on a 512-wide canvas.
        return canvas.fracToGraphX(m_plotRect.getX() + m_plotRect.getWidth() * (x - m_usr[0]) / (m_usr[1] - m_usr[0]));
    }

    int valToWindowY(SCanvasAWT canvas, float y) {
        // Measured from y2, so a larger y sits higher on the canvas. With the same region and y =
        // 0 the fraction is 0.1 + 0.8 * 1 = 0.9, which DrawTest expects as pixel 345 on a 384-high
        // canvas.
        return canvas.fracToGraphY(m_plotRect.getY() + m_plotRect.getHeight() * (m_usr[3] - y) / (m_usr[3] - m_usr[2]));
    }

    float windowToValX(SCanvasAWT canvas, int x) {
        // Inverse of valToWindowX; a round trip is exact only up to the pixel the value was placed
        // on.
        return m_usr[0] + (m_usr[1] - m_usr[0]) * (canvas.graphToFracX(x) - m_plotRect.getX()) / m_plotRect.getWidth();
    }

    float windowToValY(SCanvasAWT canvas, int y) {
        // Inverse of valToWindowY, again counting down from y2.
        return m_usr[3] - (m_usr[3] - m_usr[2]) * (canvas.graphToFracY(y) - m_plotRect.getY()) / m_plotRect.getHeight();
    }

    abstract void display(SCanvasAWT canvas, Graphics g);

    /**
     * Printing draws exactly as the screen does unless a subclass overrides this.
     */
    void print(SCanvasAWT canvas, Graphics g) {
        display(canvas, g);
    }

    void graphSizeChanged() {
    }

    /**
     * No hit area by default, so a click on the command finds nothing.
     */
    public SCanvasHit getHit(SCanvasAWT canvas, int x, int y) {
        return null;
    }

    public static Image createImage(ImageProducer producer) {
        return Toolkit.getDefaultToolkit().createImage(producer);
    }

    public static Image createImage(int width, int height) {
        // Opaque RGB with no alpha channel.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    // create a command from its element, by tag; null for any other tag:
    public static SGraphCommand createFromXML(XML.XMLElement e, XML.IDHash idHash) {
        String tag = e.getTagName();
        SGraphCommand cmd;
        // Tags match ignoring case. Each branch lets the subclass read its own data before the
        // shared properties below are applied.
        if (XML.LINES_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphLinesAWT.createFromXML(e, idHash);
        } else if (XML.SEGMENTS_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphSegmentsAWT.createFromXML(e, idHash);
        } else if (XML.POINTS_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphPoints.createFromXML(e, idHash);
        } else if (XML.POLYGON_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphPolygon.createFromXML(e, idHash);
        } else if (XML.TEXT_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphTextAWT.createFromXML(e, idHash);
        } else if (XML.IMAGE_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphImage.createFromXML(e, idHash);
        } else if (XML.IDENTIFY_TAG.equalsIgnoreCase(tag)) {
            cmd = SGraphIdentify.createFromXML(e, idHash);
        } else {
            // An unknown tag yields null; DrawTest checks that such an element is left out of the
            // page.
            return null;
        }
        // Each property is read only when it is present, so missing ones keep the field defaults.
        // The idHash lets values come from a DEFINE named by REF, as the tests' pages rely on.
        if (XML.getStringProperty(e, "COLOR", idHash) != null) {
            cmd.m_color = XML.getIntProperty(e, "COLOR", idHash);
        }
        if (XML.getStringProperty(e, "PLOT", idHash) != null) {
            cmd.m_plotRect = createRect(XML.getFloatArrayProperty(e, "PLOT", idHash));
        }
        if (XML.getStringProperty(e, "USR", idHash) != null) {
            cmd.m_usr = XML.getFloatArrayProperty(e, "USR", idHash);
        }
        if (XML.getStringProperty(e, "CLIP", idHash) != null) {
            cmd.m_clipRect = createRect(XML.getFloatArrayProperty(e, "CLIP", idHash));
        }
        return cmd;
    }

    /**
     * Reads indexes 0 to 3 as x, y, width and height, so PLOT and CLIP need at least four numbers.
     */
    static SCanvasRectangle createRect(float[] a) {
        return new SCanvasRectangle(a[0], a[1], a[2], a[3]);
    }

    public abstract String getXMLTag();

    public void writeXML(PrintWriter pw, Vector rects) {
        pw.print("<" + getXMLTag());
        // PLOT, USR and CLIP are not written on the command; it names the DEFINE whose values
        // match its own, found through rects.
        XML.writeProperty(pw, XML.DEFINE_REF_PROP_TAG, XML.getDefineRectTag(XML.indexOfMatchingRects(rects, this)));
        XML.writeProperty(pw, "COLOR", m_color);
        // Subclass hooks, written in this order: extra attributes inside the open tag, then child
        // elements before the close tag.
        writeXMLProperties(pw);
        pw.print(">\n");
        writeXMLContents(pw);
        pw.print("</" + getXMLTag() + ">\n");
    }

    public void writeXMLProperties(PrintWriter pw) {
    }

    public void writeXMLContents(PrintWriter pw) {
    }

    // PLOT, USR and, where set, CLIP as properties of a DEFINE:
    public void writeXMLRectProps(PrintWriter pw) {
        XML.writeProperty(pw, "PLOT", rectString(m_plotRect));
        // Written in x1, x2, y1, y2 order, the order createFromXML stores.
        XML.writeProperty(pw, "USR", m_usr[0] + "," + m_usr[1] + "," + m_usr[2] + "," + m_usr[3]);
        if (m_clipRect != null) {
            XML.writeProperty(pw, "CLIP", rectString(m_clipRect));
        }
    }

    static String rectString(SCanvasRectangle r) {
        return r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight();
    }

    /**
     * Decides by value whether two commands can share one DEFINE; two unclipped commands compare
     * equal on CLIP.
     */
    public boolean sameRectProps(SGraphCommand other) {
        return m_plotRect.equals(other.m_plotRect) && Arrays.equals(m_usr, other.m_usr)
            && (m_clipRect == null ? other.m_clipRect == null : m_clipRect.equals(other.m_clipRect));
    }
}
