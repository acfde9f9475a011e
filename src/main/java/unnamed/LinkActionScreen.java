package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class LinkActionScreen extends MenuScreen {
	// -- attributes
	private static final Command[] goToCommands = new Command[] {
			new Command("Go to", Command.SCREEN, 1)
        };
	
	private static final Command[] callCommands = new Command[] {
			new Command("Call", Command.SCREEN, 1)
        };
	
	private static final Command callCommand = new Command("Call", Command.SCREEN, 2);

	// -- constructors
    public LinkActionScreen(ItemStore itemStore, CallScreen parent) {
		super(itemStore, parent);
		// Entries 2 and 3 are added in that order; openEntry(0) opens the first.
		entries.addElement(MailUtil.getItem(2));
		entries.addElement(MailUtil.getItem(3));
	}
	
	// -- methods
	private CallScreen callScreen() {
		// The navigator here is always cast to CallScreen; any other type throws
		// ClassCastException.
		return (CallScreen) navigator;
	}
	
	public final void handleCommand(Command command, Displayable nextDisplayable) {
		if (command == goToCommands[0]) {
			openEntry(0);
		} else if (command == callCommands[0]) {
			openEntry(0);
		} else if (command == callCommand) {
			showInParent();
		} else {
			super.handleCommand(command, nextDisplayable);
		}
	}

	public final void handleInput(String item, int kind, int finger, Displayable nextDisplayable) {
		// kind 3 is a web link, kind 2 a phone number
		if (kind == 3 && !isBusy()) {
			String s = item.toLowerCase();
			if (!s.startsWith("http://")
			&&  !s.startsWith("https://")) {
				item = "http://" + item;
			}
			this.callScreen().platformDial(item, nextDisplayable);
		} else if (kind == 2) {
			this.callScreen().dial(item, nextDisplayable);
		} else {
            super.handleInput(item, kind, finger, nextDisplayable);
		}
	}
	
	public final Command[] getCommands(int kind) {
		if (kind == 2) {
			return callCommands;
		} else if (kind == 3) {
			return goToCommands;
		}
		return super.getCommands(kind);
	}
	
	public final boolean handleEvent(int[] event, boolean allowLongPress) {
		if (super.handleEvent(event, allowLongPress)
		||  event[0] == 2
		||  event[0] == 3) {
			return true;
		} else {
			return false;
		}
	}
	
	private final void showInParent() {
		navigator.setCurrentDisplay(this);
	}
	
}
