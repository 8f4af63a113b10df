/*
 * Starts the game and keeps the record store the settings hold. It then picks ВЫХОД, waits until
 * the emulator no longer runs the game MIDlet, and expects any call on the kept store to throw
 * RecordStoreNotOpenException.
 */
package unnamed;

import static org.junit.Assert.fail;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import game.PMMidlet;

/** J15: ВЫХОД closes the record store and destroys the MIDlet. */
public class ExitTest {
	@Test
	public void exitClosesStoreAndDestroysMidlet() throws Exception {
		start();
		RecordStore store = (RecordStore) get(settings(), "store");
		choose("ВЫХОД");
		waitFor("the MIDlet to be destroyed", () -> !(current() instanceof PMMidlet), 5000);
		try {
			store.getNumRecords();
			fail("the store is still open");
		} catch (RecordStoreNotOpenException expected) {
		}
	}
}
