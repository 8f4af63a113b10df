/*
 * Plays level 2 and checks map navigation against the game's arrays. It covers keys 3 and 1
 * cycling over own units, the key 7 info popup, the cursor stopping at the map's corner with the
 * camera following, and fog hiding a unit both from the info panel and from the drawn buffer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J5: cursor and camera, the map's edges, 1/3 jumps, 7 for unit info, fog. */
public class MapTest {
	@Test
	public void cursorJumpsInfoAndFog() {
		start();
		playLevel(2);
		assertArrayEquals("the first own unit is selected", new int[] { 6, 3 }, selection());
		key('3');
		assertArrayEquals("3: the next own unit", new int[] { 7, 2 }, selection());
		key('3');
		key('3');
		// The cycle seen is (6, 3), (7, 2), (8, 3); the third press wraps back to the first unit,
		// and key 1 then goes back to (8, 3).
		assertArrayEquals("wraps round", new int[] { 6, 3 }, selection());
		key('1');
		assertArrayEquals("1: the previous one", new int[] { 8, 3 }, selection());

		key('7');
		waitFor("the unit info", () -> screen.getOverlay() != null, 3000);
		Popup info = screen.getOverlay();
		assertEquals(3, get(info, "mode"));
		assertEquals("АТАКА: 4-9", ((String[]) get(info, "lines"))[0]);
		assertEquals("Уязвим от: Танк", ((String[]) get(info, "lines"))[5]);
		key('5');
		waitMap();

		cursorTo(0, 11);
		key('2');
		key('6');
		assertArrayEquals("stops at the edge", new int[] { 0, 11 }, selection());
		// At column 11 the expected camera x is 11 * 22 + 11 = 253.
		assertEquals("the camera follows", 11 * 22 + 11, GameThread.cameraX);

		cursorTo(3, 8);
		int[][] seen = (int[][]) get(GameThread.class, "visibleMask");
		assertEquals("the guard is in the fog", 0, seen[3][8]);
		assertEquals(1, seen[6][4]);
		Popup panel = (Popup) get(GameThread.class, "infoPanel");
		assertNull("the panel hides it", get(panel, "card"));
		assertEquals(-1, get(panel, "itemIcon"));
		Image buffer = (Image) get(GameScreen.class, "backBuffer");
		int[] rgb = new int[1];
		// Forces a repaint so the pixel read next comes from a frame drawn after the cursor moved.
		GameThread.repaintCanvas();
		buffer.getRGB(rgb, 0, 1, GameThread.colToScreenX(9), GameThread.rowToScreenY(3), 1, 1);
		assertEquals("fog is drawn black", 0xFF000000, rgb[0]);
		cursorTo(6, 3);
		assertSame(units()[6][3], get(panel, "card"));
	}
}
