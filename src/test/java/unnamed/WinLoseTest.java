/*
 * Covers mission flow: destroying level 1's two sentries wins, saves score 2 and starts mission 2;
 * losing every player 0 unit there restarts it; with score 8, winning the last mission returns to
 * the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J12: a win unlocks and starts the next mission; losing restarts; after mission 8, the menu. */
public class WinLoseTest {
	@Test
	public void winUnlocksNextLossRestartsLastWinEndsInMenu() throws Exception {
		start();
		playLevel(1);
		fixRolls();
		// Strength 1 on both targets lets each single attack destroy it.
		units()[2][7].strength = 1;
		units()[3][8].strength = 1;
		relocate(5, 1, 2, 5);
		attack(2, 5, 2, 6, 2, 7);
		waitMap();
		relocate(6, 2, 4, 6);
		attack(4, 6, 4, 8, 3, 8);
		closeMessage("Часовые уничтожены");
		waitFor("mission 2", () -> game().level == 2 && message() != null, 10000);
		assertEquals("mission 2 unlocked and saved", 2, new ScoreStore().score);
		closeMessage("Миссия: дойдите");
		waitMap();

		Sprite last = relocate(8, 3, 0, 0);
		for (Sprite[] row : units()) {
			for (int c = 0; c < row.length; c++) {
				if (row[c] != null && row[c].owner == 0 && row[c] != last) {
					row[c] = null;
				}
			}
		}
		actionMenu(5, 5, 0);
		waitMap();
		assertArrayEquals("its one unit left, at (0,0), keeps player 0 in play", new int[] { 0, 0 }, selection());
		// With this last unit gone the next end of turn is a loss for blue, which restarts mission
		// 2; type 33 at (7,2) shows the restart.
		units()[0][0] = null;
		actionMenu(5, 5, 0);
		closeMessage("синий игрок проиграл");
		closeMessage("Миссия: дойдите");
		assertEquals("mission 2 again", 33, units()[7][2].type);
		waitMap();

		key('*');
		waitFor("the pause menu", () -> menuType() == 1, 5000);
		settings().score = 8;
		choose("НАЧАТЬ СНАЧАЛА");
		choose("УРОВНИ");
		choose("Три силы");
		closeMessage("Миссия: на Марсе три силы");
		waitMap();
		// Strength 1 here and variable register 2 set to 2 below let one attack end the mission.
		units()[8][14].strength = 1;
		((int[]) get(game(), "varRegs"))[2] = 2;
		relocate(11, 7, 8, 12);
		attack(8, 12, 8, 13, 8, 14);
		closeMessage("Все базы уничтожены");
		closeMessage("Миссия на Марсе закончена");
		assertMenuAnswers();
	}
}
