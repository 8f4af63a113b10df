/*
 * Stores an unlocked score of 3 and reloads it, then checks the menus built from it: the НАЧАТЬ
 * submenu, the two-player list, and the УРОВНИ list holding exactly three missions. It then starts
 * Обучение and checks mission 2's briefing, its spawned units, the selection and the starting oil.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J4: УРОВНИ lists the unlocked missions, ИГРАТЬ НА ДВОИХ missions 9 and 10; a pick starts it. */
public class MissionChoiceTest {
	@Test
	public void listsUnlockedAndTwoPlayerMissionsThenStartsOne() throws Exception {
		start();
		// Saving 3, zeroing the field and loading again proves that the value came back through
		// the record store and not from memory.
		settings().score = 3;
		settings().saveScore();
		settings().score = 0;
		settings().loadScore();

		choose("НАЧАТЬ");
		assertArrayEquals(new String[] { "УРОВНИ", "ИГРАТЬ НА ДВОИХ", "НАЗАД" }, menuItems());
		choose("ИГРАТЬ НА ДВОИХ");
		assertArrayEquals(new String[] { "Стратегия", "Тактика", "НАЗАД" }, menuItems());
		choose("НАЗАД");
		choose("УРОВНИ");
		assertArrayEquals(new String[] { "Введение", "Обучение", "Минное поле", "НАЗАД" }, menuItems());
		choose("Обучение");

		waitFor("mission 2", () -> game() != null && units() != null && message() != null, 15000);
		assertEquals(2, game().level);
		assertEquals("the briefing", ResourceManager.getInstance().getText(0), message());
		Sprite base = units()[7][2];
		assertNotNull("the start list spawned the base", base);
		assertEquals(33, base.type);
		assertEquals(1, base.id);
		assertEquals(26, units()[3][8].type);
		assertEquals(1, units()[3][8].owner);
		int[] sel = selection();
		assertEquals("a unit of player 0 is selected", 0, units()[sel[0]][sel[1]].owner);
		assertEquals(40, gold()[0]);
	}
}
