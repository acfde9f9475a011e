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
 * than a Message, except in mode 3 when matches exist.
 */
public final class ContactListScreen
  extends AlertCanvas
  implements CommandListener
{
  public static final Command CMD_NEW = new Command("New", 1, 0);
  public static final Command CMD_COMPOSE_TO = new Command("Compose To", 1, 1);
  public static final Command CMD_CALL = new Command("Call", 1, 2);
  public static final Command CMD_EDIT = new Command("Edit", 1, 3);
  public static final Command CMD_DELETE = new Command("Delete", 1, 4);
  public static final Command CMD_FIND_MORE = new Command("Find More", 1, 5);
  public static final Command CMD_INVITE = new Command("Invite", 1, 6);
  public static final Command CMD_SYNC_CONTACTS = new Command("Sync Contacts", 1, 7);
  public static final Command CMD_BACK = new Command("Back", 2, 8);
  /**
   * Every command that mode 1 may show, so updateCommands can strip them all before adding the set
   * that fits the current row.
   */
  private static final Command[] CONTACT_COMMANDS = { CMD_NEW, CMD_EDIT, CMD_DELETE, 
      CMD_COMPOSE_TO, CMD_INVITE, CMD_CALL, CMD_BACK, CMD_FIND_MORE, CMD_SYNC_CONTACTS };
  public static final Command CMD_ADD = new Command("Add", 1, 1);
  public static final Command CMD_CANCEL = new Command("Cancel", 1, 2);
  public static final Command CMD_NEXT = new Command("Next", 1, 1);
  public static final Command CMD_REMOVE = new Command("Remove", 1, 2);
  public static final Command CMD_CANCEL_EDIT = new Command("Cancel", 1, 3);
  public static final Command CMD_FIND_MORE_RECIPIENTS = new Command("Find More", 1, 3);
  public static final Command CMD_BACK_RECIPIENTS = new Command("Back", 2, 4);
  /**
   * Every command mode 2 may show; removed as a group before each rebuild so no stale command
   * stays on screen.
   */
  private static final Command[] RECIPIENT_COMMANDS = { CMD_CANCEL_EDIT, CMD_CANCEL, 
      CMD_BACK_RECIPIENTS, CMD_NEXT, CMD_ADD, CMD_REMOVE, CMD_FIND_MORE_RECIPIENTS };
  public static final Command CMD_KEEP = new Command("Keep", 4, 1);
  private static final Command[] FOUND_COMMANDS = { CMD_KEEP, CMD_CANCEL };
  public final int mode2;
  private final String prompt;
  private final Displayable returnScreen;
  private final String title2;
  private final Vector items;
  private final Hashtable selectedItems;
  private final boolean monochrome;
  private final Vector foundContacts;
  private final ContactListScreen parentList;
  private final MailComposer composer;
  private final int recipientType;
  private final int scrollbarWidth;
  private final int padding2;
  private int topIndex;
  private int cursor;
  private UiController controller;
  
  private ContactListScreen(UiController paramMailUtil, MailComposer paramComposeForm, ContactListScreen paramContactListScreen, Displayable paramDisplayable, String paramString1, Vector paramVector, String paramString2, int paramInt1, int paramInt2)
  {
    super(paramMailUtil, "CTS");
    this.controller = paramMailUtil;
    this.returnScreen = paramDisplayable;
    this.prompt = paramString1;
    this.title2 = paramString2;
    this.mode2 = paramInt1;
    this.composer = paramComposeForm;
    this.foundContacts = paramVector;
    this.parentList = paramContactListScreen;
    this.recipientType = paramInt2;
    this.items = new Vector();
    this.selectedItems = new Hashtable();
    this.cursor = 0;
    this.topIndex = 0;
    // Scrollbar takes 3% of the canvas width and the text inset 2%; on a 240-pixel screen that is
    // 7 and 4 pixels after integer division.
    this.scrollbarWidth = (this.width * 3 / 100);
    this.padding2 = (this.width * 2 / 100);
    // Two colours means a black-and-white display, which switches the selected-row highlight to
    // black with white text.
    this.monochrome = (paramMailUtil.display.numColors() == 2);
  }
  
  public final int getVisibleRows(int paramInt)
  {
    // The selected row can span several lines, so its extra lines are taken off the visible count.
    // A two-line row reduces the count by one.
    return super.getVisibleRows(paramInt) + 1 - rowLineCount();
  }
  
  public static ContactListScreen createContacts(UiController paramMailUtil)
  {
    Object localObject = new ContactListScreen(paramMailUtil, null, null, paramMailUtil.getMainView(), "", null, "Contacts", 1, 1);
    // With settings flag 2 clear, contacts are synced first behind a progress notice instead of
    // showing the list straight away.
    if (!paramMailUtil.settings.hasFlag((byte)2))
    {
      ((ContactListScreen)localObject).clearMenu();
    }
    else
    {
      ((ContactListScreen)localObject).repaintActive();
      paramMailUtil.show((Displayable)localObject);
    }
    return (ContactListScreen)localObject;
  }
  
    public static ContactListScreen createRecipients(UiController paramMailUtil, MailComposer paramComposeForm)
    {
        ContactListScreen localObject = createRecipientPicker(paramMailUtil, paramComposeForm, paramMailUtil.getMainView(), 1);
        if (!paramMailUtil.settings.hasFlag((byte)2))
        {
            ((ContactListScreen)localObject).clearMenu();
        }
        else
        {
            ((ContactListScreen)localObject).repaintActive();
            paramMailUtil.show((Displayable)localObject);
        }
        return (ContactListScreen)localObject;
    }
  
  public static ContactListScreen createRecipientPicker(UiController paramMailUtil, MailComposer paramComposeForm, Displayable paramDisplayable, int paramInt)
  {
      String title = "Add Recipients";
      String msg = "Discard new message?";
    Object localObject;
    switch(paramInt)
    {
    case 2: 
      title = "Add CC";
      // CC and BCC pickers return to the compose form itself, and their cancel prompt asks about
      // recipients rather than the whole message.
      paramDisplayable = paramComposeForm;
      msg = "Cancel Adding Recipients?";
      break;
    case 3: 
      title = "Add BCC";
      paramDisplayable = paramComposeForm;
      msg = "Cancel Adding Recipients?";
    }
    localObject = new ContactListScreen(paramMailUtil, paramComposeForm, null, paramDisplayable, msg, null, title, 2, paramInt);
    // The compose form returns to this picker, so going back from it reopens the recipient list.
    paramComposeForm.returnScreen = ((Displayable)localObject);
    ((ContactListScreen)localObject).repaintActive();
    return (ContactListScreen)localObject;
  }
  
  public static ContactListScreen createFoundContacts(UiController paramMailUtil, ContactListScreen paramContactListScreen, Vector paramVector)
  {
      ContactListScreen localObject;
    (localObject = new ContactListScreen(paramMailUtil, null, paramContactListScreen, paramContactListScreen, "", paramVector, "Found Contacts", 3, 1)).repaintActive();
    paramMailUtil.show((Displayable)localObject);
    return (ContactListScreen)localObject;
  }
  
  // Shows a progress notice and schedules a contact sync in the background
  private void clearMenu()
  {
      AlertCanvas notice = new AlertCanvas(super.owner, this, this, "Updating Contacts", "");
    super.owner.show(notice);
      ActionTask task = new ActionTask(this.controller, notice, this, "", false);
    super.owner.midlet.timer.schedule(task, 0L);
  }
  
  public final void repaintActive()
  {
    this.items.removeAllElements();
    this.selectedItems.clear();
    Object localObject1 = "";
    switch(this.mode2)
    {
    case 1: 
      localObject1 = "[New Contact]";
      break;
    case 2: 
      localObject1 = "[New Recipient]";
      break;
    case 3: 
      localObject1 = "No Contacts Matched";
      break;
    }
    // In mode 3 the placeholder only appears when nothing matched; otherwise row 0 is the first
    // found contact.
    if (this.mode2 == 3)
    {
       if (this.foundContacts.size() == 0)
      {
          
          this.items.addElement(localObject1);
          
      }
    }
    else
    {
          this.items.addElement(localObject1);
    }
    Object localObject2 = this.mode2 == 3 ? this.foundContacts : this.controller.contactStore.getContacts();
    for (int i = 0; i < ((Vector)localObject2).size(); i++)
    {
        Contact paramMessage;
      paramMessage = (Contact)((Vector)localObject2).elementAt(i);
      // The recipient picker skips contacts with an empty address, since they cannot receive mail.
      if ((this.mode2 != 2 || paramMessage.address.length() != 0))this.items.addElement(paramMessage);
    }
    selectIndex(0);
  }
  
  public final void onKeyRelease(int paramInt1, int paramInt2)
  {
      int paramInt = 0;
      switch (paramInt1)
      {
      // Key 1 carries no letters, so it is ignored; keys 2 to 9 jump by their phone-keypad letter
      // groups.
      case 49: 
        break;
      case 50: 
        jumpToLetter("abc");
        break;
      case 51: 
        jumpToLetter("def");
        break;
      case 52: 
        jumpToLetter("ghi");
        break;
      case 53: 
        jumpToLetter("jkl");
        break;
      case 54: 
        jumpToLetter("mno");
        break;
      case 55: 
        jumpToLetter("pqrs");
        break;
      case 56: 
        jumpToLetter("tuv");
        break;
      case 57: 
        jumpToLetter("wxyz");
        break;
      default: 
        paramInt = super.owner.settings.getPrimaryFont().getHeight();
        switch (paramInt2)
        {
        case 1: 
          scrollUp(paramInt);
          break;
        case 2: 
          break;
        case 6: 
          scrollDown(paramInt);
          break;
        case 5: 
          break;
        // Fire acts as the default command chosen for the current row.
        case 8: 
          handleCommand(selectMenuItem());
        }
        break;
      }
  }
  
  private Command selectMenuItem()
  {
    switch(this.mode2)
    {
    case 3: 
      if (this.foundContacts.size() == 0) return CMD_CANCEL;
      return CMD_KEEP;
    case 1: 
      // Row 0 is the placeholder, so fire creates a new entry there and edits an existing one
      // anywhere else.
      if (this.cursor == 0) return CMD_NEW;
      return CMD_EDIT;
    case 2: 
      if (this.cursor == 0) return CMD_ADD;
      // Fire toggles the row's selection: remove when already chosen, otherwise add.
      if (this.selectedItems.containsKey(currentItem())) return CMD_REMOVE;
      return CMD_ADD;
    }
    return null;
  }
  
  private Contact currentItem()
  {
    return (Contact)this.items.elementAt(this.cursor);
  }
  
  private void scrollDown(int paramInt)
  {
      int i = 0;
    // Moving past the last row wraps around to the top.
    if (this.cursor < this.items.size() - 1) this.cursor += 1; else this.cursor = 0;
    i = getVisibleRows(paramInt);
    // Keeps the cursor inside the visible window, and resets the window to the top after a wrap.
    if (this.cursor >= this.topIndex + i) this.topIndex = (this.cursor - i + 1); else if (this.cursor == 0) this.topIndex = 0;
    updateCommands();
  }
  
  private void updateCommands()
  {
      int i = 0;
      Contact paramMessage = null;
      switch (this.mode2)
      {
      case 1:
        // Commands are removed before being added again so that each rebuild starts from an empty
        // set and nothing appears twice.
        for (i = 0; i < CONTACT_COMMANDS.length; i++) removeCommand(CONTACT_COMMANDS[i]);
        if (this.cursor == 0)
        {
          addCommand(CMD_NEW);
        }
        else
        {
          paramMessage = currentItem();
          addCommand(CMD_EDIT);addCommand(CMD_DELETE);
          // Compose and Invite require an address; Call also requires the subject field to be
          // non-empty.
          if (paramMessage.address.length() > 0)
          {
            addCommand(CMD_COMPOSE_TO);
            addCommand(CMD_INVITE);
          }
          if ((this.controller.offersOption(1)) && (paramMessage.note.length() > 0)) {
            addCommand(CMD_CALL);
          }
        }
        addCommand(CMD_FIND_MORE);
        addCommand(CMD_SYNC_CONTACTS);
        addCommand(CMD_BACK);
        break;
      case 2:
        for (i = 0; i < RECIPIENT_COMMANDS.length; i++) removeCommand(RECIPIENT_COMMANDS[i]);
        addCommand(selectMenuItem());
        addCommand(CMD_NEXT);
        if (!this.selectedItems.isEmpty()) {
          // Once anything is selected, the cancel command is swapped by whether the current row is
          // one of the selected items.
          addCommand(this.selectedItems.containsKey(this.items.elementAt(this.cursor)) ? CMD_CANCEL_EDIT : CMD_CANCEL);
        } else {
          addCommand(CMD_CANCEL);
        }
        addCommand(CMD_FIND_MORE_RECIPIENTS);
        addCommand(CMD_BACK_RECIPIENTS);
        break;
      case 3:
        for (i = 0; i < FOUND_COMMANDS.length; i++) removeCommand(FOUND_COMMANDS[i]);
        if (this.foundContacts.size() > 0) addCommand(CMD_KEEP);
        addCommand(CMD_CANCEL);
      }
      // Repaints at once so the highlight and the command set change together.
      repaint();
      serviceRepaints();
  }
  
  private void scrollUp(int paramInt)
  {
      int i = 0;
    // Moving up from the top wraps around to the last row.
    if (this.cursor > 0) this.cursor -= 1; else this.cursor = this.items.size() - 1;
    i = getVisibleRows(paramInt);
    if (this.topIndex == 0)
    {
      // When the window is at the top and the wrapped cursor falls past it, the window moves so
      // the cursor sits on its bottom row.
      if (i - 1 > this.cursor) this.topIndex = 0; else this.topIndex = (this.cursor - i + 1);
    }
    else if (this.cursor < this.topIndex) { this.topIndex -= 1; }
    updateCommands();
  }
  
  private void jumpToLetter(String paramString)
  {
      int i = 0;
      int j = 0;
    i = this.cursor;
    // Searches forward from the row after the cursor, wrapping, and stops when it gets back to the
    // cursor. Row 0 is skipped when it holds the placeholder string.
    while ((j = (i + 1) % this.items.size()) != this.cursor)
    {
       // Matches on the lower-cased first character of the display name; an empty name would throw
       // here.
       if (((j > 0) || ((this.foundContacts != null) && (this.foundContacts.size() > 0))) && (paramString.indexOf(Character.toLowerCase(((Contact)this.items.elementAt(j)).toDisplayString().charAt(0))) >= 0))
      {
        selectIndex(j);
        return;
      }
      i = j;
    }
  }
  
  private void selectIndex(int paramInt)
  {
      int i = 0;
    this.cursor = paramInt;
    i = getVisibleRows(super.owner.settings.getPrimaryFont().getHeight());
    // The window only moves when the cursor is outside it, and then it is clamped so it never runs
    // past the end of the list nor, in a list shorter than the screen, above its first row.
    if ((this.cursor < this.topIndex) || (this.cursor >= this.topIndex + i)) {
      this.topIndex = paramInt;
      if (this.topIndex + i > this.items.size()) this.topIndex = Math.max(0, this.items.size() - i);
    }
    updateCommands();
  }
  
  public final void handleSelection(Contact paramMessage)
  {
    if (paramMessage != null)
    {
        int i = 0;
        int j = 0;
      // In picker mode any contact passed back is marked as selected before it is looked for.
      if (this.mode2 == 2) this.selectedItems.put(paramMessage, paramMessage);
      if ((i = this.items.size()) > 0)
      {
        // Searches every row once, from the cursor on, wrapping round to the row before it.
        j = i;
        for (int k = this.cursor; j-- > 0; k = (k + 1) % i) {
          // Row 0 is only compared when it holds a real contact, which happens only when found
          // contacts exist.
          if ((k != 0) || ((this.foundContacts != null) && (this.foundContacts.size() > 0))) if (paramMessage.sameAs((Contact)this.items.elementAt(k)))
          {
            selectIndex(k);
            return;
          }
        }
      }
    }
    // Falls back to the top of the list when there is no match or no message.
    selectIndex(0);
  }
  
  public final void handleCommand(Command command)
  {
    switch (this.mode2)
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
      // Row 0 is the new-recipient placeholder, so Add there opens a blank contact editor instead
      // of toggling.
      if (this.cursor == 0) this.controller.editContact(this, null); else {
        toggleSelection();
      }
      return;
    }
    if ((command == CMD_CANCEL) || (command == CMD_CANCEL_EDIT) || (command == CMD_BACK_RECIPIENTS))
    {
      // Leaves without asking when nothing is chosen; otherwise asks for confirmation before
      // discarding the selection.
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
  
  private void toggleSelection()
  {
      Contact localMessage = null;
    if (this.cursor != 0)
    {
      localMessage = currentItem();
      if (this.selectedItems.containsKey(localMessage)) {
        this.selectedItems.remove(localMessage);
      } else {
        this.selectedItems.put(localMessage, localMessage);
      }
      updateCommands();
    }
  }
  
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
      this.controller.contactStore.removeContact(currentItem());
      // Removes the row from the list directly instead of rebuilding it, then moves the cursor up
      // by one so it stays on a valid index, and the window with it when it was the top row.
      this.items.removeElementAt(this.cursor);
      this.cursor -= 1;
      if (this.cursor < this.topIndex) this.topIndex = this.cursor;
      updateCommands();
    }
        else if (command == CMD_COMPOSE_TO) {
            MailComposer paramForm;
            (paramForm = new MailComposer(this.controller)).returnScreen = this;
            paramForm.setRecipients(this.recipientType, new Contact[] { currentItem() });
            this.controller.show(paramForm);
        }
        else if (command == CMD_INVITE) {
            MailComposer paramForm;
            (paramForm = new MailComposer(this.controller, "Check out Skylark!", "Hi!\r\n\r\nI want to let you know about a cool free service called Skylark which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.", -1L, 7)).returnScreen = this;
            paramForm.setRecipients(this.recipientType, new Contact[] { currentItem() });
            super.owner.show(paramForm);
        }
        else if (command == CMD_CALL) {
            Contact paramMessage;
            paramMessage = currentItem();
            this.controller.contactStore.callContact(paramMessage);
            ((CallScreen) this.controller).dial(paramMessage.note, this);
        }
        else if (command == CMD_BACK) {
            super.owner.show(this.returnScreen);
        }
        else if (command == CMD_FIND_MORE) {
            this.controller.showFindContact(this);
        }
        else if (command == CMD_SYNC_CONTACTS) {
            clearMenu();
        }
  }
  
    private void handleFoundCommand(Command control)
    {
        UiController paramCanvas = null;
        if (control == CMD_KEEP)
        {
             Contact saveMessage = null;
             Contact existing = null;
             saveMessage = currentItem();
                // A found contact that is not stored yet is added to the parent list in name
                // order; one that already exists is just selected there.
                if ((existing = this.controller.contactStore.findContact(saveMessage)) == null)
                {
                    this.parentList.insertItemSorted(saveMessage);
                }
                else
                {
                    this.parentList.handleSelection(existing);
                }
                super.owner.show(this.parentList);
            }
            else if (control == CMD_CANCEL)
            {
                paramCanvas = super.owner;
                paramCanvas.show(this.returnScreen);
            }
    }
  
  private int rowLineCount()
  {
    // Placeholder rows take two lines. Contact rows take one line for each non-empty field, and
    // the subject field is not counted in picker mode.
    if ((this.cursor == 0) && ((this.mode2 != 3) || (this.foundContacts.size() == 0))) return 2;
    Contact paramMessage;
    int i;
    paramMessage = currentItem();
    i = 0;
    if (paramMessage.displayName.length() > 0) i++;
    if (paramMessage.address.length() > 0) i++;
    if ((this.mode2 != 2) && (paramMessage.note.length() > 0)) i++;
    return i;
  }
  
  private int drawHeader(Graphics paramGraphics, int paramInt1, int paramInt2, Font paramFont)
  {
    int i = paramFont.getHeight();
    paramGraphics.setColor(12835327);
    paramGraphics.fillRect(0, 0, paramInt2, i);
    paramGraphics.setFont(paramFont);
    paramGraphics.setColor(3355545);
    AppException.drawString(paramGraphics, this.title2, this.padding2, paramInt1, 20);
    return paramInt1 + i;
  }
  
  private int drawItemDetails(Contact paramMessage, String paramString, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, Font paramFont, int paramInt5, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = paramInt4;
    int j;
    if (paramBoolean2)
    {
      // Only the selected row expands to show all its lines; the others take one line.
      i *= rowLineCount();
      j = paramBoolean1 ? 0 : 11922876;
    }
    else
    {
      j = 16777215;
    }
    paramGraphics.setColor(j);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, i);
    j = 0;
    if ((paramBoolean1) && (paramBoolean2)) j = 16777215;
    paramGraphics.setColor(j);
    paramGraphics.setFont(paramFont);
    if (paramMessage == null) AppException.drawString(paramGraphics, paramString, paramInt1 + paramInt5, paramInt2, 20); else {
      drawItemDetails(paramMessage, paramGraphics, paramInt1, paramInt2, paramInt3, paramFont, paramInt4, paramInt5, paramBoolean2);
    }
    return (int)i;
  }
  
  private void drawItemDetails(Contact paramMessage, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, Font paramFont, int paramInt4, int paramInt5, boolean paramBoolean)
  {
    int i = paramInt1;
    if (this.mode2 == 2)
    {
      // Checkbox inset is 20% of the line height, at least 1 pixel. With a 15-pixel line that is a
      // 3-pixel inset and a 9-pixel box.
      int j = paramInt4 * 20 / 100;
      if (j <= 0) j = 1;
      if (this.selectedItems.containsKey(paramMessage)) paramGraphics.fillRect(paramInt1 + j, paramInt2 + j, paramInt4 - 2 * j + 1, paramInt4 - 2 * j + 1); else {
        paramGraphics.drawRect(paramInt1 + j, paramInt2 + j, paramInt4 - 2 * j, paramInt4 - 2 * j);
      }
      // Text starts after the checkbox on the first line only; later lines return to the left
      // edge.
      i += paramInt4;
    }
    if (paramBoolean)
    {
      if (paramMessage.displayName.length() > 0)
      {
        AppException.drawString(paramGraphics, paramMessage.displayName, i + paramInt5, paramInt2, 20);
        paramInt2 += paramInt4;
        i = paramInt1;
      }
      if (paramMessage.address.length() > 0)
      {
        AppException.drawString(paramGraphics, paramMessage.address, i + paramInt5, paramInt2, 20);
        paramInt2 += paramInt4;
        i = paramInt1;
      }
      if ((this.mode2 != 2) && (paramMessage.note.length() > 0)) AppException.drawString(paramGraphics, paramMessage.note, i + paramInt5, paramInt2, 20);
    }
    else {
      // Unselected rows show only the wrapped display name. The first line is narrowed by the
      // checkbox width and later lines use the full width.
      int j = i + paramInt5;
      int k = paramInt1 + paramInt5;
      int m = paramInt3 - (j - paramInt1);
      paramInt3 -= paramInt5;
      String displayName = paramMessage.toDisplayString();
      AppException.drawWrappedText(paramGraphics, j, k, paramInt2, m, paramInt3, paramFont, paramInt4, paramBoolean, displayName);
    }
  }
  
  public final void paintBody(Graphics paramGraphics)
  {
      int i = 0;
      int j = 0;
    Contact localMessage = null;int m = getWidth();
    int n = getHeight();
    Font localFont1;
    // Here the local named topIndex holds the line height and the local named cursor holds the
    // visible row count, not the fields of the same name.
    int topIndex = (localFont1 = super.owner.settings.getPrimaryFont()).getHeight();
    Font localFont2 = super.owner.settings.getSecondaryFont();
    int cursor = getVisibleRows(topIndex);paramGraphics.setFont(localFont1);paramGraphics.setColor(16777215);paramGraphics.fillRect(0, 0, m, n);
    i += drawHeader(paramGraphics, i, m, localFont2);
    paramGraphics.setColor(0);paramGraphics.drawLine(0, i, m, i);i++;
    j = i;
    // Draws one row past the visible count so that a partly visible last row is still painted.
    for (int items = this.topIndex; (items < this.items.size()) && (items < this.topIndex + cursor + 1); items++)
    {
      localMessage = null;
      String s = null;
      if ((items == 0) && ((this.foundContacts == null) || (this.foundContacts.size() <= 0))) s = (String)this.items.elementAt(items); else localMessage = (Contact)this.items.elementAt(items);
      boolean flag = this.cursor == items;
      i += drawItemDetails(localMessage, s, paramGraphics, 0, i, m, topIndex, localFont1, this.padding2, this.monochrome, flag);
      paramGraphics.setColor(12303291);paramGraphics.drawLine(0, i - 1, m, i - 1);
    }
    AppException.drawProgressBar(paramGraphics, m - this.scrollbarWidth, j, 
      this.scrollbarWidth, n - j, this.items.size(), this.topIndex, cursor);
  }
  
  public final Contact[] selectedItemsArray()
  {
      Contact[] arrayOfMessage = new Contact[this.selectedItems.size()];
      Enumeration localEnumeration = this.selectedItems.keys();
    // The array is built in the hash table's key order, not the order shown on screen.
    for (int j = 0; j < arrayOfMessage.length; j++) arrayOfMessage[j] = ((Contact)localEnumeration.nextElement());
    return arrayOfMessage;
  }
  
  public final void insertItemSorted(Contact paramMessage)
  {
      String paramString = paramMessage.toDisplayString().toLowerCase();
      int i = 1;
    // Linear insertion by lower-cased display name, starting after the placeholder at row 0; equal
    // names go after existing ones.
    for (i = 1; (i < this.items.size()) && (paramString.compareTo(((Contact)this.items.elementAt(i)).toDisplayString().toLowerCase()) >= 0); i++) {}
    this.items.insertElementAt(paramMessage, i);
    if (this.mode2 == 2) this.selectedItems.put(paramMessage, paramMessage);
    selectIndex(i);
  }
  
}
