// Stand-in for the host program's interface: a transform of chromatogram locations.
package com.calmetra.alignment;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Map;

public interface Transform2D
{
  Point2D transform(Point2D ptSrc, Point2D ptDst);

  double[] transform(double[] srcPt);

  Point2D inverseTransform(Point2D ptSrc, Point2D ptDst) throws NoninvertibleTransformException;

  boolean isIdentity();

  Map<String, String> toParamMap();

  void fromParamMap(Map<String, String> params) throws IllegalArgumentException;
}
