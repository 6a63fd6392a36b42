package com.borland.dbtools.dsx.viewers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A small legend square filled with its background colour and outlined in black. A null colour
 * takes the parent's background until setBackground is called.
 */
class ColorSwatch extends Component {

  ColorSwatch(Color color) {
    setBackground(color);
  }

  public Dimension getPreferredSize() {
    return new Dimension(12, 12);
  }

  public void paint(Graphics g) {
    Dimension d = getSize();
    g.setColor(getBackground());
    g.fillRect(0, 0, d.width - 1, d.height - 1);
    g.setColor(Color.black);
    g.drawRect(0, 0, d.width - 1, d.height - 1);
  }
}
