/*
 * Manages an ordered list of canvas pages that are shown one at a time in a canvas component, with
 * a scrollable strip of tabs for choosing among them. The constructor attaches listeners to the
 * canvas, tab and scroll components that the view supplies. addCanvas wraps each canvas in a
 * CanvasPage and selects it. updateDisplay then sizes the page, sets up the scroll bars and
 * repaints. Painting renders the selected page into a per-page double buffer and copies it in,
 * then draws borders, the mouse-location label, the hit label and the active-region outline. Mouse
 * clicks run hit actions parsed from XML, and drags record a sweep rectangle for zoomToRect.
 * Settings held in static fields are shared by every controller.
 */
package com.cyvitix.gdevice;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

public class SCanvasPaneController {

	/**
	 * Index of the displayed page in m_pages; it can drift out of range (for example -1 after the
	 * last page is removed), so every reader goes through getPage or getSelectedTab, which clamp
	 * it.
	 */
	int m_displayPageIndex = 0;
	/**
	 * Holds CanvasPage objects in tab order; the raw Vector is cast back to CanvasPage wherever an
	 * element is read.
	 */
	Vector m_pages = new Vector();
	SCanvasPaneView m_view = null;
	/**
	 * The canvas and tab listeners are also the painters: paintCanvas, printCanvas, paintTabs and
	 * printTabs all delegate to them.
	 */
	CanvasComponentListener m_canvasListener = new CanvasComponentListener();
	TabComponentListener m_tabListener = new TabComponentListener();
	/**
	 * Both scroll bars share this one listener, so a change on either bar recomputes the page
	 * position from both bars together.
	 */
	AdjustmentListener m_scrollListener = new AdjustmentListener(){
		public void adjustmentValueChanged(AdjustmentEvent e){
			updateViewFromScrollbars();
		}
	};

	// when set, the area outside the page is painted in the canvas
	// background color instead of gray with black boundary lines
	static boolean m_backgroundBorders = false;
	public static boolean getBackgroundBorders(){return m_backgroundBorders;}
	public static void setBackgroundBorders(boolean v){m_backgroundBorders=v;} 

	static NumberFormat m_locatorNumberFormat = NumberFormat.getNumberInstance();
	/**
	 * Starts at -1 so that the static initializer's call with 2 differs from it and passes the
	 * change test in setLocatorFractionDigits, which configures the formatter.
	 */
	static int m_locatorFractionDigits = -1;
	static {SCanvasPaneController.setLocatorFractionDigits(2);}
	static boolean m_showMouse = false;
	static boolean m_showActiveRegions = true;

	public static int getLocatorFractionDigits(){return m_locatorFractionDigits;}
	/**
	 * Clamps to 0..18, so 25 stores 18 and -3 stores 0. Minimum and maximum fraction digits are
	 * set equal so every readout has exactly that many digits (with 2, the value 3 prints as
	 * 3.00), and grouping is turned off so 12345.5 prints without separators.
	 */
	public static void setLocatorFractionDigits(int digits){
		digits = Math.min(18, Math.max(0, digits));
		if(digits != m_locatorFractionDigits){
			m_locatorFractionDigits = digits;
			m_locatorNumberFormat.setMaximumFractionDigits(m_locatorFractionDigits);
			m_locatorNumberFormat.setMinimumFractionDigits(m_locatorFractionDigits);
			m_locatorNumberFormat.setGroupingUsed(false);
		}
	}

	public static boolean getShowMouseLocation(){return m_showMouse;}
	public static void setShowMouseLocation(boolean show){m_showMouse=show;}
	public static boolean getShowActiveRegions(){return m_showActiveRegions;}
	public static void setShowActiveRegions(boolean show){m_showActiveRegions=show;}

	public SCanvasPaneController(SCanvasPaneView view){
		m_view = view;
		Component c = m_view.getCanvasComponent(); 
		if(c != null){
			c.addComponentListener(m_canvasListener);
			c.addMouseListener(m_canvasListener);
			c.addMouseMotionListener(m_canvasListener);
		}
		Component tab = m_view.getTabComponent();
		if(tab != null){
			tab.addMouseListener(m_tabListener);
			tab.addComponentListener(m_tabListener);
		}
		Adjustable a = m_view.getScrollAdjustable(Adjustable.HORIZONTAL);
		if(a != null)
			a.addAdjustmentListener(m_scrollListener);
		a = m_view.getScrollAdjustable(Adjustable.VERTICAL);
		if(a != null)
			a.addAdjustmentListener(m_scrollListener);
	}

	public SCanvasPaneView getView(){return m_view;}  

	public void paintCanvas(Graphics g){m_canvasListener.paint(g);}
	public void printCanvas(Graphics g){m_canvasListener.print(g);}

	public void paintTabs(Graphics g){m_tabListener.paint(g);}
	public void printTabs(Graphics g){m_tabListener.print(g);}
	
	// printing a panel from an Applet
	public void printTabsApplet(Graphics g){m_tabListener.printApplet(g);}

	/**
	 * Linear search by tag; the first page whose tag matches wins when tags repeat, and a null tag
	 * or no match gives -1.
	 */
	public int getTabNumber(String tag){
		for(int i=0; i<getTabCount(); ++i)
			if(tag != null && tag.equals(getCanvas(i).getTag()))
				return i;
		return -1;
	}

	/**
	 * The hit test uses tab widths and origin from the last formatTabs pass, so it reflects the
	 * strip as last painted.
	 */
	public int getTabNumber(int x, int y){return m_tabListener.getTabNumber(x, y);}

	/**
	 * p is stored without a range check; getPage later clamps it, so an index past the end shows
	 * the last page.
	 */
	public void setSelectedTab(int p){
		m_displayPageIndex = p;
		updateDisplay(); 
		showSelectedTab();
	}

	public void showSelectedTab(){ m_tabListener.showSelectedTab(); }

	// return index of currently selected page
	// we guard against out of range problems. Generally,
	// callers should not rely on this
	public int getSelectedTab(){
		// Example: with 3 pages and index 5 this returns 2; with no pages min(5,-1) is -1 and
		// max(0,-1) is 0, so 0 comes back even though no page exists.
		return Math.max(0, Math.min(m_displayPageIndex, m_pages.size()-1));  
	}

	public int getTabCount(){return m_pages.size();}
	/**
	 * An index outside 0..size-1 is ignored silently.
	 */
	public void removeTabAt(int n){
		if((n >= 0) && (n < m_pages.size())){
			m_pages.removeElementAt(n);
			// Keeps the selected page selected when a page before it goes, and a valid page when it
			// goes itself; removing the last page leaves -1, which getSelectedTab and getPage clamp
			// back to 0.
			if(n < m_displayPageIndex) m_displayPageIndex--;
			// Example with 4 pages: if page 3 is selected and page 3 is removed, min(3, 2) leaves
			// 2, the new last page; if page 1 is removed while page 2 is selected, the index drops
			// to 1, which is the same page.
			m_displayPageIndex = Math.min(m_displayPageIndex, m_pages.size()-1);  
			updateDisplay();
			updateTabs();
		}
	}

	/**
	 * getPage clamps n, so a title comes back for any n while pages exist; with 3 pages,
	 * getTabTitle(10) returns the title of page 2. null is returned only when there are no pages
	 * or the title itself is null. The same clamping applies to getTabTag, setTabTitle, setTabTag,
	 * getCanvas(n) and updateCanvas(n).
	 */
	public String getTabTitle(int n){
		CanvasPage page = getPage(n);
		return page == null ? null : page.getCanvas().getTitle();
	}

	public String getTabTag(int n){
		CanvasPage page = getPage(n);
		return page == null ? null : page.getCanvas().getTag();
	}

	/**
	 * A null title is always written and always repaints the tabs; a title equal to the current
	 * one is skipped, which avoids a needless tab repaint.
	 */
	public void setTabTitle(int n, String title){
		CanvasPage page = getPage(n);         
		if(page == null) return;    
		String old = getTabTitle(n);
		if(title == null || ! title.equals(old)){   
			page.getCanvas().setTitle(title);
			updateTabs();
		}
	}

	/**
	 * The tabs are not repainted because getFormattedTabTitle draws only titles, never tags.
	 */
	public void setTabTag(int n, String tag){
		CanvasPage page = getPage(n);
		if(page == null) return;
		page.getCanvas().setTag(tag);
	}

	/**
	 * Scales the current page's size and scroll position by f and leaves auto zoom off; does
	 * nothing when there are no pages.
	 */
	public void zoom(double f){CanvasPage p = getPage(); if(p!=null) p.zoom(f);}
	public void zoomToRect(){
		CanvasPage p = getPage();
		if(p!=null) p.zoomToRect();
	}

	public void updateTabs(){ m_tabListener.updateTabs(); }

	/**
	 * Marks the page's double buffer stale. An immediate repaint, within 1000 ms, is asked for
	 * only when n resolves to the displayed page; any other page is re-rendered the next time it
	 * is painted, because paint checks m_redraw.
	 */
	public void updateCanvas(int n){
		CanvasPage page = getPage(n);
		if(page != null){
			page.initDisplay();  
			if(getPage() == page){        // current page
				Component c = m_view.getCanvasComponent();
				if(c != null) c.repaint(1000);
			}
		}
	}

	public void updateCanvas(){ updateCanvas(getSelectedTab()); }

	public SCanvasAWT getCanvas(int n){
		CanvasPage page = getPage(n);
		return page == null ? null : page.getCanvas(); 
	}

	public SCanvasAWT getCanvas(){ return getCanvas(getSelectedTab()); }

	// a hit action is an xml string
	// e.g. MENU TITLE=Alert => MENUITEM LABEL=Pizza => MSG TEXT='What did you order?'
	//      MENUITEM LABEL=Pasta => MSG TEXT='No pasta!'

	public void doHitAction(String action){doHitAction(action, 0, 0);}
	/**
	 * The action is parsed first, and a parse failure goes to doHitError. Dispatch then uses the
	 * tag name without regard to case. PAGE selects the tab whose tag matches TAG. LINK passes
	 * HREF to the view, with TARGET defaulting to _top. MENU builds parallel label and action
	 * arrays for the view. Any exception thrown during dispatch, including an unknown tag, is
	 * reported with the original action string. The mouse coordinates reach only the menu.
	 */
	public void doHitAction(String action, int mouseX, int mouseY){
 		if(action == null || action.length() < 1) return;
		XML.XMLElement x = new XML.XMLElement();   
		String parserError = null;
		try{
			x.parseString(action);
		}catch(Exception e){
			parserError = e.getLocalizedMessage();
		}
		// Parse errors are reported before the dispatch block so that a partly parsed element
		// never reaches the tag tests.
		if(parserError != null){
			m_view.doHitError(action, parserError);
			return;
		}
		try{
			if(x.getTagName() == null)
				throw new Exception("empty tag");
			if(x.getTagName().equalsIgnoreCase("PAGE")){
				String name = x.getProperty("TAG");
				if(name == null)
					throw new Exception("no tag specified");
				int tab = getTabNumber(name);
				if(tab<0)
					throw new Exception("page tag not found: " + name);
				setSelectedTab(tab);              
			}else if(x.getTagName().equalsIgnoreCase("LINK")){
				String href = x.getProperty("HREF");
				String target = x.getProperty("TARGET", "_top");
				if(href == null)
					throw new Exception("no href specified");
				m_view.doHitURL(href, target);
			}else if(x.getTagName().equalsIgnoreCase("MENU")){
				String title = x.getProperty("TITLE", "");
				// A MENU with neither a title nor children does nothing and reports no error.
				if((title.length() < 1) && (x.countChildren() < 1)) return;
				Vector vmi = new Vector();
				Enumeration e = x.enumerateChildren();
				while(e.hasMoreElements()){
					XML.XMLElement child = (XML.XMLElement)e.nextElement();
					// Children other than MENUITEM are skipped. A missing LABEL becomes item. The
					// action is the item's first child turned back into an XML string, so it is
					// itself a hit action that can later be passed to doHitAction. An item without
					// children gets an empty action, and any children after the first are ignored.
					if(child.getTagName() != null && child.getTagName().equalsIgnoreCase("MENUITEM")){
						String label = child.getProperty("LABEL", "item");
						String menuActionString = "";
 						if(child.countChildren() > 0){
							menuActionString = XML.getXMLString((XML.XMLElement)child.getChildren().firstElement());
						}
						vmi.addElement(label);
						vmi.addElement(menuActionString);
					}
				}
				// vmi holds label/action pairs one after the other; two items give 4 entries and n
				// = 2, with labels at 0 and 2 and actions at 1 and 3.
				int n = vmi.size() / 2;  
				String[] mi_labels = new String[n];
				String[] mi_actions = new String[n];
				for(int i=0; i<n; ++i){
					mi_labels[i] = (String)vmi.elementAt(2*i);
					mi_actions[i] = (String)vmi.elementAt(2*i+1);
				}
				m_view.doHitMenu(title, mi_labels, mi_actions, mouseX, mouseY);
			}else{
				 throw new Exception("unknown tag " + x.getTagName());
			}
		}catch(Exception e){
			m_view.doHitError(action, e.getLocalizedMessage());
		}
	}

	/**
	 * With no canvas component, a 100x100 size stands in, both for best-fit sizing and for the
	 * zoom factor in zoomToRect.
	 */
	Dimension getCanvasComponentSize(){
		Component c = m_view.getCanvasComponent();
		return c == null ? new Dimension(100, 100) : c.getSize(); 
	}


	public void addCanvas( SCanvasAWT canvas ) {
		addCanvas( canvas, m_pages.size() );
	}
	
	/**
	 * A null canvas is ignored. The position is clamped to 0..size, so -5 inserts at the front and
	 * 99 appends. The new page always becomes the selected page.
	 */
	public void addCanvas( SCanvasAWT canvas, int beforeThisPosition ){
		if(canvas == null) return;
		CanvasPage p = new CanvasPage(canvas);
		int offset = Math.max(0, Math.min(m_pages.size(), beforeThisPosition));
		m_pages.insertElementAt(p, offset);
		m_displayPageIndex = offset;
		updateDisplay();
		updateTabs();
	}

	CanvasPage getPage(){ return getPage(m_displayPageIndex); }
	/**
	 * With an empty list, min(-1, n) is at most -1 and max brings it to 0, which fails the size
	 * test, so null is returned only when there are no pages.
	 */
	CanvasPage getPage(int n){
		n = Math.max(0, Math.min(m_pages.size()-1, n));
		if(n >= m_pages.size()) return null;
		return (CanvasPage)m_pages.elementAt(n);
	}

	// convert mouse point to canvas structure point
	public Point getCanvasPointFromMouse(Point m){
		CanvasPage page = getPage();
		Point bp = getBorderPoint();
		if(page == null || m == null || bp == null) return null;
		Point pp = page.getPosition();
		// see CanvasComponentListener paint for bp and pp
		return new Point(m.x+pp.x-bp.x-CanvasPage.EXTRA_BORDER_PIXELS, 
			                m.y+pp.y-bp.y-CanvasPage.EXTRA_BORDER_PIXELS);  
	}

	/**
	 * Centres a page that is smaller than the component and gives 0 on any axis where the page
	 * fills or exceeds it; a 400-wide component with a 300-wide page gives x = 50. page.getSize
	 * may recompute the best fit when auto zoom is on.
	 */
	Point getBorderPoint(){
		Component c = m_view.getCanvasComponent();
		CanvasPage page = getPage();
		if(c == null || page == null) return null;
		Dimension cd = c.getSize();
		Dimension pd = page.getSize();
		int x = (pd.width >= cd.width) ? 0 : (cd.width-pd.width)/2;
		int y = (pd.height >= cd.height) ? 0 : (cd.height-pd.height)/2;
		return new Point(x, y);       
	}

	/**
	 * Recomputes which scroll bars show, clamps the scroll position, loads the bars, clears the
	 * hover and sweep overlays and repaints. The try/finally makes m_ignoreScrollBars hold only
	 * while the bars are changed from code, and clears it even if a view call throws. In auto
	 * zoom, or with no page, both bars are hidden. With no canvas component it returns before
	 * clearing the overlays.
	 */
	void updateDisplay(){
		Component canvasComponent = m_view.getCanvasComponent(); 
		if(canvasComponent == null) return;
		try{
			m_ignoreScrollBars = true;
			Adjustable hscroll = m_view.getScrollAdjustable(Adjustable.HORIZONTAL);
			Adjustable vscroll = m_view.getScrollAdjustable(Adjustable.VERTICAL);
			CanvasPage page = getPage();
			Dimension pageSize = page == null ? null : page.getSize();
			boolean autoZoom = (page == null) || page.getAutoZoom(); 
			boolean showHorizontalScrollBar = (!autoZoom) && (hscroll != null) && 
				(page != null) && (pageSize.width > canvasComponent.getSize().width); 
			boolean showVerticalScrollBar = (!autoZoom) && (vscroll != null) && 
				(page != null) && (pageSize.height > canvasComponent.getSize().height); 
			m_view.setScrollVisible(Adjustable.HORIZONTAL, showHorizontalScrollBar);
			m_view.setScrollVisible(Adjustable.VERTICAL, showVerticalScrollBar);
			if(page != null){ // reset m_position if out of range
				Dimension canvasSize = canvasComponent.getSize();
				Point pos = page.getPosition();
				// Example: page 800 wide, canvas 500, position 400 clamps to 300; when the page is
				// narrower than the canvas the difference is negative and the position becomes 0.
				int x = Math.max(0, Math.min(pos.x, pageSize.width - canvasSize.width));
				int y = Math.max(0, Math.min(pos.y, pageSize.height - canvasSize.height));
				page.m_position = new Point(x, y);
				if(showHorizontalScrollBar)
					setScrollInfo(hscroll, x, canvasSize.width, pageSize.width);
				if(showVerticalScrollBar)
					setScrollInfo(vscroll, y, canvasSize.height, pageSize.height);  
			}
		}finally{
			m_ignoreScrollBars = false;
		}
		// Hit and sweep rectangles are held in component coordinates that depend on the scroll
		// position and border offset, so they are stale after any layout change.
		m_canvasListener.clearAnnotationState();

		canvasComponent.repaint();
	}

	/**
	 * Maps pixels onto a fixed 0..1000 scale: the value is pos/pdim, the visible amount is
	 * cdim/pdim, the block step is 80% of the visible amount and the unit step is about 5 pixels,
	 * but at least 1. Example: pdim 2000, cdim 500, pos 300 gives value 150, visible 250, block
	 * 200 and unit round(2.5) = 3. Callers reach it only when pdim exceeds the canvas dimension.
	 * updateViewFromScrollbars reverses the mapping: 150/1000 * 2000 = 300.
	 */
	void setScrollInfo(Adjustable s, int pos, int cdim, int pdim){
		int p = Math.round(1000f * pos/(float)pdim);
		int v = Math.round(1000f * cdim/(float)pdim);
		int b = (int)Math.round(v * 0.8);
		int u = Math.max(1, Math.round(1000*5/(float)pdim));
		s.setMinimum(0);
		s.setMaximum(1000);
		s.setValue(p);
		s.setVisibleAmount(v);
		s.setBlockIncrement(b);      
		s.setUnitIncrement(u);      
	}

	/**
	 * Per-page state: the canvas, its zoomed size and scroll position, the auto-zoom flag, the
	 * last sweep rectangle as fractions of page size, a cached render buffer with its size, the
	 * formatted tab width and a flag that forces re-rendering.
	 */
	class CanvasPage{
		/**
		 * Width of the background frame painted around the canvas inside the page;
		 * getCanvasPointFromMouse subtracts it too, so mouse points line up with canvas drawing.
		 */
		static final int EXTRA_BORDER_PIXELS = 2;
		SCanvasAWT m_canvas = null;
		Dimension m_size = new Dimension(100, 100);
		Point m_position = new Point(0, 0);
		boolean m_autoZoom = true;
		SCanvasRectangle m_lastSweepRect = null;
		Dimension m_doubleBufferSize = null;
		Image m_doubleBufferImage = null;
		/**
		 * Replaced with the title width plus 10 on every formatTabs pass.
		 */
		int m_tabWidth = 10; // overwritten later
		boolean m_redraw = true;

		CanvasPage(SCanvasAWT c){m_canvas = c;}
		SCanvasAWT getCanvas(){return m_canvas;}
		/**
		 * In auto zoom the size is refit to the component on every call, so it follows resizes;
		 * otherwise it keeps the size last set by a zoom.
		 */
		Dimension getSize(){
			if(m_autoZoom)
				m_size = m_canvas.getBestFitSize(getCanvasComponentSize());   
			return m_size;
		}
		/**
		 * Auto zoom pins the page to the origin, which discards any scroll position kept from an
		 * earlier manual zoom.
		 */
		Point getPosition(){
			if(m_autoZoom) m_position = new Point(0, 0);
			return m_position;
		}

		boolean getAutoZoom(){return m_autoZoom;}
		void setAutoZoom(boolean b){m_autoZoom = b;}

		/**
		 * getSize runs before auto zoom is turned off, so the first zoom scales the current
		 * best-fit size. Example: size 400x300 at position (100,50) with f = 2 becomes 800x600 at
		 * (200,100), which keeps the same page point at the top-left; updateDisplay then clamps
		 * the position.
		 */
		void zoom(double f){
			Dimension d = getSize();
			Point p = getPosition();
			setAutoZoom(false);
			setCanvasZoom((int)(p.x * f), (int)(p.y * f), (int)(d.width * f), (int)(d.height * f));  
		}

		void setCanvasZoom(int x, int y, int w, int h){
			m_position = new Point(x, y);
			m_size = new Dimension(w, h);
			updateDisplay();
		}

		/**
		 * The sweep fractions are turned into pixels of the current size, and sweeps smaller than
		 * 5 pixels on either side are ignored. The scale factor makes the swept area fill the
		 * component on its tighter axis. Example: page 400x300 with sweep (0.25,0.25,0.5,0.5)
		 * gives 100,75,200,150; in a 400x300 component f = min(2,2) = 2, so the page becomes
		 * 800x600 at position (200,150).
		 */
		void zoomToRect(){
			if((m_lastSweepRect == null) || (m_lastSweepRect.getWidth() == 0.0) || (m_lastSweepRect.getHeight() == 0.0))
				return;   
			Dimension d = getSize();
			int sx = (int)(d.width * m_lastSweepRect.getX());  
			int sy = (int)(d.height * m_lastSweepRect.getY());  
			int sw = (int)(d.width * m_lastSweepRect.getWidth());  
			int sh = (int)(d.height * m_lastSweepRect.getHeight());

			if(sw < 5 || sh < 5) return;

			Dimension cd = getCanvasComponentSize();  
			double f = Math.min(cd.width/(double)sw, cd.height/(double)sh);
			int zw = (int)(d.width * f);
			int zh = (int)(d.height * f);  
			int zx = (int)(sx * f);
			int zy = (int)(sy * f);
			setAutoZoom(false);
			setCanvasZoom(zx, zy, zw, zh);
		}

		// causes display to get re-rendered
		public void initDisplay(){
			m_redraw = true;
		}
	}

	/**
	 * Draws and hit-tests the tab strip. Two square scroll buttons occupy the first 2*m_tabHeight
	 * pixels, and tabs follow from m_tabOrigin. Layout is computed lazily during paint and cached
	 * until updateTabs clears m_formatted.
	 */
	class TabComponentListener implements MouseListener, ComponentListener{

		/**
		 * False after updateTabs; clicks are ignored until the next paint has run formatTabs.
		 */
		boolean m_formatted = false;
		int m_tabHeight = 10;   // includes space above and below lettering
		int m_fontAscent = 10;
		/**
		 * X of the first tab's left edge; it goes below the button edge, or negative, when the
		 * strip is scrolled.
		 */
		int m_tabOrigin = 0;
		int m_totalWidth = 10;
		int m_windowWidth = 100;

		public TabComponentListener(){}

		public void componentResized(ComponentEvent e){updateTabs();}
		public void componentMoved(ComponentEvent e){}
		public void componentShown(ComponentEvent e){}
		public void componentHidden(ComponentEvent e){}

		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
		public void mousePressed(MouseEvent e){}  
		/**
		 * The first button square scrolls left and the second scrolls right; a click anywhere else
		 * selects the tab under it. At exactly x == m_tabHeight the first test wins.
		 */
		public void mouseReleased(MouseEvent e){ 
			if(! leftButtonEvent(e)) return;
			if(! m_formatted) return;
			int x = e.getX();
			int y = e.getY();
			if(y < 0 || y > m_tabHeight) return;
			if(x >= 0 && x <= m_tabHeight){  
				doLeftScroll();
			}else if(x >= m_tabHeight && x <= 2*m_tabHeight){
				doRightScroll();
			}else{
				int tab = getTabNumber(x, y);
				if(tab < 0) return;
				setSelectedTab(tab); 
			}
		}

		/**
		 * Raises the origin by 80% of the space right of the buttons: with width 500 and tab
		 * height 20, by 368 pixels. formatTabs then pulls it back to the button edge whenever it
		 * passes that edge.
		 */
		void doLeftScroll(){
			m_tabOrigin += (int)((m_windowWidth - 2*m_tabHeight) * 0.8);
			updateTabs();
		}

		void doRightScroll(){
			m_tabOrigin -= (int)((m_windowWidth - 2*m_tabHeight) * 0.8);
			updateTabs();
		}

		/**
		 * Shifts the origin so the selected tab is fully visible with a 10-pixel margin. A tab
		 * wider than the space is aligned to the button edge. It uses widths from the last layout,
		 * so a newly added page still has its initial width of 10. Example: window 500, tab height
		 * 20, tab at 480 with width 60 ends at 540, which is past 490, so the origin drops by 50.
		 */
		void showSelectedTab(){
			int tab = getSelectedTab();
			int tabOffset = getTabOffset(tab);
			int tabWidth = getTabWidth(tab);
			if(tabWidth >= m_windowWidth - 2*m_tabHeight){
				m_tabOrigin -= tabOffset - 2*m_tabHeight;
			}else if(tabOffset + tabWidth > m_windowWidth - 10){
				m_tabOrigin -= tabOffset + tabWidth - (m_windowWidth - 10); 
			}else if(tabOffset < 2*m_tabHeight + 10){
				m_tabOrigin -= tabOffset - (2*m_tabHeight + 10); 
			}
			updateTabs();
		}

		/**
		 * Layout is not done here; it only marks the layout stale and asks for a repaint, and
		 * paint reformats.
		 */
		void updateTabs(){
			m_formatted = false;
			Component c = m_view.getTabComponent();
			if(c != null) c.repaint();   
		}

		void updateTabs(long timeMilliseconds){
			m_formatted = false;
			Component c = m_view.getTabComponent();
			if(c != null) c.repaint(timeMilliseconds);   
		}

		/** paint for printing */
		public void printApplet(Graphics applet_graphics){paint(applet_graphics, true);}
		public void print(Graphics g){ paint(g, false); }
		public void paint(Graphics g){ paint(g, false); }
		/**
		 * Layout must come first because both painting steps read its results. applet_paint draws
		 * titles through SGraphTextAWT.paintTextPixels instead of drawString.
		 */
		public void paint(Graphics g, boolean applet_paint){
			Component c = m_view.getTabComponent();
			if(c == null) return;
			formatTabs(g, c.getSize());
			paintTabScrollButtons(g);
			paintTabs(g, applet_paint);
		}

		/**
		 * Walks the tabs left to right, adding widths. A point left of the current tab's edge
		 * returns -1 at once, as does a point past the last tab.
		 */
		int getTabNumber(int x, int y){
			int ox = m_tabOrigin;
			int n = getTabCount();
			for(int i=0; i<n; ++i){
				CanvasPage page = getPage(i);
				if(page == null) continue;
				if(x < ox) return -1;
				else if(x < ox + page.m_tabWidth) return i;
				ox += page.m_tabWidth;
			}
			return -1;
		}

		/**
		 * Right edge of the last tab. With no pages, getTabOffset gives 0 and getTabWidth falls
		 * back to 10, so the result is 10.
		 */
		int getTabEnd(){
			int n = getTabCount();
			return getTabOffset(n-1) + getTabWidth(n-1);
		}

		/**
		 * For p <= 0 this returns the origin, and an index at or beyond the tab count yields 0.
		 */
		int getTabOffset(int p){        // offset of left edge of p-th tab
			int ox = m_tabOrigin;
			int n = getTabCount();
			for(int i=0; i<n; ++i){
				if(i >= p) return ox;
				CanvasPage page = getPage(i);
				if(page == null) continue;
				ox += page.m_tabWidth;
			}
			return 0;
		}

		int getTabWidth(int p){
			CanvasPage page = getPage(p);
			if(page == null) return 10;
			return  page.m_tabWidth;
		}

		/**
		 * A null or # title becomes Page followed by the 1-based index, so index 0 shows Page 1.
		 */
		String getFormattedTabTitle(int n){
			String s = getTabTitle(n);
			if(s == null || s.equals("#"))  
				s = "Page " + Integer.toString(n+1);  
			return s;
		}

		/**
		 * Tab height is the font height capped at the strip height, and each width is the title
		 * width plus 10. The origin stays scrolled only while it sits at or left of the button
		 * edge and the tabs overflow; it is then pulled right so no gap opens after the last tab.
		 * Example: width 500, tab height 20, total 800, origin -400: -400 + 800 = 400 < 500, so
		 * the origin becomes -300. In every other case it resets to 2*m_tabHeight, so tabs that
		 * fit cannot be scrolled.
		 */
		void formatTabs(Graphics g, Dimension d){
			if(m_formatted) return;
			FontMetrics fm = g.getFontMetrics();
			m_tabHeight = Math.min(fm.getHeight(), d.height);  
			m_windowWidth = d.width;
			m_fontAscent = fm.getAscent();
			int totalWidth = 0;
			int n = getTabCount();
			for(int i=0; i<n; ++i){
				CanvasPage page = getPage(i);
				if(page == null) continue;
				page.m_tabWidth = fm.stringWidth(getFormattedTabTitle(i))+10;  
				totalWidth += page.m_tabWidth;
			}
			if(m_tabOrigin <= 2*m_tabHeight && 
					totalWidth > d.width-2*m_tabHeight){    
				if(m_tabOrigin + totalWidth < d.width) 
					m_tabOrigin = d.width - totalWidth;
			}else m_tabOrigin = 2*m_tabHeight;  
			m_formatted = true;
		}

		/**
		 * An arrow is black when scrolling that way shows more tabs and gray otherwise: the left
		 * arrow when tabs sit under the buttons, the right arrow when the last tab ends past the
		 * window. Arrow points sit at 20%, 50% and 80% of the button size.
		 */
		void paintTabScrollButtons(Graphics g){
			int ts = m_tabHeight;
			int tie = (int)(ts * 0.2);       
			int tbe = (int)(ts * 0.8);       
			int tme = (int)(ts * 0.5);       
			g.setColor(Color.lightGray); 
			g.fillRect(0, 0, m_tabHeight*2, 1000);
			paintTabButtonOutline(g, ts, 0);
			paintTabButtonOutline(g, ts, ts);  
			g.setColor((m_tabOrigin < m_tabHeight*2) ? Color.black : Color.gray);  
			g.fillPolygon( new int[]{tbe, tie, tbe}, 
								   	 	     	    new int[]{tie, tme, tbe}, 3);  
			g.setColor((getTabEnd() > m_windowWidth) ? Color.black : Color.gray);
			g.fillPolygon( new int[]{m_tabHeight+tie+1, m_tabHeight+tbe+1, m_tabHeight+tie+1}, 
								   	 	     	    new int[]{tie, tme, tbe}, 3);
		}

		/**
		 * Gives a raised look: a black box, white top and left inner edges, dark gray bottom and
		 * right edges, and it leaves the colour set to black.
		 */
		void paintTabButtonOutline(Graphics g, int ts, int tabL){
			g.setColor(Color.black);  
			g.drawRect(tabL, 0, ts, ts);
			g.setColor(Color.white);  
			g.drawLine(tabL+1, 1, tabL+1, ts-2);  
			g.drawLine(tabL+1, 1, tabL+ts-1, 1);
			g.setColor(Color.darkGray);  
			g.drawLine(tabL+ts-1, 2, tabL+ts-1, ts-1);  
			g.drawLine(tabL+1, ts-1, tabL+ts-1, ts-1);
			g.setColor(Color.black);  
		}

		/**
		 * Limits drawing to the area right of the buttons and restores the saved clip at the end;
		 * with no clip, the strip's own bounds stand in. After the last tab, the rest of the strip
		 * is filled gray.
		 */
		void paintTabs(Graphics g, boolean applet_print){  
			Rectangle clip_bounds = g.getClipBounds();
			if(clip_bounds == null)   
				clip_bounds = new Rectangle(0, 0, m_windowWidth, m_tabHeight+5);  
			g.clipRect(m_tabHeight*2, 0, m_windowWidth, 1000);
			g.setColor(Color.black);  
			g.drawLine(0, 0, m_windowWidth, 0);
			int ox = m_tabOrigin;
			int n = getTabCount();
			for(int i=0; i<n; ++i){
				int tabL = ox;
				CanvasPage page = getPage(i);
				if(page == null) continue;
				int tabW = page.m_tabWidth;
				ox += tabW;            
				String title = getFormattedTabTitle(i);
				boolean selected = (i == getSelectedTab());
				// ox has already moved past this tab, so tabs skipped outside the window still
				// push later tabs to their right positions.
				if(tabL + tabW < m_tabHeight*2 || tabL > m_windowWidth) continue;
				g.setColor(Color.lightGray); 
				g.fillRect(tabL, 1, tabW, 1000);
				if(selected){
					g.setColor(Color.white); 
					g.fillPolygon( new int[]{tabL+1, tabL+tabW-1, tabL+tabW-1, tabL+tabW-3, 
																	 tabL+4, tabL+1, tabL+1},  // chamfered
								   	 new int[]{1,       1,         m_tabHeight-3, m_tabHeight, 
	                                           m_tabHeight, m_tabHeight-3, 1}, 7);  // chamfered
				}
				g.setColor(Color.black);
				g.drawLine(tabL+tabW-1, 0, tabL+tabW-1, m_tabHeight-2);
				g.drawLine(tabL, 0, tabL, m_tabHeight-3);  
				g.drawLine(tabL, m_tabHeight-3, tabL+3, m_tabHeight);   
				g.drawLine(tabL+tabW-3, m_tabHeight, tabL+tabW, m_tabHeight-3);   
				g.drawLine(tabL+3, m_tabHeight, tabL+tabW-3, m_tabHeight);
				g.drawLine(tabL+tabW, 0, tabL+tabW, m_tabHeight-3);
				g.setColor(Color.white); 
				g.drawLine( tabL+1, 1, tabL+1, m_tabHeight-3);  
				g.drawLine(tabL+1, 1, tabL+tabW-1, 1);
				g.setColor(Color.black);
				if(applet_print)
					SGraphTextAWT.paintTextPixels(g, title, tabL+5, m_fontAscent, 0, 0, false);
				else
					g.drawString(title, tabL+5, m_fontAscent);  
			}
			g.setColor(Color.lightGray); 
			g.fillRect(ox, 1, 1000, 1000);
			g.setClip(clip_bounds);
		}

	}

	/**
	 * Paints and prints the selected page and tracks the mouse over the canvas for hit regions,
	 * the location and hit labels, and sweep rectangles.
	 */
	class CanvasComponentListener implements MouseListener, MouseMotionListener, ComponentListener{

		public void componentResized(ComponentEvent e){updateDisplay();}
		public void componentMoved(ComponentEvent e){}
		public void componentShown(ComponentEvent e){}
		public void componentHidden(ComponentEvent e){}

		/**
		 * Printing renders the page straight into og without the double buffer, so output is not
		 * limited to a cached screen image. og is left translated afterwards.
		 */
		public void print(Graphics og){

			Component canvasComponent = m_view.getCanvasComponent();
			if(canvasComponent == null) return;
			Dimension cd = canvasComponent.getSize();
			CanvasPage page = getPage();

			// renders directly, without the double buffer
			
			if(page == null){            // fill background color
				og.setColor(Color.lightGray);
				og.fillRect(0, 0, cd.width, cd.height);
				return;
			}
			Dimension pd = page.getSize();
			Point bp = getBorderPoint(); 
			Color backColor = page.getCanvas().getBackgroundColor();
			paintBorders(og, pd, cd, bp, backColor);
			Point pp = page.getPosition(); 
			og.translate(-pp.x+bp.x, -pp.y+bp.y);
			paintCanvasPage(og, page, true);        
		}
		
		/**
		 * Each axis is handled on its own. An offset under 5 pixels is filled with the page
		 * background and widened to the full component, so no gray band thinner than 5 pixels
		 * appears and no frame line is drawn on that axis. Otherwise the outside is filled gray
		 * with a black one-pixel line around the page, or with the background colour on both when
		 * m_backgroundBorders is set. Example: bp.x = 2 fills both side strips with the background
		 * and treats x as 0..width.
		 */
		void paintBorders(Graphics og, Dimension pd, Dimension cd, Point bp, Color backColor){
			// paint the gray boundaries outside of the pd-size page
			int x0 = bp.x;
			int x1 = bp.x + pd.width;
			int y0 = bp.y;
			int y1 = bp.y + pd.height;
			Color outsideColor = Color.lightGray;
			Color insideColor = Color.black;
			if(m_backgroundBorders){
				outsideColor = backColor;
				insideColor = backColor;
			}
			if(x0 < 5){           // small position becomes 0
				og.setColor(backColor);
				og.fillRect(0, 0, x0, cd.height);  // left
				og.fillRect(x1, 0, cd.width - x1, cd.height); // right
				x0 = 0;
				x1 = cd.width;
			}       
			if(y0 < 5){           // small position becomes 0
				og.setColor(backColor);
				og.fillRect(0, 0, cd.width, y0);   // top
				og.fillRect(0, y1, cd.width, cd.height - y1);  // bottom
				y0 = 0;
				y1 = cd.height;
			}
			if(x0 > 0){
				og.setColor(outsideColor);
				og.fillRect(0, 0, x0, cd.height);  // left
				og.fillRect(x1, 0, cd.width - x1, cd.height); // right
				og.setColor(insideColor);
				og.drawLine(x0-1, y0-1, x0-1, y1);  // left
				og.drawLine(x1, y0-1, x1, y1);      // right
			}       
			if(y0 > 0){
				og.setColor(outsideColor);
				og.fillRect(0, 0, cd.width, y0);   // top
				og.fillRect(0, y1, cd.width, cd.height- y1);  // bottom
				og.setColor(insideColor);
				og.drawLine(x0-1, y0-1, x1, y0-1);  // top
				og.drawLine(x0-1, y1, x1, y1);    // bottom
			}
		}

		static final int EXTRA_BORDER_PIXELS = CanvasPage.EXTRA_BORDER_PIXELS;
		/**
		 * Paints a background frame EXTRA_BORDER_PIXELS wide inside the page, clips to the page,
		 * and hands the canvas the page size minus the frame on both sides. Example: a 400x300
		 * page gives a 396x296 canvas drawn from (2,2).
		 */
		void paintCanvasPage(Graphics g, CanvasPage page, boolean isPrinting){

			SCanvasAWT c = page.getCanvas();
			Dimension d = page.getSize();

			// just paint the frame around the canvas
			do{ // paint the top structure frame 
				g.setColor(c.getBackgroundColor());  // backColor
				g.fillRect(0, 0, d.width, EXTRA_BORDER_PIXELS);
			}while(false);
			do{ // paint a small rectangle hiding the axes from the bottom border
				g.setColor(c.getBackgroundColor());
				g.fillRect(0, d.height-EXTRA_BORDER_PIXELS, d.width, EXTRA_BORDER_PIXELS);
			}while(false);
			do{ // paint a small rectangle hiding the axes from the left border
				g.setColor(c.getBackgroundColor());
				g.fillRect(0, 0, EXTRA_BORDER_PIXELS, d.height);
			}while(false);
			do{ // paint a small rectangle hiding the axes from the right border
				g.setColor(c.getBackgroundColor());
				g.fillRect(d.width-EXTRA_BORDER_PIXELS, 0, EXTRA_BORDER_PIXELS, d.height);
			}while(false);
			// end frame
			
			// clip region for drawing to the inside size of structure
			g.clipRect(0, 0, d.width, d.height);
			// The canvas gets the page size minus the frame on both sides, and draws after being
			// translated inward by one frame width.
			c.setSize(d.width-2*EXTRA_BORDER_PIXELS, d.height-2*EXTRA_BORDER_PIXELS); 
			g.translate(EXTRA_BORDER_PIXELS, EXTRA_BORDER_PIXELS);
			if(isPrinting)
				page.getCanvas().print(g);
			else
				page.getCanvas().paint(g);
			g.translate(-EXTRA_BORDER_PIXELS, -EXTRA_BORDER_PIXELS);
		}

		/**
		 * Reuses the page's buffer unless m_redraw is set or the page size changed, which makes
		 * hover repaints cheap. If createImage or getGraphics gives null, nothing is drawn this
		 * time. A render failure replaces the page with a red message on white.
		 */
		public synchronized void paint(Graphics og){
			og.setPaintMode();
			Component canvasComponent = m_view.getCanvasComponent();       
			if(canvasComponent == null) return;
			Dimension cd = canvasComponent.getSize();
			CanvasPage page = getPage();
			if(page == null){            // fill background color
				og.setColor(Color.lightGray);
				og.fillRect(0, 0, cd.width, cd.height);
				return;
			}
			Dimension pd = page.getSize();
			Point bp = getBorderPoint(); 
			Image doubleBufferImage = page.m_doubleBufferImage;
			Dimension doubleBufferSize = page.m_doubleBufferSize;
			String rendererError = null;
			try{

				// render to double buffer, if necessary
				if(page.m_redraw || (doubleBufferImage == null) || 
								(doubleBufferSize == null) ||
			                    (doubleBufferSize.width != pd.width) ||
								(doubleBufferSize.height != pd.height)){
									 
					// The flag and the old buffer are cleared before rendering, so after a failure
					// the null image forces a fresh render on the next paint instead of reusing a
					// stale buffer.
					page.m_redraw = false;
					page.m_doubleBufferImage = null;
					doubleBufferImage = canvasComponent.createImage(pd.width, pd.height);
					if(doubleBufferImage == null) return;
					Graphics dg = doubleBufferImage.getGraphics();
					if(dg == null) return;
					paintCanvasPage(dg, page, false);
					dg.dispose();
					doubleBufferSize = pd;
					page.m_doubleBufferImage = doubleBufferImage;
					page.m_doubleBufferSize = doubleBufferSize;

				}
			}catch(OutOfMemoryError e){
				rendererError = "Error during display: Out of memory";
			}catch(Exception e){
				rendererError = "Error during display: " + e.getLocalizedMessage();
			} 
			if(rendererError != null){
				og.setColor(Color.white);
				og.fillRect(0, 0, cd.width, cd.height);
				og.setFont(new Font("Default", Font.BOLD, 20));
				og.setColor(Color.red);
				og.drawString(rendererError, 15, 30);
			}else{
				// Borders are painted and the buffer is copied at the scroll and border offset;
				// the translation is undone before the overlays, which are kept in component
				// coordinates.
				paintBorders(og, pd, cd, bp, page.getCanvas().getBackgroundColor());
				 Point pp = page.getPosition(); 
				int delta_x = -pp.x+bp.x;
				int delta_y = -pp.y+bp.y;
				og.translate(delta_x, delta_y);
				og.drawImage(doubleBufferImage, 0, 0, doubleBufferSize.width, 
										 doubleBufferSize.height, 0, 0,
								         doubleBufferSize.width, doubleBufferSize.height, 
								         canvasComponent);
				og.translate(-delta_x, -delta_y);
				og.setColor(page.getCanvas().getPaletteColor(1));  // plot_color
				paintLeftLabel(og);  
				paintRightLabel(og);  
				paintHitRect(og);
			}
		}

		final int SWEEP_OFF = 0;
		final int SWEEP_WAIT_FOR_MOUSE = 1;
		final int SWEEP_ON = 3;
		/**
		 * Moves through states: a press goes to WAIT_FOR_MOUSE, a drag beyond 10 pixels goes to
		 * ON, a release finishes either a sweep or a click, and leaving the component cancels.
		 */
		int m_sweepRectMode = SWEEP_OFF;  // SWEEP_OFF, SWEEP_WAIT_FOR_MOUSE, SWEEP_ON
		Rectangle m_sweepRect = null;
		Point m_sweepPoint = null;         

		/**
		 * Called by updateDisplay; it resets only the fields and schedules no repaint, leaving
		 * updateDisplay's full repaint to clear the overlays.
		 */
		void clearAnnotationState(){
			m_hit = null;
			m_hitRect = null;
			m_sweepRect = null;
			m_mouseString = null;
			m_leftLabel = null;
			m_rightLabel = null;
			m_sweepRectMode = SWEEP_OFF;
		}
		
		public void mouseClicked(MouseEvent e){
		}

		/**
		 * Records only the anchor; the sweep starts later in mouseDragged, so small movement
		 * during a click still counts as a click.
		 */
		public void mousePressed(MouseEvent e){
			if(! leftButtonEvent(e)) return;
			int x = e.getX();
			int y = e.getY();
			m_sweepPoint = new Point(x, y);
			m_sweepRectMode = SWEEP_WAIT_FOR_MOUSE;
			showHit(x, y);                  
		}

		/**
		 * Ending a sweep stores m_lastSweepRect but does not zoom; zoomToRect must be called for
		 * that. Any other release runs the hit action under the pointer.
		 */
		public void mouseReleased(MouseEvent e){
			if(! leftButtonEvent(e)) return;
			int x = e.getX();
			int y = e.getY();
			if(m_sweepRectMode == SWEEP_ON){
				updateRect(x, y);
				endRect();
				repaintCanvasComponent();
			}else{
				doHit(x, y);
			}
			m_sweepRectMode = SWEEP_OFF;
		}

		public void mouseDragged(MouseEvent e){
			int x = e.getX();
			int y = e.getY();
			// The threshold is more than 10 pixels on either axis: a press at (100,100) dragged to
			// (105,112) starts a sweep with a 5x12 rectangle.
			if(m_sweepRectMode == SWEEP_WAIT_FOR_MOUSE && 
						(Math.abs(x - m_sweepPoint.x) > 10 || Math.abs(y - m_sweepPoint.y) > 10)){
				m_sweepRectMode = SWEEP_ON;
				m_sweepRect = new Rectangle(m_sweepPoint.x, m_sweepPoint.y, x-m_sweepPoint.x, y-m_sweepPoint.y);
				xorRect(m_sweepRect);
				hideHit();
				setMouseString(null);
			}else if(m_sweepRectMode == SWEEP_ON){
				updateRect(x, y);
			}else{
				showHit(x, y);
				setMouseString(x, y);
			}
		}

		public void mouseMoved(MouseEvent e){
			int x = e.getX();
			int y = e.getY();
			if(m_sweepRectMode != SWEEP_ON){  // must be OFF or WAIT_FOR_MOUSE
				showHit(x, y);
				setMouseString(x, y);
			}
		}

		/**
		 * Sentinel coordinates make the next setMouseString recompute even if the pointer comes
		 * back at the same pixel.
		 */
		public void mouseEntered(MouseEvent e){
			m_mouseX = -99999;
			m_mouseY = -99999; 
		}

		/**
		 * A sweep in progress is still recorded as m_lastSweepRect; hover overlays are cleared and
		 * the whole canvas is repainted.
		 */
		public void mouseExited(MouseEvent e){
			if(m_sweepRectMode == SWEEP_ON) endRect();
			hideHit();
			setMouseString(null);   
			repaintCanvasComponent();        
			m_sweepRectMode = SWEEP_OFF;
		}

		String m_mouseString = null;
		int m_mouseX = -99999;
		int m_mouseY = -99999;
		/**
		 * Repeated calls at the same pixel are skipped. The mouse point is mapped to canvas
		 * coordinates and then to canvas values, and the result is formatted as two lines, x= and
		 * y=. When the canvas returns no value, an empty string is shown.
		 */
		void setMouseString(int x, int y){
			if(! m_showMouse){setMouseString(null); return;}
			if(x == m_mouseX && y == m_mouseY) return;
			m_mouseX = x;      
			m_mouseY = y;      
			CanvasPage page = getPage();
			if(page == null) return;
			SCanvasPoint pt = page.getCanvas().getValueFromPoint(getCanvasPointFromMouse(new Point(x, y)));
			String s = (pt == null) ? "" : 
				"x=" +
				SCanvasPaneController.m_locatorNumberFormat.format(pt.getX()) + "\ny=" + 
				SCanvasPaneController.m_locatorNumberFormat.format(pt.getY());

			setMouseString(s);
		}
		/**
		 * A null string always goes through, which hides the label; a string equal to the last one
		 * is skipped to avoid repaints.
		 */
		void setMouseString(String s){
			if(s == null || ! s.equals(m_mouseString)){
				m_mouseString = s;
				setLeftLabel(m_mouseString);       
			}
		}
		void startRect(int x, int y){
			m_sweepRect = new Rectangle(x, y, 0, 0);
			xorRect(m_sweepRect);
		}
		/**
		 * XOR drawing undoes itself, so the first call erases the old outline and the second draws
		 * the resized one.
		 */
		void updateRect(int x, int y){
			if(m_sweepRect == null) return;
			xorRect(m_sweepRect);
			m_sweepRect.width = x-m_sweepRect.x;
			m_sweepRect.height = y-m_sweepRect.y;
			xorRect(m_sweepRect);
		}
		/**
		 * Erases the outline, maps the anchor corner into canvas pixels and divides by the page
		 * size to get fractions, which zoomToRect later scales back. A sweep dragged up or left
		 * has a negative size and is normalised by moving the origin. Example: page 400x300,
		 * anchor (200,150), width -100 gives x 0.5 and w -0.25, which become x 0.25 and w 0.25.
		 */
		void endRect(){
			if(m_sweepRect == null) return;
			xorRect(m_sweepRect);
			CanvasPage page = getPage();
			if(page == null) return;
			Dimension d = page.getSize();
			Point sweepPoint = getCanvasPointFromMouse(new Point(m_sweepRect.x, m_sweepRect.y));   
			if(sweepPoint == null) return;
			float x = (float)sweepPoint.x/d.width;
			float y = (float)sweepPoint.y/d.height;
			float width = (float)m_sweepRect.width/d.width;
			float height = (float)m_sweepRect.height/d.height;
			if(width < 0){x += width; width = -width;}
			if(height < 0){y += height; height = -height;}
			page.m_lastSweepRect = new SCanvasRectangle(x, y, width, height);
			m_sweepRect = null;  
		}

		/**
		 * Draws straight onto the component's graphics outside paint, so a full repaint wipes the
		 * outline; the graphics is disposed afterwards.
		 */
		void xorRect(Rectangle r){
			if(r == null) return;
			Component c = m_view.getCanvasComponent();
			if(c == null) return;
			Graphics g = c.getGraphics();
			xorRect(g, r);
			if(g != null) g.dispose();
		}
		
		/**
		 * Outlines under 4 pixels on both axes are skipped on the erase pass as well as the draw
		 * pass, so the pair stays balanced. On a zero-height or zero-width side the second line is
		 * skipped, because drawing it twice in XOR would erase it.
		 */
		void xorRect(Graphics g, Rectangle r){
			int x0 = r.x;
			int y0 = r.y;
			int x1 = x0 + r.width;
			int y1 = y0 + r.height;
			if(Math.abs(r.width) < 4 && Math.abs(r.height) < 4) return;
			g.setColor(Color.black);
			g.setXORMode(Color.white);
			g.drawLine(x0, y0, x1, y0);
			if(y0 != y1) g.drawLine(x0, y1, x1, y1);
			g.drawLine(x0, y0, x0, y1);
			if(x0 != x1) g.drawLine(x1, y0, x1, y1);
		}

		SCanvasHit m_hit = null;
		Rectangle m_hitRect = null;        

		/**
		 * Regions with an action are highlighted with an XOR yellow fill, and every hit gets a
		 * black outline; negative sizes are normalised first.
		 */
		void paintHitRect(Graphics g){
			 if(m_hitRect == null) return;
			 String action = m_hit.getAction();
			 boolean hasAction = (action != null) && action.length() > 0;
			 int x = Math.min(m_hitRect.x, m_hitRect.x+m_hitRect.width);
			 int y = Math.min(m_hitRect.y, m_hitRect.y+m_hitRect.height);
			 int w = Math.abs(m_hitRect.width);
			 int h = Math.abs(m_hitRect.height);
			 if(hasAction){
				 g.setColor(Color.black);
				 g.setXORMode(Color.yellow);
				 g.fillRect(x, y, w, h);
			 }
			 g.setColor(Color.black);
			 g.setPaintMode();
			 g.drawRect(x, y, w, h);     
		}

		/**
		 * With active regions off, the hit is cleared and the label and outline are hidden. The
		 * same hit as before returns early, so moving inside one region causes no repaints.
		 */
		void showHit(int x, int y){
			if(! m_showActiveRegions) 
				m_hit = null;
			else{
				CanvasPage page = getPage();
				if(page == null) return;
				SCanvasHit hit = page.getCanvas().getHit(getCanvasPointFromMouse(new Point(x, y)));
				if(m_hit != null && m_hit.equals(hit)) return;  
				m_hit = hit;
			}
			showHitLabel();
			showHitRect();
		}

		/**
		 * Converts the hit from page to component coordinates using border minus scroll offset,
		 * and widens small regions toward 10 pixels: a width of 4 grows by 3 on each side to 10,
		 * while a width of 5 grows by 2 to 9 because of integer division. The old and new areas
		 * are repainted with a 3-pixel margin so the outline edges are cleared.
		 */
		void showHitRect(){
			CanvasPage page = getPage();
			if(page == null) return;
			Rectangle r = null;
			if(m_hit != null){
				Point pp = page.getPosition(); 
				Point bp = getBorderPoint(); 
				r = new Rectangle(m_hit.getRectangle(page.getCanvas()));
				r.translate(-pp.x+bp.x, -pp.y+bp.y);
				if(r.width < 10) r.grow((10-r.width)/2, 0);
				if(r.height < 10) r.grow(0, (10-r.height)/2);
			}

			Rectangle oldRect = m_hitRect;
			m_hitRect = r;
			if(r == oldRect || (r != null && r.equals(oldRect))) return;
			if(oldRect != null) repaintCanvasComponent(oldRect, 3);
			if(r != null) repaintCanvasComponent(r, 3);
		}

		void showHitLabel(){
			if(m_hit != null)
				setRightLabel(m_hit.getLabel());
			else setRightLabel(null);
		}

		/**
		 * showHit refreshes m_hit for the exact click point first, so the action belongs to the
		 * region under the release, not the one last hovered.
		 */
		void doHit(int x, int y){
			showHit(x, y);
			if(m_hit == null) return;
			String action = m_hit.getAction();
			if(action == null) return;
			SCanvasPaneController.this.doHitAction(action, x, y);
		}
		/**
		 * Does nothing when there are no pages, leaving any hit state as it is.
		 */
		void hideHit(){
			if(getPage() == null) return;
			m_hit = null;
			showHitRect();
			showHitLabel();
		}

		String m_leftLabel = null;
		String m_rightLabel = null;
		Rectangle m_leftLabelRect = null;  
		Rectangle m_rightLabelRect = null;  

		/**
		 * Strings are compared by identity, so equal text in a new string object still repaints.
		 * The old area is repainted to erase it; the text itself is drawn later by paintLeftLabel.
		 */
		void setLeftLabel(String label){
			if(label == m_leftLabel) return;
			if(m_leftLabel != null){
				repaintCanvasComponent(m_leftLabelRect);
				m_leftLabel = null;
			}
			if(label != null){
				m_leftLabelRect = getLeftLabelRect(label);
				m_leftLabel = label;
				repaintCanvasComponent(m_leftLabelRect);
			}
		}

		void setRightLabel(String label){
			if(label == m_rightLabel) return;
			if(m_rightLabel != null){
				repaintCanvasComponent(m_rightLabelRect);  
				m_rightLabel = null;
			}
			if(label != null){
				m_rightLabelRect = getRightLabelRect(label);  
				m_rightLabel = label;
				repaintCanvasComponent(m_rightLabelRect);  
			}
		}

		void repaintCanvasComponent(Rectangle r){
			repaintCanvasComponent(r, 0);
		}

		/**
		 * Grows the repaint area by extraWidth on every side to cover outlines drawn just outside
		 * the rectangle.
		 */
		void repaintCanvasComponent(Rectangle r, int extraWidth){
			Component c = m_view.getCanvasComponent();
			if(c == null) return;
			c.repaint(r.x-extraWidth, r.y-extraWidth, r.width+2*extraWidth, r.height+2*extraWidth);
		}    

		void repaintCanvasComponent(){
			Component c = m_view.getCanvasComponent();   
			if(c != null) c.repaint();
		}

		/**
		 * Measures a label that may span several lines, using the component's current font; it
		 * gives a zero rectangle when no graphics is available. Each newline starts a line, and a
		 * trailing newline adds no empty line: a two-line label is 2 font heights tall.
		 */
		Rectangle getLabelRect(String label){

			Rectangle r = new Rectangle(0, 0, 0, 0);
					
			Component c = m_view.getCanvasComponent();   
			if(c == null) return r;
			Graphics g = c.getGraphics();
			if(g == null) return r;

			FontMetrics fm = g.getFontMetrics();  
			int fh = fm.getHeight();
			int h = 0;
			int start = 0;
			while(start < label.length()){
				int p = label.indexOf("\n", start);
				String s = (p < 0) ? label.substring(start) :
				    	                     label.substring(start, p);
				start += s.length()+1;
				r.width = Math.max(r.width, fm.stringWidth(s));
				h += fh;
			}
			g.dispose();
			r.height = h;
			return r;
		}

		final int LABEL_BORDER_X = 5;
		final int LABEL_BORDER_Y = 5;
		/**
		 * Placed at (3,5) with 8 extra pixels of width, which covers the 2-pixel padding on each
		 * side of text painted from x 5.
		 */
		Rectangle getLeftLabelRect(String label){
			Rectangle r = getLabelRect(label);
			r.x = LABEL_BORDER_X-2;  
			r.y = LABEL_BORDER_Y;
			r.width += 8;                        
			return r;
		}

		/**
		 * Right-aligned. Example: a 500-wide component with 80-pixel text gives x = 500-5-80-6 =
		 * 409 and width 88, covering the text box painted from 411 to 495.
		 */
		Rectangle getRightLabelRect(String label){
			Rectangle r = getLabelRect(label);
			r.y = LABEL_BORDER_Y;              
			Component c = m_view.getCanvasComponent();   
			if(c == null) return r;
			r.x = c.getSize().width - LABEL_BORDER_X - r.width-6;          
			r.width += 8;                        
			return r;
		}

		/**
		 * Each line gets its own background box, its text width plus 4, stacked down from
		 * LABEL_BORDER_Y.
		 */
		void paintLeftLabel(Graphics g2){       
			if(m_leftLabel == null) return;
			CanvasPage page = getPage();   
			Color bc = (page == null) ? Color.white :
			                             page.getCanvas().getBackgroundColor();  
			Color fc = (page == null) ? Color.black : 
			                             page.getCanvas().getPaletteColor(1);
			FontMetrics fm = g2.getFontMetrics();  
			int fh = fm.getHeight();
			int fa = fm.getAscent();
			int h = LABEL_BORDER_Y;
			int start = 0;
			while(start < m_leftLabel.length()){
				int p = m_leftLabel.indexOf("\n", start);
				String s = (p < 0) ? m_leftLabel.substring(start) :
				                     m_leftLabel.substring(start, p);
				start += s.length()+1;
				int w = fm.stringWidth(s);
				g2.setPaintMode();
				g2.setColor(bc); 
				g2.fillRect(LABEL_BORDER_X, h, w+4, fh);  
				g2.setColor(fc);
				g2.drawString(s, LABEL_BORDER_X+2, h+fa);
				h += fh;
			}
		}

		/**
		 * Each line is right-aligned on its own, so lines of different widths share a common right
		 * edge 5 pixels from the component edge.
		 */
		void paintRightLabel(Graphics g2){
			if(m_rightLabel == null) return;
			CanvasPage page = getPage();
			Color bc = (page == null) ? Color.white :
			                             page.getCanvas().getBackgroundColor();  
			Color fc = (page == null) ? Color.black : 
			                            page.getCanvas().getPaletteColor(1);
			Component c = m_view.getCanvasComponent();   
			if(c == null) return;
			int cw = c.getSize().width;
			FontMetrics fm = g2.getFontMetrics();  
			int fh = fm.getHeight();
			int fa = fm.getAscent();
			int h = LABEL_BORDER_Y;
			int start = 0;
			while(start < m_rightLabel.length()){
				int p = m_rightLabel.indexOf("\n", start);
				String s = (p < 0) ? m_rightLabel.substring(start) :
				                     m_rightLabel.substring(start, p);
				start += s.length()+1;
				int w = fm.stringWidth(s);
				int x = cw - LABEL_BORDER_X - w-4;
				g2.setColor(bc);
				g2.fillRect(x, h, w+4, fh);  
				g2.setColor(fc);
				g2.drawString(s, x+2, h+fa);
				h += fh;
			}
		}
		
	}


	// true for button 1 events, and for events that carry neither button 2 nor button 3
	static boolean leftButtonEvent(MouseEvent e){
		int m = e.getModifiers();
		boolean leftbutton = ((m & InputEvent.BUTTON1_MASK) != 0);
		return leftbutton || ((m & InputEvent.BUTTON2_MASK) == 0 && (m & InputEvent.BUTTON3_MASK) == 0); 
	}

	// set while updateDisplay adjusts the scroll bars, so that the
	// adjustment events this causes do not move the page position
	boolean m_ignoreScrollBars = false;         
	
	/**
	 * Reverses setScrollInfo: a value of 150 on a 2000-pixel page gives 300, which is then clamped
	 * to page minus canvas. An axis whose bar is hidden or absent is set to 0. Events fired while
	 * updateDisplay loads the bars, or while auto zoom is on, are ignored.
	 */
	void updateViewFromScrollbars(){
		
		if(m_ignoreScrollBars) return;
		
		CanvasPage page = getPage();
		if(page == null || page.getAutoZoom()) return;
		Component canvasComponent = m_view.getCanvasComponent();
		if(canvasComponent == null) return;
		Dimension pd = page.getSize();
		Dimension canvasSize = canvasComponent.getSize();
		boolean showHorizontalScrollBar = m_view.getScrollVisible(Adjustable.HORIZONTAL);
		boolean showVerticalScrollBar = m_view.getScrollVisible(Adjustable.VERTICAL);
		Adjustable hscroll = m_view.getScrollAdjustable(Adjustable.HORIZONTAL);
		Adjustable vscroll = m_view.getScrollAdjustable(Adjustable.VERTICAL);
		int x = 0;
		int y = 0;
		if(hscroll != null && showHorizontalScrollBar){
			int value = hscroll.getValue();
			x = Math.round(value/1000f * pd.width);
		}
		if(vscroll != null && showVerticalScrollBar){
			int value = vscroll.getValue();
			y = Math.round(value/1000f * pd.height);
		}
		// With both bars hidden, the stored position is left as it is instead of being reset to
		// the origin.
		if(! showHorizontalScrollBar && ! showVerticalScrollBar) return;
		
		x = Math.max(0, Math.min(x, pd.width - canvasSize.width));
		y = Math.max(0, Math.min(y, pd.height - canvasSize.height));
		page.m_position = new Point(x, y);       
		canvasComponent.repaint();
	}

	/**
	 * Acts only on a change. Turning auto zoom on refits the page to the component; turning it off
	 * keeps the size last computed, so the page does not jump.
	 */
	public void setAutoZoom(boolean v){
		CanvasPage p = getPage();   
		if(p != null && v != p.getAutoZoom()){
			p.setAutoZoom(v);
			updateDisplay();
		}
	}

	/**
	 * With no pages it reports true, which matches how updateDisplay treats a missing page.
	 */
	public boolean getAutoZoom(){
		CanvasPage p = getPage();   
		return ((p != null) ? p.getAutoZoom() : true);  
	}

	/**
	 * updateDisplay with no page hides both scroll bars and lets paint fill the canvas with gray.
	 */
	public void removeAllPages(){
		m_displayPageIndex = 0;  
		m_pages.removeAllElements(); 
		updateDisplay();
		updateTabs();
	}

}
