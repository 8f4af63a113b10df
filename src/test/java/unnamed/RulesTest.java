/*
 * Checks game rules directly, mostly by calling private methods through reflection on a new
 * GameThread once the emulator runs. It covers font width and wrapping, the fallback when the
 * saved record is malformed, area, cell and death script triggers, combat damage, spawn placement
 * and move costs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: text wrapping, the saved record, script keys, combat, costs. */
public class RulesTest {
	@Test
	public void messageTextWrapsByWidth() {
		start();
		assertEquals("glyphs overlap by a pixel", 11, BitmapFont.getStringWidth("AB", 101));
		String text = ResourceManager.getInstance().getText(1003);
		String[] lines = BitmapFont.wrapTextUnlimited(text, 100, 101);
		assertTrue(lines.length > 3);
		for (String line : lines) {
			// the check counts a space as 1 px where its glyph takes 5
			assertTrue(line, line.indexOf(' ') < 0 || BitmapFont.getStringWidth(line, 101) <= 104);
		}
		// Joining with single spaces restores the text only if wrapping breaks at single spaces
		// and drops nothing.
		assertEquals("no word lost", text, String.join(" ", lines));
		// A word wider than the 10 px limit is kept whole on a line of its own.
		assertArrayEquals(new String[] { "ПОБЕДА!" }, BitmapFont.wrapTextUnlimited("ПОБЕДА!", 10, 101));
	}

	@Test
	public void unreadableRecordFallsBackToDefaults() throws Exception {
		start();
		RecordStore store = RecordStore.openRecordStore("PM SCORE", true);
		// Together with the store's existing record this makes two records; a new ScoreStore must
		// then fall back to a score of 1 and leave one record.
		store.addRecord(new byte[] { 0, 0, 0, 7, 0 }, 0, 5);
		ScoreStore two = new ScoreStore();
		assertEquals("two records: defaults", 1, two.score);
		assertEquals(1, RecordStore.openRecordStore("PM SCORE", true).getNumRecords());

		// Overwrites record 1 with 2 bytes, so loadScore must reset score 6 and sound off to the
		// defaults 1 and on.
		RecordStore.openRecordStore("PM SCORE", true).setRecord(1, new byte[] { 0, 0 }, 0, 2);
		two.score = 6;
		two.soundOn = false;
		two.loadScore();
		assertEquals("a short record: defaults", 1, two.score);
		assertTrue(two.soundOn);
	}

	@Test
	public void scriptKeysMatchTheirPlayersCellsAndSquares() {
		start();
		GameThread g = new GameThread(midlet, menu, screen);
		// The array reference is read once, so each later assertion sees what the scripts write
		// into varRegs.
		int[] vars = (int[]) get(g, "varRegs");
		set(g, "script", new int[] { 0xA5020302, 9 << 24 | 11, 0x06040500, 9 << 24 | 1 << 16 | 22,
				0x13070000, 9 << 24 | 2 << 16 | 33 });
		call(g, "runAreaScript", 3, 4, 1);
		assertEquals("the square lists players 1 and 3, not 0", 0, vars[0]);
		set(g, "currentPlayer", 3);
		call(g, "runAreaScript", 4, 4, 1);
		assertEquals("row 4 lies outside rows 2-3", 0, vars[0]);
		call(g, "runAreaScript", 3, 4, 1);
		assertEquals(11, vars[0]);
		vars[0] = 0;
		// Zeroing the variable first means a second firing would show up as 11 again.
		call(g, "runAreaScript", 2, 3, 1);
		assertEquals("fired once", 0, vars[0]);
		call(g, "runCellScript", 4, 5);
		assertEquals(22, vars[1]);
		call(g, "runDeathScript", 7);
		assertEquals("a death for player 0 only", 0, vars[2]);
		set(g, "currentPlayer", 0);
		call(g, "runDeathScript", 7);
		assertEquals(33, vars[2]);
	}

	@Test
	public void terrainAndStrengthChangeTheHit() {
		start();
		fixRolls();
		GameThread g = new GameThread(midlet, menu, screen);
		Sprite tank = new Sprite(19, 1, 0);
		int[] terrains = { 5, 80, 0 };
		// Each case pairs a terrain with the damage one tank hit does to a wall of 80: 18 on
		// terrain 5, and 6 on terrain 80 or on terrain 0 once the tank's strength is cut to 29.
		int[] expected = { 80 - 18, 80 - 6, 80 - 6 };
		for (int i = 0; i < 3; i++) {
			// A new wall each round, so every case starts from full strength.
			Sprite wall = new Sprite(29, 2, 1);
			if (i == 2) {
				tank.strength = 29;
			}
			call(g, "resolveCombat", tank, wall, false, terrains[i], 0);
			assertEquals("case " + i, expected[i], wall.strength);
		}
		// The tank ends at the 29 set for the third case, so the walls' replies took nothing.
		assertEquals("a wall hits for 0", 29, tank.strength);
	}

	@Test
	public void spawnsBesideTakenCellsAndRidgesCostPerUnit() {
		start();
		GameThread g = new GameThread(midlet, menu, screen);
		call(g, "loadLevel", 10);
		// The expected id 11 and type 17 show that the new unit landed beside the taken (4, 2), on
		// (4, 3).
		call(g, "executeCommand", (100 + 16) << 24 | 4 << 16 | 2 << 8);
		assertEquals("(4, 2) is taken: to the right", 11, units()[4][3].id);
		assertEquals(17, units()[4][2].type);
		int[][] reach = (int[][]) get(GameThread.class, "moveMask");
		place(17, 3, 6, 0, 20);
		// The flood is rerun from (3, 6) after each placement, so the mask reflects the unit type
		// standing there.
		call(g, "floodMoveRange", 3, 6);
		assertEquals("Спецназ climbs 80", 2, reach[2][6]);
		assertEquals("and 81", 2, reach[3][7]);
		place(20, 3, 6, 0, 21);
		call(g, "floodMoveRange", 3, 6);
		assertEquals("Катюша cannot", 0, reach[2][6]);
		assertEquals(0, reach[3][7]);
		assertEquals(2, reach[3][5]);
		assertEquals("Гора", ResourceManager.getInstance().getTerrainName(80));
	}
}
