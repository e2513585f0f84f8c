package com.cyvitix.gdevice;

import java.awt.Point;
import java.util.EventListener;

// SCanvas listener interface: events posted to observers on the canvas:
public interface SCanvasListener extends EventListener {
    // canvas is being cleared; force specifies whether the user must be asked:
    public boolean canvasCleared( SCanvas canvas, boolean force );
    // canvas wrapped:
    public void canvasWrap( SCanvas canvas );
    // read points from the pen on the canvas:
    public Point[] canvasReadPen( SCanvas canvas, int screenPixel );
    // canvas contents changed:
    public void canvasChanged(SCanvas canvas);
}
