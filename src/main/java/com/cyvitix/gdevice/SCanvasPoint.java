/*
 * Stores a point as two floats; the canvas-taking getters treat them as fractions of that canvas's
 * size and return truncated pixels, so x 0.25 on a 512-wide canvas gives 128.
 */
package com.cyvitix.gdevice;

import java.io.Serializable;

// SCanvasPoint: stores a point as floats; converts them as fractions of the canvas size to pixels:

public class SCanvasPoint implements Serializable {

    float m_x, m_y;

    public SCanvasPoint(float x, float y) {
        m_x = x;
        m_y = y;
    }

    public float getX() {
        return m_x;
    }

    public float getY() {
        return m_y;
    }

    public int getX(SCanvasAWT canvas) {
        return canvas.fracToGraphX(m_x);
    }

    public int getY(SCanvasAWT canvas) {
        return canvas.fracToGraphY(m_y);
    }
}
