/*
 * Keeps an in-memory, sorted, doubly linked list of Message items per store, indexed by key, and
 * persists it to PageStore page chains. For store types 0 to 2 it also keeps a table of Account
 * records and links each item to its record. Changes come from server streams (applyUpdate,
 * applyRemovals, applyFullIndex, applyKeyUpdate), are saved lazily through
 * markMetaDirty/markIndexDirty and then flushMeta/flushIndex, and are reported back through
 * writeDelta, writeUpdates and writeRemovedKeys. All instances synchronize on one static lock, and
 * loadFromStore reads back exactly the layouts that flushMeta and flushIndex write.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordCache {
    /**
     * One monitor shared by every store, so a method of one cache may call into another, or
     * re-enter its own synchronized methods, without lock-order problems.
     */
    public static final Object lock = new Object();
    public static RecordCache inboxStore;
    public static RecordCache feedStore;
    public static RecordCache mobStore;
    public static RecordCache contactStore;
    public static RecordCache adStore;

    /**
     * Shared by all instances but only filled by type 3 (enqueueItem), persisted on chain 8 and
     * restored by loadFromStore for type 3.
     */
    private static final Vector pendingKeys = new Vector();
    /**
     * Static, so one pending network flush covers all stores; set by scheduleFlush and cleared by
     * writeUpdates.
     */
    private static volatile boolean flushScheduled = false;

    /**
     * Mirrors recordList: every record is added to or removed from both together, the table for
     * lookup by id and the vector for order.
     */
    private final Hashtable recordsById = new Hashtable();
    public final Vector recordList = new Vector();
    /**
     * Ids of records deleted locally; they stay here until clearRemovedKeys, and are saved with
     * the records by flushMeta.
     */
    private Vector removedKeys = new Vector();

    /**
     * Items reachable by key; insertItem and removeItem keep this map and the linked list in step,
     * while putItem adds to the map alone.
     */
    public final Hashtable itemsByKey = new Hashtable();
    public final Message head; // sentinel node of the sorted item list
    /**
     * Highest date seen (the key for type 1); raised in linkSorted, only reset by clearAll, never
     * lowered on removal.
     */
    public volatile long maxTime;
    public volatile int unreadCount;
    public final int type;
    public final String name;
    public final String recordsLabel;
    private final int metaSlot;
    private final int indexSlot;
    private final int removedKeysTag;
    private final FClient client;
    public volatile MailboxScreen listener;
    /**
     * The dirty flags coalesce saves: the first change schedules one delayed flush and later
     * changes do nothing until the flush clears the flag.
     */
    private boolean indexDirty;
    private boolean metaDirty;

    /**
     * metaSlot and indexSlot name the page chains for records and for the item index;
     * removedKeysTag is written ahead of removed keys.
     */
    public RecordCache(FClient client, int type, String name, String recordsLabel,
                       int metaSlot, int indexSlot, int removedKeysTag) {
        this.unreadCount = 0;
        this.indexDirty = false;
        this.metaDirty = false;
        this.client = client;
        this.type = type;
        this.name = name;
        this.recordsLabel = recordsLabel;
        this.metaSlot = metaSlot;
        this.indexSlot = indexSlot;
        this.removedKeysTag = removedKeysTag;
        this.head = new Message();
    }

    /**
     * Types 0 to 2 link items to Account records by accountId; types 3 and 4 do not.
     */
    private boolean isValidType() {
        return type == 0 || type == 1 || type == 2;
    }

    /**
     * Keys are boxed as Long to match the table; returns null when no record has that id.
     */
    public final Account entryByKey(long key) {
        synchronized (lock) {
            return (Account) recordsById.get(new Long(key));
        }
    }

    public final Account firstRecord() {
        synchronized (lock) {
            if (recordList.size() == 0) return null;
            return (Account) recordList.firstElement();
        }
    }

    public final Message itemByKey(long key) {
        synchronized (lock) {
            return (Message) itemsByKey.get(new Long(key));
        }
    }

    /**
     * Rebuilds the cache from PageStore; an IOException is handed to AppUtils.logAndThrow tagged
     * with the type.
     */
    public final void loadFromStore() {
        try {
            synchronized (lock) {
                DataInputStream in;
                // Type 3 restores pending keys from chain 8, and type 4 has no record section.
                // Other types read records and then removed keys from metaSlot, in the layout
                // flushMeta writes.
                if (type == 3) {
                    in = PageStore.readChain(8);
                    AppUtils.readLongVector(in, pendingKeys);
                } else if (type != 4) {
                    in = PageStore.readChain(metaSlot);
                    readRecords(in);
                    AppUtils.readLongVector(in, removedKeys);
                }

                in = PageStore.readChain(indexSlot);
                // Index layout from flushIndex: an unsigned short count then that many slot
                // numbers, each naming a chain that starts with the item key.
                int count = in.readUnsignedShort();
                final int[] slots = new int[count];
                for (int i = 0; i < count; i++) slots[i] = in.readUnsignedShort();
                for (int i = 0; i < slots.length; i++) {
                    in = PageStore.readChain(slots[i]);
                    Long key = new Long(in.readLong());
                    Message msg = new Message(key);
                    msg.readFrom(in);
                    // Items are reinserted in stored order; for types 0 to 2 an item whose account
                    // is unknown is dropped again inside insertItem.
                    insertItem(msg, slots[i]);
                }
            }
        } catch (IOException ioe) {
            AppUtils.logAndThrow(2, Integer.toString(type), ioe);
        }
    }

    /**
     * Merges a batch of items; the code treats scratch from offset as the same bytes that in is
     * reading, so each item's raw bytes can be copied to storage unchanged.
     */
    public final void applyUpdate(DataInputStream in, byte[] scratch, int offset) {
        try {
            long minTime = AppUtils.getTrialTime();
            synchronized (lock) {
                int count = in.readUnsignedShort();
                // Skips the two count bytes in scratch so offset lines up with the first item key.
                offset += 2;
                int remaining = in.available();
                for (int i = 0; i < count; i++) {
                    Long key = new Long(in.readLong());
                    Message msg = (Message) itemsByKey.get(key);
                    if (msg == null) {
                        msg = new Message(key);
                    } else {
                        releaseItem(msg);
                    }
                    msg.readFrom(in);
                    // Bytes taken by this item, key included: with 100 available before and 60
                    // after, consumed is 40, and scratch[offset, offset+40) is what gets stored.
                    int consumed = remaining - in.available();

                    int slot = 0;
                    // Items older than the trial time are neither stored nor inserted, except in
                    // types 3 and 4, which keep everything. An item already held (linked) is
                    // inserted again, so its count dropped above comes back; evictExpired drops it.
                    if (msg.date > minTime || type == 3 || type == 4 || msg.next != null) {
                        if (PageStore.isOpen()) slot = PageStore.writeData(msg.slot, scratch, offset, consumed);
                        insertItem(msg, slot);
                    }
                    // Advanced even for skipped items so offset stays aligned with the stream.
                    offset += consumed;
                    remaining = in.available();
                }
                notifyIndex();
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Applies per-key flag changes from the server, then settles items carrying flag 64.
     */
    public final void applyRemovals(DataInputStream in) {
        try {
            synchronized (lock) {
                int count = in.readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    Long key = new Long(in.readLong());
                    final byte flags = in.readByte();
                    Message msg = (Message) itemsByKey.get(key);
                    if (msg != null) {
                        // Bit 16 removes the item; otherwise bit 1 is brought into line with the
                        // server value.
                        if ((flags & 16) != 0) removeItem(msg);
                        else if ((flags & 1) != (msg.flags & 1)) msg.toggleFlag(1, false);
                    }
                }

                // removeItem leaves msg.next intact, so the walk continues safely after removing
                // msg.
                for (Message msg = head.next; msg != head; msg = msg.next) {
                    if (msg.isFlagSet(64)) {
                        if (msg.isImportant()) removeItem(msg);
                        else msg.toggleFlag(64, false);
                    }
                }
                notifyIndex();
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Builds a separate circular list under a fresh sentinel; the items are not added to any cache
     * map and no storage is written.
     */
    public static Message readItemList(DataInputStream in) throws IOException {
        Message head = new Message();
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            Long key = new Long(in.readLong());
            Message msg = new Message(key);
            msg.readFrom(in);
            msg.next = head;
            msg.prev = head.prev;
            msg.next.prev = msg;
            msg.prev.next = msg;
        }
        return head;
    }

    /**
     * Keeps one Message per key in the map: an existing one absorbs the new data and is returned,
     * so callers should use the result; the list is not touched.
     */
    public final Message putItem(Message incoming) {
        synchronized (lock) {
            Message active = (Message) itemsByKey.get(incoming.key);
            if (active != null) {
                active.copyFrom(incoming);
                return active;
            } else {
                itemsByKey.put(incoming.key, incoming);
                return incoming;
            }
        }
    }

    /**
     * Reads four of the static stores, which must all be assigned before this is called.
     * adStore is not consulted.
     */
    public static boolean hasPendingWork(long since) {
        boolean result;
        synchronized (lock) {
            result =
                    flushScheduled
                            || pendingKeys.size() > 0
                            || inboxStore.removedKeys.size() > 0
                            || feedStore.removedKeys.size() > 0
                            || mobStore.removedKeys.size() > 0
                            || contactStore.maxTime > since;
        }
        return result;
    }

    /**
     * Frees every item's storage chain (only when the store is open), then empties all in-memory
     * state.
     */
    public final void clearAll() {
        synchronized (lock) {
            if (PageStore.isOpen()) {
                for (Message msg = head.next; msg != head; msg = msg.next) {
                    PageStore.freeChain(msg.slot);
                }
            }
            maxTime = 0;
            unreadCount = 0;
            itemsByKey.clear();
            // Relinking the sentinel to itself is what marks the circular list empty.
            head.next = head;
            head.prev = head;
            if (isValidType()) {
                recordsById.clear();
                recordList.removeAllElements();
                removedKeys.removeAllElements();
                notifyChanged();
            }
            notifyIndex();
        }
    }

    /**
     * Walks from the tail; unlink keeps msg.prev, so stepping back after a removal still works.
     */
    public final void evictExpired() {
        synchronized (lock) {
            long minTime = AppUtils.getTrialTime();
            boolean dirty = false;
            for (Message msg = head.prev; msg != head; msg = msg.prev) {
                if (msg.date < minTime) {
                    removeItem(msg);
                    dirty = true;
                }
            }
            if (dirty) notifyIndex();
        }
    }

    /**
     * Removes up to count items from the tail and returns how many could not be removed: asking
     * for 5 with 3 items returns 2.
     */
    public final int evictItems(int count) {
        while (count > 0 && itemsByKey.size() > 0) {
            removeItem(head.prev);
            --count;
        }
        notifyIndex();
        return count;
    }

    /**
     * After the update, every item without bit 128 is removed and survivors have the bit cleared,
     * so the next prune starts over.
     */
    public final void applyUpdateAndPrune(DataInputStream in, byte[] scratch, int offset) {
        synchronized (lock) {
            applyUpdate(in, scratch, offset);
            Message msg = head.next;
            while (msg != head) {
                if (msg.isFlagSet(128)) msg.toggleFlag(128, false);
                else removeItem(msg);

                msg = msg.next;
            }
        }
    }

    public final void clearDateLabels() {
        synchronized (lock) {
            for (Message msg = head.next; msg != head; msg = msg.next) {
                msg.cachedLabel = null;
            }
        }
    }

    public final void clearLoaders() {
        synchronized (lock) {
            for (Message msg = head.next; msg != head; msg = msg.next) {
                msg.loader = null;
            }
        }
    }

    /**
     * Replaces all records, then relinks each item to its new record, dropping items whose account
     * is gone.
     */
    public final void applyFullIndex(DataInputStream in) {
        synchronized (lock) {
            readRecords(in);
            for (Message msg = head.next; msg != head; msg = msg.next) {
                Account record = entryByKey(msg.accountId);
                if (record == null) {
                    removeItem(msg);
                } else {
                    msg.folder = record;
                    // Fresh records start counting here, under the same conditions insertItem
                    // uses.
                    if (!msg.isFlagSet(1) && !msg.isImportant()) ++record.refCount;
                }
            }
            notifyChanged();
        }
    }

    /**
     * Appends one record from the stream without clearing the existing ones.
     */
    public final void loadRecords(DataInputStream in) {
        synchronized (lock) {
            readRecord(in);
            notifyChanged();
        }
    }

    /**
     * The Account constructor must consume exactly the fields flushMeta writes for each record;
     * the count is a signed short.
     */
    private void readRecords(DataInputStream in) {
        try {
            recordsById.clear();
            recordList.removeAllElements();
            for (short count = in.readShort(); count > 0; --count) readRecord(in);
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    private void readRecord(DataInputStream in) {
        Account record = new Account(this, in);
        recordsById.put(new Long(record.id), record);
        recordList.addElement(record);
    }

    /**
     * Deletes the record locally, remembers its id for the server, and drops every item linked to
     * it.
     */
    public final void removeRecord(Account account) {
        synchronized (lock) {
            recordsById.remove(new Long(account.id));
            recordList.removeElement(account);
            removedKeys.addElement(new Long(account.id));
            detachRecord(account);
            markMetaDirty();
            client.homeScreen.refresh();
        }
    }

    /**
     * Compares by identity with msg.folder; the walk continues after removal because unlink keeps
     * msg.next.
     */
    public final void detachRecord(Account account) {
        synchronized (lock) {
            Message msg = head.next;
            while (msg != head) {
                if (msg.folder == account) removeItem(msg);
                msg = msg.next;
            }
            notifyIndex();
        }
    }

    /**
     * Writing does not clear removedKeys; only clearRemovedKeys does.
     */
    public final void writeRemovedKeys(DataOutputStream out) {
        try {
            synchronized (lock) {
                // Writes nothing, not even the tag, when there are no removals.
                if (removedKeys.size() > 0) {
                    out.writeInt(removedKeysTag);
                    AppUtils.writeLongVector(out, removedKeys);
                }
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    public final void clearRemovedKeys() {
        synchronized (lock) {
            removedKeys.removeAllElements();
            markMetaDirty();
        }
    }

    /**
     * Type 0 keeps non-important items in the list, flagged 16 and uncounted, while every other
     * case removes the item outright.
     */
    public final void enqueueItem(Message msg) {
        synchronized (lock) {
            if (type == 0) {
                if (!msg.isImportant()) {
                    releaseItem(msg);
                    msg.toggleFlag(16, true);
                }
            } else {
                removeItem(msg);
                markIndexDirty();
            }
            // The key is saved at once so a restart still reports it through writeDelta.
            if (type == 3) {
                pendingKeys.addElement(msg.key);
                persistPending();
            }
        }
    }

    /**
     * Reports items carrying flag 64 as key and flag byte pairs, preceded by the tag and a count.
     */
    public final void writeUpdates(DataOutputStream out) {
        try {
            synchronized (lock) {
                Vector dirty = new Vector();
                for (Message msg = head.next; msg != head; msg = msg.next) {
                    if (msg.isFlagSet(64)) dirty.addElement(msg);
                }
                if (dirty.size() > 0) {
                    out.writeInt(43);
                    out.writeShort(dirty.size());
                    for (Enumeration en = dirty.elements(); en.hasMoreElements(); ) {
                        Message msg = (Message) en.nextElement();
                        out.writeLong(msg.key);
                        out.writeByte(msg.flags);
                    }
                }
                // Cleared even when nothing was written, which lets scheduleFlush queue the next
                // task.
                flushScheduled = false;
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    public final void clearPending() {
        synchronized (lock) {
            pendingKeys.removeAllElements();
            persistPending();
        }
    }

    /**
     * Re-sorts msg after its sort field changed; the map is not changed.
     */
    public final void replaceItem(Message msg) {
        synchronized (lock) {
            linkSorted(msg);
            markIndexDirty();
            if (listener != null) listener.contactChanged(msg);
        }
    }

    /**
     * Case-insensitive match that skips important items and returns the first hit in list order; a
     * null name throws NullPointerException.
     */
    public final Message findByEmail(String name) {
        String query = name.toLowerCase();
        synchronized (lock) {
            for (Message msg = head.next; msg != head; msg = msg.next) {
                if (!msg.isImportant() && query.equals(msg.email.toLowerCase())) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Sends items newer than since (marker 1, with slot) and pending keys (marker 2), ending with
     * -1; nothing is written when neither exists.
     */
    public final void writeDelta(DataOutputStream out, long since) {
        try {
            synchronized (lock) {
                if (maxTime > since || pendingKeys.size() > 0) {
                    out.writeInt(22);

                    for (Message msg = head.next; msg != head; msg = msg.next) {
                        if (msg.date > since) {
                            out.writeByte(1);
                            out.writeShort(msg.slot);
                            msg.writeTo(out);
                        }
                    }

                    for (Enumeration en = pendingKeys.elements(); en.hasMoreElements(); ) {
                        Long key = (Long) en.nextElement();
                        out.writeByte(2);
                        out.writeLong(key);
                    }

                    // End marker after both sections.
                    out.writeByte(-1);
                }
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Finds the item by storage slot and moves it under a new key in the map; if no slot matches,
     * nothing changes.
     */
    public final void applyKeyUpdate(DataInputStream in) {
        try {
            synchronized (lock) {
                int slot = in.readUnsignedShort();
                Long key = new Long(in.readLong());
                Message msg = head.next;
                while (msg != head) {
                    if (msg.slot == slot) {
                        itemsByKey.remove(msg.key);
                        msg.key = key;
                        itemsByKey.put(key, msg);
                        msg.sync();
                        break;
                    }
                    msg = msg.next;
                }
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Math.abs of the remainder keeps the index in 0 to size-1: nextInt -7 with 3 items gives -1,
     * so index 1.
     */
    public final Message pickRandomItem() {
        synchronized (lock) {
            if (itemsByKey.size() > 0) {
                int target = Math.abs(AppUtils.random.nextInt() % itemsByKey.size());
                Message msg = head.next;
                for (int i = 0; i < target; i++) msg = msg.next;
                return msg;
            }
            return null;
        }
    }

    /**
     * Does nothing when the store is closed, and write errors are ignored.
     */
    private void persistPending() {
        try {
            if (!PageStore.isOpen()) return;
            DataOutputStream out = PageStore.beginWrite();
            AppUtils.writeLongVector(out, pendingKeys);
            PageStore.commitWrite(8);
        } catch (IOException ioe) {
        }
    }

    private void notifyChanged() {
        markMetaDirty();
        if (listener != null) listener.invalidateAccounts();
        client.homeScreen.refresh();
    }

    /**
     * Event 13 triggers the metadata flush.
     */
    private void markMetaDirty() {
        if (!metaDirty) {
            metaDirty = true;
            client.scheduleDelayed(13, this);
        }
    }

    /**
     * Writes the record layout that loadFromStore reads: record count, then id, type byte and UTF
     * name each, then removed keys.
     */
    public final void flushMeta() {
        try {
            if (PageStore.isOpen()) {
                synchronized (lock) {
                    if (metaDirty) {
                        DataOutputStream out = PageStore.beginWrite();
                        out.writeShort(recordList.size());
                        for (Enumeration en = recordList.elements(); en.hasMoreElements(); ) {
                            Account record = (Account) en.nextElement();
                            out.writeLong(record.id);
                            out.writeByte(record.type);
                            out.writeUTF(record.name);
                        }
                        AppUtils.writeLongVector(out, removedKeys);
                        PageStore.commitWrite(metaSlot);
                        metaDirty = false;
                    }
                }
            }
        } catch (IOException ioe) {
            AppUtils.logError(26, ioe);
        }
    }

    private void notifyIndex() {
        markIndexDirty();
        if (listener != null) listener.invalidateContacts();
    }

    /**
     * Event 5 triggers the index flush.
     */
    private void markIndexDirty() {
        if (!indexDirty) {
            indexDirty = true;
            client.scheduleDelayed(5, this);
        }
    }

    /**
     * Queues one network task a second later; further calls do nothing until writeUpdates resets
     * the flag.
     */
    public final void scheduleFlush() {
        if (!flushScheduled) {
            flushScheduled = true;
            client.delayedTimer.schedule(new NetworkTask(16, client, ""), 1000L);
        }
    }

    /**
     * Counts items first, since the stored count precedes the slots.
     */
    public final void flushIndex() {
        try {
            if (PageStore.isOpen()) {
                synchronized (lock) {
                    if (indexDirty) {
                        int count = 0;
                        for (Message msg = head.next; msg != head; msg = msg.next) ++count;
                        DataOutputStream out = PageStore.beginWrite();
                        out.writeShort(count);
                        // Written tail to head so that on reload each item sorts before all others
                        // already inserted, and linkSorted stops at the first step.
                        for (Message msg = head.prev; msg != head; msg = msg.prev) {
                            out.writeShort(msg.slot);
                        }
                        PageStore.commitWrite(indexSlot);
                        indexDirty = false;
                    }
                }
            }
        } catch (IOException ioe) {
            AppUtils.logError(13, ioe);
        }
    }

    /**
     * Sets the slot before linking; for types 0 to 2 an item with no matching account is removed
     * at once, which also frees its slot.
     */
    private void insertItem(Message msg, int slot) {
        itemsByKey.put(msg.key, msg);
        msg.slot = slot;
        linkSorted(msg);
        if (isValidType()) {
            msg.folder = entryByKey(msg.accountId);
            if (msg.folder == null) {
                removeItem(msg);
            } else if (!msg.isFlagSet(1) && !msg.isImportant()) {
                msg.folder.adjustRefCount(1);
            }
        }
    }

    /**
     * Type 3 keeps items in ascending order of lowercase display name. Every other type keeps them
     * newest date first. msg may already be linked, here or (a found contact) in another list; the
     * walk starts at its old neighbour when that is in this cache and msg still sorts after it.
     */
    private void linkSorted(Message msg) {
        // unlink leaves msg.prev set, so the old neighbour can still serve as a starting point
        // below.
        unlink(msg);

        long date = msg.date;
        Message anchor = head;
        if (type == 3) {
            String name = msg.getDisplayName().toLowerCase();
            if (msg.prev != null && msg.prev != head && msg.prev.key != null && itemsByKey.get(msg.prev.key) == msg.prev
                    && name.compareTo(msg.prev.getDisplayName().toLowerCase()) >= 0)
                anchor = msg.prev;
            while (anchor.next != head
                    && name.compareTo(anchor.next.getDisplayName().toLowerCase()) > 0)
                anchor = anchor.next;
        } else {
            // Dates 50, 40, 30 and a new 35: the walk passes 50 and 40, stops before 30, and
            // inserts between 40 and 30; equal dates go before existing ones.
            if (msg.prev != null && msg.prev != head && date <= msg.prev.date) anchor = msg.prev;
            while (anchor.next != head && date < anchor.next.date) anchor = anchor.next;
        }
        // Splices msg between anchor and its successor; the sentinel makes this work at either
        // end.
        msg.next = anchor.next;
        msg.prev = anchor;
        msg.prev.next = msg;
        msg.next.prev = msg;

        // Type 1 tracks the highest key instead of the highest date.
        if (type == 1) {
            if (msg.key > maxTime) maxTime = msg.key;
        } else {
            if (date > maxTime) maxTime = date;
        }
    }

    /**
     * A never-linked message has next null and is skipped; its own next and prev are left as they
     * were.
     */
    private static void unlink(Message msg) {
        if (msg.next != null) {
            msg.next.prev = msg.prev;
            msg.prev.next = msg.next;
        }
    }

    /**
     * Undoes exactly the reference count that insertItem added, under the same conditions.
     */
    private void releaseItem(Message msg) {
        if (isValidType() && !msg.isFlagSet(1) && !msg.isImportant() && msg.folder != null)
            msg.folder.adjustRefCount(-1);
    }

    private void removeItem(Message msg) {
        // Acts only when the map holds this very object for the key; otherwise logs the key and
        // leaves the list alone.
        if (itemsByKey.remove(msg.key) == msg) {
            unlink(msg);
            releaseItem(msg);
            if (PageStore.isOpen()) PageStore.freeChain(msg.slot);
        } else {
            AppUtils.logErrorWithTag(15, msg.key.toString(), null);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(e) so the statement reads as a throw and needs no return
        // value.
        throw (T) thrown;
    }
}
