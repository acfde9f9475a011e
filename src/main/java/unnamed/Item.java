package unnamed;

/**
 * Key, title, kind and type are fixed at construction; data and flags may change later. Title and
 * kind may be null.
 */
public final class Item {
    public final String key;
    public final String title;
    public final PopupMenu kind;
    public final int type;
    public Object data;
    public int flags;
    
    public Item(String key, String title, PopupMenu kind, int type) {
        this.key = key;
        this.title = title;
        this.kind = kind;
        this.type = type;
    }

    /** Creates an item with no title. */
    public Item(String key, int type) {
        this(key, null, null, type);
    }

    /** Creates an item with no title and attached data. */
    public Item(String key, int type, Object value) {
        this(key, type);
        data = value;
    }
}
