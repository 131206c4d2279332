/*
 * JUnit tests that launch the game through main, take the static program instance and play it by
 * calling its KeyListeners directly. They then poll game fields until a condition holds, failing
 * after 20 seconds. Helpers rewrite or count pixels of the ground image, so a test can set its own
 * terrain before pressing S. After each test, default-named threads get a silent exception handler
 * before the window is disposed.
 */
package org.syroro.thomas.marsland2001;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the game as main does and plays it through its KeyListener. Runs with target/classes as
 * the working directory, where the images lie.
 */
public class MarslandTest {
	/**
	 * Opaque grey ARGB that flatGround writes for ground. The count and rim checks compare pixels
	 * against this same value.
	 */
	static final int FLAT = 0xffc0c0c0;
	marsland game;

	@Before public void start() {
		// main sets the static program field, so it must run before that field is read.
		marsland.main(new String[0]);
		game = marsland.program;
	}

	/** A round's loop has no end: it stops at its first draw once the window is gone. */
	@After public void stop() {
		// The round loop runs on a default-named thread ("Thread-N"). Its handler is replaced
		// before dispose so the error from its next draw prints no stack trace.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-")) t.setUncaughtExceptionHandler((th, e) -> {});
		game.dispose();
	}

	/** Replaces the terrain by flat ground from row top down. */
	void flatGround(int top) {
		for (int x = 0; x < marsland.SIZEX; x++)
			for (int y = 0; y < marsland.SIZEY; y++) game.ground.setRGB(x, y, y < top ? 0 : FLAT);
		// The ground image was edited directly, so regenerateBG is called after it.
		game.regenerateBG();
	}

	void key(int id, int code) {
		// The listeners are called on the test thread, not through the event queue, so the game's
		// key state is updated before key returns.
		KeyEvent e = new KeyEvent(game, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : game.getKeyListeners()) {
			// Any id other than KEY_PRESSED is delivered as a release.
			if (id == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
		}
	}

	/** Waits for done; with hover, holds Up while the rocket falls faster than 2 px a tick. */
	void waitUntil(BooleanSupplier done, boolean hover) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// If gy is 2.5, up is true and Up is pressed when not held. If gy is 1.0, Up is
			// released. A key event is sent only when vkup must change.
			boolean up = hover && game.gy > 2f;
			if (up != game.vkup) key(up ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
			Thread.sleep(2);
		}
	}

	/**
	 * Counts exact ARGB matches over the whole ground image.
	 */
	int count(int rgb) {
		int n = 0;
		for (int x = 0; x < marsland.SIZEX; x++)
			for (int y = 0; y < marsland.SIZEY; y++) if (game.ground.getRGB(x, y) == rgb) n++;
		return n;
	}

	@Test public void startShowsTerrainAndScore() {
		assertTrue(game.isVisible());
		assertEquals(marsland.SIZEX, game.canvas.getWidth());
		assertEquals(marsland.SIZEY, game.canvas.getHeight());
		for (int x = 0; x < marsland.SIZEX; x++) {
			// Every column is ground in the bottom row but not in row 399.
			assertTrue(game.checkGround(x, marsland.SIZEY - 1));
			assertFalse(game.checkGround(x, 399));
		}
		assertEquals(0, game.score);
		assertEquals(0, game.landings);
		int sky = game.bg.getRGB(700, 100);
		boolean text = false;
		// Compares the area at x 10..59, y 8..19 against a sky sample taken at (700, 100).
		for (int x = 10; x < 60; x++) for (int y = 8; y < 20; y++) text |= game.bg.getRGB(x, y) != sky;
		assertTrue("score is drawn", text);
	}

	@Test public void sStartsOneRoundAndArrowsThrust() throws Exception {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		waitUntil(() -> game.ry > 30, false);
		// The rocket is already below row 30, so this second S must not put it back at the top.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		Thread.sleep(200);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
		assertTrue("no second rocket at the top", game.ry > 30);
		assertTrue(game.gx > 0);
	}

	@Test public void slowDescentLands() throws Exception {
		flatGround(200);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		waitUntil(() -> game.landings == 1, true);
		assertEquals(1000, game.score);
		// Row 190 lies above the flat surface at 200, so ground there can only come from the
		// landed rocket.
		assertTrue("the rocket became ground", game.checkGround(400, 190));
		// Waits for the next round's rocket to appear near the top.
		waitUntil(() -> game.ry < 50, false);
	}

	@Test public void freeFallCrashesIntoACrater() throws Exception {
		flatGround(300);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		waitUntil(() -> game.score != 0, false);
		assertEquals(-500, game.score);
		waitUntil(() -> game.ry < 50, false);
		// Pixel (399, 305) was flat ground before the crash and must now be empty.
		assertFalse(game.checkGround(399, 305));
		boolean rim = false;
		for (int y = 305; y < 340; y++) rim |= game.ground.getRGB(399, y) == game.darkenColor(FLAT);
		assertTrue("rim darkened", rim);
	}

	@Test public void secondLandingBuildsAHouse() throws Exception {
		flatGround(200);
		game.landings = 1;
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		waitUntil(() -> game.landings == 2, true);
		// Counts the pixels of colour 0xff808080 and expects three rows the width of the house
		// image.
		assertEquals("a slab three rows high under the house", 3 * game.house.getWidth(game), count(0xff808080));
	}

	@Test public void rules() {
		// Pressing an arrow clears the others that are held: Up clears Left, and Right clears Up.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
		assertTrue(game.vkup);
		assertFalse(game.vkleft);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
		assertFalse(game.vkup);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
		assertFalse(game.vkright);

		// Each channel 0x80 becomes 0x20 and the alpha stays 0xff.
		assertEquals(0xff202020, game.darkenColor(0xff808080));
		assertFalse(game.checkGround(-1, 599));

		flatGround(300);
		// The box spans rows 298..301 and crosses the surface at 300. The second box lies wholly
		// in the sky.
		assertTrue(game.checkEvenGround(100, 298, 120, 301));
		assertFalse("above the ground", game.checkEvenGround(100, 290, 120, 295));
		game.ground.setRGB(110, 300, 0);
		game.ground.setRGB(110, 301, 0);
		assertFalse("a gap column", game.checkEvenGround(100, 298, 120, 301));
	}
}
