/*
 * Plays level 1 with fixed rolls and walks through the move states. It covers an infantry unit's
 * reachable-cell mask and its timed walk, a cancelled selection, a unit that stays in place
 * through the stay menu, and a walk past a placed mine that starts a combat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J6: reachable cells, the walk, cancel, staying, and a mine on the way. */
public class MoveTest {
	@Test
	public void moveCancelStayAndMine() {
		start();
		playLevel(1);
		fixRolls();
		Sprite infantry = units()[5][1];

		cursorTo(5, 1);
		key('5');
		waitFor("the reachable cells", () -> gameState() == 1, 3000);
		int[][] reach = (int[][]) get(GameThread.class, "moveMask");
		// moveMask holds the move points spent to reach a cell and 0 where the cell is out of
		// reach. With 3 points, a mountain (2) plus two sand (1 each) makes 4, so (5, 4) stays 0.
		assertEquals("a mountain costs 2", 2, reach[5][2]);
		assertEquals("three sand steps", 3, reach[2][1]);
		assertEquals("beyond the 3 move points", 0, reach[1][1]);
		assertEquals("mountain then two sand", 0, reach[5][4]);
		cursorTo(2, 1);
		long started = System.currentTimeMillis();
		key('5');
		waitFor("the walk", () -> units()[2][1] == infantry && gameState() == 2, 5000);
		// Three cells at 5 frames of 30 ms each take 450 ms, the lower bound measured from the key
		// press.
		assertTrue("three cells slide in 5 frames of 30 ms each", System.currentTimeMillis() - started >= 450);
		assertNull(units()[5][1]);
		assertFalse("marked as having acted", infantry.ready);

		Sprite second = units()[6][2];
		cursorTo(6, 2);
		key('5');
		waitFor("the reachable cells", () -> gameState() == 1, 3000);
		key('0');
		waitMap();
		assertSame("0 cancels", second, units()[6][2]);
		assertTrue(second.ready);

		Sprite special = units()[6][1];
		cursorTo(6, 1);
		key('5');
		waitFor("the reachable cells", () -> gameState() == 1, 3000);
		key('5');
		waitFor("the stay menu", () -> screen.getOverlay() != null, 3000);
		assertEquals("Походить юнитом", ((String[]) get(screen.getOverlay(), "lines"))[0]);
		key('5');
		waitMap();
		assertSame(special, units()[6][1]);
		assertFalse("stayed and acted", special.ready);

		Sprite mine = place(28, 6, 3, 1, 50);
		walk(6, 2, 6, 4);
		closeCombat();
		waitMap();
		assertSame("walked on past the mine", second, units()[6][4]);
		// The asserted values give the mine's hit as 30 down to 20 and the unit's reply as 5 down
		// to 1, so the mine survives on its cell.
		assertEquals("the mine hit 10", 20, second.strength);
		assertEquals("and took 4", 1, mine.strength);
		assertSame(mine, units()[6][3]);
	}
}
