/*
 * Draws dashed and wide lines with plain AWT Graphics calls. The dashes are the lengths in pixels
 * of the drawn and skipped pieces in turn, starting with a drawn one and repeating; null draws
 * solid. A polyline carries the dash pattern on across its vertices. A width above 1 fills a
 * polygon that width thick about the centre line.
 */
package com.cyvitix.gdevice;

import java.awt.Graphics;

class SCustomLineAWT {

    int[] m_dashes;
    int m_width;
    // current piece of the dash pattern and the length left in it:
    int m_dashIndex;
    double m_dashLeft;

    SCustomLineAWT(int[] dashes, int width) {
        m_dashes = dashes;
        m_width = Math.max(1, width);
    }

    void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        startDashes();
        drawSegment(g, x1, y1, x2, y2, true);
    }

    void drawPolyline(Graphics g, int[] xs, int[] ys, int n) {
        startDashes();
        for (int i = 1; i < n; i++) {
            drawSegment(g, xs[i-1], ys[i-1], xs[i], ys[i], i == n - 1);
        }
    }

    void startDashes() {
        m_dashIndex = 0;
        m_dashLeft = (m_dashes == null) ? 0 : m_dashes[0];
    }

    /**
     * Walks the segment by its length; the end pixel is drawn only on the last segment, since it
     * starts the next one otherwise.
     */
    void drawSegment(Graphics g, int x1, int y1, int x2, int y2, boolean last) {
        double len = Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
        double end = last ? len + 1 : len;
        if (m_dashes == null) {
            drawPiece(g, x1, y1, x2, y2, len, 0, end);
            return;
        }
        double s = 0;
        while (s < end) {
            double step = Math.min(m_dashLeft, end - s);
            if (m_dashIndex % 2 == 0) {
                drawPiece(g, x1, y1, x2, y2, len, s, s + step);
            }
            s += step;
            m_dashLeft -= step;
            if (m_dashLeft <= 0) {
                m_dashIndex = (m_dashIndex + 1) % m_dashes.length;
                m_dashLeft = m_dashes[m_dashIndex];
            }
        }
    }

    // draws the pixels from length s0 along the segment up to, not including, length s1:
    void drawPiece(Graphics g, int x1, int y1, int x2, int y2, double len, double s0, double s1) {
        double ux = (len == 0) ? 1 : (x2 - x1) / len;
        double uy = (len == 0) ? 0 : (y2 - y1) / len;
        double a = Math.min(s0, len);
        double b = Math.min(Math.max(s0, s1 - 1), len);
        int ax = (int) Math.round(x1 + ux * a);
        int ay = (int) Math.round(y1 + uy * a);
        int bx = (int) Math.round(x1 + ux * b);
        int by = (int) Math.round(y1 + uy * b);
        if (m_width <= 1) {
            g.drawLine(ax, ay, bx, by);
            return;
        }
        // pixel centres, pushed half a pixel out along the line so both end pixels are covered:
        double sx = ax + 0.5 - 0.5 * ux;
        double sy = ay + 0.5 - 0.5 * uy;
        double ex = bx + 0.5 + 0.5 * ux;
        double ey = by + 0.5 + 0.5 * uy;
        double nx = -uy * m_width / 2.0;
        double ny = ux * m_width / 2.0;
        g.fillPolygon(
            new int[]{(int) Math.round(sx - nx), (int) Math.round(ex - nx), (int) Math.round(ex + nx), (int) Math.round(sx + nx)},
            new int[]{(int) Math.round(sy - ny), (int) Math.round(ey - ny), (int) Math.round(ey + ny), (int) Math.round(sy + ny)},
            4);
    }
}
