// Stand-in for the host program's interface: the result of matching two chromatograms.
package com.calmetra.alignment;

import com.calmetra.templatematching.MatchedPair;
import com.calmetra.templatematching.TemplateBlob;
import com.calmetra.templatematching.transform.AffineTransform2D;

import java.util.List;

public interface MatchingResult
{
  List<MatchedPair> getMatchedPeaks();

  List<TemplateBlob> getUnmatchedPeaks();

  AffineTransform2D getGlobalTransform();
}
