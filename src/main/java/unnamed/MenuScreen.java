/*
 * Draws the home menu: a logo above a column of top-level rows (an optional Update row, then
 * Inbox, Feeds, Compose and Contacts), any one of which can be expanded to show its sub-rows.
 * buildItems fills two parallel vectors, items and subItems, where subItems at index i holds the
 * sub-rows of items at i. layout measures and positions the rows, paintBody draws them at those
 * positions, and handleGameKey moves the selection held in selIndex and subIndex. refresh only
 * marks the rows stale, so they are rebuilt on the next layout, which has to run before painting
 * or key handling can use them.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends SoftKeyCanvas {

    /**
     * Top-level rows, kept in step with subItems because each branch of buildItems adds exactly
     * one element to both.
     */
    private Vector items;
    private Vector subItems;
    /**
     * Index of the selected top-level row. subIndex is -1 when that row itself is selected;
     * otherwise it is the index of the selected sub-row beneath it, which also means the row is
     * shown expanded.
     */
    private int selIndex;
    private int subIndex;

    /**
     * Volatile because refresh can be called from store updates. The menu is rebuilt on the
     * next layout.
     */
    private volatile boolean itemsStale = true;

    public MenuScreen(FClient client) {
        super(client, 1);

        contentTop = 0;
        setLeftSoftKey("Select", 9);
    }

    public final void refresh() {
        itemsStale = true;
        invalidate();
    }

    /**
     * Each rebuild starts the selection again on the first row, so a refresh discards the user's
     * place. The Update row gets an empty sub-list, so it can never be expanded.
     */
    private void buildItems() {
        items = new Vector();
        subItems = new Vector();
        selIndex = 0;
        subIndex = -1;

        if (client.updateAvailable) {
            items.addElement(ListRow.switchRow(806885400, "Update", 62));
            subItems.addElement(new Vector());
        }

        items.addElement(ListRow.switchRow(402659352, "Inbox", 1));
        addStoreItems(SyncStore.inbox);
        // With no account, the Inbox item just added opens on its first sub-item, Add Account.
        if (SyncStore.inbox.entries.size() == 0) {
            selIndex = items.size() - 1;
            subIndex = 0;
        }

        items.addElement(ListRow.switchRow(805312536, "Feeds", 2));
        addStoreItems(SyncStore.feeds);

        items.addElement(ListRow.switchRow(1579032, "Compose", 4));
        Vector subEntries = new Vector();
        subEntries.addElement(ListRow.iconRow(-1, null, "New Email", 4));
        if (client.cameraSupported) {
            subEntries.addElement(ListRow.iconRow(1009783828, null, "Send Fotomail", 72));
        }
        subItems.addElement(subEntries);

        items.addElement(ListRow.switchRow(404232216, "Contacts", 5));
        subEntries = new Vector();
        subEntries.addElement(ListRow.iconRow(3150868, null, "Add Contact", 5));
        subItems.addElement(subEntries);
    }

    /**
     * Adds one sub-list: a row per account in the store, copied under the shared store lock,
     * followed by an add row chosen by store type 0 or 1. Other types get no add row.
     */
    private void addStoreItems(SyncStore store) {
        Vector entries = new Vector();
        synchronized (SyncStore.lock) {
            for (Enumeration e = store.entries.elements(); e.hasMoreElements();) {
                Account account = (Account) e.nextElement();
                entries.addElement(ListRow.iconRow(-1, account, account.name, 0));
            }
        }

        switch (store.type) {
            case 0:
                entries.addElement(ListRow.iconRow(338695188, null, "Add Account", 29));
                break;
            case 1:
                entries.addElement(ListRow.iconRow(674239508, null, "Add Feed", 30));
                break;
        }

        subItems.addElement(entries);
    }

    public final void layout() {
        // Cleared before the rebuild, so a refresh made during it still rebuilds next time.
        if (itemsStale) {
            itemsStale = false;
            buildItems();
        }

        ListRow selItem = null;

        final int width = getWidth();
        // Rows start below the logo. With a 40px logo the first row's top is 50, which matches
        // paintBody's offsets of 5 and then logo height plus 5.
        contentHeight = AppUtils.logoImage.getHeight() + 10;

        for (int i = 0; i < items.size(); i++) {
            ListRow item = (ListRow) items.elementAt(i);
            Vector subEntries = (Vector) subItems.elementAt(i);
            // A top row counts as selected only when none of its sub-rows is, so exactly one row
            // ends up selected.
            item.selected = i == selIndex && subIndex == -1;
            if (item.selected) {
                selItem = item;
            }
            item.top = contentHeight;
            // Sub-rows are measured 15px narrower than top rows, which matches the extra 10px
            // indent paintBody applies to them.
            item.measure(width - 15);
            contentHeight += item.height + 5;

            if (i == selIndex && subIndex != -1) {
                for (int j = 0; j < subEntries.size(); j++) {
                    ListRow subItem = (ListRow) subEntries.elementAt(j);
                    subItem.selected = j == subIndex;
                    if (subItem.selected) {
                        selItem = subItem;
                    }
                    subItem.top = contentHeight;
                    subItem.measure(width - 30);
                    contentHeight += subItem.height + 5;
                }

                // flags is reused here as the height taken by the sub-rows below the row, counting
                // the 5px gap after the row; paintBody draws sub-rows only when it is positive.
                // For example, two 20px sub-rows give 5 + 25 + 25 = 55.
                item.flags = contentHeight - item.top - item.height;
                contentHeight += 5;
            } else {
                // Collapsed rows get 0, except the Update row (action code 62), which gets -1.
                // Neither value lets paintBody draw sub-rows.
                item.flags = item.kindCode == 62 ? -1 : 0;
            }
        }

        // Scrolls so that the selected row, plus a 5px margin on each side, is visible.
        ensureVisible(selItem.top - 5, selItem.top + selItem.height + 5);
    }

    public final void paintBody(Graphics g) {
        final int width = getWidth();
        final int height = getHeight();
        final int tx = g.getTranslateX();
        final int ty = g.getTranslateY();

        // Rows are drawn in content coordinates shifted up by scrollOffset. The leading 5px and
        // the later shift by logo height plus 5 put each row at the top that layout gave it.
        g.translate(0, 5 - scrollOffset);
        g.drawImage(AppUtils.logoImage, width / 2, AppUtils.logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        g.translate(5, AppUtils.logoImage.getHeight() + 5);
        for (int i = 0; i < items.size(); i++) {
            final ListRow item = (ListRow) items.elementAt(i);
            if (item.top >= scrollOffset + height) {
                break;
            }
            // Rows above the scroll position are skipped, but the translate below still runs so
            // later rows stay in place. The selected top row is always painted.
            if (item.top + item.height >= scrollOffset || selIndex == i) {
                item.paint(g);
                // Restores a full-screen clip, expressed in the current translated coordinates,
                // after each row paints.
                g.setClip(tx - g.getTranslateX(), ty - g.getTranslateY(), width, height);
            }
            g.translate(0, item.height + 5);

            if (item.flags > 0) {
                g.translate(10, 0);
                Vector subEntries = (Vector) subItems.elementAt(i);
                for (int j = 0; j < subEntries.size(); j++) {
                    final ListRow subItem = (ListRow) subEntries.elementAt(j);
                    if (subItem.top >= scrollOffset + height) {
                        break;
                    }
                    if (subItem.top + subItem.height >= scrollOffset) {
                        subItem.paint(g);
                        g.setClip(0 - g.getTranslateX(), 0 - g.getTranslateY(), width, height);
                    }
                    g.translate(0, subItem.height + 5);
                }
                // Undoes the sub-row indent and adds the extra 5px gap that layout leaves after an
                // expanded group.
                g.translate(-10, 5);
            }
        }
    }

    /**
     * Adds the options menu entries, each with an action code; code 20 is handled in performAction
     * below.
     */
    public final void fillMenu(Vector menu) {
        menu.addElement(new Item("Settings", 8));
        menu.addElement(new Item("Share Breezemail", 24));
        menu.addElement(new Item("Browse URL", 20));
        menu.addElement(new Item("Logout", 68));
        menu.addElement(null);
        menu.addElement(GO_TO_ITEM);
    }

    public final void performAction(int action, Object data) {
        switch (action) {
            case 72:
                client.openMessage(1, null, true);
                break;

            case 62:
                client.showUpdateDialog();
                break;

            case 20:
                Display.getDisplay(client).setCurrent(ComposeForm.urlForm(client));
                break;

            // Jumps to the first top-level row and the top of the content.
            case 35:
                scrollOffset = 0;
                selIndex = 0;
                subIndex = -1;
                invalidate();
                break;

            // Jumps to the last top-level row and collapses any open sub-list. Nothing is
            // invalidated if that row is already selected.
            case 36:
                if (selIndex != items.size() - 1) {
                    selIndex = items.size() - 1;
                    subIndex = -1;
                    invalidate();
                }
                break;

            default:
                super.performAction(action, data);
                break;
        }
    }

    public final void handleGameKey(int gameAction) {
        // The sub-list of the row that was selected before this key press; the cases below read it
        // before changing selIndex.
        Vector subEntries = (Vector) subItems.elementAt(selIndex);
        switch (gameAction) {
            case Canvas.UP:
                // From the first sub-row, decrementing to -1 returns the selection to the parent
                // row and collapses it. On the first top row, only the scroll resets to the top.
                if (subIndex == -1) {
                    if (selIndex != 0) {
                        selIndex--;
                    } else {
                        scrollOffset = 0;
                    }
                } else {
                    subIndex--;
                }
                break;
            case Canvas.DOWN:
                if (subIndex == -1) {
                    if (selIndex + 1 < items.size()) {
                        selIndex++;
                    }
                } else {
                    // Moving down past the last sub-row collapses the group and selects the next
                    // top row. On the last sub-row of the last top row the key does nothing.
                    if (subIndex + 1 == subEntries.size()) {
                        if (selIndex + 1 < items.size()) {
                            subIndex = -1;
                            selIndex++;
                        }
                    } else {
                        subIndex++;
                    }
                }
                break;
            case Canvas.RIGHT:
                if (subIndex == -1 && subEntries.size() > 0) {
                    subIndex = 0;
                    // Expanding selects the first sub-row and scrolls so that the parent row sits
                    // 5px below the top edge.
                    scrollOffset = ((ListRow) items.elementAt(selIndex)).top - 5;
                }
                break;
            case Canvas.LEFT:
                if (subIndex != -1) {
                    subIndex = -1;
                }
                break;
            case Canvas.FIRE: {
                ListRow selItem;
                if (subIndex >= 0) {
                    selItem = (ListRow) subEntries.elementAt(subIndex);
                } else {
                    selItem = (ListRow) items.elementAt(selIndex);
                }

                // Items with an account open its list instead of running their action.
                if (selItem.account != null) {
                    client.showAccount(selItem.account);
                } else {
                    performAction(selItem.kindCode, null);
                }
            }
            break;
            default:
                // Keys other than these five return without a relayout.
                return;
        }

        invalidate();
    }

}
