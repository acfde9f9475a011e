package unnamed;

import com.flurry.client.FClient;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu listing the inbox accounts, the feeds, the compose options and the
 * contact options, where the selected row expands to show its sub-items
 */
public final class FolderScreen extends BaseScreen {
    /**
     * Collection of items and sub-items in this folder
     */
    private Vector items;
    /**
     * Parallel to items: subItems.elementAt(i) is the Vector of sub-rows shown under
     * items.elementAt(i). Every row added to items is followed by exactly one Vector here, empty
     * when the row has none.
     */
    private Vector subItems;

    /**
     * Currently selected indexes in the menu
     */
    private int selectedIndex;
    /**
     * -1 means the top-level row itself is selected. Otherwise this indexes the sub-rows of the
     * row at selectedIndex.
     */
    private int selectedSubIndex;

    /**
     * Set when the menu rows have to be built again on the next layout
     */
    private volatile boolean needsRebuild = true;

    public FolderScreen(FClient client) {
        super(client, 1);
        contentTop = 0;
        setContextCommand("Select", 9);
        rebuildCommands();
    }

    /**
     * The rebuild on the next layout also resets the selection to the first row.
     */
    public final void refresh() {
        needsRebuild = true;
        requestLayout();
    }

    /**
     * Builds the sub-items for the records of the provided store, followed by
     * the store's "add" entry
     *
     * @param store  the store from which the folder items should be built
     */
    private void buildFolderItems(RecordCache store) {
        // Appends exactly one Vector to subItems, so it must be called right after its parent row
        // is added to items.
        Vector list = new Vector();

        // Fetch and build the account/feed entries
        synchronized (RecordCache.lock) {
            // The record list is only enumerated while RecordCache.lock is held.
            Enumeration e = store.recordList.elements();
            while (e.hasMoreElements()) {
                Account acc = (Account) e.nextElement();
                list.addElement(ListRow.iconRow(-1, acc, acc.name, 0));
            }
        }

        // Add the optional "add" entry to the store
        if (store.type == 0) {
            list.addElement(ListRow.iconRow(338695188, null, "Add Account", 29));
        } else if (store.type == 1) {
            list.addElement(ListRow.iconRow(674239508, null, "Add Feed", 30));
        }

        subItems.addElement(list);
    }

    protected final void layout() {
        ListRow sel = null;

        // First of all check to see if we need to rebuild the menu items,
        // such as to populate them again if they've been dynamically loaded
        if (needsRebuild) {
            items = new Vector();
            subItems = new Vector();
            selectedIndex = 0;
            selectedSubIndex = -1;

            // The Update row gets an empty sub-list, so RIGHT never expands it.
            if (client.updateAvailable) {
                items.addElement(ListRow.switchRow(806885400, "Update", 62));
                subItems.addElement(new Vector());
            }

            items.addElement(ListRow.switchRow(402659352, "Inbox", 1));
            buildFolderItems(RecordCache.inboxStore);
            // Without any account, start on the inbox's "Add Account" entry
            if (RecordCache.inboxStore.recordList.size() == 0) {
                // The Inbox row was just added, so this selects its first sub-row, which is "Add
                // Account" when the store has no records.
                selectedIndex = items.size() - 1;
                selectedSubIndex = 0;
            }

            items.addElement(ListRow.switchRow(805312536, "Feeds", 2));
            buildFolderItems(RecordCache.feedStore);

            items.addElement(ListRow.switchRow(1579032, "Compose", 4));
            Vector subComposeOptions = new Vector();
            subComposeOptions.addElement(ListRow.iconRow(-1, null, "New Email", 4));
            if (client.cameraSupported)
                subComposeOptions.addElement(ListRow.iconRow(1009783828, null, "Send Fotomail", 72));
            subItems.addElement(subComposeOptions);

            items.addElement(ListRow.switchRow(404232216, "Contacts", 5));
            Vector subContactOptions = new Vector();
            subContactOptions.addElement(ListRow.iconRow(3150868, null, "Add Contact", 38));
            subItems.addElement(subContactOptions);

            // Don't need to rebuild again until refresh() is called
            needsRebuild = false;
        }

        // Measure the height of each element in the menu, reflecting the sub-menu
        // items of the highlighted item as well (this is a dynamic expanding menu)
        int w = getWidth();
        // Rows start below the logo plus 10 pixels, matching the two 5 pixel offsets drawContent
        // applies before and after the logo.
        scrollLength = AppUtils.logoImage.getHeight() + 10;
        // flags is set per row: the height of the sub-row block for the expanded row, -1 for the
        // Update row and 0 otherwise. drawContent paints sub-rows only when it is above 0. For
        // example, a parent at top 100 and height 20 with two 20 pixel sub-rows ends at
        // scrollLength 175, so flags is 175 - 100 - 20 = 55.
        for (int i = 0; i < items.size(); i++) {
            ListRow row = (ListRow) items.elementAt(i);
            Vector expandedItems = (Vector) subItems.elementAt(i);

            // Select the row if needed, prepare to make it the scroll target
            if (row.selected = (i == selectedIndex && selectedSubIndex == -1))
                sel = row;

            // top holds the row's offset within the scrolled content, which clampScroll
            // uses to bring the selected row into view.
            row.top = scrollLength;
            row.measure(w - 15);
            scrollLength += row.height + 5;

            // If the current item is expanded, lay out its sub-items below it
            if (i == selectedIndex && selectedSubIndex != -1) {

                // Position all of the sub-rows
                for (int j = 0; j < expandedItems.size(); j++) {
                    // clampScroll reads sel at the end, so an expanded row needs a sub-row at
                    // selectedSubIndex.
                    ListRow child = (ListRow) expandedItems.elementAt(j);
                    child.selected = (j == selectedSubIndex);

                    if (child.selected)
                        sel = child;

                    // Measured inset by an extra 15 pixels
                    child.top = scrollLength;
                    // 15 pixels narrower than the top-level rows, which drawContent indents by 10.
                    child.measure(w - 30);
                    scrollLength += child.height + 5;
                }

                // Height of the expanded block below the parent row
                row.flags = (scrollLength - row.top) - row.height;
                scrollLength += 5;
            } else if (row.kindCode == 62) {
                row.flags = -1;
            } else {
                row.flags = 0;
            }
        }

        // Scroll so that the selected row is visible
        clampScroll(sel.top - 5, sel.top + sel.height + 5);
    }

    protected final void drawContent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int px = g.getTranslateX();
        int py = g.getTranslateY();
        // px and py keep the caller's translation so the clip can be reset in its coordinates. The
        // 5 pixel top margin matches layout().
        g.translate(0, 5 - scrollOffset);

        // Paint the logo centered above the rows
        g.drawImage(AppUtils.logoImage, w / 2, AppUtils.logoImage.getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        g.translate(5, AppUtils.logoImage.getHeight() + 5);

        // Paint all items that are currently within the clip area
        for (int i = 0; i < items.size(); i++) {
            ListRow row = (ListRow) items.elementAt(i);

            // If the cell is entirely below the scroll area...
            if (row.top >= scrollOffset + h)
                break;

            // If this is a visible or selected cell, paint it and reset the clip
            if (row.top + row.height >= scrollOffset || selectedIndex == i) {
                // The selected row is painted even when it lies above the visible area, and paint
                // may leave the clip changed, hence the reset.
                row.paint(g);
                g.setClip(px - g.getTranslateX(), py - g.getTranslateY(), w, h);
            }

            // Advances by the same height plus 5 pixel gap that layout() added to scrollLength.
            g.translate(0, row.height + 5);

            // Only an expanded row has its sub-items painted
            if (row.flags <= 0)
                continue;

            // Sub-rows are drawn 10 pixels in. translate(-10, 5) afterwards undoes that and adds
            // the extra 5 pixel gap layout() leaves below an expanded block.
            g.translate(10, 0);
            Vector subItemList = (Vector) subItems.elementAt(i);

            // List out all of the sub-nodes
            for (int j = 0; j < subItemList.size(); j++) {
                ListRow subRow = (ListRow) subItemList.elementAt(j);

                // If the cell is entirely below the scroll area...
                if (subRow.top >= scrollOffset + h)
                    break;

                // If this is a visible cell, paint it and reset the clip
                if (subRow.top + subRow.height >= scrollOffset) {
                    subRow.paint(g);
                    g.setClip(px - g.getTranslateX(), py - g.getTranslateY(), w, h);
                }

                g.translate(0, subRow.height + 5);
            }

            // Go back to our normal row
            g.translate(-10, 5);
        }
    }

    protected final void addCommands(Vector commands) {
        commands.addElement(new Item("Settings", 8));
        commands.addElement(new Item("Share Wrenpost", 24));
        commands.addElement(new Item("Browse URL", 20));
        commands.addElement(new Item("Logout", 68));
        commands.addElement(null);

        commands.addElement(goToItem);
    }

    /**
     * subItemList belongs to the row selected before the key is handled.
     */
    protected final void handleFire(int keyCode) {
        // Sub-items of the currently selected row
        Vector subItemList = (Vector) subItems.elementAt(selectedIndex);

        // Process any keys that we might be responding to
        switch (keyCode) {
            case Canvas.UP:
                // UP on the first row only scrolls back to the top so the logo shows. UP on the
                // first sub-row returns to the parent row.
                if (selectedSubIndex == -1) {
                    if (selectedIndex == 0)
                        scrollOffset = 0;
                    else selectedIndex--;
                } else {
                    selectedSubIndex--;
                }
                break;

            case Canvas.LEFT:
                if (selectedSubIndex != -1) {
                    selectedSubIndex = -1;
                }
                break;

            case Canvas.RIGHT:
                // Expands only rows that have sub-rows, scrolling the parent row to the top.
                if (selectedSubIndex == -1 && subItemList.size() > 0) {
                    selectedSubIndex = 0;
                    scrollOffset = ((ListRow) items.elementAt(selectedIndex)).top - 5;
                }
                break;

            case Canvas.DOWN:
                if (selectedSubIndex == -1) {
                    if (selectedIndex + 1 < items.size())
                        selectedIndex++;
                } else if (selectedSubIndex + 1 == subItemList.size()) {
                    // DOWN past the last sub-row collapses into the next top-level row. On the
                    // last row it stays put.
                    if (selectedIndex + 1 < items.size()) {
                        selectedSubIndex = -1;
                        selectedIndex++;
                    }
                } else {
                    selectedSubIndex++;
                }
                break;

            case Canvas.FIRE: {
                ListRow row = selectedSubIndex >= 0 ? (ListRow) subItemList.elementAt(selectedSubIndex) :
                        (ListRow) items.elementAt(selectedIndex);
                // A row with an account shows it instead of running its kind code.
                if (row.account != null) {
                    client.showAccount(row.account);
                    break;
                }
                handleAction(row.kindCode, null);
                break;
            }
            default:
                // Other keys skip the relayout.
                return;
        }
        requestLayout();
    }

    protected final void handleAction(int commandCode, Object entry) {
        switch (commandCode) {
            case 20:
                client.setScreen(FormScreen.newEnterUrl(client));
                return;

            // Jumps to the top row, collapsed.
            case 35:
                scrollOffset = 0;
                selectedIndex = 0;
                selectedSubIndex = -1;
                requestLayout();
                return;

            case 36:
                // Jumps to the last top-level row. When already there, nothing else happens.
                int i = items.size() - 1;
                if (selectedIndex != i) {
                    selectedIndex = i;
                    selectedSubIndex = -1;
                    requestLayout();
                    return;
                }
                break;

            case 38:
                // Code 5 goes to the base handler first, then 38 goes to whichever screen is
                // current afterwards.
                super.handleAction(5, null);
                client.getCurrentScreen().handleAction(38, null);
                return;

            case 62:
                client.showUpdateDialog();
                return;

            case 72:
                client.openMessage(1, null, true);
                return;

            default:
                super.handleAction(commandCode, entry);
                break;
        }
    }
}
