// Stand-in for the host program's interface: a peak of the reference matched with one of the target.
package com.calmetra.templatematching;

import java.awt.geom.Point2D;

public interface MatchedPair
{
  /**
   * @return the location in the reference.
   */
  Point2D getSourceLocation();

  /**
   * @return the matched location in the target.
   */
  Point2D getMatchedLocation();
}
