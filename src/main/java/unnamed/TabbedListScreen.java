/*
 * Shows one SyncStore as a scrolling list of ListRow items on three tabs: All (every listed
 * message or contact), a middle tab that holds either the store's accounts or the messages of one
 * chosen account, and Go (rows that switch to other screens). invalidateItems and
 * invalidateAccounts only set flags, and layout rebuilds the lists from the store, measures each
 * row and fixes the scroll. paintBody then draws the tab strip and the rows at the positions
 * layout stored. Key presses and menu commands go through handleGameKey and performAction, which
 * change the selection, open forms or pass the command to the superclass. Four constructors give
 * screen ids 10 to 13, and the recipient, store-into and find-contact variants change what a press
 * on a contact does.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TabbedListScreen extends SoftKeyCanvas {
    /**
     * Picked by model.type in the first constructor, so the entries must stay in type order (0 to
     * 3), and a type above 3 has no entry here.
     */
    public static final String[] HELP_TEXTS = {
    "The latest emails from all your accounts are " +
      "displayed in the first tab.  Press the center key " +
      "to read one.\n\nTo view only the emails for one account, " +
      "go to the middle tab, and select that account.  Use the " +
      "Go tab to go to a different screen.",

    "The latest posts from all your feeds are " +
      "displayed in the first tab.  Press the center key " +
      "to read one.\n\nTo read a single feed, " +
      "go to the middle tab, and select that feed.  Use the " +
      "Go tab to go to a different screen.",

    "Mobs help",

    "This is a list of your most recently used contacts.  " +
      "Select a contact to edit, call, compose to, invite, " +
      "or delete.  If you want to access a contact that is " +
      "not one of your listed recently used contacts, " +
      "select Find Contact from the menu to search through " +
      "all of your contacts stored on the server."
    };

    /** The store this object is displaying */
    private final SyncStore model;

    /** Horizontal tab boundaries in pixels */
    private int[] tabEdges;

    /** Tabs: 0 is All, 1 is name of current store, 2 is Go */
    private int activeTab;

    /** Item lists per tab; tab 2 holds the Go items */
    private Vector[] tabItems;

    /**
     * One row per account of the store, refilled by rebuildAccounts; it is shown in tab 1 whenever
     * no account filter is set, and command 31 puts it back there.
     */
    private Vector accountItems;

    /** Selected item, indexed by tab */
    private int[] selectedIndexes;

    /** Recipients marked on this screen */
    private Vector selectedRecipients;

    /** Screen that opened this chooser */
    private SoftKeyCanvas recipientChooser;

    /** Extra contacts listed before the store's contacts */
    private Message contactRing;

    /** Information to store into the chosen contact */
    private Object storeTarget;

    /** Account the middle tab is filtered by */
    private Account currentFolder = null;

    /**
     * These flags are only set in invalidateItems and invalidateAccounts. The rebuild is deferred to
     * the next layout, which clears them. They are volatile so that a set made on another thread is
     * seen by layout.
     */
    private volatile boolean itemsStale = true;
    private volatile boolean accountsStale = true;

    /**
     * Screen id 10. For type 3 the left key is fixed to Edit and no clock is shown; for other
     * types the key follows the selected row through updateCommand. Only this constructor sets
     * active back to false after initTabs has set it to true.
     */
    public TabbedListScreen(FClient client, SyncStore source) {
        super(client, 10);
        this.model = source;
        title = model.name;
        initTabs();
        active = false;
        if (model.type == 3) {
            setLeftSoftKey("Edit", 37);
        } else {
            updateCommand();
            showClock = true;
        }
        helpText = HELP_TEXTS[model.type];
    }

    /** Special case--choosing recipients for new message */
    public TabbedListScreen(FClient client,
                            Vector recipients,
                            SoftKeyCanvas chooser,
                            Message ring) {
        // Screen id 11: contacts are shown with a choice mark, and the marks are written back into
        // recipients when the user presses Ok (command 34).
        super(client, 11);
        model = SyncStore.contacts;
        selectedRecipients = recipients;
        recipientChooser = chooser;
        contactRing = ring;
        title = "Choose Recipients";
        initTabs();
        setLeftSoftKey("Ok", 34);
        helpText = "Choose existing, or enter new recipients for your message.";
    }

    /** Special case--choosing a contact to store information into */
    public TabbedListScreen(FClient client,
                            SoftKeyCanvas chooser, Object target) {
        // Screen id 12: pressing a contact opens it for editing with target set as its recipient
        // (command 52).
        super(client, 12);
        model = SyncStore.contacts;
        recipientChooser = chooser;
        storeTarget = target;
        title = "Store In Contact";
        initTabs();
        setLeftSoftKey("Cancel", 54);
        helpText = "Choose a contact to store the information into.";
    }

    /** Special case--looking for a contact on the server */
    public TabbedListScreen(FClient client, Message ring) {
        // Screen id 13: only the ring of found contacts is listed, because rebuildItems skips the
        // store walk for this screen.
        super(client, 13);
        model = SyncStore.contacts;
        contactRing = ring;
        title = "Find Contacts";
        initTabs();
        setLeftSoftKey("Keep", 70);
        helpText = "To use a contact you found on the server, highlight the contact and choose Keep.  Then it will be stored on your phone as one of your recently used contacts.";
    }

    /**
     * Shared by every constructor. Tab 1 stays null here; since accountsStale starts true, the
     * first layout fills it through rebuildAccounts. tabEdges has four entries, giving the left
     * and right edge of each of the three tabs. The Go list leaves out the row for the store's own
     * type, so type 0 gets no Inbox row, type 1 no Feeds row and type 3 no Contacts row. Compose
     * and Home are always listed.
     */
    private void initTabs() {
        active = true;
        tabEdges = new int[4];
        activeTab = 0;
        tabItems = new Vector[3];
        tabItems[0] = new Vector();
        accountItems = new Vector();
        selectedIndexes = new int[3];
        Vector menu = new Vector();
        if (model.type != 0) {
            menu.addElement(ListRow.labeledRow(402659352, "Inbox", "*1", 1));
        }
        if (model.type != 1) {
            menu.addElement(ListRow.labeledRow(805312536, "Feeds", "*2", 2));
        }
        menu.addElement(ListRow.labeledRow(1579032, "Compose", "*3", 4));
        if (model.type != 3) {
            menu.addElement(ListRow.labeledRow(404232216, "Contacts", "*4", 5));
        }
        menu.addElement(ListRow.labeledRow(6168, "Home", "*0", 6));
        tabItems[2] = menu;
    }

    /**
     * May be called at any time; the list is only rebuilt at the next layout, so several calls
     * before one layout cost one rebuild.
     */
    public final void invalidateItems() {
        itemsStale = true;
        invalidate();
    }

    public final void invalidateAccounts() {
        accountsStale = true;
        invalidate();
    }

    /**
     * Refills the tab 0 Vector in place, so a filtered list or caller that holds it sees the new
     * rows. Rows from the extra ring come first, then the store's entries for which isImportant is
     * false. The store walk holds SyncStore.lock so the ring cannot change while it is read. The
     * selection goes back to the first row, and the account filter is applied again afterwards
     * because tab 1 holds rows from the old tab 0.
     */
    private void rebuildItems() {
        Vector items = tabItems[0];
        items.removeAllElements();
        if (contactRing != null) {
            Message head = contactRing, cur;
            // The ring head is a sentinel: the loop steps to next before the test, so the head
            // itself is never listed, and a head whose next is itself gives no rows.
            for (cur = head; (cur = cur.next) != head; ) {
                items.addElement(toListItem(cur));
            }
        }
        if (screenId != 13) {
            synchronized (SyncStore.lock) {
                // contacts form a ring starting after head
                Message head = model.head, cur;
                for (cur = head; (cur = cur.next) != head; ) {
                    if (!cur.isImportant()) {
                        items.addElement(toListItem(cur));
                    }
                }
            }
        }
        // Reset because the old index may be past the end of the new list.
        selectedIndexes[0] = 0;
        if (currentFolder != null) {
            // Looks the account up again by id because filterByFolder compares accounts by
            // identity, and the store's entries may be new objects after a sync.
            currentFolder = model.findById(currentFolder.id);
            filterByFolder();
        }
        updateCommand();
    }

    /**
     * While an account filter is set, tab 1 keeps the filtered messages and only accountItems is
     * refreshed; command 31 later shows it.
     */
    private void rebuildAccounts() {
        accountItems.removeAllElements();
        synchronized (SyncStore.lock) {
            for (Enumeration e = model.entries.elements();
                    e.hasMoreElements(); ) {
                accountItems.addElement(ListRow.accountRow((Account)e.nextElement()));
            }
        }
        if (currentFolder == null) {
            tabItems[1] = accountItems;
            selectedIndexes[1] = 0;
        }
        updateCommand();
    }

    /**
     * Outside the recipient chooser selectedRecipients is null and choice keeps its default.
     * Inside it, 2 marks a contact already chosen and 1 one that is not; updateRecipients later
     * reads back the rows whose choice is 2.
     */
    private ListRow toListItem(Message contact) {
        ListRow item = ListRow.fromItem(contact);
        if (selectedRecipients != null) {
            item.choice = selectedRecipients.contains(contact) ? 2 : 1;
        }
        return item;
    }

    /**
     * Replaces the row of one edited contact without a full rebuild and selects the new row. Rows
     * are matched by identity, so a contact with no row is simply inserted. Tab 1 is not
     * refiltered here.
     */
    public final void replaceItem(Message contact) {
        Vector items = tabItems[0];
        synchronized (SyncStore.lock) {
            for (int i = 0; i < items.size(); ++i) {
                ListRow item = (ListRow)items.elementAt(i);
                if (item.message == contact) {
                    items.removeElementAt(i);
                    break;
                }
            }
            // Example: a ring of two contacts and store entries X (hidden), Y, then the contact
            // gives position 2 + 1 = 3, the same index rebuildItems would give it.
            int position = 0;
            Message head = model.head, entry;
            // The list index counts what rebuildItems lists before the contact: every contact of
            // the extra ring, then the store's entries before it that are not hidden. If the
            // contact is not in the store, the count ends at the end of the list.
            if (contactRing != null) {
                for (entry = contactRing; (entry = entry.next) != contactRing; ) {
                    ++position;
                }
            }
            for (entry = head; (entry = entry.next) != head; ) {
                if (entry == contact) break;
                if (!entry.isImportant()) ++position;
            }
            items.insertElementAt(toListItem(contact), position);
            selectedIndexes[0] = position;
        }
        invalidate();
    }

    /**
     * Filters right away instead of waiting for layout, so tab 1 is filled before the next paint.
     * Called from the account rows of tab 1 and from command 46.
     */
    public final void setFolder(Account folder) {
        currentFolder = folder;
        activeTab = 1;
        filterByFolder();
        invalidate();
    }

    /**
     * Keeps the tab 0 rows whose message folder is the same Account object as currentFolder. With
     * no filter set it does nothing, and tab 1 keeps whatever list it had.
     */
    private void filterByFolder() {
        if (currentFolder != null) {
            // The filtered list holds the same ListRow objects as tab 0, so marks and selection
            // flags are shared between the two.
            Vector filtered = new Vector();
            Vector all = tabItems[0];
            for (Enumeration e = all.elements(); e.hasMoreElements(); ) {
                ListRow item = (ListRow)e.nextElement();
                if (item.message.folder == currentFolder) {
                    filtered.addElement(item);
                }
            }
            tabItems[1] = filtered;
            selectedIndexes[1] = 0;
        }
    }

    private boolean isFolderFiltered() {
        return activeTab == 1 && currentFolder != null;
    }

    /**
     * Returns null for an empty tab; otherwise it relies on the stored index being inside the
     * list.
     */
    private ListRow currentItem() {
        if (tabItems[activeTab].size() > 0) {
            return (ListRow)tabItems[activeTab].elementAt(selectedIndexes[activeTab]);
        } else return null;
    }

    public final Message getSelectedContact() {
        ListRow item;
        return (item = currentItem()) != null ? item.message : null;
    }

    /**
     * Stops at the first row without wrapping; invalidate triggers a new layout, which scrolls the
     * new row into view.
     */
    public final void moveUp() {
        if (selectedIndexes[activeTab] > 0) {
            selectedIndexes[activeTab]--;
            invalidate();
        }
    }

    /**
     * Stops at the last row; nothing wraps to the top.
     */
    public final void moveDown() {
        Vector items = tabItems[activeTab];
        int cur = selectedIndexes[activeTab];
        if (cur + 1 < items.size()) {
            selectedIndexes[activeTab]++;
            invalidate();
        }
    }

    /**
     * Used in place of tab switching when the store has no tabs (type 3). It walks back from the
     * selection. If the selected row already starts at or above the top of the view, the view is
     * first scrolled so that row's bottom meets the bottom of the view, and the walk goes on. The
     * first earlier row whose top is at or above scrollOffset becomes the selection, and if there
     * is none, row 0.
     */
    private void pageUp() {
        Vector items = tabItems[activeTab];
        int cur = selectedIndexes[activeTab];
        int i;
        for (i = cur; i > 0; --i) {
            ListRow item = (ListRow)items.elementAt(i);
            if (item.top <= scrollOffset) {
                if (i == cur) { // scroll within the selected item first
                    scrollOffset = item.top + item.height - visibleHeight();
                } else {
                    break;
                }
            }
        }
        selectedIndexes[activeTab] = i;
        invalidate();
    }

    /**
     * The mirror of pageUp, with scrollEnd() as the bottom bound in content coordinates. If the
     * selected row reaches past it, the view is scrolled to the row's top and the bound is read
     * again. The walk stops at the first later row that reaches the bound, or at the last row.
     */
    private void pageDown() {
        Vector items = tabItems[activeTab];
        int cur = selectedIndexes[activeTab], last = items.size() - 1;
        int i = cur;
        int bottomY = scrollEnd();
        while (i < last) {
            ListRow item = (ListRow)items.elementAt(i);
            if (item.top + item.height >= bottomY) {
                if (i == cur) { // scroll within the selected item first
                    scrollOffset = item.top;
                    bottomY = scrollEnd();
                } else {
                    break;
                }
            }
            ++i;
        }
        selectedIndexes[activeTab] = i;
        invalidate();
    }

    /**
     * A message row leaves tab 0, and tab 1 too when the filter is its own account, before the
     * message is passed to model.enqueue. An account row leaves tab 1 and is removed from the
     * store with model.removeEntry.
     */
    public final void deleteSelected() {
        ListRow item;
        if ((item = currentItem()) != null) {
            Message contact = item.message;
            Account account = item.account;
            if (contact != null) {
                removeFromTab(item, 0);
                if (currentFolder != null && currentFolder == contact.folder) {
                    removeFromTab(item, 1);
                }
                model.enqueue(contact);
            } else if (account != null) {
                removeFromTab(item, 1);
                model.removeEntry(account);
            }
            invalidate();
        }
    }

    /**
     * When the removed row was the last one the selection steps back by one. Removing the only row
     * leaves the index at -1; currentItem still returns null because it checks the size first.
     */
    private void removeFromTab(ListRow item, int tab) {
        Vector v = tabItems[tab];
        v.removeElement(item);
        if (selectedIndexes[tab] == v.size()) {
            --selectedIndexes[tab];
        }
    }

    /**
     * Rewrites the caller's Vector in place, in tab 0 order, so the compose form that passed it
     * sees the new recipients.
     */
    private void updateRecipients() {
        selectedRecipients.removeAllElements();
        Vector items = tabItems[0];
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ListRow item = (ListRow)e.nextElement();
            if (item.choice == 2) {
                selectedRecipients.addElement(item.message);
            }
        }
    }

    /**
     * Only stores with tabs take the left key from the selected row. Row kinds not listed leave
     * the key unchanged, and an empty tab gets Back.
     */
    private void updateCommand() {
        if (model.type != 3) {
            ListRow item = currentItem();
            if (item == null) {
                setLeftSoftKey("Back", 54);
            } else {
                switch (item.kind) {
                case 0:
                case 1:
                    setLeftSoftKey("Read", 9);
                    break;
                case 2:
                    setLeftSoftKey("Post", 50);
                    break;
                case 7:
                    setLeftSoftKey("Go To", 9);
                    break;
                case 8:
                    setLeftSoftKey("View", 9);
                    break;
                default:
                    break;
                }
            }
        }
    }

    public final void layout() {
        // Each flag is cleared before its rebuild, so a request made during the rebuild is kept
        // for the next layout.
        if (itemsStale) {
            itemsStale = false;
            rebuildItems();
        }
        if (accountsStale) {
            accountsStale = false;
            rebuildAccounts();
        }
        // Tab widths are 35%, 45% and 20% of the screen; for a width of 240 the edges are 0, 84,
        // 192 and 240.
        int width = getWidth();
        tabEdges[0] = 0;
        tabEdges[1] = width * 35 / 100;
        tabEdges[2] = width * 80 / 100;
        tabEdges[3] = width;
        contentTop = TITLE_HEIGHT;
        if (model.type != 3) { // Tabs and folder line
            // Adds one pixel for the separator line that paintBody draws under the tabs. The
            // folder line below adds mediumPlainHeight plus its own line. These sums must match
            // the drawing in paintBody.
            contentTop += AppUtils.mediumBoldHeight + 1;
            if (isFolderFiltered()) contentTop += AppUtils.mediumPlainHeight + 1;
        }
        // Recomputed below as the sum of every row height of the active tab.
        contentHeight = 0;

        ListRow selected = null;
        Vector items = tabItems[activeTab];
        int selectedIndex = selectedIndexes[activeTab];
        Account lastAccount = null;
        for (int i = 0; i < items.size(); ++i) {
            ListRow item = (ListRow)items.elementAt(i);
            item.selected = selectedIndex == i;
            if (selectedIndex == i) selected = item;
            // Flag 1 marks the first row of each run of the same account. Accounts A, A, B, A give
            // flags 1, 0, 1, 1. Every row in tab 0 has a message, so folder can be read here.
            if (activeTab == 0) { // in All
                item.flags = item.message.folder != lastAccount ? 1 : 0;
                lastAccount = item.message.folder;
            } else item.flags = 0;
            // Tops are measured from the start of the content, not the screen. measure must run
            // before height is read.
            item.top = contentHeight;
            item.measure(width - 5);
            contentHeight += item.height;
        }
        // Scrolls just enough that the whole selected row is visible; an empty tab resets the
        // scroll to the top.
        if (selected != null) {
            ensureVisible(selected.top, selected.top + selected.height);
        } else scrollOffset = 0;
    }

    public final void paintBody(Graphics g) {
        int width = getWidth(),
            height = getHeight();
        // These steps add up to the contentTop that layout computes, so a change on one side must
        // be made on the other.
        int y = TITLE_HEIGHT;
        if (model.type != 3) { // Draw tabs
            for (int i = 0; i < 3; ++i) {
                if (activeTab == i) {
                    g.setColor(0xf3eba1);
                    g.fillRect(tabEdges[i], y,
                               tabEdges[i + 1] - tabEdges[i], AppUtils.mediumBoldHeight);
                    g.setColor(0);
                    g.setFont(AppUtils.mediumBoldFont);
                } else {
                    g.setFont(AppUtils.mediumPlainFont);
                }
                String label;
                if (i == 0) {
                    int count;
                    // changeCount appears in the first label only when it is positive, for example
                    // "All (3)"; tab 1 shows the store's title.
                    if ((count = model.changeCount) > 0) {
                        StringBuffer buf = new StringBuffer(10);
                        buf.append("All").append(" (").append(count).append(")");
                        label = buf.toString();
                    } else label = "All";
                } else {
                    label = i == 1 ? model.title : "Go";
                }
                g.drawString(label, (tabEdges[i] + tabEdges[i + 1])/2, y,
                             Graphics.TOP | Graphics.HCENTER);
                // Each tab after the first gets a divider line at its left edge.
                if (i != 0) {
                    g.drawLine(tabEdges[i], y, tabEdges[i], y + AppUtils.mediumBoldHeight);
                }
            }
            y += AppUtils.mediumBoldHeight;
            g.drawLine(0, y, width, y); ++y;
    
            if (isFolderFiltered()) { // Draw the filtered account's label
                g.setFont(AppUtils.mediumPlainFont);
                String prefix = currentFolder.name;
                int w = AppUtils.mediumPlainFont.stringWidth(prefix);
                // A name wider than the screen minus a 5-pixel margin on each side is drawn from
                // the left margin so that its start stays visible; a shorter one is centered.
                if (w > width - 10) {
                    g.drawString(prefix, 5, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(prefix, width / 2, y,
                                 Graphics.TOP | Graphics.HCENTER);
                }
                y += AppUtils.mediumPlainHeight;
                g.setColor(0x888888);
                g.drawLine(0, y, width, y); ++y;
            }
        }
        // Row tops are stored from the start of the content, so the origin is moved to y minus
        // scrollOffset. Each row then paints at its own top, and the origin moves down by the
        // row's height.
        g.setClip(0, y, width, height - y);
        g.translate(0, y - scrollOffset);
        Vector items = tabItems[activeTab];
        for (int i = 0; i < items.size(); ++i) {
            ListRow item = (ListRow)items.elementAt(i);
            // Rows that end above the view are skipped but still move the origin; the loop stops
            // at the first row that starts below scrollEnd().
            if (item.top + item.height >= scrollOffset) {
                if (item.top > scrollEnd()) break;
                item.paint(g);
            }
            g.translate(0, item.height);
        }
    }

    /**
     * Fills the options menu for the store's type and, for contacts, for the screen id. Message
     * actions appear only when a message row is selected and account actions only for an account
     * row. A null entry is added before GO_TO_ITEM whenever other items were added.
     */
    public final void fillMenu(Vector menu) {
        PopupMenu subMenu = null;
        ListRow item = currentItem();
        // hasMessage means the item is a message or contact; hasAccount means it is an account.
        boolean hasMessage = item != null && item.message != null,
                hasAccount = item != null && item.account != null;
        switch (model.type) {
        case 0:
            if (isFolderFiltered()) {
                menu.addElement(new Item("Show Accounts", 31));
            }
            menu.addElement(new Item("Refresh Inbox", "*5", null, 7));
            if (hasMessage) {
                menu.addElement(new Item("Reply", "*6", null, 13));
                menu.addElement(new Item("Delete Message", "*7", null, 57));
                // The marking and bulk actions go in a submenu that is added as More Actions near
                // the end.
                subMenu = PopupMenu.createMenu(new Item[] {
                    item.message.createMarkAction(),
                    null,
                    new Item("Mark All Read", 63),
                    new Item("Delete All", 32),
                    null,
                    new Item("SMS Alerts", 83)
                });
            }
            if (hasAccount) {
                menu.addElement(new Item("Delete Account", "*7", null, 57));
            }
            if (activeTab == 1 && currentFolder == null) {
                menu.addElement(new Item("Add New Account", 29));
            }
            break;
        case 1:
            if (isFolderFiltered()) {
                menu.addElement(new Item("Show Feeds", 31));
            }
            menu.addElement(new Item("Refresh Posts", "*5", null, 7));
            if (hasMessage) {
                menu.addElement(new Item("Delete Post", "*7", null, 57));
                menu.addElement(new Item("Forward Post", 15));
                subMenu = PopupMenu.createMenu(new Item[] {
                    item.message.createMarkAction(),
                    null,
                    new Item("Mark All Read", 63),
                    new Item("Delete All", 32)
                });
            }
            if (hasAccount) {
                menu.addElement(new Item("Delete Feed", "*7", null, 57));
            }
            if (activeTab == 1 && currentFolder == null) {
                menu.addElement(new Item("Add New Feed", 30));
            }
            break;
        case 2:
            if (isFolderFiltered()) {
                menu.addElement(new Item("Show Mobs", 31));
            }
            menu.addElement(new Item("Refresh", "*5", null, 7));
            menu.addElement(new Item("Post", 50));
            if (hasAccount) {
                menu.addElement(new Item("Leave Mob", "*7", null, 57));
            }
            break;
        case 3:
            // The find screen (13) gets only Keep and Find Again. The recipient chooser (11) adds
            // Cancel in front, and the store-into screen (12) leaves out New, Edit and Delete.
            if (screenId == 13) {
                menu.addElement(new Item("Keep Contact", 70));
                menu.addElement(new Item("Find Again", 54));
            } else {
                if (screenId == 11) {
                    menu.addElement(new Item("Cancel", 54));
                    menu.addElement(null);
                }
                if (screenId != 12) {
                    menu.addElement(new Item("New Contact", 38));
                    if (hasMessage) {
                        menu.addElement(new Item("Edit Contact", 37));
                        menu.addElement(new Item("Delete Contact", "*7",
                                                     null, 57));
                    }
                }
                menu.addElement(new Item("Refresh Contacts", 39));
                menu.addElement(new Item("Find Contacts", 69));
            }
            break;
        default: break;
        }
        if (subMenu != null) {
            menu.addElement(new Item("More Actions", null, subMenu, 0));
        }
        if (menu.size() > 0) {
            menu.addElement(null);
        }
        menu.addElement(GO_TO_ITEM);
    }

    /**
     * Opened by FIRE on a kind 2 row. View This Mob (46) is offered only in tab 0, since in tab 1
     * the list is already filtered to one account.
     */
    private void buildMessageMenu() {
        Vector menu = new Vector();
        menu.addElement(new Item("Reply", 47));
        if (activeTab == 0) { // currently in All
            menu.addElement(new Item("View This Mob", 46));
        }
        showMenu(PopupMenu.createColumns(menu));
    }

    /**
     * Opened by FIRE on a contact row of screen 10. The Call item takes the phone number from the
     * contact's subject field.
     */
    private void buildContactMenu(Message contact) {
        Vector menu = new Vector();
        // Compose and Invite need an email address, and Call needs a phone number. Edit and Delete are
        // always offered.
        if (contact.email.length() > 0) {
            menu.addElement(new Item("Compose", 4, contact));
        }
        if (contact.subject.length() > 0) {
            menu.addElement(new Item("Call", 51,
                                         AppUtils.toTelUri(contact.subject)));
        }
        menu.addElement(new Item("Edit", 37));
        menu.addElement(new Item("Delete", 57));
        if (contact.email.length() > 0) {
                 menu.addElement(new Item("Invite", 24, contact));
        }
        showMenu(PopupMenu.createColumns(menu));
    }

    /**
     * dir 1 moves to the next tab and dir 2 to the previous one, because adding 2 modulo 3 is a
     * step back: tab 0 with dir 2 gives 2, and tab 2 with dir 1 gives 0.
     */
    private void switchTab(int dir) {
        activeTab = (activeTab + dir) % 3;
        updateCommand();
        invalidate();
    }

    public final void handleGameKey(int gameAction) {
        switch (gameAction) {
        case Canvas.UP: moveUp(); break;
        case Canvas.DOWN: moveDown(); break;
        case Canvas.LEFT: {
            // The contact store has no tabs, so left and right page through the list instead.
            if (model.type == 3) {
                pageUp();
            } else switchTab(2); // previous tab
            break;
        }
        case Canvas.RIGHT: {
            if (model.type == 3) {
                pageDown();
            } else switchTab(1); // next tab
            break;
        }
        case Canvas.FIRE: {
            ListRow item;
            if ((item = currentItem()) != null) {
                // What a press does depends on the row's kind. Kinds 0 and 1 go to the client as
                // action 45, kind 2 opens the message menu, kind 7 (Go rows) runs the command
                // stored in kindCode, and kind 8 (account rows) filters tab 1. For contacts (kind
                // 3) it depends on the screen: 10 opens the contact menu, 11 toggles the recipient
                // mark, 13 keeps the contact and 12 stores into it.
                switch (item.kind) {
                case 0:
                case 1:
                    client.handleItemAction(item.message, 45);
                    break;
                case 2:
                    buildMessageMenu();
                    break;
                case 3:
                    if (screenId == 10) {
                        buildContactMenu(item.message);
                    } else if (screenId == 11) {
                        item.toggleChoice();
                    } else if (screenId == 13) {
                        performAction(70, null);
                    } else {
                        performAction(52, null);
                    }
                    break;
                case 7: {
                    performAction(item.kindCode, null);
                    break;
                }
                case 8: {
                    setFolder(item.account);
                    break;
                }
                default: break;
                }
            }
            break;
        }
        default: break;
        }
    }

    /**
     * Handles this screen's commands; any other command goes to the superclass. The selected row
     * is read once at entry.
     */
    public final void performAction(int command, Object param) {
        ListRow item = currentItem();
        switch (command) {
        case 12: {
            if (item != null) {
                if (item.message != null) {
                    // flag 1 marks the item read
                    item.message.toggleFlag(1, true);
                }
            }
            break;
        } case 13:
          case 15: {
            // The command number is passed on unchanged. An empty tab or an account item has no
            // contact to act on.
            if (item != null && item.message != null) {
                client.handleItemAction(item.message, command);
            }
            break;
        } case 16: {
            deleteSelected();
            break;
        } case 31: {
            // Clears the filter and shows the account list again with its first row selected.
            currentFolder = null;
            tabItems[1] = accountItems;
            selectedIndexes[1] = 0;
            invalidate();
            break;
        } case 32: {
            // Only acts on a list of messages: tab 0, or tab 1 while filtered. Every message there
            // is passed to model.enqueue, then the lists are rebuilt at the next layout.
            if ((activeTab == 0) || isFolderFiltered()) {
                for (Enumeration e = tabItems[activeTab].elements();
                        e.hasMoreElements(); ) {
                    ListRow itemAll;
                    if ((itemAll = (ListRow)e.nextElement()) != null &&
                            itemAll.message != null) {
                        model.enqueue(itemAll.message);
                    }
                }
                invalidateItems();
            }
            break;
        } case 34: { // ok from recipients
            // Used only on screen 11, where recipientChooser is the compose form that opened the
            // chooser.
            updateRecipients();
            ((ComposeForm)recipientChooser).recipientsChosen();
            client.goBack();
            break;
        } case 35: {
            // Commands 35 and 36 jump to the first and last row of the active tab.
            selectedIndexes[activeTab] = 0;
            invalidate();
            break;
        } case 36: {
            selectedIndexes[activeTab] = tabItems[activeTab].size() - 1;
            invalidate();
            break;
        } case 37: {
            // An empty list has no contact to edit.
            if (item != null) {
                Display.getDisplay(client).setCurrent(ComposeForm.forContact(client, "Edit Contact", item.message, this));
            }
            break;
        } case 38: {
            // The form gets a new empty contact built from Message.ZERO, and this screen as the
            // one to go back to.
            Display.getDisplay(client).setCurrent(ComposeForm.forContact(client, "New Contact",
                              new Message(Message.ZERO), this));
            break;
        } case 39: {
            client.scheduleAndShow(7, null);
            break;
        } case 46: {
            setFolder(item.message.folder);
            break;
        } case 47: {
            Message contact = item.message;
            ComposeForm reply = ComposeForm.forPost(client, contact.folder,
                                                    contact);
            Display.getDisplay(client).setCurrent(reply);
            break;
        } case 50: {
            Account account;
            if (isFolderFiltered()) {
                account = currentFolder;
            } else {
                // Without a filter, the new post goes to the first entry of the mobs store.
                account = SyncStore.mobs.firstEntry();
            }
            ComposeForm compose = ComposeForm.forPost(client,
                                                      account,
                                                      null);
            Display.getDisplay(client).setCurrent(compose);
            break;
        } case 52: {
            ComposeForm compose = ComposeForm.forContact(client,
                                                         "Edit Contact",
                                                         item.message,
                                                         recipientChooser);
            compose.setRecipient(storeTarget);
            Display.getDisplay(client).setCurrent(compose);
            break;
        } case 57: {
            if (item != null) {
                if (item.message != null) {
                    confirmDeleteMessage(item.message);
                } else if (item.account != null) {
                    confirmLeaveOrDelete(item.account);
                }
            }
            break;
        } case 63: { // mark every item of the tab read
            // Only messages that are not yet read are toggled, so no read message goes back to
            // unread.
            Vector items = tabItems[activeTab];
            Message contact;
            for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
                contact = ((ListRow)e.nextElement()).message;
                if (!contact.isFlagSet(1)) {
                    contact.toggleFlag(1, true);
                }
            }
            break;
        } case 69: {
            Display.getDisplay(client).setCurrent(ComposeForm.findContact(client));
            break;
        } case 70: { // Contact search kept some contact
            // With no results there is nothing to keep, and the screen stays.
            if (item != null) {
                // addOrMerge gives the stored contact, which may be an existing one, and markNow
                // is called on that object rather than on the search result.
                Message kept = SyncStore.contacts.addOrMerge(item.message);
                kept.markNow();
                client.goBack();
                client.goBack();
            }
            // fall through to super class
        } default: {
            // Command 70 also ends here, after its own steps, whether or not a contact was
            // selected.
            super.performAction(command, param);
            break;
        }
        }
    }
}
