package unnamed;

import javax.microedition.lcdui.Command;

public final class ActionMenu extends MailListScreen {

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
			linkCommand = new Command(s1, Command.SCREEN, 2);
			addCommand(linkCommand);
		}
		if (flag) {
			addCommand(photoCommand);
		}

	}

	public final void handleCommand(Command command) {
		if (command == linkCommand) {
			try {
				owner.midlet.platformRequest(((CallScreen) owner).getMain().linkUrl);
			} catch (Exception ignored) {
				owner.showMessage("Sorry", "mailapp cannot access the web browser in your phone", this);
			}
		} else if (command == photoCommand) {
			PhotoCaptureScreen photoScreen = new PhotoCaptureScreen((CallScreen) owner, this);
			owner.show(photoScreen);
			photoScreen.repaintCurrent();
		} else {
			super.handleCommand(command);
		}
	}

	static {
		photoCommand = new Command("FotoMail", Command.SCREEN, 8);
	}
}
