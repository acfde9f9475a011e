package unnamed;

import java.io.DataInputStream;

/**
 * One account, feed or mob held by a RecordCache. Only id, type and name are stored (flushMeta).
 */
public final class Account {
    public final RecordCache store;
    public long id;
    public byte type;
    public String name;

    // Unread items of this record; RecordCache.unreadCount holds the store-wide total.
    public int refCount;

    public Account(RecordCache store, DataInputStream in) {
        this.store = store;
        try {
            this.id = in.readLong();
            this.type = in.readByte();
            this.name = in.readUTF();
        } catch (Throwable thrown) {
            // Checked exceptions propagate unchanged without being declared.
            throw rethrow(thrown);
        }
    }

    public final void adjustRefCount(int delta) {
        synchronized (RecordCache.lock) {
            refCount += delta;
            store.unreadCount += delta;
        }
    }

    public final String subtitle() {
        return AppUtils.unreadLabel(refCount, null);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
