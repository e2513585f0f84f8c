package com.cyvitix.gdevice;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
*SGui implements the GUI aspects of SCanvasAWT.  This includes:
*-buttons along the top
*-scrollbars along right and bottom
*-tabs along the bottom to switch among pages
*
*Action buttons:
*<table border=2>
*<tr><th>Element</th>      <th>Description</th></tr>
*<tr><td>In</td>           <td>Increase zoom level by 1.5</td></tr>
*<tr><td>Out</td>          <td>Decrease zoom level by 1/1.5</td></tr>
*<tr><td>Rect</td>         <td>Zoom in on a selected rectangle</td></tr>
*<tr><td>Fill</td>         <td>Zoom to fill window</td></tr>
*<tr><td>Options...</td>   <td>Show dialog for changing SGui preferences</td></tr>
*<tr><td>Help...</td>      <td>Show dialog that displays help for using S-Plus graphlet</td></tr>
*<tr><td>brand button</td> <td>Show S-PLUS Web page</td></tr>
*</table>
* SGui implements GUI behavior via the following listeners and hit methods:<br>
*<ul>
*  <li>actionPerformed(): button presses
*  <li>doHitURL(), doHitMenu(), doHitError()
*</ul>
*@see SCanvasAWT
*@see SCanvasPaneController
*/
public class SGui extends Panel implements ActionListener, SCanvasPaneView
{
    /** Identifies the open file button. */
    static final String BUTTON_OPEN = "Open";
    /** Identifies the print button. */
    static final String BUTTON_PRINT = "Print";

    /** Identifies the zoom-in button. */
    static final String BUTTON_ZOOMIN = "In";

    /** Identifies the zoom-out button. */
    static final String BUTTON_ZOOMOUT = "Out";

    /** Identifies the zoom-rect button. */
    static final String BUTTON_ZOOMRECT = "Rect";

    /** Identifies the fill button. */
    static final String BUTTON_FILL = "Fill";

    /** Identifies the options button. */
    static final String BUTTON_OPTIONS = "Options...";

    /** Identifies the help button. */
    static final String BUTTON_HELP = "Help...";

    /** Identifies the info button (brand button). */
    static final String BUTTON_INFO = "S-PLUS";

    /** Identifies the OK button in dialogs. */
    static final String BUTTON_OK = "OK";

    /** Identifies the Cancel button in dialogs. */
    static final String BUTTON_CANCEL = "Cancel";

    // Applet
    Applet m_applet = null;

    // Popup menu
    PopupMenu m_canvasPopupMenu = null;
    ActionListener m_canvasPopupMenuActionListener = null;

    // Graph page scrollbars
    Scrollbar m_hscroll = new Scrollbar(Scrollbar.HORIZONTAL);
    Scrollbar m_vscroll = new Scrollbar(Scrollbar.VERTICAL);

    // Canvas for graphics pages
    Panel m_pagePanel = new Panel(new BorderLayout());
    Canvas m_pageCanvas = new SGuiPageCanvas(this);

    // Canvas for labeled tabs along bottom
    Canvas m_tabCanvas = new SGuiTabCanvas(this);

    /** Controller directing actions. */
    SCanvasPaneController m_controller = null;

//***Public methods

    /**
    *SGui() constructs a graph panel.
    */
    public SGui()
    {
        this(null);
    }

    /**
    *SGui( applet ) constructs a graph panel with an
    *associated applet.
    *The applet provides optional configuration parameters.
    *<pre>
    *  spjgraph.mouse.position          [NO]
    *  spjgraph.mouse.position.checkbox [YES]
    *  spjgraph.active.regions          [YES]
    *  spjgraph.active.regions.checkbox [YES]
    *</pre>
    *@param applet  Enclosing applet, or null if none
    */
    public SGui(Applet applet)
    {
        super(new BorderLayout());
        setBackground(Color.lightGray);
        m_applet = applet;

        try {
            InputStream is = this.getClass().getResourceAsStream(m_brandImageFilename);
            // At most 10000 bytes are read. When the buffer fills, read is asked for 0 bytes,
            // returns 0, and the loop ends. A missing resource makes is null, so the read throws
            // into the catch below and m_brandImage stays null.
            byte[] ia = new byte[10000];
            int idx = 0;
            while (is.available() > 0) {
                int got = is.read(ia, idx, ia.length-idx);
                if (got < 1) {
                    break;
                }
                idx += got;
            }
            is.close();
            Image img = Toolkit.getDefaultToolkit()
                .createImage(ia, 0, idx);
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(img, 0);
            // Waits at most 2 seconds for decoding. If the image is still incomplete,
            // getWidth/getHeight may return -1, and the size check below rejects it.
            mt.waitForAll(2000);
            if (mt.isErrorAny()) {
                throw new Exception("MediaTracker error");
            }
            int w = img.getWidth(this);
            int h = img.getHeight(this);
            if (w < 1 || h < 1) {
                throw new Exception("image too small: " + w + " x " + h);
            }
            if (m_brandImageMapBackground) {
                int[] pa = new int[w*h];
                PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pa, 0, w);
                if (!pg.grabPixels()) {
                    throw new Exception("PixelGrabber error");
                }
                // Pixel index w-1 is the last pixel of the first row, so the top-right corner
                // color is taken as the background. Every pixel with exactly that ARGB value
                // becomes light gray, matching the panel. With w=40, pa[39] is sampled.
                int argbOld = pa[w-1];
                int argbNew = Color.lightGray.getRGB();
                for (int ii=0; ii<pa.length; ii++) {
                    int argb = pa[ii];
                    if (argb == argbOld) {
                        argb = argbNew;
                    }
                    int alpha = 0xff;
                    // Alpha is forced to 0xff on every pixel, so the rebuilt image is fully
                    // opaque, including pixels that were transparent.
                    argb |= alpha<<24;
                    pa[ii] = argb;
                }
                img = SGraphCommand.createImage(
                          new MemoryImageSource(w, h, pa, 0, w)
                      );
            }
            m_brandImageWidth = w;
            m_brandImageHeight = h;
            m_brandImage = img;
        }
        catch (Exception ex) {
            System.out.println("Error reading " + m_brandImageFilename
                + ": " + ex);
        }

        // Buttons along top
        Container cn = new Panel(m_buttonLayout);

        // Which buttons appear depends on the applet parameters. With no applet, every default is
        // true, so all buttons appear.
        if (propResizeButtons()) {
            cn.add(newActionButton(BUTTON_ZOOMIN));
            cn.add(newActionButton(BUTTON_ZOOMOUT));
            if (propRectButton()) {
                cn.add(newActionButton(BUTTON_ZOOMRECT));
            }
            cn.add(newActionButton(BUTTON_FILL));
        }

        if (propOptionsButton()) {
            cn.add(newActionButton(BUTTON_OPTIONS));
        }

        if (propHelpButton()) {
            cn.add(newActionButton(BUTTON_HELP));
        }

        if (!propBrandButton()) {
            // With no brand button, an empty label is added after the other buttons. It is omitted
            // when there are no buttons at all.
            if (cn.getComponentCount() > 0) {
                cn.add(new Label(""));
            }
        } else {
            // A text button replaces the image button whenever the image failed to load or is 1
            // pixel or less in either direction.
            if (m_brandImage == null
                    || m_brandImageWidth<=1
                    || m_brandImageHeight<=1) {
                // simple button
                cn.add(newActionButton(m_brandName, BUTTON_INFO));
            } else {
                cn.add(new BrandButton(this));
            }
        }

        m_pagePanel.add("Center", m_pageCanvas);
        m_pagePanel.add("East", m_vscroll);
        m_pagePanel.add("South", m_hscroll);
        // The button row is added only when at least one button or label is in it.
        if (cn.getComponentCount() > 0) {
            add("North", cn);
        }
        add("Center", m_pagePanel);

        if (propTabs()) {
            add("South", m_tabCanvas);
        }

        // The controller is created only after the components are in place. Until then, both
        // canvas paint methods check for null.
        m_controller = new SCanvasPaneController(this);

        // These controller settings are static, so they apply to every graph panel, not just this
        // one. Mouse position defaults to off and active regions to on.
        SCanvasPaneController.setShowMouseLocation(
            getAppletParameter("spjgraph.mouse.position", false)
        );
        SCanvasPaneController.setShowActiveRegions(
            getAppletParameter("spjgraph.active.regions", true)
        );
        SCanvasPaneController.setBackgroundBorders(true);
    }

    /**
    *getCanvasComponent() returns the AWT Component
    *associated with the drawable portion of the canvas.
    *
    *@return Component  AWT component
    */
    public Component getCanvasComponent()
    {
        return m_pageCanvas;
    }

    /**
    *getTabComponent() returns the AWT Component
    *associated with the tabs along the bottom.
    *
    *@return Component  AWT component
    */
    public Component getTabComponent()
    {
        return m_tabCanvas;
    }

    /**
    *getScrollAdjustable( orientation ) return the Adjustable
    *associated with the scrollbar controlling the
    *horizontal or vertical scrolling.
    *
    *@param  orientation  Adjustable.HORIZONTAL or Adjustable.VERTICAL
    *@return Adjustable horizontal or vertical scrollbar
    */
    public Adjustable getScrollAdjustable(int orientation)
    {
        return getScrollbar(orientation);
    }

    /**
    *getScrollbar() returns the horizontal or vertical
    *scrollbar in the GUI.
    *
    *@param  orientation  Adjustable.HORIZONTAL or Adjustable.VERTICAL
    *@return Scrollbar horizontal or vertical scrollbar
    */
    Scrollbar getScrollbar(int orientation)
    {
        // Any orientation other than HORIZONTAL selects the vertical scrollbar.
        return (orientation==Adjustable.HORIZONTAL? m_hscroll : m_vscroll);
    }

    /**
    *getScrollVisible() returns true if the horizontal or
    *vertical scrollbar is visible in the GUI.
    *
    *@param  orientation  Adjustable.HORIZONTAL or Adjustable.VERTICAL
    *@return boolean  true means visible
    */
    public boolean getScrollVisible(int orientation)
    {
        return getScrollbar(orientation).isVisible();
    }

    /**
    *setScrollVisible() sets the visibility of the horizontal or
    *vertical scrollbar in the interface.
    *
    *@param  orientation  Adjustable.HORIZONTAL or Adjustable.VERTICAL
    *@param  tf     true means visible
    */
    public void setScrollVisible(int orientation, boolean tf)
    {
        // The layout is revalidated only when visibility actually changes.
        if (tf != getScrollVisible(orientation)) {
            getScrollbar(orientation).setVisible(tf);
            validate();
        }
    }

    /**
    *doHitURL( surl, sframe ) shows the contents of the given
    *URL in the given target frame.  The URL is one of the
    *HREF="url" links encountered in the text annotations.
    *Can be null if no URL was given in the parent element.
    *
    *@param surl  string representation of a URL
    *@param sframe  name of target html frame, or null
    */
    public void doHitURL(String surl, String sframe)
    {

        try {
            if (surl == null) {
                return;
            }
            // A null target frame defaults to "_top".
            if (sframe == null) {
                sframe = "_top";
            }

            System.out.println("showDocument(" + surl + "," + sframe + ")");
            if (m_applet == null) {
                throw(new Exception("Not in applet"));
            }
            // Relative URLs are resolved against the applet's document base. Outside an applet,
            // the exception above only prints a message.
            URL url = new URL(m_applet.getDocumentBase(), surl);
            m_applet.getAppletContext()
            .showDocument(url, sframe);
        }
        catch (Exception ex) {
            System.out.println("Can't show URL " + surl
                + " (" + ex.getMessage() + ")");
        }
    }

    /**
    *doHitMenu() pops up a menu of choices at the given coordinates.
    *The menu items are given by corresponding labels and action
    *strings.  If the menu is empty (no items), no menu is shown
    *and none of the user callbacks is called.
    *
    *@param act      action string that raised the menu
    *@param label    text labels for menu choices
    *@param action   action strings to give to doHitAction()
    *@param xc       x coordinate in device units
    *@param yc       y coordinate in device units
    */
    public void doHitMenu(String act, String[] label, String[] action, int xc, int yc)
    {
        if (label==null || action==null) {
            return;
        }
        // Surplus entries in the longer array are ignored. With 3 labels and 2 actions, 2 items
        // are shown.
        int n = Math.min(label.length, action.length);
        if (n < 1) {
            return;
        }

        // The popup and its listener are created once and attached to the page canvas. Later calls
        // only rebuild the items, so listeners do not pile up.
        if (m_canvasPopupMenu == null) {
            m_canvasPopupMenu = new PopupMenu();
            m_canvasPopupMenuActionListener = new ActionListener() {
                    /** Dispatch menu item actions to SCanvasPaneController. */
                    public void actionPerformed(ActionEvent e) {
                        String text = e.getActionCommand();
                        if (text != null && m_controller != null) {
                            // Each item's action command is the matching action string, which is
                            // handed to the controller.
                            m_controller.doHitAction(text);
                        }
                    }
                };
            m_pageCanvas.add(m_canvasPopupMenu);
        }

        m_canvasPopupMenu.removeAll();
        for (int ii=0; ii<n; ii++) {
            MenuItem mi = new MenuItem(label[ii]);
            mi.setActionCommand(action[ii]);
            mi.addActionListener(m_canvasPopupMenuActionListener);
            m_canvasPopupMenu.add(mi);
        }
        m_canvasPopupMenu.show(m_pageCanvas, xc, yc);
    }

    /**
    *doHitError() is called whenever an error occurs while
    *processing an action string.
    *
    *@param act    action string being processed
    *@param msg    error message string describing detected problem
    */
    public void doHitError(String act, String msg)
    {
        System.out.println("Error: " + msg + "\nin action:\n" + act);
    }

//***Public convenience methods

    /**
    *addCanvas( canvas ) wraps SCanvasPaneController.addCanvas().
    *
    *@param canvas  canvas to display in new page.
    */
    public void addCanvas(SCanvasAWT canvas)
    {
        m_controller.addCanvas(canvas);
    }

    /**
    *getTabCount() returns the number of tabs on the
    *bottom, one for each plot page.
    *
    *@return int  number of tabs being displayed
    */
    public int getTabCount()
    {
        return m_controller.getTabCount();
    }

    /**
    *Layout handler for the button panel.
    */
    FlowLayout m_buttonLayout = new SGuiButtonLayout(this);

    /**
    *newActionButton( title ) returns a new action button with
    *the title as both label and action.
    */
    Button newActionButton(String title) {
        return newActionButton(title, title);
    }

    /**
    *newActionButton( label, action ) returns a new action button with
    *the label and action given.
    */
    Button newActionButton(String label, String action) {
        Button button = new Button(label);
        button.setActionCommand(action);
        button.addActionListener(this);
        return button;
    }

    /**
    *actionPerformed() is called to carry out the associated
    *button actions.
    */
    public void actionPerformed(ActionEvent aev)
    {
        String s = aev.getActionCommand();
        if (s.equals(BUTTON_OPEN)) {
            openFile();
        } else if (s.equals(BUTTON_PRINT)) {
            printAction();
        } else if (s.equals(BUTTON_ZOOMIN)) {
            // The zoom-out factor 2/3 is the reciprocal of 1.5, so In followed by Out restores the
            // zoom level.
            m_controller.zoom(1.5);
        } else if (s.equals(BUTTON_ZOOMOUT)) {
            m_controller.zoom(2./3.);
        } else if (s.equals(BUTTON_ZOOMRECT)) {
            m_controller.zoomToRect();
        } else if (s.equals(BUTTON_FILL)) {
            // Fill turns on automatic zoom instead of applying a fixed factor.
            m_controller.setAutoZoom(true);
        } else if (s.equals(BUTTON_INFO)) {
            showInfo();
        } else if (s.equals(BUTTON_OPTIONS)) {
            showOptions();
        } else if (s.equals(BUTTON_HELP)) {
            showHelp();
        }
    }

    /**
    *showInfo() shows relevant info about graphlet,
    *like an about... box.
    */
    void showInfo() {
        doHitURL(m_brandURL, null);
    }

    /**
    *getTopLevelFrame() returns the top frame if possible.
    *
    *@return Frame
    */
    Frame getTopLevelFrame()
    {
        Component c = this;
        // Climbs to the root of the component tree. The result is null when that root is not a
        // Frame.
        for(;c.getParent()!=null; c=c.getParent());
        return c instanceof Frame? (Frame)c : null;
    }

    /** Stores the collection of print preference options across instances. */
    private static Properties printprefs = new Properties();

    /**
    *printAction() is a placeholder for printing; it does nothing.
    */
    void printAction() {
    }

    /** Holds the last directory from which file was opened. */
    String m_lastFileDirectory = null;

    /**
    *openFile() opens and loads file contents into canvas.
    *Current plot data is replaced.
    */
    void openFile()
    {
        Frame top = getTopLevelFrame();
        // No file dialog can be shown without an enclosing Frame, so nothing happens when the top
        // component is not a Frame.
        if (top == null) {
            return;
        }

        FileDialog fd = new FileDialog(getTopLevelFrame(),
                "Open File", FileDialog.LOAD);

        if (m_lastFileDirectory != null) {
            fd.setDirectory(m_lastFileDirectory);
        }
        fd.setFile("*.*");
        fd.show();

        String sfile = fd.getFile();
        if (sfile != null) {
            // The directory is remembered only after a file was chosen, so a cancelled dialog
            // keeps the previous start directory.
            m_lastFileDirectory = fd.getDirectory();
            String sname = fd.getDirectory()+sfile;
            // The "*.*" filter can come back appended to the chosen path. Four characters are
            // stripped from the end, e.g. "/data/plot.xml.*.*" becomes "/data/plot.xml.*".
            if (sname.indexOf(".*.*") != -1) {
                sname = sname.substring(0, sname.length() - 4);
            }
            try {
                loadInputStream( new FileInputStream(sname) );
            }
            catch(Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
    
    /**
    *loadInputStream() reads data from the given input stream into
    *the current graph.
    *Current plot data is replaced.
    */
    public void loadInputStream(InputStream is)
    {
        if (is == null) {
            return;
        }
        try {
            // All pages are removed before reading. If reading fails, the graph is left with no
            // pages or only those added so far, and tab 0 is still selected below.
            m_controller.removeAllPages();
            Vector v = XML.readCanvasVector(is);
            is.close();
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                addCanvas( (SCanvasAWT)(e.nextElement()) );
            }
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
        }
        m_controller.setSelectedTab(0);
    }

    /**
    *showOptions() shows the options dialog for setting graphlet behavior.
    */
    void showOptions() {
        Frame top = getTopLevelFrame();
        OptionsDialog dialog = new OptionsDialog(this, top);
        dialog.show();
    }

    /**
    class OptionsDialog implements a dialog    for setting graphlet behavior.
    */
    static class OptionsDialog extends Dialog
                             implements ActionListener, WindowListener {
        /** Checkboxes for mouse position, active regions and page tabs. */
        Checkbox
            m_cbDisplayMouse,
            m_cbDisplayActive,
            m_cbTabs;

        /** Text field for number of digits in mouse coordinate display. */
        TextField
            m_tfMouseFractionDigits;

        private final SGui owner;

        /**
        *OptionsDialog() constructs a non-modal options dialog
        *for the given GUI.
        *
        *@param  owner GUI whose options are edited
        *@param  parent parent frame, or null
        */
        OptionsDialog(SGui owner, Frame parent) {
            // Non-modal: show returns at once, and settings are applied only when OK is pressed.
            super(parent, "Graphlet Options", false);
            this.owner = owner;
            m_cbDisplayMouse = new Checkbox("Display mouse position");
            m_cbDisplayActive = new Checkbox("Enable active regions");
            m_cbTabs = new Checkbox("Display page tabs");

            m_tfMouseFractionDigits = new TextField(3);

            setLayout(new GridLayout(0,1,0,3));
            if (owner.propMousePositionCheckbox()) {
                add(m_cbDisplayMouse);
                Container cn = new Panel(
                    new FlowLayout(FlowLayout.LEFT, 0, 0));
                cn.add(new Label("Mouse position digits:"));
                cn.add(m_tfMouseFractionDigits);
                add(cn);
            }
            if (owner.propActiveRegionsCheckbox()) {
                add(m_cbDisplayActive);
            }
            if (owner.propTabsCheckbox()) {
                add(m_cbTabs);
            }

            // OK/Cancel buttons
            Container cn = new Panel();
            cn.add(optionsButton(SGui.BUTTON_OK));
            cn.add(optionsButton(SGui.BUTTON_CANCEL));
            add(cn);

            setSize(300, 250);
            addWindowListener(this);
        }

        /** Returns a button with the given title and listener. */
        Button optionsButton(String title) {
            Button button = new Button(title);
            button.setActionCommand(title);
            button.addActionListener(this);
            return button;
        }

        /** Display the options dialog. */
        public void show() {
            // The controls are refreshed from the current settings every time the dialog opens.
            // Checkboxes that were not added still hold the current values, so OK rewrites those
            // values unchanged.
            m_cbDisplayMouse.setState(
                SCanvasPaneController.getShowMouseLocation());
            m_cbDisplayActive.setState(
                SCanvasPaneController.getShowActiveRegions());

            m_tfMouseFractionDigits.setText(
                Integer.toString(
                    SCanvasPaneController.getLocatorFractionDigits()));
            m_cbTabs.setState(owner.nowShowingTabs());
            super.show();
        }

        /** Dispatch OK/Cancel actions. */
        public void actionPerformed(ActionEvent e) {
            String act = e.getActionCommand();
            if (act.equals(SGui.BUTTON_OK)) {
                // Store new parameters
                SCanvasPaneController.setShowMouseLocation(
                    m_cbDisplayMouse.getState());
                SCanvasPaneController.setShowActiveRegions(
                    m_cbDisplayActive.getState());
                try {
                    // Text that does not parse as an integer leaves the previous digit count in
                    // place.
                    int digits =
                        Integer.parseInt(m_tfMouseFractionDigits.getText());
                    SCanvasPaneController.setLocatorFractionDigits(digits);
                } catch (Exception ex) {
                }

                // Remove or display tabs
                boolean was = owner.nowShowingTabs();
                boolean now = m_cbTabs.getState();
                // The tab canvas is attached or detached only when its state changes, followed by
                // validate so the panel relays out.
                if (was && !now) {
                    owner.remove(owner.m_tabCanvas);
                    owner.validate();
                } else if (!was && now) {
                    owner.add("South", owner.m_tabCanvas);
                    owner.validate();
                }
                dispose();
            } else if (act.equals(SGui.BUTTON_CANCEL)) {
                dispose();
            }
        }

        // WindowListener methods
        public void windowActivated(WindowEvent e) {}
        public void windowClosed(WindowEvent e) {}
        public void windowClosing(WindowEvent e) {
            dispose();
        }
        public void windowDeactivated(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
    }

    /**
    *showHelp() shows the help dialog.
    */
    void showHelp() {
        Frame top = getTopLevelFrame();
        HelpDialog dialog = new HelpDialog(this, top);
        dialog.show();
    }

    /**
    class HelpDialog implements a dialog    showing help for using the graphlet.
    */
    static class HelpDialog extends Dialog
                             implements ActionListener, WindowListener {
        TextArea m_taText;
        private final SGui owner;

        /**HelpDialog() constructs a non-modal help dialog
        *for the given GUI.
        *
        *@param  owner GUI whose settings determine the help text
        *@param  parent parent frame, or null
        */
        HelpDialog(SGui owner, Frame parent) {
            super(parent, "Graphlet Help", false);
            this.owner = owner;
            m_taText = new TextArea();

            setLayout(new BorderLayout(5,5));
            Button bOK = new Button(SGui.BUTTON_OK);
            bOK.addActionListener(this);

            add(m_taText, "Center");
            add(bOK,     "South");

            setSize(400, 400);
            addWindowListener(this);
        }

        /** Display the help dialog. */
        public void show() {
            // The text is rebuilt on each show, so it reflects the tabs currently displayed and
            // the applet parameters.
            String stext = 
                ""
                + "S-PLUS Graphlet Help\n"
                + "\n"
                + ( owner.nowShowingTabs()?
                    ("Left-buttoning the tabs along the bottom\n"
                    + "selects one of multiple graph pages.\n"
                    + "\n")
                    :
                    ""
                  )
                + ( owner.propResizeButtons()? 
                    ("The \"In\" button zooms in the graph.\n"
                    + "The \"Out\" button zooms out the graph.\n"
                    + "The \"Fill\" button resizes the graph\n"
                    + "so it fills the window.\n"
                    + "\n")
                    :
                    ""
                  )
                + ( owner.propRectButton()? 
                    ("The \"Rect\" button allows zooming in on a\n"
                    + "particular region.  Press and drag the left\n"
                    + "mouse button to define a rectangle, then press\n"
                    + "\"Rect\" to zoom in on it.\n"
                    + "\n")
                    :
                    ""
                  )
                + ( owner.propOptionsButton()? 
                     ( "The \"Options...\" button brings up a window for\n"
                     + "modifying Graphlet options:\n"
                     + (owner.propMousePositionCheckbox()?
                        ("\"Display mouse position\" specifies whether the mouse\n"
                         + "graph coordinates are displayed in the top left.\n"
                         + "\"Mouse position digits\" specifies the number of\n"
                         + "fraction digits in the mouse graph coordinates.\n")
                         : "")
                     + (owner.propActiveRegionsCheckbox()?
                        ("\"Enable active regions\" specifies whether active\n"
                         + "regions are highlighted.\n")
                        : "")
                     + (owner.propTabsCheckbox()?
                        ("\"Display page tabs\" specifies whether to show\n"
                         + "tabs along the bottom of the page.\n")
                         : "")
                     + "\n"
                     )
                     : ""
                  )
                + "The \"Help...\" button brings up this window.\n"
                + "\n"
                + ( owner.propBrandButton()?
                    ("The button in the upper right displays a\n"
                    + "Web page describing the S-PLUS graphlet.\n")
                    :
                    ""
                  )
                + "\n"
                + "\n"
                + "Copyright 2000 Example Corp.\n"
                + "\n"
                + "Permission to use, copy, and distribute\n"
                + "the S-PLUS Graphlet applet in its entirety,\n"
                + "without modification, is hereby granted\n"
                + "without fee.  In particular, this license\n"
                + "information and copyright notice must appear \n"
                + "in all copies.\n"
                + "\n"
                + "This software is provided \"as-is\", without\n"
                + "any express or implied warranty.  In no event\n"
                + "will Example Corp. be held liable for any damages\n"
                + "arising from the use of this software.\n"
                + "\n"
                + "Example Corp.\n"
                + "Sample Department\n"
                + "100 Main Street\n"
                + "Anytown, ST   00000  U.S.A.\n"
                + "";

            m_taText.setEditable(false);
            m_taText.setText(stext);
            super.show();
        }

        /** Close this dialog. */
        public void actionPerformed(ActionEvent e) {
            dispose();
        }

        // WindowListener methods
        public void windowActivated(WindowEvent e) {}
        public void windowClosed(WindowEvent e) {}
        public void windowClosing(WindowEvent e) {
            dispose();
        }
        public void windowDeactivated(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
    }

    /**
    *getAppletParameter() return the value of the parameter
    *of the given name found in the applet passed to the
    *constructor.  Booleans are indicated true by the values
    *"YES", "ON", "Y", or "T", ignoring case.
    *
    *@param name    name of applet parameter
    *@param bdefault      default value if no applet or not found
    *@return boolean  parameter value converted to boolean
    */
    boolean getAppletParameter(String name, boolean bdefault)
    {
        if (m_applet == null) {
            return bdefault;
        }
        String ps = m_applet.getParameter(name);
        if (ps == null) {
            return bdefault;
        }
        // Only YES, ON, Y and T, in any case, read as true. Any other value that is present, such
        // as "true" or "1", reads as false and does not fall back to the default.
        return (ps.equalsIgnoreCase("YES")
                || ps.equalsIgnoreCase("ON")
                || ps.equalsIgnoreCase("Y")
                || ps.equalsIgnoreCase("T"));
    }

//***Applet parameters
    boolean propMousePositionCheckbox() {
        return getAppletParameter(
            "spjgraph.mouse.position.checkbox", true
        );
    }

    boolean propActiveRegionsCheckbox() {
        return getAppletParameter(
            "spjgraph.active.regions.checkbox", true
        );
    }

    boolean propRectButton() {
        // The Rect button is offered only together with the resize buttons.
        return propResizeButtons()
            && getAppletParameter("spjgraph.rect.button", true);
    }

    boolean propResizeButtons() {
        return getAppletParameter("spjgraph.resize.buttons", true);
    }

    boolean propOptionsButton() {
        // The Options button needs at least one of the mouse-position or active-region checkboxes.
        // The tabs checkbox alone does not enable it.
        return getAppletParameter("spjgraph.options.button", true)
            && (propMousePositionCheckbox() || propActiveRegionsCheckbox());
    }

    boolean propHelpButton() {
        return getAppletParameter("spjgraph.help.button", true);
    }

    boolean propTabs() {
        return getAppletParameter("spjgraph.tabs", true);
    }

    boolean propTabsCheckbox() {
        return getAppletParameter("spjgraph.tabs.checkbox", true);
    }

    boolean nowShowingTabs() {
        // Tabs count as shown exactly when the tab canvas is attached to a parent. The options
        // dialog adds and removes it to toggle them.
        return m_tabCanvas.getParent() != null;
    }

    boolean propBrandButton() {
        return getAppletParameter("spjgraph.brand.button", true);
    }

    /** Filename of image used as button in top right. */
    String m_brandImageFilename =
        "splusbutton.gif";

    /**
    *boolean m_brandImageMapBackground = true specifies that the
    *applet should assume that the button image has a transparent
    *background represented by the color at the upper right.
    *If so, GUI background color is substituted.
    *If false, the image is used as is.
    */
    boolean m_brandImageMapBackground = true;

    /**
    *Image of icon used for button.
    */
    Image m_brandImage = null;
    int m_brandImageWidth = 0;
    int m_brandImageHeight = 0;

    /** URL to use link to information page. */
    String m_brandURL =
        "http://www.vendor.example/graphlets";

    /** Name of link in rare case when image cannot be loaded. */
    String m_brandName = "S-PLUS";

    /**
    *class BrandButton implements a button displaying the S-Plus brand,
    *linking to a web info page.  The component is sized to the
    *brand image plus a border.
    *
    *Button events display the image in either button-up or
    *button-down state, and user action is triggered by
    *a mouse up event in the region.
    */
    static class BrandButton extends Component implements MouseListener
    {
        /** True if button is drawn in the down position. */
        boolean m_showButtonDown = false;

        /** True if current mouse event is an ongoing left button event. */
        boolean m_buttonDown = false;

        private final SGui owner;

        BrandButton(SGui owner) {
            this.owner = owner;
            m_showButtonDown = false;
            m_buttonDown = false;

            addMouseListener(this);
        }

        /**
        *getPreferredSize() returns a rectangle with room to draw
        *the button image.
        */
        public Dimension getPreferredSize() {
            // The component is the image plus 5 pixels each way. A 60x20 image gives a 65x25
            // button.
            return new Dimension(
                       owner.m_brandImageWidth + 5,
                       owner.m_brandImageHeight + 5
            );
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        /** Draws the button in a component-sized window. */
        public void paint(Graphics g) {
            g.setColor(Color.lightGray);
            // w and h are the last pixel coordinates. For a 60x20 image they are 64 and 24.
            int w = owner.m_brandImageWidth + 5 - 1;
            int h = owner.m_brandImageHeight + 5 - 1;
            g.fillRect(0, 0, w+1, h+1);
            // The image is offset one pixel further when pressed, so it appears pushed in.
            int sDown = m_showButtonDown? 3 : 2;
            g.drawImage(owner.m_brandImage, sDown, sDown, this);

            g.setColor(Color.white);
            // When raised, the light edge is top-left and the dark edges bottom-right. When
            // pressed, these swap.
            if (m_showButtonDown) {
                g.drawLine(1, h, w, h);
                g.drawLine(w, 1, w, h);
            } else {
                g.drawLine(0, 0, w-1, 0);
                g.drawLine(0, 0, 0, h-1);
            }

            g.setColor(Color.black);
            if (m_showButtonDown) {
                g.drawLine(0, 0, w, 0);
                g.drawLine(0, 0, 0, h);
            } else {
                g.drawLine(0, h, w, h);
                g.drawLine(w, 0, w, h);
            }

            g.setColor(Color.darkGray);
            if (m_showButtonDown) {
                g.drawLine(1, 1, w-1, 1);
                g.drawLine(1, 1, 1, h-1);
            } else {
                g.drawLine(1, h-1, w-1, h-1);
                g.drawLine(w-1, 1, w-1, h-1);
            }
        }

        // MouseListener methods 
        public void mouseClicked(MouseEvent e) {
        }
        public void mouseEntered(MouseEvent e) {
            // Re-entering during a press that started inside restores the pressed look. Leaving
            // always shows the raised look.
            showButtonDown(m_buttonDown);
        }
        public void mouseExited(MouseEvent e) {
            showButtonDown(false);
        }
        public void mousePressed(MouseEvent e) {
            // A press counts only if it is a left-button press inside the button. Otherwise
            // release does nothing.
            m_buttonDown = leftButtonEvent(e) && insideButton(e);
            showButtonDown(m_buttonDown);
        }
        public void mouseReleased(MouseEvent e) {
            showButtonDown(false);
            boolean was = m_buttonDown;
            m_buttonDown = false;
            // The action fires only on a left-button release inside the button after a valid
            // press. Dragging out and releasing cancels it.
            if (was && leftButtonEvent(e) && insideButton(e)) {
                owner.showInfo();
            }
        }

        /** Set whether the button should be displayed in down position. */
        void showButtonDown(boolean tf) {
            m_showButtonDown = tf;
            repaint();
        }

        /** Returns true if the given event is for the left button. */
        boolean leftButtonEvent(MouseEvent e) {
            int mf = e.getModifiers();
            // A left press is one with BUTTON1 set, or with neither BUTTON2 nor BUTTON3 set, so
            // events with no button bits count as left.
            return ((mf & MouseEvent.BUTTON1_MASK) != 0)
                || ((mf & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK))==0);
        }

        /** True if the given event is inside the valid button region. */
        boolean insideButton(MouseEvent e) {
            int xc = e.getX();
            int yc = e.getY();
            // The bounds are inclusive, up to image size + 5, one pixel beyond the painted area on
            // each axis.
            return xc >= 0 && xc <= owner.m_brandImageWidth + 5
                && yc >= 0 && yc <= owner.m_brandImageHeight + 5;
        }
    }
}
