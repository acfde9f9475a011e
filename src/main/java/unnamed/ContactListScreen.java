/*
 * Shows a scrollable, cursor-driven list of contacts on a canvas in one of three modes, and builds
 * its rows in reloadItems from either the contact store or a supplied search result. Key presses
 * move the cursor through scrollUp, scrollDown or selectIndex, and each of these ends in
 * updateCommands, which rebuilds the soft keys for the current row and repaints. cursor and
 * topIndex are shared state: paintBody draws from topIndex, and getVisibleRows depends on the row
 * under the cursor, so the window is recomputed after each move. In picker mode selectedItems
 * collects contacts for the composer, and the found-contacts screen passes a kept contact back to
 * its parent list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list screen used in three modes: 1 is the contact book, 2 picks recipients for a
 * compose form, 3 shows contacts found by a search. Row 0 is always a placeholder string rather
 * than a contact, except in mode 3 when matches exist.
 */
public final class ContactListScreen
  extends AlertCanvas
  implements CommandListener
{
  /**
   * Commands for the contact book (mode 1); the last argument is the priority that orders them in
   * the menu.
   */
  public static final Command CMD_NEW = new Command("New", Command.SCREEN, 0);
  public static final Command CMD_COMPOSE_TO = new Command("Compose To", Command.SCREEN, 1);
  public static final Command CMD_CALL = new Command("Call", Command.SCREEN, 2);
  public static final Command CMD_EDIT = new Command("Edit", Command.SCREEN, 3);
  public static final Command CMD_DELETE = new Command("Delete", Command.SCREEN, 4);
  public static final Command CMD_FIND_MORE = new Command("Find More", Command.SCREEN, 5);
  public static final Command CMD_INVITE = new Command("Invite", Command.SCREEN, 6);
  public static final Command CMD_SYNC_CONTACTS = new Command("Sync Contacts", Command.SCREEN, 7);
  public static final Command CMD_BACK = new Command("Back", Command.BACK, 8);
  /**
   * updateCommands removes every command in this array before adding the ones that fit the current
   * row, so a mode 1 command left out of it would stay on screen after the cursor moves.
   */
  private static final Command[] CONTACT_COMMANDS = { CMD_NEW, CMD_EDIT, CMD_DELETE, 
      CMD_COMPOSE_TO, CMD_INVITE, CMD_CALL, CMD_BACK, CMD_FIND_MORE, CMD_SYNC_CONTACTS };
  /**
   * Commands for the recipient picker (mode 2). CMD_CANCEL is also reused by the found-contacts
   * screen.
   */
  public static final Command CMD_ADD = new Command("Add", Command.SCREEN, 1);
  public static final Command CMD_CANCEL = new Command("Cancel", Command.SCREEN, 2);
  public static final Command CMD_NEXT = new Command("Next", Command.SCREEN, 1);
  public static final Command CMD_REMOVE = new Command("Remove", Command.SCREEN, 2);
  public static final Command CMD_CANCEL_EDIT = new Command("Cancel", Command.SCREEN, 3);
  public static final Command CMD_FIND_MORE_RECIPIENTS = new Command("Find More", Command.SCREEN, 3);
  public static final Command CMD_BACK_RECIPIENTS = new Command("Back", Command.BACK, 4);
  /**
   * updateCommands clears picker commands through this array in the same way.
   */
  private static final Command[] RECIPIENT_COMMANDS = { CMD_CANCEL_EDIT, CMD_CANCEL, 
      CMD_BACK_RECIPIENTS, CMD_NEXT, CMD_ADD, CMD_REMOVE, CMD_FIND_MORE_RECIPIENTS };
  public static final Command CMD_KEEP = new Command("Keep", Command.OK, 1);
  /**
   * Commands for the found-contacts screen (mode 3).
   */
  private static final Command[] FOUND_COMMANDS = { CMD_KEEP, CMD_CANCEL };
  /**
   * 1 for the contact book, 2 for the recipient picker, 3 for search results. Most branching in
   * the class switches on this value.
   */
  public final int listMode;
  /**
   * Message for the cancel confirmation in picker mode; the other modes pass an empty string.
   */
  private final String prompt;
  private final Displayable returnScreen;
  private final String listTitle;
  /**
   * Row 0 may hold a String placeholder while the other rows hold Contact objects, so reads test
   * the row index before casting.
   */
  private final Vector items;
  /**
   * Used as a set: each selected Contact is stored as both key and value. It is cleared on every
   * reload.
   */
  private final Hashtable selectedItems;
  private final boolean monochrome;
  /**
   * Non-null only in mode 3, so code shared across modes tests it for null before calling size.
   */
  private final Vector foundContacts;
  /**
   * The list that opened this search screen; set only in mode 3.
   */
  private final ContactListScreen parentList;
  private final MailComposer composer;
  private final int recipientType;
  /**
   * Derived from the canvas width: on a 176-pixel screen the scrollbar is 176*3/100 = 5 pixels and
   * the text inset is 176*2/100 = 3 pixels.
   */
  private final int scrollbarWidth;
  private final int textInset;
  /**
   * Index of the first row drawn; cursor is the index of the highlighted row in items.
   */
  private int topIndex;
  private int cursor;
  private UiController controller;
  
  private ContactListScreen(UiController controller, MailComposer composer, ContactListScreen parentList, Displayable returnScreen, String prompt, Vector foundContacts, String listTitle, int listMode, int recipientType)
  {
    super(controller, "CTS");
    this.controller = controller;
    this.returnScreen = returnScreen;
    this.prompt = prompt;
    this.listTitle = listTitle;
    this.listMode = listMode;
    this.composer = composer;
    this.foundContacts = foundContacts;
    this.parentList = parentList;
    this.recipientType = recipientType;
    this.items = new Vector();
    this.selectedItems = new Hashtable();
    this.cursor = 0;
    this.topIndex = 0;
    this.scrollbarWidth = (this.width * 3 / 100);
    this.textInset = (this.width * 2 / 100);
    // True when the display reports exactly two colors. The highlighted row then uses a separate
    // fill and text color pair.
    this.monochrome = (controller.display.numColors() == 2);
  }
  
  /**
   * Adds one to the base row count and subtracts the line count of the cursor row, since that row
   * is drawn taller. With a base of 8, a two-line placeholder gives 7 and a three-line contact
   * gives 6. The result depends on cursor, so callers set cursor first.
   */
  public final int getVisibleRows(int lineHeight)
  {
    return super.getVisibleRows(lineHeight) + 1 - rowLineCount();
  }
  
  /**
   * Opens the contact book in mode 1, returning to the main view. When settings flag 2 is clear,
   * it runs a sync (which shows its own notice) instead of showing the list at once.
   */
  public static ContactListScreen createContacts(UiController controller)
  {
    ContactListScreen screen = new ContactListScreen(controller, null, null, controller.getMainView(), "", null, "Contacts", 1, 1);
    if (!controller.settings.hasFlag((byte)2))
    {
      screen.syncContacts();
    }
    else
    {
      screen.reloadItems();
      controller.show(screen);
    }
    return screen;
  }
  
    /**
     * Same choice as createContacts, but for a To-recipient picker tied to the given composer.
     */
    public static ContactListScreen createRecipients(UiController controller, MailComposer composer)
    {
        ContactListScreen screen = createRecipientPicker(controller, composer, controller.getMainView(), 1);
        if (!controller.settings.hasFlag((byte)2))
        {
            screen.syncContacts();
        }
        else
        {
            screen.reloadItems();
            controller.show(screen);
        }
        return screen;
    }
  
  /**
   * Recipient type 2 or 3 gives the CC or BCC title, returns to the composer and uses the milder
   * prompt. Any other type keeps the defaults and the given returnScreen. The composer is pointed
   * back at the new screen. The screen is not shown here; callers show it.
   */
  public static ContactListScreen createRecipientPicker(UiController controller, MailComposer composer, Displayable returnScreen, int recipientType)
  {
      String title = "Add Recipients";
      String msg = "Discard new message?";
    ContactListScreen screen;
    switch(recipientType)
    {
    case 2: 
      title = "Add CC";
      returnScreen = composer;
      msg = "Cancel Adding Recipients?";
      break;
    case 3: 
      title = "Add BCC";
      returnScreen = composer;
      msg = "Cancel Adding Recipients?";
    }
    screen = new ContactListScreen(controller, composer, null, returnScreen, msg, null, title, 2, recipientType);
    composer.returnScreen = screen;
    screen.reloadItems();
    return screen;
  }
  
  /**
   * Opens a mode 3 list over the search results. The parent list serves as both parentList and the
   * screen that Cancel returns to.
   */
  public static ContactListScreen createFoundContacts(UiController controller, ContactListScreen parentList, Vector foundContacts)
  {
      ContactListScreen screen;
    (screen = new ContactListScreen(controller, null, parentList, parentList, "", foundContacts, "Found Contacts", 3, 1)).reloadItems();
    controller.show(screen);
    return screen;
  }
  
  // Shows a progress notice and schedules a contact sync in the background
  private void syncContacts()
  {
      AlertCanvas notice = new AlertCanvas(super.owner, this, this, "Updating Contacts", "");
    super.owner.show(notice);
      // The task gets the notice and this screen. It is queued with zero delay on the MIDlet's
      // timer, so this method returns without waiting for the sync.
      ActionTask task = new ActionTask(this.controller, notice, this, "", false);
    super.owner.midlet.timer.schedule(task, 0L);
  }
  
  /**
   * Rebuilds the rows from scratch and clears any picks. In mode 3 the placeholder is added only
   * when there are no matches, so with matches row 0 is the first found contact.
   */
  public final void reloadItems()
  {
    this.items.removeAllElements();
    this.selectedItems.clear();
    Object placeholder = "";
    switch(this.listMode)
    {
    case 1: 
      placeholder = "[New Contact]";
      break;
    case 2: 
      placeholder = "[New Recipient]";
      break;
    case 3: 
      placeholder = "No Contacts Matched";
      break;
    }
    if (this.listMode == 3)
    {
       if (this.foundContacts.size() == 0)
      {
          
          this.items.addElement(placeholder);
          
      }
    }
    else
    {
          this.items.addElement(placeholder);
    }
    // In picker mode, contacts with an empty address are skipped, so row numbers need not match
    // store positions.
    Vector contacts = this.listMode == 3 ? this.foundContacts : this.controller.contactStore.getContacts();
    for (int i = 0; i < contacts.size(); i++)
    {
        Contact contact;
      contact = (Contact)contacts.elementAt(i);
      if ((this.listMode != 2 || contact.address.length() != 0))this.items.addElement(contact);
    }
    // Puts the cursor back on row 0 and refreshes the commands for it.
    selectIndex(0);
  }
  
  /**
   * Keys 2 to 9 jump to the next contact whose display text starts with a letter printed on that
   * key, and key 1 does nothing. Other keys are read by game action. The line height comes from
   * the same primary font that paintBody uses, so the window math matches what is drawn.
   */
  public final void onKeyRelease(int keyCode, int action)
  {
      int lineHeight = 0;
      switch (keyCode)
      {
      case KEY_NUM1: 
        break;
      case KEY_NUM2: 
        jumpToLetter("abc");
        break;
      case KEY_NUM3: 
        jumpToLetter("def");
        break;
      case KEY_NUM4: 
        jumpToLetter("ghi");
        break;
      case KEY_NUM5: 
        jumpToLetter("jkl");
        break;
      case KEY_NUM6: 
        jumpToLetter("mno");
        break;
      case KEY_NUM7: 
        jumpToLetter("pqrs");
        break;
      case KEY_NUM8: 
        jumpToLetter("tuv");
        break;
      case KEY_NUM9: 
        jumpToLetter("wxyz");
        break;
      default: 
        lineHeight = super.owner.settings.getPrimaryFont().getHeight();
        switch (action)
        {
        case UP: 
          scrollUp(lineHeight);
          break;
        case LEFT: 
          break;
        case DOWN: 
          scrollDown(lineHeight);
          break;
        case RIGHT: 
          break;
        case FIRE: 
          handleCommand(defaultCommand());
        }
        break;
      }
  }
  
  /**
   * Picks the command that FIRE runs. In mode 3 it is Keep when there are matches, otherwise
   * Cancel. In mode 1 it is New on the placeholder and Edit elsewhere. In mode 2 it is Remove on
   * an already selected contact and Add otherwise. Any other mode gives null.
   */
  private Command defaultCommand()
  {
    switch(this.listMode)
    {
    case 3: 
      if (this.foundContacts.size() == 0) return CMD_CANCEL;
      return CMD_KEEP;
    case 1: 
      if (this.cursor == 0) return CMD_NEW;
      return CMD_EDIT;
    case 2: 
      if (this.cursor == 0) return CMD_ADD;
      // The cursor is not 0 here, so the row is a Contact and can be used as a key.
      if (this.selectedItems.containsKey(currentItem())) return CMD_REMOVE;
      return CMD_ADD;
    }
    return null;
  }
  
  /**
   * Casts the cursor row to Contact. Callers must only use it when the cursor is on a contact row,
   * not on the placeholder string.
   */
  private Contact currentItem()
  {
    return (Contact)this.items.elementAt(this.cursor);
  }
  
  /**
   * Moves down and wraps from the last row to row 0. With 10 rows, 6 visible and topIndex 0,
   * moving from row 5 to row 6 gives 6 >= 0+6, so topIndex becomes 1. Wrapping to 0 resets
   * topIndex to 0. visibleRows is read after the move, so it reflects the new row's height.
   */
  private void scrollDown(int lineHeight)
  {
      int visibleRows = 0;
    if (this.cursor < this.items.size() - 1) this.cursor += 1; else this.cursor = 0;
    visibleRows = getVisibleRows(lineHeight);
    if (this.cursor >= this.topIndex + visibleRows) this.topIndex = (this.cursor - visibleRows + 1); else if (this.cursor == 0) this.topIndex = 0;
    updateCommands();
  }
  
  /**
   * Removes all commands of the current mode, adds those that apply to the cursor row, then forces
   * a repaint so the new highlight and soft keys appear together.
   */
  private void updateCommands()
  {
      int i = 0;
      Contact contact = null;
      switch (this.listMode)
      {
      case 1:
        for (i = 0; i < CONTACT_COMMANDS.length; i++) removeCommand(CONTACT_COMMANDS[i]);
        if (this.cursor == 0)
        {
          addCommand(CMD_NEW);
        }
        else
        {
          contact = currentItem();
          addCommand(CMD_EDIT);addCommand(CMD_DELETE);
          // Compose and Invite require an address; Call also requires the phone to be
          // non-empty.
          if (contact.address.length() > 0)
          {
            addCommand(CMD_COMPOSE_TO);
            addCommand(CMD_INVITE);
          }
          if ((this.controller.offersOption(1)) && (contact.phone.length() > 0)) {
            addCommand(CMD_CALL);
          }
        }
        addCommand(CMD_FIND_MORE);
        addCommand(CMD_SYNC_CONTACTS);
        addCommand(CMD_BACK);
        break;
      case 2:
        for (i = 0; i < RECIPIENT_COMMANDS.length; i++) removeCommand(RECIPIENT_COMMANDS[i]);
        // This matches whatever FIRE would do on this row: Add or Remove.
        addCommand(defaultCommand());
        addCommand(CMD_NEXT);
        if (!this.selectedItems.isEmpty()) {
          // Both cancel commands lead to the same branch in handleRecipientCommand. Only the label
          // priority differs.
          addCommand(this.selectedItems.containsKey(this.items.elementAt(this.cursor)) ? CMD_CANCEL_EDIT : CMD_CANCEL);
        } else {
          addCommand(CMD_CANCEL);
        }
        addCommand(CMD_FIND_MORE_RECIPIENTS);
        addCommand(CMD_BACK_RECIPIENTS);
        break;
      case 3:
        for (i = 0; i < FOUND_COMMANDS.length; i++) removeCommand(FOUND_COMMANDS[i]);
        // Keep is offered only when there are matches, because without them row 0 is the
        // placeholder string.
        if (this.foundContacts.size() > 0) addCommand(CMD_KEEP);
        addCommand(CMD_CANCEL);
      }
      repaint();
      serviceRepaints();
  }
  
  /**
   * Moves up and wraps from row 0 to the last row. While topIndex is 0, a cursor beyond the window
   * pulls the window down so the cursor is the bottom row. With 10 rows and 6 visible, wrapping to
   * row 9 gives topIndex 9-6+1 = 4. Otherwise the window steps up by one only when the cursor
   * passes above it.
   */
  private void scrollUp(int lineHeight)
  {
      int visibleRows = 0;
    if (this.cursor > 0) this.cursor -= 1; else this.cursor = this.items.size() - 1;
    visibleRows = getVisibleRows(lineHeight);
    if (this.topIndex == 0)
    {
      if (visibleRows - 1 > this.cursor) this.topIndex = 0; else this.topIndex = (this.cursor - visibleRows + 1);
    }
    else if (this.cursor < this.topIndex) { this.topIndex -= 1; }
    updateCommands();
  }
  
  /**
   * Matches against the lowercased first character of each contact's display text. If nothing
   * matches, the cursor and commands stay unchanged.
   */
  private void jumpToLetter(String letters)
  {
      int i = 0;
      int j = 0;
    i = this.cursor;
    // Searches forward from the row after the cursor, wrapping, and stops when it gets back to the
    // cursor. Row 0 is skipped when it holds the placeholder string.
    while ((j = (i + 1) % this.items.size()) != this.cursor)
    {
       if (((j > 0) || ((this.foundContacts != null) && (this.foundContacts.size() > 0))) && (letters.indexOf(Character.toLowerCase(((Contact)this.items.elementAt(j)).toDisplayString().charAt(0))) >= 0))
      {
        selectIndex(j);
        return;
      }
      i = j;
    }
  }
  
  /**
   * Example: 20 rows with 6 visible, selecting row 18 from a window at 0. Row 18 is outside, so
   * topIndex becomes 18; since 18+6 > 20, it is pulled back to max(0, 14) = 14, showing rows 14 to
   * 19.
   */
  private void selectIndex(int index)
  {
      int visibleRows = 0;
    this.cursor = index;
    visibleRows = getVisibleRows(super.owner.settings.getPrimaryFont().getHeight());
    // The window only moves when the cursor is outside it, and then it is clamped so it never runs
    // past the end of the list nor, in a list shorter than the screen, above its first row.
    if ((this.cursor < this.topIndex) || (this.cursor >= this.topIndex + visibleRows)) {
      this.topIndex = index;
      if (this.topIndex + visibleRows > this.items.size()) this.topIndex = Math.max(0, this.items.size() - visibleRows);
    }
    updateCommands();
  }
  
  /**
   * Moves the cursor onto the row that sameAs the given contact, or to row 0 when the contact is
   * null or no row matches. In picker mode the contact is marked selected first, even when no row
   * matches.
   */
  public final void handleSelection(Contact contact)
  {
    if (contact != null)
    {
        int size = 0;
        int remaining = 0;
      if (this.listMode == 2) this.selectedItems.put(contact, contact);
      if ((size = this.items.size()) > 0)
      {
        // Searches every row once, from the cursor on, wrapping round to the row before it.
        remaining = size;
        for (int k = this.cursor; remaining-- > 0; k = (k + 1) % size) {
          // Row 0 is compared only when it holds a contact, which is when mode 3 has matches.
          if ((k != 0) || ((this.foundContacts != null) && (this.foundContacts.size() > 0))) if (contact.sameAs((Contact)this.items.elementAt(k)))
          {
            selectIndex(k);
            return;
          }
        }
      }
    }
    selectIndex(0);
  }
  
  /**
   * Routes each command to the handler for this screen's mode.
   */
  public final void handleCommand(Command command)
  {
    switch (this.listMode)
    {
      case 1:
        handleContactCommand(command);
        return;
      case 2:
        handleRecipientCommand(command);
        return;
      case 3:
        handleFoundCommand(command);
        break;
    }
  }
  
  /**
   * Next hands the picks to the composer under this screen's recipient type and shows the
   * composer.
   */
  private void handleRecipientCommand(Command command)
  {
    if (command == CMD_NEXT)
    {
      this.composer.setRecipients(this.recipientType, selectedItemsArray());
      super.owner.show(this.composer);
      return;
    }
    if ((command == CMD_REMOVE) || (command == CMD_ADD))
    {
      // On the placeholder row, both Add and Remove open the contact editor with no contact; on
      // any other row they toggle the pick.
      if (this.cursor == 0) this.controller.editContact(this, null); else {
        toggleSelection();
      }
      return;
    }
    if ((command == CMD_CANCEL) || (command == CMD_CANCEL_EDIT) || (command == CMD_BACK_RECIPIENTS))
    {
      // With nothing picked it leaves at once; otherwise it asks for confirmation using this
      // mode's prompt before returning.
      if ((selectedItemsArray() == null) || (selectedItemsArray().length == 0)) {
        super.owner.show(this.returnScreen);
      } else {
        super.owner.showConfirm("Cancel?", this.prompt, this, 
          this.returnScreen, UiController.backCommand, UiController.discardCommand);
      }
    } else if (command == CMD_FIND_MORE_RECIPIENTS) {
      this.controller.showFindContact(this);
    }
  }
  
  /**
   * Adds or removes the cursor contact from the picks; on row 0 it does nothing.
   */
  private void toggleSelection()
  {
      Contact contact = null;
    if (this.cursor != 0)
    {
      contact = currentItem();
      if (this.selectedItems.containsKey(contact)) {
        this.selectedItems.remove(contact);
      } else {
        this.selectedItems.put(contact, contact);
      }
      updateCommands();
    }
  }
  
  /**
   * Handles commands for the contact book. Delete, Edit, Compose, Invite and Call act on
   * currentItem, and updateCommands offers them only when the cursor is past row 0.
   */
  private void handleContactCommand(Command command)
  {
    if (command == CMD_NEW)
    {
      this.controller.editContact(this, null);
    }
    else if (command == CMD_EDIT)
    {
      this.controller.editContact(this, currentItem());
    }
    else if (command == CMD_DELETE)
    {
      // The contact is removed from the store before its row, while currentItem still points at
      // it.
      this.controller.contactStore.removeContact(currentItem());
      // Removes the row from the list directly instead of rebuilding it, then moves the cursor up
      // by one so it stays on a valid index, and the window with it when it was the top row.
      this.items.removeElementAt(this.cursor);
      // Delete is only offered when the cursor is past row 0, so the cursor stays at 0 or above.
      // Example: deleting row 3 while topIndex is 3 leaves the cursor at 2 and topIndex at 2.
      this.cursor -= 1;
      if (this.cursor < this.topIndex) this.topIndex = this.cursor;
      updateCommands();
    }
        else if (command == CMD_COMPOSE_TO) {
            MailComposer form;
            (form = new MailComposer(this.controller)).returnScreen = this;
            form.setRecipients(this.recipientType, new Contact[] { currentItem() });
            this.controller.show(form);
        }
        else if (command == CMD_INVITE) {
            MailComposer form;
            (form = new MailComposer(this.controller, "Check out Skylark!", "Hi!\r\n\r\nI want to let you know about a cool free service called Skylark which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.", -1L, 7)).returnScreen = this;
            form.setRecipients(this.recipientType, new Contact[] { currentItem() });
            super.owner.show(form);
        }
        else if (command == CMD_CALL) {
            Contact contact;
            // The contact store records the call first. The cast then requires the controller
            // object to also be a CallScreen.
            contact = currentItem();
            this.controller.contactStore.callContact(contact);
            ((CallScreen) this.controller).dial(contact.phone, this);
        }
        else if (command == CMD_BACK) {
            super.owner.show(this.returnScreen);
        }
        else if (command == CMD_FIND_MORE) {
            this.controller.showFindContact(this);
        }
        else if (command == CMD_SYNC_CONTACTS) {
            syncContacts();
        }
  }
  
    /**
     * Keep adds the contact to the parent list in sorted order when the store has no match;
     * otherwise it moves the parent's cursor to the existing entry. The parent is shown in both
     * cases, and Cancel also returns to it.
     */
    private void handleFoundCommand(Command command)
    {
        if (command == CMD_KEEP)
        {
             Contact found = null;
             Contact existing = null;
             found = currentItem();
                if ((existing = this.controller.contactStore.findContact(found)) == null)
                {
                    this.parentList.insertItemSorted(found);
                }
                else
                {
                    this.parentList.handleSelection(existing);
                }
                super.owner.show(this.parentList);
            }
            else if (command == CMD_CANCEL)
            {
                super.owner.show(this.returnScreen);
            }
    }
  
  /**
   * Used by getVisibleRows for the window size and by drawItemDetails for the highlight height, so
   * both agree. A contact whose fields are all empty gives 0.
   */
  private int rowLineCount()
  {
    // Placeholder rows take two lines. Contact rows take one line for each non-empty field, and
    // the phone is not counted in picker mode.
    if ((this.cursor == 0) && ((this.listMode != 3) || (this.foundContacts.size() == 0))) return 2;
    Contact contact;
    int lines;
    contact = currentItem();
    lines = 0;
    if (contact.displayName.length() > 0) lines++;
    if (contact.address.length() > 0) lines++;
    if ((this.listMode != 2) && (contact.phone.length() > 0)) lines++;
    return lines;
  }
  
  /**
   * Fills a band one line tall from the top edge, whatever y is, writes the title at the text
   * inset, and returns the y just below it.
   */
  private int drawHeader(Graphics g, int y, int w, Font font)
  {
    int lineHeight = font.getHeight();
    g.setColor(12835327);
    g.fillRect(0, 0, w, lineHeight);
    g.setFont(font);
    g.setColor(3355545);
    AppException.drawString(g, this.listTitle, this.textInset, y, Graphics.TOP | Graphics.LEFT);
    return y + lineHeight;
  }
  
  /**
   * The selected row is as tall as its line count and uses the highlight color; other rows are one
   * line high on the plain fill. A null contact means the row is a placeholder string. The method
   * returns the height used, so paintBody can advance y.
   */
  private int drawItemDetails(Contact contact, String text, Graphics g, int x, int y, int w, int lineHeight, Font font, int inset, boolean monochrome, boolean selected)
  {
    int rowHeight = lineHeight;
    int color;
    if (selected)
    {
      // rowLineCount measures the cursor row, which is this row because selected is true only when
      // row equals cursor.
      rowHeight *= rowLineCount();
      color = monochrome ? 0 : 11922876;
    }
    else
    {
      color = 16777215;
    }
    g.setColor(color);
    g.fillRect(x, y, w, rowHeight);
    color = 0;
    if ((monochrome) && (selected)) color = 16777215;
    g.setColor(color);
    g.setFont(font);
    if (contact == null) AppException.drawString(g, text, x + inset, y, Graphics.TOP | Graphics.LEFT); else {
      drawItemDetails(contact, g, x, y, w, font, lineHeight, inset, selected);
    }
    return rowHeight;
  }
  
  /**
   * In picker mode, a square check box inset by 20% of the line height is drawn first and filled
   * when the contact is picked. The text is then shifted right by one line height. With a 15-pixel
   * line the inset is 3 and the box 9 pixels. The selected row puts each non-empty field on its
   * own line, and only the first line is shifted past the box.
   */
  private void drawItemDetails(Contact contact, Graphics g, int x, int y, int w, Font font, int lineHeight, int inset, boolean selected)
  {
    int textX = x;
    if (this.listMode == 2)
    {
      int boxInset = lineHeight * 20 / 100;
      if (boxInset <= 0) boxInset = 1;
      if (this.selectedItems.containsKey(contact)) g.fillRect(x + boxInset, y + boxInset, lineHeight - 2 * boxInset + 1, lineHeight - 2 * boxInset + 1); else {
        g.drawRect(x + boxInset, y + boxInset, lineHeight - 2 * boxInset, lineHeight - 2 * boxInset);
      }
      textX += lineHeight;
    }
    if (selected)
    {
      if (contact.displayName.length() > 0)
      {
        AppException.drawString(g, contact.displayName, textX + inset, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        textX = x;
      }
      if (contact.address.length() > 0)
      {
        AppException.drawString(g, contact.address, textX + inset, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        textX = x;
      }
      if ((this.listMode != 2) && (contact.phone.length() > 0)) AppException.drawString(g, contact.phone, textX + inset, y, Graphics.TOP | Graphics.LEFT);
    }
    else {
      // The first line starts after the check box and later wrapped lines start at the plain
      // inset, so each gets its own width.
      int firstX = textX + inset;
      int nextX = x + inset;
      int firstRight = w - (firstX - x);
      w -= inset;
      String displayName = contact.toDisplayString();
      AppException.drawWrappedText(g, firstX, nextX, y, firstRight, w, font, lineHeight, selected, displayName);
    }
  }
  
  /**
   * Clears the canvas, draws the header and a separator, then draws rows from topIndex. One row
   * more than visibleRows is drawn so a partial row can fill the bottom. The scrollbar is drawn
   * last, over the right edge.
   */
  public final void paintBody(Graphics g)
  {
      int y = 0;
      int listTop = 0;
    Contact contact = null;int w = getWidth();
    int h = getHeight();
    Font font;
    int lineHeight = (font = super.owner.settings.getPrimaryFont()).getHeight();
    Font titleFont = super.owner.settings.getSecondaryFont();
    int visibleRows = getVisibleRows(lineHeight);g.setFont(font);g.setColor(16777215);g.fillRect(0, 0, w, h);
    y += drawHeader(g, y, w, titleFont);
    g.setColor(0);g.drawLine(0, y, w, y);y++;
    listTop = y;
    for (int row = this.topIndex; (row < this.items.size()) && (row < this.topIndex + visibleRows + 1); row++)
    {
      contact = null;
      String text = null;
      // Row 0 is a String except when mode 3 has matches, which is the same test used when the
      // rows were built.
      if ((row == 0) && ((this.foundContacts == null) || (this.foundContacts.size() <= 0))) text = (String)this.items.elementAt(row); else contact = (Contact)this.items.elementAt(row);
      boolean selected = this.cursor == row;
      y += drawItemDetails(contact, text, g, 0, y, w, lineHeight, font, this.textInset, this.monochrome, selected);
      g.setColor(12303291);g.drawLine(0, y - 1, w, y - 1);
    }
    AppException.drawScrollBar(g, w - this.scrollbarWidth, listTop, 
      this.scrollbarWidth, h - listTop, this.items.size(), this.topIndex, visibleRows);
  }
  
  /**
   * Order follows the Hashtable's enumeration, not the list order, and an empty table gives a
   * zero-length array.
   */
  public final Contact[] selectedItemsArray()
  {
      Contact[] selected = new Contact[this.selectedItems.size()];
      Enumeration keys = this.selectedItems.keys();
    for (int j = 0; j < selected.length; j++) selected[j] = ((Contact)keys.nextElement());
    return selected;
  }
  
  /**
   * Scans from row 1, past the placeholder, comparing lowercased display text, and inserts after
   * any equal names. With rows Ann and Cid, inserting bob passes Ann, stops at Cid and lands at
   * row 2. In picker mode the new contact is also picked, and the cursor moves onto it.
   */
  public final void insertItemSorted(Contact contact)
  {
      String key = contact.toDisplayString().toLowerCase();
      int i = 1;
    for (i = 1; (i < this.items.size()) && (key.compareTo(((Contact)this.items.elementAt(i)).toDisplayString().toLowerCase()) >= 0); i++) {}
    this.items.insertElementAt(contact, i);
    if (this.listMode == 2) this.selectedItems.put(contact, contact);
    selectIndex(i);
  }
  
}
