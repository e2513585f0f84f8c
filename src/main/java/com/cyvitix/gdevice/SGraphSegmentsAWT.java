/*
 * Draws a batch of independent line segments, each from (x1[i],y1[i]) to (x2[i],y2[i]) in data
 * coordinates, converted to window pixels on every display. All segments share one width and one
 * dash index. The dash index is resolved through the canvas into a line drawer that is built once
 * and kept. Width, dash and the four coordinate arrays round-trip through XML.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;

class SGraphSegmentsAWT extends SGraphCommand {

    SGraphSegmentsAWT(float[] x1, float[] y1,
                      float[] x2, float[] y2,
                      int width, int dash) {
        m_x1 = x1;
        m_y1 = y1;
        m_x2 = x2;
        m_y2 = y2;
        m_dash = dash;
        m_width = width;
    }

    public void display(SCanvasAWT canvas, Graphics g) {

        // The line drawer depends on the canvas's dash table, so it is created on first display
        // and then reused; it is transient, so it is rebuilt after deserialization.
        if(m_line==null) {
            m_line = getCustomLine(canvas);
        }

        Rectangle clip = setParClip(canvas, g);
        setColor(canvas, g);

        // The segment count comes from m_x1 alone, so the other three arrays must be at least as
        // long; an empty array draws nothing.
        final int n = m_x1.length;
        for(int i=0; i<n; ++i) {
            int x1 = valToWindowX(canvas, m_x1[i]);
            int x2 = valToWindowX(canvas, m_x2[i]);
            int y1 = valToWindowY(canvas, m_y1[i]);
            int y2 = valToWindowY(canvas, m_y2[i]);
            m_line.drawLine(g, x1, y1, x2, y2);
        }

        resetClip(canvas, g, clip);
    }

    /**
     * Looks up the dash pattern for m_dash on the given canvas and pairs it with m_width.
     */
    SCustomLineAWT getCustomLine(SCanvasAWT canvas) {
        return new SCustomLineAWT(canvas.getLineDashes(m_dash),m_width);
    }

    public String getXMLTag() {
        return "SEGMENTS";
    }

    public void writeXMLProperties(PrintWriter out) {
        XML.writeProperty(out,"WIDTH",m_width);
        XML.writeProperty(out,"DASH",m_dash);
    }

    public void writeXMLContents(PrintWriter out) {
        XML.writeData(out,"X1",m_x1);
        XML.writeData(out,"Y1",m_y1);
        XML.writeData(out,"X2",m_x2);
        XML.writeData(out,"Y2",m_y2);
    }

    /**
     * WIDTH and DASH are read as properties and the four coordinate arrays as data, matching
     * writeXMLProperties and writeXMLContents.
     */
    public static SGraphCommand createFromXML(XML.XMLElement el,XML.IDHash idhash) {
        int width = XML.getIntProperty(el,"WIDTH",idhash);
        int dash = XML.getIntProperty(el,"DASH",idhash);
        float[] x1 = XML.getFloatArrayData(el,"X1");
        float[] y1 = XML.getFloatArrayData(el,"Y1");
        float[] x2 = XML.getFloatArrayData(el,"X2");
        float[] y2 = XML.getFloatArrayData(el,"Y2");
        return new SGraphSegmentsAWT(x1,y1,x2,y2,width,dash);
    }

    float[] m_x1;
    float[] m_y1;
    float[] m_x2;
    float[] m_y2;
    int m_width;
    int m_dash;
    transient SCustomLineAWT m_line = null;
}
