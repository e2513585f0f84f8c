/*
 * A rectangle stored as four floats, used for plot regions, clip regions and swept zoom areas in
 * fractions of a canvas. Two rectangles with the same values are equal.
 */
package com.cyvitix.gdevice;

import java.io.Serializable;
import java.util.Arrays;

public class SCanvasRectangle implements Serializable {

    float m_x, m_y, m_width, m_height;

    public SCanvasRectangle(float x, float y, float width, float height) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
    }

    public float getX() {
        return m_x;
    }

    public float getY() {
        return m_y;
    }

    public float getWidth() {
        return m_width;
    }

    public float getHeight() {
        return m_height;
    }

    // the edges count as inside:
    public boolean contains(float x, float y) {
        return x >= m_x && x <= m_x + m_width && y >= m_y && y <= m_y + m_height;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SCanvasRectangle)) {
            return false;
        }
        SCanvasRectangle r = (SCanvasRectangle) obj;
        return m_x == r.m_x && m_y == r.m_y && m_width == r.m_width && m_height == r.m_height;
    }

    public int hashCode() {
        return Arrays.hashCode(new float[]{m_x, m_y, m_width, m_height});
    }
}
