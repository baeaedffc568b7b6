import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Persistence of the game state in RMS. Failures are silently
// swallowed — the game continues in-memory even if RMS access fails.
final class GameSaver {

    public static boolean initialized;

    // Serialize the current game state to an RMS record.
    public final void save() {
        // The game serialises into memory first, so nothing reaches the store if game.save throws.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Let the game delegate to its own save implementation
            GameApp.app.game.save(dos);
            // Write to the persistence store
            writeRecord("ObrSWGame", bos.toByteArray());
            bos.close();
            dos.close();
        }
        catch(Exception _ex) { }
    }

    // Restore the game state from RMS.
    public final void load() {
        try {
            // With no record, data is null and building the stream throws. That is swallowed, so
            // the game state stays as it was.
            byte[] data = readRecord("ObrSWGame");
            GameApp.app.game.load(new DataInputStream(new ByteArrayInputStream(data)));
        }
        catch(Exception _ex) { }
    }

    // Write the data. If the record store isn't empty, update the
    // first record; otherwise add it.
    private static void writeRecord(String storeName, byte[] data) {
        RecordStore rs = null;
        try {
            // The store is opened without being created, so saving works only after readRecord has
            // created it; otherwise the open throws and nothing is written.
            if((rs = RecordStore.openRecordStore(storeName, false)).getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception _ex) {
            try {
                rs.closeRecordStore();
            }
            catch(Exception _ex1) { }
        }
    }

    // Read the first (and only) record from the store.
    private static byte[] readRecord(String storeName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // The 'true' on openRecordStore creates the store if it
            // doesn't exist, so an empty store yields null data.
            if((rs = RecordStore.openRecordStore(storeName, true)).
               getNumRecords() > 0)
                data = rs.getRecord(1);   // Records are 1-indexed
            rs.closeRecordStore();
        }
        catch(Exception _ex) {
            try {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception _ex1) { }
        }
        return data;
    }
}
