/*
 * Result of a canvas hit test: the owning command, a highlight rectangle in canvas coordinates,
 * and a label and action.
 */
package com.cyvitix.gdevice;

import java.awt.Rectangle;

public interface SCanvasHit {
    // get command for this hit:
    SGraphCommand getCmd();
    // compare to past hits:
    boolean equals(Object obj);
    // refer to area highlighted for this hit in canvas coords:
    Rectangle getRectangle(SCanvasAWT canvas);
    // label of item:
    String getLabel();
    // action for handling hit:
    String getAction();
}
