/*
 * Tests the dog whistle MIDlet by running it inside headless MicroEmulator and driving it with key
 * and pointer events through DisplayAccess. The results are read back from the emulator's display
 * image. Each screen and icon is a single flat colour, so one pixel tells which screen is up or
 * whether the whistle plays, and counting white pixels per menu band finds the highlighted row.
 * Checks go through eventually, which polls for up to five seconds. VservAgentIT reuses these
 * static helpers through a static import.
 */
package hello;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;

/** Each job of the dog whistle, from MicroEmulator's start of the built MIDlet jar. */
public class WhistleCanvasIT {

	// one flat colour per placeholder image in src/main/resources
	static final int FRONT = 0x203080, MENU = 0x206030, PLAY_BG = 0x602020, PLAY = 0x20c020, STOP = 0xc02020;
	// the canvas keeps the 176x176 height it had before full screen: menu rows start at 176/8,
	// one button (20) and a gap (2) apart; the play icon (32x32) sits at (72, 88)
	static final int ROW_TOP = 22, ROW_STEP = 22, ICON_X = 88, ICON_Y = 104;

	/** The emulator's start of the built MIDlet jar, with a new record store in memory. */
	static void launch() {
		Headless.main(new String[] { System.getProperty("midlet.jar") });
	}

	/**
	 * Runs before every test; tests also call it directly to launch again and come back to the
	 * front screen.
	 */
	@Before
	public void start() {
		launch();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Checks at least once, then every 50 ms until 5000 ms pass; it returns true on the first
	 * success and false at the deadline.
	 */
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (condition.getAsBoolean())
				return true;
		return false;
	}

	/** What the emulator's screen shows, as the MIDlet's own repaints left it. */
	static int[] screen() {
		// Before any image exists the buffer stays all zero (black), so shows() is false for every
		// named colour.
		Image shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[176 * 220];
		if (shown != null)
			shown.getRGB(rgb, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		return rgb;
	}

	static int pixel(int x, int y) {
		// Rows are 176 ints apart and the mask drops alpha, so pixel(88, 104) reads index
		// 104*176+88 = 18392 as a 24-bit colour.
		return screen()[y * 176 + x] & 0xffffff;
	}

	static boolean shows(int colour) {
		// The point one pixel in from the corner shows each full-screen image's flat colour.
		return pixel(1, 1) == colour;
	}

	/** The menu row whose text is drawn white. */
	static int highlighted() {
		int[] rgb = screen();
		int best = -1, most = 0;
		// Seven bands 22 pixels tall start at y=22, so row 6 covers y=154 to 175; a tie keeps the
		// earlier row, and a screen without white gives -1.
		for (int row = 0; row < 7; row++) {
			int white = 0;
			for (int y = ROW_TOP + ROW_STEP * row; y < ROW_TOP + ROW_STEP * (row + 1); y++)
				for (int x = 0; x < 176; x++)
					if ((rgb[y * 176 + x] & 0xffffff) == 0xffffff)
						white++;
			if (white > most) {
				most = white;
				best = row;
			}
		}
		return best;
	}

	static void key(int code) {
		display().keyPressed(code);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
	}

	static void tapRow(int row) {
		// The offset of 10 aims at the middle of the 20-pixel button, so row 4 is tapped at
		// y=22+88+10=120.
		tap(88, ROW_TOP + ROW_STEP * row + 10);
	}

	static Player player(int whistle) throws Exception {
		Object canvas = display().getCurrent();
		// The current displayable must be the canvas, or this throws NoSuchFieldException; the
		// array index is the chosen menu row.
		Field players = canvas.getClass().getDeclaredField("playerArray");
		players.setAccessible(true);
		return ((Player[]) players.get(canvas))[whistle];
	}

	/**
	 * A playing player's media time grows over 200 ms, while a paused one keeps the same time.
	 */
	static boolean advances(Player player) throws InterruptedException {
		long before = player.getMediaTime();
		Thread.sleep(200);
		return player.getMediaTime() > before;
	}

	static void toMenu() throws InterruptedException {
		// The front screen leaves for the menu on any key, so one key press is enough.
		key(49);
		assertTrue(eventually(() -> shows(MENU)));
	}

	@Test
	public void launchShowsTheFrontScreen() throws InterruptedException {
		assertTrue(eventually(() -> display().getCurrent() != null));
		assertEquals("hello.WhistleCanvas", display().getCurrent().getClass().getName());
		assertTrue(eventually(() -> shows(FRONT)));
	}

	@Test
	public void anyKeyOrTapLeavesTheFrontScreenForTheMenu() throws InterruptedException {
		toMenu();
		// The menu opens on row 0.
		assertEquals(0, highlighted());
		start();
		assertTrue(eventually(() -> shows(FRONT)));
		tap(10, 10);
		assertTrue(eventually(() -> shows(MENU)));
	}

	@Test
	public void menuMovesOverTheWhistlesAndExitAndWrapsRound() throws InterruptedException {
		toMenu();
		// { key, row highlighted after it }: 8 goes down, 2 goes up
		int[][] moves = { { 56, 1 }, { 56, 2 }, { 56, 3 }, { 56, 6 }, { 56, 0 }, { 50, 6 }, { 50, 3 }, { 50, 2 } };
		for (final int[] move : moves) {
			key(move[0]);
			assertTrue(move[0] + " to " + move[1], eventually(() -> highlighted() == move[1]));
		}
	}

	@Test
	public void choosingAWhistleOpensThePlayScreen() throws InterruptedException {
		toMenu();
		key(56);
		key(56);
		key(53);
		// A whistle opens stopped, which shows the STOP icon.
		assertTrue(eventually(() -> shows(PLAY_BG) && pixel(ICON_X, ICON_Y) == STOP));
		start();
		toMenu();
		tapRow(4);
		tapRow(5);
		// A fixed wait is used because the check is that nothing happens, which eventually cannot
		// prove.
		Thread.sleep(300);
		assertTrue("rows 4 and 5 are empty", shows(MENU));
		tapRow(1);
		assertTrue(eventually(() -> shows(PLAY_BG)));
	}

	@Test
	public void playAndPauseLoopTheChosenWhistle() throws Exception {
		toMenu();
		tapRow(1);
		assertTrue(eventually(() -> shows(PLAY_BG)));
		tap(ICON_X, ICON_Y);
		assertTrue(eventually(() -> pixel(ICON_X, ICON_Y) == PLAY));
		// Index 1 matches row 1, the row that was tapped.
		assertTrue(advances(player(1)));
		tap(ICON_X, ICON_Y);
		assertTrue(eventually(() -> pixel(ICON_X, ICON_Y) == STOP));
		assertFalse(advances(player(1)));

		start();
		toMenu();
		key(53);
		assertTrue(eventually(() -> shows(PLAY_BG)));
		key(53);
		assertTrue(eventually(() -> pixel(ICON_X, ICON_Y) == PLAY));
		assertTrue(advances(player(0)));
		key(53);
		assertTrue(eventually(() -> pixel(ICON_X, ICON_Y) == STOP));
		assertFalse(advances(player(0)));
	}

	@Test
	public void backReturnsToTheMenuAndStopsPlaying() throws InterruptedException {
		int[] backs = { 52, -6 };
		for (int back : backs) {
			toMenu();
			key(56);
			key(53);
			key(53);
			assertTrue(eventually(() -> pixel(ICON_X, ICON_Y) == PLAY));
			key(back);
			// Back lands on row 0 rather than on the whistle's row 1, and opening that whistle
			// again shows it stopped.
			assertTrue(eventually(() -> shows(MENU) && highlighted() == 0));
			key(53);
			assertTrue(eventually(() -> shows(PLAY_BG) && pixel(ICON_X, ICON_Y) == STOP));
			start();
		}
		toMenu();
		tapRow(0);
		assertTrue(eventually(() -> shows(PLAY_BG)));
		// A tap near the bottom-left, below the canvas's 176-pixel height, also goes back to the
		// menu.
		tap(10, 210);
		assertTrue(eventually(() -> shows(MENU)));
	}

	@Test
	public void exitEndsTheMidletAndReturnsToTheLauncher() throws InterruptedException {
		toMenu();
		key(50);
		// Up from row 0 wraps round to Exit at row 6.
		assertTrue(eventually(() -> highlighted() == 6));
		key(53);
		assertTrue(eventually(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
		start();
		toMenu();
		tapRow(6);
		assertTrue(eventually(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
	}
}
