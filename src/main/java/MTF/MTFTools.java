package MTF;

import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.SingularValueDecompositionImpl;

/**
 * Static helpers: overlay lines, line intersection, moment-based line fit, algebraic circle fit,
 * and Bresenham circle points filtered by angle.
 */
public class MTFTools {
	/**
	 * Draws a line with the length of length centered at cx - cx and rotated about phi. 
	 * phi, cx and cy are contained in lineParam in the given order
	 * @param lineParam {phi, cx, cy}
	 * @param length Linelength in pixel
	 * @param overlayList Container for Rois
	 * @param slice Slice number where roi is located, for nStacks set to 1
	 */
	static void drawOverlayLine(double[] lineParam, double length, Overlay overlayList, int slice){
		double phi = lineParam[0];
		double cx = lineParam[1];
		double cy = lineParam[2];
		double cosL = Math.cos(phi);
		double sinL = Math.sin(phi);
		
		// The endpoints lie length away on both sides of the centre, so the drawn line spans
		// 2*length.
		double x1 = cx + cosL * length; 
		double y1 = cy + sinL * length;
		
		double x2 = cx - cosL * length; 
		double y2 = cy - sinL * length;
		
		drawOverlayLine(x1, y1, x2, y2, overlayList, slice);
	}
	static void drawOverlayLine(double x1, double y1, double x2, double y2, Overlay overlayList, int slice){
		Roi overlayLine = new Line(x1, y1, x2, y2);
		overlayLine.setPosition(slice);
		overlayList.add(overlayLine);	
	}
	/**
	 * Calculates the intersection between two lines. The parameters are x- and y-coordinate on a given line and its angle relative to the x-axis.
	 * @param l1 line 1 x,y and phi in degree
	 * @param l2 line 2 x,y and phi in degree
	 * @return x- and y-coordinate of the intersection in pixel
	 */
	static double[] getLineIntersection(double[] l1, double[] l2){
		double x1 =  l1[0];
		double y1 =  l1[1];
		// These angles arrive in degrees, unlike the radians returned by getRegressionLine.
		double a1 = l1[2] / 180.0 * Math.PI;
		
		double x2 =  l2[0];
		double y2 =  l2[1];
		double a2 = l2[2] / 180.0 * Math.PI;
		double dx1 = Math.cos(a1);
		double dy1 = Math.sin(a1);
		double dx2 = Math.cos(a2);
		double dy2 = Math.sin(a2);
		
		// Solves x1+a*d1 = x2+b*d2 for a by Cramer's rule. Parallel lines (detA 0 up to rounding,
		// e.g. 0° and 180°) or a NaN give null. For example, (0,0,0°) and (5,-3,90°) give detA=-1,
		// a≈5, so the result is ≈(5,0).
		double detA = dx2 * dy1 - dx1 * dy2;
		double a = (dx2 * (y2 - y1) - (x2 - x1) * dy2) / detA;
		if(Math.abs(detA) < 1e-12 || Double.isNaN(a)){
			return null;
		}
		double xo = x1 + a * dx1;
		double yo = y1 + a * dy1;
		return new double[] {xo,yo};
	}
	
	/**
	 * Returns the regression line for a list containing x- and y-coordinates.
	 * @param points point x- and y-coordinates in a list
	 * @param pointOffset optional point offset perpendicular to the line. 
	 * @return regression line parameter { PHI, X-Coord, Y-Coord}. Phi in rad, else pixel.
	 */
	static double[] getRegressionLine(ArrayList<Integer[]> points, double pointOffset){
		double[] x = new double[points.size()];
		double[] y = new double[points.size()];
		for(int i = 0; i < points.size(); i++){
			// The same offset is added to x and y. For example, 0.5 moves integer pixel indices to
			// pixel centres.
			x[i] = points.get(i)[0].intValue() + pointOffset;
			y[i] = points.get(i)[1].intValue() + pointOffset;
		}
		return getRegressionLine(x, y);
	}
	/**
	 * Returns the regression line for the point x- and y-coordinate. 
	 * PHI : is the counterclockwise angle between the primary horizontal axis (x) 
	 * and the first moment.
	 * @param x list of x-coordinates
	 * @param y list of y-coordinates
	 * @return regression line parameter { PHI, X-Coord, Y-Coord}. Phi in rad, else pixel
	 */
	static double[] getRegressionLine(double[] x, double[] y){
		// 0-centered agular image moments
		double m00 = moment(x,y,0,0);
		// m00 is the point count, so an empty list gives a NaN centroid.
		double mCtrx = moment(x,y,1,0) / m00;
		double mCtry = moment(x,y,0,1) / m00;
		double µ11 = centralMoment(x,y,1,1, mCtrx, mCtry);
		double µ20 = centralMoment(x,y,2,0, mCtrx, mCtry);
		double µ02 = centralMoment(x,y,0,2, mCtrx, mCtry);

		/* f(x) = xc + mCtrx
		 * xk = 0.5 * atan2(2*µ11, µ20 - µ02)
		 * g(y) = yc + mCtry
		 * m = tan(xk)
		 */
		double phi = 0.5 * Math.atan2(2 * µ11, µ20 - µ02);
		return new double[] {phi, mCtrx, mCtry};
	}

	/**
	 * Computes the x- and y- center and circle radius of a circle
	 * @param x Circle point x-coordinates
	 * @param y Circle point y-coordinates
	 * @return circle parameters xc, yc, r
	 */
	static double[] getLinearRegressionCircle(double[] x, double[] y){
		// Fits x²+y²+2ax+2by+c=0, one row [2x,2y,1]·(a,b,c) = -(x²+y²) per point. The SVD solver
		// gives a least-squares solution when there are more than three points.
		double[][] a = new double[x.length][3];
		double[] b = new double[x.length];
		// solve A*r=B
		for(int i = 0; i < x.length; i++){
			a[i][0] = 2 * x[i];
			a[i][1] = 2 * y[i];
			a[i][2] = 1;
			b[i] = (-x[i] * x[i]) - y[i] * y[i];
		}
		RealMatrix A = new Array2DRowRealMatrix(a);
		SingularValueDecompositionImpl SVD = new SingularValueDecompositionImpl(A);
		RealMatrix B = new Array2DRowRealMatrix(new double[][] {b});
		RealMatrix BT = B.transpose();
		DecompositionSolver solver = SVD.getSolver();
		RealMatrix sol = solver.solve(BT);
		double[] r = sol.getColumn(0);
		// The centre is (-a,-b) and the radius is sqrt(a²+b²-c). Points on the circle with centre
		// (1,2) and radius 3 give a=-1, b=-2, c=-4, radius 3.
		double radius = Math.sqrt(r[0]*r[0] + r[1]*r[1] - r[2]);
		double xc = -r[0];
		double yc = -r[1];
		return new double[] {xc, yc, radius};
	}
	
	/**
	 * 
	 * @param x point x-coordinates
	 * @param y point y-coordinates
	 * @param p order of x
	 * @param q order of y
	 * @return 0-centered agular image moments
	 */
	static double moment(double[] x, double[] y, int p, int q){
		double Mpq = 0;
		for(int i = 0; i < x.length; i++){
			// Each point has weight 1, so p=q=0 gives the point count.
			Mpq += Math.pow(x[i], p)*Math.pow(y[i], q);
		}
		return Mpq;
	}
	
	/**
	 * 
	 * @param x point x-coordinates
	 * @param y point y-coordinates
	 * @param p order of x
	 * @param q order of y
	 * @return center of mass centered agular image moments
	 */
	static double centralMoment(double[] x, double[] y, int p, int q){
		// Recomputes the centroid on every call; the overload taking xCtr and yCtr avoids that
		// when several moments share a centroid.
		double m00 = moment(x,y,0,0);
		double xCtr = moment(x,y,1,0) / m00;
		double yCtr = moment(x,y,0,1) / m00;
		double Mpq = 0;
		for(int i = 0; i < x.length; i++){
			Mpq += Math.pow(x[i] - xCtr, p)*Math.pow(y[i] - yCtr, q);
		}
		return Mpq;
	}
	
	/**
	 * 
	 * @param x point x-coordinates
	 * @param y point y-coordinates
	 * @param p order of x
	 * @param q order of y
	 * @param xCtr x-coordinate center point
	 * @param yCtr y-coordinate center point 
	 * @return center of mass centered agular image moments
	 */
	static double centralMoment(double[] x, double[] y, int p, int q, double xCtr, double yCtr){
		double Mpq = 0;
		for(int i = 0; i < x.length; i++){
			Mpq += Math.pow(x[i] - xCtr, p)*Math.pow(y[i] - yCtr, q);
		}
		return Mpq;
	}
	
	/**
	 * 
	 * @param x point x-coordinates
	 * @param y point y-coordinates
	 * @param p order of x
	 * @param q order of y
	 * @return normalized center of mass centered agular image moments
	 */
	static double normalCentralMoment(double[] x, double[] y, int p, int q){
		double m00 = moment(x,y,0,0);
		// For p+q=2 the divisor is m00².
		double norm = Math.pow(m00, (p + q + 2) / 2.0);
		return centralMoment(x,y,p,q) / norm;
	}
	
	/**
	 * Uses Bresenham algorithm to draw a circle with the centerpoint cX,cY and radius. Only points with an angle between
	 * phi - phiRange/2 and phi + phiRange/2 are returned.
	 * @param cX x-coordinate of the circle center
	 * @param cY y-coordinate of the circle center
	 * @param r radius of the circle
	 * @param phi center angle of the search range
	 * @param phiRange width of the angular search range
	 * @return contains the [n][2] list with x- and y-coordinates
	 */
	public static int[][] BresenhamCircle(int cX, int cY, int r, double phi, double phiRange){
		// Each entry is {x, y, angle in 0..2π}, so points can be ordered and filtered by angle.
		ArrayList<Double[]> array = new ArrayList<Double[]>();
		// Midpoint decision variable e; ex and ey carry the running increments 2x and -2y.
		int e = 1 - r;
		int ex = 0;
		int ey = -2 * r;
		int x = 0, y = r;
		// props, yvalues are inverted! (ey = -2y)
		array.add(new Double[] {(double) cX, (double) cY + r, correctPhi(Math.atan2(r, 0))});
		array.add(new Double[] {(double) cX, (double) cY - r, correctPhi(Math.atan2(-r, 0))});
		array.add(new Double[] {(double) cX + r, (double) cY, correctPhi(Math.atan2(0, r))});
		array.add(new Double[] {(double) cX - r, (double) cY, correctPhi(Math.atan2(0, -r))});
		
		// Each step yields one point per octant, mirrored eight ways. When the loop ends at x==y,
		// the diagonal mirrors coincide and appear twice.
		while(x < y){
			if(e >= 0){
				y--;
				ey += 2;
				e += ey;
			}
			x++;
			ex += 2;
			e += ex + 1;
			
			array.add(new Double[] {(double) cX + x, (double) cY + y, correctPhi(Math.atan2(y, x))});
			array.add(new Double[] {(double) cX - x, (double) cY + y, correctPhi(Math.atan2(y, -x))});
			array.add(new Double[] {(double) cX + x, (double) cY - y, correctPhi(Math.atan2(-y, x))});
			array.add(new Double[] {(double) cX - x, (double) cY - y, correctPhi(Math.atan2(-y, -x))});
			array.add(new Double[] {(double) cX + y, (double) cY + x, correctPhi(Math.atan2(x, y))});
			array.add(new Double[] {(double) cX - y, (double) cY + x, correctPhi(Math.atan2(x, -y))});
			array.add(new Double[] {(double) cX + y, (double) cY - x, correctPhi(Math.atan2(-x, y))});
			array.add(new Double[] {(double) cX - y, (double) cY - x, correctPhi(Math.atan2(-x, -y))});
		}
		// Orders the points by their angle column.
		Collections.sort(array, new MTFArrayComparator(2, true));
		// A range of 2π or more, or phi and phiRange both 0, keeps every point.
		if(phiRange >= 2 * Math.PI){
			phi = 0;
			phiRange = 0;
		}
		if(!(phi == 0 && phiRange == 0)){
			double phiLow = phi - phiRange / 2;
			double phiHigh = phi + phiRange / 2;
			phiLow = correctPhi(phiLow);
			phiHigh = correctPhi(phiHigh);
			ArrayList<Double[]> array2 = new ArrayList<Double[]>(); 
			// A range crossing 0 leaves phiLow above phiHigh after correction, so the test becomes
			// an OR. For phi=0.1 and range 0.4, angles >=2π-0.1 or <=0.3 are kept.
			if(phiLow < phiHigh){
				for(Iterator<Double[]> iter = array.iterator(); iter.hasNext(); ){
					Double[] next = iter.next();
					if(next[2] >= phiLow && next[2] <= phiHigh)
						array2.add(next);
				}
			}else{
				for(Iterator<Double[]> iter = array.iterator(); iter.hasNext(); ){
					Double[] next = iter.next();
					if(next[2] >= phiLow || next[2] <= phiHigh)
						array2.add(next);
				}
			}
			array = array2;
		}
		int[][] pointList = new int[array.size()][2];
		for(int i = 0; i < array.size(); i++){
			Double[] point = array.get(i);
			// The coordinates were integers, so intValue is exact; the angle column is dropped.
			pointList[i][0] = point[0].intValue();
			pointList[i][1] = point[1].intValue();
		}
		return pointList;
	}
	
	
	/**
	 * Corrects the phi value from Bresenham algorithm to allow a correct 2PI phi search range.
	 * @param phi Angle to correct, val range is -Pi..Pi
	 * @return the corrected value 0..2Pi
	 */
	static double correctPhi(double phi){
		// Only one 2π shift is applied, so the result lies in 0..2π only for input between -2π and
		// 4π.
		if(phi < 0)
			return phi + 2 * Math.PI;
		if(phi > 2 * Math.PI)
			return phi - 2 * Math.PI;
		return phi;
	}
	
	/**
	 * 
	 * @param cX Center of the circle x
	 * @param cY Center of the circle y
	 * @param r Circle radius
	 * @param phi Center angle of the range where points are searched 
	 * @param phiRange Width of the angular range where points are searched
	 * @param denseMode Set true to also add the points before each step in y
	 * @return int[n][2] coordinates where the n-th row is containing pixels of the circle
	 */
	public static int[][] BresenhamCircleII(int cX, int cY, int r, double phi, double phiRange, boolean denseMode){
		// Same as BresenhamCircle, except that x advances before the error test. With denseMode,
		// the point before each y step is added too, so consecutive points within an octant are
		// 4-connected.
		ArrayList<Double[]> array = new ArrayList<Double[]>();
		int e = 1 - r;
		int ex = 0;
		int ey = -2 * r;
		int x = 0, y = r;
		// props, yvalues are inverted! (ey = -2y)
		array.add(new Double[] {(double) cX, (double) cY + r, correctPhi(Math.atan2(r, 0))});
		array.add(new Double[] {(double) cX, (double) cY - r, correctPhi(Math.atan2(-r, 0))});
		array.add(new Double[] {(double) cX + r, (double) cY, correctPhi(Math.atan2(0, r))});
		array.add(new Double[] {(double) cX - r, (double) cY, correctPhi(Math.atan2(0, -r))});
		
		while(x < y){
			x++;
			if(e >= 0){
				if(denseMode){
					array.add(new Double[] {(double) cX + x, (double) cY + y, correctPhi(Math.atan2(y, x))});
					array.add(new Double[] {(double) cX - x, (double) cY + y, correctPhi(Math.atan2(y, -x))});
					array.add(new Double[] {(double) cX + x, (double) cY - y, correctPhi(Math.atan2(-y, x))});
					array.add(new Double[] {(double) cX - x, (double) cY - y, correctPhi(Math.atan2(-y, -x))});
					array.add(new Double[] {(double) cX + y, (double) cY + x, correctPhi(Math.atan2(x, y))});
					array.add(new Double[] {(double) cX - y, (double) cY + x, correctPhi(Math.atan2(x, -y))});
					array.add(new Double[] {(double) cX + y, (double) cY - x, correctPhi(Math.atan2(-x, y))});
					array.add(new Double[] {(double) cX - y, (double) cY - x, correctPhi(Math.atan2(-x, -y))});
				}
				y--;
				ey += 2;
				e += ey;
			}
			ex += 2;
			e += ex + 1;
			
			array.add(new Double[] {(double) cX + x, (double) cY + y, correctPhi(Math.atan2(y, x))});
			array.add(new Double[] {(double) cX - x, (double) cY + y, correctPhi(Math.atan2(y, -x))});
			array.add(new Double[] {(double) cX + x, (double) cY - y, correctPhi(Math.atan2(-y, x))});
			array.add(new Double[] {(double) cX - x, (double) cY - y, correctPhi(Math.atan2(-y, -x))});
			array.add(new Double[] {(double) cX + y, (double) cY + x, correctPhi(Math.atan2(x, y))});
			array.add(new Double[] {(double) cX - y, (double) cY + x, correctPhi(Math.atan2(x, -y))});
			array.add(new Double[] {(double) cX + y, (double) cY - x, correctPhi(Math.atan2(-x, y))});
			array.add(new Double[] {(double) cX - y, (double) cY - x, correctPhi(Math.atan2(-x, -y))});
		}
		Collections.sort(array, new MTFArrayComparator(2, true));
		if(phiRange >= 2 * Math.PI){
			phi = 0;
			phiRange = 0;
		}
		if(!(phi == 0 && phiRange == 0)){
			double phiLow = phi - phiRange / 2;
			double phiHigh = phi + phiRange / 2;
			phiLow = correctPhi(phiLow);
			phiHigh = correctPhi(phiHigh);
			ArrayList<Double[]> array2 = new ArrayList<Double[]>(); 
			if(phiLow < phiHigh){
				for(Iterator<Double[]> iter = array.iterator(); iter.hasNext(); ){
					Double[] next = iter.next();
					if(next[2] >= phiLow && next[2] <= phiHigh)
						array2.add(next);
				}
			}else{
				for(Iterator<Double[]> iter = array.iterator(); iter.hasNext(); ){
					Double[] next = iter.next();
					if(next[2] >= phiLow || next[2] <= phiHigh)
						array2.add(next);
				}
			}
			array = array2;
		}
		int[][] pointList = new int[array.size()][2];
		for(int i = 0; i < array.size(); i++){
			Double[] point = array.get(i);
			pointList[i][0] = point[0].intValue();
			pointList[i][1] = point[1].intValue();
		}
		return pointList;
	}
}
