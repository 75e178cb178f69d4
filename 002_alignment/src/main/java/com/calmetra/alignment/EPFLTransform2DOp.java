/*
 * Builds a two-dimensional warp from matched control points and resamples a chromatogram through
 * it. createTransform loads preferences, fits a column-1 translation (piecewise linear, with an
 * end-point line for extrapolation) and appends four corner points whose translations are weighted
 * by inverse squared distance. It then builds Sibson interpolators for both column shifts over
 * peak-width-normalized locations. When deform correction is on, it fills per-spot displacement
 * grids by calling transform; later transform calls look shifts up in those grids, and calcDeform
 * turns their local spacing into an area factor that scales sampled values and spectra. transform
 * needs createTransform to have run first.
 */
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
import java.util.List;
import java.util.Map;

/**
 * Implements an X-Y shift transformation.
 */
public class EPFLTransform2DOp extends Transform2DOp<EPFLTransform2DOp> implements Transform2D {

    /**
     * Coordinates are divided by these widths so that distances in both dimensions count in
     * typical peak widths; the default of 1 leaves them raw, and createTransform replaces them
     * from preferences.
     */
    private double _peakWidth1 = 1;
    private double _peakWidth2 = 1;

    /**
     * The matched control points without corners; the column-1 locations of its first and last
     * elements bound the range where linear mode interpolates instead of extrapolating.
     */
    private List<ControlPoint> _col1ControlPts;

    /**
     * The same matched points followed by the four corner points.
     */
    private List<ControlPoint> _col2ControlPts;

    // Translations along column 1 as function of its location
    private PieceWiseLinear _col1TransFunc;
    // Linear fit between the end points of the translation function for extrapolation
    private Linear _col1TransExtrapolator;

    // A function to interpolate translation along column 1 and 2
    private SibsonInterpolator2 _nnInterp1D;
    /**
     * Interpolates the column-2 translation, while _nnInterp1D gives the column-1 translation,
     * both queried at peak-width-normalized locations.
     */
    private SibsonInterpolator2 _nnInterp2D;
    // If true, then use linear interpolation along column 1 instead of _nnInterp1D
    private boolean _enableLinearInterpFor1D = false;

    // If true, precalculate the displacements and correct sampled values for the deformation
    private boolean _enableDeformCorrection = true;

    /**
     * Shift per whole spot, indexed [col1][col2]; null before createTransform, while the grids are
     * being filled and when deform correction is off.
     */
    private float[][] _displacement1 = null;
    private float[][] _displacement2 = null;

    public
    void setPeakWidth1(double peakWidth1) {
        // createTransform reloads preferences with the current value as default, so a value set
        // here lasts only when the preference is absent.
        _peakWidth1 = peakWidth1;
    }

    public
    void setPeakWidth2(double peakWidth2) {
        _peakWidth2 = peakWidth2;
    }

    public
    void setEnableDeformCorrection(boolean enable) {
        _enableDeformCorrection = enable;
    }

    public
    void setEnableLinearInterpFor1D(boolean enable) {
        _enableLinearInterpFor1D = enable;
    }

    @Override
    public
    Point2D inverseTransform(Point2D ptSrc, Point2D ptDst)
    throws NoninvertibleTransformException {
        // Inverse mapping is not supported; every call throws.
        throw new NoninvertibleTransformException("Not implemented");
    }

    @Override
    public
    double[] transform(double[] srcPt) {
        // Passing the same point as source and destination works because transform reads both
        // source coordinates before writing the result.
        Point2D.Double ptSrc = new Point2D.Double(srcPt[0], srcPt[1]);
        transform(ptSrc, ptSrc);
        return new double[] { ptSrc.x, ptSrc.y };
    }

    @Override
    public
    Transform2D clone() {
        return null;
    }

    @Override
    public
    Map<String,String> toParamMap() {
        return null;
    }

    @Override
    public
    void fromParamMap(Map<String,String> paramMap) throws IllegalArgumentException {
    }

    /**
     * Identify cornerTranslations of the remaining 2D area based on the known translations,
     * where the contribution of each translation is weighted by the inverse square of
     * their distance to the corner location.
     * Note that the location coordinates are normalized in dimension depending on peak width.
     */
    private
    ArrayList<ControlPoint> calcCornerTranslations(List<ControlPoint> controlPts,
                                                   int col1Size, int col2Size) {
        // The corners lie outside the chromatogram by 5% of each column size plus one
        double percent = 5;
        // For col1Size 200 the offset is 200*5/100+1 = 11, placing corners at -12 and 211; for
        // col2Size 50 it is 3.5, giving -1-3 = -4 and 50+4 = 54.
        double col1Offset = col1Size * percent / 100 + 1;
        double col2Offset = col2Size * percent / 100 + 1;

        // Add four corner locations to the list first as stubs
        ArrayList<ControlPoint> cornerPts = new ArrayList<>(4);
        // Translations of these stubs are filled in by the loop below.
        cornerPts.add(new ControlPoint(-1 - Math.floor(col1Offset),
                                       -1 - Math.floor(col2Offset)));
        cornerPts.add(new ControlPoint(-1 - Math.floor(col1Offset),
                                       col2Size + Math.ceil(col2Offset)));
        cornerPts.add(new ControlPoint(col1Size + Math.ceil(col1Offset),
                                       -1 - Math.floor(col2Offset)));
        cornerPts.add(new ControlPoint(col1Size + Math.ceil(col1Offset),
                                       col2Size + Math.ceil(col2Offset)));

        // Calculate the translation based on the given controlPoints
        // using normalized translations on each X and Y axis.
        for (ControlPoint corner : cornerPts) {
            // Calculate contribution weight of the peak in both dimensions
            double sumW = 0;
            double sumT1 = 0;
            double sumT2 = 0;
            for (ControlPoint cp : controlPts) {
                double diffX = (corner.location.x - cp.location.x) / _peakWidth1;
                double diffY = (corner.location.y - cp.location.y) / _peakWidth2;
                // Squared normalized distance, so weighting by 1/dist weights by the inverse
                // square of the distance; createTransform guarantees at least two control points,
                // so sumW is not zero from an empty list.
                double dist = diffX * diffX + diffY * diffY;
                sumW += 1.0 / dist;
                sumT1 += cp.translation.x / dist;
                sumT2 += cp.translation.y / dist;
            }
            // Example: two points at squared distances 1 and 4 with x translations 10 and 20 give
            // weights 1 and 0.25, so (10 + 20/4) / 1.25 = 12.
            corner.translation.x = sumT1 / sumW;
            corner.translation.y = sumT2 / sumW;
        }
        return cornerPts;
    }

    /**
     * Load system parameter for this plugin from preferences.
     */
    private
    void loadSystemParameters() {
        // Values come from the system store under a fixed plugin key; each current field value is
        // the fallback when its key is absent.
        Preferences sysPrefs = Preferences.getSystemStore();
        String pluginKey = "NIES-Alignment.plugin.1.0";
        _peakWidth1 = sysPrefs.getDouble(pluginKey, "TypicalPeakWidth1", _peakWidth1);
        _peakWidth2 = sysPrefs.getDouble(pluginKey, "TypicalPeakWidth2", _peakWidth2);
        _enableDeformCorrection = sysPrefs.getBoolean(pluginKey, "EnableDeformCorrect",
                                                                 _enableDeformCorrection);
        _enableLinearInterpFor1D = sysPrefs.getBoolean(pluginKey, "EnableLinearInterpolation",
                                                                  _enableLinearInterpFor1D);
    }

    /**
     * Precalculates the displacements for each spot and stores them in _displacement1
     * and _displacement2, so that later transforms can look them up.
     */
    private
    void preCalcDisplacements(int col1Size, int col2Size) {
        // Clearing the grids first makes the transform calls in the loop use the interpolators,
        // not a grid left from an earlier createTransform.
        _displacement1 = null;
        _displacement2 = null;
        float[][] newDisplacement1 = new float[col1Size][col2Size];
        float[][] newDisplacement2 = new float[col1Size][col2Size];

        // One progress step per spot; progress returns to indeterminate after the loop.
        _progressState.setNumberOfSteps(col1Size*col2Size, 0);
        _progressState.setIndeterminate(false);

        Point2D.Double p1 = new Point2D.Double();
        Point2D.Double p2 = new Point2D.Double();
        for (int col1=0; col1<col1Size; col1++) {
            for (int col2=0; col2<col2Size; col2++) {
                p1.setLocation(col1, col2);
                Point2D p = this.transform(p1, p2);
                // Stores only the shift (transformed minus source), narrowed to float.
                newDisplacement1[col1][col2] = (float)(p.getX() - col1);
                newDisplacement2[col1][col2] = (float)(p.getY() - col2);
                _progressState.nextStep();
            }
        }

        _progressState.setIndeterminate(true);
        // The fields get the new grids only after every spot is computed.
        _displacement1 = newDisplacement1;
        _displacement2 = newDisplacement2;
    }

    private
    SibsonInterpolator2 createSibsonInterpolator(List<ControlPoint> controlPoints,
                                                 boolean is1D) {
        int numPoints = controlPoints.size();
        float[] f = new float[numPoints];
        float[] x1 = new float[numPoints];
        float[] x2 = new float[numPoints];
        int i = 0;
        for (ControlPoint cp: controlPoints) {
            // is1D selects the column-1 shift (translation.x), otherwise the column-2 shift
            // (translation.y).
            f[i] = is1D ? (float) cp.translation.x : (float) cp.translation.y;
            // Locations are scaled by the same peak widths that transform divides by when
            // querying, so samples and queries share one normalized space.
            x1[i] = (float) (cp.location.x / _peakWidth1);
            x2[i] = (float) (cp.location.y / _peakWidth2);
            i++;
        }
        return new SibsonInterpolator2(f, x1, x2);
    }

    @Override
    public
    EPFLTransform2DOp createTransform(Chromatogram chrom, MatchingResult matching)
    throws ArithmeticException {
        // Reloaded on every call, so preference values override earlier setter calls.
        loadSystemParameters();

        List<ControlPoint> controlPts = getControlPoints(matching);
        // The end-point extrapolator needs two points; fewer throws ArithmeticException.
        if (controlPts.size() < 2)
            throw new ArithmeticException("Too few alignment points: " +
                                          controlPts.size());

        double[] col1Loc = new double[controlPts.size()];
        double[] col1Trans = new double[controlPts.size()];
        for (int i=0; i<col1Loc.length; i++) { // For each control point to fit
            ControlPoint cp = controlPts.get(i);
            col1Loc[i] = cp.location.x;
            col1Trans[i] = cp.translation.x;
        }
        _col1TransFunc = PieceWiseLinear.fit(col1Loc, col1Trans, 0, 0);
        // Linear fit between the end points for extrapolation
        col1Loc = new double[] {col1Loc[0], col1Loc[col1Loc.length-1]};
        col1Trans = new double[] {col1Trans[0], col1Trans[col1Trans.length-1]};
        _col1TransExtrapolator = Linear.fit(col1Loc, col1Trans, 0, 0);
        // Copied before the corners are added, so the linear-mode range covers only matched
        // points.
        _col1ControlPts = new ArrayList<>(controlPts);

        int col1Size = chrom.getCol1Length();
        int col2Size = chrom.getCol2Length();

        // Add the four corner points with their estimated translations
        List<ControlPoint> cornerPts = calcCornerTranslations(controlPts, col1Size, col2Size);
        // Appends to the list returned by getControlPoints; the corners lie outside the grid on
        // all sides, so every spot is enclosed by sample points for the interpolators.
        controlPts.addAll(cornerPts);
        _col2ControlPts = controlPts;

        _nnInterp1D = createSibsonInterpolator(controlPts, true);
        _nnInterp2D = createSibsonInterpolator(controlPts, false);

        // Must come after both interpolators exist, since filling the grids calls transform.
        if (_enableDeformCorrection)
            preCalcDisplacements(col1Size, col2Size);
        else {
            _displacement1 = null;
            _displacement2 = null;
        }

        return this;
    }

    private
    boolean isOutOfBound(float[][] displacement, double col1, double col2) {
        // The negative check is done on the double, so -0.5 is out of bounds even though (int)-0.5
        // is 0; for a length of 100, col1 99.7 truncates to 99 and is inside, 100.0 is outside.
        if (col1 < 0 || displacement.length <= (int)col1) // out of bound
            return true;
        if ( col2 < 0 || displacement[(int)col1].length <= (int)col2) // out of bound
            return true;
        return false;
    }

    /**
     * Provide the location in the destination coordinates for a given location
     * (column 1 and 2) in the source coordinates.
     */
    @Override
    public
    Point2D transform(Point2D ptSrc, Point2D ptDst) {
        double col1 = ptSrc.getX();
        double col2 = ptSrc.getY();
        // Grid lookup truncates fractional source coordinates to the spot below; points outside
        // the grid fall back to interpolation.
        if (_displacement1 != null && !isOutOfBound(_displacement1, ptSrc.getX(), ptSrc.getY()))
            col1 += _displacement1[(int)ptSrc.getX()][(int)ptSrc.getY()];
        else {
            if (_enableLinearInterpFor1D) {
                // Linear mode interpolates within the matched column-1 range and uses the
                // end-point line beyond it.
                if ( col1 >= _col1ControlPts.get(0).location.x &&
                     col1 <= _col1ControlPts.get(_col1ControlPts.size()-1).location.x )
                    col1 += _col1TransFunc.getY(col1);
                else
                    col1 += _col1TransExtrapolator.getY(col1);
            }
            else { // Default condition
                // Interpolate the column 1 translation from the 2D location
                col1 += _nnInterp1D.interpolate((float)(ptSrc.getX()/_peakWidth1),
                                                (float)(ptSrc.getY()/_peakWidth2));
            }
        }
        // Column 2 has no linear mode; outside the grid it always uses the Sibson interpolator.
        if (_displacement2 != null && !isOutOfBound(_displacement2, ptSrc.getX(), ptSrc.getY()))
            col2 += _displacement2[(int)ptSrc.getX()][(int)ptSrc.getY()];
        else
            col2 += _nnInterp2D.interpolate((float)(ptSrc.getX()/_peakWidth1),
                                            (float)(ptSrc.getY()/_peakWidth2));
        // A null destination gets a new point, so callers may pass null.
        if (ptDst == null)
            ptDst = new Point2D.Double();
        ptDst.setLocation(col1, col2);
        return ptDst;
    }

    private
    void interpolateAndExtend(Chromatogram chrom, int col1, int col2, Point2D.Double p) {
        p.setLocation(col1, col2);
        interpolateWrapAround(chrom, p);
        int col1Size = chrom.getCol1Length();
        // Clamps column 1 into 0..col1Size-1 (for col1Size 100, -1 becomes 0 and 100 becomes 99);
        // column 2 is not clamped here.
        if (p.x < 0)
            p.x = 0;
        else if (p.x >= col1Size)
            p.x = col1Size - 1;
    }

    private
    double calcDeform(Chromatogram chrom, Point targetLoc) {
        Point2D.Double p = new Point2D.Double();
        // Check peak area by estimating their size using deformation of each dimension
        int col1 = targetLoc.x;
        int col2 = targetLoc.y;
        // Check retention time
        interpolateAndExtend(chrom, col1-1, col2, p);
        // Reads the grids from preCalcDisplacements, so this runs only when deform correction has
        // filled them.
        double beforeV = _displacement1[(int)p.x][(int)p.y];
        interpolateAndExtend(chrom, col1+1, col2, p);
        double afterV = _displacement1[(int)p.x][(int)p.y];
        // Spacing of the transformed neighbours in dimension 1, nominally 2
        double deform1 = 2 - beforeV + afterV;

        // Check scanNumber
        interpolateAndExtend(chrom, col1, col2-1, p);
        beforeV = _displacement2[(int)p.x][(int)p.y];
        interpolateAndExtend(chrom, col1, col2+1, p);
        afterV = _displacement2[(int)p.x][(int)p.y];
        double deform2 = 2 - beforeV + afterV;

        // Product of both spacings over the nominal area 4; spacings 3 and 2 give 6/4 = 1.5.
        double deform = deform1 * deform2 / 4;
        // A negative spacing means the mapping folds over here, so the spot contributes nothing.
        if (deform1 < 0 || deform2 < 0)
            deform = 0;
        return deform;
    }

    @Override
    protected
    double getSampledValue(Chromatogram chrom, ProcessedScanSource sampleScans,
                           Point2D.Double sampleLoc, Point targetLoc) {
        double value = super.getSampledValue(chrom, sampleScans, sampleLoc, targetLoc);
        // A zero value stays zero, so the deform calculation is skipped for it.
        if (_enableDeformCorrection && value != 0) {
            double deform = calcDeform(chrom, targetLoc);
            value *= deform;
        }
        return value;
    }

    @Override
    protected
    MassSpectrum getSampledSpectrum(Chromatogram chrom,
                                    ProcessedScanSource sampleScans,
                                    Point2D.Double sampleLoc,
                                    Point targetLoc,
                                    SpectralScanSource rawScans,
                                    MsDataBinModel msDataBinModel,
                                    double massRounding)
    throws IOException {
        MassSpectrum ms = super.getSampledSpectrum(chrom, sampleScans, sampleLoc, targetLoc,
                                                   rawScans, msDataBinModel, massRounding);
        // Scales the spectrum's intensity scale instead of its peaks; null spectra and spectra
        // with zero total intensity pass through unchanged.
        if (_enableDeformCorrection && ms != null && ms.getTotalIntensity() != 0) {
            double deform = calcDeform(chrom, targetLoc);
            ms.setIntensityScale(ms.getIntensityScale() * deform);
        }
        return ms;
    }

    @Override
    public
    boolean isIdentity() {
        // Always reports a non-identity mapping.
        return false;
    }
}
