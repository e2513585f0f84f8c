/*
 * Runs the applet outside a browser. It acts as the applet's own AppletStub, hands out a proxy
 * AppletContext that records showDocument calls, and uses a file: URL to the given directory as
 * both document and code base. Parameters come from name, value pairs given to the constructor.
 * start loads the class spjgraph by name, shows it in a 600 by 500 frame and settles it. The
 * remaining helpers expose its GUI and controller, map user coordinates to mouse points and find
 * components.
 */
package com.cyvitix.gdevice;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/** Starts the applet as a host does: its own stub and context, a file: document base. */
class TestHost implements AppletStub {

    /**
     * A white background, four palette colours and two image colours; the pages of GRAPH refer to
     * it by its ID.
     */
    static final String SCHEME = "<COLORSCHEME ID=\"CS1\" NAME=\"t\"><BACKGROUND R=\"255\" G=\"255\" B=\"255\"/>"
        + "<PALETTE R=\"0\" G=\"0\" B=\"0\"/><PALETTE R=\"255\" G=\"0\" B=\"0\"/>"
        + "<PALETTE R=\"0\" G=\"0\" B=\"255\"/><PALETTE R=\"0\" G=\"160\" B=\"0\"/>"
        + "<IMAGE R=\"10\" G=\"20\" B=\"30\"/><IMAGE R=\"200\" G=\"100\" B=\"0\"/></COLORSCHEME>";

    /** Three pages: the first with nested plot regions and IDENTIFY regions of each action kind. */
    static final String GRAPH = "<MULTICANVAS VERSION=\"1.0\">" + SCHEME
        + "<DEFINE ID=\"OUT\" PLOT=\"0,0,1,1\" USR=\"0,100,0,100\"/>"
        + "<DEFINE ID=\"IN\" PLOT=\"0.5,0,0.5,0.5\" USR=\"0,10,0,10\"/>"
        + "<CANVAS COLORSCHEME=\"CS1\" TITLE=\"One\" TAG=\"first\">"
        + "<LINES REF=\"OUT\" COLOR=\"2\"><X D=\"0,100\"/><Y D=\"50,50\"/></LINES>"
        + "<LINES REF=\"IN\" COLOR=\"3\"><X D=\"0,10\"/><Y D=\"5,5\"/></LINES>"
        + "<IDENTIFY REF=\"OUT\"><X1 D=\"5,25,5,25\"/><Y1 D=\"5,5,25,25\"/><X2 D=\"15,35,15,35\"/><Y2 D=\"15,15,35,35\"/>"
        + "<LABELS D=\"to three\"/><LABELS D=\"link\"/><LABELS D=\"menu\"/><LABELS D=\"bad\"/>"
        + "<ACTIONS D=\"&lt;PAGE TAG=&quot;third&quot;/&gt;\"/>"
        + "<ACTIONS D=\"&lt;LINK HREF=&quot;doc.html&quot; TARGET=&quot;side&quot;/&gt;\"/>"
        + "<ACTIONS D=\"&lt;MENU TITLE=&quot;Go&quot;&gt;&lt;MENUITEM LABEL=&quot;Two&quot;&gt;&lt;PAGE TAG=&quot;second&quot;/&gt;&lt;/MENUITEM&gt;"
        + "&lt;MENUITEM LABEL=&quot;Three&quot;&gt;&lt;PAGE TAG=&quot;third&quot;/&gt;&lt;/MENUITEM&gt;&lt;/MENU&gt;\"/>"
        + "<ACTIONS D=\"&lt;PAGE TAG=&quot;nowhere&quot;/&gt;\"/></IDENTIFY></CANVAS>"
        + "<CANVAS COLORSCHEME=\"CS1\" TITLE=\"#\" TAG=\"second\"/>"
        + "<CANVAS COLORSCHEME=\"CS1\" TAG=\"third\"/></MULTICANVAS>";

    /**
     * getParameter returns null for any name not given here.
     */
    final Map<String, String> m_params = new HashMap<String, String>();
    URL m_docBase;
    URL m_codeBase;
    /**
     * Records each showDocument call as "url" or "url target", in call order.
     */
    final Vector<String> m_shown = new Vector<String>();
    final AppletContext m_context = (AppletContext) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[]{AppletContext.class}, (proxy, method, args) -> {
            if (method.getName().equals("showDocument")) {
                m_shown.add(args[0] + (args.length > 1 ? " " + args[1] : ""));
            }
            // Every context method returns null here, so only showDocument has any effect.
            return null;
        });
    SApplet m_applet;
    Frame m_frame;

    TestHost(File docDir, String... params) throws Exception {
        m_docBase = docDir.toURI().toURL();
        m_codeBase = m_docBase;
        // Odd entries are names and even entries values; an odd-length list throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            m_params.put(params[i], params[i + 1]);
        }
    }

    /** Starts spjgraph in a shown Frame and waits until it is laid out and painted. */
    TestHost start() throws Exception {
        // The digit count is a static setting, so it is reset here to keep an earlier test's value
        // from carrying over.
        SCanvasPaneController.setLocatorFractionDigits(2);
        m_applet = (SApplet) Class.forName("spjgraph").getDeclaredConstructor().newInstance();
        m_applet.setStub(this);
        m_frame = new Frame("spjgraph test");
        m_frame.add(m_applet);
        m_frame.setSize(600, 500);
        // init runs before the frame is shown, and setVisible runs on the event thread.
        m_applet.init();
        EventQueue.invokeAndWait(() -> m_frame.setVisible(true));
        settle();
        return this;
    }

    void dispose() throws Exception {
        EventQueue.invokeAndWait(() -> m_frame.dispose());
    }

    SGui gui() {
        return m_applet.m_gui;
    }

    SCanvasPaneController controller() {
        return m_applet.m_gui.m_controller;
    }

    /**
     * Waits until the X server and the event queue are idle, so no late resize undoes what a test
     * set, then paints page and tabs once so both are formatted.
     */
    void settle() throws Exception {
        // Robot.waitForIdle needs a display.
        new Robot().waitForIdle();
        EventQueue.invokeAndWait(() -> m_frame.validate());
        EventQueue.invokeAndWait(() -> {
            BufferedImage image = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            // Painting into a throwaway image makes the controller format page and tabs without
            // depending on the screen.
            controller().paintCanvas(g);
            controller().paintTabs(g);
        });
    }

    /** Mouse position on the page canvas of user point (x, y) of the given command. */
    Point toMouse(SGraphCommand cmd, float x, float y) {
        SCanvasAWT canvas = controller().getCanvas();
        Point border = controller().getBorderPoint();
        Point pos = controller().getPage().getPosition();
        // valToWindow gives canvas pixels. Adding the border, subtracting the scroll position and
        // adding a 2-pixel inset gives page-canvas coordinates: with border (10, 20) at position
        // (0, 0), canvas x 50 becomes 62.
        return new Point(cmd.valToWindowX(canvas, x) + border.x - pos.x + 2,
                         cmd.valToWindowY(canvas, y) + border.y - pos.y + 2);
    }

    /**
     * Searches depth first in component order and returns the first match; a null label matches
     * any component of the type.
     */
    static Component find(Container c, Class<?> type, String label) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (label == null || label.equals(labelOf(child)))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String labelOf(Component c) {
        // Only Buttons have a label here, so any other type can be found only with a null label.
        return (c instanceof java.awt.Button) ? ((java.awt.Button) c).getLabel() : null;
    }

    /** Text of the error page the applet showed. */
    String errorText() {
        // Takes the first command of page 0 to be a text command.
        return ((SGraphTextAWT) controller().getCanvas(0).m_displayList.elementAt(0)).m_txt;
    }

    static File writeSpj(File file, String xml) throws Exception {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            // ISO-8859-1 writes each character as one byte, and the result is gzipped as the
            // applet reads it.
            out.write(xml.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    public boolean isActive() {
        return true;
    }

    public AppletContext getAppletContext() {
        return m_context;
    }

    public String getParameter(String name) {
        return m_params.get(name);
    }

    public URL getDocumentBase() {
        return m_docBase;
    }

    public URL getCodeBase() {
        return m_codeBase;
    }

    /**
     * Resize requests are ignored; the frame keeps the size start gave it.
     */
    public void appletResize(int width, int height) {
    }
}
