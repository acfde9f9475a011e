/*
 * Thin wrapper around one named MIDP RecordStore. open creates the store when it is absent and
 * keeps the returned instance, and every other method forwards to that instance unchanged.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHandle
{
    private final String name;
    /**
     * Null until open is first called, so any query before that throws NullPointerException. After
     * close it still points at the closed store, so RMS calls then throw
     * RecordStoreNotOpenException.
     */
    private RecordStore store;
    
    public RecordStoreHandle(final String name) {
        this.name = name;
    }
    
    public final int getSize() throws RecordStoreException {
        return this.store.getSize();
    }
    
    public final int getSizeAvailable() throws RecordStoreException {
        return this.store.getSizeAvailable();
    }
    
    public final int getRecord(final int recordId, final byte[] array, final int offset) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return this.store.getRecord(recordId, array, offset);
    }
    
    public final int getNumRecords() throws RecordStoreNotOpenException {
        return this.store.getNumRecords();
    }
    
    public final void open() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        // The true flag creates the store if it does not exist. RMS counts opens of the same name,
        // so each open needs a matching close before the store is really closed.
        this.store = RecordStore.openRecordStore(this.name, true);
    }
    
    public final void close() throws RecordStoreNotOpenException, RecordStoreException {
        this.store.closeRecordStore();
    }
    
    public final void setRecord(final int recordId, final byte[] array, final int offset, final int length) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
        this.store.setRecord(recordId, array, offset, length);
    }
    
    /**
     * Returns the id RMS assigns to the new record.
     */
    public final int addRecord(final byte[] array, final int offset, final int length) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        return this.store.addRecord(array, offset, length);
    }
}
