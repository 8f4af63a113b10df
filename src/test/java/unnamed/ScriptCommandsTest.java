/*
 * Plays level 4 with fixed rolls and drives its script by ending turns, fighting, and walking
 * units into trigger cells. It then reads back the script's effects: messages, oil, a tank's guard
 * point, the relations table, owner changes, timed spawns that close in on a target, and spawn
 * placement when the cell is taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J11: oil condition, guard point, hostility, owner change, timed spawns that follow a unit. */
public class ScriptCommandsTest {
	static Sprite byId(int id) {
		return (Sprite) call(game(), "findUnitById", id);
	}

	/**
	 * Manhattan distance from the unit's cell to (6, 5), splitting the flat index by 12 columns.
	 */
	static int distanceToBase(Sprite s) {
		int index = (Integer) call(game(), "indexOfUnit", s);
		return Math.abs(index / 12 - 6) + Math.abs(index % 12 - 5);
	}

	@Test
	public void guardPointOilOwnerAndWaves() {
		start();
		playLevel(4);
		fixRolls();
		// Three turn ends from the empty cell (6, 6); only the third brings the two script
		// messages.
		actionMenu(6, 6, 0);
		waitMap();
		actionMenu(6, 6, 0);
		waitMap();
		actionMenu(6, 6, 0);
		closeMessage("танк выдвинулся");
		closeMessage("Нефти хватает");
		assertEquals("oil >= 60 after three incomes", 60, gold()[0]);
		Sprite tank = byId(7);
		assertEquals("command 13 moved its guard point", 5, tank.targetRow);
		assertEquals(8, tank.targetCol);

		// Moves the unit at (2, 11) to (6, 4) with strength 1, so the attack from (6, 3) destroys
		// it and fires its trigger.
		relocate(2, 11, 6, 4).strength = 1;
		attack(7, 1, 6, 3, 6, 4);
		closeMessage("Дот уничтожен");
		closeMessage("Миссия: найдите наш");
		int[][] relations = (int[][]) get(game(), "relations");
		assertEquals("the outpost is neutral", 0, relations[0][3]);
		assertEquals(0, relations[3][0]);
		assertEquals(0, relations[3][1]);
		assertEquals(1, relations[1][0]);
		relocate(9, 1, 4, 8);
		walk(4, 8, 3, 9);
		closeMessage("Форпост наш");
		waitMap();
		assertEquals("command 17", 0, units()[2][10].owner);
		assertEquals(0, units()[2][11].owner);

		relocate(8, 12, 9, 4).strength = 1;
		attack(9, 2, 9, 3, 9, 4);
		closeMessage("Ангар уничтожен");
		closeMessage("Миссия: защитите базу");
		waitMap();
		actionMenu(10, 10, 0);
		waitMap();
		actionMenu(10, 10, 0);
		closeMessage("Первая волна");
		waitMap();
		Sprite ifrit = byId(6);
		Sprite infantry = byId(7);
		assertEquals("spawned by 2xx", 23, ifrit.type);
		assertEquals(16, infantry.type);
		assertEquals(1, ifrit.owner);
		assertEquals("command 14", 1, ifrit.mode);
		assertEquals(1, ifrit.targetId);
		assertTrue("it closed in on the base from 9 cells", distanceToBase(ifrit) <= 4);

		place(16, 0, 11, 0, 60);
		// (0, 11) was just filled, so the spawned unit must fall back to a neighbouring cell on
		// the map.
		call(game(), "executeCommand", 116 << 24 | 11 << 8 | 1);
		assertEquals("a spawn on a taken cell at the edge goes to the first neighbour on the map", 16, units()[0][10].type);
	}
}
