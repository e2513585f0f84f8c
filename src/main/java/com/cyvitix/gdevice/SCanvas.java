package com.cyvitix.gdevice;

// SCanvas: the canvas interface; each canvas can give its AWT form:
public interface SCanvas {
    public SCanvasAWT createSCanvasAWT();
}
