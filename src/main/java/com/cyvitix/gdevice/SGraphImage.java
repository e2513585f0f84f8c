/*
 * Draws a grid of z values as colored cells whose edges come from the x and y arrays, with az read
 * row by row, x fastest. The constructor picks one of two paths once: a quick path for evenly
 * spaced axes with no missing or out-of-range z, which builds one indexed image scaled to the
 * window, and a slow path that fills a rectangle per cell. The quick path caches a byte per cell
 * and the scaled image; flips reorder the bytes in place and drop the image, and graphSizeChanged
 * drops only the image.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.PrintWriter;

/// image graph device command

class SGraphImage extends SGraphCommand
{
	private float[] m_ax;
	private float[] m_ay;
	private float[] m_az;
	private float m_zMissing;
	private float m_zMin, m_zMax;
	/**
	 * Set only in the constructor, so a change to the z range needs a new command.
	 */
	private boolean m_useQuickImage = false;
	/**
	 * One byte per cell, built once and flipped in place; the two flags record whether it is
	 * currently reversed relative to az order.
	 */
	private transient byte[] m_quickImageBytes = null;
	private transient boolean m_quickImageBytesFlippedX = false;
	private transient boolean m_quickImageBytesFlippedY = false;
	private transient Image m_quickImage = null;
	
	void graphSizeChanged(){
		m_quickImage = null;
	}

	public SGraphImage(float[] ax, float[] ay, float[] az, float zMin, float zMax, float zMiss){
		m_zMin = zMin;
		m_zMax = zMax;
		m_zMissing = zMiss;
		// Keeps the scale factors in both display paths from dividing by zero; zMin=zMax=3 gives
		// the range 3..4.
		if(m_zMin == m_zMax){
			m_zMax += 1;
		}
		m_ax = ax;
		m_ay = ay;
		m_az = az;
		// The ay length test short-circuits so regularScale never reads index -1 of an empty
		// array.
		m_useQuickImage =
			(regularScale(m_ax) &&
				(m_ay.length < 1 || regularScale(m_ay)) &&
				!anyMissingPixels(m_az, m_zMin, m_zMax, m_zMissing));
	}

	/**
	 * The mean step is |last-first|/(n-1), and every absolute step must lie within 10% of it: for
	 * 0,1,2,3.2 the mean is about 1.067, allowing 0.96..1.17, so the last step of 1.2 fails.
	 */
	boolean regularScale(float[] ax){
		int n = ax.length;
		float dif = (ax[n-1] - ax[0]) / (n - 1);
		if(dif < 0){
			dif = -dif;
		}
		float minRegularDif = dif * 0.9f;
		float maxRegularDif = dif * 1.1f;
		for(int i=1; i<n; i++){
			dif = ax[i] - ax[i-1];
			if(dif < 0){
				dif = -dif;
			}
			if(dif < minRegularDif || dif > maxRegularDif){
				return(false);
			}
		}
		return(true);
	}
	/**
	 * The slow path skips such cells, while the quick path would clamp them to the ends of the
	 * range.
	 */
	boolean anyMissingPixels(float[] az, float minZ, float maxZ, float zMiss){
		for(int i=0; i<az.length; i++){
			float z = az[i];
			if(z == zMiss || z < minZ || z > maxZ) return(true);
		}
		return(false);
	}

	void display(SCanvasAWT c, Graphics g){
		Rectangle oldClip = setParClip(c, g);
		if(m_useQuickImage){
			displayQuickImage(c, g);
		}else{
			displaySlowImage(c, g);
		}
		resetClip(c, g, oldClip);
	}
	
	/**
	 * Window edges are converted once; each cell then spans two adjacent edges, and index advances
	 * through az with x fastest.
	 */
	void displaySlowImage(SCanvasAWT c, Graphics g){
		int wx[] = new int[m_ax.length];
		int wy[] = new int[m_ay.length];
		for(int i=0; i<wx.length; i++){
			wx[i] = valToWindowX(c, m_ax[i]);
		}
		for(int i=0; i<wy.length; i++){
			wy[i] = valToWindowY(c, m_ay[i]);
		}
		
		int index = 0;
		int wh;
		float iz;
		// Colors per z unit, so zMin maps to index 1 and zMax to 1 + NUMBER_IMAGE_COLORS.
		float sz = ColorScheme.NUMBER_IMAGE_COLORS / (m_zMax - m_zMin);
		for(int iy=0; iy<wy.length - 1; iy++){
			int wy1 = wy[iy], wy2 = wy[iy+1];
			wh = wy2 - wy1;
			// When window edges decrease, start at the later edge and use the absolute size.
			if(wh < 0){
				wy1 = wy2;
				wh = -wh;
			}
			for(int ix=0; ix<wx.length - 1; ix++){
				iz = m_az[index++];
				if(iz != m_zMissing && iz >= m_zMin && iz <= m_zMax){
					int wx1 = wx[ix], wx2 = wx[ix+1];
					int ww = wx2 - wx1;
					if(ww < 0){
						wx1 = wx2;
						ww = -ww;
					}
					g.setColor(c.getImageColor(1 + (int)((iz - m_zMin) * sz)));
					g.fillRect(wx1, wy1, ww, wh);
				}
			}
		}
	}

	void displayQuickImage(SCanvasAWT c, Graphics g){
		// Maps z linearly to 0..255: zMin 0, zMax 10 gives sz 25.5, so z=4 becomes 102. The clamp
		// guards the range, and fresh bytes are in az order, so both flip flags reset.
		if(m_quickImageBytes == null){
			int n = m_az.length;
			m_quickImageBytes = new byte[n];
			float sz = 255 / (m_zMax - m_zMin);
			float z;
			for(int i=0; i<n; i++){
				z = m_az[i];
				if(z < m_zMin){
					z = m_zMin;
				}else if(z > m_zMax){
					z = m_zMax;
				}
				z = (z - m_zMin) * sz;
				m_quickImageBytes[i] = (byte)z;
			}
			m_quickImageBytesFlippedX = false;
			m_quickImageBytesFlippedY = false;
		}
		
		int wx0 = valToWindowX(c, m_ax[0]);
		int wx1 = valToWindowX(c, m_ax[m_ax.length - 1]);
		int wy0 = valToWindowY(c, m_ay[0]);
		int wy1 = valToWindowY(c, m_ay[m_ay.length - 1]);
		int wxd = Math.abs(wx1 - wx0);
		int wyd = Math.abs(wy1 - wy0);
		int wxMin = Math.min(wx0, wx1);
		int wyMin = Math.min(wy0, wy1);

		// Bytes are reordered so the first pixel column and row land at the smaller window
		// coordinate, because the image is drawn from wxMin, wyMin.
		QuickImageBytesFlipX(wx1 < wx0);
		QuickImageBytesFlipY(wy1 < wy0);
		
		// The image is ax.length-1 by ay.length-1 pixels, stretched to the window extent, and kept
		// until a flip or a size change clears it.
		if(m_quickImage == null){
			IndexColorModel colorModel = c.getColorScheme().getImageIndexColorModel();
			int w = m_ax.length - 1;
			int h = m_ay.length - 1;
			Image image = SGraphCommand.createImage(new MemoryImageSource(
				w, h, colorModel, m_quickImageBytes, 0, w));
			m_quickImage = image.getScaledInstance(wxd, wyd, Image.SCALE_FAST);
		}
		g.drawImage(m_quickImage, wxMin, wyMin, null);
	}
		
	/**
	 * Reverses each row of w bytes by swapping x with w-1-x; an odd middle column stays put, and a
	 * call matching the current state does nothing.
	 */
	void QuickImageBytesFlipX(boolean flipped){
		if(m_quickImageBytesFlippedX == flipped){
			return;
		}
		int w = m_ax.length - 1;
		int w2 = w / 2;
		byte t;
		int h = m_ay.length - 1;
		for(int y=0; y<h; y++){
			int i = y * w;
			for(int x=0; x<w2; x++){
				int i0 = i + x;
				int i1 = i + (w - x - 1);
				t = m_quickImageBytes[i0];
				m_quickImageBytes[i0] = m_quickImageBytes[i1];
				m_quickImageBytes[i1] = t;
			}
		}
		m_quickImageBytesFlippedX = flipped;
		m_quickImage = null;
	}
	/**
	 * Swaps row y with row h-1-y across the whole width, leaving an odd middle row in place.
	 */
	void QuickImageBytesFlipY(boolean flipped){
		if(m_quickImageBytesFlippedY == flipped){
			return;
		}
		int w = m_ax.length - 1;
		int h = m_ay.length - 1;
		int h2 = h / 2;
		byte t;
		for(int y=0; y<h2; y++){
			int i0 = y * w;
			int i1 = (h - y - 1) * w;
			for(int x=0; x<w; x++){
				int i = i0 + x;
				int j = i1 + x;
				t = m_quickImageBytes[i];
				m_quickImageBytes[i] = m_quickImageBytes[j];
				m_quickImageBytes[j] = t;
			}
		}
		m_quickImageBytesFlippedY = flipped;
		m_quickImage = null;
	}
	
	
	public String getXMLTag(){
		return("IMAGE");
	}
	
	public void writeXMLProperties(PrintWriter pw){
		XML.writeProperty(pw, "ZMIN", m_zMin);
		XML.writeProperty(pw, "ZMAX", m_zMax);
		XML.writeProperty(pw, "ZMISS", m_zMissing);
	}

	public void writeXMLContents(PrintWriter pw){
		XML.writeData(pw, "X", m_ax);
		XML.writeData(pw, "Y", m_ay);
		XML.writeData(pw, "Z", m_az);
	}
	/**
	 * The constructor recomputes the quick-path choice from the data read here.
	 */
	public static SGraphCommand createFromXML(XML.XMLElement e, XML.IDHash idHash){
		float zMin = XML.getFloatProperty(e, "ZMIN", idHash);
		float zMax = XML.getFloatProperty(e, "ZMAX", idHash);
		float zMiss = XML.getFloatProperty(e, "ZMISS", idHash);
		float[] ax = XML.getFloatArrayData(e, "X");
		float[] ay = XML.getFloatArrayData(e, "Y");
		float[] az = XML.getFloatArrayData(e, "Z");
		return(new SGraphImage(ax, ay, az, zMin, zMax, zMiss));
	}
}
