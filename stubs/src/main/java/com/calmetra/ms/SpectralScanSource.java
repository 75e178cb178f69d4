// Stand-in for the host program's class: the raw mass spectrum of each scan.
package com.calmetra.ms;

import com.calmetra.MassSpectrum;

/**
 * The raw mass spectrum of each scan, scan = col1 * col2Length + col2.
 */
public class SpectralScanSource
{
  private final MassSpectrum[] _spectra;

  public SpectralScanSource(MassSpectrum[] spectra)
  {
    _spectra = spectra;
  }

  public MassSpectrum getSpectrum(int scan)
  {
    return _spectra[scan];
  }
}
