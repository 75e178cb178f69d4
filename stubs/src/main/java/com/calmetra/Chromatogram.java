// Stand-in for the host program's class: the size of a chromatogram in pixels.
package com.calmetra;

/**
 * A chromatogram of col1Length modulations (col1) of col2Length scans (col2) each.
 */
public class Chromatogram
{
  private final int _col1Length;
  private final int _col2Length;

  public Chromatogram(int col1Length, int col2Length)
  {
    _col1Length = col1Length;
    _col2Length = col2Length;
  }

  public int getCol1Length()
  {
    return _col1Length;
  }

  public int getCol2Length()
  {
    return _col2Length;
  }
}
