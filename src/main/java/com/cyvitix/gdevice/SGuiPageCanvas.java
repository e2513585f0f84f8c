/*
 * Canvas that hands painting and printing to its SGui's controller, logging print exceptions to
 * standard output instead of throwing them.
 */
package com.cyvitix.gdevice;

import java.awt.Canvas;
import java.awt.Graphics;

class SGuiPageCanvas
  extends Canvas
{
  private final SGui gui;
  
  SGuiPageCanvas(SGui parent)
  {
    gui = parent;
  }
  
  public void print(Graphics graphics)
  {
    try
    {
      gui.m_controller.printCanvas(graphics);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }
  
  public void paint(Graphics graphics)
  {
    gui.m_controller.paintCanvas(graphics);
  }
  
  public void update(Graphics graphics)
  {
    // Calls paint directly, skipping Canvas's default background clear.
    paint(graphics);
  }
}
