package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J10: a guard closes on a hostile inside its area; a Дот fires without moving; a follower closes in. */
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
		Sprite bait = place(16, 2, 9, 0, 80);
		Sprite pillbox = place(30, 7, 3, 1, 81);
		pillbox.moveTo(7, 3);
		Sprite special = units()[6][1];
		follower.follow(3);
		actionMenu(7, 9, 0);
		closeCombat();
		// The Дот's scene follows the guard's; the keys that closed one may have closed both.
		waitFor("the Дот's shot", () -> pillbox.strength < 70 || (Boolean) get(GameThread.class, "animating"), 10000);
		if (pillbox.strength == 70) {
			closeCombat();
		}
		waitMap();

		assertSame("it closed on the hostile inside its circle, at the map's edge", guard, units()[2][8]);
		assertEquals("and fought it", 26, bait.strength);
		assertEquals(26, guard.strength);
		assertSame(bait, units()[2][9]);
		assertEquals("the Дот fired from its cell", 27, special.strength);
		assertEquals(52, pillbox.strength);

		int[] near = find(follower);
		assertTrue("3 move points closer to its target at (6, 1)", Math.abs(near[0] - 6) + Math.abs(near[1] - 1) <= 7);
	}
}
