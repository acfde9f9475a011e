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
import javax.microedition.midlet.MIDlet;

public final class CallScreen extends UiController {
	public static final Command callCommand;

	public static final Command backCommand;

	private final TextBox phoneBox;

	private volatile Displayable previous;

	/**
	 * Shares the display, main object, both configs and host with the base screen; the phone box
	 * is built once and reused on each open.
	 */
	public CallScreen(Display display, M2Main main, BlockLoader config, ContactStore config1, LogStore host) {
		super(display, main, config, config1, host);
		// Constraint 3 is the MIDP PHONENUMBER input mode; the box holds at most 25 characters.
		phoneBox = new TextBox("Call Phone Number", "", 25, 3);
		phoneBox.addCommand(callCommand);
		phoneBox.addCommand(backCommand);
	}

	public final M2Main getMain() {
		return (M2Main) midlet;
	}

	public final MailListScreen getMainView() {
		if (mainView == null) {
			boolean flag = updateLogEntry();
			mainView = new ActionMenu(this, flag);
		}
		return mainView;
	}

	/**
	 * Returns true when camera snapshots are available and flag 64 is not set.
	 */
	private boolean updateLogEntry() {
		boolean flag = false;
		if (!settings.hasFlag((byte) 64)) {
			String s = System.getProperty("video.snapshot.encodings");
			if (s != null && s.length() > 0) {
				try {
					Class.forName("javax.microedition.media.control.VideoControl");
					flag = true;
				} catch (ClassNotFoundException ignored) {
				} catch (Exception ignored) {
				} catch (Error ignored) {
				} catch (Throwable ignored) {
				}
			}
		}
		return flag;
	}

	public final MessageScreen getMessageView() {
		if (messageView == null) {
			messageView = new LinkActionScreen(messageStore, this);
		}
		return messageView;
	}

	/**
	 * Returns true only when the platform reports nothing pending; a ConnectionNotFoundException
	 * leaves the flag true, so the result is false in that case.
	 */
	public final boolean canOpenForum() {
		boolean flag = true;
		try {
			flag = ((MIDlet) midlet).platformRequest("http://forum.mailapp.example/m");
		} catch (ConnectionNotFoundException ignored) {
		}
		if (flag) {
			return false;
		}
		return true;
	}

	public final boolean offersOption(int i) {
		switch (i) {
		case 1:
			return true;
		default:
			return super.offersOption(i);
		}
	}

	/**
	 * Remembers the screen to return to on Back and clears the previous number before showing the
	 * box.
	 */
	public final void open(Displayable displayable) {
		previous = displayable;
		phoneBox.setString("");
		show(phoneBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == callCommand) {
			String s = phoneBox.getString();
			// An empty entry is rejected before any platform request is made.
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

	/**
	 * A normalized number longer than 10 digits is treated as international and gets a leading
	 * plus, so 12025550123 becomes tel:+12025550123; 10 digits or fewer are dialled unchanged.
	 */
	public final void dial(String s, Displayable displayable) {
		String s1 = AppException.digitsOnly(s);
		if (s1 != null && s1.length() > 10) {
			s1 = new StringBuffer("+").append(s1).toString();
		}
		platformDial(new StringBuffer("tel:").append(s1).toString(), displayable);
	}

	public final void platformDial(String s, Displayable displayable) {
		boolean flag = false;
		try {
			flag = ((MIDlet) midlet).platformRequest(s);
		} catch (Exception cnfe) {
			UiController.log.logError("CNFE", cnfe, false);
			showMessage("Error", "Your phone does not support this operation", displayable);
		}
		// A true result from platformRequest means the MIDlet must exit before the request runs,
		// so the user is told to exit.
		if (flag) {
			showMessage("Info", "Click on exit in the main menu to initiate this action.", displayable);
		}
	}

	public final int getInputMode() {
		return 0x200000;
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

	/**
	 * The count written after the flag is 6 fixed pairs plus one pair per property and one per
	 * class; with 4 properties and 3 classes it is 13. Every entry is a key string followed by a
	 * value string.
	 */
	public final void writeFlags(DataOutputStream dataoutputstream) throws IOException {
		if (midlet.reportEnabled) {
			String propertyNames[] = FMain.propertyNames;
			String classNames[] = M2Main.classNames;
			boolean flag = true;
			dataoutputstream.writeBoolean(flag);
			int i = 6;
			int k = i + propertyNames.length;
			int l = k + classNames.length;
			i = l;
			dataoutputstream.writeInt(i);
			dataoutputstream.writeUTF("f.cv");
			dataoutputstream.writeUTF(midlet.getAppVersion());
			dataoutputstream.writeUTF("f.sh");
			i = getMainView().getHeight();
			dataoutputstream.writeUTF(Integer.toString(i));
			dataoutputstream.writeUTF("f.sw");
			i = getMainView().getWidth();
			dataoutputstream.writeUTF(Integer.toString(i));
			dataoutputstream.writeUTF("f.tm");
			long totalMemory = Runtime.getRuntime().totalMemory();
			dataoutputstream.writeUTF(Long.toString(totalMemory));
			dataoutputstream.writeUTF("f.fm");
			long freeMemory = Runtime.getRuntime().freeMemory();
			dataoutputstream.writeUTF(Long.toString(freeMemory));
			dataoutputstream.writeUTF("f.mds");
			i = midlet.maxDataSize;
			dataoutputstream.writeUTF(Integer.toString(i));
			for (int j = 0; j < propertyNames.length; j++) {
				dataoutputstream.writeUTF(propertyNames[j]);
				String s = System.getProperty(propertyNames[j]);
				// A missing property is written as an empty string so every key keeps its value
				// slot.
				if (s == null) {
					s = "";
				}
				dataoutputstream.writeUTF(s);
			}

			// Each class name is probed by loading it; any throwable counts as absent and is
			// written as false.
			for (int j = 0; j < classNames.length; j++) {
				boolean flag1 = true;
				try {
					Class.forName(classNames[j]);
				} catch (ClassNotFoundException ignored) {
					flag1 = false;
				} catch (Exception ignored) {
					flag1 = false;
				} catch (Error ignored) {
					flag1 = false;
				} catch (Throwable ignored) {
					flag1 = false;
				}
				dataoutputstream.writeUTF(classNames[j]);
				if (flag1) {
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
		callCommand = new Command("Call", 4, 1);
		backCommand = new Command("Back", 2, 1);
	}
}
