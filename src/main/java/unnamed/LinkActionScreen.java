package unnamed;

import javax.microedition.lcdui.Command;

public final class LinkActionScreen extends MessageScreen {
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
		// Kinds 2 and 3 have item commands too (Call, Go to), dropped with the others on a new
		// message; either command opens the selected marker, and performAction acts on its kind.
		baseCommandTypes.addElement(AppException.cachedInteger(2));
		baseCommandTypes.addElement(AppException.cachedInteger(3));
		addCommand(callCommand);
	}
	
	// -- methods
	private CallScreen callScreen() {
		// The navigator here is always cast to CallScreen; any other type throws
		// ClassCastException.
		return (CallScreen) owner;
	}
	
	public final void handleCommand(Command command) {
		if (command == goToCommands[0]) {
			openSelected(0);
		} else if (command == callCommands[0]) {
			openSelected(0);
		} else if (command == callCommand) {
			openPhoneBox();
		} else {
			super.handleCommand(command);
		}
	}

	public final void performAction(String item, int kind, int mode) {
		// kind 3 is a web link, kind 2 a phone number
		if (kind == 3 && !canFetchMore()) {
			String s = item.toLowerCase();
			if (!s.startsWith("http://")
			&&  !s.startsWith("https://")) {
				item = "http://" + item;
			}
			this.callScreen().platformDial(item, this);
		} else if (kind == 2) {
			this.callScreen().dial(item, this);
		} else {
            super.performAction(item, kind, mode);
		}
	}
	
	public final Command[] commandsFor(int kind) {
		if (kind == 2) {
			return callCommands;
		} else if (kind == 3) {
			return goToCommands;
		}
		return super.commandsFor(kind);
	}
	
	public final boolean isActionable(int[] marker, boolean isLast) {
		if (super.isActionable(marker, isLast)
		||  marker[0] == 2
		||  marker[0] == 3) {
			return true;
		} else {
			return false;
		}
	}
	
	private final void openPhoneBox() {
		callScreen().open(this);
	}
	
}
