package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactPickerScreen extends StatusScreen implements CommandListener {
	public static final Command newCommand = new Command("New", Command.SCREEN, 0);
	public static final Command composeToCommand = new Command("Compose To", Command.SCREEN, 1);
	public static final Command callCommand = new Command("Call", Command.SCREEN, 2);
	public static final Command editCommand = new Command("Edit", Command.SCREEN, 3);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	public static final Command findMoreCommand = new Command("Find More", Command.SCREEN, 5);
	public static final Command inviteCommand = new Command("Invite", Command.SCREEN, 6);
	public static final Command syncContactsCommand = new Command("Sync Contacts", Command.SCREEN, 7);
	public static final Command backCommand = new Command("Back", Command.BACK, 8);
	/**
	 * Order here only fixes which commands updateCommands removes in mode 1; each command's own
	 * priority decides menu placement.
	 */
	private static final Command[] mainCommands = {newCommand, editCommand, deleteCommand, composeToCommand, inviteCommand, callCommand, backCommand, findMoreCommand, syncContactsCommand};	
	public static final Command addCommand = new Command("Add", Command.SCREEN, 1);
	public static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 2);
	public static final Command nextCommand = new Command("Next", Command.SCREEN, 1);
	public static final Command removeCommand = new Command("Remove", Command.SCREEN, 2);
	public static final Command cancelAddingCommand = new Command("Cancel", Command.SCREEN, 3);
	public static final Command findMoreRecipientsCommand = new Command("Find More", Command.SCREEN, 3);
	public static final Command backRecipientCommand = new Command("Back", Command.BACK, 4);
	/**
	 * Every command mode 2 may add is listed here so updateCommands can strip them all before
	 * adding back the ones that apply.
	 */
	private static final Command[] recipientCommands = {cancelAddingCommand, cancelCommand, backRecipientCommand, nextCommand, addCommand, removeCommand, findMoreRecipientsCommand};
	public static final Command keepCommand = new Command("Keep", Command.OK, 1);
	private static final Command[] keepCancelCommands = {keepCommand, cancelCommand};
	private final String pickerTitle;
	public final int pickerMode;
	private final int option;
	private final Vector items;
	private final Hashtable selectedItems;
	private int cursor;
	private int topIndex;
	private final int scrollBarWidth;
	private final int padding;
	private final boolean monochrome;
	private final MailComposer composer;
	private UiController owner;
	private final Vector presetItems;
	private final ContactPickerScreen parentPicker;
	private final Displayable returnScreen;
	private final String cancelPrompt;

    /**
     * Allocates a ContactPickerScreen
     * @param owner UiController to which this object is attached
     * @param composer MailComposer that called this screen, if any
     * @param parentPicker Parent ContactPickerScreen that called this screen, if any
     * @param returnScreen screen that opened this ContactPickerScreen
     * @param cancelQuestion question to ask the user before cancelling
     * @param presetItems items to fill picker screen with
     * @param title title to display
     * @param mode mode for this picker; e.g. browsing contacts or picking recipients
     * @param option chosen option in MailComposer if a recipient field was chosen
     */
	private ContactPickerScreen(UiController owner, MailComposer composer, ContactPickerScreen parentPicker, Displayable returnScreen, String cancelQuestion, Vector presetItems, String title, int mode, int option) {		
		super(owner, "CTS");
		this.owner = owner;
		this.returnScreen = returnScreen;
		this.cancelPrompt = cancelQuestion;
		this.pickerTitle = title;
		this.pickerMode = mode;
		this.composer = composer;
		this.presetItems = presetItems;
		this.parentPicker = parentPicker;
		this.option = option;
		items = new Vector();
		selectedItems = new Hashtable();
		cursor = 0;
		topIndex = 0;
		// Both sizes scale with screen width, e.g. a 176-pixel-wide screen gives a 5-pixel scroll
		// bar and 3-pixel padding.
		scrollBarWidth = 3 * width / 100;
		padding = 2 * width / 100;
		// A two-colour display draws the current row with inverted colours instead of the green
		// highlight.
		monochrome = owner.display.numColors() == 2;
	}
	
	public final int visibleRows(int rowHeight) {
		// The current row is drawn getSelectionCount() rows tall, so the rows that fit shrink by
		// that height less one.
		return super.visibleRows(rowHeight) + 1 - getSelectionCount();
	}	
	
	/**
	 * Factory method for creating a ContactPickerScreen to manage the contact book
     * @param owner UiController to which this object is attached
	 * @return ContactPickerScreen for managing contact book
	 */
	public static ContactPickerScreen openContacts(UiController owner) {
        // Mode 1 browses the contact book; option 1 is passed on when composing to a contact.
        ContactPickerScreen picker = new ContactPickerScreen(owner, null, null, owner.getMainView(), "", null, "Contacts", 1, 1);
		// If flag 2 is off, contacts are synced first and the sync task owns what is shown next;
		// otherwise the list is built from the local store and shown at once.
		if (!owner.settings.hasFlag((byte) 2)) {
			picker.syncContacts();
		} else {
			picker.rebuildList();
            owner.show(picker);
        }
        return picker;
	}
	
	/**
	 * Factory method for creating a ContactPickerScreen to add new recipients in a mail composer
     * @param owner UiController to which this object is attached
	 * @param composer mail composer used to open this ContactPickerScreen
	 * @return ContactPickerScreen for adding new recipients in MailComposer
	 */
	public static ContactPickerScreen openForCompose(UiController owner, MailComposer composer) {
		ContactPickerScreen picker = create(owner, composer, owner.getMainView(), 1);
		if (!owner.settings.hasFlag((byte) 2)) {
			picker.syncContacts();
		} else {
			picker.rebuildList();
            owner.show(picker);
        }
        return picker;
	}
	
	/**
	 * Factory method for creating a ContactPickerScreen to add new recipients in a mail composer
     * @param owner UiController to which this object is attached
	 * @param composer mail composer used to open this ContactPickerScreen
	 * @param returnToCompose Displayable to be displayed when user cancels / clicks back; replaced by
	 * the composer when option is 2 (CC) or 3 (BCC)
	 * @param option chosen recipient field in MailComposer (1 recipients, 2 CC, 3 BCC)
	 * @return ContactPickerScreen for adding new recipients in MailComposer
	 */
	public static ContactPickerScreen create(UiController owner, MailComposer composer, Displayable returnToCompose, int option) {
		String title = "Add Recipients";
		String prompt = "Discard new message?";
		switch (option) {
		case 2:
			title = "Add CC";
			// For CC and BCC, cancelling returns to the composer rather than the caller's screen,
			// and the prompt asks only about the added recipients.
			returnToCompose = composer;
			prompt = "Cancel Adding Recipients?";
			break;
		case 3:
			title = "Add BCC";
			returnToCompose = composer;
			prompt = "Cancel Adding Recipients?";
			break;
		}
		ContactPickerScreen picker = new ContactPickerScreen(owner, composer, null, returnToCompose, prompt, null, title, 2, option);
		// The composer keeps this picker so it can return to it; the caller decides when to show
		// it.
		composer.returnScreen = picker;
		picker.rebuildList();
		return picker;		
	}
	
	/**
	 * Factory method for creating a ContactPickerScreen to show search results for a given Contact
     * @param owner UiController to which this object is attached
     * @param contactPicker ContactPickerScreen used to open this ContactPickerScreen
	 * @param searchResults list of Contacts that matched
	 * @return ContactPickerScreen with contact search results
	 */
	public static ContactPickerScreen openSearchResults(UiController owner, ContactPickerScreen contactPicker, Vector searchResults) {
		ContactPickerScreen picker = new ContactPickerScreen(owner, null, contactPicker, contactPicker,
				"", searchResults, "Found Contacts", 3, 1);
        picker.rebuildList();
		owner.show(picker);
		return picker;
	}
	
	/**
	 * The contact sync task takes a ContactListScreen, so the sync goes through ContactListScreen:
	 * it shows its progress screen, syncs and then shows its own list.
	 */
	private void syncContacts() {	
		if (pickerMode == 2) {
			ContactListScreen.createRecipients(owner, composer);
		} else {
			ContactListScreen.createContacts(owner);
		}
	}
		
	/**
	 * Rebuilds the list from scratch, which also drops any recipient selection.
	 */
	public final void rebuildList() {
		items.removeAllElements();
		selectedItems.clear();
		
		// set first entry
		String firstEntry = "";
		switch (pickerMode) {
		case 1:
			firstEntry = "[New Contact]";
			break;
		case 2:
			firstEntry = "[New Recipient]";
			break;
		case 3:
			firstEntry = "No Contacts Matched";
			break;
		}
		// Index 0 holds a String entry except in mode 3 with results, where every entry is a
		// Contact; code reading index 0 must test the same condition.
		if (pickerMode != 3 || presetItems.size() == 0) {
			items.addElement(firstEntry);
		}
		
		Vector srcItems = pickerMode == 3 ? presetItems : owner.contactStore.getContacts();
		for (int i = 0; i < srcItems.size(); ++i) {
			Contact contact = (Contact) srcItems.elementAt(i);
			// Recipients need an address, so contacts without email are not offered in mode 2.
			if (pickerMode == 2) {
			    if (contact.address.length() == 0) {
                    continue;
                }
			}
            items.addElement(contact);
		}
		// Resets scrolling and rebuilds the command menu for the new first entry.
		setCursor(0);
	}
		
	/**
	 * Digit keys jump to the next contact whose display name starts with one of that key's
	 * letters; other keys are read as game actions.
	 */
	public final void handleKey(int keyCode, int action) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			return;
		case Canvas.KEY_NUM2:
			jumpToPrefix("abc");
			return;
		case Canvas.KEY_NUM3:
			jumpToPrefix("def");
			return;		
		case Canvas.KEY_NUM4:
			jumpToPrefix("ghi");
			return;
		case Canvas.KEY_NUM5:
			jumpToPrefix("jkl");
			return;
		case Canvas.KEY_NUM6:
			jumpToPrefix("mno");
			return;
		case Canvas.KEY_NUM7:
			jumpToPrefix("pqrs");
			return;
		case Canvas.KEY_NUM8:
			jumpToPrefix("tuv");
			return;
		case Canvas.KEY_NUM9:
			jumpToPrefix("wxyz");
			return;
		}
        int listRowHeight = navigator.settings.getPrimaryFont().getHeight();
		switch (action) {
		case Canvas.UP:
            moveUp(listRowHeight);
            return;
        case Canvas.DOWN:
            moveDown(listRowHeight);
            return;			
        // FIRE runs the same command the menu would offer first for the current row, then falls
        // through to return.
        case Canvas.FIRE:
        	Command command = defaultCommand();            
            handleCommand(command, this);
        case Canvas.LEFT:
        case Canvas.RIGHT:
            return;
        }
    }
    
	/**
	 * Gets the selected command (based on context)
	 * @return selected command
	 */
	private Command defaultCommand() {
        switch (pickerMode) {
        case 1:
            // Row 0 is the "[New ...]" entry, so it creates rather than edits.
            if (cursor == 0) {
                return newCommand;
            } else {
                return editCommand;
            }
        case 2:
            if (cursor == 0) {
                return addCommand;
            } else if (selectedItems.containsKey(currentItem())) {
                return removeCommand;
            } else {
                return addCommand;
            }
        case 3:
        	// With no results, row 0 is the "No Contacts Matched" text, so the only action is
        	// Cancel.
        	if (presetItems.size() == 0) {
        		return cancelCommand;
        	} else {
        		return keepCommand;
        	}
        }
        return null;
    }
	
	/**
	 * Gets the currently selected Contact
	 * @return currently selected Contact
	 */
	private Contact currentItem() {
        // Throws ClassCastException at a String row; callers keep it off row 0 where that row is
        // text.
        return (Contact) items.elementAt(cursor);
    }
    
	private void moveDown(int rowHeight) {
		// Wraps from the last row to the first.
		cursor = cursor < items.size() - 1 ? cursor + 1 : 0;
        int rows = visibleRows(rowHeight);
        if (cursor >= topIndex + rows) {
            topIndex = cursor - rows + 1;
        } else if (cursor == 0) {
            topIndex = 0;
        }
        // Each cursor move rebuilds the menu, since the allowed actions depend on the current row.
        updateCommands();
    }
    
	private void updateCommands() {
        switch (pickerMode) {
        case 1:
        	for (int i = 0; i < mainCommands.length; ++i) {
                removeCommand(mainCommands[i]);
            }
            if (cursor == 0) {
                addCommand(newCommand);
            } else {
                Contact item = currentItem();
                addCommand(editCommand);
                addCommand(deleteCommand);
                if (item.address.length() > 0) {
                    addCommand(composeToCommand);
                    addCommand(inviteCommand);
                }
                // Call is offered only where calls are (option 1) and the contact has a phone
                // number.
                if (owner.offersOption(1)
                &&  item.phone.length() > 0) {
                	addCommand(callCommand);
                }
            }
            addCommand(findMoreCommand);
            addCommand(syncContactsCommand);
            addCommand(backCommand);
            break;
        case 2:
            for (int i = 0; i < recipientCommands.length; ++i) {
                removeCommand(recipientCommands[i]);
            }
            addCommand(defaultCommand());
            addCommand(nextCommand);
            // Once something is selected, the cancel shown for a selected row is the one that
            // discards additions.
            if (!selectedItems.isEmpty()) {
                if (selectedItems.containsKey(items.elementAt(cursor))) {
                    addCommand(cancelAddingCommand);
                } else {
                    addCommand(cancelCommand);
                }
            } else {
                addCommand(cancelCommand);
            }
            addCommand(findMoreRecipientsCommand);
            addCommand(backRecipientCommand);
            break;
        case 3:
            for (int i = 0; i < keepCancelCommands.length; ++i) {
                removeCommand(keepCancelCommands[i]);
            }
            if (presetItems.size() > 0) {
            	addCommand(keepCommand);
            }
            addCommand(cancelCommand);
            break;
        }
		// Repaint now so the taller current row and new menu show together.
		repaint();
		serviceRepaints();
    }
    
	private void moveUp(int rowHeight) {
        // Moving up from row 0 wraps to the last row, e.g. with 5 items the cursor goes 0 to 4.
        cursor = cursor > 0 ? cursor : items.size();
        cursor--;
        int rows = visibleRows(rowHeight);
        if (topIndex == 0) {
            // After a wrap from the top, scroll so the last row sits at the bottom of the view.
            topIndex = (rows - 1 > cursor) ? 0 : (cursor - rows + 1);
        } else if (cursor < topIndex) {
            topIndex--;
        }
        updateCommands();
    }

    /**
     * Searches forward from the row after the cursor, wrapping, and skips row 0 unless it holds a
     * Contact (mode 3 with results); if nothing matches the cursor stays put. An empty display
     * name would throw on charAt(0).
     */
    private void jumpToPrefix(String prefix) {
        int i = cursor;
        do {
            // items.size() is never zero in modes 1 and 2 since row 0 is always present, so the
            // modulo is defined.
            i = (i + 1) % items.size();
            if (i == cursor) {
            	return;
            }
            if (i > 0 || (presetItems != null && presetItems.size() > 0)) {
				Contact contact = (Contact) items.elementAt(i);
				int index = prefix.indexOf(Character.toLowerCase(contact.toDisplayString().charAt(0)));
				if (index >= 0) {
					break;
				}
			}
        } while (true);
        setCursor(i);
    }

    private void setCursor(int index) {
    	cursor = index;
    	int rows = visibleRows(super.navigator.settings.getPrimaryFont().getHeight());
    	// Scrolls only when the new cursor is off screen, then clamps so the view does not run
    	// past the end, nor above row 0 when there are fewer items than visible rows.
    	if (cursor < topIndex || cursor >= topIndex + rows) {
            topIndex = index;            
            if (topIndex + rows > items.size()) {
            	topIndex = Math.max(0, items.size() - rows);
            }
        }
		updateCommands();
	}
    
	/**
	 * Moves the cursor to the entry matching the given contact; in recipient mode the contact
	 * is also added to the current selection
	 * @param currentItem contact to look for
	 */
	public final void addItem(Contact currentItem) {
		if (currentItem != null) {
			if (pickerMode == 2) {
				selectedItems.put(currentItem, currentItem);
			}
			int size = items.size();
			if (size > 0) {
				// last is the row just before the cursor, so the loop visits every row once,
				// starting at the cursor, e.g. size 6 and cursor 2 checks 2,3,4,5,0,1.
				int last = (cursor == 0 ? size : cursor) - 1;
				for (int i = cursor; ; i = (i + 1) % size) {
					// Row 0 is skipped unless it holds a Contact, which is only mode 3 with
					// results.
					if (i != 0 || (presetItems != null && presetItems.size() > 0)) {
						Contact listItem = (Contact) items.elementAt(i);
						if (currentItem.sameAs(listItem)) {						
							setCursor(i);
							return;
						}
					}
					if (i == last) {
						break;
					}
				}
			}
		}
		// Reached when no row matches; the cursor goes back to the first row.
		setCursor(0);		
	}
	
	public final void handleCommand(Command command, Displayable nextDisplayable) {
        switch (pickerMode) {
        case 1:
            handleContactCommand(command);
            break;
        case 2:
            handleRecipientCommand(command);
            break;
        case 3:
            handleParentCommand(command);
            break;
        }
    }
	
	private void handleRecipientCommand(Command command) {
		if (command == nextCommand) {
			// Hands over every checked contact for the chosen field (1 To, 2 CC, 3 BCC).
			composer.setRecipients(option, selectedContacts());
			navigator.show(composer);
		} else if (command == removeCommand || command == addCommand) {
			// Add on row 0 opens the editor to create a contact rather than toggling a selection.
			if (cursor == 0) {
				owner.showContactForm(this, null, null);
			} else {
				toggleSelected();
			}
		} else if (command == cancelCommand || command == cancelAddingCommand || command == backRecipientCommand) {
            Contact[] contacts = selectedContacts();
			// With nothing selected there is nothing to lose, so leave without asking.
			if (contacts == null || contacts.length == 0) {
	            navigator.show(returnScreen);	            
			} else {
				navigator.showConfirm("Cancel?", cancelPrompt, this,
                    returnScreen, UiController.backCommand, UiController.discardCommand);
			}
		} else if (command == findMoreRecipientsCommand) {
            owner.setExternalListener(this);
        }
    }
	
	/**
	 * Toggles the selected state for the current Contact
	 */
	private void toggleSelected() {
		if (cursor != 0) {
			Contact item = currentItem();
			if (selectedItems.containsKey(item)) {
				selectedItems.remove(item);
			} else {
				selectedItems.put(item, item);
			}
		} else {
			return;
		}
		updateCommands();
	}
	
	private void handleContactCommand(Command command) {
		if (command == newCommand) {
			owner.showContactForm(this, null, null);
		} else if (command == editCommand) {
			owner.showContactForm(this, null, currentItem());
		} else if (command == deleteCommand) {
			// The contact is removed from the store and from the list, and the cursor steps back
			// to the row above.
			owner.contactStore.removeContact(currentItem());
			items.removeElementAt(cursor);
			cursor--;
			updateCommands();
		} else if (command == composeToCommand) {
			MailComposer composer = new MailComposer(owner);
			composer.returnScreen = this;
			composer.setRecipients(option, new Contact[] {currentItem()});
			owner.show(composer);
		} else if (command == inviteCommand) {
			MailComposer composer = new MailComposer(owner, "Check out Snowcap!",
		"Hi!\r\n\r\nI want to let you know about a cool free service called Snowcap which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.", -1, 7);
			composer.returnScreen = this;
			composer.setRecipients(option, new Contact[] {currentItem()});
			navigator.show(composer);
		} else if (command == callCommand) {
			((CallScreen) owner).dial(currentItem().phone, this);
		} else if (command == backCommand) {
            navigator.show(returnScreen);
		} else if (command == findMoreCommand) {
			owner.setExternalListener(this);
		} else if (command == syncContactsCommand) {
			syncContacts();
		}
	}
	
	private void handleParentCommand(Command command) {
		if (command == keepCommand) {
			Contact contact = currentItem();
			// Kept results already in the store move the parent's cursor to the stored copy;
			// others are inserted into the parent list.
			Contact item = owner.contactStore.findContact(contact);
			if (item == null) {
				parentPicker.insertItem(contact);
			} else {
				parentPicker.addItem(item);
			}
			navigator.show(parentPicker);
		} else if (command == cancelCommand) {
			navigator.show(returnScreen);
		}
	}
    
	/**
	 * Calculates how many lines are needed to display the selected Contact
	 * @return number of rows needed to display selected Contact
	 */ 
	private int getSelectionCount() {
		// Row 0 as the "[New ...]" entry gets two rows of height; a contact row gets one row per
		// field shown, phone excluded in mode 2. A contact with no fields gives 0, and that row is
		// drawn with no height.
		if (cursor == 0 && (pickerMode != 3 || presetItems.size() == 0)) {
			// display New sub-header
			return 2;
		} else {
			// display Contact sub-header
			Contact contact = currentItem();
			int count = 0;
			if (contact.displayName.length() > 0) {
				++count;
			}
			if (contact.address.length() > 0) {
				++count;
			}
			if (pickerMode != 2 && contact.phone.length() > 0) {
				++count;
			}
			return count;
		}
	}
	
	private int drawHeader(Graphics g, int y, int width, Font titleFont) {
		int titleHeight = titleFont.getHeight();
		g.setColor(0xC3D9FF);
        g.fillRect(0, 0, width, titleHeight);
		g.setFont(titleFont);
		g.setColor(0x333399);
		AppException.drawString(g, pickerTitle, padding, y, Graphics.LEFT | Graphics.TOP);
		y += titleHeight;
		return y;
	}
	
	private int drawRow(Contact item, String simpleItem, Graphics g, int x, int y, int width, int rowHeight, Font font, int padding, boolean monochrome, boolean isCurrent) {
		// the current row is tall enough to show every field of the selection
		int drawnHeight = rowHeight;
		if (isCurrent) {
			drawnHeight *= getSelectionCount();
			g.setColor(monochrome ? 0 : 0xB5EDBC);
		} else {
			g.setColor(0xFFFFFF);
		}
		g.fillRect(x, y, width, drawnHeight);
		g.setColor(monochrome && isCurrent ? 0xFFFFFF : 0);
		g.setFont(font);

		if (item == null) {
			AppException.drawString(g, simpleItem, x + padding, y, Graphics.TOP |Graphics.LEFT);
		} else {
			drawItem(item, g, x, y, width, font, rowHeight, padding, isCurrent);
		}
		return drawnHeight;
	}

    private void drawItem(Contact item, Graphics g, int x, int y, int width, Font font, int rowHeight, int padding, boolean isCurrent) {
		int textX = x;
		if (pickerMode == 2) {
			// Checkbox inset is 20% of the row height, at least 1 pixel, e.g. a 15-pixel row gives
			// 3.
			int inset = rowHeight * 20 / 100;
			if (inset <= 0) {
				inset = 1;
			}
			if (selectedItems.containsKey(item)) {
				// Filled box is one pixel larger because fillRect covers one pixel less than
				// drawRect's outline.
				g.fillRect(x + inset, y + inset, rowHeight - (2 * inset) + 1, rowHeight - (2 * inset) + 1);
			} else {
				g.drawRect(x + inset, y + inset, rowHeight - (2 * inset), rowHeight - (2 * inset));
			}
			// In mode 2 the checkbox takes the first row-height of width, shifting the text right.
			textX += rowHeight;
		}
		if (isCurrent) {
            if (item.displayName.length() > 0) {
                AppException.drawString(g, item.displayName, textX + padding, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
                // Only the first line sits beside the checkbox; later lines start at the left
                // edge.
                textX = x;
            }
            if (item.address.length() > 0) {
                AppException.drawString(g, item.address, textX + padding, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
                textX = x;
            }
            if (pickerMode != 2 && item.phone.length() > 0) {
                AppException.drawString(g, item.phone, textX + padding, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
        	AppException.drawWrappedText(g, padding + textX, x + padding, y, width - (textX + padding - x),
                width - padding, font, rowHeight, isCurrent, item.toDisplayString());
        }
	}
    
	public final void paintBody(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = navigator.settings.getPrimaryFont();
        int listRowHeight = font.getHeight();
        Font titleFont = navigator.settings.getSecondaryFont();
        int rows = visibleRows(listRowHeight);

        g.setFont(font);
        g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

        // draw header
        int y = 0;
        y += drawHeader(g, y, width, titleFont);
        
        // draw separator
		g.setColor(0);
		g.drawLine(0, y, width, y);
		++y;
		int listTop = y;

		// draw rows
        int listLimit = topIndex + rows + 1;
        for (int i = topIndex; i < items.size() && i < listLimit; ++i) {
            String simpleItem = null;
            Contact item = null;
            // Row 0 is drawn as plain text unless it holds a search result Contact.
            if (i == 0 && (presetItems == null || presetItems.size() <= 0)) {
            	simpleItem = (String) items.elementAt(i);
            } else {
            	item = (Contact) items.elementAt(i);
            }
            boolean isCurrent = (cursor == i);
            y += drawRow(item, simpleItem, g, 0, y, width, listRowHeight, font, padding,
                monochrome, isCurrent);

            g.setColor(0xBBBBBB);
            g.drawLine(0, y - 1, width, y - 1);
        }
        AppException.drawScrollBar(g, width - scrollBarWidth, listTop, scrollBarWidth, height - listTop, items.size(), topIndex, rows);
    }
    
	/**
	 * Returns the currently selected Contacts
	 * @return list of selected Contacts
	 */
	public final Contact[] selectedContacts() {
		// Order follows the Hashtable's enumeration, not the list order.
		Contact[] result = new Contact[selectedItems.size()];
		Enumeration enumeration = selectedItems.keys();
		for (int i = 0; i < result.length; ++i) {
			result[i] = (Contact) enumeration.nextElement();
		}
		return result;
	}

	/**
	 * Inserts the given Contact into the sorted list, and sets the current selection to it
	 * @param contact Contact to insert into the list
	 */
	public final void insertItem(Contact contact) {
		String newItem = contact.toDisplayString().toLowerCase();
		// Starts at 1 to skip the entry at row 0; the new contact goes before the first name that
		// sorts after it, ignoring case, so equal names land after existing ones.
		int i = 1;
		while (i < items.size()) {
			Contact c = (Contact) items.elementAt(i);
			int compare = newItem.compareTo(c.toDisplayString().toLowerCase());
			if (compare < 0) {
				break;
			}
			++i;
		}
		items.insertElementAt(contact, i);
        // In mode 2 a newly created contact counts as picked.
        if (pickerMode == 2) {
            selectedItems.put(contact, contact);
        }
        setCursor(i);
	}

}
