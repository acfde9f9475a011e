/*
 * Shows a phone-number box and dials through the platform on top of the base controller. open()
 * remembers the caller and shows an empty box, Call dials the typed number and Back returns to the
 * remembered screen. The list and message views are built lazily, with camera support checked once
 * to decide whether the photo command appears. tel: and http: URLs all go through platformDial,
 * and writeFlags serializes a device report as UTF key-value pairs.
 */
package unnamed;

import com.mivelix.FMain;
import com.mivelix.M2Main;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CallScreen extends UiController {
	public static final Command callCommand;

	public static final Command backCommand;

	private final TextBox phoneBox;

	/**
	 * Screen that Back returns to, set by open before the box is shown.
	 */
	private volatile Displayable previous;

	/**
	 * Shares the display, main object, both stores and the settings with the base screen; the
	 * phone box is built once and reused on each open.
	 */
	public CallScreen(Display display, M2Main main, BlockLoader recordStore, ContactStore contactStore, LogStore settings) {
		super(display, main, recordStore, contactStore, settings);
		// The box holds at most 25 characters.
		phoneBox = new TextBox("Call Phone Number", "", 25, TextField.PHONENUMBER);
		phoneBox.addCommand(callCommand);
		phoneBox.addCommand(backCommand);
	}

	public final M2Main getMain() {
		return (M2Main) midlet;
	}

	public final MailListScreen getMainView() {
		// Built on first use only, so canTakePhotos runs once and later changes to flag 64 do not
		// reach an existing view.
		if (mainView == null) {
			mainView = new ActionMenu(this, canTakePhotos());
		}
		return mainView;
	}

	/**
	 * Returns true when camera snapshots are available and flag 64 is not set.
	 */
	private boolean canTakePhotos() {
		boolean available = false;
		if (!settings.hasFlag((byte) 64)) {
			String encodings = System.getProperty("video.snapshot.encodings");
			if (encodings != null && encodings.length() > 0) {
				try {
					// Loading the class by name tests that the camera API exists, and any
					// throwable leaves available false.
					Class.forName("javax.microedition.media.control.VideoControl");
					available = true;
				} catch (ClassNotFoundException ignored) {
				} catch (Exception ignored) {
				} catch (Error ignored) {
				} catch (Throwable ignored) {
				}
			}
		}
		return available;
	}

	public final MessageScreen getMessageView() {
		if (messageView == null) {
			messageView = new LinkActionScreen(messageStore, this);
		}
		return messageView;
	}

	/**
	 * Returns true only when the platform reports nothing pending; a ConnectionNotFoundException
	 * leaves mustExit true, so the result is false in that case.
	 */
	public final boolean canOpenForum() {
		boolean mustExit = true;
		try {
			mustExit = midlet.platformRequest("http://forum.mailapp.example/m");
		} catch (ConnectionNotFoundException ignored) {
		}
		if (mustExit) {
			return false;
		}
		return true;
	}

	public final boolean offersOption(int option) {
		switch (option) {
		case 1:
			return true;
		default:
			return super.offersOption(option);
		}
	}

	public final void open(Displayable displayable) {
		previous = displayable;
		// Clears the earlier entry so each open starts empty.
		phoneBox.setString("");
		show(phoneBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == callCommand) {
			String s = phoneBox.getString();
			// An empty entry reports an error and goes to the main view instead of dialing.
			if (s == null || s.length() == 0) {
				showMessage("Error", "Invalid Phone Number", getMainView());
			} else {
				dial(s, getMainView());
			}
		} else if (command == backCommand) {
			show(previous);
		} else {
			super.commandAction(command, displayable);
		}
	}

	public final void dial(String number, Displayable displayable) {
		String digits = AppException.digitsOnly(number);
		// A result longer than 10 characters gets a plus: 12025550123 (11) becomes
		// tel:+12025550123, while 5550123 stays tel:5550123.
		if (digits != null && digits.length() > 10) {
			digits = new StringBuffer("+").append(digits).toString();
		}
		platformDial(new StringBuffer("tel:").append(digits).toString(), displayable);
	}

	public final void platformDial(String url, Displayable displayable) {
		boolean mustExit = false;
		try {
			// In MIDP, true means the MIDlet must exit before the platform handles the request, so
			// the user is told to exit from the main menu.
			mustExit = midlet.platformRequest(url);
		} catch (Exception cnfe) {
			UiController.log.logError("CNFE", cnfe, false);
			showMessage("Error", "Your phone does not support this operation", displayable);
		}
		if (mustExit) {
			showMessage("Info", "Click on exit in the main menu to initiate this action.", displayable);
		}
	}

	public final int getInputMode() {
		return TextField.INITIAL_CAPS_SENTENCE;
	}

	public final void showUpgradeNotice(Displayable displayable) {
		StringBuffer buffer = new StringBuffer(50);
		buffer.append("http://");
		buffer.append(midlet.host);
		buffer.append("/");
		buffer.append(getMain().getJadName());
		buffer.append(".jad?o=t");
		show(displayable);
		platformDial(buffer.toString(), displayable);
	}

	public final void writeFlags(DataOutputStream dataoutputstream) throws IOException {
		// With reporting off, only a false boolean is written, so readers check it before
		// expecting pairs.
		if (midlet.reportEnabled) {
			String propertyNames[] = FMain.propertyNames;
			String classNames[] = M2Main.classNames;
			dataoutputstream.writeBoolean(true);
			// Pair count is six fixed entries plus one per property and one per class name, so 3
			// properties and 2 classes give 11.
			dataoutputstream.writeInt(6 + propertyNames.length + classNames.length);
			dataoutputstream.writeUTF("f.cv");
			dataoutputstream.writeUTF(midlet.getAppVersion());
			dataoutputstream.writeUTF("f.sh");
			dataoutputstream.writeUTF(Integer.toString(getMainView().getHeight()));
			dataoutputstream.writeUTF("f.sw");
			dataoutputstream.writeUTF(Integer.toString(getMainView().getWidth()));
			dataoutputstream.writeUTF("f.tm");
			dataoutputstream.writeUTF(Long.toString(Runtime.getRuntime().totalMemory()));
			dataoutputstream.writeUTF("f.fm");
			dataoutputstream.writeUTF(Long.toString(Runtime.getRuntime().freeMemory()));
			dataoutputstream.writeUTF("f.mds");
			dataoutputstream.writeUTF(Integer.toString(midlet.maxDataSize));
			for (int j = 0; j < propertyNames.length; j++) {
				dataoutputstream.writeUTF(propertyNames[j]);
				String s = System.getProperty(propertyNames[j]);
				// writeUTF cannot take null, so a missing property is written as an empty value.
				if (s == null) {
					s = "";
				}
				dataoutputstream.writeUTF(s);
			}

			for (int j = 0; j < classNames.length; j++) {
				boolean present = true;
				try {
					// Any throwable while loading counts as absent, and the value is written as
					// the text true or false.
					Class.forName(classNames[j]);
				} catch (ClassNotFoundException ignored) {
					present = false;
				} catch (Exception ignored) {
					present = false;
				} catch (Error ignored) {
					present = false;
				} catch (Throwable ignored) {
					present = false;
				}
				dataoutputstream.writeUTF(classNames[j]);
				if (present) {
					dataoutputstream.writeUTF("true");
				} else {
					dataoutputstream.writeUTF("false");
				}
			}

		} else {
			dataoutputstream.writeBoolean(false);
		}
	}

	static {
		callCommand = new Command("Call", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
	}
}
