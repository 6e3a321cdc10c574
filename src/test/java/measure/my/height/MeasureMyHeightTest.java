/*
 * Tests the height-measuring sketch end to end. Each test launches it and waits for frames and an
 * upright accelerometer reading. It then feeds press, drag and release events through postEvent
 * and waits two frames before checking the sketch's fields. System properties choose the picture
 * the camera class loads and the accelerometer reading the sensor class reports, and tests change
 * them mid-run.
 */
package measure.my.height;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

// Runs the real sketch in a window (under Xvfb) with the Ketai stand-ins, and drives it with Processing's own
// mouse events, as the phone's touches arrive.
public class MeasureMyHeightTest {
	MeasureMyHeight sketch;
	int buttonX;
	int buttonY;

	@Before
	public void open() {
		System.setProperty("ketai.camera.image", "stubs/camera.png");
		System.setProperty("ketai.accelerometer", "0,9.81,0");
		launch();
		waitFor(() -> sketch.accelerometerY > 8);
		// The shutter button sits at nine tenths of the width and half the height, so a 1080-wide
		// window gives x 972.
		buttonX = sketch.width * 9 / 10;
		buttonY = sketch.height / 2;
	}

	void launch() {
		sketch = new MeasureMyHeight();
		PApplet.runSketch(new String[] { "measure.my.height.MeasureMyHeight" }, sketch);
		waitFor(() -> sketch.frameCount > 2);
	}

	@After
	public void close() {
		sketch.noLoop();
		sketch.getSurface().setVisible(false);
	}

	void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails the test once ten seconds pass without the condition
		// holding.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sketch.delay(20);
		}
	}

	void post(int action, int x, int y) {
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
	}

	void settle() {
		int frame = sketch.frameCount;
		// Waiting past the next frame means at least one whole draw ran after the posted events
		// were queued.
		waitFor(() -> sketch.frameCount > frame + 1);
	}

	// press at one point, drag and release at another
	void touch(int x1, int y1, int x2, int y2) {
		post(MouseEvent.PRESS, x1, y1);
		post(MouseEvent.DRAG, x2, y2);
		post(MouseEvent.RELEASE, x2, y2);
		settle();
	}

	void tap(int x, int y) {
		touch(x, y, x, y);
	}

	// blanks the preview, then tells whether the camera's frames fill it again
	boolean framesRead() {
		// Zeroed pixels come back non-zero only while the camera's timer keeps calling
		// onCameraPreviewEvent and the sketch reads the frame.
		Arrays.fill(sketch.cam.pixels, 0);
		sketch.delay(300);
		return sketch.cam.pixels[0] != 0;
	}

	float coef() {
		// Integer division happens first: with width 1080 this is 29.7 / 108 = 0.275.
		return 29.7f / (sketch.width / 10);
	}

	@Test
	public void startShowsTheCameraOrTheError() {
		assertTrue(framesRead());
		// Relaunching with no image property makes start return early, so the camera never starts.
		close();
		System.clearProperty("ketai.camera.image");
		launch();
		assertFalse(sketch.cam.isStarted());
		// the window keeps drawing, with the error text, white, in the middle of the screen
		waitFor(() -> {
			PImage middle = sketch.get(sketch.width / 2 - 100, 0, 200, sketch.height);
			return Arrays.stream(middle.pixels).anyMatch(c -> sketch.brightness(c) > 200);
		});
	}

	@Test
	public void guideLinesFollowTheFingerAndTouchesWaitForUpright() {
		post(MouseEvent.PRESS, 300, 100);
		settle();
		assertEquals(300, sketch.h, 0);
		post(MouseEvent.RELEASE, 300, 100);
		// A y reading of 2 is below the upright threshold of 8, so the following tap must change
		// nothing.
		System.setProperty("ketai.accelerometer", "0,2,9.6");
		waitFor(() -> sketch.accelerometerY < 8);
		tap(buttonX, buttonY);
		assertFalse(sketch.shot);
		assertEquals(0, sketch.crop);
	}

	@Test
	public void shutterTakesThePictureAndCalibrates() {
		// A press that drags onto the button from 300 px to its left does not count as a shutter
		// tap.
		touch(buttonX - 300, buttonY, buttonX, buttonY);
		assertFalse(sketch.shot);
		tap(buttonX, buttonY);
		assertTrue(sketch.shot);
		assertTrue(sketch.calibrate);
		assertEquals(coef(), sketch.coef, 1e-6);
		assertFalse(framesRead());
	}

	@Test
	public void measuresBetweenTwoPickedPointsThenAgain() {
		tap(buttonX, buttonY);
		touch(300, 80, 300, 120);
		assertEquals(100, sketch.a4_y1, 0);
		tap(300, 700);
		assertTrue(sketch.display_result);
		// The two picked y values, 100 and 700, span 600 px.
		assertEquals(600 * coef() * 1.13f, sketch.measure, 0.01);
		// This tap clears the result, and the next tap's y of 400 is measured against the first
		// point at 100, giving 300.
		tap(100, 100);
		assertFalse(sketch.display_result);
		tap(100, 400);
		assertTrue(sketch.display_result);
		assertEquals(300 * coef() * 1.13f, sketch.measure, 0.01);
	}

	@Test
	public void tapRestartsTheCameraPreview() {
		int picture = sketch.cam.pixels[0];
		// The camera loads its picture only in start, so the new file shows only after a tap
		// restarts the preview, not after a drag.
		System.setProperty("ketai.camera.image", "src/main/resources/data/button1000.png");
		touch(300, 100, 300, 110);
		assertTrue(framesRead());
		assertEquals(picture, sketch.cam.pixels[0]);
		tap(300, 100);
		assertTrue(framesRead());
		assertEquals(0xff3070ff, sketch.cam.pixels[0]);
	}

	@Test
	public void restartBringsBackThePreview() {
		tap(buttonX, buttonY);
		tap(buttonX, buttonY);
		assertFalse(sketch.shot);
		assertFalse(sketch.calibrate);
		assertTrue(framesRead());
		tap(buttonX, buttonY);
		assertTrue(sketch.shot);
		assertTrue(sketch.calibrate);
	}
}
