/*
 * Plays level 9 with both sides by hand: blue moves and ends the turn, red cannot move a blue
 * unit, then red is cut to one weakened infantry that blue destroys, so ending the turn announces
 * red's loss and the menu must answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J13: two players by hand, turn about; the side left without units loses; the menu answers. */
public class TwoPlayerTest {
	@Test
	public void turnAboutThenLoserAndMenu() {
		start();
		playLevel(9);
		fixRolls();
		Sprite blueInfantry = units()[4][2];
		walk(4, 2, 3, 3);
		waitFor("the walk", () -> units()[3][3] == blueInfantry && gameState() == 2, 5000);

		actionMenu(7, 5, 0);
		closeMessage("Красный игрок");
		waitMap();
		assertEquals("red's turn", 1, gameInt("currentPlayer"));
		assertEquals("a red unit is selected", 1, units()[selection()[0]][selection()[1]].owner);
		cursorTo(3, 3);
		key('5');
		// Red selecting blue's unit at (3,3) brings up an overlay; key 0 closes it.
		waitFor("red cannot move a blue unit", () -> screen.getOverlay() != null, 3000);
		key('0');
		waitMap();
		Sprite redInfantry = units()[5][9];
		walk(5, 9, 5, 8);
		waitFor("the walk", () -> units()[5][8] == redInfantry && gameState() == 2, 5000);

		for (Sprite[] row : units()) {
			for (int c = 0; c < row.length; c++) {
				if (row[c] != null && row[c].owner == 1 && row[c] != redInfantry) {
					row[c] = null;
				}
			}
		}
		// Strength 1 lets the single attack from (5,2) remove red's last unit.
		relocate(5, 8, 5, 4).strength = 1;
		actionMenu(7, 5, 0);
		waitMap();
		assertEquals("blue again, turn 2", 0, gameInt("currentPlayer"));
		attack(5, 2, 5, 3, 5, 4);
		waitMap();
		assertNull(units()[5][4]);
		actionMenu(7, 5, 0);
		closeMessage("красный игрок проиграл");
		assertMenuAnswers();
	}
}
