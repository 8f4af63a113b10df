/*
 * Keeps a score and a sound flag in a MIDP record store named "PM SCORE", as one record holding an
 * int followed by a boolean. The constructor opens or creates the store, loads record 1 when
 * exactly one record exists, and otherwise writes the defaults (score 1, sound on). Saving
 * rebuilds the store, so the new record is again record 1, which loadScore reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
	private RecordStore store = null;
	public int score;
	public boolean soundOn = true;

	public ScoreStore() 
            throws Exception {
		store = RecordStore.openRecordStore("PM SCORE", true);
		// Any count other than one, including zero in a newly created store, leads to the defaults
		// being written instead of read.
		int n = store.getNumRecords();
		if (n != 1) {
			initDefaults();
                        return;
		}
		loadScore();
	}
        
        public final void loadScore() {
			try {
				// An empty record leaves the fields unchanged, while a read failure resets and
				// saves the defaults.
				if (store.getRecordSize(1) > 0) {
					byte[] data = store.getRecord(1);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);  
					score = dis.readInt();
					soundOn = dis.readBoolean();
                                        
					dis.close();
					bais.close();
				} 
			} catch (Exception e) {
				initDefaults();
			}
        }

	public final void resetScore() {
		try {
			// Loading first keeps the stored sound flag, so only the score goes back to 1.
			loadScore();
			score = 1;
			saveScore(); 
		} catch (Exception e) {
		}
	}

	public final void initDefaults() {
		try { 
			score = 1;
			soundOn = true;
			saveScore();
		} catch (Exception e) {
		}
	}

	public final void closeStore()
			throws Exception {
		if (store != null) {
			store.closeRecordStore();
		}
	}

	public final void saveScore() 
            throws Exception {
		try {
			// The store holds a single record, so it is recreated before writing
			if (store.getNumRecords() > 0) {
                            store.closeRecordStore();
                            RecordStore.deleteRecordStore("PM SCORE");
                            store = RecordStore.openRecordStore("PM SCORE", true); 
                        }
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        // This write order must match the read order in loadScore: the int first,
                        // then the boolean.
                        dos.writeInt(score);
                        dos.writeBoolean(soundOn);
                        dos.flush();
                        byte[] data = baos.toByteArray();
                        store.addRecord(data, 0, data.length);

                        dos.close();
                        baos.close();
		} catch (Exception e) {
			// Exceptions are only printed here, so callers do not see them.
			e.printStackTrace();
		} 
	}
}
