/*
 * Gives named access to one MIDP record store, each call passing straight through to the
 * RecordStore opened by openStore. Since the store is only set there, openStore must run before
 * any other method, or the call fails with a NullPointerException.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper {
    /**
     * Null until openStore; closeStore leaves the reference in place.
     */
    private RecordStore store;
    private final String name;
    
    public RecordStoreWrapper(String name) {
        this.name = name;
    }
    
    public final int getSize() throws RecordStoreException {
        return this.store.getSize();
    }
    
    public final int getSizeAvailable() throws RecordStoreException {
        return this.store.getSizeAvailable();
    }
    
    /**
     * Copies the record into data from offset and returns its byte count, so data must have room.
     */
    public final int getRecord(int recordId, byte[] data, int offset) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return this.store.getRecord(recordId, data, offset);
    }
    
    public final int getNumRecords() throws RecordStoreNotOpenException {
        return this.store.getNumRecords();
    }
    
    public final void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        // Passing true creates the store when none exists under this name.
        this.store = RecordStore.openRecordStore(this.name, true);
    }
    
    public final void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        // RMS counts opens, so each openStore needs a matching close.
        this.store.closeRecordStore();
    }
    
    public final void setRecord(int recordId, byte[] data, int offset, int length) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
        this.store.setRecord(recordId, data, offset, length);
    }
    
    public final int addRecord(byte[] data, int offset, int length) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        // Returns the new record's id, which setRecord and getRecord then take.
        return this.store.addRecord(data, offset, length);
    }
}
