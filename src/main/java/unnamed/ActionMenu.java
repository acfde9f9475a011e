/*
 * Extends the mail list screen with two optional commands: a link command built from the main
 * object's link URL and label, and the shared photo command. Link opens through the platform,
 * photo shows the capture screen, and anything else goes to the base class.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ActionMenu extends MailListScreen {

	private final Command linkCommand;

	private static final Command photoCommand;

	public ActionMenu(CallScreen main, boolean canTakePhotos) {
		super(main);
		String linkUrl = main.getMain().linkUrl;// link
		String linkLabel = main.getMain().linkLabel; // link_label
		// Both URL and label must be non-empty, otherwise linkCommand stays null and nothing is
		// added.
		if (linkUrl == null || linkUrl.length() <= 0 || linkLabel == null || linkLabel.length() <= 0) {
			linkCommand = null;
		} else {
			linkCommand = new Command(linkLabel, Command.SCREEN, 2);
			addCommand(linkCommand);
		}
		if (canTakePhotos) {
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
			photoScreen.startCamera();
		} else {
			super.handleCommand(command);
		}
	}

	static {
		photoCommand = new Command("FotoMail", Command.SCREEN, 8);
	}
}
