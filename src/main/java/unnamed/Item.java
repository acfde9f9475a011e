package unnamed;

/**
 * Label, hint, submenu and action are fixed at construction; data and position may change later.
 * Hint and submenu may be null.
 */
public final class Item {
    public final String label;
    public final String hint;
    public final PopupMenu submenu;
    public final int action;
    public Object data;
    public int position;
    
    public Item(String label, String hint, PopupMenu submenu, int action) {
        this.label = label;
        this.hint = hint;
        this.submenu = submenu;
        this.action = action;
    }

    /** Creates an item with no hint. */
    public Item(String label, int action) {
        this(label, null, null, action);
    }

    /** Creates an item with no hint and attached data. */
    public Item(String label, int action, Object value) {
        this(label, action);
        data = value;
    }
}
