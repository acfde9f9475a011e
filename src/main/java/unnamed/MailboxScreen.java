/*
 * Shows one RecordCache store as a three-tab list: the All tab lists message rows, the middle tab
 * lists account rows or, once an account filter is set, only the All rows of that account, and the
 * Go tab is a fixed navigation list. The four constructors set screenId 10 to 13 and pick the
 * mode: plain browsing, choosing recipients, storing an item into a contact, or showing found
 * contacts held in a temporary ring. Outside changes only set dirty flags (invalidateContacts,
 * invalidateAccounts) or patch the All tab (contactChanged) and then request layout; layout()
 * rebuilds dirty lists, measures rows and clamps scrolling, and drawContent paints from that
 * result. Keys arrive in handleFire, menu and context commands in handleAction, and addCommands
 * and updateCommands decide which commands exist for the current row. A store of type 3 draws no
 * tab bar and uses left and right for paging instead of switching tabs.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MailboxScreen extends BaseScreen {
    /**
     * Indexed by store.type in the first constructor, so the four entries match types 0, 1, 2 and
     * 3 in that order.
     */
    public static final String[] HELP_TEXTS = {
        "The latest emails from all your accounts are displayed in the first tab."
        + "  Press the center key to read one.\n\n"
        + "To view only the emails for one account, go to the middle tab, and select that account."
        + "  Use the Go tab to go to a different screen.",

        "The latest posts from all your feeds are displayed in the first tab."
        + "  Press the center key to read one.\n\n"
        + "To read a single feed, go to the middle tab, and select that feed."
        + "  Use the Go tab to go to a different screen.",

        "Mobs help",

        "This is a list of your most recently used contacts."
        + "  Select a contact to edit, call, compose to, invite, or delete."
        + "  If you want to access a contact that is not one of your listed recently used contacts,"
        + " select Find Contact from the menu to search through all of your contacts"
        + " stored on the server."
    };


    /**
     * Fixed for the life of the screen; its head ring supplies message rows and its recordList
     * supplies account rows.
     */
    private final RecordCache store;

    // Tab state
    private int[] tabBounds;
    /**
     * 0 is All, 1 is the account or filtered tab, 2 is Go; tabBounds holds four x edges so tab i
     * spans tabBounds[i] to tabBounds[i + 1].
     */
    private int tabIndex;

    // Mailbox state
    private Vector[] tabItems;
    /**
     * Built by layout; tabItems[1] refers to this same Vector whenever no filter is set, and to a
     * separate filtered Vector while one is.
     */
    private Vector accountItems;
    /**
     * One selection per tab, so switching tabs returns to the row last selected there.
     */
    private int[] selectedIndex;

    // Set if this view is for selecting contacts
    private Vector selectedContacts;
    /**
     * In recipient mode it is cast to FormScreen when Ok is accepted; in store mode it is handed
     * to the contact editor.
     */
    private BaseScreen returnScreen;
    /**
     * Sentinel of a ring of temporary contacts, listed before the store's own contacts.
     */
    private Message contactList;

    // Set if this view is for storing data into contacts
    private Object storeItem;

    // Set if currently showing items for one account
    private Account filterAccount = null;

    // Types of data currently out of sync
    private volatile boolean contactsDirty = true;
    /**
     * Both flags start true so the first layout builds both lists; volatile so a flag set on
     * another thread is seen by layout.
     */
    private volatile boolean accountsDirty = true;


    /**
     * Main browsing screen (screenId 10) for any store type.
     */
    public MailboxScreen (FClient client, RecordCache store) {
        super(client, 10);
        this.store = store;
        super.title = store.name;
        // setup sets fullscreen to true, so the false below must come after it.
        setup();
        super.fullscreen = false;

        // Contact stores get a fixed Edit command; other stores derive the center-key command from
        // the selected row.
        if (store.type == 3) {
            setContextCommand("Edit", 37);
        }
        else {
            updateCommands();
            super.showClock = true;
        }
        // HELP_TEXTS is indexed by store.type, so type must be 0 to 3.
        super.helpText = HELP_TEXTS[store.type];
    }


    /**
     * Recipient chooser (screenId 11): selectedContacts is the caller's Vector, marked through
     * rowFor and refilled when Ok (34) is taken.
     */
    public MailboxScreen (FClient client, Vector selectedContacts,
                          BaseScreen returnScreen, Message contactList) {
        super(client, 11);
        this.store = RecordCache.contactStore;
        this.selectedContacts = selectedContacts;
        this.returnScreen = returnScreen;
        this.contactList = contactList;

        title = "Choose Recipients";
        setup();

        setContextCommand("Ok", 34);
        super.helpText = "Choose existing, or enter new recipients for your message.";
    }


    /**
     * Store mode (screenId 12): pressing a contact opens the editor with storeItem put into one of
     * its fields (action 52).
     */
    public MailboxScreen (FClient client, BaseScreen returnScreen, Object storeItem) {
        super(client, 12);
        this.store = RecordCache.contactStore;
        this.returnScreen = returnScreen;
        this.storeItem = storeItem;

        title = "Store In Contact";
        setup();

        setContextCommand("Cancel", 54);
        super.helpText = "Choose a contact to store the information into.";
    }


    /**
     * Find results mode (screenId 13): layout lists only the contactList ring and skips the
     * store's own contacts.
     */
    public MailboxScreen (FClient client, Message contactList) {
        super(client, 13);
        this.store = RecordCache.contactStore;
        this.contactList = contactList;

        title = "Find Contacts";
        setup();

        setContextCommand("Keep", 70);
        super.helpText = "To use a contact you found on the server, highlight the contact and choose Keep."
                  + "  Then it will be stored on your phone as one of your recently used contacts.";
    }


    /**
     * Allocates all per-tab state; tabItems[1] stays null here and is set by layout or by a filter
     * rebuild before it is read.
     */
    private void setup() {
        super.fullscreen = true;
        tabBounds = new int[4];
        tabIndex = 0;

        tabItems = new Vector[3];
        tabItems[0] = new Vector();
        accountItems = new Vector();
        selectedIndex = new int[3];

        // Add main menu tab
        Vector items = new Vector();

        // The Go list leaves out the entry for the screen's own store type, so type 0 shows Feeds,
        // Compose, Contacts, Home and type 2 shows all five entries.
        if (store.type != 0) {
            items.addElement(ListRow.labeledRow(402659352, "Inbox", "*1", 1));
        }
        if (store.type != 1) {
            items.addElement(ListRow.labeledRow(805312536, "Feeds", "*2", 2));
        }

        items.addElement(ListRow.labeledRow(1579032, "Compose", "*3", 4));

        if (store.type != 3) {
            items.addElement(ListRow.labeledRow(404232216, "Contacts", "*4", 5));
        }
        items.addElement(ListRow.labeledRow(6168, "Home", "*0", 6));

        tabItems[2] = items;
    }


    /**
     * The rebuild is deferred to layout, so several calls before the next layout cost one rebuild.
     */
    public void invalidateContacts() {
        contactsDirty = true;
        requestLayout();
    }


    public void invalidateAccounts() {
        accountsDirty = true;
        requestLayout();
    }


    /**
     * In chooser mode the row's choice mark comes from whether the caller's Vector already holds
     * this contact.
     */
    private ListRow rowFor (Message contact) {
        ListRow row = ListRow.fromItem(contact);

        if (selectedContacts != null) {
            // 2 = chosen, 1 = choosable
            row.choice = (selectedContacts.contains(contact) ? 2 : 1);
        }
        return row;
    }


    /**
     * Patches the All tab for one contact instead of rebuilding it: the old row, matched by object
     * identity, is removed, and a new row is inserted at the place a full layout would put it.
     */
    public void contactChanged (Message contact) {
        Vector items = tabItems[0];

        synchronized (RecordCache.lock) {
            // Remove previous entry
            for (int i=0; i<items.size(); ++i) {
                ListRow item = (ListRow)items.elementAt(i);

                if (item.message == contact) {
                    items.removeElementAt(i);
                    break;
                }
            }

            // Insert at appropriate place in list if present
            int index = 0;
            // As layout builds the list: the temporary contacts first, then the store's contacts
            // that are not important, in ring order (head is the ring's sentinel), except on the
            // find list. The index counts the rows before this contact. A contact not in the ring
            // (the walk stops back at head) gets no row.
            if (contactList != null) {
                for (Message c = contactList.next; c != contactList; c = c.next) {
                    ++index;
                }
            }
            // Example: with two temporary contacts and a ring of head, A (important), B, contact,
            // the count is 2 + 1 for B = 3, since A would have no row.
            Message c = store.head.next;
            for (; c != store.head && c != contact; c = c.next) {
                if (!c.isImportant()) {
                    ++index;
                }
            }
            // The insert follows layout's own filter: only a contact found in the ring, not
            // important, and not on the find screen gets a row, and the selection moves onto it.
            if (c == contact && screenId != 13 && !contact.isImportant()) {
                items.insertElementAt(rowFor(contact), index);
                selectedIndex[0] = index;
            }
        }
        requestLayout();
    }


    /**
     * Switches to the middle tab and replaces its list with the account's rows; accountItems is
     * left intact so action 31 can bring it back.
     */
    public void setFilter (Account filter) {
        // Show filtered view
        filterAccount = filter;
        tabIndex = 1;
        rebuildFilteredContacts();
        requestLayout();
    }


    /**
     * Does nothing when no filter is set, leaving tab 1 as is. Rows match by folder identity,
     * which is why layout re-fetches filterAccount by key before calling this.
     */
    private void rebuildFilteredContacts() {
        // Show only posts for the selected account
        if (filterAccount != null) {
            Vector items = new Vector();

            for (Enumeration i=tabItems[0].elements(); i.hasMoreElements();) {
                ListRow listItem = (ListRow)i.nextElement();

                // The filtered list shares ListRow objects with the All tab, and its selection
                // starts at the top.
                if (listItem.message.folder == filterAccount) {
                    items.addElement(listItem);
                }
            }
            tabItems[1] = items;
            selectedIndex[1] = 0;
        }
    }


    /**
     * A filter left set while on the All tab does not count, so the account name line is shown
     * only on the middle tab.
     */
    private boolean isFilteredView() {
        return tabIndex == 1 && filterAccount != null;
    }


    /**
     * Returns null for an empty tab; otherwise it depends on selectedIndex staying in range, which
     * the move, remove and reset code keeps.
     */
    private ListRow currentItem() {
        if (tabItems[tabIndex].size() > 0) {
            return (ListRow)tabItems[tabIndex].elementAt(selectedIndex[tabIndex]);
        }
        return null;
    }


    public Message selectedContact() {
        ListRow item = currentItem();
        return (item != null) ? item.message : null;
    }


    /**
     * Stops at the first row; nothing is redrawn when the move is refused.
     */
    public void moveUp() {
        if (selectedIndex[tabIndex] > 0) {
            --selectedIndex[tabIndex];
            requestLayout();
        }
    }


    /**
     * Stops at the last row; on an empty tab 0 + 1 < 0 fails, so nothing moves.
     */
    public void moveDown() {
        if (selectedIndex[tabIndex] + 1 < tabItems[tabIndex].size()) {
            ++selectedIndex[tabIndex];
            requestLayout();
        }
    }


    /**
     * Message rows leave the All tab, and the filtered tab when it shows their account, and are
     * then queued on the store; account rows leave the middle tab and are removed from the store.
     */
    public void deleteSelected() {
        ListRow item = currentItem();

        if (item != null) {
            Message contact = item.message;
            Account account = item.account;

            if (contact != null) {
                removeItem(item, 0);

                // The row is also removed from the filtered tab, which holds the same ListRow
                // objects.
                if (filterAccount != null && filterAccount == contact.folder) {
                    removeItem(item, 1);
                }
                store.enqueueItem(contact);

                // Only email and feed deletions are logged, chosen by the message status.
                int status = contact.getStatus();

                if (status == 0) {
                    EventLog.logEvent("Delete Email");
                }
                else if (status == 1) {
                    EventLog.logEvent("Delete Feed Item");
                }
            }
            else if (account != null) {
                removeItem(item, 1);
                store.removeRecord(account);

                int type = account.store.type;

                if (type == 0) {
                    EventLog.logEvent("Remove Email Account");
                }
            }
            requestLayout();
        }
    }


    /**
     * Removes the row and pulls the selection back when it pointed past the new end: with three
     * rows and index 2 selected, size becomes 2, so the index becomes 1. Removing the only row
     * leaves -1, and currentItem then returns null because the tab is empty.
     */
    private void removeItem (ListRow item, int tab) {
        Vector items = tabItems[tab];

        items.removeElement(item);

        if (selectedIndex[tab] == items.size()) {
            --selectedIndex[tab];
        }
    }


    /**
     * For non-contact stores the center-key label follows the selected row: kinds 0 and 1 Read, 2
     * Post, 7 Go To, 8 View, Back on an empty tab; any other kind leaves the previous command in
     * place.
     */
    private void updateCommands() {
        if (store.type != 3) {
            ListRow item = currentItem();

            if (item == null) {
                setContextCommand("Back", 54);
            }
            else {
                switch (currentItem().kind) {
                case 0:
                case 1:
                    setContextCommand("Read", 9);
                    break;
                case 2:
                    setContextCommand("Post", 50);
                    break;
                case 7:
                    setContextCommand("Go To", 9);
                    break;
                case 8:
                    setContextCommand("View", 9);
                    break;
                }
            }
        }
        rebuildCommands();
    }


    /**
     * Rebuilds whatever is dirty, then computes the tab edges, the content top and each row's
     * position for drawContent and scrolling.
     */
    protected void layout() {
        if (contactsDirty) {
            // Full rebuild in the same order contactChanged counts positions in: the temporary
            // ring first, then the store ring; the selection returns to the top.
            Vector items = tabItems[0];

            items.removeAllElements();

            // Add temporary contacts
            if (contactList != null) {
                for (Message c = contactList.next; c != contactList; c = c.next) {
                    items.addElement(rowFor(c));
                }
            }

            // Add permanent contacts except if choosing a contact to find
            if (screenId != 13) {
                // The shared ring is walked only while holding RecordCache.lock, as contactChanged
                // does.
                synchronized (RecordCache.lock) {
                    for (Message c = store.head.next; c != store.head; c = c.next) {
                        if (!c.isImportant()) {
                            items.addElement(rowFor(c));
                        }
                    }
                }
            }
            selectedIndex[0] = 0;

            if (filterAccount != null) {
                // The filter is looked up again by key so it refers to the account now held in
                // store. The filtered list is only rebuilt when that lookup gives an account.
                filterAccount = store.entryByKey(filterAccount.id);
                rebuildFilteredContacts();
            }
            // The selected row may be a different kind now, so the context command is refreshed.
            updateCommands();
            contactsDirty = false;
        }

        // Account rows are rebuilt from store.recordList under the shared lock; tab 1 is repointed
        // only when no filter is set, so a filtered view survives an accounts refresh.
        if (accountsDirty) {
            accountItems.removeAllElements();

            synchronized (RecordCache.lock) {
                for (Enumeration i=store.recordList.elements(); i.hasMoreElements();) {
                    accountItems.addElement(ListRow.accountRow((Account)i.nextElement()));
                }
            }
            if (filterAccount == null) {
                tabItems[1] = accountItems;
                selectedIndex[1] = 0;
            }
            updateCommands();
            accountsDirty = false;
        }

        // Compute tab column edges
        int width = getWidth();

        // Example: width 240 gives edges 0, 84, 192, 240, so All takes 35%, the middle tab 45% and
        // Go 20%.
        tabBounds[0] = 0;
        tabBounds[1] = width * 35 / 100;
        tabBounds[2] = width * 80 / 100;
        tabBounds[3] = width;

        // Add space for tab bar
        contentTop = headerHeight;

        // Must match drawContent: font height plus one divider pixel for the tab bar, and another
        // line plus pixel when the account name is shown.
        if (store.type != 3) {
            contentTop += AppUtils.mediumBoldHeight + 1;
            if (isFilteredView()) {
                contentTop += AppUtils.mediumPlainHeight + 1;
            }
        }

        // Measure items and compute length, group, select current item
        scrollLength = 0;
        ListRow currentItem = null;
        Vector items = tabItems[tabIndex];
        int index = selectedIndex[tabIndex];
        Account prevAccount = null;

        // Each row's top is the sum of the heights above it, which drawContent and the paging keys
        // rely on.
        for (int i=0; i<items.size(); ++i) {
            ListRow item = (ListRow)items.elementAt(i);
            item.selected = (index == i);

            if (index == i) {
                currentItem = item;
            }
            // Example: rows from accounts A, A, B get flags 1, 0, 1; rows on other tabs carry no
            // group mark.
            if (tabIndex == 0) {
                // 1 marks the first row of an account group
                item.flags = (item.message.folder != prevAccount) ? 1 : 0;
                prevAccount = item.message.folder;
            }
            else {
                item.flags = 0;
            }
            item.top = scrollLength;
            item.measure(width - 5);
            scrollLength += item.height;
        }

        // Keeps the selected row inside the visible area; an empty tab scrolls back to 0.
        if (currentItem != null) {
            clampScroll(currentItem.top, currentItem.top + currentItem.height);
        }
        else {
            scrollOffset = 0;
        }
    }


    /**
     * Paints the tab bar and optional account name line, then only the rows that overlap the
     * scrolled view.
     */
    protected void drawContent (Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int top = headerHeight;

        if (store.type != 3) {
            // Draw tabs
            for (int i=0; i<3; ++i) {
                // The selected tab gets a filled background and bold black text; the others use
                // the plain font.
                if (tabIndex == i) {
                    g.setColor(0xF3EBA1);
                    g.fillRect(tabBounds[i], top,
                               tabBounds[i + 1] - tabBounds[i], AppUtils.mediumBoldHeight);
                    g.setColor(0);
                    g.setFont(AppUtils.mediumBoldFont);
                }
                else {
                    g.setFont(AppUtils.mediumPlainFont);
                }

                String text;

                // The All label carries the store's unread count, e.g. 4 unread gives "All (4)".
                if (i == 0) {
                    int unread = store.unreadCount;

                    if (unread > 0) {
                        StringBuffer buf = new StringBuffer(10);
                        buf.append("All").append(" (").append(unread).append(")");
                        text = buf.toString();
                    }
                    else {
                        text = "All";
                    }
                }
                else if (i == 1) {
                    text = store.recordsLabel;
                }
                else {
                    text = "Go";
                }
                g.drawString(text, (tabBounds[i] + tabBounds[i + 1]) / 2, top,
                             Graphics.HCENTER | Graphics.TOP);

                // Dividers sit on the left edge of the middle and Go tabs.
                if (i != 0) {
                    g.drawLine(tabBounds[i], top, tabBounds[i], top + AppUtils.mediumBoldHeight);
                }
            }

            top += AppUtils.mediumBoldHeight;
            g.drawLine(0, top, width, top);
            ++top;

            // Draw feed source name at top if necessary
            if (isFilteredView()) {
                g.setFont(AppUtils.mediumPlainFont);

                String text = filterAccount.name;
                int textWidth = AppUtils.mediumPlainFont.stringWidth(text);

                // A name wider than width - 10 is drawn from x = 5 so its start stays visible;
                // shorter names are centered.
                if (textWidth > width - 10) {
                    g.drawString(text, 5, top, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    g.drawString(text, width / 2, top, Graphics.HCENTER | Graphics.TOP);
                }

                top += AppUtils.mediumPlainHeight;
                g.setColor(0x888888);
                g.drawLine(0, top, width, top);
                ++top;
            }
        }

        // Draw items for selected tab
        g.setClip(0, top, width, height - top);
        g.translate(0, top - scrollOffset);

        Vector items = tabItems[tabIndex];

        // Skip past earlier screens
        for (int i=0; i<items.size(); ++i) {
            ListRow item = (ListRow)items.elementAt(i);

            // If we are at or past the top of the scroll area
            if (item.top + item.height >= scrollOffset) {
                if (item.top > getScrollEnd()) {
                    // Done if past bottom of scroll area
                    return;
                }
                item.paint(g);
            }

            g.translate(0, item.height);
        }
    }


    /**
     * Builds the options menu from store type and screenId; for email and feed stores the
     * per-message mark and bulk actions go into a "More Actions" submenu, and goToItem is added
     * last, after a null entry when anything precedes it.
     */
    protected void addCommands (Vector menuItems) {
        PopupMenu items = null;

        ListRow currentItem = currentItem();
        boolean hasContact = (currentItem != null && currentItem.message != null);
        boolean hasAccount = (currentItem != null && currentItem.account != null);

        // Only the main browsing screen offers Back here, and only in default style 2.
        if (defaultStyle == 2 && screenId == 10) {
            menuItems.addElement(new Item("Back", 54));
        }

        switch (store.type) {
        case 3:
            // Find results offer only keeping the selected contact or searching again.
            if (screenId == 13) {
                menuItems.addElement(new Item("Keep Contact", 70));
                menuItems.addElement(new Item("Find Again", 54));
            }
            else {
                if (screenId == 11) {
                    menuItems.addElement(new Item("Cancel", 54));
                    menuItems.addElement(null);
                }

                if (screenId != 12) {
                    menuItems.addElement(new Item("New Contact", 38));

                    if (hasContact) {
                        menuItems.addElement(new Item("Edit Contact", 37));
                        menuItems.addElement(new Item("Delete Contact", "*7", null, 57));
                    }
                }
                menuItems.addElement(new Item("Refresh Contacts", 39));
                menuItems.addElement(new Item("Find Contacts", 69));
            }
            break;
        case 0:
            if (isFilteredView()) {
                menuItems.addElement(new Item("Show Accounts", 31));
            }
            menuItems.addElement(new Item("Refresh Inbox", "*5", null, 7));

            if (hasContact) {
                menuItems.addElement(new Item("Reply", "*6", null, 13));
                menuItems.addElement(new Item("Delete Message", "*7", null, 57));

                items = PopupMenu.createMenu(new Item[] {
                     currentItem.message.createMarkAction(),
                     null,
                     new Item("Mark All Read", 63),
                     new Item("Delete All", 32),
                     null,
                     new Item("SMS Alerts", 83)
                });
            }
            if (hasAccount) {
                menuItems.addElement(new Item("Delete Account", "*7", null, 57));
            }

            // Adding an account is offered only on the unfiltered middle tab, where account rows
            // are listed.
            if (tabIndex == 1 && filterAccount == null) {
                menuItems.addElement(new Item("Add New Account", 29));
            }
            break;
        case 1:
            if (isFilteredView()) {
                menuItems.addElement(new Item("Show Feeds", 31));
            }
            menuItems.addElement(new Item("Refresh Posts", "*5", null, 7));

            if (hasContact) {
                menuItems.addElement(new Item("Delete Post", "*7", null, 57));
                menuItems.addElement(new Item("Forward Post", 15));

                items = PopupMenu.createMenu(new Item[] {
                    currentItem.message.createMarkAction(),
                    null,
                    new Item("Mark All Read", 63),
                    new Item("Delete All", 32)
                });
            }
            if (hasAccount) {
                menuItems.addElement(new Item("Delete Feed", "*7", null, 57));
            }

            if (tabIndex == 1 && filterAccount == null) {
                menuItems.addElement(new Item("Add New Feed", 30));
            }
            break;
        case 2:
            if (isFilteredView()) {
                menuItems.addElement(new Item("Show Mobs", 31));
            }
            menuItems.addElement(new Item("Refresh", "*5", null, 7));
            menuItems.addElement(new Item("Post", 50));

            if (hasAccount) {
                menuItems.addElement(new Item("Leave Mob", "*7", null, 57));
            }
            break;
        }

        if (items != null) {
            menuItems.addElement(new Item("More Actions", null, items, 0));
        }

        if (menuItems.size() > 0) {
            menuItems.addElement(null);
        }

        menuItems.addElement(goToItem);
    }


    /**
     * Wraps with modulo 3, so offset 2 steps one tab left: from 0 to 2, from 1 to 0.
     */
    private void switchTab (int offset) {
        tabIndex = (tabIndex + offset) % 3;
        updateCommands();
        requestLayout();
    }


    /**
     * Up and down move the selection; left and right page through contacts or switch tabs; fire
     * acts on the selected row by its kind.
     */
    protected void handleFire (int keyCode) {
        switch (keyCode) {
        case Canvas.UP:
            moveUp();
            break;
        case Canvas.DOWN:
            moveDown();
            break;
        case Canvas.LEFT:
            // Page up: walks up from the selection to the first row whose top is at or above
            // scrollOffset. When the starting row is already at the top, the view first scrolls so
            // that row ends at the bottom of the visible area and the walk goes on; the walk never
            // goes below row 0.
            if (store.type == 3) {
                Vector items = tabItems[tabIndex];
                int startIndex = selectedIndex[tabIndex];
                int index = startIndex;

                for (; index > 0; --index) {
                    ListRow item = (ListRow)items.elementAt(index);

                    // Break out if at previous page
                    if (item.top <= scrollOffset) {
                        if (index != startIndex) {
                            break;
                        }
                        scrollOffset = item.top + item.height - getVisibleHeight();
                    }
                }
                selectedIndex[tabIndex] = index;
                requestLayout();
            }
            else {
                // Other stores switch tabs instead: left is offset 2, one tab back.
                switchTab(2);
            }
            break;
        case Canvas.RIGHT:
            // Page down, mirroring left: stops at the first row whose bottom reaches the scroll
            // end. When the starting row already does, the view scrolls so that row becomes the
            // top and the end is recomputed; the walk stops at the last row.
            if (store.type == 3) {
                Vector items = tabItems[tabIndex];
                int endIndex = items.size() - 1;
                int startIndex = selectedIndex[tabIndex];
                int index = startIndex;
                int end = getScrollEnd();

                for (; index < endIndex; ++index) {
                    ListRow item = (ListRow)items.elementAt(index);

                    if (item.top + item.height >= end) {
                        if (index != startIndex) {
                            break;
                        }
                        scrollOffset = item.top;
                        end = getScrollEnd();
                    }
                }
                selectedIndex[tabIndex] = index;
                requestLayout();
            }
            else {
                switchTab (1);
            }
            break;
        case Canvas.FIRE:
            ListRow item = currentItem();

            if (item != null) {
                // Kind 8 rows filter by their account, kinds 0 and 1 open their message, kind 2
                // offers Reply and, from the All tab only, View This Mob, and kind 7 runs its
                // kindCode as an action.
                switch (item.kind) {
                case 8:
                    setFilter(item.account);
                    break;
                case 0:
                case 1:
                    client.handleItemAction(item.message, 45);
                    break;
                case 2:
                    Vector menuItems = new Vector();
                    menuItems.addElement(new Item("Reply", 47));

                    if (tabIndex == 0) {
                        menuItems.addElement(new Item("View This Mob", 46));
                    }
                    showMenu(PopupMenu.createColumns(menuItems));
                    break;
                case 3:
                    // On the main screen a contact opens a menu: Compose and Invite need a
                    // non-empty email, and Call needs a non-empty subject, passed through
                    // toTelUri.
                    if (screenId == 10) {
                        Message contact = item.message;

                        menuItems = new Vector();

                        if (contact.email.length() > 0) {
                            menuItems.addElement(new Item("Compose", 4, contact));
                        }

                        if (contact.subject.length() > 0) {
                            menuItems.addElement(new Item("Call", 51,
                                                              AppUtils.toTelUri(contact.subject)));
                        }
                        menuItems.addElement(new Item("Edit", 37));
                        menuItems.addElement(new Item("Delete", 57));

                        if (contact.email.length() > 0) {
                            menuItems.addElement(new Item("Invite", 24, contact));
                        }
                        showMenu(PopupMenu.createColumns(menuItems));
                    }
                    else if (screenId == 11) {
                        item.toggleChoice();
                    }
                    else if (screenId == 13) {
                        handleAction(70, null);
                    }
                    else {
                        handleAction(52, null);
                    }
                    break;
                case 7:
                    handleAction(item.kindCode, null);
                    break;
                default:
                    break;
                }
            }
            break;
        }
    }


    /**
     * Runs a command on the selected row; ids not handled here, and Back on screens other than 10,
     * go to BaseScreen.
     */
    protected void handleAction (int id, Object data) {
        ListRow item = currentItem();

        switch (id) {
        case 37: // edit contact
            if (item != null) {
                client.editContact("Edit Contact", item.message, this);
            }
            break;
        case 15: // forward
        case 13: // reply
            // An empty tab or an account row has no item to answer.
            if (item != null && item.message != null) {
                client.handleItemAction(item.message, id);
            }
            break;
        case 16: // delete current item
            deleteSelected();
            break;
        case 39: // refresh contacts
            client.scheduleAndShow(7, null);
            break;
        case 63: // mark all read
            // Flag 1 is toggled only on messages where it is not yet set, so messages that already
            // have it stay unchanged.
            for (Enumeration i=tabItems[tabIndex].elements(); i.hasMoreElements();) {
                Message c = ((ListRow)i.nextElement()).message;

                if (!c.isFlagSet(1)) {
                    c.toggleFlag(1, true);
                }
            }
            break;
        case 12: // toggle read flag
            if (item != null && item.message != null) {
                Message contact = item.message;
                int status = contact.getStatus();

                // The log name is chosen before toggling, so a message that has flag 1 set logs
                // "Mark Email Unread".
                if (status == 0) {
                    if (contact.isFlagSet(1)) {
                        EventLog.logEvent("Mark Email Unread");
                    }
                    else {
                        EventLog.logEvent("Mark Email Read");
                    }
                }
                contact.toggleFlag(1, true);
            }
            break;
        case 50: // new post
            // Posts go to the filtered account when one is shown, otherwise to the mob store's
            // first record.
            Account account = isFilteredView() ? filterAccount : RecordCache.mobStore.firstRecord();
            client.setScreen(FormScreen.newPost(client, account, null));
            break;
        case 69: // find contacts
            client.setScreen(FormScreen.newFindContact(client));
            break;
        case 70: // keep found contact
            // The stored copy returned by putItem is the one marked, then two goBack calls leave
            // the screen.
            if (item != null) {
                Message contact = RecordCache.contactStore.putItem (item.message);
                contact.markNow();
                client.goBack();
                client.goBack();
            }
            break;
        case 32: // delete all
            // Limited to tabs that list messages, so unfiltered account rows are never queued; the
            // All tab is then rebuilt by the next layout.
            if (tabIndex == 0 || isFilteredView()) {
                for (Enumeration i=tabItems[tabIndex].elements(); i.hasMoreElements();) {
                    item = (ListRow)i.nextElement();

                    if (item != null && item.message != null) {
                        store.enqueueItem(item.message);
                    }
                }
                invalidateContacts();
            }
            break;
        case 38: // new contact
            client.editContact("New Contact", new Message(Message.ZERO), this);
            break;
        case 31: // remove account filter
            // Restores the unfiltered account list and its selection to the top.
            filterAccount = null;
            tabItems[1] = accountItems;
            selectedIndex[1] = 0;
            updateCommands();
            requestLayout();
            break;
        case 46: // view the item's account only
            setFilter(item.message.folder);
            break;
        case 34: // accept chosen recipients
            // The caller's Vector is cleared and refilled with rows marked chosen (2), in list
            // order, before the return screen is told.
            Vector tabContacts = tabItems[0];

            selectedContacts.removeAllElements();

            for (Enumeration i=tabContacts.elements(); i.hasMoreElements();) {
                ListRow c = (ListRow)i.nextElement();

                if (c.choice == 2) {
                    selectedContacts.addElement(c.message);
                }
            }
            ((FormScreen)returnScreen).recipientsChosen();
            client.goBack();
            break;
        case 35: // select first
            selectedIndex[tabIndex] = 0;
            requestLayout();
            break;
        case 36: // select last
            selectedIndex[tabIndex] = tabItems[tabIndex].size() - 1;
            requestLayout();
            break;
        case 47: // reply to list post
            client.setScreen(FormScreen.newPost(client, item.message.folder, item.message));
            break;
        case 52: // store item into contact
             FormScreen editor = FormScreen.newContactEditor(client, "Edit Contact", item.message,
                                                         returnScreen);
             editor.setContactField(storeItem);
             client.setScreen(editor);
             break;
        case 54: // back
            // On the main screen Back maps to base action 6; the other modes keep the base
            // handling of 54.
            if (screenId == 10) {
                super.handleAction(6, null);
            } else {
                super.handleAction(id, data);
            }
            break;
        case 57: // delete pressed
            // Delete only asks for confirmation here; action 16 is what calls deleteSelected.
            if (item != null) {
                if (item.message != null) {
                    showDeleteMessageConfirm(item.message);
                }
                else if (item.account != null) {
                    showDeleteConversationConfirm(item.account);
                }
            }
            break;
        default:
            super.handleAction(id, data);
            break;
        }
    }

}
