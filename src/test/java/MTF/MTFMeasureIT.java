/*
 * Integration tests that run the MTF measurement through ImageJ in two ways: as a menu command on
 * its own thread, whose dialogs the test finds by polling and then confirms, and through the Java
 * and macro-string API calcMTF. Results are checked through the images left open and the log text.
 * setUp runs before each test: it captures System.out as the log, moves user.home into a temporary
 * folder, and makes a synthetic star with an oval selection the current image. tearDown undoes all
 * of this and closes every image, so that title lookups in the next test only find images made by
 * that test.
 */
package MTF;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;

import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin's jobs, run as ImageJ runs them: the command "MTF Measure" from plugins.config in
 * target/ImageJ/plugins (failsafe sets plugins.dir), on a 36 line-pair star of grey levels 50 and
 * 200 (Michelson contrast 0.6) centred at (190,215) with an oval selection of radius 120.
 * The images stay in batch mode; the dialogs need a display (xvfb-run).
 */
public class MTFMeasureIT {
	/**
	 * Options shared by the direct calcMTF calls; the trailing space lets each test append its own
	 * keys.
	 */
	private static final String KEYS = "np=36 xc=1 yc=1 samplesize=0.5 sampleoverlap=0.5 maxr2d=20 enlargefactor=50 ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ImagePlus star;
	private ByteArrayOutputStream log;
	private PrintStream stdout;
	private String home;

	@Before
	public void setUp() throws Exception {
		Interpreter.batchMode = true;
		stdout = System.out;
		log = new ByteArrayOutputStream();
		// With no ImageJ window, IJ.log and IJ.error print to System.out.
		System.setOut(new PrintStream(log, true));
		// user.home is redirected so that the MTFconf.txt written by the command lands in the
		// temporary folder, where the first test reads it; tearDown restores the old value.
		home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		star = star(50, 200);
		star.setRoi(new OvalRoi(70, 95, 240, 240));
		// The temporary current image is held per thread, so calls on the test thread measure the
		// star; startMenuCommand sets it again on its own thread.
		WindowManager.setTempCurrentImage(star);
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		System.setProperty("user.home", home);
		// Releases the shift key held by the shift test so it cannot change later runs.
		IJ.setKeyUp(IJ.ALL_KEYS);
		int[] ids = WindowManager.getIDList();
		// getIDList gives null when no image is open.
		if (ids != null) for (int id : ids) WindowManager.getImage(id).close();
	}

	/**
	 * Each pixel's centre, at (x+0.5, y+0.5), is classed by the sign of sin(36θ) around (190,215);
	 * this sign changes 72 times per turn, giving 36 line pairs, and the contrast is
	 * (200-50)/(200+50) = 0.6.
	 */
	static ImagePlus star(int dark, int bright) {
		ByteProcessor ip = new ByteProcessor(400, 400);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				ip.set(x, y, Math.sin(36 * Math.atan2(y + 0.5 - 215, x + 0.5 - 190)) > 0 ? bright : dark);
		return new ImagePlus("star", ip);
	}

	private String log() {
		return log.toString();
	}

	/**
	 * IJ.run blocks while its modal dialog is open, so the command runs on a second thread and the
	 * test thread drives the dialogs and then joins it.
	 */
	private Thread startMenuCommand() {
		Thread command = new Thread(() -> {
			WindowManager.setTempCurrentImage(star);
			IJ.run("MTF Measure");
		});
		command.start();
		return command;
	}

	/**
	 * Polls every 50 ms, 400 times (about 20 s), for a showing GenericDialog with this exact
	 * title.
	 */
	private static GenericDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof GenericDialog && w.isShowing() && title.equals(((GenericDialog) w).getTitle()))
					return (GenericDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static void ok(GenericDialog gd) throws Exception {
		// The first button is taken as OK; the action is delivered on the event thread, as a click
		// would be.
		EventQueue.invokeAndWait(() -> gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK")));
	}

	/**
	 * The curve is a flat list of (radius, modulation) pairs with radii 5, 6, 7 and so on, so
	 * radius 100 sits at index 190 and its value at 191; the radius check fails if this layout
	 * shifts.
	 */
	private static double at(double[] curve, int radius) {
		assertEquals(radius, curve[(radius - 5) * 2], 0);
		return curve[(radius - 5) * 2 + 1];
	}

	@Test
	public void menuCommandShowsDetectedStarPlotsAndSavesMacroString() throws Exception {
		Thread command = startMenuCommand();
		GenericDialog gd = dialog("MTFMeasure_Setup");
		@SuppressWarnings("unchecked")
		Vector<TextField> fields = gd.getNumericFields();
		assertEquals("36", fields.get(0).getText());
		assertEquals(190, Double.parseDouble(fields.get(1).getText()), 0.2);
		assertEquals(215, Double.parseDouble(fields.get(2).getText()), 0.2);
		ok(gd);
		// Waits at most 30 s, so a hung command cannot block the test run.
		command.join(30000);

		File saved = new File(tmp.getRoot(), "MTFconf.txt");
		String macro = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(macro, macro.startsWith("np=36 xc=") && macro.endsWith(" do2d=false showplot=true"));
		assertEquals(190, Double.parseDouble(Macro.getValue(macro, "xc", "0")), 0.2);
		// The saved string is logged with its path and nyqRadius = 36/π, about 11.46.
		assertTrue(log(), log().contains(macro + "\n" + saved.getPath() + "\nnyqRadius = " + 36 / Math.PI));
		assertNotNull(WindowManager.getImage("Modulation (RectSubSampling - SinusApproximation)"));
	}

	@Test
	public void everyPixelAndModulationModeMeasuresTheStarContrast() {
		Set<String> curves = new HashSet<String>();
		for (int pixelMode = 0; pixelMode < 4; pixelMode++) {
			// Dense Bresenham is tried only with pixel mode 0, giving 5 pixel variants times 4
			// modulation modes, 20 runs in all.
			for (String dense : pixelMode == 0 ? new String[] {"true", "false"} : new String[] {"false"}) {
				for (int modulationMode = 0; modulationMode < 4; modulationMode++) {
					double[] curve = new MTFMeasure().calcMTF(KEYS + "phirangedeg=50 modegetpixel=" + pixelMode
							+ " modegetmodulation=" + modulationMode + " usedensebresenhammode=" + dense);
					// A square wave of contrast 0.6 has a fundamental of contrast 0.6*4/π.
					double expected = modulationMode == 0 ? 0.6 * 4 / Math.PI : 0.6;
					assertEquals(pixelMode + " " + dense + " " + modulationMode, expected, at(curve, 100), 0.025);
					// Each pixel mode and each modulation mode gives its own curve.
					if (modulationMode == 0 || pixelMode == 2) curves.add(Arrays.toString(curve));
				}
			}
		}
		assertEquals(8, curves.size());
	}

	@Test
	public void map2dUsesTheGivenPhiRange() {
		String keys = KEYS + "modegetpixel=1 modegetmodulation=1 usedensebresenhammode=false do2d=true phirangedeg=";
		// With do2d the result is a map image, not a returned curve.
		assertNull(new MTFMeasure().calcMTF(keys + "20"));
		ImagePlus narrow = WindowManager.getImage("2D Modulation (BilinearInterpolation - MinMaxInRange)");
		// Renamed so the lookup after the second run finds the new map and not this one.
		narrow.setTitle("narrow");
		WindowManager.setTempCurrentImage(star);
		new MTFMeasure().calcMTF(keys + "90");
		ImagePlus wide = WindowManager.getImage("2D Modulation (BilinearInterpolation - MinMaxInRange)");

		// With maxr2d=20 the map is 2*20+1 = 41 pixels wide, centred on pixel (20,20), which holds
		// 0; 19 pixels to the right it shows the star contrast.
		assertEquals(41, wide.getWidth());
		assertEquals(41, wide.getHeight());
		assertEquals(0, wide.getProcessor().getf(20, 20), 0);
		assertEquals(0.6, wide.getProcessor().getf(20 + 19, 20), 0.05);
		assertFalse(Arrays.equals((float[]) narrow.getProcessor().getPixels(), (float[]) wide.getProcessor().getPixels()));
	}

	@Test
	public void map2dHistogramWindowIsCentredOnThePixelsAngle() {
		// The right half gets grey levels 100 and 150, contrast 0.2. A 240° arc reaches into the
		// other half at both ends, while the window around the pixel's angle stays in its own half.
		ByteProcessor ip = (ByteProcessor) star.getProcessor();
		for (int y = 0; y < 400; y++)
			for (int x = 190; x < 400; x++)
				ip.set(x, y, ip.get(x, y) == 200 ? 150 : 100);
		new MTFMeasure().calcMTF(KEYS + "phirangedeg=240 modegetpixel=2 modegetmodulation=2 usedensebresenhammode=false do2d=true");
		ImagePlus map = WindowManager.getImage("2D Modulation (RectSubSampling - HistoMinMaxInRange)");
		// Column 35 lies in the right half with contrast 0.2, column 5 in the left half with
		// contrast 0.6.
		assertEquals(0.2, map.getProcessor().getf(20 + 15, 20), 0.01);
		assertEquals(0.6, map.getProcessor().getf(20 - 15, 20), 0.01);
	}

	@Test
	public void shiftAsksForInnerCircleAndShowsTracedEdges() throws Exception {
		// Holding shift makes the command show CenterDetection_Setup before the measurement
		// dialog; its first field is set to 20.
		IJ.setKeyDown(KeyEvent.VK_SHIFT);
		Thread command = startMenuCommand();
		GenericDialog gd = dialog("CenterDetection_Setup");
		((TextField) gd.getNumericFields().get(0)).setText("20");
		ok(gd);
		ok(dialog("MTFMeasure_Setup"));
		command.join(30000);

		String[] lines = log().split("\n");
		// "starCenterX: " is 13 characters, so the number starts at index 13.
		assertEquals("starCenterX: ", lines[0].substring(0, 13));
		assertEquals(190, Double.parseDouble(lines[0].substring(13)), 0.2);
		assertEquals(215, Double.parseDouble(lines[1].replace("starCenterY: ", "")), 0.2);
		assertTrue(log(), log().contains(" enlargefactor=30 "));
		// The star has 36 line pairs and so 72 edges.
		assertEquals(72, WindowManager.getImage("Binary").getOverlay().size());
	}

	@Test
	public void macroRunUsesItsKeysAndRefusesAnIncompleteString() {
		String options = "np=36 xc=1.0 yc=1.0 modegetpixel=0 samplesize=0.5 sampleoverlap=0.5 modegetmodulation=3 maxr2d=20"
				+ " phirangedeg=50.0 enlargefactor=50 usedensebresenhammode=true do2d=false showplot=true";
		IJ.run("MTF Measure", options);
		assertTrue(log(), log().contains("Current Macro String used for Processing:\n" + options + "\n"));
		// Pixel mode 0 and modulation mode 3 appear in the plot title.
		assertNotNull(WindowManager.getImage("Modulation (Bresenham - HistoMinMax)"));
		int images = WindowManager.getImageCount();

		// Cleared so that the error line is the whole log.
		log.reset();
		IJ.run("MTF Measure", options.replace("np=36 ", ""));
		assertEquals("Error in macro String. Processing is aborted\n", log());
		// The refused string opens no image.
		assertEquals(images, WindowManager.getImageCount());
	}

	@Test
	public void withoutOvalSelectionOnlyAnErrorIsShown() {
		// A rectangular selection stands where the oval one is required.
		star.setRoi(new Roi(70, 95, 240, 240));
		try {
			IJ.run("MTF Measure");
			fail();
		} catch (RuntimeException e) {
			// ImageJ cancels the macro that ran a command ending in an error.
			assertEquals(Macro.MACRO_CANCELED, e.getMessage());
		}
		assertEquals("This command requires a oval selection\n", log());
		// The command leaves no image open.
		assertNull(WindowManager.getIDList());
		// calcMTF also gives null on this selection.
		assertNull(new MTFMeasure().calcMTF());
	}

	@Test
	public void javaApiReturnsRadiusModulationPairsUpToOvalOrBorderLimit() {
		double[] curve = new MTFMeasure().calcMTF();
		// Radii 5 to 120, the oval's radius, give 116 pairs.
		assertEquals(2 * 116, curve.length);
		assertEquals(0.6 * 4 / Math.PI, at(curve, 120), 0.015);

		String options = KEYS + "phirangedeg=50 modegetpixel=1 modegetmodulation=1 usedensebresenhammode=false";
		MTFMeasure measure = new MTFMeasure();
		// setMacroString followed by calcMTF() must give the same curve as passing the string
		// directly, and a different one from the default options.
		measure.setMacroString(options);
		double[] set = measure.calcMTF();
		assertArrayEquals(new MTFMeasure().calcMTF(options), set, 0);
		assertFalse(Arrays.equals(curve, set));

		// The border nearest the centre is 185 px away: radii end at round(0.85*185) = 157.
		star.setRoi(new OvalRoi(10, 35, 360, 360));
		curve = new MTFMeasure().calcMTF();
		assertEquals(157, curve[curve.length - 2], 0);
	}
}
