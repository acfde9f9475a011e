package unnamed;

import com.mivelix.FMain;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Table of fixed-width slots kept in one RMS record.
 *
 * Modes 0 to 3 (BRL, FL, MSL, MTL) are plain tables. The SHL table built by
 * the second constructor also owns a block list (record 6), a kind index
 * (record 9) and a cache of loaded messages.
 */
public final class SlotTable {
    public final LogStore store;        // underlying RMS store
    public final int recordId;          // id of the RMS record we wrap
    public final int slotSize;          // bytes per slot
    public final Vector items;           // cached loaded MailMessages
    private final Vector itemIndexes;      // parallel index list (Integer slotIndex)
    public byte[] data;           // raw record body
    public int count;         // number of non-empty slots (cached)
    public final SlotTable blockList;     // nested block list table (if any)
    private final SlotTable kindIndex;    // nested index table (if any)
    private final BlockLoader blockLoader;    // loader used for block fetches
    private final byte[] scratch; // reusable scratch buffer for add/insert/remove
    private int countAll = 0;        // cached total over all kinds
    private int countType1 = 0;      // cached count of kind 1
    private int countType2 = 0;      // cached count of kind 2
    private final AppException logger;  // per-table AppException context
    private final int valueWidth;  // byte width of each value in a block list slot
    public static final Short FLAG_ADD = new Short((short) 1);

    /** Creates a table over {@code recordId}; {@code mode} selects the layout (0 BRL, 1 FL, 2 MSL, 3 MTL). */
    public SlotTable(LogStore store, int recordId, int slotSize, int mode) throws RecordStoreException {
        this.store = store;
        this.recordId = recordId;
        // In mode 0 the third argument is the byte width of one value (a block id), not the slot
        // width: a slot holds one length byte plus four values of that width, e.g. width 3 gives
        // 1 + 4*3 = 13 bytes. The raw argument is kept as valueWidth below.
        this.slotSize = (mode == 0) ? sizeForCount(slotSize) : slotSize;
        data = this.store.getRecord(this.recordId);
        count = countValid();
        byte[] scratchBuffer;
        String tag;
        int width;
        switch (mode) {
            case 1: tag = "FL"; scratchBuffer = null; width = 0; break;
            case 2: tag = "MSL";  scratchBuffer = null; width = 0; break;
            case 3:
                tag = "MTL";
                scratchBuffer = new byte[data.length];
                // The MTL kind counters are rebuilt from the stored slots on every load, because
                // they are only cached in memory and never written to the record.
                for (int k = 0; k < count; k++) {
                    adjustCount(AppException.readBigEndian(this.slotSize, data, k * this.slotSize), 1);
                }
                width = 0; break;
            case 0: tag = "BRL"; scratchBuffer = null; width = slotSize; break;
            default: tag = "UNKNOWN"; scratchBuffer = null; width = 0; break;
        }
        this.valueWidth = width;
        this.scratch = scratchBuffer;
        this.logger = AppException.create(tag);
        this.blockLoader = null;
        this.blockList = null;
        this.kindIndex = null;
        this.items = null;
        this.itemIndexes = null;
    }

    /** Constructor used by SHL mode (nested block list + index table). */
    public SlotTable(LogStore store, BlockLoader loader,
                     int slotSize, int blockIdWidth, int kindSlotSize) throws RecordStoreException {
        this.store = store;
        this.recordId = 2;
        this.slotSize = slotSize;
        this.data = this.store.getRecord(this.recordId);
        this.count = countValid();
        // The scratch buffer is sized to the record as first read, so it is only reused while a
        // shifted tail is strictly shorter than that original length.
        this.scratch = new byte[data.length];
        this.blockLoader = loader;
        // The block list (record 6) is a mode 0 table, so blockIdWidth is the byte width of one
        // block id, not the slot width.
        this.blockList = new SlotTable(store, 6, blockIdWidth, 0);
        // The kind index (record 9) is an MTL table whose slot i holds the kind of slot i of this
        // table, so both tables must be shifted together on every insert and remove.
        this.kindIndex = new SlotTable(store, 9, kindSlotSize, 3);
        this.items = new Vector(this.count + 50);
        this.itemIndexes = new Vector(this.count + 50);
        this.logger = AppException.create("SHL");
        this.valueWidth = 0;
    }

    // ---------------------------------------------------------------
    // Low-level helpers
    // ---------------------------------------------------------------

    /**
     * Counts the occupied slots from the start of the record, stopping at
     * the first empty one.
     */
    private int countValid() {
        int cnt = 0;
        // The limit makes sure only whole slots are read; a trailing partial slot is never
        // counted.
        int limit = data.length - (slotSize - 1);
        for (int offset = 0; offset < limit; offset += slotSize) {
            // Counting stops at the first all-zero slot, so the tables rely on occupied slots
            // being packed at the front. A zero gap hides every slot after it.
            if (!AppException.anyNonZero(slotSize, data, offset)) break;
            cnt++;
        }
        return cnt;
    }

    /** Writes the in-memory data array to the backing RMS record. */
    public final void save() throws RecordStoreException {
        store.saveRecord(data, recordId);
    }

    /** Writes the data array through {@code store.writeRecord}; used by {@link #flush}. */
    private void writeToOpenStore() throws RecordStoreException {
        store.writeRecord(data, recordId);
    }

    /** Converts a slot index (1-based) to a byte offset. */
    private int offsetOf(int index) {
        // Block list slots are 1-based, so index 0 maps to a negative offset. readItem returns an
        // empty array for it and clearSlot refuses it.
        return (index - 1) * slotSize;
    }

    /** Reads the values stored in slot {@code index}. */
    private int[] readItem(int index) {
        int offset = offsetOf(index);
        if (offset < 0 || offset > data.length - slotSize || offset % slotSize != 0) {
            return AppException.emptyIntArray;
        }
        // The first byte of a block list slot is its value count. Up to 255 values can be encoded,
        // but only four of them fit in the slot width.
        int len = (data[offset] & 0xFF);
        if (len == 0) return AppException.emptyIntArray;
        int[] result = new int[len];
        int cursor = offset + 1;
        for (int k = 0; k < len; k++) {
            result[k] = AppException.readBigEndian(valueWidth, data, cursor + k * valueWidth);
        }
        return result;
    }

    /** Writes {@code values} into slot {@code index}. */
    private void writeItem(int index, int[] values) {
        int offset = offsetOf(index);
        int recordLen = data.length;
        // The record is doubled only once here, so a slot index more than one record length past
        // the end would still write out of bounds.
        if (offset > recordLen - slotSize) {
            // Slot doesn't fit: grow the record to twice its size.
            logger.logError("InF");
            byte[] grown = new byte[recordLen * 2];
            System.arraycopy(data, 0, grown, 0, recordLen);
            data = grown;
        }
        encodeInts(this.data, values, offset, this.valueWidth);
        // count is incremented even when an existing slot is overwritten, so it can drift above
        // the number of occupied slots.
        this.count++;
    }

    /** Zeroes slot {@code index}. */
    private boolean clearSlot(int index) {
        if (index <= 0) return false;
        int offset = offsetOf(index);
        for (int k = 0; k < slotSize; k++) {
            data[offset + k] = 0;
        }
        count--;
        return true;
    }

    /** Encodes {@code [n, v0..v(n-1)]} at {@code offset}. */
    private static int encodeInts(byte[] dest, int[] values, int offset, int valueWidth) {
        int i = offset;
        dest[i++] = (byte) values.length;
        for (int k = 0; k < values.length; k++) {
            AppException.writeBigEndian(values[k], valueWidth, dest, i);
            i += valueWidth;
        }
        return i - offset;
    }

    public static int sizeForCount(int n) { return 1 + n * 4; }

    /** Pops every slot in the table. */
    public final void popAll() {
        // This drains every slot in memory; nothing is persisted until save is called.
        popValues(this.count);
    }

    /** Pops and clears the last slot; returns its value or -1 when empty. */
    public final int popLast() {
        int nvalues = this.count;
        if (nvalues <= 0) return -1;
        int offset = (nvalues - 1) * this.slotSize;
        int v = AppException.readBigEndian(this.slotSize, data, offset);
        // Zero or negative values are never pushed (pushValue ignores v < 1), so reading one here
        // means the stored table is corrupt.
        if (v <= 0) throw new IllegalStateException("invFbIdx");
        AppException.writeBigEndian(0, this.slotSize, data, offset);
        this.count = nvalues - 1;
        return v;
    }

    /** Removes up to {@code requested} slots from the end of the table. */
    public final int[] popValues(int requested) {
        int np = requested < 0 ? 0 : requested;
        int available = this.count;
        if (available < np) np = available;
        if (np <= 0) return AppException.emptyIntArray;
        int[] out = new int[np];
        for (int i = 0; i < np; i++) {
            out[i] = popLast();
        }
        return out;
    }

    /** Pops slots and persists the table in one call. */
    public final int[] popAndSave(int n) throws RecordStoreException {
        int[] removed = popValues(n);
        save();
        return removed;
    }

    /** Appends a positive blockIndex to the end of the table. */
    public final void pushValue(int v) {
        if (v < 1) return;
        int offset = this.count * this.slotSize;
        // The check leaves room for a full slot at offset; doubling the record is enough because
        // each push adds only one slot.
        if (offset >= data.length - (slotSize - 1)) {
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        AppException.writeBigEndian(v, this.slotSize, data, offset);
        this.count++;
    }

    /** Appends the provided positive values in order. */
    public final void pushAll(int[] values) {
        for (int i = 0; i < values.length; i++) pushValue(values[i]);
    }

    /** Pushes one value and persists the table immediately. */
    public final void pushAndSave(int v) throws RecordStoreException {
        pushValue(v);
        save();
    }

    /** Searches the table for {@code needle}. */
    public final boolean contains(int needle) {
        int nSlots = this.count;
        for (int offset = 0; offset < nSlots * slotSize; offset += slotSize) {
            if (needle == AppException.readBigEndian(slotSize, data, offset)) return true;
        }
        return false;
    }

    /** Increments the counter of the slot keyed by {@code key}, or adds a new slot, then saves. */
    public final synchronized void addOrIncrement(long key, Short flag) throws RecordStoreException {
        boolean found = false;
        for (int i = 0; i < count; i++) {
            int offset = i * slotSize;
            // MSL slot layout: a 2-byte flags/counter at offset 0, then an 8-byte key at offset 2,
            // so slotSize must be at least 10.
            long slotKey = AppException.readLong(data, offset + 2);
            if (key != slotKey) continue;
            short flags = AppException.readShort(data, offset);
            short counter = flags;
            // This compares references, so only the shared FLAG_ADD instance counts as an add; an
            // equal Short created elsewhere takes the error path.
            if (flag == FLAG_ADD) {
                // The low three bits act as a saturating counter that stops at 7. The higher flag
                // bits are carried over because the whole short is incremented.
                if ((flags & 7) < 7) counter = (short) (flags + 1);
            } else {
                logger.logError("ausF", null, false);
            }
            AppException.writeShort(counter, data, offset);
            found = true;
            break;
        }
        if (!found) insertNew(key, flag);
        save();
    }

    /** Serializes the in-memory table into a length-prefixed byte array. */
    public final synchronized byte[] serialize() throws IOException {
        // Output format: a 2-byte slot count, then the raw bytes of the occupied slots, e.g. 3
        // slots of 10 bytes give 32 bytes.
        int usedBytes = count * slotSize;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2 + usedBytes);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeShort(count);
        if (count > 0) dos.write(data, 0, usedBytes);
        return bos.toByteArray();
    }

    /** Clears every slot in the table and saves it if it held any. */
    public final synchronized void clear() throws RecordStoreException {
        boolean wasDirty = count != 0;
        int bytes = count * slotSize;
        for (int i = 0; i < bytes; i++) data[i] = 0;
        count = 0;
        if (wasDirty) save();
    }

    /** Writes a fresh slot with {@code [short flags, long key]} layout. */
    private void insertNew(long key, Short flag) {
        int offset = count * slotSize;
        // When the record is full the new key is logged and dropped instead of growing the record.
        if (offset >= data.length) {
            logger.logError("msl:admi");
            return;
        }
        int flags = 0;
        if (flag == FLAG_ADD) flags = 1;
        else logger.logError("bamsF", null, false);
        AppException.writeShort((short) flags, data, offset);
        AppException.writeLong(key, data, offset + 2);
        count++;
    }

    /** Implementation of the text-table insert path. */
    private synchronized void insertAt(int kind, int index) {
        if (index < 0 || index > count)
            throw new ArrayIndexOutOfBoundsException("MTL:bih");
        int offsetInBytes = index * slotSize;
        int currentLen = data.length;
        // This compares a slot count with a byte length, so growth starts only when the count
        // reaches the record's byte size.
        if (count >= data.length) {
            logger.logError("MTL:bimt");
            byte[] grown = new byte[currentLen * 2];
            System.arraycopy(data, 0, grown, 0, currentLen);
            data = grown;
        }
        // The shift moves the tail up to the old record end minus one slot, so the last slot of
        // the old length is overwritten and lost.
        int remaining = currentLen - slotSize - offsetInBytes;
        byte[] buffer = (remaining > 0 && scratch != null && remaining < scratch.length)
                ? scratch : new byte[remaining];
        System.arraycopy(data, offsetInBytes, buffer, 0, remaining);
        AppException.writeBigEndian(kind, slotSize, data, offsetInBytes);
        System.arraycopy(buffer, 0, data, offsetInBytes + slotSize, remaining);
        count++;
        adjustCount(kind, 1);
    }

    /** Implementation of the text-table remove path. */
    private synchronized boolean removeAt(int index) {
        int currentLen = count * slotSize;
        if (index < 0) return false;
        int offset = index * slotSize;
        int removedVal = AppException.readBigEndian(slotSize, data, offset);
        if (offset + slotSize < currentLen) {
            int remaining = currentLen - (offset + slotSize);
            byte[] buffer = (remaining > 0 && scratch != null && remaining < scratch.length)
                    ? scratch : new byte[remaining];
            System.arraycopy(data, offset + slotSize, buffer, 0, remaining);
            System.arraycopy(buffer, 0, data, offset, remaining);
        }
        // After the left shift the last used slot holds a stale copy, so it is zeroed to keep the
        // occupied slots packed for countValid.
        for (int k = currentLen - slotSize; k < currentLen; k++) {
            data[k] = 0;
        }
        count--;
        // Kind counters must follow every remove, or countOfType drifts from the stored index.
        adjustCount(removedVal, -1);
        return true;
    }

    /** Returns every index whose first value equals {@code needle} (or any when needle==-1). */
    private synchronized Vector indicesOf(int needle) {
        Vector out = new Vector();
        for (int i = 0; i < count; i++) {
            if (needle == -1 || AppException.readBigEndian(slotSize, data, i * slotSize) == needle) {
                out.addElement(AppException.cachedInteger(i));
            }
        }
        return out;
    }

    /** Returns the cached count for the specified kind (1/2/-1). */
    private synchronized int countOf(int kind) {
        int c;
        switch (kind) {
            case 1: c = countType1; break;
            case 2: c = countType2; break;
            case -1: c = countAll; break;
            default: c = 0; break;
        }
        return c;
    }

    /** Adds {@code delta} to the cached counters of the given kind. */
    private synchronized void adjustCount(int kind, int delta) {
        switch (kind) {
            // Kind -1 gets delta added twice, once here and once after the switch.
            case -1: countAll += delta; break;
            case 1: countType1 += delta; break;
            case 2: countType2 += delta; break;
            default: return; // unknown kind — leave caches untouched
        }
        // Every known kind also updates the running total, so countAll covers kinds 1 and 2 plus
        // any -1 adjustments.
        countAll += delta;
    }

    public final synchronized int[] readBlocks(int index) {
        return blockList.readItem(index);
    }

    public final synchronized int valueAt(int index) {
        if (index < 0 || index >= count)
            throw new ArrayIndexOutOfBoundsException("inI");
        return AppException.readBigEndian(slotSize, data, index * slotSize);
    }

    /**
     * Inserts {@code item} into slot {@code slotIndex}, shifting the slots
     * after it right in the record body. Persists nothing directly.
     *
     * @param item     the MailMessage to place at this slot
     * @param slotIndex 0-based slot position in the record body
     */
    public final synchronized void insertItem(MailMessage item, int slotIndex) {
        if (slotIndex < 0 || slotIndex > count) {
            throw new ArrayIndexOutOfBoundsException("inI2");
        }

        int slotOffset = slotIndex * slotSize;
        int currentLen = data.length;

        // Grow the record when its last slot is already occupied.
        int lastSlot = AppException.readBigEndian(slotSize, data, currentLen - slotSize);
        if (lastSlot > 0) {
            logger.logError("InF");
            byte[] grown = new byte[currentLen * 2];
            System.arraycopy(data, 0, grown, 0, currentLen);
            data = grown;
        }

        // Shift everything after slotIndex right by one slot size.
        int remaining = currentLen - slotSize - slotOffset;
        byte[] tmp = (remaining > 0 && scratch != null && remaining < scratch.length)
                ? scratch : new byte[remaining];
        System.arraycopy(data, slotOffset, tmp, 0, remaining);

        AppException.writeBigEndian(item.recordId, slotSize, data, slotOffset);
        System.arraycopy(tmp, 0, data, slotOffset + slotSize, remaining);
        // The message's block ids are stored in block list slot item.recordId, which is the value
        // written into this table's slot.
        blockList.writeItem(item.recordId, item.blockIds);

        // Keep the in-memory object cache aligned with the shifted slot.
        int insertAt = AppException.insertSorted(item, items);
        itemIndexes.insertElementAt(AppException.cachedInteger(slotIndex), insertAt);
        // Cached entries after the new one (list and slots share the date order) move one slot on.
        for (int i = insertAt + 1; i < itemIndexes.size(); i++) {
            Integer slot = (Integer) itemIndexes.elementAt(i);
            Integer shifted = AppException.cachedInteger(slot.intValue() + 1);
            itemIndexes.setElementAt(shifted, i);
        }

        count++;
        // The kind index is shifted at the same position so it stays aligned with this table.
        kindIndex.insertAt(item.getType(), slotIndex);
    }

    /**
     * Returns {@code true} when a cached MailMessage with the same slot has
     * the same UID. Pure in-memory check.
     */
    public final synchronized boolean hasItem(MailMessage item) throws Exception {
        int recordId = item.recordId;
        long uid = item.uniqueId;
        for (int i = 0; i < items.size(); i++) {
            MailMessage cached = (MailMessage) items.elementAt(i);
            if (cached.recordId == recordId) {
                // The first cached message with a matching slot decides the result; later
                // duplicates are never checked.
                return cached.uniqueId == uid;
            }
        }
        return false;
    }

    /**
     * Removes the slot holding the message's recordId from this SlotTable,
     * shifting subsequent slots left. Returns {@code true} when a slot was
     * actually removed.
     */
    public final synchronized boolean removeItem(MailMessage item) {
        int recordId = item.recordId;
        int matchIndex = -1;
        for (int i = 0, n = count; matchIndex == -1 && i < n; i++) {
            int candidate = AppException.readBigEndian(slotSize, data, i * slotSize);
            if (candidate == recordId) {
                matchIndex = i;
            }
        }
        // No match gives -1, which removeIndex treats as nothing removed.
        return removeIndex(matchIndex);
    }

    /**
     * Writes this table and the block list within one open store session,
     * then saves the index table.
     */
    public final synchronized void flush() throws RecordStoreException {
        // This holds the loader's lock across open, both writes and close, so the store is not
        // opened or closed by block loads while the table and block list are written.
        synchronized (RecordCacheBase.LOCK) {
            try {
                store.openStore();
                writeToOpenStore();
                blockList.writeToOpenStore();
            } finally {
                store.closeStore();
            }
        }
        kindIndex.save();
    }

    /** Returns the highest non-zero slot index or -1 when empty. */
    public final synchronized int lastValidIndex() {
        int n = this.count;
        if (n == 0) return -1;
        for (int idx = n - 1; idx >= 0; idx--) {
            int v = valueAt(idx);
            if (v > 0) return idx;
        }
        return -1;
    }

    /** Remove the slot at index (shifts following slots down). */
    public final synchronized boolean removeIndex(int index) {
        int usedBytes = count * slotSize;
        if (index < 0) return false;
        int offsetInBytes = index * slotSize;
        // The block list slot number is read before the shift, because the shift overwrites this
        // position.
        int slotIndex = valueAt(index);
        if (offsetInBytes + slotSize < usedBytes) {
            byte[] buffer = new byte[usedBytes - (offsetInBytes + slotSize)];
            System.arraycopy(data, offsetInBytes + slotSize, buffer, 0, buffer.length);
            System.arraycopy(buffer, 0, data, offsetInBytes, buffer.length);
        }
        for (int k = usedBytes - slotSize; k < usedBytes; k++) {
            data[k] = 0;
        }

        // Freeing the block list entry keeps the block list from keeping offsets of a removed
        // message.
        blockList.clearSlot(slotIndex);
        int itemIndex = itemIndexes.indexOf(
                AppException.cachedInteger(index));
        if (itemIndex != -1) {
            MailMessage cached = (MailMessage) items.elementAt(itemIndex);
            // The detached message is reset so callers holding it cannot reach its old blocks.
            cached.blockIds = AppException.emptyIntArray;
            cached.recordId = -1;
            items.removeElementAt(itemIndex);
            itemIndexes.removeElementAt(itemIndex);
        }
        // Cached slots after the removed one move down by one to follow the left shift of the
        // slots. They are found by slot number: messages of the same date sit in the cache list
        // in the opposite order to their slots.
        for (int i = 0; i < itemIndexes.size(); i++) {
            Integer it = (Integer) itemIndexes.elementAt(i);
            if (it.intValue() > index) {
                Integer shifted = AppException.cachedInteger(it.intValue() - 1);
                itemIndexes.setElementAt(shifted, i);
            }
        }
        count--;
        // Removing from the kind index last keeps both tables aligned and gives the method's
        // result.
        return this.kindIndex.removeAt(index);
    }

    /** Returns the MailMessage slot object at {index} (creating it if needed). */
    public final synchronized MailMessage getItem(int index) {
        if (index < 0 || index >= count)
            throw new ArrayIndexOutOfBoundsException("inI3");
        return loadItem(index, null);
    }

    /** Drops the cached offsets of slot {@code index} and clears its block list entry. */
    public final synchronized void releaseItem(int index) {
        
        int ownerIdx = itemIndexes.indexOf(
            AppException.cachedInteger(index));
        if (ownerIdx != -1) {
            MailMessage cached = (MailMessage) items.elementAt(ownerIdx);
            cached.blockIds = AppException.emptyIntArray;
        }
        blockList.clearSlot(valueAt(index));
    }

    /**
     * Loads MailMessage slots of {@code kind}, stopping once
     * {@code maxNew} of them were newly loaded, and returns them as a
     * {@link Vector}.
     */
    public final synchronized Vector collectItems(int maxNew, int kind) {
        Vector indices = kindIndex.indicesOf(kind);
        Vector result = new Vector();
        Object[] out = new Object[1];
        int collected = 0;
        // maxNew limits only newly loaded messages; cached ones are still added but not counted,
        // so the result can hold more than maxNew entries.
        for (int i = 0; i < indices.size() && i < count && collected < maxNew; i++) {
            int slotIndex = ((Integer) indices.elementAt(i)).intValue();
            MailMessage message = loadItem(slotIndex, out);
            // loadItem always sets out[0], because the out array is passed, so the unboxing cannot
            // fail on null.
            boolean inserted = ((Boolean) out[0]).booleanValue();
            if (message != null) {
                result.addElement(message);
                if (inserted) collected++;
            }
        }
        return result;
    }

    /** Internal loader used by {@link #collectItems} and friends. */
    private synchronized MailMessage loadItem(int index, Object[] isNewOut) {
        Boolean isNew = null;
        MailMessage cached = null;
        Integer key = AppException.cachedInteger(index);
        int ownerIdx = itemIndexes.indexOf(key);
        if (ownerIdx == -1) {
            int recordId = valueAt(index);
            int[] blockIds = blockList.readItem(recordId);
            // The check comes after readItem, which returns an empty array for recordId < 1 instead of
            // failing.
            if (recordId < 1) {
                throw AppException.wrap(logger, "blh.rId=" + recordId);
            }
            try {
                cached = blockLoader.load(recordId, blockIds);
                isNew = FMain.boolTrue;
                int idx = AppException.insertSorted(cached, items);
                itemIndexes.insertElementAt(key, idx);
            } catch (Exception e) {
                throw AppException.wrap(logger, "blh=" + recordId, e, false);
            }
            // Yielding after each block load lets other threads run during long collectItems
            // scans.
            AppException.yieldThread();
        } else {
            cached = (MailMessage) items.elementAt(ownerIdx);
            isNew = FMain.boolFalse;
        }
        if (isNewOut != null && isNewOut.length > 0) isNewOut[0] = isNew;
        return cached;
    }

    /** Returns the latest non-deleted block's timestamp or 0. */
    public final synchronized long readLast() {
        int last = lastValidIndex();
        if (last < 0) return 0;
        int slot = valueAt(last);
        try {
            return blockLoader.timestampOf(slot);
        } catch (Exception e) {
            logger.logError("gdoOh", e);
        } catch (OutOfMemoryError err) {
            logger.logError("gdh1", FMain.oomError);
        }
        return 0L;
    }

    /** Returns whether slot {@code index} has a cached message. */
    public final boolean containsItem(int index) {
        return itemIndexes.contains(AppException.cachedInteger(index));
    }

    /** Returns the cached count for the supplied kind iD. */
    public final int countOfType(int kind) {
        return kindIndex.countOf(kind);
    }

}
