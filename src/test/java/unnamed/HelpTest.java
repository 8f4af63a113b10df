/*
 * Opens ПОМОЩЬ and steps through its four text pages, checking each page index and two first
 * lines, then expects the main menu again with НАЧАТЬ selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** J2: four help pages, any key goes on, then back to the main menu. */
public class HelpTest {
	@Test
	public void fourPagesThenMainMenu() {
		start();
		choose("ПОМОЩЬ");
		String[] firstLines = new String[4];
		for (int page = 0; page < 4; page++) {
			assertEquals("text page " + page, 1, menuState());
			assertEquals(page, get(menu, "page"));
			firstLines[page] = ((String[]) get(menu, "helpLines"))[0];
			// Keys 1 and 8 take turns here, which shows that any key turns the page.
			key(page % 2 == 0 ? '1' : '8');
		}
		assertEquals("УПРАВЛЕНИЕ:", firstLines[2]);
		assertEquals("ОБ АВТОРАХ", firstLines[3]);
		assertEquals("back to the main menu", 0, menuState());
		assertEquals(0, menuType());
		assertEquals("НАЧАТЬ", selectedItem());
	}
}
