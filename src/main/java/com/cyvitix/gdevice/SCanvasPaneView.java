/*
 * Lets the canvas pane drive its AWT view through an interface. The pane fetches the drawing and
 * tab components and reads and toggles scrollbars per orientation. The view receives hit outcomes
 * as a URL, a menu of label and action arrays, or an error.
 */
package com.cyvitix.gdevice;

import java.awt.Adjustable;
import java.awt.Component;

/**
 * SCanvasPane's view:
 * Interface for the AWT Canvas; allows manipulation of Canvas by SCanvasPane and returning of GUI events from Canvas to canvas holding SCanvasPane
 */
public interface SCanvasPaneView {

    // get the AWT Canvas component:
    public Component getCanvasComponent();

    // get the AWT component for the tab:
    public Component getTabComponent();

    // get the scroll adjustable for the given orientation:
    public Adjustable getScrollAdjustable(int orientation);

    public boolean getScrollVisible(int orientation);

    public void setScrollVisible(int orientation, boolean visible);

    public void doHitURL(String label, String action);

    public void doHitMenu(String msg, String[] label, String[] action, int num, int columns);

    public void doHitError(String errString, String action);

}
