/*
 * Builds and drives one scrollable form canvas that serves many screens: contact editing,
 * settings, email compose, posting, account setup, login, signup, welcome, URL entry, contact
 * search, help and status. Static factories fill the items vector with ListRow rows and set a
 * screen id, which fillMenu and the submit helpers use to know what sits at each index. layout
 * gives each visible row its top and sums the content height; paintBody and moveFocus depend on
 * those tops. FIRE on the focused row opens an editor, picker or menu, and the results return
 * through commandAction, performAction, mapKey, setRecipient and recipientsChosen, which update
 * rows and set dirty. Submit actions read rows by fixed index, validate them and hand the values
 * to the client, and writeTo serializes a compose form.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends SoftKeyCanvas {
  /**
   * Indexed by the compose kind passed to forEmail; index 0 is not used by any compose kind, and
   * kinds 3 and 4 share one title.
   */
  private static final String COMPOSE_TITLES[] = { "", "Compose", "Reply", "Forward", "Forward", "Invite" };

  /**
   * Compose kind for invitations: the subject row is hidden, an empty subject is accepted on send,
   * and a fixed caption replaces the quote note.
   */
  private static final int INVITE = 5;
  /**
   * Title and body pairs that help() reads two at a time, so the array must keep an even length or
   * the loop reads past its end.
   */
  private static final String[] HELP_ENTRIES = {
    "About Nimbus",
    "Nimbus is a leading maker of free mobile services that connect " +
    "you to people and information you care about most.  For more " +
    "information, please visit us at <l 5 http://www.nimbus.example/>nimbus.example</l> on your mobile or the web.",

    "Inbox", TabbedListScreen.HELP_TEXTS[0],
    "Feeds", TabbedListScreen.HELP_TEXTS[1],
    "Contacts", TabbedListScreen.HELP_TEXTS[3],
    "Hot Keys", "Use these short cuts:\n" +
                "*0 - Home\n" +
                "*1 - Inbox\n" +
                "*2 - Feeds\n" +
                "*3 - Compose\n" +
                "*4 - Contacts\n" +
                "*5 - Refresh\n" +
                "*6 - Reply\n" +
                "*7 - Delete\n" +
                "*9 - Mark Read/Unread\n" +
                "** - Help\n" +
                "*# - Exit\n" +
                "*Left - Next Message\n" +
                "*Right - Previous Message\n" +
                "*Up - Top\n" +
                "*Down - Bottom\n\n" +

                "When viewing text:\n" +
                "Left - Page Up\n" +
                "Right - Page Down\n\n" +

                "Press # five times to reset your soft key mappings.",

    "Manage Your Account",
        "To manage your nimbus account, log in at " +
        "<l 5 http://www.nimbus.example/>http://www.nimbus.example</l>.  From the web site, " +
        "you can change your personal information, find and subscribe to feeds, and more!",

    "Technical Support",
        "For technical support, visit nimbus forums at http://forum.nimbus.example/ " +
        "or <l 5 http://forum.nimbus.example/m>on your phone</l>.",
  };

  /**
   * Attached to the text editor opened for a text row; commandAction compares incoming commands
   * against these two instances by reference.
   */
  public static final Command DONE_COMMAND = new Command("Done", Command.OK, 0);
  public static final Command CANCEL_COMMAND2 = new Command("Cancel", Command.CANCEL, 0);

  /**
   * Rows of the form in display order. The submit and save methods read them by fixed index, so
   * the order each factory builds is part of the contract.
   */
  private final Vector items = new Vector();
  /**
   * Index of the focused row, or -1 when nothing is focused.
   */
  private int focusIndex;
  /**
   * Set by edits and picks; the Discard action asks for confirmation only when it is true.
   */
  private boolean dirty;
  /**
   * Compose kind, 1 to 5, on email forms; writeTo writes it first and uses it to decide whether a
   * message key follows.
   */
  private int kind;
  /**
   * Screen shown again after a contact is saved.
   */
  private SoftKeyCanvas returnTo;
  /**
   * The contact edited by forContact, or the message answered by a reply or forward, whose key
   * writeTo sends.
   */
  private Message contact;
  /**
   * Native editor open for the focused row; null when no edit is in progress.
   */
  private TextBox textBox;

  private ComposeForm(FClient client, int screenId, String title) {
    super(client, screenId);
    this.title = title;
    // Starting at -1 lets addItem give focus to the first focusable row that is added.
    focusIndex = -1;
    dirty = false;
    active = true;
    // The vector is still empty here, so this finds nothing; focus comes from addItem or from the
    // factory.
    moveFocus(+1);
  }

  /**
   * Builds the contact editor (screen 30). contact must be non-null because its fields seed the
   * rows and saveContact writes back into it.
   */
  public static ComposeForm forContact(FClient client, String title, Message contact, SoftKeyCanvas returnTo) {
    ComposeForm form = new ComposeForm(client, 30, title);
    // Row order 0 name, 1 email, 2 phone is what saveContact reads; the phone number is kept in
    // the contact's subject field.
    form.addItem(ListRow.gridRow("Name:", contact.name, 1, 255, TextField.INITIAL_CAPS_WORD));
    form.addItem(ListRow.gridRow("Email:", contact.email, 1, 255, TextField.EMAILADDR));
    form.addItem(ListRow.gridRow("Phone:", contact.subject, 1, 255, TextField.PHONENUMBER));
    form.returnTo = returnTo;
    form.contact = contact;
    // Event 25 reaches saveContact through performAction.
    form.setLeftSoftKey("Save", 25);
    form.helpText =
      "Use this form to store name, email address, and phone number information about a contact.\n\n" +
      "If you need to store multiple emails or phone numbers for someone, you can create additional contacts.";
    return form;
  }

  /**
   * Builds the settings screen (31). saveSettings reads rows back by index: default account at 3,
   * the three check rows at 5 to 7, the zone at 8, custom keys at 10 and the key codes at 11 and
   * 12, so adding a row above these shifts them all.
   */
  public static ComposeForm settings(FClient client) {
    ComposeForm form = new ComposeForm(client, 31, "Settings");

    // sms alerts
    form.addItem(ListRow.textBlock("Manage SMS text alerts for new email"));
    form.addItem(ListRow.headerRow("SMS Alerts", 83, false));
    form.addItem(ListRow.dividerRow());

    // default account
    form.addItem(ListRow.choiceRow(2, "Send new emails from",
                                        client.defaultAccount(),
                                        SyncStore.inbox.entries.size() > 1));
    form.addItem(ListRow.dividerRow());

    form.addItem(ListRow.checkRow("Refresh on startup", client.syncEnabled));
    form.addItem(ListRow.checkRow("Enable clock", client.clockEnabled));
    form.addItem(ListRow.checkRow("Preload messages", client.preload));
    // Row 8; event 80 writes the chosen zone offset into its kindCode.
    form.addItem(ListRow.localTimeRow(AppUtils.timeOffsetMinutes));
    form.addItem(ListRow.dividerRow());

    // keys
    form.addItem(ListRow.checkRow("Custom Soft Keys", SoftKeyCanvas.fullScreenDefault));
    // Each key row holds its key code in kindCode and shows the key's name as text; mapKey updates
    // both.
    form.addItem(ListRow.textRow(0, "Menu Key: ",
                                    form.keyName(SoftKeyCanvas.MENU_KEY_CODE),
                                    SoftKeyCanvas.MENU_KEY_CODE));
    form.addItem(ListRow.textRow(1, "Command Key: ",
                                    form.keyName(SoftKeyCanvas.ALT_KEY_CODE),
                                    SoftKeyCanvas.ALT_KEY_CODE));
    form.addItem(ListRow.dividerRow());

    // Event 48 runs saveSettings without forcing.
    form.setLeftSoftKey("Save", 48);
    form.helpText = "<b>SMS Alerts</b> - " +
                   "Nimbus can send you SMS text alerts when you receive new email.  Use this " +
                   "to manage when nimbus will send you alerts." +
                   "\n\n" +

                   "<b>Send new emails from</b> - " +
                   "If you have more than one email account registered " +
                   "with nimbus, use this to choose which one to send new emails from (by default)." +
                   "\n\n" +

                   "<b>Refresh on startup</b> - " +
                   "Have nimbus automatically refresh when started." +
                   "\n\n" +

                   "<b>Enable clock</b> - " +
                   "Show the current time when viewing the inbox or feeds.  It is " +
                   "only visible when you haven't pressed a key for a few seconds." +
                   "\n\n" +

                   "<b>Preload messages</b> - " +
                   "Automatically download message bodies in the background.  " +
                   "If your phone has extra memory, this option will use more " +
                   "network data, but will make it faster to load some messages." +
                   "\n\n" +

                   "<b>Timezone</b> - " +
                   "Use this to adjust the clock to match your time zone." +
                   "\n\n" +

                   "<b>Custom Soft Keys</b> - " +
                   "Use this to change the keys you use to access the menu and other " +
                   "available commands. You can always reset your soft key mappings " +
                   "by pressing # five times." +
                   "\n\n";
    return form;
  }

  public static ComposeForm forEmail(FClient client, int kind, Message replyTo, Vector toList, Vector ccList, Message focus) {
    String quoteCaption = "";

    // kind must be 1 to 5. Every kind other than 1 and INVITE dereferences replyTo, so replies and
    // forwards need a non-null message.
    ComposeForm form = new ComposeForm(client, 32, COMPOSE_TITLES[kind]);
    form.kind = kind;

    String body = "";
    String subject;
    if (kind == 1) {
      subject = "";
    } else if (kind == INVITE) {
      subject = "";
      quoteCaption = "(Invitation will be added)";
    } else {
      form.contact = replyTo;
      // Kind 2 gets "Re:" and kinds 3 and 4 get "Fwd:"; withPrefix keeps a prefix that is already
      // present from being doubled.
      subject = withPrefix(replyTo.email, kind == 2 ? "Re:" : "Fwd:");
      quoteCaption = "(Original message will be quoted)";
    }

    Account defaultAccount = null;
    // A reply keeps the account of the original message when its folder's store has type 0;
    // otherwise, or with no message, the client's default account is used.
    if (replyTo != null && replyTo.folder.store.type == 0) {
      defaultAccount = replyTo.folder;
    }
    if (defaultAccount == null) {
      defaultAccount = client.defaultAccount();
    }

    // Row indices: 0 From, 1 To, 2 Cc, 3 Bcc, 4 Subject, then the body at size-2 and the quote
    // note last. send, writeTo, fillMenu and the Cc and Bcc toggles all rely on this layout.
    form.addItem(ListRow.choiceRow(1, "From: ",
                                        defaultAccount,
                                        SyncStore.inbox.entries.size() > 1));
    form.addItem(ListRow.recipientRow("To: ", toList, focus, true));
    // Cc starts visible only when prefilled; Bcc starts hidden, and both are toggled from the
    // menu.
    form.addItem(ListRow.recipientRow("Cc: ", ccList, focus, ccList.size() > 0));
    form.addItem(ListRow.recipientRow("Bcc: ", new Vector(), focus, false));

    ListRow subjectItem = ListRow.gridRow("Subject: ", subject, 1, 255, TextField.INITIAL_CAPS_SENTENCE);
    // Clearing flag 1 hides the row: layout and paintBody skip it and moveFocus passes over it.
    if (kind == INVITE)
      subjectItem.clearFlag(1);
    form.addItem(subjectItem);

    form.addItem(ListRow.gridRow("Message: ", body, 3, 4096, TextField.INITIAL_CAPS_SENTENCE));

    ListRow quoteItem = ListRow.textBlock(quoteCaption);
    // A plain compose has no caption, so the quote row is hidden rather than omitted, which keeps
    // the body at size-2.
    if (quoteCaption.length() == 0) {
      quoteItem.clearFlag(1);
    }
    form.addItem(quoteItem);

    // Focus goes to the first thing still missing. An empty To list gives 1; a filled To with an
    // empty subject (kind 1) gives 4; otherwise focus goes to the body at items.size()-2, which is
    // 5 here.
    form.focusIndex = toList.size() == 0 ? 1 :
                        (subject.length() == 0 && kind != INVITE ? 4 :
                        form.items.size() - 2);

    // Event 43 runs send without skipping its checks.
    form.setLeftSoftKey("Send", 43);

    form.helpText = (kind == INVITE) ?
                      "To invite others to try out nimbus, add them as recipients.  " +
                      "The subject of the email will be set automatically.  " +
                      "You can personalize your email with any text you like, " +
                      "and the invitation from nimbus will be added below." :

                      "<b>From</b> - " +
                      "If you have more than one email account registered " +
                      "with nimbus, you can choose which account to send the " +
                      "message from." +
                      "\n\n" +
                      "<b>To, Cc, Bcc</b> - " +
                      "Choose which recipients to send the message to." +
                      "\n\n" +
                      "<b>Subject</b> - " +
                      "Email subject line." +
                      "\n\n" +
                      "<b>Attachments</b> - " +
                      "If your phone has a camera and allows applications " +
                      "to access it, then you can take photos to attach to " +
                      "your email." +
                      "\n\n" +
                      "<b>Message</b> - " +
                      "Email message body." +
                      "\n\n";
    return form;
  }

  /**
   * Builds the post form (33), either for a new mob post or, when focus is set, for a reply to
   * that message.
   */
  public static ComposeForm forPost(FClient client, Account defaultAccount, Message focus) {
    String title;
    if (focus == null) {
      title = "Post To Mob";
    } else {
      title = "Post Reply";
    }

    ComposeForm form = new ComposeForm(client, 33, title);
    // post() reads the body at row 0, the mob account at row 1 and the answered message at row 2.
    form.addItem(ListRow.gridRow("Message", "", 2, 4096, TextField.INITIAL_CAPS_SENTENCE));
    // The mob can be changed only for a new post; a reply stays on the given account.
    form.addItem(ListRow.choiceRow(1, "To Mob", defaultAccount, focus == null));

    ListRow quoteItem = ListRow.spacerRow();
    // The spacer carries the message being answered, or null for a new post.
    quoteItem.message = focus;
    form.addItem(quoteItem);

    form.setLeftSoftKey("Post", 50);
    return form;
  }

  public static ComposeForm forAccount(FClient client) {
    ComposeForm form = new ComposeForm(client, 34, "Add Email Account");
    // addAccount reads email, password and username from rows 0, 1 and 2.
    form.addItem(ListRow.gridRow("Email Address", "", 1, 255, TextField.EMAILADDR));
    form.addItem(ListRow.gridRow("Password", "", 1, 255, TextField.PASSWORD | TextField.SENSITIVE));
    form.addItem(ListRow.gridRow("Username (if required)", "", 1, 255, TextField.ANY));
    form.setLeftSoftKey("Add", 29);
    form.helpText =
      "Enter your email account and the password for that account.\n\n" +
      "If your email account requires a separate username to login (most don't) then enter it also.";
    return form;
  }

  private static ComposeForm loginForm(FClient client) {
    ComposeForm form = new ComposeForm(client, 35, "Login");
    form.addItem(ListRow.gridRow("Username", "", 1, 255, TextField.ANY));
    form.addItem(ListRow.gridRow("Password", "", 1, 255, TextField.PASSWORD | TextField.SENSITIVE));
    form.setLeftSoftKey("Login", 66);
    form.helpText =
      "Enter your nimbus username and password.\n\n" +
      "If you've forgotten your username or password, you can get help at " +
      "<l 5 http://m.nimbus.example/login.do>our web site</l>.";
    return form;
  }

  private static ComposeForm signupForm(FClient client) {
    ComposeForm form = new ComposeForm(client, 36, "Signup");
    // The 30-character limits match the upper bound that signup() enforces.
    form.addItem(ListRow.gridRow("Choose a username", "", 1, 30, TextField.ANY));
    form.addItem(ListRow.gridRow("Choose a password", "", 1, 30, TextField.SENSITIVE));
    form.addItem(ListRow.gridRow("Phone #", "", 1, 30, TextField.PHONENUMBER));
    form.addItem(ListRow.gridRow("Email address", "", 1, 255, TextField.EMAILADDR));
    form.addItem(ListRow.textBlock("For help, select \"Help\" from the menu.  By signing up, you agree and consent " +
                                "to the terms and conditions of use.  Full terms and conditions can be found at " +
                                "http://www.nimbus.example/terms.jsp"));
    form.setLeftSoftKey("Signup", 67);
    form.helpText = "Your username must be at least 6 letters long and not already in use.\n\n" +
                   "Your password must be at least 6 characters long.\n\n" +
                   "Enter your full phone number.\n\n" +
                   "<l 5 http://m.nimbus.example/mobile/tos.do>Terms and conditions of use</l>";
    return form;
  }

  public static ComposeForm welcome(FClient client) {
    ComposeForm form = new ComposeForm(client, 37, "Welcome");
    form.addItem(ListRow.separatorRow(5));
    form.addItem(ListRow.imageRow(AppUtils.logoImage));
    // Events 65 and 64 open the signup and login forms through performAction.
    form.addItem(ListRow.headerRow("Signup", 65, true));
    form.addItem(ListRow.headerRow("Login", 64, true));
    form.addItem(ListRow.textBlock("Welcome to Nimbus!  We hope you love our new and improved Nimbus Plus!  If you have any questions, comments or need help using it, please visit forum.nimbus.example in the menu below."));
    form.setLeftSoftKey("Signup", 65);
    form.helpText = "Choose signup to create a nimbus account.  If you already have a nimbus account, choose login.";
    form.active = false;
    return form;
  }


  public static ComposeForm urlForm(FClient client) {
    ComposeForm form = new ComposeForm(client, 38, "Enter URL");
    // Prefilled with the scheme so the user types only the rest; openUrl passes the text on as it
    // is.
    form.addItem(ListRow.gridRow("URL", "http://", 2, 1000, TextField.URL));
    form.setLeftSoftKey("Go", 21);
    form.helpText = "Enter a URL for nimbus to load for you.";
    return form;
  }

  public static ComposeForm findContact(FClient client) {
    ComposeForm form = new ComposeForm(client, 39, "Find Contact");
    form.addItem(ListRow.gridRow("Search for", "", 1, 255, TextField.ANY));
    form.setLeftSoftKey("Find", 69);
    form.helpText = "If you have more contacts in nimbus than are visible on your phone right now, " +
                   "you can search for them on the nimbus server by entering in part of their name " +
                   "or email address.";
    return form;
  }

  /**
   * Builds the help screen (40) with one label per HELP_ENTRIES pair. Its menu offers Logs and
   * Status, and its own help entry is turned off.
   */
  public static ComposeForm help(FClient client) {
    ComposeForm form = new ComposeForm(client, 40, "Help");
    // Each title becomes a focusable label, and its body is kept in the item title.
    for (int i = 0; i < HELP_ENTRIES.length; i += 2) {
      ListRow item = ListRow.textBlock(HELP_ENTRIES[i]);
      // Setting flag 2 lets moveFocus stop on the label.
      item.setFlag(2);
      item.title = HELP_ENTRIES[i + 1];
      form.addItem(item);
    }
    form.setLeftSoftKey("Back", 54);
    form.canShowHelp = false;
    return form;
  }

  public static ComposeForm status(FClient client) {
    ComposeForm form = new ComposeForm(client, 41, "Status");
    // Row 0 is refreshed by event 82 with the new free-memory figure after System.gc().
    form.addItem(ListRow.textBlock("Free Memory: " + Runtime.getRuntime().freeMemory()));
    form.addItem(ListRow.textBlock("Total Memory: " + Runtime.getRuntime().totalMemory()));
    form.addItem(ListRow.headerRow("GC", 82, false));
    form.addItem(ListRow.dividerRow());
    form.addItem(ListRow.textBlock("Storage Used: " + PageStore.getUsedSize()));
    form.addItem(ListRow.textBlock("Storage Free: " + PageStore.getAvailableSize()));
    form.addItem(ListRow.dividerRow());
    form.setLeftSoftKey("Back", 54);
    form.helpText = "";
    return form;
  }

  private void addItem(ListRow item) {
    // Only the first focusable row claims focus here; later rows leave focusIndex alone, and a
    // factory may overwrite it afterwards.
    if (focusIndex == -1 && item.hasFlag(2)) {
      focusIndex = items.size();
    }
    items.addElement(item);
  }

  private ListRow itemAt(int index) {
    return (ListRow)items.elementAt(index);
  }

  private boolean isChecked(int index) {
    ListRow item = itemAt(index);
    // Check rows store 2 in choice when ticked; any other value reads as unchecked.
    return item.choice == 2;
  }

  /**
   * The prefix is added only when the text does not already start with it, ignoring case. "Hello"
   * with "Re:" becomes "Re: Hello", while "RE: Hello" is returned unchanged.
   */
  private static String withPrefix(String text, String prefix) {
    // Example: "Re" with "Re:" is shorter than the prefix and so becomes "Re: Re".
    if (text.length() < prefix.length() ||
        !text.substring(0, prefix.length()).toLowerCase().equals(prefix.toLowerCase())) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(prefix).append(' ').append(text);
      text = buffer.toString();
    }
    return text;
  }

  public final void layout() {
    // Rows are measured 5 pixels narrower than the canvas.
    int editWidth = getWidth() - 5;

    // Tops are assigned one after another over visible rows only. Visible heights of 20 and 30
    // give tops 0 and 20 and a content height of 50; a hidden row between them gets no new top and
    // adds nothing.
    contentHeight = 0;
    for (int count = items.size(), i = 0; i < count; i++) {
      ListRow item = itemAt(i);
      if (item.hasFlag(1)) {
        // Selection is refreshed here, so the highlight follows focus only after a relayout.
        item.selected = (focusIndex == i);
        item.top = contentHeight;
        item.measure(editWidth);
        contentHeight += item.height;
      }
    }
  }

  private void toggleItem(int index) {
    ListRow item = itemAt(index);
    // Flag 1 controls visibility.
    item.toggleFlag(1);

    // If the focused row is hidden, focus would sit on a row that is not drawn, so it moves back
    // to an earlier focusable row.
    if (focusIndex == index && !item.hasFlag(1)) {
      moveFocus(-1);
    }

    invalidate();
  }

  /**
   * Each visible item is painted at the current origin, and the origin then advances by its
   * height. Items above the viewport still advance it, and painting stops at the first item that
   * starts below scrollEnd().
   */
  public final void paintBody(Graphics graphics) {
    // The clip confines drawing to the content area, and the translation maps content y
    // scrollOffset to screen y contentTop.
    graphics.setClip(0, contentTop, getWidth(), visibleHeight());
    graphics.translate(0, contentTop - scrollOffset);

    for (int i = 0, count = items.size(); i < count; i++) {
      ListRow item = itemAt(i);
      if (item.hasFlag(1)) {
        // Rows that end above the viewport are not painted, but they still advance the origin so
        // later rows land at their own tops.
        if (item.top + item.height >= scrollOffset) {
          if (item.top <= scrollEnd()) {
            item.paint(graphics);
          } else {
            break;
          }
        }
        graphics.translate(0, item.height);
      }
    }
  }

  private ListRow focusedItem() {
    // A focusIndex of -1 yields null, which FIRE and the menu actions must allow for.
    return focusIndex < 0 ? null : itemAt(focusIndex);
  }

  private boolean moveFocus(int direction) {
    int count = items.size();
    // Scans away from the focused row and skips hidden rows. The first visible row not wholly
    // inside the viewport ends the scan, so focus never jumps to a row off screen. With focusIndex
    // -1 and direction -1 the loop does not run.
    for (int i = focusIndex + direction; i >= 0 && i < count; i += direction) {
      ListRow item = itemAt(i);
      if (item.hasFlag(1)) {
        if (item.top >= scrollOffset && item.top + item.height <= scrollEnd()) {
          if (item.hasFlag(2)) {
            focusIndex = i;
            invalidate();
            return true;
          }
        } else {
          break;
        }
      }
    }
    return false;
  }

  private void scrollBy(int amount) {
    // Example: DOWN with nothing focusable fully on screen below adds 40 to scrollOffset, passes
    // the new offset to ensureVisible, then tries to focus a row the scroll brought fully into
    // view.
    scrollOffset += amount;
    ensureVisible(scrollOffset, scrollOffset);
    moveFocus(amount > 0 ? +1 : -1);
  }

  public final void handleGameKey(int gameAction) {
    switch (gameAction) {
    case Canvas.UP:
      // UP and DOWN try to move focus first and scroll by 40 pixels only when no focusable row is
      // fully visible in that direction.
      if (!moveFocus(-1)) {
        scrollBy(-40);
      }
      break;
    case Canvas.DOWN:
      if (!moveFocus(+1)) {
        scrollBy(+40);
      }
      break;
    case Canvas.FIRE:
      ListRow item = focusedItem();
      // With no focused row, FIRE does nothing.
      if (item == null) break;
      switch (item.kind) {
      case 102:
        // The row's maximum length is kept in the upper 16 bits of choice. Example: choice
        // 0x00FF0000 gives 255.
        int oldMaxLength = (item.choice >> 16) & 0xffff;
        try {
          // When client.dataCollection is set, the initial-caps modifiers are removed from the
          // row's constraints.
          int constraints = client.dataCollection
              ? (item.kindCode & ~(TextField.INITIAL_CAPS_WORD | TextField.INITIAL_CAPS_SENTENCE))
              : item.kindCode;
          textBox = new TextBox(item.title, item.note, oldMaxLength, constraints);
        } catch (IllegalArgumentException e) {
          textBox = new TextBox(item.title, item.note, oldMaxLength, 0);
        }
        textBox.addCommand(DONE_COMMAND);
        textBox.addCommand(CANCEL_COMMAND2);
        textBox.setCommandListener(this);
        // The editor returns to this form only through commandAction.
        Display.getDisplay(client).setCurrent(textBox);
        return;

      case 103:
        item.toggleChoice();
        dirty = true;
        return;

      case 104:
        // Lists every account in the same store as the row's account and preselects the current
        // one. Each entry carries event 44, so performAction stores the pick on the focused row.
        Account account = item.account;
        Vector accountList = account.store.recordList;
        int oldIndex = 0;
        Vector menuItems = new Vector();
        for (int i = 0; i < accountList.size(); i++) {
          Account current = (Account)accountList.elementAt(i);
          if (current == account) {
            oldIndex = i;
          }
          menuItems.addElement(new Item(current.name, 44, current));
        }
        PopupMenu builder = PopupMenu.createColumns(menuItems);
        builder.setSelected(oldIndex);
        showMenu(builder);
        return;

      case 105:
        // The recipient picker is registered as the contacts listener. recipientsChosen clears this
        // registration when the picker returns.
        SyncStore.contacts.listener = new TabbedListScreen(client, item.lines, this, item.message);
        Display.getDisplay(client).setCurrent(SyncStore.contacts.listener);
        return;

      case 107:
        // View (73) and Remove (74) act on whichever row has focus.
        menuItems = new Vector();
        menuItems.addElement(new Item("View", 73));
        menuItems.addElement(new Item("Remove", 74));
        showMenu(PopupMenu.createColumns(menuItems));
        return;

      case 108:
        // The popup is seeded with the row's current value from kindCode.
        showMenu(PopupMenu.createClock(item.kindCode));
        return;

      case 109:
        // item.choice is passed through unchanged to the key-mapping panel.
        Display.getDisplay(client).setCurrent(PhotoPanel.createKeyMap(client, this, item.choice));
        return;

      case 201:
        // Passes the row's note and title to MessageView.openText; help() stores each help body in
        // title.
        MessageView messageView = MessageView.openText(client, item.note, item.title);
        Display.getDisplay(client).setCurrent(messageView);
        return;

      case 204:
        // The row's kindCode is dispatched as an event, just as if it had been picked from a menu.
        performAction(item.kindCode, null);
        return;
      }
    }
  }

  public final void fillMenu(Vector menuItems) {
    Item lastItem;

    // Entries depend on the screen id set by the factory. Compose (32) adds its own entries and
    // returns; screens 30, 31, 33 to 37 and 40 add their actions and then one final entry after
    // the switch; other screens add nothing.
    switch (screenId) {
    case 32:
      // Rows 2 and 3 are Cc and Bcc. The labels follow their visibility, and events 41 and 42
      // toggle them.
      if (itemAt(2).hasFlag(1)) {
        menuItems.addElement(new Item("Remove Cc", 41));
      } else {
        menuItems.addElement(new Item("Add Cc", 41));
      }
      if (itemAt(3).hasFlag(1)) {
        menuItems.addElement(new Item("Remove Bcc", 42));
      } else {
        menuItems.addElement(new Item("Add Bcc", 42));
      }
      menuItems.addElement(new Item("Discard", 59));
      if (client.cameraSupported) {
        menuItems.addElement(new Item("Attach New Photo", 71));
      }
      return;

    case 33:
      menuItems.addElement(new Item("Post", 50));
      lastItem = new Item("Cancel", 33);
      break;

    case 31:
      menuItems.addElement(new Item("Save", 48));
      lastItem = new Item("Cancel", 33);
      break;

    case 30:
      menuItems.addElement(new Item("Save", 25));
      lastItem = new Item("Cancel", 33);
      break;

    case 34:
      menuItems.addElement(new Item("Add Account", 29));
      lastItem = new Item("Cancel", 33);
      break;

    case 35:
      menuItems.addElement(new Item("Login", 66));
      lastItem = new Item("Cancel", 33);
      break;

    case 36:
      menuItems.addElement(new Item("Signup", 67));
      lastItem = new Item("Cancel", 33);
      break;

    case 37:
      menuItems.addElement(new Item("Login", 66));
      menuItems.addElement(new Item("Signup", 67));
      lastItem = new Item("Visit Forum", 51, "http://forum.nimbus.example/m");
      break;

    case 40:
      menuItems.addElement(new Item("Logs", 28));
      lastItem = new Item("Status", 81);
      break;

    default:
      return;
    }

    menuItems.addElement(lastItem);
  }

  public final void commandAction(Command command, Displayable displayable) {
    try {
      if (command == DONE_COMMAND) {
        // Copies the editor's text into the focused row, marks the form edited and shows this form
        // again.
        String caption = textBox.getString();
        focusedItem().setNote(caption);
        textBox = null;
        dirty = true;
        invalidate();
        Display.getDisplay(client).setCurrent(this);
      } else if (command == CANCEL_COMMAND2) {
        // Cancel drops the editor without changing the row or dirty.
        textBox = null;
        Display.getDisplay(client).setCurrent(this);
      } else {
        super.commandAction(command, displayable);
      }
    }
    catch (Exception e) {
      AppUtils.logErrorWithTag(36, command.getLabel(), e);
    }
  }

  public final void performAction(int event, Object argument) {
    switch (event) {
    case 74:
      // Removes the focused row, such as an attachment, and moves focus to the row before it.
      items.removeElementAt(focusIndex);
      focusIndex--;
      invalidate();
      return;

    case 73:
      try {
        ListRow item = itemAt(focusIndex);
        // Element 2 of an attachment row's lines holds the image bytes, the same layout writeTo
        // reads.
        byte[] imageBytes = (byte[])item.lines.elementAt(2);
        Image image = AppUtils.loadImageFromBytes(imageBytes);
        Display.getDisplay(client).setCurrent(PhotoPanel.createPreview(client, image));
      }
      catch (OutOfMemoryError e) {
        showMessage("Not enough memory to show image.");
      }
      break;

    case 44:
      // Receives the account chosen in the picker built by handleGameKey.
      focusedItem().account = (Account)argument;
      dirty = true;
      return;

    case 50:
      post();
      return;

    case 33:
      client.goBack();
      return;

    case 71:
      CameraCapture capture = new CameraCapture(client, this);
      capture.startCamera();
      return;

    case 80:
      // Row 8 is the settings time zone row.
      itemAt(8).kindCode = ((Integer)argument).intValue();
      return;

    case 69:
      search();
      return;

    case 25:
      saveContact();
      return;

    case 48:
      saveSettings(false);
      return;

    case 82:
      // Garbage is collected first so the refreshed reading in row 0 reflects the freed memory.
      System.gc();
      itemAt(0).setNote("Free Memory: " + Runtime.getRuntime().freeMemory());
      invalidate();
      return;

    case 59:
      // Confirmation is asked only when something was edited; the dialog's Discard button raises
      // event 33, which goes back.
      if (dirty) {
        showDialog("Discard email?", "Discard", 33,
                   "Back", 27);
      } else {
        client.goBack();
      }
      return;

    case 26:
      // Event 26 comes from the interference dialog's Save button and skips the navigation check.
      saveSettings(true);
      return;

    case 43:
      send(false);
      return;

    case 40:
      // Event 40 comes from the empty-subject and empty-body dialogs and skips both checks.
      send(true);
      return;

    case 29:
      addAccount();
      return;

    case 21:
      openUrl();
      return;

    case 41:
      toggleItem(2);
      return;

    case 42:
      toggleItem(3);
      return;

    case 66:
      login();
      return;

    case 67:
      signup();
      return;

    case 64:
      // Each press builds a new form, so earlier input is not kept.
      Display.getDisplay(client).setCurrent(loginForm(client));
      return;

    case 65:
      Display.getDisplay(client).setCurrent(signupForm(client));
      return;

    default:
      super.performAction(event, argument);
      return;
    }
  }

  private void saveSettings(boolean force) {
    // All checks run before any setting is written, so a rejected save changes nothing.
    boolean oldAltKeys = SoftKeyCanvas.fullScreenDefault;
    boolean altKeysEnabled = isChecked(10);
    int menuKey = itemAt(11).kindCode;
    int commandKey = itemAt(12).kindCode;

    if (altKeysEnabled) {
      // perform consistency checks, if alternate keys are enabled
      if (menuKey == 0 || commandKey == 0) {
        showMessage("Custom soft keys must all be assigned if they are enabled");
        return;
      }

      if (menuKey == commandKey) {
        showMessage("Custom soft keys must be unique");
        return;
      }

      // make sure soft keys do not play with navigation
      if (!force &&
          (menuKey != SoftKeyCanvas.MENU_KEY_CODE || commandKey != SoftKeyCanvas.ALT_KEY_CODE)) {
        int menuKeyAction = gameActionOf(menuKey);
        int commandKeyAction = gameActionOf(commandKey);
        if (menuKeyAction == Canvas.UP ||
            menuKeyAction == Canvas.DOWN ||
            menuKeyAction == Canvas.FIRE ||
            commandKeyAction == Canvas.UP ||
            commandKeyAction == Canvas.DOWN ||
            commandKeyAction == Canvas.FIRE) {

          showDialog("These custom soft keys may interfere with navigation.  Save anyway?",
                     "Save", 26, "Back", 27);
          return;
        }
      }
    }

    // mark soft key settings as changed, if anything changed
    if (menuKey != SoftKeyCanvas.MENU_KEY_CODE ||
        commandKey != SoftKeyCanvas.ALT_KEY_CODE ||
        altKeysEnabled != SoftKeyCanvas.fullScreenDefault) {
      SoftKeyCanvas.resetPending = true;
    }

    // save settings
    Account account = itemAt(3).account;
    // No selected account is stored as id 0.
    long accountId = account == null ? 0 : account.id;
    // defaultAccountChanged is raised only when the id actually differs.
    if (client.defaultAccountId != accountId) {
      client.defaultAccountId = accountId;
      client.defaultAccountChanged = true;
    }

    int zone = itemAt(8).kindCode;
    if (AppUtils.timeOffsetMinutes != zone) {
      // Changing the zone reloads the inbox, feeds and mobs.
      AppUtils.timeOffsetMinutes = zone;
      SyncStore.inbox.clearNames();
      SyncStore.feeds.clearNames();
      SyncStore.mobs.clearNames();
    }
    client.syncEnabled = isChecked(5);
    client.clockEnabled = isChecked(6);
    client.preload = isChecked(7);
    SoftKeyCanvas.fullScreenDefault = altKeysEnabled;
    SoftKeyCanvas.MENU_KEY_CODE = menuKey;
    SoftKeyCanvas.ALT_KEY_CODE = commandKey;
    client.saveState();

    // return to previous screen
    if (oldAltKeys != altKeysEnabled) {
      client.reloadAll();
    } else {
      client.goBack();
    }
  }

  private void search() {
    // Input of only whitespace counts as empty.
    String name = itemAt(0).note.trim();
    if (name.length() == 0) {
      showMessage("Please enter text to search");
    } else {
      client.scheduleAndShow(17, name);
    }
  }

  private void openUrl() {
    String url = itemAt(0).note;
    // The text is passed on without trimming or validation.
    client.showTimedDialog(url, 0);
  }

  private void saveContact() {
    String name = itemAt(0).note;
    // The name is kept untrimmed, while email and phone are trimmed.
    String email = itemAt(1).note.trim();
    String phone = itemAt(2).note.trim();

    if (name.length() == 0 && email.length() == 0 && phone.length() == 0) {
      showMessage("Cannot save an empty contact");
    } else if (!contact.email.equals(email) && !AppUtils.isValidEmail(email)) {
      showMessage("Email address is not valid");
    } else {
      contact.name = name;
      contact.email = email;
      contact.subject = phone;
      contact.markNow();
      // The edited contact is shown to the caller's screen, which was passed in as returnTo.
      Display.getDisplay(client).setCurrent(returnTo);
    }
  }

  private void post() {
    String body = itemAt(0).note;
    // Only a zero-length body is rejected; a body of spaces passes.
    if (body.length() == 0) {
      showMessage("Post is empty");
    } else {
      // Tuple order: mob account, answered message or null, body.
      Object[] tuple = { itemAt(1).account, itemAt(2).message, body };
      client.scheduleAndShow(9, tuple);
    }
  }

  private void send(boolean sureSend) {
    // At least one recipient across To, Cc and Bcc is required; rows hidden from view still count
    // because only their lists are checked.
    if (itemAt(1).lines.size() == 0 &&
        itemAt(2).lines.size() == 0 &&
        itemAt(3).lines.size() == 0) {
      showMessage("Please add a recipient");
      return;
    }

    if (!sureSend) {
      String subject = itemAt(4).note;
      if (subject.length() == 0 && kind != INVITE) {
        showDialog("Send with empty subject?", "Send", 40,
                   "Back", 27);
        return;
      }

      // The body is found at size-2, which stays correct after attachments are inserted before it.
      String body = itemAt(items.size() - 2).note;
      // Forwards (kinds 3 and 4) may be sent without a body.
      if (kind != 3 &&
          kind != 4 &&
          body.length() == 0) {
        showDialog("Send with empty body?", "Send", 40,
                   "Back", 27);
        return;
      }
    }

    // The form itself is handed to the client rather than extracted values.
    client.scheduleAndShow(8, this);
  }

  private void addAccount() {
    String email = itemAt(0).note.trim();
    String password = itemAt(1).note;
    // The username is optional and may stay empty.
    String username = itemAt(2).note.trim();

    if (!AppUtils.isValidEmail(email)) {
      showMessage("Please enter a valid email address");
    } else if (password.length() == 0) {
      showMessage("Please enter your email password");
    } else {
      Object[] tuple = { email, password, username };
      client.scheduleAndShow(12, tuple);
    }
  }

  private void login() {
    String username = itemAt(0).note.trim();
    String password = itemAt(1).note;
    if (username.length() == 0) {
      showMessage("Please enter your nimbus username");
    } else if (password.length() == 0) {
      showMessage("Please enter your nimbus password");
    } else {
      Object[] tuple = { username, password };
      client.scheduleAndShow(14, tuple);
    }
  }

  private void signup() {
    String username = itemAt(0).note.trim();
    String password = itemAt(1).note;
    String phone = itemAt(2).note.trim();
    String email = itemAt(3).note.trim();

    // Length limits apply to the trimmed username but to the password as typed.
    if (username.length() < 6 || username.length() > 30) {
      showMessage("Username must be between 6 and 30 characters");
    } else if (password.length() < 6 || password.length() > 30) {
      showMessage("Password must be between 6 and 30 characters");
    } else if (phone.length() == 0) {
      showMessage("Please enter your phone number");
    } else if (!AppUtils.isValidEmail(email)) {
      showMessage("Please enter a valid email address");
    } else {
      Object[] tuple = { username, password, phone, email };
      client.scheduleAndShow(15, tuple);
    }
  }

  public final void recipientsChosen() {
    // Ends the contacts listener registration made when the recipient picker opened.
    SyncStore.contacts.listener = null;
    dirty = true;
    invalidate();
  }

  public final void mapKey(int keyIndex, int keyCode) {
    // Key index 0 sets the menu key (item 11), and any other index sets the command key (item 12).
    ListRow item = itemAt(keyIndex == 0 ? 11 : 12);
    item.kindCode = keyCode;
    // The row shows the key's name while kindCode holds the code that saveSettings reads.
    item.note = keyName(keyCode);
    dirty = true;
    repaint();
  }

  public final void setRecipient(Object choice) {
    Object[] tuple = (Object[])choice;
    // tuple[0] is compared by reference. Message.TITLE_TAG sends the value to To, and anything
    // else sends it to Cc.
    ListRow item = tuple[0] == Message.EMAIL_TAG ? itemAt(1) : itemAt(2);
    item.note = (String)tuple[1];
    dirty = true;
  }

  public final void addAttachment(String filename, String mimeType, byte[] data) {
    ListRow item = ListRow.attachmentRow(filename, mimeType, data);
    // Inserted just before the body, so the body stays at size-2 and the quote row stays last.
    // Example: a 7-row compose gets the attachment at 5, and the body moves to 6.
    items.insertElementAt(item, items.size() - 2);
    dirty = true;
    invalidate();
  }

  /**
   * Writes the kind byte, the answered message key for kinds 2 to 4, the account id, the To, Cc
   * and Bcc lists, the subject, the body, then the attachments. The compose layout must be intact,
   * since rows are read by index.
   */
  public final void writeTo(DataOutputStream output) throws IOException {
    int bodyPosition = items.size() - 2;
    Account account = itemAt(0).account;
    Vector toList = itemAt(1).lines;
    Vector ccList = itemAt(2).lines;
    Vector bccList = itemAt(3).lines;
    String subjectText = itemAt(4).note;
    String bodyText = itemAt(bodyPosition).note;

    output.writeByte(kind);
    if (kind == 2 || kind == 3 || kind == 4) {
      // Only replies and forwards carry the key, so a reader must look at the kind to know whether
      // it is present.
      output.writeLong(contact.key);
    }
    output.writeLong(account.id);
    writeAddresses(output, toList);
    writeAddresses(output, ccList);
    writeAddresses(output, bccList);
    output.writeUTF(subjectText);
    output.writeUTF(bodyText);

    // Seven rows are fixed (From, To, Cc, Bcc, Subject, body, quote), so any others are
    // attachments. Example: 9 rows give a count of 2, read from indices 5 and 6.
    output.writeShort(items.size() - 7);
    for (int i = 5; i < bodyPosition; i++) {
      ListRow item = itemAt(i);
      Vector attachment = item.lines;
      String filename = (String)attachment.elementAt(0);
      String mimeType = (String)attachment.elementAt(1);
      byte[] data = (byte[])attachment.elementAt(2);

      output.writeUTF(filename);
      output.writeUTF(mimeType);
      // The length prefix lets a reader separate the raw bytes from the next attachment.
      output.writeInt(data.length);
      output.write(data);
    }
  }

  private static void writeAddresses(DataOutputStream output, Vector list) throws IOException {
    // Each list is a short count followed by a name and email pair for each contact, both written
    // with writeUTF.
    output.writeShort(list.size());
    for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
      Message contact = (Message)e.nextElement();
      output.writeUTF(contact.name);
      output.writeUTF(contact.email);
    }
  }
}
