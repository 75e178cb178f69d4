// Stand-in for the host program's class: the least-squares line through a set of points.
package com.calmetra.math;

public class Linear
{
  private final double _slope;
  private final double _intercept;

  private Linear(double slope, double intercept)
  {
    _slope = slope;
    _intercept = intercept;
  }

  /**
   * The least-squares line through the points; where all share one x, the flat line
   * through their mean. The last two arguments are taken and not used: this stand-in
   * fits without them.
   */
  public static Linear fit(double[] x, double[] y, int unusedInt, double unusedDouble)
  {
    double meanX = 0, meanY = 0;
    for (int i = 0; i < x.length; i++)
    {
      meanX += x[i] / x.length;
      meanY += y[i] / x.length;
    }
    double sxx = 0, sxy = 0;
    for (int i = 0; i < x.length; i++)
    {
      sxx += (x[i] - meanX) * (x[i] - meanX);
      sxy += (x[i] - meanX) * (y[i] - meanY);
    }
    double slope = sxx == 0 ? 0 : sxy / sxx;
    return new Linear(slope, meanY - slope * meanX);
  }

  public double getY(double x)
  {
    return _intercept + _slope * x;
  }
}
