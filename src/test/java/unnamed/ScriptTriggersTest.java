/*
 * Plays levels 2 and 3 to check script triggers: command 16 puts overlay 57 on a cell, an area
 * trigger fires only for player 0, and a unit's death fails mission 3, which restarts with its
 * opening units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J11: map marks, area triggers and their player bits, a death trigger that ends the mission. */
public class ScriptTriggersTest {
	@Test
	public void markAreaWinAndDeathGameOver() {
		start();
		playLevel(2);
		fixRolls();
		assertEquals("command 16 marks the spot", 57, ((int[][]) get(GameThread.class, "overlays"))[2][9]);
		Sprite guard = units()[3][8];
		actionMenu(9, 6, 0);
		waitMap();
		assertSame("player 1's guard walked in the area", guard, units()[1][8]);
		// Player 1's guard standing in the area leaves the level at 2 and raises no message.
		assertEquals("a trigger for player 0 only", 2, game().level);
		assertNull(message());

		relocate(6, 3, 5, 10);
		walk(5, 10, 3, 10);
		closeMessage("Точка достигнута");
		waitFor("mission 3", () -> game().level == 3, 10000);
		closeMessage("Миссия: проведите");
		waitMap();

		Sprite rover = relocate(4, 1, 3, 4);
		Sprite mine = units()[3][5];
		// Strength 1 lets the fight at (3,5) end in the death that fails the mission.
		rover.strength = 1;
		walk(3, 4, 3, 6);
		closeCombat();
		closeMessage("Миссия провалена");
		closeMessage("Миссия: проведите");
		assertEquals("the mission restarts", 3, game().level);
		assertEquals(30, units()[4][1].strength);
		assertEquals(18, units()[4][1].type);
		assertEquals(28, units()[3][5].type);
		assertEquals(2, mine.strength);
	}
}
