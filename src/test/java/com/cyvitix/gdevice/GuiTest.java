/*
 * Tests the applet's GUI by starting a real TestHost in a shown frame and dispatching AWT mouse,
 * action and adjustment events to its components, then asserting on the controller's state, labels
 * and the host's recorded documents. Each event helper runs the dispatch on the event thread and
 * then calls TestHost.settle, so the next assertion sees the layout and formatting the event
 * caused. setUp starts a host on the three-page GRAPH file and tearDown disposes it; a test
 * needing other parameters disposes that host and starts another, which also replaces
 * m_controller. Several tests change static settings of SCanvasPaneController, and TestHost.start
 * resets only the locator digits.
 */
package com.cyvitix.gdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J4 to J10, J12 and J14: the GUI as SApplet builds it, driven by dispatched events. */
public class GuiTest {

    /**
     * Each test gets a fresh directory that serves as the document base, so the g.spj files of
     * different tests never collide.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    TestHost m_host;
    /**
     * Set by start, so it always belongs to the most recently started host.
     */
    SCanvasPaneController m_controller;

    @Before
    public void setUp() throws Exception {
        m_host = start();
    }

    @After
    public void tearDown() throws Exception {
        m_host.dispose();
    }

    /**
     * Writes the gzipped GRAPH as g.spj in a new folder and starts a host whose spjgraph.filename
     * names it, followed by the given name, value pairs. For example, start("spjgraph.tabs", "no")
     * builds {"spjgraph.filename", "g.spj", "spjgraph.tabs", "no"}. params must have even length,
     * because TestHost pairs them up.
     */
    TestHost start(String... params) throws Exception {
        File dir = m_folder.newFolder();
        TestHost.writeSpj(new File(dir, "g.spj"), TestHost.GRAPH);
        String[] all = new String[params.length + 2];
        all[0] = "spjgraph.filename";
        all[1] = "g.spj";
        System.arraycopy(params, 0, all, 2, params.length);
        TestHost host = new TestHost(dir, all).start();
        m_controller = host.controller();
        return host;
    }

    void dispatch(Component c, AWTEvent e) throws Exception {
        // invokeAndWait blocks until the handler has returned on the event thread, and settle then
        // waits for any follow-on events and repaints.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
        m_host.settle();
    }

    void mouse(Component c, int id, Point p) throws Exception {
        // A BUTTON1 event with no modifiers and a click count of 1, at coordinates relative to the
        // component.
        dispatch(c, new MouseEvent(c, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    void click(Component c, Point p) throws Exception {
        // A press and a release at the same point with no drag between them, which the tests rely
        // on to act as a click.
        mouse(c, MouseEvent.MOUSE_PRESSED, p);
        mouse(c, MouseEvent.MOUSE_RELEASED, p);
    }

    void press(String label) throws Exception {
        // Takes the first Button with exactly this label, searching depth first. If none is found,
        // the null passes the cast and the call to b.getActionCommand() throws
        // NullPointerException.
        Button b = (Button) TestHost.find(m_host.gui(), Button.class, label);
        dispatch(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    Component page() {
        return m_host.gui().m_pageCanvas;
    }

    Component tabs() {
        return m_host.gui().m_tabCanvas;
    }

    /** Mouse position of user point (x, y) of the first page's IDENTIFY command. */
    Point region(float x, float y) {
        // Element 2 of page 0's display list is GRAPH's IDENTIFY, after its two LINES, so points
        // are in OUT's user space. Its regions span 5 to 15 and 25 to 35 on each axis: (10, 10) is
        // "to three", (30, 10) the link, (10, 30) the menu and (30, 30) the bad page tag.
        return m_host.toMouse((SGraphCommand) m_controller.getCanvas(0).m_displayList.elementAt(2), x, y);
    }

    @Test
    public void clickOnATabShowsItsPage() throws Exception {
        // Three pixels past tab 2's left offset and three pixels down lands inside the third tab,
        // whose page is tagged "third".
        click(tabs(), new Point(m_controller.m_tabListener.getTabOffset(2) + 3, 3));
        assertEquals(2, m_controller.getSelectedTab());
        assertEquals("third", m_controller.getCanvas().getTag());
    }

    @Test
    public void tabArrowsMoveTheStripOnlyWhenTabsOverflow() throws Exception {
        SCanvasPaneController.TabComponentListener t = m_controller.m_tabListener;
        // The origin the strip keeps while all tabs fit. The test treats x = 1.5 tab heights as
        // the arrow that moves the strip left and x = 0.5 as the one that moves it back.
        int home = 2 * t.m_tabHeight;
        click(tabs(), new Point(t.m_tabHeight * 3 / 2, 3));
        assertEquals(home, t.m_tabOrigin);

        // Ten pages with long titles make the strip wider than the window; the settle after them
        // lets the listener measure the new tabs before the next click.
        for (int i = 0; i < 10; i++) {
            SCanvasAWT c = new SCanvasAWT();
            c.setTitle("A rather long page title " + i);
            m_host.gui().addCanvas(c);
        }
        m_host.settle();
        // Adding pages alone does not move the strip.
        assertEquals(home, t.m_tabOrigin);
        click(tabs(), new Point(t.m_tabHeight * 3 / 2, 3));
        assertTrue(t.m_tabOrigin < home);
        // After moving, the strip's end still reaches the window's right edge, so it does not
        // scroll past its last tab.
        assertTrue(t.getTabEnd() >= t.m_windowWidth);
        click(tabs(), new Point(t.m_tabHeight / 2, 3));
        assertEquals(home, t.m_tabOrigin);
    }

    @Test
    public void zoomButtonsSweptRectAndScrollbars() throws Exception {
        Dimension fit = m_controller.getPage().getSize();
        press("In");
        // "In" scales by 1.5 and truncates to int, so a fit width of 500 becomes 750.
        assertEquals((int) (fit.width * 1.5), m_controller.getPage().getSize().width);
        assertTrue(m_host.gui().getScrollVisible(Adjustable.HORIZONTAL) && m_host.gui().getScrollVisible(Adjustable.VERTICAL));
        press("Out");
        // "Out" scales the already truncated width by 2/3, so the expected value is truncated
        // twice: 500 goes to 750 and back to 500.
        assertEquals((int) ((int) (fit.width * 1.5) * (2. / 3.)), m_controller.getPage().getSize().width);
        press("Fill");
        // "Fill" returns to the exact starting size, at which no horizontal scroll bar is shown.
        assertEquals(fit, m_controller.getPage().getSize());
        assertFalse(m_host.gui().getScrollVisible(Adjustable.HORIZONTAL));

        // a drag of 10 pixels or less is no sweep, and Rect then does nothing:
        mouse(page(), MouseEvent.MOUSE_PRESSED, new Point(300, 100));
        mouse(page(), MouseEvent.MOUSE_DRAGGED, new Point(308, 108));
        mouse(page(), MouseEvent.MOUSE_RELEASED, new Point(308, 108));
        press("Rect");
        // Staying in auto zoom shows the short drag was not taken as a sweep.
        assertTrue(m_controller.getAutoZoom());

        // A 100 by 50 pixel sweep from (300, 100) to (400, 150), passing through an intermediate
        // drag point.
        mouse(page(), MouseEvent.MOUSE_PRESSED, new Point(300, 100));
        mouse(page(), MouseEvent.MOUSE_DRAGGED, new Point(350, 120));
        mouse(page(), MouseEvent.MOUSE_DRAGGED, new Point(400, 150));
        mouse(page(), MouseEvent.MOUSE_RELEASED, new Point(400, 150));
        // Window width and border are read before Rect, so the expected values use the geometry
        // the sweep was made in.
        int windowWidth = page().getWidth();
        Point border = m_controller.getBorderPoint();
        press("Rect");
        // the swept rectangle now fills the window's width from its left edge:
        Dimension zoomed = m_controller.getPage().getSize();
        Point pos = m_controller.getPage().getPosition();
        // A 100-pixel sweep that fills the window zooms by windowWidth / 100 relative to the fit.
        // A 560-pixel window and a fit width of 500 expect 2800, within 2% for rounding.
        assertEquals(fit.width * windowWidth / 100.0, zoomed.width, fit.width * 0.02);
        // The sweep's left edge becomes the new scroll position: 300, less the border and the
        // 2-pixel inset that TestHost.toMouse also adds, scaled by the zoom ratio, within 6
        // pixels.
        assertEquals((300 - border.x - 2) * zoomed.width / (double) fit.width, pos.x, 6);
        assertTrue(m_host.gui().getScrollVisible(Adjustable.HORIZONTAL));

        java.awt.Scrollbar h = m_host.gui().m_hscroll;
        // setValue fires no listener, so the matching ADJUSTMENT_VALUE_CHANGED event is dispatched
        // by hand.
        h.setValue(0);
        dispatch(h, new AdjustmentEvent(h, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 0));
        assertEquals(0, m_controller.getPage().getPosition().x);
        h.setValue(250);
        dispatch(h, new AdjustmentEvent(h, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 250));
        // A value of 250 is expected to give a quarter of the zoomed width, so the test treats the
        // value as thousandths of the page width.
        assertEquals(zoomed.width / 4.0, m_controller.getPage().getPosition().x, 1);
    }

    String rightLabel() {
        return m_controller.m_canvasListener.m_rightLabel;
    }

    @Test
    public void activeRegionsHoverAndActions() throws Exception {
        // Hovering over the first region sets the right label to its LABELS text and records a hit
        // rectangle; the label is drawn in the right half of the page.
        mouse(page(), MouseEvent.MOUSE_MOVED, region(10, 10));
        assertEquals("to three", rightLabel());
        assertNotNull(m_controller.m_canvasListener.m_hitRect);
        assertTrue(m_controller.m_canvasListener.m_rightLabelRect.x > page().getWidth() / 2);

        // The PAGE action selects the tab tagged "third", which is index 2.
        click(page(), region(10, 10));
        assertEquals(2, m_controller.getSelectedTab());

        // Back on page 0, settle reformats the page so that region() maps against its geometry
        // again.
        m_controller.setSelectedTab(0);
        m_host.settle();
        click(page(), region(30, 10));
        // The LINK action resolves HREF against the document base and passes TARGET to
        // showDocument, which the proxy context records as "url target".
        assertEquals("[" + new URL(m_host.m_docBase, "doc.html") + " side]", m_host.m_shown.toString());

        // The MENU action fills the canvas popup with one item per MENUITEM, in order. Firing the
        // first item runs its PAGE action to tab 1.
        click(page(), region(10, 30));
        java.awt.PopupMenu menu = m_host.gui().m_canvasPopupMenu;
        assertEquals(2, menu.getItemCount());
        assertEquals("Three", menu.getItem(1).getLabel());
        java.awt.MenuItem two = menu.getItem(0);
        // No settle follows, so the selected tab is read as soon as the item's handler returns.
        EventQueue.invokeAndWait(() -> two.dispatchEvent(new ActionEvent(two, ActionEvent.ACTION_PERFORMED, two.getActionCommand())));
        assertEquals(1, m_controller.getSelectedTab());

        m_controller.setSelectedTab(0);
        m_host.settle();
        // Error reports are read from System.out, which is captured here and restored in finally
        // even if a click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            click(page(), region(30, 30));
            // A cut-off action string, passed straight in, shows that an unparsable action prints
            // an XML parse error instead of throwing.
            m_controller.doHitAction("<PAGE TAG=");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Error: page tag not found: nowhere"));
        assertTrue(printed.toString().contains("Error: XML Parse Exception"));
        // Neither failed action changes the selected tab.
        assertEquals(0, m_controller.getSelectedTab());

        // with active regions off, neither hover nor click does anything:
        SCanvasPaneController.setShowActiveRegions(false);
        // (10, 11) still lies in the first region, whose click would otherwise select tab 2.
        mouse(page(), MouseEvent.MOUSE_MOVED, region(10, 11));
        click(page(), region(10, 11));
        assertNull(rightLabel());
        assertEquals(0, m_controller.getSelectedTab());
    }

    @Test
    public void mousePositionInTheSmallestPlotRegion() throws Exception {
        // Elements 0 and 1 of page 0 are the LINES drawn in OUT and IN, so their commands carry
        // the two coordinate systems.
        SGraphCommand outer = (SGraphCommand) m_controller.getCanvas().m_displayList.elementAt(0);
        SGraphCommand inner = (SGraphCommand) m_controller.getCanvas().m_displayList.elementAt(1);
        mouse(page(), MouseEvent.MOUSE_MOVED, m_host.toMouse(outer, 50, 20));
        // Showing the mouse location is off by default, so no left label is set.
        assertNull(m_controller.m_canvasListener.m_leftLabel);

        SCanvasPaneController.setShowMouseLocation(true);
        SCanvasPaneController.setLocatorFractionDigits(0);
        // With zero fraction digits, the values print as integers, one per line.
        mouse(page(), MouseEvent.MOUSE_MOVED, m_host.toMouse(outer, 50, 21));
        assertEquals("x=50\ny=21", m_controller.m_canvasListener.m_leftLabel);
        SCanvasPaneController.setLocatorFractionDigits(1);
        // The point is given in IN's user coordinates, and the label reports those same
        // coordinates rather than OUT's.
        mouse(page(), MouseEvent.MOUSE_MOVED, m_host.toMouse(inner, 5, 5));
        assertEquals("x=5.0\ny=5.0", m_controller.m_canvasListener.m_leftLabel);
    }

    /**
     * Returns the first showing OptionsDialog, or null when none is open.
     */
    SGui.OptionsDialog openOptions() throws Exception {
        press("Options...");
        for (Window w : Window.getWindows()) {
            if (w instanceof SGui.OptionsDialog && w.isShowing()) {
                return (SGui.OptionsDialog) w;
            }
        }
        return null;
    }

    void dialogButton(Window dialog, String label) throws Exception {
        Button b = (Button) TestHost.find(dialog, Button.class, label);
        // Each button that closes the dialog must leave it hidden.
        dispatch(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionsDialogOkAppliesAndCancelKeeps() throws Exception {
        SGui.OptionsDialog d = openOptions();
        // The field starts at 2 because TestHost.start resets the digits.
        assertEquals("2", d.m_tfMouseFractionDigits.getText());
        d.m_cbDisplayMouse.setState(true);
        d.m_cbDisplayActive.setState(false);
        d.m_cbTabs.setState(false);
        // A single OK applies all four controls at once.
        d.m_tfMouseFractionDigits.setText("4");
        dialogButton(d, "OK");
        assertTrue(SCanvasPaneController.getShowMouseLocation());
        assertFalse(SCanvasPaneController.getShowActiveRegions());
        assertEquals(4, SCanvasPaneController.getLocatorFractionDigits());
        assertFalse(m_host.gui().nowShowingTabs());

        d = openOptions();
        // Non-numeric digit text keeps the previous value of 4, while the tabs checkbox in the
        // same OK still applies.
        d.m_tfMouseFractionDigits.setText("abc");
        d.m_cbTabs.setState(true);
        dialogButton(d, "OK");
        assertEquals(4, SCanvasPaneController.getLocatorFractionDigits());
        assertTrue(m_host.gui().nowShowingTabs());

        d = openOptions();
        d.m_cbDisplayMouse.setState(false);
        d.m_cbTabs.setState(false);
        d.m_tfMouseFractionDigits.setText("1");
        // Cancel discards every edit made before it.
        dialogButton(d, "Cancel");
        assertTrue(SCanvasPaneController.getShowMouseLocation());
        assertEquals(4, SCanvasPaneController.getLocatorFractionDigits());
        assertTrue(m_host.gui().nowShowingTabs());
    }

    String helpText() throws Exception {
        // Disposing the dialog after reading it keeps a later call from finding the same window.
        press("Help...");
        for (Window w : Window.getWindows()) {
            if (w instanceof SGui.HelpDialog && w.isShowing()) {
                String text = ((SGui.HelpDialog) w).m_taText.getText();
                w.dispose();
                return text;
            }
        }
        return null;
    }

    @Test
    public void helpNamesJustTheButtonsAndOptionsShown() throws Exception {
        // With default parameters, the help names every button and option, the tabs and the brand
        // area.
        String all = helpText();
        for (String s : new String[]{"tabs along the bottom", "\"In\"", "\"Rect\"", "\"Options...\"",
                                     "\"Display mouse position\"", "\"Enable active regions\"", "\"Display page tabs\"",
                                     "\"Help...\"", "upper right"}) {
            assertTrue(s, all.contains(s));
        }
        // Restarts with parameters that turn off the Rect and brand buttons, the tabs and two
        // checkboxes. start replaces m_controller too, and tearDown later disposes this new host.
        m_host.dispose();
        m_host = start("spjgraph.rect.button", "no", "spjgraph.brand.button", "no", "spjgraph.tabs", "no",
                       "spjgraph.mouse.position.checkbox", "no", "spjgraph.tabs.checkbox", "no");
        String some = helpText();
        for (String s : new String[]{"tabs along the bottom", "\"Rect\"", "\"Display mouse position\"",
                                     "\"Display page tabs\"", "upper right"}) {
            assertFalse(s, some.contains(s));
        }
        // Features left on are still described.
        assertTrue(some.contains("\"In\"") && some.contains("\"Enable active regions\""));
    }

    @Test
    public void brandButtonAtTopRightShowsTheBrandPage() throws Exception {
        Component brand = TestHost.find(m_host.gui(), SGui.BrandButton.class, null);
        // The brand button is 65 by 25 and flush with its parent's top right corner.
        assertEquals(new Dimension(65, 25), brand.getSize());
        assertEquals(brand.getParent().getWidth(), brand.getX() + brand.getWidth());
        assertEquals(0, brand.getY());
        click(brand, new Point(10, 10));
        // Clicking shows m_brandURL in the _top target through the recorded context.
        assertEquals("[" + m_host.gui().m_brandURL + " _top]", m_host.m_shown.toString());

        // a button bar given its preferred size in a wider parent keeps the rows it measured:
        Panel parent = new Panel(null);
        parent.setSize(300, 100);
        Panel bar = new Panel(m_host.gui().m_buttonLayout);
        parent.add(bar);
        for (int i = 0; i < 5; i++) {
            // Four labels 50 wide and one 60 wide, each 20 high.
            bar.add(new Label()).setPreferredSize(new Dimension(i < 4 ? 50 : 60, 20));
        }
        bar.setSize(bar.getPreferredSize());
        bar.doLayout();
        // The bar keeps one 20-pixel row 260 wide (4 × 50 + 60), and label 3 sits at x 150, so the
        // layout adds no gap between components.
        assertEquals(new Dimension(260, 20), bar.getSize());
        assertEquals(150, bar.getComponent(3).getX());
        assertEquals(0, bar.getComponent(3).getY());
    }

    @Test
    public void printAllDrawsPageAndTabs() throws Exception {
        // The whole applet is rendered off screen on the event thread.
        BufferedImage image = new BufferedImage(m_host.m_applet.getWidth(), m_host.m_applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> m_host.m_applet.printAll(image.getGraphics()));
        Rectangle pageArea = SwingUtilities.convertRectangle(page(), new Rectangle(page().getSize()), m_host.m_applet);
        // The page's red horizontal line must span over 90% of the page width and be under 3
        // pixels tall.
        Rectangle red = DrawTest.ink(image, 0xffff0000, pageArea);
        assertNotNull(red);
        assertTrue(red.width > pageArea.width * 0.9 && red.height < 3);
        Rectangle tabArea = SwingUtilities.convertRectangle(tabs(), new Rectangle(tabs().getSize()), m_host.m_applet);
        // Skips the strip's leftmost 40 pixels, so black ink found only there does not pass.
        tabArea.x += 40;
        tabArea.width -= 40;
        assertNotNull(DrawTest.ink(image, 0xff000000, tabArea));
    }

    @Test
    public void openReplacesThePages() throws Exception {
        File file = TestHost.writeSpj(m_folder.newFile("opened.spj"),
            "<MULTICANVAS><CANVAS TITLE=\"Opened\"><TEXT TEXT=\"t\"/></CANVAS></MULTICANVAS>");
        // actionPerformed runs on its own thread, because the test must reach the file dialog
        // while that call waits for it. The test polls Window.getWindows for up to about ten
        // seconds.
        Thread open = new Thread(() -> m_host.gui().actionPerformed(new ActionEvent(m_host.gui(), 0, "Open")));
        open.start();
        FileDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) {
                    dialog = (FileDialog) w;
                }
            }
        }
        FileDialog fd = dialog;
        EventQueue.invokeAndWait(() -> {
            // The directory gets a trailing separator, and hiding the dialog makes the choice,
            // ending its wait with this directory and file.
            fd.setDirectory(file.getParent() + File.separator);
            fd.setFile(file.getName());
            fd.setVisible(false);
        });
        open.join(10000);
        // The single opened page replaces all three pages of GRAPH.
        assertEquals(1, m_controller.getTabCount());
        assertEquals("Opened", m_controller.getTabTitle(0));
    }
}
