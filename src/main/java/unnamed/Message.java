/*
 * Holds one record (account id, a flag byte, a date and name, email and subject strings) and moves
 * it between memory, a data stream and PageStore. writeTo serialises the key followed by the
 * fields, and readFrom reads back everything after the key. sync persists the record through
 * PageStore while holding RecordCache.lock, and the flag methods take the same lock. getDateString
 * and getDisplayName cache their display strings, and readFrom and markNow clear those caches when
 * the underlying values change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Message {
    public static final Long ZERO = new Long(0L);

    /**
     * updateField compares tags by reference, so only these exact instances match; PHONE_TAG, like
     * any tag other than EMAIL_TAG, ends up setting subject.
     */
    public static final Object EMAIL_TAG = new Object();

    public static final Object PHONE_TAG = new Object();

    /**
     * writeTo unboxes this, so it must be non-null before writeTo or sync is called.
     */
    public Long key;

    public long accountId;

    /**
     * Bit 1 drives createMarkAction's label and folder's ref count, isImportant tests bit 16, and
     * toggleFlag ORs in 64 when the change is marked as modified.
     */
    public byte flags;

    public long date;

    public String name = "";

    public String email = "";

    public String subject = "";

    /**
     * Slot of this record in PageStore; the keyed constructor starts it at 0 and each successful
     * sync replaces it with commitWrite's result.
     */
    public int slot;

    /**
     * getStatus checks this for null, but toggleFlag dereferences it without checking.
     */
    public volatile Account folder;

    public String cachedLabel;

    /**
     * Built by getDisplayName and cleared by readFrom and markNow.
     */
    public String cachedName;

    public volatile ContentScreen loader;

    /**
     * Ring links; the no-arg constructor points both at the object itself, while the keyed
     * constructor leaves them null.
     */
    public Message next;

    public Message prev;

    public Message() {
        this.next = this;
        this.prev = this;
    }

    public Message(Long key) {
        this.key = key;
        this.slot = 0;
    }

    /**
     * Reads from accountId onward. writeTo writes the key first, so the caller must consume that
     * long before calling this.
     */
    public final void readFrom(DataInputStream stream) {
        // The read order must match writeTo exactly, minus the leading key; any IOException
        // escapes unchecked through rethrow.
        try {
            this.accountId = stream.readLong();
            this.flags = stream.readByte();
            this.date = stream.readLong();
            this.name = stream.readUTF();
            this.email = stream.readUTF();
            this.subject = stream.readUTF();
            // Labels made from the old values are dropped.
            this.cachedLabel = null;
            this.cachedName = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Layout is key, accountId, one flag byte, date, then three writeUTF strings, each a 2-byte
     * length plus modified UTF-8; a string over 65535 encoded bytes makes writeUTF throw, and that
     * exception is rethrown.
     */
    public final void writeTo(DataOutputStream stream) {
        try {
            stream.writeLong(this.key.longValue());
            stream.writeLong(this.accountId);
            stream.writeByte(this.flags);
            stream.writeLong(this.date);
            stream.writeUTF(this.name);
            stream.writeUTF(this.email);
            stream.writeUTF(this.subject);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Leaves key, accountId, slot, folder and the cached labels untouched.
     */
    public final void copyFrom(Message other) {
        this.flags = other.flags;
        this.date = other.date;
        this.name = other.name;
        this.email = other.email;
        this.subject = other.subject;
    }

    /**
     * When PageStore is not open nothing is written and slot keeps its value; failures are logged
     * with code 20 rather than thrown.
     */
    public final void sync() {
        try {
            synchronized(RecordCache.lock) {
                if (PageStore.isOpen()) {
                    DataOutputStream out = PageStore.beginWrite();
                    this.writeTo(out);
                    // The stored slot is replaced by whatever commitWrite returns.
                    this.slot = PageStore.commitWrite(this.slot);
                }

            }
        } catch (Exception e) {
            AppUtils.logError(20, e);
        }
    }

    /**
     * Returns 3 when the record has no folder, otherwise the type of the folder's store.
     */
    public final int getStatus() {
        if (this.folder == null) {
            return 3;
        } else {
            return this.folder.store.type;
        }
    }

    /**
     * True if any bit of mask is set, so mask 17 matches either bit 1 or bit 16.
     */
    public final boolean isFlagSet(int mask) {
        synchronized(RecordCache.lock) {
            return (this.flags & mask) != 0;
        }
    }

    public final void toggleFlag(int mask, boolean modified) {
        synchronized(RecordCache.lock) {
            // XOR flips the masked bits. For mask 1, flags 0 becomes 1, and the re-read below then
            // passes -1 to adjustRefCount; flipping back passes +1.
            this.flags = (byte)(this.flags ^ mask);
            if (mask == 1) {
                this.folder.adjustRefCount(this.isFlagSet(1) ? -1 : 1);
            }

            if (modified) {
                this.flags = (byte)(this.flags | 64);
                this.folder.store.scheduleFlush();
            }

            if (PageStore.isOpen()) {
                // Writes after the possible OR of 64, so the stored byte includes the modified
                // bit.
                PageStore.writeMarker(this.slot, 16, this.flags);
                return;
            }
        }

    }

    public final boolean isImportant() {
        return this.isFlagSet(16);
    }

    /**
     * The update is an Object[] of {tag, String}. EMAIL_TAG sets email, and any other tag sets
     * subject.
     */
    public final void updateField(Object update) {
        // Throws ClassCastException if update is not an Object[] or its second element is not a
        // String.
        Object[] parts = (Object[])update;
        Object tag = parts[0];
        String value = (String)parts[1];
        if (tag == EMAIL_TAG) {
            this.email = value;
        } else {
            this.subject = value;
        }

    }

    /**
     * Expects name to be non-null; readFrom and the field default both supply strings.
     */
    public final boolean hasName() {
        if (this.name.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kept in cachedLabel, apart from getDisplayName's cachedName, until markNow, readFrom or
     * RecordCache.clearDateLabels clears it.
     */
    public final String getDateString() {
        if (this.cachedLabel == null) {
            this.cachedLabel = AppUtils.formatRelativeTime(this.date);
        }

        return this.cachedLabel;
    }

    /**
     * With name "Ann" and email "a@b" the result is "Ann <a@b>". With an empty name it is just the
     * email, which may itself be empty.
     */
    public final String getDisplayName() {
        if (this.cachedName == null) {
            if (this.hasName()) {
                if (this.email.length() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(this.name);
                    buffer.append(' ').append('<');
                    buffer.append(this.email);
                    buffer.append('>');
                    this.cachedName = buffer.toString();
                } else {
                    this.cachedName = this.name;
                }
            } else {
                this.cachedName = this.email;
            }
        }

        return this.cachedName;
    }

    public final Item createMarkAction() {
        return new Item(this.isFlagSet(1) ? "Mark as Unread" : "Mark as Read", "*9", null, 12);
    }

    public final void markNow() {
        // Clearing the caches makes the labels reflect the new date and name on the next call.
        this.date = AppUtils.getClockTime();
        this.cachedLabel = null;
        this.cachedName = null;
        // Persists the new date through PageStore, then hands this same object to
        // contactStore.replaceItem.
        this.sync();
        RecordCache.contactStore.replaceItem(this);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
