/*
 * Drives level 4 through the action menu that opens on an empty map cell and checks each item's
 * effect in turn: the mission text, cancelling with 0, Назад, ending the turn and opening the
 * pause menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J9: the action menu on an empty cell: Миссия, Назад, cancel, Конец хода, Меню. */
public class ActionMenuTest {
	@Test
	public void missionBackCancelEndTurnMenu() {
		start();
		playLevel(4);
		// actionMenu presses 8 once per item from the top of the list asserted below, so 1 picks
		// Миссия.
		actionMenu(6, 6, 1);
		closeMessage("Миссия: уничтожьте");
		waitMap();

		cursorTo(6, 6);
		key('5');
		waitFor("the action menu", () -> screen.getOverlay() != null, 3000);
		assertArrayEquals(new String[] { "Конец хода", "Миссия", "Меню", "Назад" },
				(String[]) get(screen.getOverlay(), "lines"));
		key('0');
		waitMap();
		key('8');
		// Key 8 raises the cursor row from 6 to 7 only if the cancelled menu handed the keys back
		// to the map.
		assertEquals("keys go to the map after a cancel", 7, selection()[0]);

		actionMenu(7, 6, 3);
		waitMap();
		assertNull(screen.getOverlay());

		actionMenu(7, 6, 0);
		waitMap();
		assertEquals("back to player 0", 0, gameInt("currentPlayer"));
		assertEquals("next turn", 2, gameInt("turn"));
		assertEquals("the Шахта's income", 40, gold()[0]);

		actionMenu(7, 6, 2);
		waitFor("the pause menu", () -> screen.getScene() == menu && menuType() == 1, 5000);
	}
}
