/*
 * Holds rectangular regions in data coordinates, each with a label and an action, and finds the
 * region under or near a window point. Regions become window rectangles lazily in updateRects,
 * which caches them in m_rects until graphSizeChanged clears the cache. getHit and
 * Hit.getRectangle both call updateRects first, so the cache is filled before it is read. display
 * draws nothing, and the arrays round-trip through XML one child per array.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;

/// identify regions graph device command

class SGraphIdentify extends SGraphCommand
{
	/**
	 * Parallel arrays where index i of each describes region i; the region count is taken from
	 * m_x1.length.
	 */
	private float[] m_x1, m_y1, m_x2, m_y2;
	private String[] m_labels;
	private String[] m_actions;
	
	SGraphIdentify(float[] x1, float[] y1, float[] x2, float[] y2,
			String[] labels, String[] actions){
		
		m_x1 = x1;
		m_x2 = x2;
		m_y1 = y1;
		m_y2 = y2;
		m_labels = labels;
		m_actions = actions;

	}

	void display(SCanvasAWT c, Graphics g){
		
	}
	/**
	 * Returns the label of the first region whose inclusive bounds contain the data point, or null
	 * if none does; no corner swap is done here, so this relies on x1 <= x2 and y1 <= y2.
	 */
	String getString(float ax, float ay){
		int num = m_x1.length;
		String str = null;
		
		for(int i=0; i<num; i++){
			if(ax >= m_x1[i] && ax <= m_x2[i] && ay >= m_y1[i] && ay <= m_y2[i]){
				str = m_labels[i];
				break;
			}
		}
		return(str);
	}
	public boolean canHit(){
		return(true);
	}
	/**
	 * Corners are swapped so the smaller window value is the origin, since window y can run
	 * opposite to data y; the +1 keeps both edges inside, e.g. wx1=3, wx2=7 gives width 5.
	 */
	void updateRects(SCanvasAWT c){
		if(m_rects == null){
			int n = m_x1.length;
			Rectangle[] rects = new Rectangle[n];
			for(int i=0; i<n; i++){
				int wx1 = valToWindowX(c, m_x1[i]);
				int wy1 = valToWindowY(c, m_y1[i]);
				int wx2 = valToWindowX(c, m_x2[i]);
				int wy2 = valToWindowY(c, m_y2[i]);
				int temp;
				if(wx1 > wx2){
					temp = wx1; wx1 = wx2; wx2 = temp;
				}
				if(wy1 > wy2){
					temp = wy1; wy1 = wy2; wy2 = temp;
				}
				rects[i] = new Rectangle(wx1, wy1, wx2 - wx1 + 1, wy2 - wy1 + 1);
			}
			m_rects = rects;
		}
	}
	/**
	 * A containing region wins at once; otherwise each region's distance is the horizontal gap
	 * plus the vertical gap to its edges, the nearest is kept, and ties keep the earlier region.
	 */
	public SCanvasHit getHit(SCanvasAWT c, int wx, int wy){
		Hit h = null;
		updateRects(c);
		int n = m_x1.length;
		int minDist = -1;
		int minDistHit = -1;
		Rectangle r;
		int dist;
		int left, right, top, bottom;
		for(int i=0; i<n; i++){
			r = m_rects[i];
			if(r.contains(wx, wy)){
				minDist = 0;
				minDistHit = i;
				break;
			}
			dist = 0;
			left = r.x;
			top = r.y;
			right = left + r.width;
			bottom = top + r.height;
			if(wx < left) dist += left - wx;
			if(wx > right) dist += wx - right;
			if(wy < top) dist += top - wy;
			if(wy > bottom) dist += wy - bottom;
			if(minDist < 0 || dist < minDist){
				minDist = dist;
				minDistHit = i;
			}
		}
		// Points more than 10 pixels away are no hit, and so is any point when there are no
		// regions: with a rectangle at x 20..30, y 0..10, point (12,5) gives distance 8 and a hit,
		// while (5,5) gives 15 and null.
		if(minDist < 0 || minDist > 10){
			minDistHit = -1;
		}
		if(minDistHit >= 0){
			h = new Hit(minDistHit);
		}
		return(h);
	}
	
	/**
	 * Names a region by index within its enclosing command; equals compares both, so the same
	 * index in two commands gives unequal hits.
	 */
	class Hit implements SCanvasHit{
		int m_hitRegionNum = 0;
		Hit(int hitRegionNum){
			m_hitRegionNum = hitRegionNum;
		}
		public SGraphCommand getCmd(){
			return(SGraphIdentify.this);
		}
		public boolean equals(Object o){
			if(o == null || !(o instanceof Hit)){
				return(false);
			}
			Hit h = (Hit)o;
			return(this.m_hitRegionNum == h.m_hitRegionNum &&
					this.getCmd() == h.getCmd());
		}
		public Rectangle getRectangle(SCanvasAWT c){
			updateRects(c);
			return(m_rects[m_hitRegionNum]);
		}
		public String getLabel(){
			return(m_labels[m_hitRegionNum]);
		}
		public String getAction(){
			return(m_actions[m_hitRegionNum]);
		}
	}
	
	void graphSizeChanged(){
		m_rects = null;
	}

	public String getXMLTag(){
		return("IDENTIFY");
	}
	
	public void writeXMLContents(PrintWriter pw){
		XML.writeData(pw, "X1", m_x1);
		XML.writeData(pw, "Y1", m_y1);
		XML.writeData(pw, "X2", m_x2);
		XML.writeData(pw, "Y2", m_y2);
		XML.writeData(pw, "LABELS", m_labels);
		XML.writeData(pw, "ACTIONS", m_actions);
	}
	public static SGraphCommand createFromXML(XML.XMLElement e, XML.IDHash idHash){
		float[] x1 = XML.getFloatArrayData(e, "X1");
		float[] y1 = XML.getFloatArrayData(e, "Y1");
		float[] x2 = XML.getFloatArrayData(e, "X2");
		float[] y2 = XML.getFloatArrayData(e, "Y2");
		String[] labels = XML.getStringArrayData(e, "LABELS");
		String[] actions = XML.getStringArrayData(e, "ACTIONS");
		return(new SGraphIdentify(x1, y1, x2, y2, labels, actions));
	}

	/**
	 * Transient window-space cache where null means updateRects must rebuild it for the current
	 * canvas size.
	 */
	private transient Rectangle[] m_rects = null;
}
