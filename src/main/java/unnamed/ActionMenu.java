package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ActionMenu extends Menu {

	private final Command linkCommand;

	private static final Command photoCommand;

	/**
	 * The link command is added only when both the link and its label are non-empty; the photo
	 * command only when snapshots are supported.
	 */
	public ActionMenu(CallScreen main, boolean flag) {
		super(main);
		String s = main.getMain().linkUrl;// link
		String s1 = main.getMain().linkLabel; // link_label
		if (s == null || s.length() <= 0 || s1 == null || s1.length() <= 0) {
			linkCommand = null;
		} else {
			linkCommand = new Command(s1, 1, 2);
			addCommand(linkCommand);
		}
		if (flag) {
			addCommand(photoCommand);
		}

	}

	public final void handleCommand(Command command, Displayable displayable) {
		if (command == linkCommand) {
			try {
				((MIDlet) navigator.main).platformRequest(((CallScreen) navigator).getMain().linkUrl);
			} catch (Exception ignored) {
				navigator.showMessage("Sorry", "mailapp cannot access the web browser in your phone", this);
			}
		} else if (command == photoCommand) {
			PhotoCaptureScreen photoScreen = new PhotoCaptureScreen((CallScreen) navigator, this);
			navigator.show(photoScreen);
			photoScreen.repaintCurrent();
		} else {
			super.handleCommand(command, displayable);
		}
	}

	static {
		photoCommand = new Command("FotoMail", 1, 8);
	}
}
