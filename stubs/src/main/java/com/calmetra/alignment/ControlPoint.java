// Stand-in for the host program's class: a location and its translation.
package com.calmetra.alignment;

import java.awt.geom.Point2D;

public class ControlPoint
{
  public Point2D.Double location;
  public Point2D.Double translation = new Point2D.Double();

  /**
   * A control point at (x, y), with no translation.
   */
  public ControlPoint(double x, double y)
  {
    location = new Point2D.Double(x, y);
  }
}
