/*
 * Plays level 4 with fixed rolls and fights three combats through the map keys: a moved Спецназ
 * against a Дот, an attack that kills a weakened guard, and an attack from a player's own Дот
 * without moving. Each combat is followed by checks on strengths, removal, reward or the drawn
 * map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J7: targeting after a move, the combat and its losses, the reward, a building's attack. */
public class AttackTest {
	@Test
	public void combatLossesRewardAndBuildingAttack() {
		start();
		playLevel(4);
		fixRolls();
		Sprite pillbox = units()[2][11];
		Sprite special = relocate(7, 1, 1, 13);
		attack(1, 13, 1, 11, 2, 11);
		waitMap();
		// Copies one back-buffer pixel from inside the cell at row 1, column 11, 5 px in from its
		// left edge, to see whether the map was drawn after the scene closed.
		int[] rgb = new int[1];
		((Image) get(GameScreen.class, "backBuffer")).getRGB(rgb, 0, 1, GameThread.colToScreenX(11) + 5, GameThread.rowToScreenY(1), 1, 1);
		assertEquals("the key closed the scene: the map shows the Спецназ", 0xFF006400, rgb[0]);
		assertEquals("6, doubled as Дот is vulnerable to it and doubled as it destroys Дот", 52, pillbox.strength);
		assertEquals("the Дот hit back with 8", 27, special.strength);

		Sprite guard = units()[1][8];
		// At strength 3 the guard dies from the hit, so its removal and the reward can be checked.
		guard.strength = 3;
		relocate(8, 2, 0, 10);
		attack(0, 10, 0, 8, 1, 8);
		waitMap();
		assertNull("the dead are removed", units()[1][8]);
		assertEquals("the guard's reward", 35, gold()[0]);

		Sprite ownPillbox = place(30, 4, 8, 0, 60);
		Sprite tank = units()[3][10];
		attack(4, 8, 4, 8, 3, 10);
		waitMap();
		assertEquals(52, tank.strength);
		assertEquals(58, ownPillbox.strength);
		assertSame(ownPillbox, units()[4][8]);
	}
}
