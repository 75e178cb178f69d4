/*
 * Checks loading of alignment points from a reference and a target CSV file into matched pairs.
 */
package com.calmetra.alignment;

import com.calmetra.templatematching.MatchedPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EPFLAlignmentPointsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void loadSkipsHeaderAndLinesWithoutCommaStartsAtOneAndStopsAtShorterFile() throws Exception
  {
    File ref = EPFLTransform2DOpTest.write(folder, "col1,col2\n3,4\n9\n5,6\n7,8\n");
    // Rows pair by position: the reference's 9 has no comma, so its row drops though the target's
    // 9,9 has one, and 7,8 has no partner.
    File tgt = EPFLTransform2DOpTest.write(folder, "col1,col2\n4,5\n9,9\n6,7\n");

    EPFLAlignmentPoints points = new EPFLAlignmentPoints();
    points.load(ref, tgt, true);

    List<MatchedPair> pairs = points.getMatchedPeaks();
    assertEquals(2, pairs.size());
    // With true coordinates drop by one: 3,4 and 4,5 load as (2,3) and (3,4).
    assertEquals(new Point2D.Double(2, 3), pairs.get(0).getSourceLocation());
    assertEquals(new Point2D.Double(3, 4), pairs.get(0).getMatchedLocation());
    assertEquals(new Point2D.Double(4, 5), pairs.get(1).getSourceLocation());
    assertEquals(new Point2D.Double(5, 6), pairs.get(1).getMatchedLocation());
  }
}
