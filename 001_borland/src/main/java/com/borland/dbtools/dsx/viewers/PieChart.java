/*
 * Draws a tilted pie chart with a visible rim. Each slice is an elliptical wedge, and the part of
 * a slice in the lower half also gets a darker band beneath it to suggest depth. setSlices stores
 * cumulative end angles in degrees, with one colour for each. paint walks them in order, starting
 * at zero and beginning each slice where the previous one ended.
 */
package com.borland.dbtools.dsx.viewers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

class PieChart extends Component {
  int[] sliceEnds = new int[0];
  Color[] colors = new Color[0];

  public Dimension getPreferredSize ( ) {
    return new Dimension (200, 150);
  }

  private void drawSlice(Graphics g, Color c,int startAngle, int endAngle) {
    int h = getSize ( ).height;
    int w = getSize ( ).width;
    int tall = 13;
    int xrad = 2;

    int cx = w/2;
    int cy = (h - tall)/2;

    // This is the horizontal radius, and the vertical radius is half of it. For example, a 200x150
    // component gives cx=100 and cy=68, so rad=min(min(100,136)-5,150)=95 and the ellipse is 95 by
    // 47 pixels.
    int rad = Math.min(Math.min(cx, cy*xrad)-5,150);

    int px = (int) (cx + -1*rad*Math.cos(startAngle*Math.PI/180));
    int py = (int) (cy + -1*(rad/xrad)*Math.sin(startAngle*Math.PI/180));
    double t = (cy + -1*(rad/xrad)*Math.sin (startAngle*Math.PI/180))/
               (cx + -1*rad*Math.cos(startAngle*Math.PI/180));
    Polygon p = new Polygon();
    Polygon sidePolygon = new Polygon();

    p.addPoint(cx, cy);

    int xpos = cx;
    int ypos = cy;
    // Adds one outline point per whole degree. Angle 0 is at the left edge, 90 at the top and 180
    // at the right, so angles above 180 lie on the front half, where the rim is drawn.
    for (int x = startAngle; x < endAngle; x++) {
      p.addPoint((int) (cx + -1*rad*Math.cos(x*Math.PI/180)),
                 (int)(cy + -1*(rad/xrad)*Math.sin (x*Math.PI/180)));
      if (x > 180) { // draw the side of pie
        sidePolygon.addPoint((int) (cx + -1*rad*Math.cos(x*Math.PI/180)),
                   (int)(cy+tall + -1*(rad/xrad)*Math.sin (x*Math.PI/180)));
      }
    }

    g.setColor(c);
    g.fillPolygon(p);
    g.setColor(Color.black);
    g.drawPolygon(p);

    if (sidePolygon.npoints > 1) {
      xpos = sidePolygon.xpoints[sidePolygon.npoints-1];
      ypos = sidePolygon.ypoints[sidePolygon.npoints-1];
      for (int i = 0; i < tall; i++) {
         sidePolygon.addPoint(xpos, ypos-1);
      }
      int side = startAngle;
      if (side < 180) side = 180;
      for (int i = endAngle-1; i >= side; i--) {
         sidePolygon.addPoint((int) (cx + -1*rad*Math.cos(i*Math.PI/180)),
                   (int)(cy + -1*(rad/xrad)*Math.sin (i*Math.PI/180)));
      }
      xpos = sidePolygon.xpoints[sidePolygon.npoints-1];
      ypos = sidePolygon.ypoints[sidePolygon.npoints-1];

      for (int i = 0; i < tall; i++) {
         sidePolygon.addPoint(xpos, ypos+i);
      }
      g.setColor(c.darker().darker());
      g.fillPolygon(sidePolygon);
      g.setColor(Color.black);
      g.drawPolygon(sidePolygon);
    }
  }

  public void paint(Graphics g) {
    int lastEnd = 0;
    for (int i = 0; i < sliceEnds.length; i++){
      drawSlice(g,colors[i],lastEnd,sliceEnds[i]);
      lastEnd = sliceEnds[i];
    }
  }

  /**
   * colors must hold at least sliceEnds.length entries or the copy throws. End angles should rise,
   * since each slice runs from the previous end up to one degree short of its own.
   */
  public void setSlices(int[] sliceEnds, Color[] colors) {
    this.sliceEnds = new int[sliceEnds.length];
    this.colors = new Color[colors.length];
    for (int x = 0; x < sliceEnds.length; x++) {
      this.sliceEnds[x] = sliceEnds[x];
      this.colors[x] = colors[x];
    }
  }

  public void resetSlices() {
    this.sliceEnds = new int[0];
    this.colors = new Color[0];
  }
}
