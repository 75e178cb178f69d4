// Stand-in for the host program's class: a mass spectrum with an intensity scale.
package com.calmetra;

/**
 * Masses and their intensities; the intensity scale applies to all intensities.
 */
public class MassSpectrum
{
  private final double[] _masses;
  private final double[] _intensities;
  private double _intensityScale = 1.0;

  public MassSpectrum(double[] masses, double[] intensities)
  {
    _masses = masses.clone();
    _intensities = intensities.clone();
  }

  /**
   * A copy of another spectrum, with its scale.
   */
  public MassSpectrum(MassSpectrum other)
  {
    this(other._masses, other._intensities);
    _intensityScale = other._intensityScale;
  }

  /**
   * @return the sum of the intensities, with the scale applied.
   */
  public double getTotalIntensity()
  {
    double total = 0;
    for (double intensity : _intensities)
    {
      total += intensity;
    }
    return total * _intensityScale;
  }

  public double getIntensityScale()
  {
    return _intensityScale;
  }

  public void setIntensityScale(double intensityScale)
  {
    _intensityScale = intensityScale;
  }
}
