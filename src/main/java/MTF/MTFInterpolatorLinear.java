package MTF;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

/**
 * Samples a 16-bit view of an image: bilinear values along a line, and area-weighted means over a
 * small square or circle. Pixels are read from a flat row-major array at y*w+x, and no bounds are
 * checked.
 */
public class MTFInterpolatorLinear{
	double xStart, yStart;
	double xEnd, yEnd;
	ImagePlus imp;
	ShortProcessor ip;
	short[] pixels;
	int w = 0;
	int h = 0;
	
	/**
	 * Linear interpolation of an image, working on its 16bit pixel data.
	 * @param _imp Input Image
	 */
	public MTFInterpolatorLinear(ImagePlus _imp){
		 imp = _imp; 
		 // Non-short processors are converted so that the cast of getPixels() to short[] below
		 // always holds.
		 if(imp.getProcessor() instanceof ShortProcessor){
			 ip = (ShortProcessor) imp.getProcessor();
		 }else{
			 ip = imp.getProcessor().convertToShortProcessor();
		 }
		 pixels = (short[]) ip.getPixels();	
		 w = imp.getWidth();
		 h = imp.getHeight();
	}
	
	/**
	 * Interpolates pixel along a line across the input image. 
	 * @param x1 X-coordinate of the first point of line
	 * @param y1 Y-coordinate of the first point of line
	 * @param x2 X-coordinate of the second point of line
	 * @param y2 Y-coordinate of the second point of line
	 * @return values of the interpolated line
	 */
	public double[] getInterpolValue(double x1, double y1, double x2, double y2){
		xStart = x1;
		yStart = y1;
		xEnd = x2;
		yEnd = y2;
		
		// The samples are one pixel apart along the direction from the start point to the end
		// point.
		double phi = Math.atan2(yEnd - yStart, xEnd - xStart);
		double cos = Math.cos(phi);
		double sin = Math.sin(phi);
		// The sample count is the rounded line length. For example, (0,0) to (3,4) gives 5 samples
		// at distances 0..4, so the end point itself is not sampled. A zero-length line returns an
		// empty array.
		int l = (int) Math.round(Math.sqrt((xEnd - xStart)*(xEnd - xStart) + (yEnd - yStart)*(yEnd - yStart)));
		double[] val = new double[l];
		for(int i = 0; i < val.length; i++){
			double x = cos * i + xStart;
			double y = sin * i + yStart;
			val[i] = getBilinearInterpolation(x, y);
		}	
		return val;
	}
	
	/**
	 * Compute the bilinear interpolation of the input image at position x, y. 
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 * @return interpolated value
	 */
	public double getBilinearInterpolation(double x, double y){
		// floor, not a cast, keeps a and b in [0,1) for negative coordinates as well.
		int u = (int) Math.floor(x);
		int v = (int) Math.floor(y);
		double a = x - u;
		double b = y - v;
		
		// This is the top-left neighbour: B lies right of it, C below it and D diagonal to it.
		// Needs 0<=u<w-1 and 0<=v<h-1, otherwise the neighbours wrap into the next row or leave
		// the array.
		int vwu = v * w + u;
		int vwwu = vwu + w;
		double A = pixels[vwu];
		double B = pixels[vwu + 1];
		double C = pixels[vwwu];
		double D = pixels[vwwu + 1];
		
		// The weights sum to 1. For a=0.25 and b=0.5, A gets 0.375, B 0.125, C 0.375 and D 0.125.
		double newV = (a - 1) * (b - 1) * A + a * (1 - b) * B +(1 - a) * b * C + a * b * D;
		return newV;
	}
	
	/**
	 * Compute the average pixel value of the area defined by the input parameters x, y and sampleSize. 
	 * @param x
	 * @param y
	 * @param sampleSize
	 * @return
	 */
	public double getSquareSubSampleInterpolation(double x, double y, double sampleSize){
		// Corner pixels of the square [x,x+sampleSize]², indexed jy*2+ix: top-left, top-right,
		// bottom-left, bottom-right.
		int[][] sEdges = new int[4][2];
		for(int jy = 0; jy < 2; jy++){
			for(int ix = 0; ix < 2; ix++){
				int px = (int) Math.floor(x + sampleSize*ix);
				int py = (int) Math.floor(y + sampleSize*jy);
				sEdges[jy*2+ix][0] = px;
				sEdges[jy*2+ix][1] = py;
				// An out-of-range corner is only logged; the reads below still happen.
				if(py * w + px > pixels.length - 1
						|| py * w + px < 0){
					IJ.log("Problem");
				}
			}
		}
		/*
		 * x,y-----x2,y
		 *  |        |
		 * x,y2----x2,y2
		 */
		int intersectionX = 0;
		int intersectionY = 0;
		// The largest corner index is the grid line that splits the square. The four-piece split
		// holds only when the square spans at most two pixels per axis, i.e. sampleSize <= 1.
		for(int i = 0; i < 4; i++){
			intersectionX = Math.max(intersectionX, sEdges[i][0]);
			intersectionY = Math.max(intersectionY, sEdges[i][1]);
		}
		// all surfaces
		double dx1 = intersectionX - x;
		// dx1+dx2 = sampleSize. For example, x=2.7 and size 0.5 give corners 2 and 3, so dx1=0.3
		// and dx2=0.2. If the square lies inside one pixel, dx1 is negative, but all corners read
		// the same pixel and the weights still sum to sampleSize².
		double dx2 = x + sampleSize - intersectionX;
		double dy1 = intersectionY - y;
		double dy2 = y + sampleSize - intersectionY;
		// cut surfaces
		double A1 = dx1 * dy1;
		double A2 = dx2 * dy1;
		double A3 = dx1 * dy2;
		double A4 = dx2 * dy2;
		double I1 = (A1 * pixels[sEdges[0][1] * w + sEdges[0][0]]);
		I1 += (A2 * pixels[sEdges[1][1] * w + sEdges[1][0]]);
		I1 += (A3 * pixels[sEdges[2][1] * w + sEdges[2][0]]);
		I1 += (A4 * pixels[sEdges[3][1] * w + sEdges[3][0]]);
		// Dividing the area-weighted sum by the square's area gives the mean.
		I1 /= (sampleSize * sampleSize);
		
		return I1;
	}
	
	/**
	 * Calculates the average pixel value of a circular sample region. 
	 * Each pixel has size 1. The center of the sample circle is the point x,y. The radius of the sample circle is rSample.
	 * The method works as follow:
	 * <br><li> 1. determine the point of intersections of pixel edges</li>
	 * <br><li> 2. cut area of the sample circle according to the rectangular geometry</li>
	 * <br><li> 3. use segment area equation to calculate the proportions of the circle</li>
	 * <br><li> 4. average each pixel according to proportion</li>
	 *  
	 * @param x
	 * @param y
	 * @param rSample
	 * @return
	 */
	public double getCircleSubSampleInterpolation(double x, double y, double rSample){
		// get surfaces of each pixel
		double sampleArea = Math.PI * rSample * rSample;
		// Circle area, used as the normaliser for every branch.
		int xx = (int) Math.floor(x);
		int yy = (int) Math.floor(y);
		// dx1
		double dx1 = Math.abs(x - xx);
		// dx2
		double dx2 = Math.abs(x - Math.ceil(x));
		// dy1
		double dy1 = Math.abs(y - yy);
		// dy2
		double dy2 = Math.abs(y - Math.ceil(y)); 
		
		/*
		 * x,y-----x2,y
		 *  |        |
		 * x,y2----x2,y2
		 */
		
		int intersectionX = -1; // index of x-line e.g. 2 => line 2
		// Only one grid line per axis is taken, the lower one first. This is exact when rSample <=
		// 0.5, since only then can the circle cross at most one line per axis.
		int intersectionY = -1; // index of y-line e.g. 2 => line 2
		if(dx1 < rSample){// sample circle has intersection with lower x-line => line xx
			intersectionX = xx;
		}else{// check upper sample line
			if(dx2 < rSample){// sample circle has intersection with upper x-line
				intersectionX = (int) Math.ceil(x);
			}
		}
		if(dy1 < rSample){// sample circle has intersection with lower y-line
			intersectionY = yy;	
		}else{// check upper sample line
			if(dy2 < rSample){// sample circle has intersection with upper y-line
				intersectionY = (int) Math.ceil(y);
			}
		}
		// return average for a only cut sample circle
		if(intersectionX != -1 && intersectionY == -1){ // only x-intersection
			int idx1 = -1;
			int idx2 = 0;
			// hx is the height of the smaller circular segment. If the cutting line lies above x,
			// the first formula gives more than rSample, so it is recomputed and the two pixel
			// offsets swap.
			double hx = rSample - (x - intersectionX);
			if(hx > rSample){
				hx = rSample + (x - intersectionX);
				idx1 = 0;
				idx2 = -1;
			}
			// ax is the chord length, phix the central angle 4*atan(2h/chord), lx the arc length,
			// and A1 the segment area. For rSample=0.5 and integer x, hx=0.5, ax=1, phix=π, so
			// A1=π/8, half the circle.
			double ax = 2 * Math.sqrt((2 * hx * rSample - hx * hx));
			double phix = Math.abs(Math.atan(2 * hx / ax) * 4.0); // for radiant
			double lx = rSample * phix;
			double A1 = 0.5*(lx*rSample - ax*(rSample - hx));
			double I = A1 * pixels[yy * w + intersectionX + idx1];
			I += (sampleArea - A1) * pixels[yy * w + intersectionX + idx2];
			return I/sampleArea;
		}else{// only y-intersection
			if(intersectionX == -1 && intersectionY != -1){
				int idy1 = -1;
				int idy2 = 0;
				double hy = rSample - (y - intersectionY);
				if(hy > rSample){
					hy = rSample + (y - intersectionY);
					idy1 = 0;
					idy2 = -1;
				}
				double ay = 2 * Math.sqrt((2 * hy * rSample - hy * hy));
				double phiy = Math.abs(Math.atan(2 * hy / ay) * 4.0); // for radiant
				double ly = rSample * phiy;
				double A1 = 0.5*(ly*rSample - ay*(rSample - hy));
				double I = A1 * pixels[(intersectionY + idy1) * w + xx];
				I += (sampleArea - A1) * pixels[(intersectionY + idy2) * w + xx];
				return I/sampleArea;
			}else{
				if(intersectionX == -1 && intersectionY == -1){
					// The circle lies inside one pixel, which is returned unchanged.
					return pixels[yy * w + xx];
				}else{// sample circle has intersections with both an x-line and a y-line
					double r2 = rSample * rSample;
					double dx = Math.abs(x - intersectionX);
					double dy = Math.abs(y - intersectionY);
					// xu is where the horizontal line at distance dy meets the circle. A3, the part
					// shared by both segments, integrates the circle height above dy over dx..xu;
					// it is 0 when the two lines cross outside the circle.
					double xu = Math.max(Math.sqrt(r2 - dy*dy), dx);
					double A3 = getFx(xu, rSample, r2) - getFx(dx, rSample, r2) - dy*(xu - dx);
						
					int idx1 = -1;
					int idx2 = 0;
					double hx = rSample - (x - intersectionX);
					if(hx > rSample){
						hx = rSample + (x - intersectionX);
						idx1 = 0; // switched sign
						idx2 = -1;
					}
					double ax = 2 * Math.sqrt((2 * hx * rSample - hx * hx));
					double phix = Math.abs(Math.atan(2 * hx / ax) * 4.0); // for radiant
					double lx = rSample * phix;
					double A1 = 0.5*(lx*rSample - ax*(rSample - hx));
					
					int idy1 = -1;
					int idy2 = 0;
					double hy = rSample - (y - intersectionY);
					
					if(hy > rSample){
						hy = rSample + (y - intersectionY);
						idy1 = 0;
						idy2 = -1;
					}
					double ay = 2 * Math.sqrt((2 * hy * rSample - hy * hy));
					double phiy = Math.abs(Math.atan(2 * hy / ay) * 4.0); // for radiant
					double ly = rSample * phiy;
					
					double A2 = 0.5*(ly*rSample - ay*(rSample - hy));
					
					// The two segment pixels get their segment minus A3, the diagonal pixel gets
					// A3, and the pixel on the centre side gets the remainder.
					double I = (A1 - A3) * pixels[(intersectionY + idy2) * w + intersectionX + idx1];
					I += (A2 - A3) * pixels[(intersectionY + idy1) * w + intersectionX + idx2];
					I += A3 * pixels[(intersectionY + idy1) * w + intersectionX + idx1];
					I += (sampleArea - A1 - A2 + A3) * pixels[(intersectionY + idy2) * w + intersectionX + idx2]; 
					
					return I/sampleArea;
				}
			}
		}
	} // end getCircleSubSampleInterpolation()
	
	// antiderivative of the circle height sqrt(r2 - x^2), x:0..r
	double getFx(double x, double r, double r2){
		// r2 must equal r*r, and x must not exceed r or the sqrt gives NaN. For r=1,
		// F(1)-F(0)=π/4, a quarter circle.
		double Fx = 0.5 * (x * Math.sqrt(r2 - x*x) + r2 * Math.asin((x / r)));
		return Fx;
	}
}
