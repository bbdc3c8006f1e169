/*
 * Drives a MIDlet game headlessly in MicroEmulator on a 96x65 screen, sending key codes through
 * DisplayAccess and checking results in three ways: private fields of the current screen read by
 * reflection, pixels it paints, and the "optionss2" record store. Each test gets a fresh emulator
 * from start(), and restart() initialises the MIDlet again so that values written with store() are
 * read back at startup. key() follows every press with sync(), so assertions see state after the
 * event thread has handled it. Lights driven by the game's timer are waited for by polling with
 * await().
 */
package speedy;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.midp.media.audio.PCTone;

import sun.misc.Unsafe;

// Drives speedy.speedy_2 as MicroEmulator runs it (the README's start) with no window, record store in memory.
public class SpeedyTest {
	/**
	 * SOFT1 and SOFT2 equal FullCanvas.KEY_SOFT1 and KEY_SOFT2; the menu tests show UP and DOWN
	 * moving the highlight.
	 */
	static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2;
	DisplayAccess display;

	@Before
	public void start() throws Exception {
		// The system class loader makes the MIDlet's classes the same ones this test names, which
		// the instanceof MemoryGameCanvas check in stop() relies on; 96 by 65 is the size that
		// shot() and corner() assume.
		Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--resizableDevice", "96", "65", "speedy.speedy_2"});
		started();
	}

	@After
	public void stop() throws Exception {
		if (screen() instanceof MemoryGameCanvas && !gameOver()) key(SOFT1); // stops the game's timer
	}

	// starts the MIDlet again as the emulator does, on the same record store
	void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
	}

	void started() throws Exception {
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		sync();
	}

	// waits until the emulator's event thread has handled the events queued, and those they queued
	void sync() throws InterruptedException {
		// One callSerially only runs after the events queued so far, so a second round catches
		// repaints or key work those events queued in turn; the five-second limit fails the test
		// instead of hanging if the event thread stalls.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.getDisplay().callSerially(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	void key(int... codes) throws InterruptedException {
		for (int code : codes) {
			display.keyPressed(code);
			sync();
		}
	}

	void newGame() throws InterruptedException {
		key(SOFT1, SOFT1); // the first key shows the menu, the next picks NEW GAME
	}

	Object screen() {
		return display.getCurrent();
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones; a wrong name
	 * becomes an AssertionError so the test fails at that point.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int number(String name) {
		return ((Number) get(screen(), name)).intValue();
	}

	String label(int screenIndex, int item) {
		// labels is indexed by screen number, then by item on that screen.
		return ((String[][]) get(screen(), "labels"))[screenIndex][item];
	}

	static String record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("optionss2", false);
		// Stored values are short ASCII numbers and flags, so value.length() in store() equals the
		// byte count written.
		String value = new String(store.getRecord(id));
		store.closeRecordStore();
		return value;
	}

	static void store(int id, String value) throws Exception {
		RecordStore store = RecordStore.openRecordStore("optionss2", false);
		store.setRecord(id, value.getBytes(), 0, value.length());
		store.closeRecordStore();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about five seconds, then checks once more so a late
		// success still passes.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue("timed out", condition.getAsBoolean());
	}

	// what the screen shows, 96x65 pixels
	int[] shot() {
		Image image = Image.createImage(96, 65);
		display.paint(image.getGraphics());
		int[] rgb = new int[96 * 65];
		image.getRGB(rgb, 0, 96, 0, 0, 96, 65);
		return rgb;
	}

	// a corner of light i's picture, and whether it differs from the background left of the grid
	static int corner(int[] shot, int light) {
		// Lights form a 3x3 grid of 20-pixel cells; for light 4 (row 1, column 1) the pixel is at
		// y = 5 + 20 = 25, x = 20 + 6 = 26, index 25 * 96 + 26 = 2426. The mask drops alpha so
		// colours compare alone.
		return shot[(5 + light / 3 * 20) * 96 + 20 * (light % 3) + 6] & 0xffffff;
	}

	static boolean drawn(int[] shot, int light) {
		// The pixel at (1, 1) serves as the background colour.
		return corner(shot, light) != (shot[96 + 1] & 0xffffff);
	}

	boolean drawn(int light) {
		return drawn(shot(), light);
	}

	// the light that is on (a bright picture), or -1
	int lit() {
		int[] shot = shot();
		for (int i = 0; i < 9; i++) {
			int p = corner(shot, i);
			// A drawn light counts as on when its brightest channel is at least 0x80; p has
			// already been masked to 24 bits, so p >> 16 is the red channel alone.
			if (drawn(shot, i) && Math.max(p >> 16, Math.max(p >> 8 & 0xff, p & 0xff)) >= 0x80) return i;
		}
		return -1;
	}

	// waits for a light other than the one given to come on
	int nextLight(int previous) throws InterruptedException {
		await(() -> lit() >= 0 && lit() != previous);
		return lit();
	}

	boolean gameOver() {
		return (Boolean) get(screen(), "gameOver");
	}

	@Test
	public void startCreatesRecordsShowsTitleAndKeepsThemOverRestart() throws Exception {
		// Record 1 holds the mode, 2 the level, 3 the speed, 4 the memory score, 5 to 13 speed
		// scores, 14 the reaction score and 15 the sound flag, as the tests below read them.
		assertEquals("0", record(1));
		assertEquals("1", record(2));
		assertEquals("1", record(3));
		for (int id = 4; id <= 13; id++) assertEquals("0", record(id));
		assertEquals("9999", record(14));
		assertEquals("f", record(15));
		int title = shot()[30 * 96 + 48];
		key(DOWN);
		assertNotEquals("the first key shows the menu over the title", title, shot()[30 * 96 + 48]);
		store(4, "7");
		store(15, "t");
		restart();
		// enkat[0] is loaded from record 4 at startup.
		assertEquals(7, ((int[]) get(MIDletBridge.getCurrentMIDlet(), "enkat"))[0]);
		assertEquals("SOUND ON", label(1, 0));
	}

	@Test
	public void menuHighlightWrapsAndLeftSoftKeySelects() throws Exception {
		// The first DOWN only shows the menu; UP then wraps from item 0 to item 5, so the menu has
		// six items.
		key(DOWN, UP);
		assertEquals(5, number("selected"));
		key(DOWN);
		assertEquals(0, number("selected"));
		key(UP, SOFT1);
		assertEquals("ABOUT", 4, number("screen"));
	}

	@Test
	public void modeItemStepsThroughModes() throws Exception {
		// Modes cycle SPEED, MEMORY, REACTION, matching record 1 values 0, 1 and 2 used by later
		// tests.
		key(DOWN, DOWN, SOFT1);
		assertEquals("MODE: MEMORY", label(0, 1));
		key(SOFT1);
		assertEquals("MODE: REACTION", label(0, 1));
		key(SOFT1);
		assertEquals("MODE: SPEED", label(0, 1));
	}

	@Test
	public void optionsStepWrapAndGoBack() throws Exception {
		key(DOWN, DOWN, DOWN, SOFT1);
		assertEquals(1, number("screen"));
		assertEquals(3, number("itemCount"));
		key(SOFT1);
		assertEquals("SOUND ON", label(1, 0));
		key(SOFT1);
		assertEquals("SOUND OFF", label(1, 0));
		// Speed starts at 1, so two presses give 3 and a third wraps to 1; level likewise goes 2,
		// 3, 1.
		key(DOWN, SOFT1, SOFT1);
		assertEquals("SPEED 3", label(1, 1));
		key(SOFT1);
		assertEquals("SPEED 1", label(1, 1));
		key(DOWN, SOFT1, SOFT1, SOFT1);
		assertEquals("LEVEL 1", label(1, 2));
		key(SOFT2);
		assertEquals(0, number("screen"));
	}

	@Test
	public void optionsOfferOnlySoundOutsideSpeedMode() throws Exception {
		store(1, "2");
		restart();
		key(DOWN, DOWN, DOWN, SOFT1);
		assertEquals(1, number("screen"));
		assertEquals(1, number("itemCount"));
	}

	@Test
	public void highScoresStepThroughEveryStoredScore() throws Exception {
		// Each record id gets 100 + id, so every shown score names the record it came from; level
		// L at speed S sits in record 4 + L + 3 * (S - 1).
		for (int id = 4; id <= 14; id++) store(id, String.valueOf(100 + id));
		restart();
		key(DOWN, UP, UP, UP, SOFT1);
		assertEquals("MODE: MEMORY", label(2, 1));
		assertEquals("SCORE: 104", label(2, 2));
		for (int speed = 1; speed <= 3; speed++) {
			for (int level = 1; level <= 3; level++) {
				key(SOFT1);
				assertEquals("MODE: SPEED", label(2, 1));
				assertEquals("LEVEL: " + level, label(2, 2));
				assertEquals("SPEED: " + speed, label(2, 3));
				assertEquals("SCORE: " + (104 + level + 3 * (speed - 1)), label(2, 4));
			}
		}
		key(SOFT1);
		assertEquals("MODE: REACTION", label(2, 1));
		assertEquals("SCORE: 114", label(2, 2));
		key(SOFT1);
		assertEquals("MODE: MEMORY", label(2, 1));
		// SOFT2 leaves, UP three times from item 0 reaches item 3 again, and two SOFT1 presses
		// enter and step once.
		key(SOFT1, SOFT2, UP, UP, UP, SOFT1, SOFT1); // back, in again, next
		assertEquals("entering again starts from memory", "LEVEL: 1", label(2, 2));
	}

	@Test
	public void instructionsPageOnAndWrapAndAboutGoesBack() throws Exception {
		key(DOWN, UP, UP, SOFT1);
		// Instruction pages are screens 6 to 10, and the page after 10 is 6 again.
		for (int page = 6; page <= 10; page++) {
			assertEquals(page, number("screen"));
			key(SOFT1);
		}
		assertEquals(6, number("screen"));
		key(SOFT2);
		assertEquals(0, number("screen"));
		key(UP, SOFT1);
		assertEquals(4, number("screen"));
		key(SOFT2);
		assertEquals(0, number("screen"));
	}

	@Test
	public void newGameSavesOptionsAndStartsChosenGame() throws Exception {
		key(DOWN, DOWN, DOWN, SOFT1); // OPTIONS
		key(DOWN, SOFT1, SOFT1, DOWN, SOFT1); // SPEED 3, LEVEL 2
		key(SOFT2, SOFT1); // back, NEW GAME
		assertEquals("3", record(3));
		assertEquals("2", record(2));
		assertEquals("MemoryGameCanvas", screen().getClass().getSimpleName());
		assertEquals(0, number("mode"));
		assertEquals(15, number("speedStep"));
		// Level 2 draws a second row of lights but not a third.
		assertTrue("second row", drawn(3));
		assertFalse("no third row", drawn(6));
	}

	@Test
	public void speedModeLightsArePressedInOrder() throws Exception {
		store(3, "2");
		restart();
		newGame();
		assertFalse("level 1: one row", drawn(3));
		int first = nextLight(-1);
		key('1' + first);
		int second = nextLight(first);
		assertTrue(second < 3);
		key('1' + second);
		key('9');
		assertFalse("a key outside the rows is ignored", gameOver());
		// Adding 1 modulo 3 picks a light in the first row that differs from the expected one.
		int wrong = (((byte[]) get(screen(), "sequence"))[number("step")] + 1) % 3;
		key('1' + wrong);
		assertTrue(gameOver());
		assertEquals("level 1, speed 2", "2", record(8));
		// The delay falls by 10 ms per round from 1000; in round 3 it would be 980.
		assertEquals(1000 - 10 * (number("round") - 1), number("delay"));
	}

	@Test
	public void speedModeKeepsAHigherStoredScore() throws Exception {
		store(5, "5");
		restart();
		newGame();
		// The first light is answered wrongly, so the score is 0, below the stored 5, which stays.
		key('1' + (nextLight(-1) + 1) % 3);
		assertTrue(gameOver());
		assertEquals("5", record(5));
	}

	@Test
	public void memoryModeSequenceGrowsEachRound() throws Exception {
		store(1, "1");
		restart();
		newGame();
		List<Integer> previous = new ArrayList<Integer>();
		for (int round = 1; round <= 3; round++) {
			// each light that comes on counts the round on by one
			List<Integer> shown = new ArrayList<Integer>();
			int counted = 1;
			// Each change of the round counter means a new light came on, so the lit light is
			// sampled at that moment.
			while (!(Boolean) get(screen(), "sequenceDone")) {
				if (number("round") != counted) {
					counted = number("round");
					shown.add(lit());
				}
				Thread.sleep(5);
			}
			assertEquals(round, shown.size());
			assertEquals(previous, shown.subList(0, round - 1));
			// Adding 1 modulo 9 always differs from the first light, so round 3 ends the game; two
			// finished rounds leave a memory score of 2.
			if (round == 3) key('1' + (shown.get(0) + 1) % 9);
			else for (int light : shown) key('1' + light);
			assertEquals(round == 3, gameOver());
			previous = shown;
		}
		assertEquals("2", record(4));
	}

	@Test
	public void reactionModeScoresMillisecondsToTheLight() throws Exception {
		store(1, "2");
		restart();
		newGame();
		int light = nextLight(-1);
		long lit = System.currentTimeMillis();
		key('1' + light);
		int score = Integer.parseInt(record(14));
		// 50 ms of slack covers the time between the light being seen and the press being handled.
		assertTrue(score >= 0 && score <= System.currentTimeMillis() - lit + 50);
		assertEquals(score, number("highScore"));
	}

	@Test
	public void reactionModeEarlyOrWrongKeyScores9999() throws Exception {
		store(1, "2");
		store(14, "500");
		restart();
		newGame();
		key('5');
		assertTrue(gameOver());
		// An early press records a press-minus-start time of 9999, and that worse score leaves the
		// stored 500 alone.
		long early = (Long) get(screen(), "pressTime") - (Long) get(screen(), "startTime");
		assertEquals(9999, early);
		key(SOFT1);
		key('1' + (nextLight(-1) + 1) % 9);
		assertTrue(gameOver());
		assertEquals(9999, (Long) get(screen(), "pressTime") - (Long) get(screen(), "startTime"));
		assertEquals("500", record(14));
	}

	@Test
	public void softKeyEndsGameThenNewRestartsAndExitReturnsToMenu() throws Exception {
		store(1, "1");
		restart();
		newGame();
		await(() -> (Boolean) get(screen(), "sequenceDone"));
		key(SOFT2);
		assertTrue(gameOver());
		key(SOFT1);
		assertFalse(gameOver());
		// A wrong key pressed before the new sequence has been shown must not end the game.
		key('1' + (((byte[]) get(screen(), "sequence"))[1] + 1) % 9);
		assertFalse("keys wait until the new sequence is shown", gameOver());
		key(SOFT1);
		assertTrue(gameOver());
		key(SOFT2);
		assertEquals("MenuCanvas", screen().getClass().getSimpleName());
	}

	@Test
	public void quitSavesOptionsAndEndsMidlet() throws Exception {
		key(DOWN, DOWN, SOFT1);
		// No sync() here: the event thread ends with this key, so a queued callSerially would time
		// out.
		display.keyPressed(SOFT2); // the MIDlet's event thread ends with it
		await(() -> !MIDletBridge.getCurrentMIDlet().getClass().getSimpleName().equals("speedy_2"));
		// Quitting writes the mode chosen on the menu, MEMORY, to record 1.
		assertEquals("1", record(1));
	}

	/**
	 * Records each requested note number instead of playing it, so the test can check which tones
	 * the game chose.
	 */
	static class Tones extends PCTone {
		List<Integer> notes = new Vector<Integer>();

		public void play(double note, double duration, double volume) {
			notes.add((int) note);
		}
	}

	@Test
	public void soundPlaysEachLightsToneOnlyWhenOn() throws Exception {
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		Field pcTone = Manager.class.getDeclaredField("pcTone");
		// Manager is initialised first so its static initialiser cannot overwrite the replacement
		// written below; Unsafe writes the static field directly through its base object and
		// offset.
		unsafe.ensureClassInitialized(Manager.class);
		Tones tones = new Tones();
		unsafe.putObject(unsafe.staticFieldBase(pcTone), unsafe.staticFieldOffset(pcTone), tones);
		newGame();
		nextLight(-1);
		// The sound flag starts off, so a lit light must not produce a tone.
		assertEquals("SOUND OFF", new ArrayList<Integer>(), tones.notes);
		key(SOFT2, SOFT2); // end the game, exit to the menu
		key(DOWN, DOWN, DOWN, SOFT1, SOFT1); // SOUND ON
		key(SOFT2, SOFT1); // back, NEW GAME
		int first = nextLight(-1);
		int second = nextLight(first);
		await(() -> tones.notes.size() >= 2); // the tone follows the light
		// notes[i] is the note expected for light i.
		int[] notes = {83, 84, 86, 88, 89, 91, 93, 95, 96}; // 988-2093 Hz
		assertEquals(notes[first], (int) tones.notes.get(0));
		assertEquals(notes[second], (int) tones.notes.get(1));
	}
}
