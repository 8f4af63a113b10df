package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J10: a guard keeps to its area and attacks a hostile in range; a follower closes in. */
public class AiTest {
	static int[] find(Sprite s) {
		int index = (Integer) call(game(), "indexOfUnit", s);
		return new int[] { index / units()[0].length, index % units()[0].length };
	}

	@Test
	public void guardAttacksInItsAreaAndFollowerClosesIn() {
		start();
		playLevel(1);
		fixRolls();
		Sprite guard = units()[2][7];
		Sprite follower = units()[3][8];
		Sprite bait = place(16, 0, 6, 0, 80);
		follower.follow(3);
		actionMenu(7, 9, 0);
		closeCombat();
		waitMap();

		int[] at = find(guard);
		int dr = at[0] - 2, dc = at[1] - 7;
		assertTrue("kept within 2 cells of its guard point", dr * dr + dc * dc <= 4);
		assertEquals("it fought the hostile in range", 26, bait.speed);
		assertEquals(26, guard.speed);
		assertSame(bait, units()[0][6]);

		int[] near = find(follower);
		assertTrue("3 move points closer to its target at (6, 1)", Math.abs(near[0] - 6) + Math.abs(near[1] - 1) <= 7);
	}
}
