/*
 * Loads reference and target point files into an alignment, reads a chromatogram grid from CSV and
 * prints where each reference point lands, the aligned grid and, if a spectra file is given, the
 * total intensity of each aligned spectrum. One transform is built from the chromatogram and the
 * points, then reused for every printed result, so the points must be loaded before it is created.
 */
package com.calmetra.alignment;

import com.calmetra.Chromatogram;
import com.calmetra.MassSpectrum;
import com.calmetra.ProcessedScanSource;
import com.calmetra.ms.SpectralScanSource;
import com.calmetra.templatematching.MatchedPair;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Plays the host program's part: aligns a chromatogram from a pair of point files and
 * prints the alignment points, the aligned chromatogram and, with spectra, the total
 * intensity of each aligned spectrum.
 *
 * Arguments: [--start-at-one] REF TGT CHROMATOGRAM [SPECTRA]
 * CHROMATOGRAM is a CSV file, one line per col1 row with its col2 values across; SPECTRA
 * is a CSV file, first line the masses, then one line of intensities per scan.
 */
public class EPFLAlignmentMain
{
  public static void main(String[] args) throws IOException
  {
    List<String> files = new ArrayList<String>(Arrays.asList(args));
    // List.remove returns whether the flag was present and drops it, so the files keep positions 0
    // to 3 wherever the flag was given.
    boolean startAtOne = files.remove("--start-at-one");
    if (files.size() < 3)
    {
      System.err.println("Arguments: [--start-at-one] REF TGT CHROMATOGRAM [SPECTRA]");
      return;
    }

    EPFLAlignmentPoints points = new EPFLAlignmentPoints();
    points.load(new File(files.get(0)), new File(files.get(1)), startAtOne);

    List<double[]> rows = readCsv(files.get(2));
    // Grid width comes from the first row; a shorter later row makes arraycopy throw, extra values
    // are dropped, and an empty file makes get(0) throw.
    int col2Length = rows.get(0).length;
    double[] values = new double[rows.size() * col2Length];
    for (int col1 = 0; col1 < rows.size(); col1++)
    {
      // Row-major layout: with 3 values per row, row 2 column 1 lands at index 2 * 3 + 1 = 7.
      System.arraycopy(rows.get(col1), 0, values, col1 * col2Length, col2Length);
    }
    Chromatogram chrom = new Chromatogram(rows.size(), col2Length);
    ProcessedScanSource scans = new ProcessedScanSource(values);

    EPFLTransform2DOp op = new EPFLTransform2DOp().createTransform(chrom, points);

    System.out.println("# alignment points: reference -> transformed");
    for (MatchedPair pair : points.getMatchedPeaks())
    {
      Point2D ref = pair.getSourceLocation();
      // Reference points are passed through the same transform that aligns the data below.
      double[] transformed = op.transform(new double[]{ref.getX(), ref.getY()});
      System.out.println(format(ref.getX()) + "," + format(ref.getY()) + " -> "
        + format(transformed[0]) + "," + format(transformed[1]));
    }

    System.out.println("# aligned chromatogram");
    print(op.alignValues(chrom, scans));

    if (files.size() > 3)
    {
      List<double[]> lines = readCsv(files.get(3));
      // The first line holds the masses shared by every spectrum, so each remaining line is one
      // scan.
      MassSpectrum[] spectra = new MassSpectrum[lines.size() - 1];
      for (int scan = 0; scan < spectra.length; scan++)
      {
        spectra[scan] = new MassSpectrum(lines.get(0), lines.get(scan + 1));
      }
      MassSpectrum[][] aligned = op.alignSpectra(chrom, scans, new SpectralScanSource(spectra));
      double[][] totals = new double[aligned.length][col2Length];
      for (int col1 = 0; col1 < aligned.length; col1++)
      {
        for (int col2 = 0; col2 < col2Length; col2++)
        {
          MassSpectrum ms = aligned[col1][col2];
          // Positions left without a spectrum are printed as zero.
          totals[col1][col2] = ms == null ? 0 : ms.getTotalIntensity();
        }
      }
      System.out.println("# total intensity of the aligned spectra");
      print(totals);
    }
  }

  private static List<double[]> readCsv(String file) throws IOException
  {
    List<double[]> rows = new ArrayList<double[]>();
    for (String line : Files.readAllLines(new File(file).toPath()))
    {
      // Blank lines are skipped; any field that is not a number throws NumberFormatException.
      if (line.trim().isEmpty()) continue;
      String[] vals = line.split(",");
      double[] row = new double[vals.length];
      for (int i = 0; i < vals.length; i++)
      {
        row[i] = Double.parseDouble(vals[i].trim());
      }
      rows.add(row);
    }
    return rows;
  }

  private static void print(double[][] rows)
  {
    for (double[] row : rows)
    {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < row.length; i++)
      {
        line.append(i == 0 ? "" : ",").append(format(row[i]));
      }
      System.out.println(line);
    }
  }

  private static String format(double value)
  {
    // Locale.ROOT keeps a dot as separator before the regex strips trailing zeros and a bare dot:
    // 2.500 becomes 2.5 and 3.000 becomes 3.
    return String.format(Locale.ROOT, "%.3f", value).replaceAll("\\.?0+$", "");
  }
}
