// Stand-in for the host program's class: a piecewise-linear function through a set of points.
package com.calmetra.math;

public class PieceWiseLinear
{
  private final double[] _x;
  private final double[] _y;

  private PieceWiseLinear(double[] x, double[] y)
  {
    _x = x.clone();
    _y = y.clone();
  }

  /**
   * The function through the points, x ascending. The last two arguments are taken
   * and not used: this stand-in fits without them.
   */
  public static PieceWiseLinear fit(double[] x, double[] y, int unusedInt, double unusedDouble)
  {
    return new PieceWiseLinear(x, y);
  }

  /**
   * @return y interpolated between the consecutive points around x; the end values outside.
   */
  public double getY(double x)
  {
    if (x <= _x[0]) return _y[0];
    for (int i = 1; i < _x.length; i++)
    {
      // Here x > _x[i - 1], so points that share an x are passed over.
      if (x <= _x[i])
      {
        return _y[i - 1] + (x - _x[i - 1]) * (_y[i] - _y[i - 1]) / (_x[i] - _x[i - 1]);
      }
    }
    return _y[_x.length - 1];
  }
}
