/*
 * Plays level 1, pauses with the star key and checks the pause menu's items and its painting. It
 * also checks that help leads back to that menu, that ПРОДОЛЖИТЬ resumes with the very same unit
 * array and turn, and that pauseApp opens the menu as well before НАЧАТЬ СНАЧАЛА goes to the
 * mission choice.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J14: * pauses to a visible pause menu; help returns there; ПРОДОЛЖИТЬ resumes; restart. */
public class PauseTest {
	/**
	 * Returns one pixel's ARGB value by copying a 1x1 region into a one-element array.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void pauseShowsMenuResumesAndRestarts() {
		start();
		playLevel(1);
		Sprite[][] units = units();
		Sprite infantry = units[5][1];
		key('*');
		waitFor("the pause menu", () -> screen.getScene() == menu && menuType() == 1, 5000);
		assertArrayEquals(new String[] { "ПРОДОЛЖИТЬ", "НАЧАТЬ СНАЧАЛА", "ПОМОЩЬ", "НАСТРОЙКИ", "ВЫХОД" }, menuItems());
		Image buffer = (Image) get(GameScreen.class, "backBuffer");
		Image background = ResourceManager.getInstance().getSplashImage(1);
		// Polls the centre of the 176x208 screen until it matches the splash image's pixel at (75,
		// 75), meaning the menu background has been drawn.
		waitFor("the menu painted", () -> pixel(buffer, 88, 104) == pixel(background, 75, 75), 3000);

		choose("ПОМОЩЬ");
		keys("5555");
		assertEquals("help goes back to the pause menu", 1, menuType());

		choose("ПРОДОЛЖИТЬ");
		waitMap();
		assertSame("the same units", units, units());
		assertSame(infantry, units()[5][1]);
		assertEquals(1, gameInt("turn"));

		midlet.pauseApp();
		waitFor("the pause menu", () -> screen.getScene() == menu && menuType() == 1, 5000);
		choose("НАЧАТЬ СНАЧАЛА");
		assertEquals("the mission choice", 4, menuType());
	}
}
