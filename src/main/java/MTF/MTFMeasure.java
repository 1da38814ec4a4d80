/*
 * Measures how contrast fades with radius on a radial star pattern inside an oval selection of the
 * active ImageJ image. prepareMTF works on a 16-bit copy and finds the star center: it binarizes a
 * ring of the pattern, traces each dark segment, fits a line through it and averages the crossings
 * of those lines; half the segment count becomes the line-pair count. mtfCalc then samples the
 * copy along circles or arcs around that center, in one of four ways, and turns each sample set
 * into a modulation (max-min)/(max+min) with one of four estimators. The result is either
 * interleaved radius/modulation pairs, with an optional plot, or a 2D modulation map shown as a
 * new image. Parameters come from a dialog or a macro string and live in instance fields, so
 * prepareMTF must run before mtfCalc.
 */
package MTF;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Plot;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Wand;
import ij.plugin.PlugIn;
import ij.plugin.RoiEnlarger;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;

public class MTFMeasure implements PlugIn {
	
	/**
	 * Order must match the BRESENHAM..CIRCULARSUBSAMPLEINTREPOLATION constants, because
	 * modegetpixel is used as an index here for the dialog choice and the result titles.
	 */
	private static String[] pixelModes = {"Bresenham","BilinearInterpolation","RectSubSampling","CircleSubSampling"};
	private static final int BRESENHAM = 0;
	private static final int INTERPOLATION = 1;
	private static final int RECTSUBSAMPLEINTREPOLATION = 2;
	private static final int CIRCULARSUBSAMPLEINTREPOLATION = 3;
	
	/**
	 * Order must match the SINUSAPPROXI..HISTOMINMAX constants; modegetmodulation indexes this
	 * array in the same way.
	 */
	private static String[] modulationModes = {"SinusApproximation","MinMaxInRange","HistoMinMaxInRange","HistoMinMax"};
	private static final int SINUSAPPROXI = 0;
	private static final int MINMAXINRANGE = 1;
	private static final int HISTOMINMAXINRANGE = 2;
	private static final int HISTOMINMAX = 3;


// instance Variables

	private ImagePlus imp;
	/**
	 * Working copy that all sampling reads from: 16-bit, uncalibrated and carrying the oval
	 * selection again once the center is found.
	 */
	private ImagePlus impTmp;

	//center and dimentsional parameters
	private int np =72; // number of LinePairs
	/**
	 * The defaults for xc and yc are replaced by the detected center in prepareMTF, and by dialog
	 * or macro values.
	 */
	private double xc = 410; // x-center
	private double yc = 415; // y-center
	/**
	 * Set in mtfCalc to the smallest distance from the center to any image border.
	 */
	private double minEdgeDist;


	// Options for automatic center and edge detection 
	private int enlargefactor = 50; //percentage between inner and outer circle
		

	//single radius modulation parameters
	private double samplesize = 0.5;
	/**
	 * Fraction by which neighbouring sub-samples overlap; sample spacing is
	 * samplesize*(1-sampleoverlap), e.g. 0.5*(1-0.5) = 0.25 pixel along the arc.
	 */
	private double sampleoverlap = 0.5;

	// 2D modulation parameters
	private double phirangedeg = 50;
	/**
	 * Derived from phirangedeg only at construction, so every place that changes phirangedeg
	 * recomputes it.
	 */
	private double phiRange = phirangedeg * Math.PI/180;  // phi range in radians


	// other parameters
	private static double pixelPercentage = 0.01;
	/**
	 * The histogram modes average round(n*pixelPercentage)+minNPixels extreme samples, capped at a
	 * quarter of the samples.
	 */
	private static int minNPixels = 5;
	/**
	 * Radii below this are skipped in 1D and left at zero in the 2D map.
	 */
	private static int minR = 5; // smallest evaluated radius in pixel
	/**
	 * The 2D map is (2*maxr2d+1) pixels square, centered on the star center.
	 */
	private int maxr2d = 50; // max radius of the 2D modulation map

	// options 
	private boolean do2d = false;
	private boolean saveMacroStr = true;
	private boolean showPlot = false;
	private int modegetpixel = RECTSUBSAMPLEINTREPOLATION;
	/**
	 * Passed straight through to MTFTools.BresenhamCircleII in Bresenham mode.
	 */
	private boolean usedensebresenhammode = false;
	private int modegetmodulation = SINUSAPPROXI; // histomin max options

	// others	
	private boolean displayCenterDetection = false;
	/**
	 * Shared between prepareOverlay and the line drawing in getStarCenterXY.
	 */
	private Overlay overlayList = null;
	
	
	// ouput Data
	private double[] modulation1D;
	/**
	 * True when parameters came from a macro string or calcMTF; the dialog and the saving of the
	 * macro string are then skipped.
	 */
	private boolean macroCall;


	/**
	 * Order: optional center-detection dialog, macro parsing, preparation of the working copy,
	 * parameter dialog, then computation; the result is only shown, not returned.
	 */
	public void run(String arg) {

		// Center Detection Mode, enter parameters
		if (IJ.shiftKeyDown()) {
			// Shows the binary detection image and logs the detected center.
			displayCenterDetection =true;
			if (!setupCenterDetection())
				return;
		}

		// readMacroOptions returns false both when no options exist and when they are incomplete;
		// hasMacroString tells the two cases apart.
		macroCall = readMacroOptions();
		if (hasMacroString() && !macroCall) {
			IJ.log("Error in macro String. Processing is aborted");
			return;
		}

		// process sequence		
		if (!prepareMTF()) { 
			// prepareMTF fails only when the active image has no oval selection.
			IJ.error("StarTool", "This command requires a oval selection");
			return;
		}
		// prepareMTF runs after the macro options are read, so the detected np, xc and yc replace
		// the values from the macro string.
		if (!macroCall) {
			if (!setupTool()) return;
			// The dialog prefills with the detected values, and the string logged and saved
			// reflects the user's final choices.
			if (saveMacroStr) {
				String macroStr = CreateMacroString();
				IJ.log(macroStr);
				String userPath = System.getProperty("user.home");
				userPath = userPath + File.separator + "MTFconf.txt";
				IJ.log(userPath);
				// The string is written to MTFconf.txt in the user's home directory.
				IJ.saveString(macroStr, userPath);
			}
		}
		// The returned array is not used here; output appears only as a plot or as an image.
		mtfCalc();
	}

	/**
	 * Only sets the fields; calcMTF must follow to compute anything.
	 */
	public void setMacroString(String s) {
		setMacroOptions(s);
	}

	/**
	 * Runs without dialogs; returns null when there is no oval selection or when do2d is set.
	 */
	public double[] calcMTF() {
		macroCall = true;
		if (!prepareMTF()) return null;
		return mtfCalc();
	}

	public double[] calcMTF(String s) {
		setMacroOptions(s);
		return calcMTF();
	}

	// duplicates the active image, converts it and detects the star center
	public boolean prepareMTF() {
		// Cleared so that a failed or 2D run does not leave the previous 1D result.
		modulation1D = null;
		imp = IJ.getImage();
		impTmp = imp.duplicate();
		// The working copy gets a duplicate of the active processor, so converting it leaves the
		// source image unchanged.
		impTmp.setProcessor(imp.getProcessor().duplicate());
		impTmp.setRoi(imp.getRoi());
		// Without calibration, measurements such as the Feret diameter in mtfCalc are in pixels.
		impTmp.setCalibration(null);
		Roi roi = impTmp.getRoi();
		if (roi != null && roi instanceof OvalRoi) {
			impTmp.deleteRoi();
			// Everything is brought to 16-bit; 32-bit data is converted without rescaling, other
			// types with scaling.
			if (impTmp.getType() != ImagePlus.GRAY16) {
				boolean doScaling = true;
				if (impTmp.getType() == ImagePlus.GRAY32) doScaling = false;
				ImageProcessor ip = impTmp.getProcessor().convertToShort(doScaling);
				impTmp.setProcessor(ip);
			}
			// Center detection gets its own duplicate because it binarizes and paints over the
			// image it is given.
			double[] cXcY = getStarCenterXY(impTmp.duplicate(), roi);
			if (displayCenterDetection) {
				IJ.log("starCenterX: "+cXcY[0]);
				IJ.log("starCenterY: "+cXcY[1]);
			}
			xc = cXcY[0];
			yc = cXcY[1];
			// Each line pair yields two traced segments, e.g. 144 segments give 72.0 and np = 72.
			np = (int)Math.round(cXcY[2]);
			impTmp.setRoi(roi);
			return true;
		}
		return false;
	}


	public double[] mtfCalc() {	
		// The cast holds because prepareMTF returns true only for an OvalRoi and sets it back on
		// impTmp.
		OvalRoi ovalRoi = (OvalRoi) impTmp.getRoi();

		// Half the Feret diameter, rounded: a 601-pixel diameter gives floor(300.5+0.5) = 301.
		int maxRadius = (int)(Math.floor(ovalRoi.getFeretsDiameter()/2+0.5)); // maxRadius in Pixel
		minEdgeDist = Math.min(xc, yc);
		minEdgeDist = Math.min(impTmp.getWidth()-xc, minEdgeDist);
		minEdgeDist = Math.min(impTmp.getHeight()-yc, minEdgeDist);


		// Keeps sample circles inside the image: with the center at (410,415) in an 800x820 image,
		// minEdgeDist = min(410,415,390,405) = 390, the cap is round(331.5) = 332, and a 301
		// radius stays.
		maxRadius = Math.min(maxRadius,(int)(Math.round(minEdgeDist*0.85)));


		// Radius at which the circumference 2*PI*r equals 2*np pixels, one pixel per half period;
		// np = 72 gives about 22.9. It is only logged.
		double nyqRadius = np/Math.PI;
		IJ.log("nyqRadius = "+nyqRadius);
		
		// The 1D path stores and returns the interleaved array; the 2D path shows an image and
		// returns null.
		if(!do2d) {
			calculateModulation1D(maxRadius);
			return modulation1D;
		}
		calculateModulation2D(maxr2d, phiRange);
		return null;
	}
	
	//Macro String creation out of actual Parameters
	private String CreateMacroString() {
		// create MacroString
		String macroStr = "";
		// Keys and formatting must match what setMacroOptions reads; xc and yc are rounded to 3
		// decimals, phirangedeg to 2.
		macroStr+= "np="+np;
		macroStr+=" xc="+formatDbl(xc,3);
		macroStr+=" yc="+formatDbl(yc,3);
		macroStr+=" modegetpixel="+modegetpixel;
		macroStr+=" samplesize="+samplesize;
		macroStr+=" sampleoverlap="+sampleoverlap;
		macroStr+=" modegetmodulation="+modegetmodulation;
		macroStr+=" maxr2d="+maxr2d;
		macroStr+=" phirangedeg="+formatDbl(phirangedeg,2);
		macroStr+=" enlargefactor="+enlargefactor;
		macroStr+=" usedensebresenhammode="+usedensebresenhammode;
		macroStr+=" do2d="+do2d;
		macroStr+=" showplot="+showPlot;

		return macroStr;
	}

	/**
	 * True whenever ImageJ passed any options, complete or not.
	 */
	private boolean hasMacroString() {
		String options = Macro.getOptions();
		if (options == null) return false;
		return true;
	}

	/**
	 * False both when there are no options and when one is missing.
	 */
	private boolean readMacroOptions() {
		String options = Macro.getOptions();
		if (options == null) return false;
		return setMacroOptions(options);
	}

	// reads all parameters from the macro string, returns false if one is missing
	private boolean setMacroOptions(String options) {
		// Each default is a sentinel (0, 0.0 or -1) that the check below treats as missing; fields
		// are overwritten even when the check fails, and a malformed number throws
		// NumberFormatException.
		np = Integer.parseInt(Macro.getValue(options, "np", "0"));
		xc = Double.parseDouble(Macro.getValue(options, "xc", "0.0"));
		yc = Double.parseDouble(Macro.getValue(options, "yc", "0.0"));
		modegetpixel = Integer.parseInt(Macro.getValue(options, "modegetpixel", "-1"));
		samplesize = Double.parseDouble(Macro.getValue(options, "samplesize", "0.0"));
		sampleoverlap = Double.parseDouble(Macro.getValue(options, "sampleoverlap", "0.0"));
		modegetmodulation = Integer.parseInt(Macro.getValue(options, "modegetmodulation", "-1"));
		maxr2d = Integer.parseInt(Macro.getValue(options, "maxr2d", "0"));
		phirangedeg = Double.parseDouble(Macro.getValue(options, "phirangedeg", "0.0"));
		// Recomputed here because phiRange is what the 2D sampling uses.
		phiRange = phirangedeg * Math.PI/180;
		enlargefactor = Integer.parseInt(Macro.getValue(options, "enlargefactor", "0"));
		usedensebresenhammode = Boolean.parseBoolean(Macro.getValue(options, "usedensebresenhammode", "false"));
		do2d = Boolean.parseBoolean(Macro.getValue(options, "do2d", "false"));
		showPlot = Boolean.parseBoolean(Macro.getValue(options, "showplot", "false"));
		// do2d, showplot and usedensebresenhammode are not checked, since false is a valid value;
		// a real center at x = 0 would be rejected as missing.
		if (np != 0 && xc != 0.0 && yc != 0.0 && modegetpixel != -1 && samplesize != 0.0
				&& sampleoverlap != 0.0 && modegetmodulation != -1 && maxr2d != 0 && phirangedeg != 0.0
				&& enlargefactor != 0) {
			String currentMacroStr = CreateMacroString();
			IJ.log("***************");
			IJ.log("Current Macro String used for Processing:");
			IJ.log(currentMacroStr);
			IJ.log("***************");
			return true;
		}
		return false;
	}
	

	/**
	 * Rounds to nD decimals: 410.12345 with nD = 3 gives round(410123.45)/1000 = 410.123.
	 */
	private static double formatDbl(double d, int nD) {
		double mult = Math.pow(10, nD);
		double dOut = Math.round(d*mult)/mult;
		return dOut;
	}

	/**
	 * Builds yyyyMMdd_HHmmss; Calendar months start at zero, hence the +1.
	 */
	private static String getDateAndTime() {
		String dateTime = "";
		Calendar date = Calendar.getInstance();
		DecimalFormat df4 = new DecimalFormat("0000");
		DecimalFormat df2 = new DecimalFormat("00");
		dateTime = df4.format(date.get(Calendar.YEAR)) 
		+ df2.format(date.get(Calendar.MONTH)+1) 
		+ df2.format(date.get(Calendar.DAY_OF_MONTH)) + "_"
		+ df2.format(date.get(Calendar.HOUR_OF_DAY)) 
		+ df2.format(date.get(Calendar.MINUTE)) 
		+ df2.format(date.get(Calendar.SECOND));

		return dateTime;
	}

	
	// Calculate Modulation for different radii
	private void calculateModulation1D(int maxRadius) {

		// One entry per integer radius from minR to maxRadius inclusive, e.g. 5..301 gives 297
		// values.
		int n = maxRadius-minR + 1;
		double[] M = new double[n];

		for(int r = minR; r<=maxRadius; r++) {
			double[][] pixelsXY = null;
			int range = 0;
			
			if(modegetpixel == BRESENHAM) {
				pixelsXY = getPixelValuesBresenham(impTmp, r, 0., 0.);
				// range is half the samples per line pair, rounded and at least 1: 400 samples
				// with np = 72 give 400/72*0.5 = 2.78, so 3.
				range = (int)(Math.floor(((double)pixelsXY[0].length/np*0.5) + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == INTERPOLATION) {
				// With phi = 0 and phiRange = 2*PI the samples run from -PI over the whole circle.
				pixelsXY = getPixelValuesLinearInterpolated(impTmp, r, 0., 2*Math.PI);
				range = (int)(Math.floor(((double)pixelsXY[0].length/np*0.5) + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == RECTSUBSAMPLEINTREPOLATION) {
				pixelsXY = getPixelValuesRectSubSampleInterpolated(impTmp, r, 0., 2*Math.PI, samplesize);
				range = (int)(Math.floor(((double)pixelsXY[0].length/np*0.5) + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == CIRCULARSUBSAMPLEINTREPOLATION) {
				pixelsXY = getPixelValuesCircularSubSampleInterpolated(impTmp, r, 0., 2*Math.PI, samplesize);
				range = (int)(Math.floor(((double)pixelsXY[0].length/np*0.5) + 0.5));
				range = Math.max(range, 1);
			}
			
			// -99 marks a full-circle call, so the histogram-in-range mode averages over every
			// position instead of one window.
			M[r-minR] = getModulation(pixelsXY, range, -99, np);
		}
		
		// interleaved output: radius, modulation
		double[] f = new double[M.length];
		// Layout is [r0, M0, r1, M1, ...], e.g. [5, m5, 6, m6, ...].
		modulation1D = new double[M.length*2];
		
		for (int r = 0; r<f.length; r++) {
			f[r] = minR+r;
			modulation1D[r*2] = f[r];
			modulation1D[r*2+1] = M[r];
		}

		if (showPlot) {
			String titel = "Modulation ("+pixelModes[modegetpixel]+" - "+modulationModes[modegetmodulation]+")";
			Plot plot = new Plot(titel,
					"Radius /[pixel]",
					"Modulation (MTF/CTF)",
					f, M);
			plot.show();
		}

	}

	// 2D amplitude calculation
	private void calculateModulation2D(int maxR, double phiRange) {

	// Indexed [x][y] to suit the FloatProcessor(float[][]) constructor; pixel (maxR,maxR) is the
	// star center.
	float[][] M = new float[2*maxR+1][2*maxR+1];
	
	// With np = 72 a line pair spans 5 degrees, so a 50-degree arc holds 10 line pairs.
	double phiLP = 2*Math.PI/np;  // phi between 2 line pairs
	double nLPinPhiRange = phiRange/phiLP; // number of LinePairs in PhiRange
	
	
	double phi;
	double r;

	
	// two for Loops to create 2D Array:
	for(int y = 0; y < M.length; y++) {
		// Each map pixel's offset from the map center gives the radius and the direction of the
		// arc sampled for it, so the map costs one arc evaluation per pixel.
		double dy = y-maxR;
		
		for(int x = 0; x < M.length; x++) {
			double dx = x-maxR;
			
			r = Math.sqrt(dx*dx+dy*dy);
			phi = Math.atan2(dy, dx);
			
			// Pixels closer than minR keep the value 0.
			if(!(r<minR)) {
				// go through pixels of the circle segment around phi
			double[][] pixelsXY = null;
			int range = 0;		
					
			if(modegetpixel == BRESENHAM) {
				pixelsXY = getPixelValuesBresenham(impTmp, r, phi, phiRange);
				// Same half-line-pair window as in 1D, but counted within the arc: rect mode at r
				// = 100 with 50 degrees and spacing 0.25 gives 349 samples, 34.9 per line pair,
				// range 17.
				double nPixelsPerLP = pixelsXY[0].length/nLPinPhiRange;
				
				range = (int)(Math.floor(nPixelsPerLP*0.5 + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == INTERPOLATION) {
				pixelsXY = getPixelValuesLinearInterpolated(impTmp, r, phi, phiRange);
				double nPixelsPerLP = pixelsXY[0].length/nLPinPhiRange;
				range = (int)(Math.floor(nPixelsPerLP*0.5 + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == RECTSUBSAMPLEINTREPOLATION) {
				pixelsXY = getPixelValuesRectSubSampleInterpolated(impTmp, r, phi, phiRange, samplesize);
				double nPixelsPerLP = pixelsXY[0].length/nLPinPhiRange;
				range = (int)(Math.floor(nPixelsPerLP*0.5 + 0.5));
				range = Math.max(range, 1);
			}else if(modegetpixel == CIRCULARSUBSAMPLEINTREPOLATION) {
				pixelsXY = getPixelValuesCircularSubSampleInterpolated(impTmp, r, phi, phiRange, samplesize);
				double nPixelsPerLP = pixelsXY[0].length/nLPinPhiRange;
				range = (int)(Math.floor(nPixelsPerLP*0.5 + 0.5));
				range = Math.max(range, 1);
			}
						
			// The last argument is used only by the histogram-in-range mode, as the window center:
			// the middle of the arc, at phi.
			M[x][y] = (float) getModulation(pixelsXY, range, (int)(pixelsXY[0].length/2.+0.5), np);
			
			}
		}
	}

	// display 2D array
	ImageProcessor ip2 = new FloatProcessor(M);
	// Fits the display range to the computed values.
	ip2.resetMinAndMax();
	
	String titel = "2D Modulation ("+pixelModes[modegetpixel]+" - "+modulationModes[modegetmodulation]+")";
	
	ImagePlus imp2 = new ImagePlus(titel, ip2);
	imp2.show();
	

	}
	
	// Circular sub Sampling
	private double[][] getPixelValuesCircularSubSampleInterpolated(ImagePlus imp1, double radius, double phi, double phiRange, double samplesize) {

		// Circle sub-samples are given by radius, so half the sample size.
		double sampleRadius = samplesize / 2;
		double sampleDistance = samplesize * (1 - sampleoverlap);
		
		// One sample per spacing along the arc length, at least 50: a full circle at r = 5 with
		// spacing 0.25 gives round(125.7) = 126.
		int n = (int)Math.floor(phiRange*radius/sampleDistance+0.5);
		if(n < 50) n = 50;
		// Samples start at phi - phiRange/2 and the last sits one step before the far end, so a
		// full circle does not repeat its start point.
		double dPhi = phiRange/n;
		
		double p; // pos at phis
		double phiStart = phi - phiRange/2;
				
		// Row 0 holds values and rows 1 and 2 the x and y positions, which the sine fit uses to
		// recover each sample's angle.
		double[][] pixels = new double[3][n];
		
		MTFInterpolatorLinear interpolator = new MTFInterpolatorLinear(imp1);

		for(int i = 0; i < n; i++) {
			p = phiStart+dPhi*i;
			double x = xc+radius*Math.cos(p);
			double y = yc+radius*Math.sin(p);
			pixels[0][i] = interpolator.getCircleSubSampleInterpolation(x, y, sampleRadius);
			pixels[1][i] = x;
			pixels[2][i] = y;
		}
		
		return pixels;
	}

	// Rectangular sub sampling
	private double[][] getPixelValuesRectSubSampleInterpolated(ImagePlus imp1, double radius, double phi, double phiRange, double samplesize) {

		// Same spacing and count rule as the circular mode; only the sub-sample shape differs.
		double sampleDistance = samplesize * (1 - sampleoverlap);
		
		int n = (int)Math.floor(phiRange*radius/sampleDistance+0.5);
		if(n < 50) n = 50;
		double dPhi = phiRange/n;
		
		double p; // pos at phis
		double phiStart = phi - phiRange/2;
				
		double[][] pixels = new double[3][n];
		
		MTFInterpolatorLinear interpolator = new MTFInterpolatorLinear(imp1);

		for(int i = 0; i < n; i++) {
			p = phiStart+dPhi*i;
			double x = xc+radius*Math.cos(p);
			double y = yc+radius*Math.sin(p);
			// samplesize is used here as the square's edge length, not halved.
			pixels[0][i] = interpolator.getSquareSubSampleInterpolation(x, y, samplesize);
			pixels[1][i] = x;
			pixels[2][i] = y;
		}
		
		return pixels;
	}

	// Bilinear Interpolation
	private double[][] getPixelValuesLinearInterpolated(ImagePlus imp1, double radius, double phi, double phiRange) {
		// About one sample per pixel of arc length, at least 50: r = 10 over a full circle gives
		// round(62.8) = 63.
		int n = (int)Math.floor(phiRange*radius+0.5);
		if(n < 50) n = 50;
		double dPhi = phiRange/n;

		double p; // pos at phis
		double phiStart = phi - phiRange/2;

		double[][] pixels = new double[3][n];

		MTFInterpolatorLinear interpolator = new MTFInterpolatorLinear(imp1);

		for(int i = 0; i < n; i++) {
			p = phiStart+dPhi*i;
			double x = xc+radius*Math.cos(p);
			double y = yc+radius*Math.sin(p);
			pixels[0][i] = interpolator.getBilinearInterpolation(x, y);
			pixels[1][i] = x;
			pixels[2][i] = y;
		}
		return pixels;
	}

	// Digital Bresenham Circle Modes with integer Coordinates
	private double[][] getPixelValuesBresenham(ImagePlus imp1, double radius, double phi, double phiRange) {

		// Center and radius are rounded to whole pixels, so these samples sit on integer
		// coordinates.
		int[][] pixelPos = MTFTools.BresenhamCircleII((int)Math.round(xc),(int)Math.round(yc),(int)Math.round(radius), phi, phiRange, usedensebresenhammode);

		double[][] pixels = new double[3][pixelPos.length];
		ImageProcessor ip = imp1.getProcessor();
		for(int i = 0; i < pixelPos.length; i++) {
			// Raw 16-bit values of the working copy, with no interpolation.
			pixels[0][i] = ip.get(pixelPos[i][0], pixelPos[i][1]);
			pixels[1][i] = pixelPos[i][0];
			pixels[2][i] = pixelPos[i][1];
		}
		return pixels;
	}



	
	/**
	 * Every estimator yields a min and a max that combine into (max-min)/(max+min): min 1000 and
	 * max 3000 give 0.5; max+min = 0 gives NaN. Any mode value not matched by the first three
	 * branches falls to the histogram-in-range branch.
	 */
	private double getModulation(double[][] pixelsXY, int range, int pos, int np) {
		double min = 0;
		double max = 0;
		double m;
		double[] minmax = null;
		
		
		// for Modus MinMax in Range return 
		if(modegetmodulation == MINMAXINRANGE) {
			minmax = getModulationByMeanMinMaxInRange(pixelsXY[0],range);
		
			// for histo mode
		}else if(modegetmodulation == HISTOMINMAX) {
			minmax = getModulationByHistoMinMax(pixelsXY[0]);
			
			// Sin Fit Approximation
		}else if(modegetmodulation == SINUSAPPROXI) {		
			minmax = getModulationBySinusApproximation(pixelsXY, np);

			// histo min max in range, averaged over all positions
		}else if(pos == -99) {
			double min2 = 0;
			double max2 = 0;
			for(int i = 0; i < pixelsXY[0].length; i++) {
				minmax = getModulationByHistoMinMaxInRange(pixelsXY[0], 2*range, i);		
				min2 = min2 + minmax[0];
				max2 = max2 + minmax[1];
			}
			// minmax still refers to the last window's array and is overwritten with the averages.
			minmax[0] = min2/pixelsXY[0].length;
			minmax[1] = max2/pixelsXY[0].length;
		}else {
			// 2D case: one window of 12*range samples, about six line pairs, centered on pos.
			minmax = getModulationByHistoMinMaxInRange(pixelsXY[0], 6*range, pos);
		}

		// return modulation
		min = minmax[0];
		max = minmax[1];
		m = (max-min)/(max+min);
		return m;
	}

	// performs a modulation calculation using a sinus approximation
	// through least squares
	private double[] getModulationBySinusApproximation(double[][] pixelsXY, double np) {
		// least squares fit of offset, sin and cos terms
		double[][] a = new double[pixelsXY[0].length][3];
		for(int i = 0; i < pixelsXY[0].length; i++) {
			// The angle comes from each sample's own position, so integer Bresenham points get
			// their true angle rather than a nominal one.
			double nPhi =  np*Math.atan2(pixelsXY[2][i]-yc, pixelsXY[1][i]-xc);
			a[i][0] = 1;
			a[i][1] = Math.sin(nPhi);
			a[i][2] = Math.cos(nPhi);
		}

		// Create Array for RealMatrix calculation with a Matrix and I vector
		RealMatrix Ar = new Array2DRowRealMatrix(a);
		RealMatrix I = new Array2DRowRealMatrix(pixelsXY[0]);

		// QR gives the least-squares solution of the overdetermined system of intensity = s0 +
		// s1*sin(np*phi) + s2*cos(np*phi).
		DecompositionSolver solver = new QRDecompositionImpl(Ar).getSolver();		

		double[] s = solver.solve(I).getColumn(0);

		// [s0,s1(1*sin+2*cos)]
		double b = Math.sqrt(s[1]*s[1]+s[2]*s[2]);
		double min = s[0]-b;
		double max = s[0]+b;
		return new double[]{min,max};
	}

	// perform a modulation calculation through histogramm seek
	private double [] getModulationByHistoMinMax(double[] pixels) {
		// Sorts the caller's array in place, so the sample order in pixelsXY[0] is lost after this
		// call.
		Arrays.sort(pixels);
		int n = pixels.length;
		// 400 samples give round(4)+5 = 9 values per side; with 16 samples 5*4 > 16, so round(4.0)
		// = 4.
		int counts = (int)Math.floor(n*pixelPercentage+0.5)+minNPixels;
		if(counts*4 > n) counts = (int)Math.floor(n/4.+0.5);
		double min = 0;
		double max = 0;
		// n becomes the last index so pixels[n-i] walks down from the largest value.
		n--;
		for(int i = 0; i < counts; i++) {
			min += pixels[i];
			max += pixels[n-i];
		}

		min /= counts;
		max /= counts;

		return new double[]{min,max};
	}

	// perform a modulation calculation through histogramm seek
	private double [] getModulationByHistoMinMaxInRange(double[] pixels, int range, int pos) {
		// A sorted copy of a window of 2*range samples starting at pos-range; the input stays in
		// order.
		double[] newPixels = new double[2*range];
		int idx = 0;
		int p = pos-range;

		for(int i = 0; i < newPixels.length; i++) {
			idx = p+i;
			// if range crossing the end
			if (idx>=pixels.length) idx = idx - pixels.length;
			if (idx<0) idx = idx + pixels.length;
			newPixels[i] = pixels[idx];
		}
		
		Arrays.sort(newPixels);
		int n = newPixels.length;
		// Same count rule as getModulationByHistoMinMax, applied to the window size.
		int counts = (int)Math.floor(n*pixelPercentage+0.5)+minNPixels;
		if(counts*4 > n) counts = (int)Math.floor(n/4.+0.5);
		double min = 0;
		double max = 0;
		n--;
		for(int i = 0; i < counts; i++) {
			min += newPixels[i];
			max += newPixels[n-i];
		}

		min /= counts;
		max /= counts;

		return new double[]{min,max};
	}

	// modulation min max and in range by most relevant minima and maxima
	private double [] getModulationByMeanMinMaxInRange(double[] pixels, int range) {

		
		double mean = 0;
		
		for(int i = 0; i<pixels.length; i++) {
			mean = mean +pixels[i];
		}
		
		mean = mean/pixels.length;

		ArrayList<Double> minList = new ArrayList<Double>();
		ArrayList<Double> maxList = new ArrayList<Double>();


		for(int i = 0; i < pixels.length; i++) {
			// A sample equal to all its neighbours passes isMin and, because of the else, is never
			// counted as a max.
			if(isMin(pixels, i, range)) { 
				minList.add(pixels[i]);
			}else if(isMax(pixels, i, range)) { 
				maxList.add(pixels[i]);
			}
		}
		
		double meanMin = 0;
		double meanMax = 0;

		Iterator<Double> iter = minList.iterator();
		while (iter.hasNext()) meanMin += iter.next();
		// An empty list gives 0/0 = NaN here and in the max mean below.
		meanMin /= minList.size();
		iter = maxList.iterator();
		while (iter.hasNext()) meanMax += iter.next();
		meanMax /= maxList.size();

		return new double[]{meanMin, meanMax};
	}

	// helper function for mod by Min Max in range
	private boolean isMin(double[] pixels, int p, int w05) {
		// The window shrinks so that both sides together fit in the circle: 10 samples with w05 =
		// 5 become w05 = 4; ties do not disqualify a minimum because the test is strict.
		if(w05*2+1>=pixels.length) {
			w05 = (int)Math.floor((pixels.length-1)/2.);
		}
		
		double tVal;
		double pVal = pixels[p];
		int idx = 0;

		for (int i = 1; i<=w05; i++) {
			idx = p+i;
			if (idx>=pixels.length) idx = idx - pixels.length;
			tVal = pixels[idx];
			if(tVal < pVal) return false;

			idx = p-i;
			if (idx<0) idx = idx + pixels.length;
			tVal = pixels[idx];
			if(tVal < pVal) return false;
		}
		return true;
	}

	// helper function for mod by Min Max in range
	private boolean isMax(double[] pixels, int p, int w05) {
		if(w05*2+1>=pixels.length) {
			w05 = (int)Math.floor((pixels.length-1)/2.);
		}
		double tVal;
		double pVal = pixels[p];
		int idx;

		for (int i = 1; i<=w05; i++) {
			idx = p+i;
			if (idx>=pixels.length) idx = idx - pixels.length;
			tVal = pixels[idx];
			if(tVal > pVal) return false;

			idx = p-i;
			if (idx<0) idx = idx + pixels.length;
			tVal = pixels[idx];
			if(tVal > pVal) return false;
		}
		return true;
	}

	// calculate StarCenter - works with RoiLines
	private double[] getStarCenterXY(ImagePlus imp1, Roi roi) {

		Roi roi2;
		int w, h;

		//get Roi Parameters
		double[] ferets = roi.getFeretValues();
		// ImageJ's Feret values hold the max Feret at [0] and the min at [2]; this local minR
		// hides the static field.
		int minR = (int)(Math.floor(ferets[2]/2+0.5));
		int maxR = (int)(Math.floor(ferets[0]/2+0.5));

		//enlarge RoiSelection
		int nEnlarge = (int)(-minR*enlargefactor/100.);
		
		
		// dim of sample lines		
		double lineLength = maxR*0.8;

		// image processing for 1 bit image like star image
		ImageProcessor ip1 = imp1.getProcessor().convertToByte(true);

		// 8-bit copy with scaling so autoThreshold can binarize it.
		imp1.setProcessor(ip1);
		ip1.autoThreshold();

		((ByteProcessor)ip1).outline();

		// Painting 255 outside the oval and inside a shrunk copy of it leaves a ring, so only the
		// outer parts of the dark segments stay at 0: a 600-pixel min Feret and enlargefactor 50
		// shrink the inner edge by 150 pixels.
		ip1.setColor(255);
		ip1.fillOutside(roi);
		// nEnlarge is negative, so RoiEnlarger shrinks the oval.
		roi2=RoiEnlarger.enlarge(roi, nEnlarge);
		imp1.setRoi(roi2);
		ip1.fill(roi2);
		imp1.deleteRoi();

		imp1.setTitle("Binary");
		// Shown only in center-detection mode.
		if (displayCenterDetection) imp1.show();


		prepareOverlay(imp1);

		// get processor and process Roi in it to analyze
		w = ip1.getWidth();
		h = ip1.getHeight();
		// Read directly: pixels still at 0 belong to segments not yet traced.
		byte[] pixels = (byte[])ip1.getPixels();
		

		Wand wand = new Wand(ip1);
		ArrayList<Double[]> lines = new ArrayList<Double[]>();


		// trace each black segment and fit a line through its points
		for (int y=0; y<h; y++){
			for (int x=0; x<w; x++) {
				imp1.deleteRoi();
				if(pixels[y*w+x] == 0) {
					// Tolerance 0 traces the 8-connected region of exactly this value.
					wand.autoOutline(x, y, 0., Wand.EIGHT_CONNECTED);

					if (wand.npoints>0) {
						Polygon poly = new Polygon(wand.xpoints, wand.ypoints, wand.npoints);
						Roi pRoi = new PolygonRoi(poly, Roi.POLYGON);
						ArrayList<Integer[]> points = getRoiPoints(ip1, pRoi);

						// A null line is not stored, so it adds no crossing.
						double[] line = MTFTools.getRegressionLine(points, 0.5);
						// Stored as [angle in degrees, p1, p2] so the list can be sorted by angle.
						if(!(line == null)) lines.add(new Double[] {line[0]*180/Math.PI,line[1],line[2]});

						MTFTools.drawOverlayLine(line,lineLength,overlayList, impTmp.getCurrentSlice());
						imp1.setOverlay(overlayList);
						
					}

				}

			}
		}
		// calculate No. Lines 
		double nLinePairs = lines.size()/2.;


		// calculate center crossing from Lines
		double[] center = getCenterLineCrossing(lines);


		// return center Position
		return new double[] {center[0], center[1], nLinePairs};
	}

	// calculate gravity center of the line crossings
	private double[] getCenterLineCrossing(ArrayList<Double[]> lines) {
		// mean of the intersection points of each angle-sorted line with the line a quarter of the list further
		Collections.sort(lines, new MTFArrayComparator(0,true));

		ArrayList<Double[]> crossings = new ArrayList<Double[]>();

		int size = lines.size();
		int s4 = size/4;

		int idx2;
		for(int idx1 = 0; idx1 < lines.size()-1; idx1++) {
			idx2 = s4+idx1;
			if (idx2>=size) idx2 = idx2 - size;
			Double[] line1 = lines.get(idx1);
			Double[] line2 = lines.get(idx2);

			// Reordered to the layout MTFTools.getLineIntersection takes, with the angle last.
			double[] lparam1 = {line1[1], line1[2], line1[0] };
			double[] lparam2 = {line2[1], line2[2], line2[0] };


			// calculates Interception Points
			double[] cross = MTFTools.getLineIntersection(lparam1, lparam2);

			// Null results are left out of the mean.
			if(!(cross == null)) crossings.add(new Double[] {cross[0],cross[1]});
		}

		double meanX = 0.0;
		double meanY = 0.0;

		Iterator<Double[]> iter = crossings.iterator();
		Double[] c;
		while (iter.hasNext() ) {
			c = iter.next();
			meanX = meanX+c[0];
			meanY = meanY+c[1];
		}
		// With no crossings the mean is 0/0 = NaN.
		meanX = meanX/crossings.size();
		meanY = meanY/crossings.size();

		return new double[] {meanX, meanY};
	}

	// gets all points which belongs to a Roi, then marks the Roi as processed
	private ArrayList<Integer[]> getRoiPoints(ImageProcessor ip1, Roi roi) {
		ArrayList<Integer[]> points = new ArrayList<Integer[]>();

		ip1.setRoi(roi);
		// The mask covers only the ROI's bounding box, so x0 and y0 shift its coordinates back
		// into the image.
		ImageProcessor mask =  ip1.getMask();
		if(mask==null) return null;
		int w = mask.getWidth();
		int h = mask.getHeight();
		int x0 = ip1.getRoi().x;
		int y0 = ip1.getRoi().y;
		byte[] mPixels = (byte[])mask.getPixels();

		int offset = 0;

		for (int y=0; y<h; y++){
			offset = y*w;
			for (int x=0; x<w; x++) {
				if(mPixels[offset+x] != 0) {
					points.add(new Integer[]{x+x0, y+y0});
				}
			}
		}
		// Filling with 120 takes the segment off the 0 value, so the scan in getStarCenterXY
		// traces each segment only once.
		ip1.setColor(120);
		ip1.fill(roi);

		return points;
	}

	// uses the existing overlay of the image or creates a new one
	private Overlay prepareOverlay(ImagePlus imp) {
		if(imp == null) 
			return null;
		// Lines are added to the image's existing overlay when it has one.
		overlayList = imp.getOverlay();
		if (overlayList==null) overlayList= new Overlay();
		return overlayList;
	}

	/**
	 * GenericDialog returns values in the order the fields were added, so the reads below must
	 * keep the same order as the adds.
	 */
	private boolean setupTool() {
		
		GenericDialog gd = new GenericDialog("MTFMeasure_Setup");
		gd.addNumericField("N_Line_Pairs:", np, 0, 3, "line pairs");
		gd.addNumericField("Center_X:", xc, 3, 6, "pixel");
		gd.addNumericField("Center_Y:", yc, 3, 6, "pixel");

		gd.addChoice("GetPixel_Mode", pixelModes, pixelModes[modegetpixel]);
		gd.addNumericField("SubSample_Size", samplesize, 3, 6, "pixel fraction");
		gd.addNumericField("SubSample_Overlap", sampleoverlap, 3, 6, "pixel fraction");
		gd.addCheckbox("useDensebresenhamMode", usedensebresenhammode);

		gd.addChoice("GetModulation_Mode", modulationModes, modulationModes[modegetmodulation]);

		gd.addMessage("_______________________________");

		gd.addCheckbox("do2d", do2d);
		gd.addNumericField("maxRadius_(2D_only):", maxr2d, 0, 3, "pixels");
		gd.addNumericField("phiRangeDeg_(2D_only):", phirangedeg, 1, 3, "degree");
		gd.addCheckbox("Save_macro_String", saveMacroStr);

		gd.showDialog();

		if(gd.wasCanceled()) return false;
		
		// np, xc and yc may be edited here, replacing the detected values.
		np = (int)gd.getNextNumber();
		xc = gd.getNextNumber();
		yc = gd.getNextNumber();
		
		modegetpixel = gd.getNextChoiceIndex();
		samplesize = gd.getNextNumber();
		// Sub-sample size is clamped to 0.3..0.8 pixel; the overlap is not clamped.
		if(samplesize > 0.8) samplesize = 0.8;
		if(samplesize < 0.3) samplesize = 0.3;
		sampleoverlap = gd.getNextNumber();
		usedensebresenhammode = gd.getNextBoolean();
	
		modegetmodulation = gd.getNextChoiceIndex();
		do2d = gd.getNextBoolean();
		
		maxr2d = (int)gd.getNextNumber();
		phirangedeg = gd.getNextNumber();
		phiRange = phirangedeg*Math.PI / 180;
		saveMacroStr = gd.getNextBoolean();
		// The interactive path always shows the plot.
		showPlot = true;

		return true;
	}

	/**
	 * Sets how far the inner edge of the detection ring shrinks, as a percentage of half the min
	 * Feret diameter.
	 */
	private boolean setupCenterDetection() {
		GenericDialog gd = new GenericDialog("CenterDetection_Setup");
		gd.addNumericField("Inner_Circle:", enlargefactor, 0, 3, "percent");
		gd.showDialog();
		
		
		if(gd.wasCanceled())
			return false;
		
		enlargefactor = (int)gd.getNextNumber();
		// Clamped to 30..80 percent.
		if(enlargefactor > 80) enlargefactor = 80;
		if(enlargefactor < 30) enlargefactor = 30;
		return true;
	}



}
