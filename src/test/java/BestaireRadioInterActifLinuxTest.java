/*
 * Tests the sketch inside this JVM: each test builds it with start(), drives frames with
 * handleDraw(), and checks its fields and drawn pixels. A socat pseudo-terminal pair stands in for
 * the radio's serial port, and depth() writes a PNG whose path, in the kinect.depth property, the
 * Kinect stub reads as depth. Tests that use depth() call it before start(). close() clears that
 * property and stops the sketch's serial port after each test. main's own window is tested
 * separately, with the GL renderer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hypermedia.video.Blob;
import hypermedia.video.OpenCV;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openkinect.processing.Kinect;

import processing.core.PGraphicsJava2D;
import processing.core.PVector;

public class BestaireRadioInterActifLinuxTest {

	/**
	 * Red channel more than 100 above green, blue ignored: 0xFF0000 gives 255 > 100 and matches,
	 * but 0xFF8080 gives 255 > 228 and does not.
	 */
	static final IntPredicate RED = c -> (c >> 16 & 0xFF) > (c >> 8 & 0xFF) + 100;
	/**
	 * Green channel more than 100 above red, the mirror of RED.
	 */
	static final IntPredicate GREEN = c -> (c >> 8 & 0xFF) > (c >> 16 & 0xFF) + 100;
	/**
	 * Masks out alpha, so opaque white 0xFFFFFFFF, the int -1, matches.
	 */
	static final IntPredicate WHITE = c -> (c & 0xFFFFFF) == 0xFFFFFF;

	/**
	 * Started once for the whole class and shared by every test's sketch.
	 */
	static Process socat;
	BestaireRadioInterActifLinux s;

	@BeforeClass
	public static void radio() throws Exception {
		// The radio's port: /dev/ttyACM0, the first that Serial.list() gives, with /tmp/radio at its other end.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyACM0", "pty,raw,echo=0,link=/tmp/radio").start();
		while (!new File("/dev/ttyACM0").exists() || !new File("/tmp/radio").exists()) Thread.sleep(20);
	}

	@AfterClass
	public static void radioOff() {
		// Ends the pseudo-terminal pair that radio() started.
		socat.destroy();
	}

	@After
	public void close() {
		// Without this, a later test that never calls depth() would still read the last disc,
		// instead of the stub's all-2047 (far) depth.
		System.clearProperty("kinect.depth");
		// Frees the pseudo-terminal for the next test's sketch; s stays null in a test that never
		// built one.
		if (s != null) s.portSerie.stop();
	}

	/** The sketch after setup(), drawn by JAVA2D: OPENGL's JOGL 2.1.5-01 has no natives for 64-bit ARM. */
	void start() {
		// looping must be true for handleDraw() to draw. The size override drops the renderer
		// argument, so the sketch's size call keeps the JAVA2D graphics set below.
		s = new BestaireRadioInterActifLinux() {
			{ looping = true; }
			public void size(int w, int h, String renderer) { super.size(w, h); }
		};
		// The graphics must be parent-linked and primary before the first handleDraw(), which runs
		// setup() and then the first draw.
		s.g = new PGraphicsJava2D();
		s.g.setParent(s);
		s.g.setPrimary(true);
		s.g.setSize(100, 100);
		s.handleDraw();
	}

	void frames(int n) {
		// Each call draws one frame, so frames(n) advances frameCount by n.
		for (int i = 0; i < n; i++) s.handleDraw();
	}

	void key(char k) {
		// Sets key before keyPressed(), as Processing does for a real key event.
		s.key = k;
		s.keyPressed();
	}

	int pixels(IntPredicate colour) {
		// loadPixels() copies the drawn frame into pixels before counting.
		s.g.loadPixels();
		return (int) Arrays.stream(s.g.pixels).filter(colour).count();
	}

	/** Names to the Kinect a depth image of this grey, with a disc of discGrey, radius 60, at (320, 240). */
	static void depth(int grey, int discGrey) throws Exception {
		// The Kinect stub maps grey to raw depth as grey * 2047 / 255: 255 gives 2047 (far), 0
		// gives 0, and 86 gives 690.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(grey, grey, grey));
		g.fillRect(0, 0, 640, 480);
		g.setColor(new Color(discGrey, discGrey, discGrey));
		// The oval's 120-pixel box from (260, 180) centres the disc at (320, 240) with radius 60.
		g.fillOval(260, 180, 120, 120);
		File file = File.createTempFile("depth", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty("kinect.depth", file.getPath());
	}

	@Test
	public void setupStartsTheMonstersAndTheRadio() {
		start();
		assertEquals(1024, s.width);
		assertEquals(768, s.height);
		int worms = 0;
		for (BestaireRadioInterActifLinux.Boid b : s.flock.boids) {
			assertEquals(new PVector(512, 384), b.loc);
			if (b.typeMonstre == 0) worms++;
		}
		// All 40 monsters start at the screen centre (512, 384), half of them worms, typeMonstre
		// 0.
		assertEquals(40, s.flock.boids.size());
		assertEquals(20, worms);
		// setup() opened the port socat linked at /dev/ttyACM0.
		assertEquals("/dev/ttyACM0", s.portSerie.port.getPortName());
		assertTrue(s.portSerie.port.isOpened());
	}

	@Test(timeout = 60000)
	public void mainOpensTheSketchFullScreen() throws Exception {
		// Skipped on 64-bit ARM.
		Assume.assumeFalse("JOGL 2.1.5-01 has no natives for 64-bit ARM", System.getProperty("os.arch").equals("aarch64"));
		BestaireRadioInterActifLinux.main(new String[0]);
		JFrame frame = null;
		// Polls every 100 ms until some JFrame holds the sketch and it has drawn 10 frames; the
		// 60-second timeout bounds the wait.
		while (s == null || s.frameCount < 10) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				for (Component c : ((JFrame) f).getContentPane().getComponents()) {
					if (c instanceof BestaireRadioInterActifLinux) {
						frame = (JFrame) f;
						s = (BestaireRadioInterActifLinux) c;
					}
				}
			}
		}
		Rectangle screen = frame.getGraphicsConfiguration().getBounds();
		assertEquals(screen, frame.getBounds());
		// The 1024x768 sketch is centred on the screen. A 1920x1080 screen, for example, gives
		// (448, 156).
		assertEquals(new Rectangle((screen.width - 1024) / 2, (screen.height - 768) / 2, 1024, 768), s.getBounds());
		assertTrue(s.g.isGL());
		assertEquals(new Color(0x666666), frame.getContentPane().getBackground());
		assertEquals(1, frame.getContentPane().getComponentCount());
		s.dispose();
		frame.dispose();
	}

	@Test
	public void monstersMoveAndTrailTheirSegments() {
		start();
		frames(30);
		for (BestaireRadioInterActifLinux.Boid b : s.flock.boids) {
			assertFalse(b.loc.equals(new PVector(512, 384)));
			assertEquals(b.typeMonstre == 0 ? 5 : 2, b.segment.length);
			assertEquals(20, PVector.dist(b.loc, b.segment[0]), 1e-3);
			for (int i = 1; i < b.segment.length; i++) {
				assertEquals(20, PVector.dist(b.segment[i - 1], b.segment[i]), 1e-3);
			}
		}
		assertTrue(pixels(WHITE) > 0);
	}

	@Test
	public void aNearVisitorShowsWhiteAndTheMonstersFleeIt() throws Exception {
		// A far background (2047) with a near disc (0).
		depth(255, 0);
		start();
		frames(1);
		// -1 is opaque white.
		assertEquals(-1, s.g.get(560, 430)); // in the disc, clear of the monsters
		assertEquals(1, s.blobs.length);
		Point centroid = s.blobs[0].centroid;
		// The image centre is shifted on screen: 512 = 320 + (1024 - 640) / 2, and 484 = 240 +
		// (768 - 480) / 2 + 100. The tolerance of 2 allows for the outline's rounding.
		assertEquals(512, centroid.x, 2);
		assertEquals(484, centroid.y, 2);
		// A third of the outline: about 2π·60 / 3 ≈ 126 for this disc.
		float rayon = s.blobs[0].length / 3;
		frames(90);
		for (BestaireRadioInterActifLinux.Boid b : s.flock.boids) {
			assertTrue(PVector.dist(b.loc, new PVector(centroid.x, centroid.y)) > rayon);
		}
	}

	@Test
	public void aRadioByteGivesFiveFramesOfGreenOutlines() throws Exception {
		start();
		frames(1);
		assertEquals(0, pixels(GREEN));
		// A byte written at /tmp/radio arrives at /dev/ttyACM0. The wait below makes sure the next
		// frame can read it.
		try (FileOutputStream radio = new FileOutputStream("/tmp/radio")) {
			radio.write('r');
		}
		while (s.portSerie.available() == 0) Thread.sleep(10);
		// The byte keeps radio true, with green drawn, for five frames. The sixth frame clears
		// both.
		for (int i = 0; i < 5; i++) {
			frames(1);
			assertTrue(s.radio);
			assertTrue(pixels(GREEN) > 0);
		}
		frames(1);
		assertFalse(s.radio);
		assertEquals(0, pixels(GREEN));
	}

	@Test
	public void keyXShowsAndHidesTheOverlay() throws Exception {
		depth(255, 0);
		start();
		frames(1);
		assertEquals(0, pixels(RED));
		key('x');
		frames(1);
		Point centroid = s.blobs[0].centroid;
		// A sixth of the outline, about 63 for radius 60, reaches just past the disc's right edge,
		// where the overlay draws red.
		int rayon = Math.round(s.blobs[0].length / 6);
		assertTrue(RED.test(s.g.get(centroid.x + rayon, centroid.y)));
		assertTrue(pixels(RED) > 0);
		key('x');
		frames(1);
		assertEquals(0, pixels(RED));
	}

	@Test
	public void keysMoveTheThresholdAndTheOffsetFromTheNextFrame() throws Exception {
		depth(255, 86); // a disc at raw depth 690, the threshold itself
		start();
		frames(1);
		// The disc's depth equals the threshold, and no blob is found.
		assertEquals(0, s.blobs.length);
		key('a');
		frames(1);
		assertEquals(1, s.blobs.length);
		int y = s.blobs[0].centroid.y;
		key('p');
		frames(1);
		// 'p' raises the centroid by one pixel from the next frame. 'm' and 'q' below undo 'p' and
		// 'a', restoring 690 and 100.
		assertEquals(y - 1, s.blobs[0].centroid.y);
		key('m');
		key('q');
		frames(1);
		assertEquals(0, s.blobs.length);
		assertEquals(690, s.seuil);
		assertEquals(100, s.Yvect);
	}

	@Test
	public void heldSlidersSetTheWeightsAndAddNoMonster() {
		start();
		key('x');
		s.mousePressed = true;
		s.mouseX = 6; // the left end of each slider
		for (int i = 0; i < 5; i++) {
			// Rows 20, 32, 44, 56 and 68, one per slider, each held for 12 frames.
			s.mouseY = 20 + 12 * i;
			frames(12);
		}
		s.mousePressed = false;
		frames(1);
		for (float weight : new float[] {s.swt, s.awt, s.cwt, s.maxspeed, s.maxforce}) {
			assertEquals(0, weight, 0.01f);
		}
		// Presses on the sliders spawn no monsters.
		assertEquals(40, s.flock.boids.size());
	}

	@Test
	public void theHeldMouseAddsWormsAndFliesWhereItIs() {
		start();
		// A fixed seed makes the spawned types repeatable.
		s.randomSeed(0);
		s.mousePressed = true;
		s.mouseX = 300;
		s.mouseY = 200;
		int[] types = new int[2];
		for (int i = 0; i < 20; i++) {
			int n = s.flock.boids.size();
			frames(1);
			// Only the monsters added by this frame; each one appears at the mouse.
			for (BestaireRadioInterActifLinux.Boid b : s.flock.boids.subList(n, s.flock.boids.size())) {
				assertEquals(new PVector(300, 200), b.loc);
				types[b.typeMonstre]++;
			}
		}
		assertTrue(types[0] > 0 && types[1] > 0);
	}

	@Test
	public void closingDownQuitsTheKinectAndStopsOpenCV() {
		start();
		final boolean[] closed = new boolean[2];
		// Subclasses record the shutdown calls, so dispose() must reach quit() and stop().
		s.kinect = new Kinect(s) {
			public void quit() { closed[0] = true; }
		};
		s.opencv = new OpenCV(s) {
			public void stop() { closed[1] = true; }
		};
		s.dispose();
		assertTrue(closed[0] && closed[1]);
	}

	@Test
	public void fliesOnlyKeepApartWhileWormsAlsoAlignAndCohere() {
		start();
		for (String type : new String[] {"Lombric", "Mouche"}) {
			BestaireRadioInterActifLinux.Boid b = s.new Boid(500, 400, type);
			// 30 px: beyond the separation distance, within the alignment and cohesion ones
			b.flock(new ArrayList<>(Arrays.asList(b, s.new Boid(530, 400, type))), new Blob[0]);
			assertEquals(type.equals("Lombric"), b.acc.mag() > 0);
		}
		BestaireRadioInterActifLinux.Boid b = s.new Boid(500, 400, "Mouche");
		// With zero velocity, acc.x's sign shows the push from the neighbour 10 px to the right.
		b.vel.set(0, 0);
		b.flock(new ArrayList<>(Arrays.asList(b, s.new Boid(510, 400, "Mouche"))), new Blob[0]);
		assertTrue(b.acc.x < 0);
	}

	@Test
	public void theFlightForceIsNothingFarFromABlobAndPointsAwayNearIt() {
		start();
		BestaireRadioInterActifLinux.Boid b = s.new Boid(500, 400, "Lombric");
		b.vel.set(0, 0);
		ArrayList<BestaireRadioInterActifLinux.Boid> alone = new ArrayList<>(Arrays.asList(b));
		// With a 150 outline, the flight radius is 50: 60 px away gives no force, and 40 px away
		// gives a push along negative x only.
		b.flock(alone, new Blob[] {new Blob(new Point(560, 400), 150)}); // 60 px away, beyond 150/3
		assertEquals(0, b.acc.mag(), 0);
		b.flock(alone, new Blob[] {new Blob(new Point(540, 400), 150)});
		assertTrue(b.acc.x < 0 && b.acc.y == 0);
	}

	@Test
	public void theBorderPushesOnlyInsideTheMarginsAndHarderNearTheEdge() {
		start();
		// (85, 45) lies outside both margins, so the border pushes nothing.
		BestaireRadioInterActifLinux.Boid b = s.new Boid(85, 45, "Lombric");
		assertEquals(0, b.bordure().mag(), 0);
		b.loc.set(70, 384);
		float push = b.bordure().x;
		b.loc.set(5, 384);
		// x = 5 gets a stronger inward push than x = 70.
		assertTrue(b.bordure().x > push && push > 0);
		b.loc.set(1000, 750);
		PVector corner = b.bordure();
		// Near the far corner, the push points back along both axes.
		assertTrue(corner.x < 0 && corner.y < 0);
		b.loc.set(512, 30);
		assertTrue(b.bordure().y > 0);
	}
}
