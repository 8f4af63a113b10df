/*
 * Plays level 7 with fixed rolls and ends turns or moves units onto trigger cells. It checks
 * script conditions on turns, oil and a variable, the commands that change oil and that variable,
 * the removal of a decoy, and the relations set after a К-танк dies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J11: turn, oil and variable conditions; oil and variable commands; remove; the next level's setup. */
public class ScriptConditionsTest {
	/**
	 * Reads varRegs from the running game afresh on each call.
	 */
	static int var(int i) {
		return ((int[]) get(game(), "varRegs"))[i];
	}

	@Test
	public void turnsOilVariablesRemoveAndWin() {
		start();
		playLevel(7);
		fixRolls();
		assertEquals("command 9 set it", 4, var(1));
		assertEquals(40, gold()[0]);
		actionMenu(6, 4, 0);
		waitMap();
		actionMenu(6, 4, 0);
		closeMessage("украли 30 нефти");
		assertEquals("command 3 at player 1's turn 2", 10, gold()[0]);
		closeMessage("Нефти мало");
		waitMap();
		assertEquals("command 11", 3, var(1));
		actionMenu(6, 4, 0);
		waitMap();
		assertEquals(2, var(1));
		actionMenu(6, 4, 0);
		closeMessage("время на исходе");
		waitMap();
		assertEquals(1, var(1));

		relocate(10, 3, 5, 6);
		walk(5, 6, 4, 6);
		closeMessage("приманка");
		waitMap();
		assertNull("command 18 removed the decoy", units()[3][6]);
		relocate(10, 1, 9, 8);
		walk(9, 8, 8, 8);
		closeMessage("плюс 50 нефти");
		waitMap();
		assertEquals("command 4", 60, gold()[0]);

		// Moves every type 27 unit to (7, 2) with strength 1; if there are several, each later one
		// overwrites the earlier in that cell.
		for (int r = 0; r < units().length; r++) {
			for (int c = 0; c < units()[0].length; c++) {
				if (units()[r][c] != null && units()[r][c].type == 27) {
					relocate(r, c, 7, 2).strength = 1;
				}
			}
		}
		// Walks the unit at (9, 2) to (8, 2) and attacks the weakened unit now on (7, 2).
		attack(9, 2, 8, 2, 7, 2);
		closeMessage("К-танк уничтожен");
		closeMessage("Миссия: на Марсе три силы");
		int[][] relations = (int[][]) get(game(), "relations");
		assertEquals("command 12: players 1 and 2 at peace", 0, relations[1][2]);
		assertEquals(0, relations[2][1]);
		assertEquals(1, relations[1][3]);
		assertEquals(1, relations[1][0]);
		assertEquals(0, var(2));
	}
}
