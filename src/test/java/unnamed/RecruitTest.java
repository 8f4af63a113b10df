/*
 * Plays level 2 and opens the card picker on the base at (7, 2). After a first message it lists
 * three cards; 0 cancels, and buying the second card spends oil. Too little oil shows a message,
 * and so does a base with every neighbouring cell taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J8: the card picker on a production building; cancel, buy, no room, no oil. */
public class RecruitTest {
	/**
	 * Presses 5 on the selected building and waits for the popup in mode 5, the picker, which it
	 * returns.
	 */
	static Popup openPicker() {
		key('5');
		waitFor("the card picker", () -> screen.getOverlay() != null && (Integer) get(screen.getOverlay(), "mode") == 5, 5000);
		return screen.getOverlay();
	}

	@Test
	public void pickCancelBuyNoRoomNoOil() {
		start();
		playLevel(2);
		cursorTo(7, 2);
		key('5');
		closeMessage("Это база");
		waitFor("the card picker", () -> screen.getOverlay() != null, 5000);
		Sprite[] cards = (Sprite[]) get(screen.getOverlay(), "cards");
		assertEquals("level 2 with 40 oil: Пехота, Спецназ, Марсоход", 3, cards.length);
		assertEquals(16, cards[0].type);
		assertEquals(18, cards[2].type);

		key('0');
		waitMap();
		assertEquals(-1, screen.action);
		key('8');
		assertEquals("keys go to the map again", 8, selection()[0]);

		cursorTo(7, 2);
		openPicker();
		key('8');
		key('5');
		waitMap();
		assertEquals("Спецназ on the first free neighbour, to the right", 17, units()[7][3].type);
		assertEquals(0, units()[7][3].owner);
		assertEquals("oil spent", 20, gold()[0]);

		gold()[0] = 5;
		cursorTo(7, 2);
		key('5');
		closeMessage("недостаточно ресурса");
		waitMap();

		gold()[0] = 40;
		// The bought Спецназ already holds (7, 3), so filling the other three neighbours of the
		// base leaves no free cell.
		place(16, 6, 2, 0, 70);
		place(16, 7, 1, 0, 71);
		place(16, 8, 2, 0, 72);
		key('5');
		closeMessage("Нет свободного места");
		waitMap();
		assertNull(screen.getOverlay());
	}
}
