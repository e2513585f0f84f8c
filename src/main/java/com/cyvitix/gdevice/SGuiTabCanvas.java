/*
 * Canvas for the tab strip that hands painting and printing to its SGui's controller and asks for
 * a height fitted to its font.
 */
package com.cyvitix.gdevice;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

class SGuiTabCanvas
  extends Canvas
{
  int m_desiredHeight;
  boolean m_gotDesiredHeight;
  private final SGui gui;
  
  SGuiTabCanvas(SGui parent)
  {
    gui = parent;
    m_desiredHeight = 15;
    m_gotDesiredHeight = false;
  }
  
  public Dimension getPreferredSize()
  {
    // Measured only once: if no Graphics is available yet, the flag is still set, so the default
    // height of 15 is kept from then on.
    if (!m_gotDesiredHeight)
    {
      Graphics graphics = getGraphics();
      if (graphics != null)
      {
        FontMetrics fontMetrics = graphics.getFontMetrics();
        // Font line height plus 3 pixels of padding.
        m_desiredHeight = (fontMetrics.getHeight() + 3);
        graphics.dispose();
      }
      m_gotDesiredHeight = true;
    }
    return new Dimension(100, m_desiredHeight);
  }
  
  public void paint(Graphics graphics)
  {
    gui.m_controller.paintTabs(graphics);
  }
  
  public void update(Graphics graphics)
  {
    // Calls paint directly, skipping Canvas's default background clear.
    paint(graphics);
  }
  
  public void print(Graphics graphics)
  {
    try
    {
      gui.m_controller.printTabsApplet(graphics);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }
}
