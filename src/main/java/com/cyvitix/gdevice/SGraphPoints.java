/*
 * Plots a marker at each data point, either a text character or a built-in symbol composed of
 * small outlines or filled polygons. Codes below 32 pick symbols, and any other character is drawn
 * as text, except '.', which becomes a single pixel. The print flag only changes how text is
 * drawn, sending it through the canvas's printString. The arrays are copied on construction and
 * round-trip through XML under POINTS.
 */
package com.cyvitix.gdevice;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;

/// points graph device command

class SGraphPoints extends SGraphCommand
{
	private float m_ax[], m_ay[];
	private char m_chPlot;
	private float m_fontSize;
	private float m_symbolSize;
	private float m_fontNumber;

	/**
	 * Copies keep later changes to the caller's arrays from affecting what is drawn.
	 */
	SGraphPoints(float[] ax, float[] ay, char chPlot, float fontSize, float symbolSize, float fontNumber){
		m_ax = new float[ax.length];
		m_ay = new float[ay.length];
		System.arraycopy(ax, 0, m_ax, 0, ax.length);
		System.arraycopy(ay, 0, m_ay, 0, ay.length);
		m_chPlot = chPlot;
		m_fontSize = fontSize;
		m_symbolSize = symbolSize;
		m_fontNumber = fontNumber;
	}

	void print(SCanvasAWT c, Graphics g){
		display(c, g, true);
	}

	void display(SCanvasAWT c, Graphics g){
		display(c, g, false);
	}

	void display(SCanvasAWT c, Graphics g, boolean print){
		Rectangle oldClip = setParClip(c, g);
		// Control-character codes serve as symbol numbers rather than printable text.
		if(m_chPlot < 32){
			displaySymbolPoints(c, g);
		}else{
			displayCharPoints(c, g, print);
		}
		resetClip(c, g, oldClip);
	}

	void displayCharPoints(SCanvasAWT c, Graphics g, boolean print){
		setColor(c, g);
		// A zero-length line draws one pixel per point.
		if(m_chPlot == '.'){
			for(int i=0; i<m_ax.length; i++){
				int x = valToWindowX(c, m_ax[i]);
				int y = valToWindowY(c, m_ay[i]);
				g.drawLine(x, y, x, y);
			}
		}else{
			g.setFont(c.getFont(m_fontSize, m_fontNumber));
			String s = c.getFontText(String.valueOf(m_chPlot), m_fontNumber);
			FontMetrics fm = g.getFontMetrics();
			// Shifts the text left by half its width and the baseline down by half the ascent, so
			// the glyph sits roughly centered on the point.
			int sx = fm.stringWidth(s) / 2;
			int sy = fm.getAscent() / 2;
			for(int i=0; i<m_ax.length; i++){
				int x = valToWindowX(c, m_ax[i]) - sx;
				int y = valToWindowY(c, m_ay[i]) + sy;
				if(print){
					c.printString(g, s, x, y);
				}else{
					g.drawString(s, x, y);
				}
			}
		}
	}
	
	/**
	 * One row per symbol code 0..18; each entry picks shape |entry|-1 in xSymbol/ySymbol, where
	 * negative means filled and zero draws nothing. Code 7, for example, row {1,5}, outlines shape
	 * 0 and shape 4.
	 */
	static int[][] symbolActions = new int[][]{
		{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {1, 5},
		{4, 5}, {4, 6}, {2, 4}, {3, 7}, {1, 4}, {2, 5}, {8, 0},
		{-1, 0}, {-2, 0}, {-3, 0}, {-6, 0}};
	/**
	 * Vertex offsets in units of half the symbol size, with y pointing up; xSymbol and ySymbol
	 * rows pair by index.
	 */
	static int[][] xSymbol = new int[][]{
		{-2, 2, 2, -2},
		{-1, 1, 2, 2, 1, -1, -2, -2, -1},
		{0, 2, -2, 0},
		{-2, 2, 0, 0},
		{-2, 2, 2, -2},
		{0, 2, 0, -2, 0},
		{-2, 2, 0, -2},
		{-2, -2, 2, 2, -2, 0, 2}};
	static int[][] ySymbol = new int[][]{
		{2, 2, -2, -2},
		{-2, -2, -1, 1, 2, 2, 1, -1, -2},
		{2, -2, -2, 2},
		{0, 0, -2, 2},
		{-2, 2, -2, 2},
		{-2, 0, 2, 0, -2},
		{2, 2, -2, 2},
		{-2, 2, 2, -2, -2, 2, -2}};
	/**
	 * True joins a shape's vertices as one closed polygon, while false draws separate segments
	 * between vertices 0-1, 2-3 and so on.
	 */
	static boolean[] connectedLinesSymbol = new boolean[]{
		true, true, true, false, false, true, true, true};
	
	void displaySymbolPoints(SCanvasAWT c, Graphics g){
		// Codes above 18 fall back to symbol 1.
		int symbol = (m_chPlot <= 18 &&  m_chPlot >= 0) ? m_chPlot : 1;
		int[] symbolActs = symbolActions[symbol];
		setColor(c, g);
		int sx, sy;
		// Without a symbol size, the size is 0.2 of the font's line height; otherwise it scales
		// with the canvas relative to SPLUS_DISPLAY_WIDTH and SPLUS_DISPLAY_HEIGHT, so symbol size
		// 1 at exactly that width gives sx = 20.
		if(m_symbolSize <= 0){
			g.setFont(c.getFont(m_fontSize, m_fontNumber));
			sx = (int)(0.2 * g.getFontMetrics().getHeight());
			sy = sx;
		}else{
			sx = (int)(m_symbolSize * 0.2 * c.getWidth() * 100 / SCanvasAWT.SPLUS_DISPLAY_WIDTH);
			sy = (int)(m_symbolSize * 0.2 * c.getHeight() * 100 / SCanvasAWT.SPLUS_DISPLAY_HEIGHT);
		}
		for(int i=0; i<symbolActs.length; i++){
			int symbolAct = symbolActs[i];
			if(symbolAct == 0) continue;
			int s = Math.abs(symbolAct) - 1;
			// When both sizes are under 2 pixels, shape 1 is replaced by shape 5.
			if(s == 1 && sx < 2 && sy < 2) s = 5;
			int[] sxAry = xSymbol[s];
			int[] syAry = ySymbol[s];
			int[] xPoints = new int[sxAry.length];
			int[] yPoints = new int[syAry.length];
			for(int j=0; j<m_ax.length; j++){
				int px = valToWindowX(c, m_ax[j]);
				int py = valToWindowY(c, m_ay[j]);
				// Below one pixel in both directions, each point is drawn as a single pixel.
				if(sx < 1 && sy < 1){
					g.drawLine(px, py, px, py);
					continue;
				}
				for(int k=0; k<xPoints.length; k++){
					// Integer division scales a unit offset by half the size, e.g. sx=4 turns 2
					// into 4; y is subtracted because window y grows downward.
					xPoints[k] = px + sxAry[k] * sx / 2;
					yPoints[k] = py - syAry[k] * sy / 2;
				}
				if(symbolAct < 0){
					g.fillPolygon(xPoints, yPoints, xPoints.length);
				}else if(connectedLinesSymbol[s]){
					g.drawPolygon(xPoints, yPoints, xPoints.length);
				}else{
					for(int k=0; k<xPoints.length - 1; k += 2){
						g.drawLine(xPoints[k], yPoints[k], xPoints[k+1], yPoints[k+1]);
					}
				}
			}
		}
	}

	public String getXMLTag(){
		return("POINTS");
	}
	
	public void writeXMLProperties(PrintWriter pw){
		XML.writeProperty(pw, "CHAR", m_chPlot);
		XML.writeProperty(pw, "FONTSIZE", m_fontSize);
		XML.writeProperty(pw, "SYMBOLSIZE", m_symbolSize);
		XML.writeProperty(pw, "FONTNUMBER", m_fontNumber);
	}

	public void writeXMLContents(PrintWriter pw){
		XML.writeData(pw, "X", m_ax);
		XML.writeData(pw, "Y", m_ay);
	}
	public static SGraphCommand createFromXML(XML.XMLElement e, XML.IDHash idHash){
		// The character is stored as its integer code.
		char chPlot = (char)XML.getIntProperty(e, "CHAR", idHash);
		float fontSize = XML.getFloatProperty(e, "FONTSIZE", idHash);
		float symbolSize = XML.getFloatProperty(e, "SYMBOLSIZE", idHash);
		float fontNumber = XML.getFloatProperty(e, "FONTNUMBER", idHash);
		float[] ax = XML.getFloatArrayData(e, "X");
		float[] ay = XML.getFloatArrayData(e, "Y");
		return(new SGraphPoints(ax, ay, chPlot, fontSize, symbolSize, fontNumber));
	}
}
