package com.calmetra.alignment;

import com.calmetra.Chromatogram;
import com.calmetra.MassSpectrum;
import com.calmetra.ProcessedScanSource;
import com.calmetra.math.Linear;
import com.calmetra.math.PieceWiseLinear;
import com.calmetra.ms.MsDataBinModel;
import com.calmetra.ms.SpectralScanSource;
import com.calmetra.res.Preferences;

import edu.mines.jtk.interp.SibsonInterpolator2;

import java.awt.Point;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 *
 * 2D non-linear transformation based on triangle-based nonlinear interpolation.
 *
 */
public class EPFLTransform2DOp extends Transform2DOp<EPFLTransform2DOp>
  implements Transform2D
{
  /**
   * Typical width of peaks in the direction of col1, in pixels.
   */
  private double _peakWidth1 = 1.0;

  /**
   * Typical width of peaks in the direction of col2, in pixels.
   */
  private double _peakWidth2 = 1.0;

  /**
   * List of matched points in the first column direction.
   */
  private List<ControlPoint> _col1ControlPts;

  /**
   * List of matched points in the second column direction. This list includes
   * border points as well to overcome weakness of the NaturalNeighbor
   * interpolation.
   */
  private List<ControlPoint> _col2ControlPts;

  /**
   * A piecewise linear interpolator for first column 1D transformation, used
   * when linear 1D interpolation is enabled.
   */
  private PieceWiseLinear _col1TransFunc;

  /**
   * An extrapolator for first column 1D transformation.
   */
  private Linear _col1TransExtrapolator;

  /**
   * An interpolator based on nearest neighbor constraints. This interpolator
   * will take the REFERENCE COORDINATES as first parameter.
   */
  private SibsonInterpolator2 _nnInterp1D;

  /**
   * An interpolator based on nearest neighbor constraints. This interpolator
   * will take the REFERENCE COORDINATES as first parameter.
   */
  private SibsonInterpolator2 _nnInterp2D;

  /**
   * Option to enable/disable the deformation correction.
   */
  private boolean _enableDeformCorrection = true;

  /**
   * Set if 1D interpolation use linear interpolation instead of Sibson (which might cause
   * great variation of interpolation).
   */
  private boolean _enableLinearInterpFor1D = false;

  /**
   * A cache of interpolated displacement values, first column dimension.
   */
  private float[][] _displacement1 = null;

  /**
   * A cache of interpolated displacement values, second column dimension.
   */
  private float[][] _displacement2 = null;

  /**
   * Initialize the data cache for the displacement given the number of columns in the new chromatogram.
   * @param col1Size Size of col1 of the input chromatogram.
   * @param col2Size Size of col2 of the input chromatogram.
   */
  private void initDisplacementsCache(int col1Size, int col2Size)
  {
    _displacement1 = new float[col1Size][col2Size];
    for (float[] subArr : _displacement1)
    {
      // NaN marks a cell that has not been computed yet; getDisplacement1 and getDisplacement2
      // fill it on first use.
      Arrays.fill(subArr, Float.NaN);
    }

    _displacement2 = new float[col1Size][col2Size];
    for (float[] subArr : _displacement2)
    {
      Arrays.fill(subArr, Float.NaN);
    }
  }

  /**
   * Set the peak width in the direction of the risetime, in pixels.
   * @param peakWidth1 the width in pixels.
   */
  public void setPeakWidth1(double peakWidth1)
  {
    _peakWidth1 = peakWidth1;
  }

  /**
   * Set the peak width in the direction of the 2nd column, in pixels.
   * @param peakWidth2 the width in pixels.
   */
  public void setPeakWidth2(double peakWidth2)
  {
    _peakWidth2 = peakWidth2;
  }

  /**
   * Option to enable/disable the use of the deformation correction for concentration and detector intensities (default enabled).
   * @param enable Set true if enabled.
   */
  public void setEnableDeformCorrection(boolean enable)
  {
    this._enableDeformCorrection = enable;
  }

  public void setEnableLinearInterpFor1D(boolean enable)
  {
    this._enableLinearInterpFor1D = enable;
  }

  /**
   * This transform has no inverse; the method always throws.
   */
  public Point2D inverseTransform(Point2D ptSrc, Point2D ptDst) throws NoninvertibleTransformException
  {
    throw new NoninvertibleTransformException("Not implemented");
  }

  public double[] transform(double[] srcPt)
  {
    Point2D.Double ptSrc = new Point2D.Double(srcPt[0], srcPt[1]);
    transform(ptSrc, ptSrc);
    return new double[]{ptSrc.x, ptSrc.y};
  }

  @Override
  public Transform2D clone()
  {
    return null;
  }

  /**
   * Calculate four corner translations using inverse squared distance weighting.
   *
   * @param controlPts array of source points
   * @param col1Size Size of dataset in col1 direction.
   * @param col2Size Size of dataset in col2 direction.
   *
   * @return the corner points with their translations.
   */
  private ArrayList<ControlPoint> calcCornerTranslations(List<ControlPoint> controlPts, int col1Size,
    int col2Size)
  {
    // Border to add around the dataset, as a percentage of its size.
    final double percent = 5;
    // The border is 5% of each size plus one pixel. For col1Size 200 the offset is 11, so the
    // corners sit at col1 -12 and 211, outside every valid index.
    double col1Offset = (col1Size * percent / 100) + 1.0;
    double col2Offset = (col2Size * percent / 100) + 1.0;

    // Create the corner points.
    ArrayList<ControlPoint> cornerPts = new ArrayList<ControlPoint>(4);
    cornerPts.add(new ControlPoint(-1.0 - Math.floor(col1Offset), -1.0 - Math.floor(col2Offset)));
    cornerPts.add(new ControlPoint(-1.0 - Math.floor(col1Offset), col2Size + Math.ceil(col2Offset)));
    cornerPts.add(new ControlPoint(col1Size + Math.ceil(col1Offset), -1.0 - Math.floor(col2Offset)));
    cornerPts.add(new ControlPoint(col1Size + Math.ceil(col1Offset), col2Size + Math.ceil(col2Offset)));

    // calculate the translations of the corner points based on the
    // weighted distance from the neighboring control points.
    for (ControlPoint corner : cornerPts)
    {
      // Each corner gets the mean of all control point translations, weighted by inverse squared
      // distance.
      double sumW = 0.0;
      double sumT1 = 0.0;
      double sumT2 = 0.0;
      for (ControlPoint cp : controlPts)
      {
        double diffX = (corner.location.x - cp.location.x) / _peakWidth1;
        double diffY = (corner.location.y - cp.location.y) / _peakWidth2;
        // This is the squared distance in peak-width units, so each control point is weighted by
        // 1/d².
        double dist = (diffX * diffX +
          diffY * diffY);
        sumW += 1.0 / dist;
        sumT1 += cp.translation.x / dist;
        sumT2 += cp.translation.y / dist;
      }

      corner.translation.x = sumT1 / sumW;

      corner.translation.y = sumT2 / sumW;
    }

    return cornerPts;
  }

  /**
   * Load the system parameters based on the preference store.
   */
  private void loadSystemParameters()
  {
    Preferences sysPrefs = Preferences.getSystemStore();
    String pluginKey = "NIES-Alignment.plugin.1.0";

    // The current field values are only fallbacks. This runs at the start of createTransform, so
    // stored preferences override anything set through the setters.
    _peakWidth1 = sysPrefs.getDouble(pluginKey, "TypicalPeakWidth1", _peakWidth1);
    _peakWidth2 = sysPrefs.getDouble(pluginKey, "TypicalPeakWidth2", _peakWidth2);
    _enableDeformCorrection = sysPrefs.getBoolean(pluginKey, "EnableDeformCorrect", _enableDeformCorrection);
    _enableLinearInterpFor1D = sysPrefs.getBoolean(pluginKey, "EnableLinearInterpolation", _enableLinearInterpFor1D);
  }

  private SibsonInterpolator2 createSibsonInterpolator(List<ControlPoint> controlPoints,
    boolean is1D) {

    int numPoints = controlPoints.size();

    // Create the control points; values are the translations, locations are scaled by peak width.
    float[] f  = new float[numPoints];
    float[] x1 = new float[numPoints];
    float[] x2 = new float[numPoints];
    int i = 0;
    for (ControlPoint cp : controlPoints)
    {
      f[i]  = is1D? (float)cp.translation.x : (float)cp.translation.y;
      // Locations are divided by the peak widths, so calcDisplacement1 and calcDisplacement2 must
      // scale query points the same way.
      x1[i] = (float) (cp.location.x / _peakWidth1);
      x2[i] = (float) (cp.location.y / _peakWidth2);
      i++;
    }

    // Build the Sibson interpolator using the control points.
    return new SibsonInterpolator2( f, x1, x2);
  }

  /**
   * Create a transformation object for the two chromatograms.
   *
   * @param chrom Target chromatogram to interpolate and transform.
   * @param matching the Matched pair object containing the results of the
   * automatic matching.
   *
   * @throws ArithmeticException if the set of matched peaks is not valid.
   */
  @Override
  public EPFLTransform2DOp createTransform(Chromatogram chrom,
    MatchingResult matching)
    throws ArithmeticException
  {
    // Update parameters before proceeding.
    loadSystemParameters();

    List<ControlPoint> controlPts = getControlPoints(matching);
    int size = controlPts.size();

    // Two points are the minimum for the end-point line fitted below.
    if (size < 2) throw new ArithmeticException("Too few alignment points: " + size);

    double[] col1Loc = new double[size];
    double[] col1Trans = new double[size];
    for (int i = 0; i < size; i++)
    {
      ControlPoint cp = controlPts.get(i);
      col1Loc[i] = cp.location.x;
      col1Trans[i] = cp.translation.x;
    }

    // Build interpolator for the first column
    _col1TransFunc = PieceWiseLinear.fit(col1Loc, col1Trans, 0, 0.0);
    // The extrapolator is a line through the first and last control points. calcDisplacement1 also
    // treats these two points as the ends of the col1 range.
    col1Loc = new double[]{col1Loc[0], col1Loc[size - 1]};
    col1Trans = new double[]{col1Trans[0], col1Trans[size - 1]};
    _col1TransExtrapolator = Linear.fit(col1Loc, col1Trans, 0, 0.0);
    _col1ControlPts = new ArrayList<ControlPoint>(controlPts);

    int col1Size = chrom.getCol1Length();
    int col2Size = chrom.getCol2Length();

    // NaturalNeighbor interpolation is not robust near the border. We need to
    // introduce border points with displacements from inverse-distance weighting to
    // avoid weird behavior at the border. The border points are not used by the linear 1D
    // interpolation, whose ends are extrapolated with a line.
    List<ControlPoint> cornerPts = calcCornerTranslations(controlPts, col1Size, col2Size);
    // The corners are appended only after _col1ControlPts was copied, so the linear 1D path never
    // sees them while both Sibson interpolators do. This also adds them to the list that
    // getControlPoints returned.
    controlPts.addAll(cornerPts);
    _col2ControlPts = controlPts;

    _nnInterp1D = createSibsonInterpolator(controlPts, true);
    _nnInterp2D = createSibsonInterpolator(controlPts, false);

    initDisplacementsCache(col1Size, col2Size);

    return this;
  }

  private float getDisplacement1(int col1, int col2)
  {
    float displacement1 = 0;

    // Locations outside the cache, such as those past the chromatogram edge, are computed every
    // time and never stored.
    if (isOutOfBound(_displacement1, col1, col2))
    {
      displacement1 = (float) calcDisplacement1(col1, col2);
    }
    else
    {
      displacement1 = _displacement1[col1][col2];
      if (Float.isNaN(displacement1))
      {
        displacement1 = (float) calcDisplacement1(col1, col2);
        _displacement1[col1][col2] = displacement1;
      }
    }

    return displacement1;
  }

  private boolean isOutOfBound(float[][] displacement, double col1, double col2)
  {
    // Negative indexes are rejected before any array access, and a row's length is read only after
    // col1 is known to be in range.
    if (displacement == null || col1 < 0 || displacement.length <= (int)col1 || col2 < 0 || displacement[(int)col1].length <= (int)col2)
      return true;
    return false;
  }

  private float getDisplacement2(int col1, int col2)
  {
    float displacement2 = 0;

    if (isOutOfBound(_displacement2, col1, col2))
    {
      displacement2 = (float) calcDisplacement2(col1, col2);
    }
    else
    {
      displacement2 = _displacement2[col1][col2];
      if (Float.isNaN(displacement2))
      {
        displacement2 = (float) calcDisplacement2(col1, col2);
        _displacement2[col1][col2] = displacement2;
      }
    }

    return displacement2;
  }

  /**
   * Calculate an interpolated displacement for the first dimension.
   * @param col1 Location in the first dimension (in pixels, starting at 0).
   * @param col2 Location in the second dimension (in pixels, starting at 0).
   * @return the interpolated displacement in the first dimension, in pixels.
   */
  private final double calcDisplacement1(int col1, int col2)
  {
    double displacement1 = 0;
    // The linear path depends on col1 only; col2 is ignored.
    if (_enableLinearInterpFor1D)
    {
      if (col1 >= _col1ControlPts.get(0).location.x &&
          col1 <= _col1ControlPts.get(_col1ControlPts.size() - 1).location.x)
      {
        displacement1 = _col1TransFunc.getY(col1);
      }
      else
      {
        displacement1 = _col1TransExtrapolator.getY(col1);
      }
    }
    else
    {
      displacement1 = _nnInterp1D.interpolate(
          (float) (col1 / _peakWidth1),
          (float) (col2 / _peakWidth2)
        );
    }
    return displacement1;
  }

  /**
   * Calculate an interpolated displacement for the second dimension.
   * @param col1 Location in the first dimension (in pixels, starting at 0).
   * @param col2 Location in the second dimension (in pixels, starting at 0).
   * @return the interpolated displacement in the second dimension, in pixels.
   */
  private final double calcDisplacement2(int col1, int col2)
  {
    return _nnInterp2D.interpolate(
        (float) (col1 / _peakWidth1),
        (float) (col2 / _peakWidth2)
      );
  }

  /**
   * Transform a point by adding the interpolated displacements at its location.
   */
  public synchronized Point2D transform(Point2D ptSrc,
    Point2D ptDst)
  {
    // The source coordinates are read before ptDst is written, so ptSrc and ptDst may be the same
    // object, as transform(double[]) relies on.
    double col1 = ptSrc.getX();
    double col2 = ptSrc.getY();

    // Both displacements are looked up at the integer-truncated location but added to the
    // unrounded coordinates. For example, (3.7, 5.2) uses cell (3, 5). Truncation goes toward
    // zero, so -0.5 also maps to cell 0.
    col1 += getDisplacement1((int) ptSrc.getX(), (int) ptSrc.getY());
    col2 += getDisplacement2((int) ptSrc.getX(), (int) ptSrc.getY());

    if (ptDst == null)
    {
      ptDst = new Point2D.Double();
    }

    ptDst.setLocation(col1, col2);

    return ptDst;
  }

  /**
   * Utility function that will call WrapAround interpolation and perform the range extending to the size of the chromatogram.
   *
   * @param chrom Target chromatogram or template to interpolate and transform.
   * @param col1 target location in column 1.
   * @param col2 target location in column 2.
   * @param p point object updated with interpolated location.
   */
  private void interpolateAndExtend(Chromatogram chrom, int col1, int col2, Point2D.Double p)
  {
    p.setLocation(col1, col2);
    interpolateWrapAround(chrom, p);

    int col1Size = chrom.getCol1Length();
    // Only col1 is clamped, to [0, col1Size - 1]. col2 is left as interpolateWrapAround set it.
    if (p.x < 0) p.x = 0;
    else if (p.x >= col1Size) p.x = col1Size - 1;
  }

  /**
   * Calculate a deformation value for the point, based on a 3-point derivative
   * of the displacements.
   *
   * @param chrom the chromatogram being transformed.
   * @param targetLoc the target location.
   * @return the deformation factor, or 0 if either derivative is negative.
   */
  private double calcDeform(Chromatogram chrom, Point targetLoc)
  {
    Point2D.Double p = new Point2D.Double();
    double deform1, deform2, deform;
    int col1 = targetLoc.x;
    int col2 = targetLoc.y;

    // Before and after point 1
    interpolateAndExtend(chrom, col1 - 1, col2, p);
    double beforeV = getDisplacement1((int) p.x, (int) p.y);
    interpolateAndExtend(chrom, col1 + 1, col2, p);
    double afterV = getDisplacement1((int) p.x, (int) p.y);
    // This is 2 plus the change in displacement across the two-pixel step, so it is 2 where the
    // displacement is constant.
    deform1 = (2 - beforeV + afterV);

    // Before and after point 2
    interpolateAndExtend(chrom, col1, col2 - 1, p);
    beforeV = getDisplacement2((int) p.x, (int) p.y);
    interpolateAndExtend(chrom, col1, col2 + 1, p);
    afterV = getDisplacement2((int) p.x, (int) p.y);
    deform2 = (2 - beforeV + afterV);

    // Dividing by 4 gives 1 for an undistorted point. For example, deform1 = 3 (beforeV 0.5,
    // afterV 1.5) and deform2 = 2 give 1.5.
    deform = deform1 * deform2 / 4;
    // A negative derivative means neighbouring pixels swap order after the warp; the signal there
    // is set to zero rather than scaled by a negative factor.
    if ((deform1 < 0) || (deform2 < 0))
    {
      deform = 0;
    }

    return deform;
  }

  @Override
  protected double getSampledValue(Chromatogram chrom,
    ProcessedScanSource sampleScans, Point2D.Double sampleLoc,
    Point targetLoc)
  {
    double value = super.getSampledValue(chrom, sampleScans, sampleLoc, targetLoc);

    // A zero value stays zero after scaling, so the deformation is not computed.
    if (_enableDeformCorrection && value != 0)
    {
      // Calculate the deformation factor at the current point (normal value is 1.0).
      // This is used because of the nature of the non-linear warping,
      // which could create some over- or under-estimation of the signal value.
      double deform = calcDeform(chrom, targetLoc);
      value *= deform;
    }
    
    return value;
  }

  @Override
  protected MassSpectrum getSampledSpectrum(Chromatogram chrom,
    ProcessedScanSource sampleScans, Point2D.Double sampleLoc,
    Point targetLoc, SpectralScanSource rawScans, MsDataBinModel msDataBinModel, double massRounding)
    throws IOException
  {
    MassSpectrum ms = super.getSampledSpectrum(chrom, sampleScans, sampleLoc, targetLoc, rawScans, msDataBinModel, massRounding);

    if (_enableDeformCorrection && ms != null && ms.getTotalIntensity() != 0)
    {
      // Calculate the deformation factor at the current point (normal value is 1.0).
      // This is used because of the nature of the non-linear warping,
      // which could create some over- or under-estimation of the signal value.
      double deform = calcDeform(chrom, targetLoc);
      ms.setIntensityScale(ms.getIntensityScale() * deform);
    }

    return ms;
  }

  public boolean isIdentity()
  {
    return false;
  }

  public Map<String, String> toParamMap()
  {
    return null;
  }

  public void fromParamMap(Map<String, String> params) throws IllegalArgumentException
  {
    // Parameters are not restored from a map.
  }
}
