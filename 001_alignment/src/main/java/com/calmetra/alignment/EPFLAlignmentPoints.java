package com.calmetra.alignment;

import com.calmetra.templatematching.MatchedPair;
import com.calmetra.templatematching.TemplateBlob;
import com.calmetra.templatematching.transform.AffineTransform2D;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class describing the alignment between two chromatograms on the basis of
 * user-defined alignment points, loaded from a pair of point files.
 *
 * The loaded points define control points in the alignment.
 */
public class EPFLAlignmentPoints implements MatchingResult
{

  private List<MatchedPair> _matchedPeaks = new ArrayList<MatchedPair>();

  /**
   * Return the list of points loaded from the alignment file.
   *
   * @return the points.
   */
  public List<MatchedPair> getMatchedPeaks()
  {
    // The live list is returned, so a later load clears and refills the same list that callers
    // already hold.
    return _matchedPeaks;
  }

  /**
   * Not supported. Returns null.
   *
   * @return null.
   */
  public List<TemplateBlob> getUnmatchedPeaks()
  {
    return null;
  }

  /**
   * Not supported. Returns null.
   *
   * @return null.
   */
  @Override
  public AffineTransform2D getGlobalTransform()
  {
    return null;
  }

  /**
   * Parse a point from the file.
   *
   * @param line the line of text in the file.
   * @return the point.
   */
  private Point2D parsePoint(String line)
  {
    line = line.trim();
    // Expects "x,y" after trimming, and fields past the second are ignored. A line without a comma
    // raises ArrayIndexOutOfBoundsException and a blank or non-numeric field raises
    // NumberFormatException. load catches both.
    String vals[] = line.split(",");
    return new Point2D.Double(
      Double.parseDouble(vals[0]), Double.parseDouble(vals[1]));
  }

  /**
   * Load a pair of alignment files.
   *
   * @param refFile the reference file.
   * @param tgtFile the target file.
   * @param startAtOne A boolean indicating if point indexes are from 1 (else 0).
   * @throws IOException if the files cannot be read.
   */
  public void load(File refFile, File tgtFile, boolean startAtOne) throws IOException
  {
    // Avoid duplicating if this is called twice.
    _matchedPeaks.clear();

    // Open the files.
    BufferedReader refInput = null;
    BufferedReader tgtInput = null;

    try
    {
      refInput = new BufferedReader(new FileReader(refFile));
      tgtInput = new BufferedReader(new FileReader(tgtFile));

      // Read the alignment files line by line.
      String refLine = refInput.readLine();
      String tgtLine = tgtInput.readLine();

      // Lines are paired by position, so reading stops at the end of the shorter file. A bad line
      // in either file also drops its partner from the other file.
      while (refLine != null && tgtLine != null)
      {
        try
        {
          // Parse both points, only if both are valid.
          Point2D refPt = parsePoint(refLine);
          Point2D tgtPt = parsePoint(tgtLine);

          if (startAtOne)
          {
            // Converts 1-based indexes to 0-based, e.g. "5,10" becomes (4, 9).
            refPt.setLocation(refPt.getX() - 1, refPt.getY() - 1);
            tgtPt.setLocation(tgtPt.getX() - 1, tgtPt.getY() - 1);
          }

          // If both are valid, make them into an alignment point.
          AlignmentPoint ap = new AlignmentPoint();
          ap.setAlignment(refPt.getX(), refPt.getY(), tgtPt.getX(), tgtPt.getY());
          _matchedPeaks.add(ap);
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
          // This can happen if one of the lines is not a point.
          // If this occurs, just ignore it and continue.
        }

        refLine = refInput.readLine();
        tgtLine = tgtInput.readLine();
      }
    }
    finally
    {
      // tgtInput is still null if opening refFile failed, hence the separate checks.
      if (refInput != null) refInput.close();
      if (tgtInput != null) tgtInput.close();
    }
  }

  /**
   * A single aligned point.
   */
  public static class AlignmentPoint implements MatchedPair
  {
    private Point2D.Double _refPt = new Point2D.Double();
    private Point2D.Double _tgtPt = new Point2D.Double();

    public Point2D getSourceLocation()
    {
      // Returns the internal point; setAlignment updates it in place.
      return _refPt;
    }

    public Point2D getMatchedLocation()
    {
      return _tgtPt;
    }

    /**
     * Set both alignment points.
     *
     * @param refX the location of the reference point.
     * @param refY the location of the reference point.
     * @param tgtX the location of the paired target point.
     * @param tgtY the location of the paired target point.
     */
    public void setAlignment(double refX, double refY, double tgtX, double tgtY)
    {
      _refPt.setLocation(refX, refY);
      _tgtPt.setLocation(tgtX, tgtY);
    }
  }
}
