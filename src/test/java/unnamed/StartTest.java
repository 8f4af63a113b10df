/*
 * Launches the game and checks that the splash, state 3, ignores keys and lasts about 2.5 s, then
 * that keys 6 and 4 step through the four main menu items with wraparound.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J1: the splash, then the main menu whose items 4 and 6 cycle. */
public class StartTest {
	@Test
	public void splashThenMainMenuCycles() {
		long started = System.currentTimeMillis();
		launch();
		assertEquals("splash state", 3, menuState());
		key('5');
		assertEquals("keys are ignored during the splash", 3, menuState());
		waitFor("the main menu", () -> menuState() == 0, 8000);
		// Timing starts before launch, so launch time counts too; 2400 ms leaves slack under the
		// 2.5 s.
		assertTrue("splash kept about 2.5 s", System.currentTimeMillis() - started >= 2400);
		assertArrayEquals(new String[] { "НАЧАТЬ", "ПОМОЩЬ", "НАСТРОЙКИ", "ВЫХОД" }, menuItems());
		assertEquals(0, menuType());
		assertEquals("НАЧАТЬ", selectedItem());
		key('6');
		assertEquals("ПОМОЩЬ", selectedItem());
		key('4');
		key('4');
		assertEquals("4 wraps to the last item", "ВЫХОД", selectedItem());
		key('6');
		assertEquals("6 wraps to the first item", "НАЧАТЬ", selectedItem());
	}
}
