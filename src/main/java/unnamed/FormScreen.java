/*
 * Shows an on-screen form: a vertical list of ListRow items that a static factory builds for one
 * screen, such as the contact editor, settings, compose, post, add-account, welcome, URL,
 * find-contact, help and status screens, plus the login and signup forms built in handleAction.
 * layout measures only the visible rows and drawContent paints them. moveFocus and handleFire move
 * the focus between them. Firing on the focused row opens a TextBox, a popup menu or another
 * screen. Menu and popup choices come back to handleAction as numeric action ids, which read row
 * values by fixed index, validate them and then schedule a client task or save client state. The
 * items vector, focusIndex and dirty are shared by all of these. Each factory must add its rows
 * before calling showWithTitle, and rows must stay at the indices the actions expect.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * screenId, from 30 to 41, records which form was built; addCommands, the settings toggle rule in
 * handleFire and the discard prompt branch on it.
 */
public final class FormScreen extends BaseScreen {
    /**
     * Both editor commands are shared by every instance and recognised in commandAction by
     * identity, so they must not be recreated per editor.
     */
    private static Command doneCommand = new Command("Done", Command.OK, 0);
    private static Command editorCancelCommand = new Command("Cancel", Command.CANCEL, 0);
    /**
     * Indexed by compose mode: 1 new, 2 reply, 3 and 4 forward, 5 invite; index 0 is not used as a
     * mode by newCompose.
     */
    private static final String[] composeTitles = new String[] {
        "", "Compose", "Reply", "Forward", "Forward", "Invite"
    };
    /**
     * Alternating heading and body pairs; newHelp reads x and x + 1, so the array must keep an
     * even length.
     */
    private static final String[] helpItems = new String[] {
        "About Zephyx",
        "Zephyx is a leading maker of free mobile services that connect you to people and information you care about most.  For more information, please visit us at <l 5 http://www.zephyx.example/>zephyx.example</l> on your mobile or the web.",
        "Inbox",
        MailboxScreen.HELP_TEXTS[0],
        "Feeds",
        MailboxScreen.HELP_TEXTS[1],
        "Contacts",
        MailboxScreen.HELP_TEXTS[3],
        "Hot Keys",
        "Use these short cuts:\n"
            + "*0 - Home\n"
            + "*1 - Inbox\n"
            + "*2 - Feeds\n"
            + "*3 - Compose\n"
            + "*4 - Contacts\n"
            + "*5 - Refresh\n"
            + "*6 - Reply\n"
            + "*7 - Delete\n"
            + "*9 - Mark Read/Unread\n"
            + "** - Help\n"
            + "*# - Exit\n"
            + "*Left - Next Message\n"
            + "*Right - Previous Message\n"
            + "*Up - Top\n"
            + "*Down - Bottom\n"
            + "\n"
            + "When viewing text:\n"
            + "Left - Page Up\n"
            + "Right - Page Down\n"
            + "\n"
            + "Press # five times to reset your soft key mappings.",
        "Manage Your Account",
        "To manage your zephyx account, log in at <l 5 http://www.zephyx.example/>http://www.zephyx.example</l>.  From the web site, you can change your personal information, find and subscribe to feeds, and more!",
        "Technical Support",
        "For technical support, visit zephyx forums at http://forum.zephyx.example/ or <l 5 http://forum.zephyx.example/m>on your phone</l>."
    };
    /**
     * Rows in display order; actions, sendEmail, writeMessage and saveSettings address them by
     * fixed index, so inserting a row shifts every later index.
     */
    private final Vector items;
    /**
     * Set only by the contact editor; action 25 returns there after saving.
     */
    private BaseScreen returnScreen;
    /**
     * -1 means no row has focus; focusedRow then returns null.
     */
    private int focusIndex;
    /**
     * The TextBox open for the focused row, or null once Done or Cancel returns to this screen.
     */
    private TextBox editor;
    /**
     * Set by any edit, toggle, choice or attachment; action 33 uses it on the compose screen to
     * ask before discarding.
     */
    private boolean dirty;
    /**
     * The contact being edited on screen 30, or the source message for reply and forward, whose
     * key writeMessage sends.
     */
    private Message contact;
    /**
     * Compose mode from newCompose; it drives the subject and body checks in sendEmail and the
     * header written by writeMessage.
     */
    private int composeMode;
    /**
     * Called with no rows yet, so moveFocus(1) finds nothing and focusIndex stays -1 until addItem
     * picks the first focusable row.
     */
    private FormScreen(FClient cl, int screen, String title) {
        super(cl, screen);
        
        items = new Vector();
        this.title = title;
        this.focusIndex = -1;
        this.dirty = false;
        this.fullscreen = true;
        moveFocus(1);
    }
    /**
     * Rows 0 to 2 are read back by action 25. The phone number is kept in the contact's subject
     * field and written back there on save.
     */
    public static FormScreen newContactEditor(FClient cl, String title, Message contact, BaseScreen ret) {
        FormScreen screen = new FormScreen(cl, 30, title);
        
        screen.addItem(ListRow.gridRow("Name:", contact.name, 1,
            255, TextField.INITIAL_CAPS_WORD));
        screen.addItem(ListRow.gridRow("Email:", contact.email, 1,
            255, TextField.EMAILADDR));
        screen.addItem(ListRow.gridRow("Phone:", contact.subject, 1,
            255, TextField.PHONENUMBER));
        screen.returnScreen = ret;
        screen.contact = contact;
        screen.showWithTitle("Use this form to store name, email address, and phone number"
            + " information about a contact.\n\n"
            + "If you need to store multiple emails or phone numbers"
            + " for someone, you can create additional contacts.", "Save", 25);

        return screen;
    }
    /**
     * Row indices are fixed: 3 account choice, 5 to 7 checkboxes, 8 time offset, 10 and 11 style
     * checkboxes, 12 to 14 soft keys. handleFire, handleAction 80, setSoftKey and saveSettings
     * depend on them.
     */
    public static FormScreen newSettings(FClient cl) {
        FormScreen s = new FormScreen(cl, 31, "Settings");

        s.addItem(ListRow.textBlock("Manage SMS text alerts for new email"));
        s.addItem(ListRow.headerRow("SMS Alerts", 83, false));
        s.addItem(ListRow.dividerRow());
        // The last argument is true only when the inbox store holds more than one record.
        s.addItem(ListRow.choiceRow(2, "Send new emails from",
            cl.defaultAccount(), RecordCache.inboxStore.recordList.size() > 1));
        s.addItem(ListRow.dividerRow());
        s.addItem(ListRow.checkRow("Refresh on startup", cl.syncEnabled));
        s.addItem(ListRow.checkRow("Preload messages", cl.preload));
        s.addItem(ListRow.checkRow("Enable clock", cl.clockEnabled));
        s.addItem(ListRow.localTimeRow(AppUtils.timeOffsetMinutes));
        s.addItem(ListRow.dividerRow());
        s.addItem(ListRow.checkRow("Native Commands", defaultStyle == 2));
        s.addItem(ListRow.checkRow("Custom Soft Keys", defaultStyle == 1));
        // The leading 0, 1 and 2 are the soft key positions that actions 76 and 77 later hand to
        // the key mapper and setSoftKey.
        s.addItem(ListRow.textRow(0, "Menu Key: ", s.describeKey(menuKey), menuKey));
        s.addItem(ListRow.textRow(1,  "Command Key: ", s.describeKey(actionKey), actionKey));
        s.addItem(ListRow.textRow(2, "Back Key: ", s.describeKey(backKey), backKey));
        s.addItem(ListRow.dividerRow());
        s.showWithTitle("<b>SMS Alerts</b> - Zephyx can send you SMS text alerts when you receive new email.  Use this to manage when zephyx will send you alerts.\n\n"
                + "<b>Send new emails from</b> - If you have more than one email account registered with zephyx, use this to choose which one to send new emails from (by default).\n\n"
                + "<b>Refresh on startup</b> - Have zephyx automatically refresh when started.\n\n"
                + "<b>Preload messages</b> - Automatically download message bodies in the background.  If your phone has extra memory, this option will use more network data, but will make it faster to load some messages.\n\n"
                + "<b>Enable clock</b> - Show the current time when viewing the inbox or feeds.  It is only visible when you haven't pressed a key for a few seconds.\n\n"
                + "<b>Timezone</b> - Use this to adjust the clock to match your time zone.\n\n"
                + "<b>Native Commands</b> - Use the phone's native command and menu system instead of zephyx's custom menu.\n\n"
                + "<b>Custom Soft Keys</b> - Use this to change the keys you use to access the menu and other available commands. You can always reset your soft key mappings by pressing # five times.\n\n",
                "Save", 48);
        
        return s;
    }
    /**
     * Builds seven fixed rows: From, To, Cc, Bcc, Subject, Message and a help line. Attachments
     * are later inserted before Message. For modes 2 to 4, source must be non-null because its
     * email and folder are read.
     */
    public static FormScreen newCompose(FClient client, int mode, Message source, Vector recip, Vector ccs, Message present) {
        FormScreen s = new FormScreen(client, 32, composeTitles[mode]);
        
        s.composeMode = mode;
        
        String subject;
        String help;
        String logTitle;
        
        if (mode == 1) {
            logTitle = "New Email";
            subject = "";
            help = "";
        } else if (mode == 5) {
            logTitle = "Invite";
            subject = "";
            help = "(Invitation will be added)";
        } else {
            if (mode == 2) {
                logTitle = "Reply";
            } else if (mode == 3) {
                logTitle = "Forward Email";
            } else {
                logTitle = "Forward Feed";
            }
            
            s.contact = source;
            // The source message's email field supplies the subject text here; that field is used
            // as is.
            subject = source.email;
            
            String prefix = mode == 2 ? "Re:" : "Fwd:";
            
            // The length test keeps substring in range. The comparison ignores case, so "re:
            // Lunch" stays as it is, while "Lunch" becomes "Re: Lunch" and "Fw" becomes "Fwd: Fw".
            if (subject.length() < prefix.length()
                || !subject.substring(0, prefix.length()).toLowerCase().equals(prefix.toLowerCase())) {
                StringBuffer buffer = new StringBuffer();
                
                buffer.append(prefix).append(' ').append(subject);
                subject = buffer.toString();
            }
            
            help = "(Original message will be quoted)";
        }
        
        // Records an analytics event whose Type value names the compose kind.
        Hashtable custom = new Hashtable();
        custom.put("Type", logTitle);
        EventLog.logEvent("Compose Email", custom);
        
        Account sender = null;
        
        // Sends from the source message's folder when that folder's store has type 0. Otherwise,
        // and whenever there is no source, the client's default account is used.
        if (source != null && source.folder.store.type == 0) {
            sender = source.folder;
        } else {
            sender = client.defaultAccount();
        }
        
        s.addItem(ListRow.choiceRow(1, "From: ", sender, RecordCache.inboxStore.recordList.size() > 1));
        s.addItem(ListRow.recipientRow("To: ", recip, present, true));
        // Cc starts visible only when there are Cc recipients, and Bcc always starts with an empty
        // list.
        s.addItem(ListRow.recipientRow("Cc: ", ccs, present, ccs.size() > 0));
        s.addItem(ListRow.recipientRow("Bcc: ", new Vector(), present, false));

        ListRow subjectRow = ListRow.gridRow("Subject: ", subject, 1, 255, TextField.INITIAL_CAPS_SENTENCE);
        
        // Invitations get their subject set automatically, so the subject row is hidden by
        // clearing its visible flag.
        if (mode == 5) {
            subjectRow.clearFlag(1);
        }
        
        s.addItem(subjectRow);
        s.addItem(ListRow.gridRow("Message: ", "", 3, 4096, TextField.INITIAL_CAPS_SENTENCE));

        ListRow helpRow = ListRow.textBlock(help);
        
        // An empty help line is hidden so it takes no space in layout.
        if (help.length() == 0) {
            helpRow.clearFlag(1);
        }
        
        s.addItem(helpRow);
        
        // Focus goes first to To when there are no recipients, then to Subject when it is empty
        // and this is not an invite, and otherwise to the Message row, which is always second to
        // last.
        if (recip.size() == 0) {
            s.focusIndex = 1;
        } else if (subject.length() == 0 && mode != 5) {
            s.focusIndex = 4;
        } else {
            s.focusIndex = s.items.size() - 2;
        }
        
        s.showWithTitle((mode == 5 ?
            ("To invite others to try out zephyx, add them as recipients.  The subject of the email will be set automatically.  You can personalize your email with any text you like, and the invitation from zephyx will be added below.")
            : ("<b>From</b> - If you have more than one email account registered with zephyx, you can choose which account to send the message from.\n\n"
                + "<b>To, Cc, Bcc</b> - Choose which recipients to send the message to.\n\n"
                + "<b>Subject</b> - Email subject line.\n\n"
                + "<b>Attachments</b> - If your phone has a camera and allows applications to access it, then you can take photos to attach to your email.\n\n"
                + "<b>Message</b> - Email message body.\n\n")),
            "Send", 43);

        return s;
    }
    /**
     * A null msg means a new post, which lets the mob choice prompt; a reply passes false there.
     */
    public static FormScreen newPost(FClient cl, Account acc, Message msg) {
        String title;
        boolean prompt;
        
        if (msg == null) {
            prompt = true;
            title = "Post To Mob";
        } else {
            prompt = false;
            title = "Post Reply";
        }
        
        FormScreen s = new FormScreen(cl, 33, title);

        s.addItem(ListRow.gridRow("Message", "", 2, 4096, TextField.INITIAL_CAPS_SENTENCE));
        s.addItem(ListRow.choiceRow(1, "To Mob", acc, prompt));
        
        ListRow space = ListRow.spacerRow();
        
        // The spacer carries the replied-to message so action 50 can read it from row 2.
        space.message = msg;
        s.addItem(space);
        s.showWithTitle("", "Post", 50);

        return s;
    }
    /**
     * Rows 0 to 2 are read by action 29; only the username row is optional.
     */
    public static FormScreen newAddAccount(FClient cl) {
        FormScreen s = new FormScreen(cl, 34, "Add Email Account");

        s.addItem(ListRow.gridRow("Email Address", "", 1, 255, TextField.EMAILADDR));
        s.addItem(ListRow.gridRow("Password", "", 1, 255, TextField.PASSWORD | TextField.SENSITIVE));
        s.addItem(ListRow.gridRow("Username (if required)", "", 1, 255, TextField.ANY));
        s.showWithTitle("Enter your email account and the password for that account.\n\nIf your email account requires a separate username to login (most don't) then enter it also.", "Add", 29);

        return s;
    }
    public static FormScreen newWelcome(FClient cl) {
        FormScreen s = new FormScreen(cl, 37, "Welcome");

        s.addItem(ListRow.separatorRow(5));
        s.addItem(ListRow.imageRow(AppUtils.logoImage));
        s.addItem(ListRow.headerRow("Signup", 65, true));
        s.addItem(ListRow.headerRow("Login", 64, true));
        s.addItem(ListRow.textBlock("Welcome to Zephyx!  We hope you love our new and improved ZephyxMail Plus!  If you have any questions, comments or need help using it, please visit forum.zephyx.example in the menu below."));
        // Unlike the other forms, the welcome screen is not shown fullscreen.
        s.fullscreen = false;
        s.showWithTitle("Choose signup to create a zephyx account.  If you already have a zephyx account, choose login.", "Signup", 65);

        return s;
    }
    public static FormScreen newEnterUrl(FClient cl) {
        FormScreen s = new FormScreen(cl, 38, "Enter URL");

        // The prefilled text is only a starting value; action 21 passes whatever row 0 holds.
        s.addItem(ListRow.gridRow("URL", "http://", 2, 1000, TextField.URL));
        s.showWithTitle("Enter a URL for zephyx to load for you.", "Go", 21);

        return s;
    }
    public static FormScreen newFindContact(FClient cl) {
        FormScreen s = new FormScreen(cl, 39, "Find Contact");

        s.addItem(ListRow.gridRow("Search for", "", 1, 255, TextField.ANY));
        s.showWithTitle("If you have more contacts in zephyx than are visible on your phone right now, you can search for them on the zephyx server by entering in part of their name or email address.", "Find", 69);

        return s;
    }
    /**
     * setFlag(2) makes each heading focusable. The body is stored as the row title, so a focused
     * heading can open its full text.
     */
    public static FormScreen newHelp(FClient cl) {
        FormScreen s = new FormScreen(cl, 40, "Help");
        
        for (int x = 0; x < helpItems.length; x += 2) {
            ListRow row = ListRow.textBlock(helpItems[x]);
            
            row.setFlag(2);
            row.title = helpItems[x + 1];
            s.addItem(row);
        }
        
        // The help screen offers no help of its own.
        s.hasHelp = false;
        s.showWithTitle(null, "Back", 54);
        
        return s;
    }
    /**
     * Row 0 is overwritten by action 82 after a garbage collection.
     */
    public static FormScreen newStatus(FClient cl) {
        FormScreen s = new FormScreen(cl, 41, "Status");
        
        Runtime runtime = Runtime.getRuntime();

        s.addItem(ListRow.textBlock("Free Memory: " + runtime.freeMemory()));
        s.addItem(ListRow.textBlock("Total Memory: " + runtime.totalMemory()));
        s.addItem(ListRow.headerRow("GC", 82, false));
        s.addItem(ListRow.dividerRow());
        s.addItem(ListRow.textBlock("Storage Used: " + PageStore.getUsedSize()));
        s.addItem(ListRow.textBlock("Storage Free: " + PageStore.getAvailableSize()));
        s.addItem(ListRow.dividerRow());
        s.showWithTitle("", "Back", 54);
        
        return s;
    }
    /**
     * Stores the help text and registers the context command label with the action id it fires,
     * then rebuilds the command set.
     */
    private void showWithTitle(String help, String command, int mode) {
        helpText = help;
        setContextCommand(command, mode);
        rebuildCommands();
    }
    /**
     * Rows are only appended here, so each factory's call order fixes the indices used later.
     */
    private void addItem(ListRow i) {
        // The first focusable row gets the initial focus
        if (focusIndex == -1 && i.hasFlag(2)) {
            focusIndex = items.size();
        }
        
        items.addElement(i);
    }
    private ListRow getItem(int x) {
        return (ListRow)items.elementAt(x);
    }
    /**
     * A choice of 2 counts as checked; handleFire writes 1 to the opposite settings checkbox to
     * clear it.
     */
    private boolean isChecked(int x) {
        return getItem(x).choice == 2;
    }
    protected final void layout() {
        // The 5 pixels are a right margin. top holds each visible row's absolute y, and
        // scrollLength ends as the total height. Hidden rows get neither space nor selection.
        int width = getWidth() - 5;
        scrollLength = 0;
        
        int limit = items.size();
        
        for (int x = 0; x < limit; x++) {
            ListRow i = getItem(x);
            
            if (i.hasFlag(1)) {
                // The selected flag is recomputed on every layout, which is why focus changes call
                // requestLayout.
                i.selected = focusIndex == x;
                i.top = scrollLength;
                i.measure(width);
                scrollLength += i.height;
            }
        }
    }
    /**
     * The visible flag is toggled, so the same call both hides and shows a row; actions 41 and 42
     * rely on this for Cc and Bcc.
     */
    private void hideItem(int x) {
        ListRow i = getItem(x);
        
        i.toggleFlag(1);
        
        if (focusIndex == x && !i.hasFlag(1)) {
            // A hidden row cannot keep focus, so focus tries the previous focusable row.
            moveFocus(-1);
        }
        
        requestLayout();
    }
    protected final void drawContent(Graphics g) {
        // Clipping to the content area keeps rows from painting over the title or commands.
        g.setClip(0, contentTop, getWidth(), getVisibleHeight());
        // top is absolute, but the graphics origin is advanced by each visible row's height,
        // so every row paints at its own origin. Rows above the view are skipped yet still advance
        // the origin. Drawing stops at the first row starting past the visible end.
        g.translate(0, contentTop - scrollOffset);
        
        int limit = items.size();
        
        for (int x = 0; x < limit; x++) {
            ListRow i = getItem(x);
            
            if (i.hasFlag(1)) {
                // A row whose bottom is above the scroll offset is not painted but still advances
                // the origin below.
                if (i.top + i.height >= scrollOffset) {
                    if (i.top > getScrollEnd()) {
                        break;
                    }
                    
                    i.paint(g);
                }
                
                g.translate(0, i.height);
            }
        }
    }
    private ListRow focusedRow() {
        if (focusIndex < 0) {
            return null;
        } else {
            return getItem(focusIndex);
        }
    }
    /**
     * Walks from focusIndex + delta in steps of delta, skipping hidden and non-focusable rows. It
     * returns true after moving focus, and false at either end or at the first visible row that is
     * not fully on screen. From -1 with delta 1, the walk starts at row 0.
     */
    private boolean moveFocus(int delta) {
        int limit = items.size();
        int x = focusIndex + delta;
        
        while (x >= 0 && x < limit) {
            ListRow i = getItem(x);
            
            if (i.hasFlag(1)) {
                // Focus only moves to rows that are fully on screen
                if (i.top < scrollOffset || i.top + i.height > getScrollEnd()) {
                    break;
                }
                
                if (i.hasFlag(2)) {
                    focusIndex = x;
                    requestLayout();
                    
                    return true;
                }
            }
            
            x += delta;
        }
        
        return false;
    }
    /**
     * clampScroll keeps the offset in range. Focus then tries to follow in the scroll direction,
     * so a row that has just become fully visible can take it.
     */
    private void scrollBy(int delta) {
        scrollOffset += delta;
        clampScroll(scrollOffset, scrollOffset);
        moveFocus(delta > 0 ? 1 : -1);
    }
    /**
     * UP and DOWN scroll by 40 pixels only when no focusable row is reachable in that direction.
     * FIRE acts on the focused row according to its kind.
     */
    protected final void handleFire(int key) {
        switch (key) {
            case Canvas.UP:
                if (!moveFocus(-1)) {
                    scrollBy(-40);
                }
                
                break;
            case Canvas.DOWN:
                if (!moveFocus(1)) {
                    scrollBy(40);
                }

                break;
            case Canvas.FIRE:
                ListRow i = focusedRow();
                
                if (i != null) {
                    switch (i.kind) {
                        case 102:
                            // The upper 16 bits of choice hold the editor's maximum length; a
                            // choice of 0x00FF0001 gives 255.
                            int max = (i.choice >> 16) & 0xFFFF;
                            
                            try {
                                // When client.dataCollection is set, the initial-capitals hints
                                // are removed from the constraints.
                                int flags = client.dataCollection ? (i.kindCode & ~(TextField.INITIAL_CAPS_WORD | TextField.INITIAL_CAPS_SENTENCE)) : i.kindCode;
                                editor = new TextBox(i.title, i.note, max, flags);
                            } catch (IllegalArgumentException e) {
                                // TextBox throws IllegalArgumentException for constraints the
                                // device rejects, so the retry uses 0, which is TextField.ANY.
                                editor = new TextBox(i.title, i.note, max, 0);
                            }
                            
                            editor.addCommand(doneCommand);
                            editor.addCommand(editorCancelCommand);
                            editor.setCommandListener(this);
                            Display.getDisplay(client).setCurrent(editor);
                            break;
                        case 103:
                            i.toggleChoice();
                            dirty = true;
                            
                            // Native commands and custom soft keys exclude each other
                            if (screenId == 31 && i.choice == 2) {
                                // On settings, rows 10 and 11 are Native Commands and Custom Soft
                                // Keys. Checking one unchecks the other.
                                if (focusIndex == 10) {
                                    getItem(11).choice = 1;
                                } else if (focusIndex == 11) {
                                    getItem(10).choice = 1;
                                }
                            }
                            
                            break;
                        case 104:
                            // Lists every account in the focused account's store and preselects
                            // the current one.
                            Account account = null;
                            Account focus = i.account;
                            Vector bookmarks = focus.store.recordList;
                            Vector items = new Vector();
                            int focusPos = 0;

                            for (int x = 0; x < bookmarks.size(); x++) {
                                account = (Account)bookmarks.elementAt(x);

                                if (account == focus) {
                                    focusPos = x;
                                }

                                // Each entry fires action 44 with its account, which handleAction
                                // stores in the focused row.
                                items.addElement(new Item(account.name, 44, account));
                            }
                            
                            PopupMenu menu = PopupMenu.createColumns(items);
                            
                            menu.setSelected(focusPos);
                            showMenu(menu);
                            
                            break;
                        case 105:
                            // Opens the recipient picker for this row's list; the picker later
                            // calls recipientsChosen.
                            MailboxScreen listener = new MailboxScreen(this.client, i.lines, this, i.message);
                            
                            // The picker becomes the contact store's listener; recipientsChosen
                            // detaches it again.
                            RecordCache.contactStore.listener = listener;
                            client.setScreen(listener);
                            break;
                        case 108:
                            // The clock popup is seeded with the row's current offset, and a
                            // choice comes back as action 80.
                            showMenu(PopupMenu.createClock(i.kindCode));
                            break;
                        case 107:
                            // Attachment rows offer View (73) and Remove (74), both acting on the
                            // focused row.
                            items = new Vector();
                            items.addElement(new Item("View", 73));
                            items.addElement(new Item("Remove", 74));
                            showMenu(PopupMenu.createColumns(items));
                            break;
                        case 109:
                            // Soft key rows offer Set Key (76) and Clear Key (77).
                            items = new Vector();
                            items.addElement(new Item("Set Key", 76));
                            items.addElement(new Item("Clear Key", 77));
                            showMenu(PopupMenu.createColumns(items));
                            break;
                        case 201:
                            // Opens the row's note as a single text screen titled with the row's
                            // title.
                            client.setScreen(ContentScreen.openSingleText(client, i.note, i.title));
                            break;
                        case 204:
                            // Header rows run their kindCode as an action, so a header built with
                            // 65 acts like choosing Signup.
                            this.handleAction(i.kindCode, null);
                            break;
                    }
                }
                
                break;
        }
    }
    /**
     * Adds the menu entries for the current screenId. Compose labels its Cc and Bcc entries from
     * the rows' current visibility, and the photo entry appears only when the client reports
     * camera support.
     */
    protected final void addCommands(Vector target) {
        switch (screenId) {
            case 32:
                if (getItem(2).hasFlag(1)) {
                    target.addElement(new Item("Remove Cc", 41));
                } else {
                    target.addElement(new Item("Add Cc", 41));
                }
                
                if (getItem(3).hasFlag(1)) {
                    target.addElement(new Item("Remove Bcc", 42));
                } else {
                    target.addElement(new Item("Add Bcc", 42));
                }
                
                target.addElement(new Item("Discard", 33));
                
                if (client.cameraSupported) {
                    target.addElement(new Item("Attach New Photo", 71));
                }
                
                break;
            case 40:
                target.addElement(new Item("Logs", 28));
                target.addElement(new Item("Status", 81));
                break;
            case 37:
                target.addElement(new Item("Login", 64));
                target.addElement(new Item("Signup", 65));
                target.addElement(new Item("Visit Forum", 51, "http://forum.zephyx.example/m"));
                break;
            case 35:
                target.addElement(new Item("Login", 66));
                target.addElement(new Item("Cancel", 33));
                break;
            case 36:
                target.addElement(new Item("Signup", 67));
                target.addElement(new Item("Cancel", 33));
                break;
            case 34:
                target.addElement(new Item("Add Account", 29));
                target.addElement(new Item("Cancel", 33));
                break;
            case 33:
                target.addElement(new Item("Post", 50));
                target.addElement(new Item("Cancel", 33));
                break;
            case 31:
                target.addElement(new Item("Save", 48));
                target.addElement(new Item("Cancel", 33));
                break;
            case 30:
                target.addElement(new Item("Save", 25));
                target.addElement(new Item("Cancel", 33));
                break;
            case 38:
                target.addElement(new Item("Cancel", 33));
                break;
        }
    }
    /**
     * Any exception, including a null focused row, is logged with tag 36 and the command label
     * instead of propagating.
     */
    public final void commandAction(Command command, Displayable disp) {
        try {
            if (command == doneCommand) {
                // Done copies the editor text into the focused row, marks the form dirty and
                // re-lays it out before returning to this screen.
                focusedRow().setNote(editor.getString());
                editor = null;
                dirty = true;
                requestLayout();
                Display.getDisplay(client).setCurrent(this);
            } else if (command == editorCancelCommand) {
                // Cancel drops the editor text and leaves the row unchanged.
                editor = null;
                Display.getDisplay(client).setCurrent(this);
            } else {
                super.commandAction(command, disp);
            }
        } catch (Exception e) {
            AppUtils.logErrorWithTag(36, command.getLabel(), e);
        }
    }
    /**
     * Dispatches menu, popup and confirm choices by action id. Ids not handled here go to the base
     * screen.
     */
    public final void handleAction(int cmd, Object detail) {
        switch (cmd) {
            case 76:
                // The focused soft key row's choice (0 menu, 1 command, 2 back) tells the key
                // mapper which key to set.
                client.setScreen(PromptScreen.createKeyMapper(this.client, this, focusedRow().choice));
                break;
            case 77:
                // A key code of 0 marks the key as unassigned.
                this.setSoftKey(focusedRow().choice, 0);
                break;
            case 26:
                // Reached from the interference confirmation, so the navigation-key check is
                // skipped.
                this.saveSettings(true);
                break;
            case 73:
                try {
                    // An attachment row's lines hold key, type and image bytes, in that order.
                    ListRow row = getItem(focusIndex);
                    byte[] bytes = (byte[]) row.lines.elementAt(2);
                    Image image = AppUtils.loadImageFromBytes(bytes);

                    client.setScreen(PromptScreen.createImageView(client, image));
                } catch (OutOfMemoryError e) {
                    showMessage("Not enough memory to show image.");
                }
                
                break;
            case 74:
                // Removes the focused attachment row and moves focus to the row before it.
                items.removeElementAt(focusIndex);
                focusIndex--;
                requestLayout();
                
                break;
            case 71:
                CameraScreen camera = new CameraScreen(this.client, this);
                
                camera.open();
                break;
            case 69:
                // The search text is trimmed, and an empty query is refused before scheduling task
                // 17.
                String query = this.getItem(0).note.trim();
                
                if (query.length() == 0) {
                    showMessage("Please enter text to search");
                } else {
                    client.scheduleAndShow(17, query);
                }
                
                break;
            case 21:
                String url = this.getItem(0).note;
                
                this.client.showTimedDialog(url, 0);
                break;
            case 66:
                // The username is trimmed but the password is used exactly as typed.
                String username = getItem(0).note.trim();
                String password = getItem(1).note;
                
                if (username.length() == 0) {
                    showMessage("Please enter your zephyx username");
                    break;
                }
                
                if (password.length() == 0) {
                    showMessage("Please enter your zephyx password");
                    break;
                }
                
                client.scheduleAndShow(14, new Object[] {username, password});
                break;
            case 67:
                username = getItem(0).note.trim();
                password = getItem(1).note;

                String phoneNumber = getItem(2).note.trim();
                String emailAddress = getItem(3).note.trim();

                // Length limits are inclusive and match the 30-character editor maximum: "abcde"
                // (5) is rejected and "abcdef" (6) is accepted.
                if (username.length() < 6 || username.length() > 30) {
                    showMessage("Username must be between 6 and 30 characters");
                    break;
                }

                if (password.length() < 6 || password.length() > 30) {
                    showMessage("Password must be between 6 and 30 characters");
                    break;
                }

                if (phoneNumber.length() == 0) {
                    showMessage("Please enter your phone number");
                    break;
                }

                if (!AppUtils.isValidEmail(emailAddress)) {
                    showMessage("Please enter a valid email address");
                    break;
                }

                client.scheduleAndShow(15, new Object[] {
                        username, password, phoneNumber, emailAddress
                    });
                break;
            case 29:
                // Rows 0 to 2 are address, password and optional username. Only the address and
                // password are checked before task 12 is scheduled.
                String address = this.getItem(0).note.trim();
                String secret = this.getItem(1).note;
                String extra = this.getItem(2).note.trim();
                
                if (!AppUtils.isValidEmail(address)) {
                    showMessage("Please enter a valid email address");
                    break;
                }
                
                if (secret.length() == 0) {
                    showMessage("Please enter your email password");
                    break;
                }
                
                client.scheduleAndShow(12, new Object[] {address, secret, extra});
                break;
            case 25:
                // Saving needs at least one non-empty field. Only the email and phone are trimmed.
                String name = getItem(0).note;
                String mail = getItem(1).note.trim();
                String phone = getItem(2).note.trim();
                
                if (name.length() == 0 && mail.length() == 0 && phone.length() == 0) {
                    showMessage("Cannot save an empty contact");
                    break;
                }
                
                // The address is validated only when it changed, so an unchanged stored address is
                // accepted as it is.
                if (!contact.email.equals(mail) && !AppUtils.isValidEmail(mail)) {
                    showMessage("Email address is not valid");
                    break;
                }
                
                contact.name = name;
                contact.email = mail;
                contact.subject = phone;
                // Fields are assigned before markNow, and the screen then returns to the one that
                // opened the editor.
                contact.markNow();
                client.setScreen(returnScreen);
                break;
            case 44:
                // Stores the account picked from the popup built in handleFire.
                focusedRow().account = (Account)detail;
                dirty = true;
                
                break;
            case 42:
                // Toggles Bcc (row 3) and Cc (row 4 below) between shown and hidden.
                hideItem(3);
                break;
            case 41:
                hideItem(2);
                break;
            case 50:
                // Rows 0 to 2 are message body, target account and the spacer holding the
                // replied-to message, which is null for a new post.
                String body = this.getItem(0).note;
                
                if (body.length() == 0) {
                    this.showMessage("Post is empty");
                } else {
                    Account account = getItem(1).account;
                    Message msg = getItem(2).message;
                    
                    client.scheduleAndShow(9, new Object[] { account, msg, body });
                }
                
                break;
            case 43:
                // Action 40 is the confirmation's Send, which repeats the send with the empty
                // subject and body checks bypassed.
                sendEmail(false);
                break;
            case 40:
                sendEmail(true);
                break;
            case 33:
                // Only a changed compose form asks before leaving. Every other case goes straight
                // back.
                if (dirty && screenId == 32) {
                    showConfirm("Discard email?", "Discard", 54, "Back", 27);
                } else {
                    client.goBack();
                }
                
                break;
            case 48:
                saveSettings(false);
                break;
            case 80:
                // The clock popup returns the offset in minutes, which is stored on row 8 until
                // saveSettings applies it.
                this.getItem(8).kindCode = ((Integer)detail).intValue();
                break;
            case 82:
                // Collects garbage first so the refreshed free-memory figure in row 0 reflects it.
                System.gc();
                getItem(0).setNote("Free Memory: " + Runtime.getRuntime().freeMemory());
                this.requestLayout();
                
                break;
            case 64:
                // The login form is built here with screenId 35; action 66 reads its rows 0 and 1.
                FormScreen login = new FormScreen(this.client, 35, "Login");

                login.addItem(ListRow.gridRow("Username", "", 1, 255, TextField.ANY));
                login.addItem(ListRow.gridRow("Password", "", 1, 255, TextField.PASSWORD | TextField.SENSITIVE));
                login.showWithTitle("Enter your zephyx username and password.\n\nIf you've forgotten your username or password, you can get help at <l 5 http://m.zephyx.example/login.do>our web site</l>.",
                    "Login", 66);
                client.setScreen(login);
                break;
            case 65:
                // The signup form (screenId 36) is read back by action 67 from rows 0 to 3; row 4
                // is text only.
                FormScreen signup = new FormScreen(this.client, 36, "Signup");

                signup.addItem(ListRow.gridRow("Choose a username", "", 1, 30, TextField.ANY));
                signup.addItem(ListRow.gridRow("Choose a password", "", 1, 30, TextField.SENSITIVE));
                signup.addItem(ListRow.gridRow("Phone #", "", 1, 30, TextField.PHONENUMBER));
                signup.addItem(ListRow.gridRow("Email address", "", 1, 255, TextField.EMAILADDR));
                signup.addItem(ListRow.textBlock("For help, select \"Help\" from the menu.  By signing up, you agree and consent to the terms and conditions of use.  Full terms and conditions can be found at http://www.zephyx.example/terms.jsp"));
                signup.showWithTitle("Your username must be at least 6 letters long and not already in use.\n\nYour password must be at least 6 characters long.\n\nEnter your full phone number.\n\n<l 5 http://m.zephyx.example/mobile/tos.do>Terms and conditions of use</l>",
                    "Signup", 67);
                client.setScreen(signup);
                break;
            default:
                super.handleAction(cmd, detail);
        }
    }
    /**
     * confirmed is true when the user has already confirmed (action 26), and skips only the
     * navigation-key warning. Only the custom soft key style is checked: the menu and command keys
     * must be set (0 means unassigned), all three keys must differ, and, when they changed, none
     * may map to UP, DOWN or FIRE without confirmation.
     */
    private void saveSettings(boolean confirmed) {
        int oldStyle = defaultStyle;
        // Native Commands (row 10) wins over Custom Soft Keys (row 11); with neither checked the
        // style is 0.
        int newStyle = isChecked(10) ? 2 :
            (isChecked(11) ? 1 : 0);
        // Soft key codes come from the kindCode of rows 12 to 14, kept current by setSoftKey.
        int menu = getItem(12).kindCode;
        int action = getItem(13).kindCode;
        int back = getItem(14).kindCode;
        
        if (newStyle == 1) {
            if (menu == 0 || action == 0) {
                showMessage("Menu and command soft keys must be assigned if they are enabled");
                // Every validation failure returns before any setting is written, so nothing is
                // saved partly.
                return;
            }
            
            if (menu == action || action == back || menu == back) {
                showMessage("Custom soft keys must be unique");
                return;
            }
            
            if (!confirmed && (menu != menuKey || action != actionKey || back != backKey)) {
                // Keys are compared as game actions, so a key that the device maps to UP, DOWN or
                // FIRE triggers the prompt even when its code differs.
                int menuAction = super.toGameAction(menu);
                int actionAction = super.toGameAction(action);
                int backAction = super.toGameAction(back);
                
                if (menuAction == Canvas.UP || menuAction == Canvas.DOWN || menuAction == Canvas.FIRE
                 || actionAction == Canvas.UP || actionAction == Canvas.DOWN || actionAction == Canvas.FIRE
                 || backAction == Canvas.UP || backAction == Canvas.DOWN || backAction == Canvas.FIRE) {
                    showConfirm("These custom soft keys may interfere with navigation.  Save anyway?", "Save", 26, "Back", 27);
                    return;
                }
            }
        }
        
        // Any change to the key mapping or command style sets keyMapChanged.
        if (menu != menuKey || action != actionKey || back != backKey || newStyle != defaultStyle) {
            keyMapChanged = true;
        }
        
        Account newDefault = getItem(3).account;
        // With no account chosen, 0 is stored. defaultAccountChanged is set only when the value
        // actually changes.
        long replacement = newDefault == null ? 0 : newDefault.id;
        
        if (client.defaultAccountId != replacement) {
            client.defaultAccountId = replacement;
            client.defaultAccountChanged = true;
        }
        
        // Row 8 holds the offset chosen through the clock popup.
        int tOffset = getItem(8).kindCode;
        
        if (AppUtils.timeOffsetMinutes != tOffset) {
            AppUtils.timeOffsetMinutes = tOffset;
            // Date labels depend on the offset, so the three stores drop their cached labels when
            // it changes.
            RecordCache.inboxStore.clearDateLabels();
            RecordCache.feedStore.clearDateLabels();
            RecordCache.mobStore.clearDateLabels();
        }
        
        // Rows 5, 6 and 7 map to syncEnabled, preload and clockEnabled; row 6 (Preload) goes to
        // preload and row 7 (Clock) to clockEnabled.
        client.syncEnabled = isChecked(5);
        client.clockEnabled = isChecked(7);
        client.preload = isChecked(6);
        defaultStyle = newStyle;
        menuKey = menu;
        actionKey = action;
        backKey = back;
        // The state is saved only after every field has been assigned.
        client.saveState();
        
        if (oldStyle != newStyle) {
            // A style change reloads every screen; otherwise the form just closes.
            client.reloadAll();
        } else {
            client.goBack();
        }
    }
    /**
     * Checks run in order: a recipient is required, then an empty subject (except for invites) and
     * an empty body (except for forwards) each ask for confirmation. A true overrideCheck skips
     * both confirmations.
     */
    private void sendEmail(boolean overrideCheck) {
        Vector to = getItem(1).lines;
        Vector cc = getItem(2).lines;
        Vector bcc = getItem(3).lines;
        String subject = getItem(4).note;
        // The body is always the second-to-last row, whatever number of attachments sits before
        // it.
        String body = getItem(items.size() - 2).note;
        
        if (to.size() == 0 && cc.size() == 0 && bcc.size() == 0) {
            showMessage("Please add a recipient");
        } else if (!overrideCheck && subject.length() == 0 && composeMode != 5) {
            showConfirm("Send with empty subject?", "Send", 40, "Back", 27);
        } else if (!overrideCheck && composeMode != 3 && composeMode != 4 && body.length() == 0) {
            showConfirm("Send with empty body?", "Send", 40, "Back", 27);
        } else {
            // Scheduling task 8 with this screen hands over the completed form.
            client.scheduleAndShow(8, this);
        }
    }
    /**
     * Clears the contact store listener set when the picker opened, then marks the form changed
     * and re-lays it out.
     */
    public final void recipientsChosen() {
        RecordCache.contactStore.listener = null;
        dirty = true;
        requestLayout();
    }
    /**
     * Position 0 is row 12 (menu), 1 is row 13 (command), and any other value is row 14 (back). A
     * set of 0 clears the key.
     */
    public final void setSoftKey(int pos, int set) {
        ListRow i = null;
        
        if (pos == 0) {
            i = getItem(12);
        } else if (pos == 1) {
            i = getItem(13);
        } else {
            i = getItem(14);
        }
        
        i.kindCode = set;
        // The note is redrawn from the key code so the row shows the new key name.
        i.note = describeKey(set);
        dirty = true;
        repaint();
    }
    public final void setContactField(Object detail) {
        // Element 0 picks the row (Message.EMAIL_TAG means Email, anything else Phone), and
        // element 1 becomes that row's note.
        Object[] detailArray = (Object[])detail;
        ListRow v;
        
        if (detailArray[0] == Message.EMAIL_TAG) {
            v = getItem(1);
        } else {
            v = getItem(2);
        }

        // Only the note changes; dirty makes a later discard ask first.
        v.note = (String)detailArray[1];
        dirty = true;
    }
    public final void addAttachment(String key, String type, byte[] data) {
        // Attachments go between the subject and the message body
        items.insertElementAt(ListRow.attachmentRow(key, type, data), items.size() - 2);
        dirty = true;
        requestLayout();
    }
    /**
     * Writes, in order: the mode byte, the source key for reply and forward, the account id, the
     * To, Cc and Bcc lists, the subject and body as UTF, an attachment count as a short, and each
     * attachment as key, type, byte length and bytes. It then logs an analytics event.
     */
    public final void writeMessage(DataOutputStream out) {
        try {
            int bodyIndex = items.size() - 2;
            Account acc = getItem(0).account;
            Vector to = getItem(1).lines;
            Vector cc = getItem(2).lines;
            Vector bcc = getItem(3).lines;
            String subject = getItem(4).note;
            String text = getItem(bodyIndex).note;

            out.writeByte(composeMode);

            // Only replies and forwards carry the source message's key; new emails and invites
            // omit it.
            if (composeMode == 2
             || composeMode == 3
             || composeMode == 4) {
                out.writeLong(contact.key);
            }

            out.writeLong(acc.id);
            writeAddresses(out, to);
            writeAddresses(out, cc);
            writeAddresses(out, bcc);
            out.writeUTF(subject);
            out.writeUTF(text);
            
            // Every row beyond the seven fixed ones is an attachment
            int count = items.size() - 7;
            
            out.writeShort(count);
            
            // Attachments occupy rows 5 up to the body row, the same span the count above covers.
            for (int i = 5; i < bodyIndex; i++) {
                Vector attachment = getItem(i).lines;
                String key = (String)attachment.elementAt(0);
                String type = (String)attachment.elementAt(1);
                byte[] bodyData = (byte[])attachment.elementAt(2);

                out.writeUTF(key);
                out.writeUTF(type);
                out.writeInt(bodyData.length);
                out.write(bodyData);
            }
            
            Hashtable arguments = new Hashtable();
            
            // Recipients are counted across To, Cc and Bcc combined.
            arguments.put("Number of Recipients", Integer.toString(to.size() + cc.size() + bcc.size()));
            
            String range;
            
            int length = text.length();
            
            // The body length is reported as a bucket: a 250-character message falls in "100-299",
            // and a 30-character one in "30-99".
            if (length < 30) {
                range = "< 30";
            } else if (length < 100) {
                range = "30-99";
            } else if (length < 300) {
                range = "100-299";
            } else if (length < 1000) {
                range = "300-999";
            } else if (length < 3000) {
                range = "1000-2999";
            } else if (length < 10000) {
                range = "3000-9999";
            } else {
                range = "10000+";
            }
            
            arguments.put("Size of Message", range);
            arguments.put("Number of Attachments", Integer.toString(count));
            EventLog.logEvent("Send Email", arguments);
        } catch (Throwable err) {
            // IOException and every other throwable, errors included, leave unchanged without
            // being declared.
            throw rethrow(err);
        }
    }
    /**
     * Writes a short count, then each recipient's name and email as UTF strings.
     * DataOutputStream.writeUTF throws for a string above 65535 encoded bytes.
     */
    private static void writeAddresses(DataOutputStream out, Vector addresses) throws IOException {
        out.writeShort(addresses.size());
        
        Enumeration addressEnum = addresses.elements();
        
        while (addressEnum.hasMoreElements()) {
            Message address = (Message)addressEnum.nextElement();

            out.writeUTF(address.name);
            out.writeUTF(address.email);
        }
    }
    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
