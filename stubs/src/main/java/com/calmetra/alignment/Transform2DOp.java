// Stand-in for the host program's class: the base of an alignment operation, and the host's
// run of an alignment, which visits every pixel of the aligned chromatogram.
package com.calmetra.alignment;

import com.calmetra.Chromatogram;
import com.calmetra.MassSpectrum;
import com.calmetra.ProcessedScanSource;
import com.calmetra.ms.MsDataBinModel;
import com.calmetra.ms.SpectralScanSource;
import com.calmetra.templatematching.MatchedPair;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An alignment operation is its own transform: it takes a location of the aligned
 * (reference) chromatogram to the location to sample in the target chromatogram.
 */
public abstract class Transform2DOp<T extends Transform2DOp<T>> implements Transform2D
{
  /**
   * The progress of a long operation, as the host shows it.
   */
  public static class ProgressState
  {
    private int _numberOfSteps;
    private int _step;
    private boolean _indeterminate = true;

    public void setNumberOfSteps(int steps, int step)
    {
      _numberOfSteps = steps;
      _step = step;
    }

    public void setIndeterminate(boolean indeterminate)
    {
      _indeterminate = indeterminate;
    }

    public void nextStep()
    {
      _step++;
    }
  }

  protected ProgressState _progressState = new ProgressState();

  /**
   * Build the transform for the target chromatogram from the matching.
   *
   * @throws ArithmeticException if the matching is not valid.
   */
  public abstract T createTransform(Chromatogram chrom, MatchingResult matching)
    throws ArithmeticException;

  /**
   * @return a new list, one point per matched pair at its source (reference) location,
   * translated by matched - source, sorted by location.x.
   */
  protected List<ControlPoint> getControlPoints(MatchingResult matching)
  {
    List<ControlPoint> points = new ArrayList<ControlPoint>();
    for (MatchedPair pair : matching.getMatchedPeaks())
    {
      Point2D source = pair.getSourceLocation();
      Point2D matched = pair.getMatchedLocation();
      ControlPoint cp = new ControlPoint(source.getX(), source.getY());
      cp.translation.setLocation(matched.getX() - source.getX(), matched.getY() - source.getY());
      points.add(cp);
    }
    points.sort(Comparator.comparingDouble(cp -> cp.location.x));
    return points;
  }

  /**
   * Bring p.y into [0, col2Length) by carrying whole modulations into p.x: col2 -1 is the
   * last pixel of the previous col1 row.
   */
  protected void interpolateWrapAround(Chromatogram chrom, Point2D.Double p)
  {
    int col2Length = chrom.getCol2Length();
    double rows = Math.floor(p.y / col2Length);
    p.x += rows;
    p.y -= rows * col2Length;
  }

  /**
   * @return the scan of the pixel, with wrap-around, or -1 outside the data.
   */
  private int getScan(Chromatogram chrom, double col1, double col2)
  {
    Point2D.Double p = new Point2D.Double(col1, col2);
    interpolateWrapAround(chrom, p);
    if (p.x < 0 || p.x >= chrom.getCol1Length()) return -1;
    return (int) p.x * chrom.getCol2Length() + (int) p.y;
  }

  private double getPixelValue(Chromatogram chrom, ProcessedScanSource scans, double col1, double col2)
  {
    int scan = getScan(chrom, col1, col2);
    return scan < 0 ? 0 : scans.getValue(scan);
  }

  /**
   * @return the value at sampleLoc, bilinear over the four surrounding pixels, 0 outside the data.
   */
  protected double getSampledValue(Chromatogram chrom,
    ProcessedScanSource sampleScans, Point2D.Double sampleLoc,
    Point targetLoc)
  {
    double col1 = Math.floor(sampleLoc.x);
    double col2 = Math.floor(sampleLoc.y);
    double f1 = sampleLoc.x - col1;
    double f2 = sampleLoc.y - col2;
    return (1 - f1) * (1 - f2) * getPixelValue(chrom, sampleScans, col1, col2)
      + (1 - f1) * f2 * getPixelValue(chrom, sampleScans, col1, col2 + 1)
      + f1 * (1 - f2) * getPixelValue(chrom, sampleScans, col1 + 1, col2)
      + f1 * f2 * getPixelValue(chrom, sampleScans, col1 + 1, col2 + 1);
  }

  /**
   * @return a copy of the raw spectrum of the pixel nearest sampleLoc, null outside the data.
   * This stand-in leaves the bin model and the mass rounding aside.
   */
  protected MassSpectrum getSampledSpectrum(Chromatogram chrom,
    ProcessedScanSource sampleScans, Point2D.Double sampleLoc,
    Point targetLoc, SpectralScanSource rawScans, MsDataBinModel msDataBinModel, double massRounding)
    throws IOException
  {
    int scan = getScan(chrom, Math.round(sampleLoc.x), Math.round(sampleLoc.y));
    return scan < 0 ? null : new MassSpectrum(rawScans.getSpectrum(scan));
  }

  /**
   * @return the location in the target chromatogram to sample for the pixel targetLoc.
   */
  private Point2D.Double getSampleLocation(Point targetLoc)
  {
    Point2D.Double sampleLoc = new Point2D.Double(targetLoc.x, targetLoc.y);
    transform(sampleLoc, sampleLoc);
    return sampleLoc;
  }

  /**
   * The host's run of an alignment of values.
   *
   * @return the aligned value of each pixel, [col1][col2].
   */
  public double[][] alignValues(Chromatogram chrom, ProcessedScanSource sampleScans)
  {
    double[][] aligned = new double[chrom.getCol1Length()][chrom.getCol2Length()];
    for (int col1 = 0; col1 < aligned.length; col1++)
    {
      for (int col2 = 0; col2 < aligned[col1].length; col2++)
      {
        Point targetLoc = new Point(col1, col2);
        aligned[col1][col2] = getSampledValue(chrom, sampleScans, getSampleLocation(targetLoc), targetLoc);
      }
    }
    return aligned;
  }

  /**
   * The host's run of an alignment of mass spectra.
   *
   * @return the aligned spectrum of each pixel, [col1][col2], null where there is none.
   */
  public MassSpectrum[][] alignSpectra(Chromatogram chrom, ProcessedScanSource sampleScans,
    SpectralScanSource rawScans) throws IOException
  {
    MassSpectrum[][] aligned = new MassSpectrum[chrom.getCol1Length()][chrom.getCol2Length()];
    for (int col1 = 0; col1 < aligned.length; col1++)
    {
      for (int col2 = 0; col2 < aligned[col1].length; col2++)
      {
        Point targetLoc = new Point(col1, col2);
        aligned[col1][col2] = getSampledSpectrum(chrom, sampleScans, getSampleLocation(targetLoc),
          targetLoc, rawScans, null, 0.0);
      }
    }
    return aligned;
  }
}
