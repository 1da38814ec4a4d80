package MTF;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The interpolation and Bresenham APIs, and the geometry that star detection rests on.
 */
public class MTFToolsIT {

	/** An 8-bit image (converted to 16 bits by the interpolator) with pixel (x,y) = 10*x + y. */
	private static MTFInterpolatorLinear ramp() {
		ByteProcessor ip = new ByteProcessor(8, 8);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				ip.set(x, y, 10 * x + y);
		return new MTFInterpolatorLinear(new ImagePlus("ramp", ip));
	}

	@Test
	public void lineBilinearAndSquareSamplesWeighPixelsByDistanceAndArea() {
		MTFInterpolatorLinear ramp = ramp();
		// (0,1) to (3,5) is 5 long: samples at distances 0..4 in direction (0.6,0.8).
		assertArrayEquals(new double[] {1, 7.8, 14.6, 21.4, 28.2}, ramp.getInterpolValue(0, 1, 3, 5), 1e-9);
		assertEquals(15, ramp.getBilinearInterpolation(1.25, 2.5), 1e-9);
		// The square [1.7,2.2]² lies 0.3 on pixel 1 and 0.2 on pixel 2 along each axis.
		assertEquals(15.4, ramp.getSquareSubSampleInterpolation(1.7, 1.7, 0.5), 1e-9);
	}

	@Test
	public void circleSamplesWeighPixelsByTheirShareOfTheCircle() {
		ByteProcessor ip = new ByteProcessor(4, 4);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				ip.set(x, y, (x + y) % 2 == 0 ? 200 : 50);
		MTFInterpolatorLinear checker = new MTFInterpolatorLinear(new ImagePlus("checker", ip));
		// Means over circles of radius 0.25, integrated numerically: inside one pixel, cut by
		// one grid line, by two lines crossing inside the circle and by two crossing outside it.
		assertEquals(200, checker.getCircleSubSampleInterpolation(1.5, 1.5, 0.25), 1e-6);
		assertEquals(162.1525, checker.getCircleSubSampleInterpolation(1.5, 1.1, 0.25), 1e-3);
		assertEquals(162.1525, checker.getCircleSubSampleInterpolation(1.1, 1.5, 0.25), 1e-3);
		assertEquals(140.2788, checker.getCircleSubSampleInterpolation(1.1, 1.1, 0.25), 1e-3);
		assertEquals(155.5575, checker.getCircleSubSampleInterpolation(1.9, 1.2, 0.25), 1e-3);
		assertEquals(174.8159, checker.getCircleSubSampleInterpolation(1.14, 1.76, 0.25), 1e-3);
	}

	@Test
	public void bresenhamCirclesAreOrderedByAngleAndCutToTheRange() {
		for (int mode = 0; mode < 3; mode++) {
			int[][] full = mode == 0 ? MTFTools.BresenhamCircle(50, 40, 10, 0, 0)
					: MTFTools.BresenhamCircleII(50, 40, 10, 0, 2 * Math.PI, mode == 2);
			double last = -1;
			for (int[] p : full) {
				assertEquals(10, Math.hypot(p[0] - 50, p[1] - 40), mode == 2 ? 0.85 : 0.5);
				double phi = MTFTools.correctPhi(Math.atan2(p[1] - 40, p[0] - 50));
				assertTrue(phi >= last);
				last = phi;
			}
			// A range crossing angle 0 keeps the points from -0.1 to 0.3 rad.
			int[][] arc = mode == 0 ? MTFTools.BresenhamCircle(50, 40, 10, 0.1, 0.4)
					: MTFTools.BresenhamCircleII(50, 40, 10, 0.1, 0.4, mode == 2);
			int kept = 0;
			for (int[] p : full) {
				double phi = Math.atan2(p[1] - 40, p[0] - 50);
				if (phi >= -0.1 && phi <= 0.3) kept++;
			}
			assertEquals(kept, arc.length);
			for (int[] p : arc) {
				double phi = Math.atan2(p[1] - 40, p[0] - 50);
				assertTrue(phi >= -0.1 && phi <= 0.3);
			}
		}
		// The dense mode adds the pixel before each step in y, so neighbours touch by an edge.
		int[][] dense = MTFTools.BresenhamCircleII(50, 40, 10, Math.PI / 8, 0.5, true);
		assertTrue(dense.length > MTFTools.BresenhamCircleII(50, 40, 10, Math.PI / 8, 0.5, false).length);
		for (int i = 1; i < dense.length; i++)
			assertTrue(Math.abs(dense[i][0] - dense[i - 1][0]) + Math.abs(dense[i][1] - dense[i - 1][1]) <= 1);
	}

	@Test
	public void edgeLinesAreFittedAndIntersected() {
		// Points 4 px apart on a line at 30° through (10,20).
		double[] x = new double[9];
		double[] y = new double[9];
		for (int i = 0; i < 9; i++) {
			x[i] = 10 + (i - 4) * 4 * Math.cos(Math.PI / 6);
			y[i] = 20 + (i - 4) * 4 * Math.sin(Math.PI / 6);
		}
		assertArrayEquals(new double[] {Math.PI / 6, 10, 20}, MTFTools.getRegressionLine(x, y), 1e-9);
		// Pixel indices are moved by the offset to the pixel centres.
		ArrayList<Integer[]> points = new ArrayList<Integer[]>();
		points.add(new Integer[] {2, 5});
		points.add(new Integer[] {4, 5});
		assertArrayEquals(new double[] {0, 3.5, 5.5}, MTFTools.getRegressionLine(points, 0.5), 1e-9);

		assertArrayEquals(new double[] {5, 0}, MTFTools.getLineIntersection(new double[] {0, 0, 0}, new double[] {5, -3, 90}), 1e-9);
		assertNull(MTFTools.getLineIntersection(new double[] {0, 0, 30}, new double[] {5, -3, 30}));
		// 0° and 180° are parallel too, though their detA is not exactly 0; a NaN gives no point either.
		assertNull(MTFTools.getLineIntersection(new double[] {0, 0, 0}, new double[] {0, 5, 180}));
		assertNull(MTFTools.getLineIntersection(new double[] {0, Double.NaN, 0}, new double[] {5, -3, 90}));
	}
}
