/*
 * Draws a polyline through data points with a line style built from the canvas's dash pattern for
 * m_dash and the given width. Window coordinates are computed on the first display and cached
 * until graphSizeChanged clears them, while the line object is made once and kept. The data and
 * style round-trip through XML under LINES.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;

/// line graph device command implemented with AWT only

class SGraphLinesAWT extends SGraphCommand
{
	/**
	 * Parallel arrays; m_y must be at least as long as m_x, whose length sets the point count.
	 */
	float[] m_x;
	float[] m_y;
	int m_width;
	int m_dash;
	
	SGraphLinesAWT(float[] x, float[] y, int width, int dash){
		m_x = x;
		m_y = y;
		m_width = width;
		m_dash = dash;
	}

	/**
	 * m_line is not reset, so it keeps the dash pattern taken from the canvas on first display.
	 */
	void graphSizeChanged(){
		m_xpoints = null;
		m_ypoints = null;
	}
	
	void display(SCanvasAWT c, Graphics g){
		if(m_line == null){
			m_line = getCustomLine(c);
		}
		// Both arrays are filled together, so testing m_xpoints alone decides whether to rebuild.
		if(m_xpoints == null){
			int n = m_x.length;
			m_xpoints = new int[n];
			m_ypoints = new int[n];
			for(int i=0; i<n; i++){
				m_xpoints[i] = valToWindowX(c, m_x[i]);
				m_ypoints[i] = valToWindowY(c, m_y[i]);
			}
		}
		Rectangle oldClip = setParClip(c, g);
		setColor(c, g);
		m_line.drawPolyline(g, m_xpoints, m_ypoints, m_xpoints.length);
		resetClip(c, g, oldClip);
	}

	SCustomLineAWT getCustomLine(SCanvasAWT c){
		return(new SCustomLineAWT(c.getLineDashes(m_dash), m_width));
	}
	
	public String getXMLTag(){
		return("LINES");
	}

	public void writeXMLProperties(PrintWriter pw){
		XML.writeProperty(pw, "WIDTH", m_width);
		XML.writeProperty(pw, "DASH", m_dash);
	}

	public void writeXMLContents(PrintWriter pw){
		XML.writeData(pw, "X", m_x);
		XML.writeData(pw, "Y", m_y);
	}
	public static SGraphCommand createFromXML(XML.XMLElement e, XML.IDHash idHash){
		int width = XML.getIntProperty(e, "WIDTH", idHash);
		int dash = XML.getIntProperty(e, "DASH", idHash);
		float[] x = XML.getFloatArrayData(e, "X");
		float[] y = XML.getFloatArrayData(e, "Y");
		return(new SGraphLinesAWT(x, y, width, dash));
	}

	private transient int[] m_xpoints = null;
	private transient int[] m_ypoints = null;
	private transient SCustomLineAWT m_line = null;
}
