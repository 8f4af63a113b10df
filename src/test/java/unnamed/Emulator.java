package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.PMMidlet;

/**
 * Runs the real PMMidlet in MicroEmulator's headless mode (one per test JVM) and drives it through
 * GameScreen.keyPressed/keyReleased; state is read through public members and reflection.
 */
public final class Emulator {
	public static PMMidlet midlet;
	public static GameScreen screen;
	public static MainMenu menu;

	/** Starts the MIDlet and waits for the main menu. */
	public static void start() {
		launch();
		waitFor("the main menu", () -> menuType() == 0 && menuState() == 0, 10000);
	}

	/** Starts the MIDlet in the emulator and returns while its splash shows. */
	public static void launch() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176",
					"208", "game.PMMidlet" });
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof PMMidlet, 10000);
			midlet = (PMMidlet) MIDletBridge.getCurrentMIDlet();
			screen = (GameScreen) get(midlet, "canvas");
			menu = (MainMenu) get(midlet, "controller");
		}
	}

	public static MIDlet current() {
		return MIDletBridge.getCurrentMIDlet();
	}

	// ---------------------------------------------------------------- reflection

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Reads a field; target is an object, or a Class for a static field. */
	public static Object get(Object target, String name) {
		try {
			return target instanceof Class ? field((Class<?>) target, name).get(null)
					: field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			if (target instanceof Class) {
				field((Class<?>) target, name).set(null, value);
			} else {
				field(target.getClass(), name).set(target, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a private method of the running game on the test thread. */
	public static Object call(Object target, String name, Object... args) {
		try {
			for (Method m : target.getClass().getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(name);
	}

	// ---------------------------------------------------------------- keys and waiting

	/** Holds a key about 100 ms, as a player would; '0'..'9', '*' and '#'. */
	public static void key(char c) {
		try {
			screen.keyPressed(c);
		} catch (NullPointerException e) {
			// The game thread closed the popup between keyPressed's null check and its call; the
			// action was already set, as on the phone, where the host's event thread absorbs this.
		}
		sleep(100);
		screen.keyReleased(c);
		sleep(60);
	}

	public static void keys(String s) {
		for (char c : s.toCharArray()) {
			key(c);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	// ---------------------------------------------------------------- menus

	public static int menuState() {
		return (Integer) get(menu, "state");
	}

	public static int menuType() {
		return (Integer) get(menu, "menuType");
	}

	public static String[] menuItems() {
		return (String[]) get(menu, "items");
	}

	public static String selectedItem() {
		return menuItems()[(Integer) get(menu, "selectedIndex")];
	}

	/** Moves to the item with key 6 and selects it with 5. */
	public static void choose(String item) {
		assertTrue(item + " in " + Arrays.toString(menuItems()), Arrays.asList(menuItems()).contains(item));
		while (!selectedItem().equals(item)) {
			key('6');
		}
		key('5');
	}

	public static ScoreStore settings() {
		return (ScoreStore) get(menu, "settings");
	}

	// ---------------------------------------------------------------- the game

	public static GameThread game() {
		return (GameThread) get(menu, "game");
	}

	public static Sprite[][] units() {
		return (Sprite[][]) get(GameThread.class, "units");
	}

	public static int gameState() {
		return GameThread.state;
	}

	public static int gameInt(String name) {
		return (Integer) get(game(), name);
	}

	public static int[] gold() {
		return (int[]) get(game(), "gold");
	}

	public static int[] selection() {
		return new int[] { (Integer) get(GameThread.class, "selRow"), (Integer) get(GameThread.class, "selCol") };
	}

	/** The text of the message box on screen, or null. */
	public static String message() {
		Popup overlay = screen.getOverlay();
		if (overlay == null || (Integer) get(overlay, "mode") != 0) {
			return null;
		}
		return String.join(" ", (String[]) get(overlay, "lines"));
	}

	public static String waitMessage() {
		waitFor("a message", () -> message() != null, 15000);
		// The box clears the action only after it is drawn, so a key pressed at once would be lost.
		sleep(100);
		return message();
	}

	/** Waits for a message, checks that it holds the given text, and closes it with 5. */
	public static void closeMessage(String part) {
		String m = waitMessage();
		assertTrue(m, m.contains(part));
		key('5');
		waitFor("the message to close", () -> message() == null || !message().equals(m), 5000);
	}

	/** Waits until the game takes map keys (state 2, no overlay). */
	public static void waitMap() {
		waitFor("the map", () -> gameState() == 2 && screen.getOverlay() == null && screen.getScene() == null,
				15000);
		sleep(100);
	}

	/** Picks mission n (1-8 from УРОВНИ, 9-10 from ИГРАТЬ НА ДВОИХ) from the main menu. */
	public static void startLevel(int n) {
		if (settings().score < n && n <= 8) {
			settings().score = n;
		}
		choose("НАЧАТЬ");
		choose(n <= 8 ? "УРОВНИ" : "ИГРАТЬ НА ДВОИХ");
		choose(ResourceManager.missionTitles[n - 1]);
		waitFor("level " + n, () -> game() != null && game().level == n && units() != null
				&& (message() != null || gameState() == 2), 15000);
	}

	/** Starts mission n and closes its briefing. */
	public static void playLevel(int n) {
		startLevel(n);
		closeMessage(ResourceManager.getInstance().getText(0).substring(0, 10));
		waitMap();
	}

	/** Moves the map cursor to a cell with 2/4/6/8. */
	public static void cursorTo(int row, int col) {
		while (selection()[0] != row || selection()[1] != col) {
			int[] s = selection();
			key(s[0] < row ? '8' : s[0] > row ? '2' : s[1] < col ? '6' : '4');
		}
	}

	/** Opens the action menu on an empty cell and picks an item (0 Конец хода ... 3 Назад). */
	public static void actionMenu(int row, int col, int item) {
		cursorTo(row, col);
		key('5');
		waitFor("the action menu", () -> screen.getOverlay() != null && (Integer) get(screen.getOverlay(), "mode") == 4, 5000);
		for (int i = 0; i < item; i++) {
			key('8');
		}
		key('5');
	}

	/** Walks the unit at (row, col) to (toRow, toCol), targets (tRow, tCol) and fights. */
	public static void attack(int row, int col, int toRow, int toCol, int tRow, int tCol) {
		if (row != toRow || col != toCol) {
			walk(row, col, toRow, toCol);
		} else {
			cursorTo(row, col);
			key('5');
		}
		waitFor("targeting", () -> gameState() == 6, 5000);
		cursorTo(tRow, tCol);
		assertTrue("the target cursor", (Integer) get(GameThread.class, "cursorImage") == 49);
		key('5');
		closeCombat();
	}

	/** Selects the unit at (row, col) and sends it to (toRow, toCol). */
	public static void walk(int row, int col, int toRow, int toCol) {
		cursorTo(row, col);
		key('5');
		waitFor("the reachable cells", () -> gameState() == 1, 3000);
		cursorTo(toRow, toCol);
		key('5');
	}

	/** Checks that the main menu, back from a game, takes keys and the game does not. */
	public static void assertMenuAnswers() {
		waitFor("the main menu", () -> screen.getScene() == menu && menuType() == 0, 5000);
		key('5');
		sleep(300);
		assertTrue("the game no longer takes keys", screen.getOverlay() == null);
		assertTrue("the menu answers", menuType() == 4);
	}

	/** Waits for a combat scene to end and closes it with a key. */
	public static void closeCombat() {
		waitFor("a combat scene", () -> (Boolean) get(GameThread.class, "animating"), 10000);
		sleep(6300);
		while ((Boolean) get(GameThread.class, "animating")) {
			key('5');
			sleep(200);
		}
	}

	/** Places a new unit on a cell, as a level's spawn command would. */
	public static Sprite place(int type, int row, int col, int player, int id) {
		Sprite s = new Sprite(type, id, player);
		units()[row][col] = s;
		return s;
	}

	/** Moves a unit to another cell between turns. */
	public static Sprite relocate(int row, int col, int toRow, int toCol) {
		Sprite s = units()[row][col];
		units()[row][col] = null;
		units()[toRow][toCol] = s;
		return s;
	}

	/** Makes every roll its minimum and every tie go to the first cell. */
	public static void fixRolls() {
		set(GameThread.class, "random", new java.util.Random() {
			public int nextInt() {
				return 0;
			}
		});
	}
}
