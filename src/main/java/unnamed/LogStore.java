/*
 * Keeps app settings and several fixed-size byte blocks in one RMS record store with fixed record
 * IDs, and keeps an in-memory list of recent log lines. The constructor opens the store under
 * RecordCacheBase.LOCK and resets it when the version record differs. On first use it adds blank
 * records, then caches the blocks and settings in fields and closes the store. Setters update a
 * cached field under the private lock and rewrite one record through saveRecord, which opens and
 * closes the store around each write. log formats an entry, keeps the newest 50 at the front of
 * logs, and can schedule an ActionTask on the shared Timer to send it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Two locks are in play. RecordCacheBase.LOCK serializes every open, write and close of the store
 * handle. The private lock guards the cached setting fields. Setters release the private lock
 * before taking RecordCacheBase.LOCK inside saveRecord, so the two are never held together here.
 */
public final class LogStore {

    /**
     * Reassigned by every openStore call, and usable only until the matching closeStore.
     */
    private RecordStore store;
    private final String storeName;

    /**
     * Contents of records 2 to 6, 9 and 10, read once in the constructor. getRecord hands out
     * these same arrays. Changes to them reach the store only if written back through saveRecord
     * or writeRecord.
     */
    private final byte[] hsData;
    private final byte[] hfData;
    private final byte[] bfData;
    private final byte[] cfData;
    private final byte[] brsData;
    private final byte[] mtData;
    private final byte[] msData;

    private final Object lock = new Object();

    /**
     * Holds one raw byte. getSavedCount masks it, so reads fall in 0 to 255.
     */
    private byte savedCount;
    private String pin;
    private String port;
    /**
     * Contents of record 12. Only byte 0 is used. Bit 8 selects small fonts, bit 16 selects large
     * fonts, and neither bit means medium. setFlag and clearFlag persist the whole array.
     */
    private byte[] flags;
    private int timeOffset;
    private int ignoredVersion;

    private Font primaryFont;
    private Font secondaryFont;

    private final Timer timer;
    private final String host;
    private final String logPath;
    public final SlotTable view;

    /**
     * Newest entry first. log trims it to 50 before each normal insert.
     */
    public final Vector logs = new Vector(50);

    /**
     * Indexes 0, 1, 2 and 8 of sizes are read, so the array needs at least nine elements. readUTF
     * and readInt throw IOException if records 8, 11, 13 or 14 are too short to decode.
     */
    public LogStore(Timer timer, String host, String logPath, String storeName, int[] sizes) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException, IOException {
        this.timer = timer;
        this.host = host;
        this.logPath = logPath;
        this.storeName = storeName;

        synchronized (RecordCacheBase.LOCK) {
            try {
                openStore();
                // The next record ID serves as a record count. After a reset it is read again from
                // the reopened empty store, which gives 1, so the blank-record branch below runs.
                int numRecords = store.getNextRecordID();
                if (numRecords > 1) {
                    try {
                        // Record 1 holds the layout version; any other value triggers a reset
                        byte[] versionRecord = store.getRecord(1);
                        // Any first record other than a single byte equal to 10 counts as an older
                        // layout, so this store is deleted with the others, reopened empty and
                        // rebuilt below. A getRecord failure is swallowed, and the existing
                        // records are then read as they stand.
                        if (versionRecord.length != 1 || (versionRecord[0] & 0xFF) != 10) {
                            closeStore();
                            AppException.deleteRecordStore(storeName);
                            deleteLegacyStores();
                            openStore();
                            numRecords = store.getNextRecordID();
                        }
                    } catch (RecordStoreException e) {
                    }
                }

                // Record IDs in RMS start at 1, so a next ID of 1 means the store has no records
                // yet. The add order below fixes the IDs: 1 version, 2-3 sizes[0], 4 sizes[1], 5
                // sizes[8], 6 sizes[2], 7 savedCount, 8 pin, 9 sizes[0], 10 500 bytes, 11 port, 12
                // flags, 13 time offset, 14 ignoredVersion.
                if (numRecords == 1) {
                    // Sizes the shared blank buffer for the largest record it feeds. For example,
                    // sizes[0]=200, sizes[1]=300, sizes[8]=100 and sizes[2]=400 give 400, and the
                    // floor of 500 then raises it to 500. The 12-, 8- and 4-byte records always
                    // fit.
                    int maxSize = Math.max(sizes[0], sizes[1]);
                    maxSize = Math.max(maxSize, sizes[8]);
                    maxSize = Math.max(maxSize, sizes[2]);
                    maxSize = Math.max(maxSize, 500);

                    byte[] blankData = new byte[maxSize];
                    for (int i = 0; i < blankData.length; ++i) {
                        blankData[i] = '\0';
                    }

                    byte[] versionData = new byte[1];
                    versionData[0] = 10;
                    // Record 1 gets the version byte 10, so the check above passes on the next
                    // start.
                    store.addRecord(versionData, 0, 1);

                    store.addRecord(blankData, 0, sizes[0]);
                    store.addRecord(blankData, 0, sizes[0]);
                    store.addRecord(blankData, 0, sizes[1]);
                    store.addRecord(blankData, 0, sizes[8]);
                    store.addRecord(blankData, 0, sizes[2]);

                    // The saved count starts at 0.
                    store.addRecord(new byte[1], 0, 1);

                    // Twelve zero bytes read back through readUTF as an empty pin, since the
                    // leading length prefix is 0. This is also the 12-byte limit that setPin
                    // enforces.
                    store.addRecord(blankData, 0, 12);

                    store.addRecord(blankData, 0, sizes[0]);

                    store.addRecord(blankData, 0, 500);

                    // Eight zero bytes give an empty port, matching the 8-byte limit in setPort. The
                    // two 4-byte records that follow are read with readInt as 0.
                    store.addRecord(blankData, 0, 8);
                    // Record 12 is eight zero bytes. Byte 0 therefore starts with no font bits
                    // set, which selects medium fonts below.
                    store.addRecord(blankData, 0, 8);
                    store.addRecord(blankData, 0, 4);
                    store.addRecord(blankData, 0, 4);
                }

                // These reads depend on the fixed ID order from the add sequence above. Inserting
                // a record into that sequence would shift every later ID.
                this.hsData = store.getRecord(2);
                this.hfData = store.getRecord(3);
                this.bfData = store.getRecord(4);
                this.cfData = store.getRecord(5);
                this.brsData = store.getRecord(6);
                this.mtData = store.getRecord(9);
                this.msData = store.getRecord(10);

                byte[] savedCountData = store.getRecord(7);
                savedCount = savedCountData[0];

                ByteArrayInputStream pinInput = new ByteArrayInputStream(store.getRecord(8));
                DataInputStream pinStream = new DataInputStream(pinInput);
                // readUTF reads a 2-byte big-endian length and then that many bytes of modified
                // UTF-8. The zeroed blank record therefore decodes to an empty string.
                pin = pinStream.readUTF();

                ByteArrayInputStream portInput = new ByteArrayInputStream(store.getRecord(11));
                DataInputStream portStream = new DataInputStream(portInput);
                port = portStream.readUTF();

                flags = store.getRecord(12);
                // Bit 8 is tested first, so small fonts win if both bits are ever set.
                if ((flags[0] & 8) != 0) {
                    primaryFont = AppException.plainSmallFont;
                    secondaryFont = AppException.boldSmallFont;
                } else if ((flags[0] & 16) != 0) {
                    primaryFont = AppException.plainLargeFont;
                    secondaryFont = AppException.boldLargeFont;
                } else {
                    primaryFont = AppException.plainMediumFont;
                    secondaryFont = AppException.boldMediumFont;
                }

                ByteArrayInputStream timeOffsetInput = new ByteArrayInputStream(store.getRecord(13));
                DataInputStream timeOffsetStream = new DataInputStream(timeOffsetInput);
                // readInt decodes four big-endian bytes, the layout setTimeOffset writes with
                // writeInt.
                timeOffset = timeOffsetStream.readInt();

                ByteArrayInputStream ignoredVersionInput = new ByteArrayInputStream(store.getRecord(14));
                DataInputStream ignoredVersionStream = new DataInputStream(ignoredVersionInput);
                ignoredVersion = ignoredVersionStream.readInt();
            } finally {
                // The store is closed after every use, even on failure. Each later access opens it
                // again under RecordCacheBase.LOCK.
                closeStore();
            }
        }

        // The table is built only after the store is closed and every cached field has been set.
        view = new SlotTable(this, 10, 10, 2);
    }

    /**
     * The flags reference is taken under the lock, and the test runs outside it. The result is
     * true only if every bit of flag is set. For example, with flags[0]=0x18, flag 8 gives 8==8,
     * which is true. With flags[0]=0x08, flag 24 gives 8!=24, which is false.
     */
    public final boolean hasFlag(byte flag) {
        byte[] copyRef = null;
        synchronized (this.lock) {
            copyRef = this.flags;
        }

        return (copyRef[0] & flag & 65535) == flag;
    }

    /**
     * Deletes five fixed store names. The constructor calls this during a version reset, after
     * deleting its own store.
     */
    public static void deleteLegacyStores() {
        AppException.deleteRecordStore("svbto.rs");
        AppException.deleteRecordStore("svbtc.rs");
        AppException.deleteRecordStore("svbts.rs");
        AppException.deleteRecordStore("svbeb.rs");
        AppException.deleteRecordStore("svbeh.rs");
    }

    /**
     * The limit includes the 2-byte length prefix that writeUTF adds. "8080" encodes to 6 bytes
     * and fits the port limit of 8. A 7-character ASCII port encodes to 9 bytes and throws. A
     * successful write gives the record the encoded length.
     */
    private void writeString(String text, int maxLength, int recordId) throws IOException, RecordStoreException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(maxLength);
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeUTF(text);
        byte[] encodedData = byteOutput.toByteArray();
        // An oversized string throws before anything is saved. Callers such as setPort update their
        // field only after this returns, so memory keeps the stored value.
        if (encodedData.length > maxLength) {
            throw new IllegalStateException(new StringBuffer("suts=").append(encodedData.length).append(",").append(maxLength).append(",s=").append(text).toString());
        } else {
            saveRecord(encodedData, recordId);
        }
    }

    public final void setPort(String port) throws IOException, RecordStoreException {
        // The field changes only after the write, so a failed write leaves the stored port in
        // memory.
        writeString(port, 8, 11);
        synchronized (this.lock) {
            this.port = port;
        }
    }

    public final String getPort() {
        synchronized (this.lock) {
            return this.port;
        }
    }

    /**
     * Memory changes before the save. If saveRecord fails, the cached flag keeps the new bit while
     * record 12 keeps the old byte. The array is saved outside the lock, so the bytes written are
     * whatever it holds at that moment.
     */
    public final void setFlag(byte flag) throws RecordStoreException {
        synchronized (this.lock) {
            this.flags[0] = (byte) (this.flags[0] | flag & 255);
        }

        saveRecord(this.flags, 12);
    }

    /**
     * For example, flags[0]=0x18 and clearFlag(8) leave 0x10.
     */
    public final void clearFlag(byte flag) throws RecordStoreException {
        synchronized (this.lock) {
            this.flags[0] = (byte) (this.flags[0] & ~flag);
        }

        saveRecord(this.flags, 12);
    }

    public final String getPin() {
        synchronized (this.lock) {
            return this.pin;
        }
    }

    /**
     * With the 2-byte prefix, the 12-byte limit allows at most 10 single-byte characters.
     */
    public final void setPin(String pin) throws IOException, RecordStoreException {
        writeString(pin, 12, 8);
        synchronized (this.lock) {
            this.pin = pin;
        }
    }

    public final int getTimeOffset() {
        synchronized (this.lock) {
            return this.timeOffset;
        }
    }

    /**
     * Unlike setPort and setPin, the field is updated before the record is written, so a failed
     * write still leaves the new value in memory.
     */
    public final void setTimeOffset(int timeOffset) throws IOException, RecordStoreException {
        synchronized (this.lock) {
            this.timeOffset = timeOffset;
        }

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(4);
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeInt(timeOffset);
        saveRecord(byteOutput.toByteArray(), 13);
    }

    public final int getIgnoredVersion() {
        synchronized (this.lock) {
            return this.ignoredVersion;
        }
    }

    /**
     * Uses the same 4-byte big-endian layout as setTimeOffset, in record 14.
     */
    public final void setIgnoredVersion(int ignoredVersion) throws IOException, RecordStoreException {
        synchronized (this.lock) {
            this.ignoredVersion = ignoredVersion;
        }

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(4);
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeInt(ignoredVersion);
        saveRecord(byteOutput.toByteArray(), 14);
    }

    /**
     * Only acquires and releases the private lock. It returns once any thread holding that lock
     * has left its block, whatever waitFlush is.
     */
    public final void barrier(boolean waitFlush) {
        synchronized (this.lock) {
        }
    }

    /**
     * The MIDP constants Font.SIZE_SMALL and Font.SIZE_LARGE are 8 and 16, the same bits the flags
     * byte stores. Small and large each set their own bit and clear the other, which saves record
     * 12 twice. Any other mode, including Font.SIZE_MEDIUM, clears both bits with 24 in a single
     * save.
     */
    public final void setFontMode(int mode) throws RecordStoreException {
        if (mode == Font.SIZE_SMALL) {
            synchronized (this.lock) {
                primaryFont = AppException.plainSmallFont;
                secondaryFont = AppException.boldSmallFont;
            }

            setFlag((byte) 8);
            clearFlag((byte) 16);
        } else if (mode == Font.SIZE_LARGE) {
            synchronized (this.lock) {
                primaryFont = AppException.plainLargeFont;
                secondaryFont = AppException.boldLargeFont;
            }

            setFlag((byte) 16);
            clearFlag((byte) 8);
        } else {
            synchronized (this.lock) {
                primaryFont = AppException.plainMediumFont;
                secondaryFont = AppException.boldMediumFont;
            }

            clearFlag((byte) 24);
        }
    }

    public final Font getPrimaryFont() {
        synchronized (this.lock) {
            return primaryFont;
        }
    }

    public final Font getSecondaryFont() {
        synchronized (this.lock) {
            return secondaryFont;
        }
    }

    public final int getSavedCount() {
        synchronized (this.lock) {
            return this.savedCount & 255;
        }
    }

    /**
     * Only the low 8 bits survive. For example, 300 is stored as 44 and read back as 44, and 255
     * is stored as byte -1 and read back as 255.
     */
    public final void setSavedCount(int savedCount) throws RecordStoreException {
        byte storedCount = (byte) savedCount;
        synchronized (this.lock) {
            this.savedCount = storedCount;
        }

        byte[] savedCountBytes = new byte[1];
        savedCountBytes[0] = storedCount;
        saveRecord(savedCountBytes, 7);
    }

    /**
     * Only the records cached at construction can be read here. Saved count, PIN, port and the two ints
     * have their own getters, and any other ID throws.
     */
    public final byte[] getRecord(int recordId) throws RecordStoreException {
        switch (recordId) {
            case 2:
                return this.hsData;
            case 3:
                return this.hfData;
            case 4:
                return this.bfData;
            case 5:
                return this.cfData;
            case 6:
                return this.brsData;
            case 9:
                return this.mtData;
            case 10:
                return this.msData;
            case 12:
                // Returns the live flags array that setFlag and clearFlag change later.
                return this.flags;
            default:
                throw new RecordStoreException(new StringBuffer("ors.gl:rId:").append(recordId).toString());
        }
    }

    /**
     * This uses the current store handle directly, without opening, locking or closing it. The
     * caller must have the store open, for example between openStore and closeStore while holding
     * RecordCacheBase.LOCK.
     */
    public final void writeRecord(byte[] data, int recordId) throws RecordStoreException {
        store.setRecord(recordId, data, 0, data.length);
    }

    /**
     * Opens the store, creating it if missing, rewrites an existing record and closes it again,
     * all under RecordCacheBase.LOCK. The constructor creates IDs 1 to 14, so only those can be
     * written. setRecord replaces the old record length with data.length.
     */
    public final void saveRecord(byte[] data, int recordId) throws RecordStoreException {
        synchronized (RecordCacheBase.LOCK) {
            try {
                openStore();
                store.setRecord(recordId, data, 0, data.length);
            } finally {
                closeStore();
            }
        }

    }

    /**
     * Overwrites the handle without closing any earlier one, so every call needs a matching
     * closeStore.
     */
    public final void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        this.store = RecordStore.openRecordStore(storeName, true);
    }

    public final void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        this.store.closeRecordStore();
    }

    /**
     * Reports store totals, the sizes of the cached records and each log line numbered from 1.
     * Null entries are skipped but still use up their number. The store is closed before the
     * report is returned.
     */
    public final String getDebugReport() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        StringBuffer report = new StringBuffer();
        report.append("ORS: ");
        synchronized (RecordCacheBase.LOCK) {
            try {
                openStore();
                report.append(new StringBuffer("\n\tT Sz: ").append(store.getSize()).toString());
                report.append(new StringBuffer("\n\tSz Av: ").append(store.getSizeAvailable()).toString());
                report.append(new StringBuffer("\n\t# Recs: ").append(store.getNumRecords()).toString());
                report.append(new StringBuffer("\n\tHS LS: ").append(store.getRecordSize(2)).toString());
                report.append(new StringBuffer("\n\tHF LS: ").append(store.getRecordSize(3)).toString());
                report.append(new StringBuffer("\n\tBF LS: ").append(store.getRecordSize(4)).toString());
                report.append(new StringBuffer("\n\tCF LS: ").append(store.getRecordSize(5)).toString());
                report.append(new StringBuffer("\n\tBRS LS: ").append(store.getRecordSize(6)).toString());
                report.append(new StringBuffer("\n\tMT LS: ").append(store.getRecordSize(9)).toString());
                report.append(new StringBuffer("\n\tMS LS: ").append(store.getRecordSize(10)).toString());
                report.append(new StringBuffer("\n\tLOGS: ").append(logs.size()).toString());
                for (int i = 0; i < logs.size(); ++i) {
                    Object logEntry = logs.elementAt(i);
                    if (logEntry != null) {
                        report.append(new StringBuffer("\n\t\t").append(i + 1).append(": ").append(logEntry.toString()).toString());
                    }
                }
            } finally {
                closeStore();
            }

            return report.toString();
        }
    }

    /**
     * Appends the current PIN, read under the lock, to logPath. String.valueOf turns a null
     * logPath into "null".
     */
    private String getSendLogPath() {
        return new StringBuffer(String.valueOf(this.logPath)).append(this.getPin()).toString();
    }

    /**
     * Text past 125 characters is cut off. With 50 entries, index 49 is dropped before the new
     * text goes in at index 0. Only an immediate call schedules a send, 10 seconds later. Any
     * exception inserts the marker "EWL" instead, and an immediate call then schedules an error
     * report 30 seconds later. Failures while scheduling that report are swallowed.
     */
    public final void log(String category, String message, Exception exception, Date timestamp, String identifier, boolean immediate) {
        try {
            // timeOffset is passed to addMinutes as a minute offset. It is read without the lock.
            Date adjustedTime = AppException.addMinutes(timestamp, timeOffset);
            String logText = formatEntry(category, adjustedTime, identifier, message, exception);
            if (logText.length() > 125) {
                logText = logText.substring(0, 125);
            }

            if (logs.size() >= 50) {
                logs.removeElementAt(49);
            }

            logs.insertElementAt(logText, 0);
            if (!immediate) {
                return;
            }

            // The port field is read here without the lock. The path carries the current PIN
            // through getSendLogPath.
            ActionTask task = ActionTask.forLog(host, port, getSendLogPath(), logText, AlertCanvas.getInstance());
            timer.schedule(task, 10000L);
        } catch (Exception ex) {
            logs.insertElementAt("EWL", 0);
            if (immediate) {
                try {
                    ActionTask errorTask = ActionTask.forLog(host, port, getSendLogPath(), new StringBuffer("aLe:").append(ex.toString()).toString(), AlertCanvas.getInstance());
                    timer.schedule(errorTask, 30000L);
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Builds "category-date", the identifier and the optional message and exception, each followed
     * by a newline. A null message or exception drops its line. For example, ("E", d, "id1", null,
     * null) gives "E-" plus the formatted date, then "\nid1\n". A null category or identifier is
     * appended as "null".
     */
    private static String formatEntry(String category, Date timestamp, String identifier, String message, Exception exception) {
        StringBuffer sb = new StringBuffer(50);
        sb.append(category);
        sb.append("-");
        sb.append(AppException.formatDate(timestamp));
        sb.append('\n');
        sb.append(identifier);
        sb.append('\n');
        if (message != null) {
            sb.append(message);
            sb.append('\n');
        }

        if (exception != null) {
            sb.append(exception.toString());
            sb.append('\n');
        }

        return sb.toString();
    }

}
