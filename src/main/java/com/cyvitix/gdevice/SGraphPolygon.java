/*
 * Fills a polygon whose vertices are stored in data coordinates. On first display the vertices are
 * converted to window pixels through the canvas and the result is cached until the graph size
 * changes. Color codes 17 to 116 are spread across the canvas image colors; other codes use the
 * inherited color setting.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.PrintWriter;

class SGraphPolygon extends SGraphCommand {

    private float[] m_ax;
    private float[] m_ay;
    /**
     * Pixel-space polygon built lazily from m_ax/m_ay; null means it must be rebuilt before the
     * next fill.
     */
    private transient Polygon m_poly;

    SGraphPolygon(float[] ax, float[] ay) {
        m_ax = ax;
        m_ay = ay;
    }

    void graphSizeChanged() {
        m_poly = null;
    }

    void display(SCanvasAWT canvas, Graphics g) {
        Rectangle clip = setParClip(canvas, g);

        int c = getColorInt();
        // Linear map onto image colors 1..256, e.g. c=17 gives 1, c=116 gives 1+255=256, c=66
        // gives 1+(int)(255*49/99)=127.
        if(c>=17 && c<=116){
            g.setColor(canvas.getImageColor(1 + (int)(255.0*(c-17)/99)));
        } else {
            setColor(canvas, g);
        }

        if(m_poly==null) {
            m_poly = new Polygon();
            // Expects m_ay to be at least as long as m_ax, since both are indexed by the same i.
            for(int i=0; i<m_ax.length; ++i) {
                int x = valToWindowX(canvas, m_ax[i]);
                int y = valToWindowY(canvas, m_ay[i]);
                m_poly.addPoint(x, y);
            }
        }
        g.fillPolygon(m_poly);

        resetClip(canvas, g, clip);
    }

    public String getXMLTag() {
        return "POLYGON";
    }

    public void writeXMLContents(PrintWriter out) {
        XML.writeData(out,"X",m_ax);
        XML.writeData(out,"Y",m_ay);
    }

    public static SGraphCommand createFromXML(XML.XMLElement el,XML.IDHash idhash) {
        float ax[] = XML.getFloatArrayData(el,"X");
        float ay[] = XML.getFloatArrayData(el,"Y");
        return new SGraphPolygon(ax,ay);
    }
}
