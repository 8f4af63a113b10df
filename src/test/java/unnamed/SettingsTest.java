/*
 * Checks that switching sound off in the settings menu is stored, that resetting the record drops
 * unlocked missions to 1 but keeps that flag, and that the back item returns to menu type 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J3: the sound setting is saved in "PM SCORE"; reset record keeps it; back. */
public class SettingsTest {
	@Test
	public void soundSavedAndResetKeepsIt() throws Exception {
		start();
		settings().score = 5;
		settings().saveScore();
		choose("НАСТРОЙКИ");
		assertEquals("ЗВУК ВКЛЮЧЕН", selectedItem());
		key('5');
		assertEquals("ЗВУК ВЫКЛЮЧЕН", selectedItem());
		// A new ScoreStore is built to check what was stored rather than the live settings object.
		ScoreStore saved = new ScoreStore();
		assertFalse("sound off read back", saved.soundOn);
		assertEquals(5, saved.score);

		choose("СБРОСИТЬ РЕКОРД");
		saved = new ScoreStore();
		assertEquals("unlocked missions back to 1", 1, saved.score);
		assertFalse("sound flag kept", saved.soundOn);

		choose("НАЗАД");
		assertEquals(0, menuType());
		assertEquals("НАЧАТЬ", selectedItem());
	}
}
