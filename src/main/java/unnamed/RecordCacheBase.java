/*
 * Base for a cache of fixed-size records kept in a MIDP record store. It works out how many more
 * records fit, hands out slot numbers from a SlotTable, and reads one record at a time into a
 * shared byte buffer that a DataInputStream parses. loadRecord, availableSlots and describe each
 * open the store and close it in a finally block while holding the class-wide LOCK. Subclasses
 * supply only the name used for logging.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class RecordCacheBase
{
    public final SlotTable allocator;
    
    public final RecordStoreHandle recordStore;
    
    /**
     * Size ceiling for the store, set 256 bytes below the size passed to the constructor.
     */
    public final int maxSize;
    
    public final int recordSize;
    
    /**
     * Holds exactly one record and is parsed through reader, so each new read overwrites what the
     * previous one left.
     */
    public final byte[] buffer;
    
    public final DataInputStream reader;
    
    public final AppException logger;
    
    private final int slotCount;
    
    /**
     * Static, so every cache instance shares this one monitor, and the open/close pairs below are
     * taken under it.
     */
    public static final Object LOCK = new Object();
   
    public final LogStore storage;
    
    public RecordCacheBase(final RecordStoreHandle recordStore, final LogStore storage, final int recordSize, final int maxStoreSize, final int allocatorSize, final int slotCount) throws RecordStoreException {
        this.storage = storage;
        this.recordStore = recordStore;
        this.recordSize = recordSize;
        this.slotCount = slotCount;
        this.maxSize = maxStoreSize - 256;
        this.allocator = new SlotTable(storage, allocatorSize, this.slotCount, 1);
        this.buffer = new byte[this.recordSize];
        this.reader = new DataInputStream(new ByteArrayInputStream(this.buffer));
        this.logger = AppException.create(this.getName());
    }
    
    /**
     * Returns how many more records of recordSize fit. That is the smaller of the room under
     * maxSize and the room the platform reports, after holding back 256 + 16 bytes per requested
     * record plus reserve. Example: maxSize 10000, size 4000 and recordSize 100 give 60; available
     * 5000, count 10 and reserve 500 give 5000-416-500=4084, so 40; the result is 40. If either
     * side is zero or negative, the result is 0.
     */
    public final synchronized int availableSlots(final int count, final int reserve) throws RecordStoreException {
        // step records how far the store queries got, so the wrapped exception shows which call
        // failed.
        int step = 0;
        try {
            int currentSize;
            int sizeAvailable;
            synchronized (RecordCacheBase.LOCK) {
                try {
                    this.openStore();
                    step = 1;
                    currentSize = this.recordStore.getSize();
                    step = 2;
                    sizeAvailable = this.recordStore.getSizeAvailable();
                    step = 3;
                }
                finally {
                    // Closing in finally keeps the store from staying open when a size query
                    // throws; close failures are only logged.
                    this.closeStore();
                }
            }
            step = 4;
            final int spaceLeft = this.maxSize - currentSize;
            final int storeLeft = sizeAvailable - (256 + count * 16) - reserve;
            final int slotsByLimit = spaceLeft / this.recordSize;
            final int slotsByStore = storeLeft / this.recordSize;
            if (slotsByLimit <= 0) {
                return 0;
            }
            if (slotsByStore <= 0) {
                return 0;
            }
            return Math.min(slotsByLimit, slotsByStore);
        }
        catch (Throwable t) {
            throw AppException.wrap(this.logger, new StringBuffer("gnbars=").append(step).toString(), t, false);
        }
    }
    
    /**
     * Caps the request at availableSlots and returns that many entries set to -2, a value no RMS
     * record id takes because ids start at 1. With no room it returns the shared
     * AppException.emptyIntArray instead of a new array.
     */
    public final int[] reserveSlots(final int count, final int reserve) throws RecordStoreException {
        final int min = Math.min(this.availableSlots(count, reserve), count);
        int[] slots = AppException.emptyIntArray;
        if (min > 0) {
            slots = new int[min];
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = -2;
            }
        }
        return slots;
    }
    
    public final int[] findFreeSlots(final int count) throws RecordStoreException {
        return this.allocator.popAndSave(count);
    }
    
    public final int[] findOccupiedSlots(final int count) {
        return this.allocator.popValues(count);
    }
    
    /**
     * Open, read and close all happen under LOCK, so buffer holds the record when this returns.
     */
    public final void loadRecord(final int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        synchronized (RecordCacheBase.LOCK) {
            try {
                this.openStore();
                this.readRecord(recordId);
            }
            finally {
                this.closeStore();
            }
        }
    }
    
    /**
     * The store must already be open. Copies the record to the start of buffer and rewinds reader,
     * so the next read starts at byte 0 of the new record; the record must fit in recordSize
     * bytes.
     */
    public final void readRecord(final int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        this.recordStore.getRecord(recordId, this.buffer, 0);
        this.reader.reset();
    }
    
    public abstract String getName();
    
    public final void resetAllocator() throws RecordStoreException {
        this.allocator.save();
    }
    
    public final void openStore() throws AppException {
        try {
            this.recordStore.open();
        }
        catch (Throwable t) {
            throw AppException.wrap(this.logger, "ors", t);
        }
    }
    
    /**
     * Exceptions are logged, not thrown, so this can run in finally blocks without hiding the
     * original failure.
     */
    public final void closeStore() {
        try {
            this.recordStore.close();
        }
        catch (Exception t) {
            this.logger.logError("scr", t);
        }
    }
    
    
    
    /**
     * Store figures are read while the store is open under LOCK; the allocator count is read after
     * closing.
     */
    public String describe() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getName()).append(": ");
        sb.append("\n\tMx Sz: ").append(this.maxSize);
        synchronized (RecordCacheBase.LOCK) {
            try {
                this.openStore();
                sb.append("\n\tC Sz: ").append(this.recordStore.getSize());
                sb.append("\n\tSz Av: ").append(this.recordStore.getSizeAvailable());
                sb.append("\n\t# Rs: ").append(this.recordStore.getNumRecords());
            }
            finally {
                this.closeStore();
            }
        }
        sb.append("\n\tF LS: ").append(this.allocator.count);
        return sb.toString();
    }
}
