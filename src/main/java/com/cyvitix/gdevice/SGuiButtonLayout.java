/*
 * Lays out a container's children in wrapping left-to-right rows and pins the last child to the
 * top-right corner. preferredLayoutSize and layoutContainer apply the same wrap rule, so the
 * measured size matches where children land. Row width is the parent's width minus the last
 * child's width and a 10-pixel gap, never below 10.
 */
package com.cyvitix.gdevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

/**
 * Flows all components but the last into wrapping rows and places the last
 * component at the top right edge.
 */
class SGuiButtonLayout
  extends FlowLayout
{
  private final SGui gui;
  
  SGuiButtonLayout(SGui parent)
  {
    gui = parent;
  }
  
  public Dimension preferredLayoutSize(Container container)
  {
    // The container must have a parent, because the parent's width, not the container's own,
    // bounds the rows.
    int availableWidth = container.getParent().getSize().width;
    int x = 0;
    int y = 0;
    int maxWidth = 0;
    int maxHeight = 0;
    Component[] components = container.getComponents();
    if ((components == null) || (components.length < 1)) {
      return new Dimension(0, 0);
    }
    Dimension lastSize = components[(components.length - 1)].getPreferredSize();
    // Example: with a parent 300 wide and a last child 60 wide, rowLimit is 230, so children share
    // a row until the next one would end past x = 230.
    int rowLimit = Math.max(10, availableWidth - lastSize.width - 10);
    for (int index = 0; index < components.length - 1; index++)
    {
      Dimension size = components[index].getPreferredSize();
      // The x > 0 test keeps the first child of a row in place even if it is wider than rowLimit,
      // so an oversized child sits alone instead of forcing endless wraps.
      if ((x > 0) && (x + size.width > rowLimit))
      {
        x = 0;
        // A new row starts below the lowest bottom edge reached so far.
        y = maxHeight;
      }
      maxWidth = Math.max(maxWidth, x + size.width);
      maxHeight = Math.max(maxHeight, y + size.height);
      x += size.width;
    }
    // Reserves room for the last child beside the rows, but never reports more than the parent's
    // width.
    int resultWidth = Math.min(availableWidth, maxWidth + lastSize.width);
    int resultHeight = Math.max(maxHeight, lastSize.height);
    return new Dimension(resultWidth, resultHeight);
  }
  
  public Dimension minimumLayoutSize(Container container)
  {
    return preferredLayoutSize(container);
  }
  
  public void layoutContainer(Container container)
  {
    int containerWidth = container.getSize().width;
    int x = 0;
    int y = 0;
    int rowBottom = 0;
    Component[] components = container.getComponents();
    if ((components == null) || (components.length < 1)) {
      return;
    }
    Component lastComponent = components[(components.length - 1)];
    Dimension lastSize = lastComponent.getPreferredSize();
    // Measured against the parent's width, as in preferredLayoutSize, or the laid-out rows differ
    // from the measured ones.
    int rowLimit = Math.max(10, container.getParent().getSize().width - lastSize.width - 10);
    for (int index = 0; index < components.length - 1; index++)
    {
      Component component = components[index];
      Dimension size = component.getPreferredSize();
      if ((x > 0) && (x + size.width > rowLimit))
      {
        x = 0;
        y = rowBottom;
      }
      component.setBounds(x, y, size.width, size.height);
      rowBottom = Math.max(rowBottom, y + size.height);
      x += size.width;
    }
    // Right-aligns the last child against the container's own width at y = 0, clamped to 0 when
    // the container is narrower than that child.
    containerWidth = Math.max(0, containerWidth - lastSize.width);
    lastComponent.setBounds(containerWidth, 0, lastSize.width, lastSize.height);
  }
}
