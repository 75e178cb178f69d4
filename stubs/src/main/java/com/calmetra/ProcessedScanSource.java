// Stand-in for the host program's class: the processed value of each scan.
package com.calmetra;

/**
 * The processed value of each scan, scan = col1 * col2Length + col2.
 */
public class ProcessedScanSource
{
  private final double[] _values;

  public ProcessedScanSource(double[] values)
  {
    _values = values;
  }

  public double getValue(int scan)
  {
    return _values[scan];
  }
}
