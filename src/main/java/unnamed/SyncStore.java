/*
 * Holds one synced collection of Message items together with the accounts they belong to, and
 * keeps both in step across memory, page storage and server streams. Items sit in a circular
 * doubly linked list anchored at head, sorted by date with the newest first (by display name for
 * type 3), and itemsByKey indexes them by key. entries and entriesById hold the accounts; in types
 * 0 to 2 each account counts its items that are neither flag 1 nor important. Most public methods
 * take the static lock, which every store shares. Changes mark the header or the order dirty,
 * which schedules one delayed call on the client until saveHeader or saveOrder writes that record
 * back.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SyncStore {
    public static final Object lock = new Object();

    public static SyncStore inbox;
    public static SyncStore feeds;
    public static SyncStore mobs;
    public static SyncStore contacts;
    public static SyncStore ads;

    /**
     * Keys queued by enqueue on a type 3 store. The vector is static, so it is shared by every
     * store; it is persisted in slot 8 and sent by writeChanges as type 2 records.
     */
    private static final Vector pendingIds = new Vector();

    private final Hashtable entriesById = new Hashtable();
    public final Vector entries = new Vector();
    public final Vector removedIds = new Vector();
    public final Hashtable itemsByKey = new Hashtable();
    /**
     * Sentinel of the circular item list. An empty list has head.next and head.prev both pointing
     * at head.
     */
    public final Message head;

    /**
     * For type 1 this is the largest item key seen, otherwise the largest item date. writeChanges
     * and hasPending compare it with a time.
     */
    public volatile long maxTime;
    public volatile int changeCount = 0;

    public final int type;
    public final String name;
    public final String title;

    private final int metaSlot;
    private final int dataSlot;
    private final int syncTag;
    private final FClient client;

    public volatile TabbedListScreen listener;

    /**
     * Set once a save has been scheduled and cleared only by saveOrder or saveHeader, so many
     * changes in a row lead to a single scheduled call each.
     */
    private boolean orderDirty = false;
    private boolean headerDirty = false;

    public SyncStore(FClient client, int type, String name, String title, int metaSlot, int dataSlot, int syncTag) {
        this.client = client;
        this.type = type;
        this.name = name;
        this.title = title;
        this.metaSlot = metaSlot;
        this.dataSlot = dataSlot;
        this.syncTag = syncTag;
        this.head = new Message();
    }

    /**
     * Only types 0 to 2 keep accounts, link items to them as folders and maintain their reference
     * counts.
     */
    private boolean hasAccounts() {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    public final Account findById(long id) {
        synchronized (lock) {
            return (Account) entriesById.get(new Long(id));
        }
    }

    public final Account firstEntry() {
        synchronized (lock) {
            return entries.size() == 0 ? null : (Account) entries.firstElement();
        }
    }

    public final Message findItem(long key) {
        synchronized (lock) {
            return (Message) itemsByKey.get(new Long(key));
        }
    }

    // Local storage

    public final void load() {
        // Restores the store from page storage. Type 3 reads the shared pending queue from slot 8,
        // and types other than 3 and 4 read their accounts and removed ids from metaSlot. dataSlot
        // then holds a count followed by that many slot numbers, and each of those chains holds an
        // item's key followed by its body. Read errors are passed to logAndThrow.
        try {
            synchronized (lock) {
                DataInputStream in;
                if (type == 3) {
                    in = PageStore.readChain(8);
                    AppUtils.readLongVector(in, pendingIds);
                } else if (type != 4) {
                    in = PageStore.readChain(metaSlot);
                    reset(in);
                    AppUtils.readLongVector(in, removedIds);
                }

                in = PageStore.readChain(dataSlot);
                int[] ids = new int[in.readUnsignedShort()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readUnsignedShort();
                }

                // saveOrder writes the slots from the list's tail backwards, so each insert here
                // stops right after head after a single comparison.
                for (int i = 0; i < ids.length; i++) {
                    in = PageStore.readChain(ids[i]);
                    Message item = new Message(new Long(in.readLong()));
                    item.readFrom(in);
                    insert(item, ids[i]);
                }
            }
        } catch (IOException e) {
            AppUtils.logAndThrow(2, Integer.toString(type), e);
        }
    }

    /**
     * Parses a count and then that many item records from in, which must read the same bytes as
     * buf starting at offset. offset is advanced alongside, so each record's raw bytes, key
     * included, can be copied to storage. For example, with offset 100 the first record starts at
     * 102, and a 40-byte record moves the next one to 142.
     */
    public final void readDelta(DataInputStream in, byte[] buf, int offset) throws IOException {
        final long now = AppUtils.getTrialTime();
        synchronized (lock) {
            int n = in.readUnsignedShort();
            offset += 2;
            int avail = in.available();
            for (int i = 0; i < n; i++) {
                Long key = new Long(in.readLong());
                Message item = (Message) itemsByKey.get(key);
                if (item == null) {
                    item = new Message(key);
                } else {
                    // An existing item gives back its account reference before it is re-read,
                    // because the new flags may change whether it counts; insert adds the
                    // reference again.
                    releaseRef(item);
                }

                item.readFrom(in);
                int len = avail - in.available();
                // Except in types 3 and 4, items whose date is not after now are read past but not
                // stored. writeData receives the item's current slot and returns the slot the
                // record is kept in; slot 0 is used when storage is closed.
                if (item.date > now || type == 3 || type == 4) {
                    int slot = 0;
                    if (PageStore.isOpen()) {
                        slot = PageStore.writeData(item.slot, buf, offset, len);
                    }
                    insert(item, slot);
                }

                offset += len;
                avail = in.available();
            }

            notifyListener();
        }
    }

    /**
     * Applies server state changes. Each record is a key and a mask: bit 0x10 removes the item,
     * and bit 1 is copied to the item's flag 1 when the two differ. Unknown keys are skipped.
     * Afterwards every item still carrying flag 64 is removed if it is important; otherwise that
     * flag is cleared.
     */
    public final void applyUpdates(DataInputStream in) throws IOException {
        synchronized (lock) {
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                Long key = new Long(in.readLong());
                byte mask = in.readByte();
                Message item = (Message) itemsByKey.get(key);
                if (item != null) {
                    if ((mask & 0x10) != 0) {
                        removeItem(item);
                    } else if ((mask & 1) != (item.flags & 1)) {
                        item.toggleFlag(1, false);
                    }
                }
            }

            // Removing inside this loop works because unlink leaves the removed item's own next
            // pointer intact, so the walk continues to its old successor.
            for (Message item = head; (item = item.next) != head;) {
                if (item.isFlagSet(64)) {
                    if (item.isImportant()) {
                        removeItem(item);
                    } else {
                        item.toggleFlag(64, false);
                    }
                }
            }

            notifyListener();
        }
    }

    /**
     * Builds a standalone list that is neither indexed nor stored, appending each record before
     * the sentinel so the stream order is kept.
     */
    public static Message readList(DataInputStream in) throws IOException {
        Message list = new Message();
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            Long key = new Long(in.readLong());
            Message item = new Message(key);
            item.readFrom(in);
            item.next = list;
            item.prev = list.prev;
            item.next.prev = item;
            item.prev.next = item;
        }
        return list;
    }

    /**
     * Returns the instance kept in itemsByKey. An existing one is updated from the argument;
     * otherwise the argument is indexed, though not linked into the list.
     */
    public final Message addOrMerge(Message item) {
        synchronized (lock) {
            Message existing = (Message) itemsByKey.get(item.key);
            if (existing != null) {
                existing.copyFrom(item);
                return existing;
            } else {
                itemsByKey.put(item.key, item);
                return item;
            }
        }
    }

    /**
     * True when any sync work is waiting: queued keys, removed accounts in the inbox, feeds or
     * mobs stores, or contacts newer than now.
     */
    public static boolean hasPending(long now) {
        synchronized (lock) {
            return pendingIds.size() > 0
                    || inbox.removedIds.size() > 0
                    || feeds.removedIds.size() > 0
                    || mobs.removedIds.size() > 0
                    || contacts.maxTime > now;
        }
    }

    /**
     * Frees every item's storage chain and empties the list and index. For account-keeping types
     * it also empties the accounts and removed ids.
     */
    public final void clear() {
        synchronized (lock) {
            if (PageStore.isOpen()) {
                for (Message item = head; (item = item.next) != head;) {
                    PageStore.freeChain(item.slot);
                }
            }

            maxTime = 0;
            changeCount = 0;
            itemsByKey.clear();
            head.next = head;
            head.prev = head;

            if (hasAccounts()) {
                notifyChanged();
                entriesById.clear();
                entries.removeAllElements();
                removedIds.removeAllElements();
            }
            notifyListener();
        }
    }

    public final void expire() {
        synchronized (lock) {
            final long now = AppUtils.getTrialTime();
            boolean changed = false;
            // Walks from the tail and removes every item whose date is before now.
            for (Message item = head; (item = item.prev) != head;) {
                if (item.date < now) {
                    removeItem(item);
                    changed = true;
                }
            }
            if (changed) {
                notifyListener();
            }
        }
    }

    /**
     * Removes up to count items from the tail of the list. It returns how many of the requested
     * removals could not be made because the store ran empty; asking for 5 with 3 items returns 2.
     */
    public final int evict(int count) {
        while (count > 0 && itemsByKey.size() > 0) {
            removeItem(head.prev);
            count--;
        }
        notifyListener();
        return count;
    }

    public final void applyDelta(DataInputStream in, byte[] buf, int offset) throws IOException {
        synchronized (lock) {
            readDelta(in, buf, offset);

            // Remove items without flag 128 and clear that flag on the others
            for (Message item = head; (item = item.next) != head;) {
                if (item.isFlagSet(128)) {
                    item.toggleFlag(128, false);
                } else {
                    removeItem(item);
                }
            }
        }
    }

    public final void clearPayloads() {
        synchronized (lock) {
            for (Message item = head; (item = item.next) != head;) {
                item.loader = null;
            }
        }
    }

    public final void clearNames() {
        synchronized (lock) {
            for (Message item = head; (item = item.next) != head;) {
                item.cachedLabel = null;
            }
        }
    }

    /**
     * Replaces the accounts from the stream, then relinks each item to its account by id. Items
     * whose account is gone are dropped, and the rest are counted into the new accounts.
     */
    public final void applyRemote(DataInputStream in) throws IOException {
        synchronized (lock) {
            reset(in);
            for (Message item = head; (item = item.next) != head;) {
                Account entry = findById(item.accountId);
                if (entry == null) {
                    removeItem(item);
                } else {
                    item.folder = entry;
                    // Busy items are left out, as insert and releaseRef leave them out.
                    if (!item.isFlagSet(1) && !item.isImportant()) {
                        entry.refCount++;
                    }
                }
            }

            notifyChanged();
        }
    }

    /**
     * Appends one account read from the stream without clearing the existing ones.
     */
    public final void applyFull(DataInputStream in) throws IOException {
        synchronized (lock) {
            readEntry(in);
            notifyChanged();
        }
    }

    private void reset(DataInputStream in) throws IOException {
        entriesById.clear();
        entries.removeAllElements();
        for (int i = in.readShort(); i > 0; i--) {
            readEntry(in);
        }
    }

    private void readEntry(DataInputStream in) throws IOException {
        Account entry = new Account(null, in);
        entriesById.put(new Long(entry.id), entry);
        entries.addElement(entry);
    }

    /**
     * Drops an account, records its id for writeRemovedIds to report, and removes all of its
     * items.
     */
    public final void removeEntry(Account entry) {
        synchronized (lock) {
            entriesById.remove(new Long(entry.id));
            entries.removeElement(entry);
            removedIds.addElement(new Long(entry.id));
            detachEntry(entry);
            markHeaderDirty();
            client.homeScreen.refresh();
        }
    }

    public final void detachEntry(Account entry) {
        synchronized (lock) {
            for (Message item = head; (item = item.next) != head;) {
                if (item.folder == entry) {
                    removeItem(item);
                }
            }
            notifyListener();
        }
    }

    /**
     * Writes nothing when no account was removed; otherwise writes the store's syncTag followed by
     * the ids.
     */
    public final void writeRemovedIds(DataOutputStream out) throws IOException {
        synchronized (lock) {
            if (removedIds.size() > 0) {
                out.writeInt(syncTag);
                AppUtils.writeLongVector(out, removedIds);
            }
        }
    }

    public final void clearRemoved() {
        synchronized (lock) {
            removedIds.removeAllElements();
            markHeaderDirty();
        }
    }

    /**
     * Type 0 keeps the item in the list, releasing its account reference and setting flag 16
     * unless it is important. Other types remove it at once. Type 3 also queues its key for
     * writeChanges and persists the queue.
     */
    public final void enqueue(Message item) {
        synchronized (lock) {
            if (type == 0) {
                if (!item.isImportant()) {
                    releaseRef(item);
                    item.toggleFlag(16, true);
                }
            } else {
                removeItem(item);
                markOrderDirty();
            }

            if (type == 3) {
                pendingIds.addElement(item.key);
                persistPending();
            }
        }
    }

    /**
     * Sends each item with flag 64 as a key and a flag byte under tag 43. Nothing is written when
     * no item is flagged.
     */
    public final void writeMarked(DataOutputStream out) throws IOException {
        synchronized (lock) {
            Vector marked = new Vector();
            for (Message item = head; (item = item.next) != head;) {
                if (item.isFlagSet(64)) {
                    marked.addElement(item);
                }
            }

            if (marked.size() > 0) {
                out.writeInt(43);
                out.writeShort(marked.size());
                for (Enumeration e = marked.elements(); e.hasMoreElements();) {
                    Message item = (Message) e.nextElement();
                    out.writeLong(item.key);
                    out.writeByte(item.flags);
                }
            }
        }
    }

    public final void clearPending() {
        synchronized (lock) {
            pendingIds.removeAllElements();
            persistPending();
        }
    }

    /**
     * Links an item in sorted position without indexing it by key or giving it a storage slot,
     * then passes it to the listener's replaceItem.
     */
    public final void addItem(Message item) {
        synchronized (lock) {
            linkSorted(item);
            markOrderDirty();
            if (listener != null) {
                listener.replaceItem(item);
            }
        }
    }

    /**
     * Matches the email case-insensitively, skipping important items; the first match in list
     * order is returned.
     */
    public final Message findByName(String name) {
        String lowerName = name.toLowerCase();
        synchronized (lock) {
            for (Message item = head.next; item != head; item = item.next) {
                if (!item.isImportant() && lowerName.equals(item.email.toLowerCase())) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Writes tag 22, then a type 1 record with slot and body for each item dated after minTime, a
     * type 2 record for each queued key, and a -1 end byte. Nothing at all is written when maxTime
     * is not after minTime and the queue is empty.
     */
    public final void writeChanges(DataOutputStream out, long minTime) throws IOException {
        synchronized (lock) {
            if (maxTime > minTime || pendingIds.size() > 0) {
                out.writeInt(22);

                for (Message item = head; (item = item.next) != head;) {
                    if (item.date > minTime) {
                        out.writeByte(1);
                        out.writeShort(item.slot);
                        item.writeTo(out);
                    }
                }

                for (Enumeration e = pendingIds.elements(); e.hasMoreElements();) {
                    final Long id = (Long) e.nextElement();
                    out.writeByte(2);
                    out.writeLong(id);
                }

                out.writeByte(-1);
            }
        }
    }

    /**
     * Reads a slot and a server id, then gives the first item stored in that slot the id as its
     * key and indexes it under that key.
     */
    public final void assignId(DataInputStream in) throws IOException {
        synchronized (lock) {
            int slot = in.readUnsignedShort();
            Long id = new Long(in.readLong());
            for (Message item = head; (item = item.next) != head;) {
                if (item.slot == slot) {
                    item.key = id;
                    itemsByKey.put(id, item);
                    item.sync();
                    break;
                }
            }
        }
    }

    public final Message pickRandom() {
        synchronized (lock) {
            if (itemsByKey.size() > 0) {
                // The remainder lies between -(size-1) and size-1, so abs gives a position from 0
                // to size-1. For example, -7 % 5 is -2, which gives position 2.
                int pos = Math.abs(AppUtils.random.nextInt() % itemsByKey.size());
                Message item = head.next;
                for (int i = 0; i < pos; i++) {
                    item = item.next;
                }
                return item;
            }
            return null;
        }
    }

    /**
     * Rewrites slot 8 with the shared queue; does nothing while storage is closed.
     */
    private void persistPending() {
        try {
            if (!PageStore.isOpen()) {
                return;
            }

            DataOutputStream out = PageStore.beginWrite();
            AppUtils.writeLongVector(out, pendingIds);
            // Slot 8, where load reads the queue back; the data slot holds the order record.
            PageStore.commitWrite(8);
        } catch (IOException e) {
        }
    }

    /**
     * Runs after account changes: schedules a header save, tells the listener to rebuild its
     * account view, and marks the home menu for a rebuild.
     */
    private void notifyChanged() {
        markHeaderDirty();
        if (listener != null) {
            listener.invalidateAccounts();
        }
        client.homeScreen.refresh();
    }

    private void markHeaderDirty() {
        if (!headerDirty) {
            headerDirty = true;
            client.scheduleDelayed(13, this);
        }
    }

    /**
     * Writes the account count, then each account's id, type and name, then the removed ids, to
     * metaSlot, where load reads them back through reset.
     */
    public final void saveHeader() {
        try {
            if (PageStore.isOpen()) {
                synchronized (lock) {
                    if (headerDirty) {
                        DataOutputStream out = PageStore.beginWrite();
                        out.writeShort(entries.size());
                        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
                            Account entry = (Account) e.nextElement();
                            out.writeLong(entry.id);
                            out.writeByte(entry.type);
                            out.writeUTF(entry.name);
                        }
                        AppUtils.writeLongVector(out, removedIds);
                        PageStore.commitWrite(metaSlot);

                        headerDirty = false;
                    }
                }
            }
        } catch (IOException e) {
            AppUtils.logError(26, e);
        }
    }

    public final void saveOrder() {
        try {
            if (PageStore.isOpen()) {
                synchronized (lock) {
                    if (orderDirty) {
                        int length = countItems();
                        DataOutputStream out = PageStore.beginWrite();
                        out.writeShort(length);
                        // Walks backwards, so slots are written from the list's tail to its head.
                        for (Message item = head; (item = item.prev) != head;) {
                            out.writeShort(item.slot);
                        }
                        PageStore.commitWrite(dataSlot);

                        orderDirty = false;
                    }
                }
            }
        } catch (IOException e) {
            AppUtils.logError(13, e);
        }
    }

    private void notifyListener() {
        markOrderDirty();
        if (listener != null) {
            listener.invalidateItems();
        }
    }

    private void markOrderDirty() {
        if (!orderDirty) {
            orderDirty = true;
            client.scheduleDelayed(5, this);
        }
    }

    private int countItems() {
        int count = 0;
        for (Message item = head; (item = item.next) != head;) {
            count++;
        }
        return count;
    }

    /**
     * Indexes the item, stores its slot and links it into the list. In account-keeping types, an
     * item whose account id is unknown is logged and removed again; otherwise it is counted into
     * its account unless it has flag 1 or is important.
     */
    private void insert(Message item, int slot) {
        itemsByKey.put(item.key, item);
        item.slot = slot;
        linkSorted(item);
        if (hasAccounts()) {
            item.folder = findById(item.accountId);
            if (item.folder == null) {
                AppUtils.logErrorWithTag(16, Long.toString(item.accountId), null);
                removeItem(item);
            } else if (!item.isFlagSet(1) && !item.isImportant()) {
                item.folder.adjustRefCount(1);
            }
        }
    }

    /**
     * Places the item after every item with a later date (or, for type 3, after every lower-cased
     * display name that sorts before its own), so it goes in front of any existing equals. The
     * same call re-sorts an item that is already in the list.
     */
    private void linkSorted(Message insert) {
        unlink(insert);

        long insertTime = insert.date;
        Message prev = head;
        // Start from the old neighbour when the item still sorts after it, then walk forward to the
        // sort position
        if (type == 3) {
            String insertName = insert.getDisplayName().toLowerCase();
            if (insert.prev != null && insert.prev != head && insertName.compareTo(insert.prev.getDisplayName().toLowerCase()) > 0) {
                prev = insert.prev;
            }
            while (prev.next != head && insertName.compareTo(prev.next.getDisplayName().toLowerCase()) > 0) {
                prev = prev.next;
            }
        } else {
            if (insert.prev != null && insert.prev != head && insertTime < insert.prev.date) {
                prev = insert.prev;
            }
            while (prev.next != head && insertTime < prev.next.date) {
                prev = prev.next;
            }
        }

        // Splices the item in between prev and prev.next.
        insert.next = prev.next;
        insert.prev = prev;
        insert.prev.next = insert;
        insert.next.prev = insert;

        // maxTime only grows: inserting dates 5 and then 9 leaves it at 9, and removing items does
        // not lower it.
        if (type == 1) {
            if (insert.key > maxTime) {
                maxTime = insert.key;
            }
        } else if (insertTime > maxTime) {
            maxTime = insertTime;
        }
    }

    /**
     * Only the neighbours are repointed. The item keeps its own next and prev, which linkSorted
     * uses as a starting hint and list walks use to step past a removed item. An item with no next
     * was never linked and is left alone.
     */
    private static void unlink(Message item) {
        if (item.next != null) {
            item.next.prev = item.prev;
            item.prev.next = item.next;
        }
    }

    /**
     * Mirrors the count that insert adds: in account-keeping types, only items that are neither
     * flag 1 nor important hold a reference.
     */
    private void releaseRef(Message item) {
        if (hasAccounts() && !item.isFlagSet(1) && !item.isImportant()) {
            if (item.folder != null) {
                item.folder.adjustRefCount(-1);
            }
        }
    }

    /**
     * Acts only if itemsByKey maps the key to this same object; otherwise it logs the key and
     * leaves the list untouched.
     */
    private void removeItem(Message item) {
        if (itemsByKey.remove(item.key) == item) {
            unlink(item);
            releaseRef(item);
            if (PageStore.isOpen()) {
                PageStore.freeChain(item.slot);
            }
        } else {
            AppUtils.logErrorWithTag(15, item.key.toString(), null);
        }
    }

}
