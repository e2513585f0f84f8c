/*
 * Applet entry point that builds the graph GUI, frames it with thin black strips and then loads a
 * graph file into it. The file name comes from the spjgraph.filename parameter, or graph.spj when
 * that parameter is missing or empty. The file is looked for first relative to the page, then
 * relative to the applet code, then as a class resource, and the first stream obtained is handed
 * to SGui.loadInputStream. If no stream opens, or loading yields no tabs, the GUI shows an error
 * canvas with the message instead.
 */
package com.cyvitix.gdevice;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SApplet extends Applet {

    final String SPJ_FILE_PARAMETER = "spjgraph.filename";
    final String SPJ_DEFAULT_FILENAME = "graph.spj";
    SGui m_gui = null;

    public void init() {

        setLayout(new BorderLayout());
        // The GUI is created and added before loading so error canvases have somewhere to go.
        m_gui = new SGui(this);
        add("Center", m_gui);


        // thin black border around the gui:
        Component c;
        c = new Canvas();
        c.setBackground(Color.black);
        c.setSize(2, 2);
        add("North", c);

        c = new Canvas();
        c.setBackground(Color.black);
        c.setSize(2, 2);
        add("West", c);

        c = new Canvas();
        c.setBackground(Color.black);
        c.setSize(2, 2);
        add("East", c);

        c = new Canvas();
        c.setBackground(Color.black);
        c.setSize(2, 2);
        add("South", c);

        setVisible(true);

        boolean default_filename = false;
        String filename = getParameter(SPJ_FILE_PARAMETER);
        if (filename == null || filename.length() == 0) {
            default_filename = true;
        }
        if (default_filename) {
            filename = SPJ_DEFAULT_FILENAME;
        }
        // try to open the file 3 ways:
        InputStream is = null;
        URL url = null;
        URLConnection uc = null;
        // try as URL relative to the document:
        if (is == null) {
            try {
                url = new URL(getDocumentBase(), filename);
                uc = url.openConnection();
                is = uc.getInputStream();
                System.out.println("opened url as stream: " + url);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        // try as URL relative to code (not applet directory):
        try {
            if (is == null) {
                url = new URL(getCodeBase(), filename);
                uc = url.openConnection();
                is = uc.getInputStream();
                System.out.println("opened url as stream: " + url);
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }

        // try as Resource:
        if (is == null) {
            try {
                is = getClass().getResourceAsStream(filename);
                System.out.println("opened resource as stream: " + filename);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }

        String msg;
        if (is == null) {
            // The message tells a missing parameter apart from a named file that could not be
            // opened.
            if (default_filename) {
                msg = "Applet parameter " + SPJ_FILE_PARAMETER + " not given; can't open "+SPJ_DEFAULT_FILENAME;
            } else {
                msg = "Can't open SPJ file: " + filename;
            }
            System.out.println(msg);
            m_gui.addCanvas(SCanvasAWT.createErrorCanvas(msg));
        } else {
            m_gui.loadInputStream(is);
            if (m_gui.getTabCount() < 1) {
                m_gui.addCanvas(SCanvasAWT.createErrorCanvas("SPJ File "+filename+" is empty"));
            }
        }
    }
}
