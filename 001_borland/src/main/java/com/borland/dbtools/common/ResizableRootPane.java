/*
 * Root pane that, while the owner's explicit flag is set, will not shrink below its preferred size
 * and enlarges the owner dialog instead.
 */
package com.borland.dbtools.common;

import java.awt.Dimension;

import javax.swing.JRootPane;

class ResizableRootPane extends JRootPane
{
  final DefaultDialog owner;

  ResizableRootPane(DefaultDialog owner)
  {
    this.owner = owner;
  }

  public void reshape(int x, int y, int width, int height)
  {
    if (DefaultDialog.getExplicitFlag(owner))
    {
      Dimension min = this.getPreferredSize();
      if (width < min.width || height < min.height)
      {
        Dimension size = owner.getSize();

        if (width < min.width)
        {
          // The dialog grows by the shortfall: with preferred width 300, requested 250 and dialog
          // width 260, the dialog becomes 310 and the pane 300.
          size.width = size.width - width + min.width;
          width = min.width;
        }
        if (height < min.height)
        {
          size.height = size.height - height + min.height;
          height = min.height;
        }

        owner.setSize(size);
      }
    }

    super.reshape(x, y, width, height);
  }
}
