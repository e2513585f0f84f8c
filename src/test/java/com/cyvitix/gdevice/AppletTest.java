/*
 * Starts the applet through TestHost with parameter name and value pairs, then checks what it
 * shows: one tab per canvas with its titles, where the graph file is looked for, the error text
 * when it can't be loaded, and which buttons and settings each parameter gives. m_host holds the
 * most recently started host, so a test that starts several disposes each before the next, and
 * tearDown disposes the last.
 */
package com.cyvitix.gdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J1, J2 and J11: the applet started by a host with its parameters. */
public class AppletTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    /**
     * Set by start and by tests that build a host by hand, so tearDown can always dispose it.
     */
    TestHost m_host;

    @After
    public void tearDown() throws Exception {
        if (m_host != null) {
            m_host.dispose();
        }
    }

    /**
     * Params come in name, value pairs.
     */
    TestHost start(File docDir, String... params) throws Exception {
        m_host = new TestHost(docDir, params).start();
        return m_host;
    }

    @Test
    public void showsGraphFileWithOneTabPerCanvas() throws Exception {
        File dir = m_folder.newFolder();
        TestHost.writeSpj(new File(dir, "g.spj"), TestHost.GRAPH);
        SCanvasPaneController c = start(dir, "spjgraph.filename", "g.spj").controller();

        assertEquals(3, c.getTabCount());
        assertEquals("One", c.m_tabListener.getFormattedTabTitle(0));
        // Canvases without TITLE get "Page" and their position counting from 1.
        assertEquals("Page 2", c.m_tabListener.getFormattedTabTitle(1));
        assertEquals("Page 3", c.m_tabListener.getFormattedTabTitle(2));
        assertEquals(0, c.getSelectedTab());
        assertEquals("first", c.getCanvas().getTag());
        // the page was drawn at the window's size:
        assertTrue(c.getCanvas().getWidth() > 400);
    }

    @Test
    public void fallsBackToCodeBaseThenClassResource() throws Exception {
        File empty = m_folder.newFolder();
        File code = m_folder.newFolder();
        TestHost.writeSpj(new File(code, "c.spj"), TestHost.GRAPH);
        TestHost host = new TestHost(empty, "spjgraph.filename", "c.spj");
        // The file is not in the document directory, so it is found through the code base.
        host.m_codeBase = code.toURI().toURL();
        m_host = host.start();
        assertEquals(3, host.controller().getTabCount());
        // Disposed here because m_host is replaced by the next start.
        host.dispose();

        File classes = new File(AppletTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Written into the test classes directory so it can be loaded as a class resource when
        // neither directory holds it.
        File resource = TestHost.writeSpj(new File(classes, "resource-test.spj"), TestHost.GRAPH);
        try {
            assertEquals(3, start(empty, "spjgraph.filename", "resource-test.spj").controller().getTabCount());
        } finally {
            // Removed so the file does not stay in the classes directory for later runs.
            resource.delete();
        }
    }

    @Test
    public void startErrorsShowAnErrorPage() throws Exception {
        File dir = m_folder.newFolder();
        assertEquals("Applet parameter spjgraph.filename not given; can't open graph.spj", start(dir).errorText());
        m_host.dispose();

        assertEquals("Can't open SPJ file: missing.spj", start(dir, "spjgraph.filename", "missing.spj").errorText());
        m_host.dispose();

        TestHost.writeSpj(new File(dir, "empty.spj"), "<MULTICANVAS VERSION=\"1.0\">" + TestHost.SCHEME + "</MULTICANVAS>");
        assertEquals("SPJ File empty.spj is empty", start(dir, "spjgraph.filename", "empty.spj").errorText());
        m_host.dispose();

        try (FileOutputStream out = new FileOutputStream(new File(dir, "plain.spj"))) {
            out.write("<MULTICANVAS/>".getBytes());
        }
        // A file that is not gzip compressed fails as it is read, and the stream's message is
        // shown.
        assertEquals("Error reading SPJ file: Not in GZIP format", start(dir, "spjgraph.filename", "plain.spj").errorText());
        m_host.dispose();

        TestHost.writeSpj(new File(dir, "other.spj"), "<OTHER><CANVAS/></OTHER>");
        assertEquals("Error: Bad SPJ File Format", start(dir, "spjgraph.filename", "other.spj").errorText());
        // Even the error page is shown as a single tab.
        assertEquals(1, m_host.controller().getTabCount());
    }

    /**
     * Labels of the first container in the gui, top to bottom order; components that aren't
     * Buttons are named by class.
     */
    List<String> buttons() {
        List<String> labels = new ArrayList<String>();
        for (Component c : ((java.awt.Container) m_host.gui().getComponent(0)).getComponents()) {
            labels.add(c instanceof Button ? ((Button) c).getLabel() : c.getClass().getSimpleName());
        }
        return labels;
    }

    @Test
    public void parametersChooseButtonsTabsAndSettings() throws Exception {
        File dir = m_folder.newFolder();
        TestHost.writeSpj(new File(dir, "g.spj"), TestHost.GRAPH);
        start(dir, "spjgraph.filename", "g.spj");
        assertEquals("[In, Out, Rect, Fill, Options..., Help..., BrandButton]", buttons().toString());
        assertTrue(m_host.gui().nowShowingTabs());
        assertFalse(SCanvasPaneController.getShowMouseLocation());
        assertTrue(SCanvasPaneController.getShowActiveRegions());
        m_host.dispose();

        // Values are read loosely: off, n, 0 and no turn a setting off; true, Yes, 1, t, ON and y
        // turn it on.
        start(dir, "spjgraph.filename", "g.spj", "spjgraph.rect.button", "off", "spjgraph.help.button", "true",
              "spjgraph.brand.button", "0", "spjgraph.tabs", "n", "spjgraph.mouse.position", "Yes",
              "spjgraph.active.regions", "1");
        // With the brand button off its place is taken by a Label, and Rect is gone while the
        // other buttons stay.
        assertEquals("[In, Out, Fill, Options..., Label]", buttons().toString());
        assertFalse(m_host.gui().nowShowingTabs());
        assertTrue(SCanvasPaneController.getShowMouseLocation());
        assertFalse(SCanvasPaneController.getShowActiveRegions());
        m_host.dispose();

        // the Options button needs one of its checkboxes; Rect needs the resize buttons:
        start(dir, "spjgraph.filename", "g.spj", "spjgraph.resize.buttons", "NO", "spjgraph.rect.button", "t",
              "spjgraph.mouse.position.checkbox", "no", "spjgraph.active.regions.checkbox", "F",
              "spjgraph.mouse.position", "ON", "spjgraph.active.regions", "y");
        // Without the resize buttons, In, Out, Rect and Fill all go, even though rect is asked
        // for, and with both checkboxes off Options goes too.
        assertEquals("[Help..., BrandButton]", buttons().toString());
        // The settings still take effect though their checkboxes are hidden.
        assertTrue(SCanvasPaneController.getShowMouseLocation());
        assertTrue(SCanvasPaneController.getShowActiveRegions());
        m_host.dispose();

        start(dir, "spjgraph.filename", "g.spj", "spjgraph.resize.buttons", "no", "spjgraph.options.button", "no",
              "spjgraph.help.button", "no", "spjgraph.brand.button", "no");
        // No buttons at all, yet the canvas is still created.
        assertNull(TestHost.find(m_host.gui(), Button.class, null));
        assertNotNull(m_host.gui().m_controller.getCanvas());
    }
}
