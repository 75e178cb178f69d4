/*
 * Runs the alignment jobs end to end: CSV point files load into EPFLAlignmentPoints,
 * createTransform builds an EPFLTransform2DOp for a 12 by 10 chromatogram, and the inherited
 * alignValues and alignSpectra sample the target for each aligned pixel. Settings reach the
 * transform as system properties, set per test before createTransform and cleared after each test.
 */
package com.calmetra.alignment;

import com.calmetra.Chromatogram;
import com.calmetra.MassSpectrum;
import com.calmetra.ProcessedScanSource;
import com.calmetra.ms.SpectralScanSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The alignment jobs, run as the start runs them: points loaded from files, createTransform,
 * and the host's run of an alignment. Part 2 runs these tests against its own transform.
 */
public class EPFLTransform2DOpTest
{
  /**
   * Property names are KEY + setting name, so the trailing dot separates the two, matching the
   * key.name form Preferences reads.
   */
  private static final String KEY = "NIES-Alignment.plugin.1.0.";

  /** A target chromatogram of 12 col1 rows of 10 pixels. */
  private static final Chromatogram CHROM = new Chromatogram(12, 10);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * System properties live for the whole JVM, so without clearing, a setting from one test would
   * change the transforms built in later ones.
   */
  @After
  public void clearSettings()
  {
    for (String name : new String[]{"TypicalPeakWidth1", "TypicalPeakWidth2",
      "EnableDeformCorrect", "EnableLinearInterpolation"})
    {
      System.clearProperty(KEY + name);
    }
  }

  /**
   * Also used by EPFLAlignmentPointsTest; each call writes a fresh temporary file, deleted with
   * the folder.
   */
  static File write(TemporaryFolder folder, String text) throws Exception
  {
    File file = folder.newFile();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * @param pairs refX, refY, tgtX, tgtY of each alignment point.
   */
  private EPFLTransform2DOp createTransform(double[]... pairs) throws Exception
  {
    StringBuilder ref = new StringBuilder("col1,col2\n");
    StringBuilder tgt = new StringBuilder("col1,col2\n");
    for (double[] pair : pairs)
    {
      ref.append(pair[0]).append(',').append(pair[1]).append('\n');
      tgt.append(pair[2]).append(',').append(pair[3]).append('\n');
    }
    EPFLAlignmentPoints points = new EPFLAlignmentPoints();
    // With false the coordinates load as written, so (2, 3) stays (2, 3), as
    // referencePointsGoToTheirTargetPoints relies on.
    points.load(write(folder, ref.toString()), write(folder, tgt.toString()), false);
    return new EPFLTransform2DOp().createTransform(CHROM, points);
  }

  /**
   * @return a target chromatogram of 1s, with value at (col1, col2).
   */
  private static ProcessedScanSource scansWith(int col1, int col2, double value)
  {
    double[] values = new double[CHROM.getCol1Length() * CHROM.getCol2Length()];
    Arrays.fill(values, 1);
    // Index as ProcessedScanSource lays scans out: (4, 5) on 10 col2 pixels is scan 45.
    values[col1 * CHROM.getCol2Length() + col2] = value;
    return new ProcessedScanSource(values);
  }

  @Test(expected = ArithmeticException.class)
  public void tooFewAlignmentPointsAreRefused() throws Exception
  {
    // One pair is not enough for createTransform; two pairs, as in the other tests, are accepted.
    createTransform(new double[]{2, 3, 3, 5});
  }

  @Test
  public void referencePointsGoToTheirTargetPoints() throws Exception
  {
    double[][] pairs = {{2, 3, 3, 5}, {6, 7, 6, 6}, {4, 1, 5, 2}};
    EPFLTransform2DOp op = createTransform(pairs);

    for (double[] pair : pairs)
    {
      assertArrayEquals(new double[]{pair[2], pair[3]},
        op.transform(new double[]{pair[0], pair[1]}), 1e-4);
    }
  }

  @Test
  public void linearInterpolationFollowsTheLineBetweenPoints() throws Exception
  {
    System.setProperty(KEY + "EnableLinearInterpolation", "true");
    // col1 displacements 1 at col1 2 and 3 at col1 6: 2 halfway, whatever col2.
    EPFLTransform2DOp op = createTransform(new double[]{2, 2, 3, 2}, new double[]{6, 8, 9, 8});

    assertEquals(6, op.transform(new double[]{4, 2})[0], 1e-4);
  }

  @Test
  public void peakLandsAtItsReferenceLocation() throws Exception
  {
    EPFLTransform2DOp op = createTransform(new double[]{2, 3, 4, 5}, new double[]{5, 6, 7, 8});

    double[][] aligned = op.alignValues(CHROM, scansWith(4, 5, 100));

    // Both points shift by (2, 2), so aligned (2, 3) samples target (4, 5), holding 100, and
    // aligned (4, 5) samples (6, 7), a plain 1.
    assertEquals(100, aligned[2][3], 1e-3);
    assertEquals(1, aligned[4][5], 1e-3);
  }

  @Test
  public void deformCorrectionScalesStretchedValuesAndSpectra() throws Exception
  {
    // col1 displacement col1 - 2: each target pixel spreads over two of the aligned
    // chromatogram, whose pixel (3, 5) samples (4, 5).
    System.setProperty(KEY + "EnableLinearInterpolation", "true");
    double[][] pairs = {{2, 5, 2, 5}, {6, 5, 10, 5}};
    ProcessedScanSource scans = scansWith(4, 5, 10);
    MassSpectrum[] spectra = new MassSpectrum[CHROM.getCol1Length() * CHROM.getCol2Length()];
    Arrays.fill(spectra, new MassSpectrum(new double[]{41, 43}, new double[]{6, 4}));
    SpectralScanSource rawScans = new SpectralScanSource(spectra);

    EPFLTransform2DOp op = createTransform(pairs);
    // Deformation correction is on when its property is absent: the sampled 10, and the spectrum
    // total 6 + 4 = 10, both double to 20 for the twofold stretch.
    assertEquals(20, op.alignValues(CHROM, scans)[3][5], 1e-3);
    assertEquals(20, op.alignSpectra(CHROM, scans, rawScans)[3][5].getTotalIntensity(), 1e-3);

    // Turned off, the sampled value and spectrum total stay 10.
    System.setProperty(KEY + "EnableDeformCorrect", "false");
    op = createTransform(pairs);
    assertEquals(10, op.alignValues(CHROM, scans)[3][5], 1e-3);
    assertEquals(10, op.alignSpectra(CHROM, scans, rawScans)[3][5].getTotalIntensity(), 1e-3);
  }
}
