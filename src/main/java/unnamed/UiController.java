/*
 * Controls every screen of a mobile mail client: the constructor builds the fixed forms and lists
 * once, show and showAlert switch screens, and commandAction picks a branch first by command, then
 * by which screen raised the command. Slow work such as registration, sending, message loading and
 * log upload is wrapped in ActionTask objects and scheduled on a timer, while an AlertCanvas shows
 * progress. Modal dialogs keep their state in three shared fields that showDialog fills and
 * commandAction clears. Commands no branch handles go to an external listener, which showAlert
 * replaces whenever the new screen is itself a CommandListener. The class also reads and writes
 * settings, upgrade notices and labels as counted byte streams.
 */
package unnamed;

import com.mivelix.FMain;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Besides listening to commands, it runs as a Runnable whose run() acts on pendingCommand, the one
 * command deferred behind the empty-message dialog.
 */
public class UiController implements CommandListener, Runnable
{
	/**
	 * Shared error logger that every catch block in this class writes to.
	 */
	public static final AppException log = AppException.create("SC");

	/**
	 * Built by reportError and rescheduled by resendReport. While it is null, resendReport does
	 * nothing.
	 */
	private ActionTask pendingReport = null;
	/**
	 * Exit is OK-type, so in a dialog it runs the secondary action. showRetry pairs it with
	 * ActionTask(14).
	 */
	private final static Command exitCommand = createOkCommand("Exit");
	public final static Command tryAgainCommand = createActionCommand("Try Again");
	/**
	 * Send Error is CANCEL-type, so in the retry dialog it runs the primary action, the resender.
	 */
	private final static Command sendErrorCommand = createActionCommand("Send Error");

	public final Form settingsForm;
	public final static Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public final static Command settingsBackCommand = new Command("Back", Command.BACK, 3);
	public final ChoiceGroup timeChoice;
	/**
	 * Row of the current time in timeChoice, set by refreshSettings. While it is -1, Save leaves
	 * the time offset unchanged.
	 */
	private volatile int timeIndex = -1;
	public final ChoiceGroup fontChoice;
	/**
	 * Row of the saved font size, set in the constructor. Save compares against its -1 value only
	 * as a guard.
	 */
	private volatile int fontIndex = -1;

	/**
	 * The dialog now on screen, or null. commandAction runs the dialog's actions only when the
	 * command comes from this exact canvas.
	 */
	public volatile AlertCanvas pendingDialog = null;
	/**
	 * Runs when an OK-type command is chosen in the pending dialog. It is cleared after every
	 * dialog command.
	 */
	private volatile Runnable secondaryAction = null;
	/**
	 * Runs when a CANCEL-type command is chosen in the pending dialog. It is cleared after every
	 * dialog command.
	 */
	private volatile Runnable primaryAction = null;
	/**
	 * Cancel and Back are CANCEL-type and pick the primary action; the Ok, Continue, Discard,
	 * Delete and Send commands below are OK-type and pick the secondary one.
	 */
	public final static Command cancelCommand = createActionCommand("Cancel");
	public final static Command backCommand = createActionCommand("Back");
	public final static Command okCommand = createOkCommand("Ok");
	public final static Command continueCommand = createOkCommand("Continue");
	public final static Command discardCommand = createOkCommand("Discard");
	public final static Command deleteCommand = createOkCommand("Delete");
	public final static Command sendCommand = createOkCommand("Send");

	public final static Command okUpgradeCommand = new Command("Ok", Command.OK, 1);
	public volatile Form upgradeForm;
	public volatile ChoiceGroup upgradeChoice;
	/**
	 * Version named by the last upgrade notice. If the user picks Ignore, it is stored as the
	 * ignored version.
	 */
	public volatile int minVersion = 0;

	public final static Command sendMessageCommand = new Command("Send", Command.SCREEN, 1);
	public final static Command insertCommand = new Command("Insert", Command.SCREEN, 2);
	public final static Command composeBackCommand = new Command("Back", Command.BACK, 3);
	/**
	 * Set before the empty-message confirmation; run() reads it, clears it and sends only if it
	 * equals sendMessageCommand.
	 */
	public volatile Command pendingCommand = null;
	public volatile javax.microedition.lcdui.TextBox composeBox;
	/**
	 * Two elements set by composeReply and read by sendComposedMessage: the MailMessage being
	 * answered and its operation as an Integer.
	 */
	public volatile Object[] composeArgs;

	public final static Command selectCommand = new Command("Select", Command.SCREEN, 1);
	public final static Command listBackCommand = new Command("Back", Command.BACK, 2);
	/**
	 * Fixed phrases that the Insert command places at the compose box caret.
	 */
	private final List insertList;

	public final static Command registerCommand = new Command("Ok", Command.OK, 1);
	public final static Command exitWelcomeCommand = new Command("Exit", Command.EXIT, 1);

	private final static Command logBackCommand = new Command("Back", Command.BACK, 1);
	private final static Command logNextCommand = new Command("Next", Command.SCREEN, 2);
	private final static Command logPrevCommand = new Command("Previous", Command.SCREEN, 3);
	private final static Command logSendStatusCommand = new Command("Send Status", Command.SCREEN, 4);

	public final static Command contactSaveCommand = new Command("Save", Command.OK, 1);
	public final static Command contactCancelCommand = new Command("Cancel", Command.EXIT, 1);

	public final static Command submitCommand = new Command("Submit", Command.OK, 1);
	public final static Command registerCancelCommand = new Command("Cancel", Command.EXIT, 2);

	private final static Command findCommand = new Command("Find", Command.OK, 1);
	private final static Command findCancelCommand = new Command("Cancel", Command.EXIT, 1);
	private volatile Form findForm;
	/**
	 * Contact list that the find search updates and that Cancel returns to.
	 */
	private volatile ContactListScreen findTarget;

	public final static Command readCommand = new Command("Read", Command.SCREEN, 1);
	public final static Command helpLogCommand = new Command("Log", Command.SCREEN, 2);
	public final static Command helpBackCommand = new Command("Back", Command.BACK, 3);
	private final List helpList;

	public final Display display;

	public final FMain midlet;
	public final LogStore settings;
	public final ContactStore contactStore;
	public final ItemStore messageStore;

	/**
	 * Receives commands no branch handles. It is written and read only under listenerLock.
	 */
	public CommandListener listener;


	public MailListScreen mainView;
	public MessageScreen messageView;

	public final StringItem welcomeText;
	public final TextField pinField;
	public final Form welcomeForm;
	public final Form logForm;
	private final StringItem logText;
	/**
	 * Snapshot of the log lines taken by showLog; logIndex is the entry on screen.
	 */
	private final Vector logEntries;
	private int logIndex;

	public final Form contactForm;
	/**
	 * These three fields are shared by the contact form and the registration form. showContactForm
	 * and showRegisterForm each replace them, so they belong to whichever form was built last.
	 */
	public TextField emailField;
	public TextField nameField;
	public TextField phoneField;
	/**
	 * Screen that Cancel on the contact form returns to.
	 */
	public Displayable returnScreen;
	/**
	 * List that a saved contact is inserted into or selected in. If null, Save builds a new
	 * contact list.
	 */
	public ContactListScreen contactTarget;
	/**
	 * Contact being edited. When it is null, or its record id is -1, Save creates a new record.
	 */
	public Contact contact;

	public final Form registerForm;
	public final StringItem loginHint;
	public final StringItem termsText;
	public TextField passwordField;

	public volatile UiWorker keyRepeater;
	public volatile UiWorker repainter;

	/**
	 * The controller's own timer, used only by scheduleNetworkTest; the other background tasks go
	 * to the midlet's timer. exit cancels it and sets it to null.
	 */
	public volatile Timer timer;

	/**
	 * Input constraint used for the name, find and compose fields. It is public and not final, so
	 * a subclass can change it.
	 */
	public int getInputMode()
	{
		return javax.microedition.lcdui.TextField.ANY;
	}

	/**
	 * CANCEL type, so a dialog built with this command runs its primary action.
	 */
	private final static Command createActionCommand(final String label)
	{
		return new Command(label, Command.CANCEL, 1);
	}

	/**
	 * OK type, so a dialog built with this command runs its secondary action.
	 */
	private final static Command createOkCommand(final String label)
	{
		return new Command(label, Command.OK, 1);
	}

	/**
	 * settings must be non-null, because the font row is read from it here. A null headerStore
	 * leaves messageStore null. The forms get this controller as listener when show() displays
	 * them, so only the settings form, the lists and the upgrade form set it directly.
	 */
	public UiController(
			final Display display,	final FMain midlet,
			final BlockLoader headerStore, final ContactStore contactStore,
			LogStore settings)
	{
		this.display = display;
		this.midlet = midlet;
		this.listener = null;
		this.timer = new Timer();

		// One worker thread is started to repeat held keys and one to repaint progress screens. Both
		// are shut down in exit().
		this.keyRepeater = new UiWorker(display, false);
		this.keyRepeater.startThread();
		this.repainter = new UiWorker(display, true);
		this.repainter.startThread();

		// Only exit checks messageStore for null before use.
		this.messageStore = (headerStore == null) ? null : new ItemStore(this, headerStore);
		this.settings = settings;
		this.contactStore = contactStore;

		this.settingsForm = new Form("Settings");
		this.settingsForm.addCommand(saveCommand);
		this.settingsForm.addCommand(settingsBackCommand);
		this.settingsForm.setCommandListener(this);
		this.timeChoice = new ChoiceGroup("Set Time:", ChoiceGroup.EXCLUSIVE);
		this.fontChoice = new ChoiceGroup("Set Font:", ChoiceGroup.EXCLUSIVE);
		fontChoice.append("Small", null);
		fontChoice.append("Medium", null);
		fontChoice.append("Large", null);
		// Maps the saved size to a row: SIZE_SMALL gives 0, SIZE_MEDIUM gives 1, and any other
		// size gives 2 (Large).
		int savedFont = settings.getPrimaryFont().getSize();
		fontIndex = (savedFont == Font.SIZE_SMALL) ? 0
				: ((savedFont == Font.SIZE_MEDIUM) ? 1 : 2);
		fontChoice.setSelectedIndex(fontIndex, true);
		this.settingsForm.append(fontChoice);
		// The time list starts empty; refreshSettings fills it each time the settings screen
		// opens.
		this.settingsForm.append(timeChoice);

		this.insertList = createInsertList(this);

		this.welcomeText = new StringItem("", "Sign up at www.drizzle.example on your computer to get your drizzle PIN.");
		this.pinField = new TextField("Your drizzle PIN:", "", 25, javax.microedition.lcdui.TextField.ANY);
		this.welcomeForm = new Form("Welcome to drizzle!");
		this.welcomeForm.append(this.welcomeText);
		this.welcomeForm.append(this.pinField);
		// No command listener is set on this form here; show() attaches this controller when the
		// form is displayed.
		this.welcomeForm.addCommand(exitWelcomeCommand);
		this.welcomeForm.addCommand(registerCommand);

		this.logForm = new Form("Log");
		this.logText = new StringItem("", "");
		this.logForm.append(logText);
		this.logEntries = new Vector();
		this.logForm.addCommand(logBackCommand);
		this.logForm.addCommand(logNextCommand);
		this.logForm.addCommand(logPrevCommand);
		this.logForm.addCommand(logSendStatusCommand);


		this.contactForm = new Form("New Contact");
		this.contactForm.addCommand(contactSaveCommand);
		this.contactForm.addCommand(contactCancelCommand);

		loginHint = new StringItem("", "Log in or sign up for drizzle");
		termsText = new StringItem("", "By clicking \"Submit\", you agree and consent to the terms and conditions of use.  Full terms and conditions can be found at http://www.drizzle.example/terms.jsp");
		registerForm = new Form("drizzle");
		registerForm.addCommand(submitCommand);
		registerForm.addCommand(registerCancelCommand);

		this.helpList = createHelpList(this, helpBackCommand);
	}

	public static InputStream wrapStream(InputStream in) throws IOException
	{
		return new WrappedInputStream(in);
	}

	/**
	 * Created on first use and then reused, so later calls share one MessageScreen bound to
	 * messageStore.
	 */
	public MessageScreen getMessageView()
	{
		if (messageView == null)
		{
			messageView = new MessageScreen(messageStore, this);
		}
		return messageView;
	}

	public MailListScreen getMainView()
	{
		if (mainView == null)
		{
			mainView = new MailListScreen(this);
		}
		return mainView;
	}

	/**
	 * Shows a screen without an alert, with the same listener wiring as showAlert.
	 */
	public final void show(final Displayable next)
	{
		showAlert(null, next);
	}

	/**
	 * Always makes this controller the screen's listener. If the screen also listens, it becomes
	 * the fallback for unhandled commands. Showing a screen that does not listen keeps the
	 * previous fallback.
	 */
	public void showAlert(final Alert alert, final Displayable next)
	{
		AlertCanvas.setActiveDisplay(next);
		next.setCommandListener(this);
		if (next instanceof CommandListener)
		{
			setExternalListener((CommandListener)next);
		}

		if (alert != null)
		{
			// The alert is shown first; when it is dismissed, the display moves on to next.
			display.setCurrent(alert, next);
		}
		else
		{
			display.setCurrent(next);
		}
	}


	/**
	 * Branch order matters: the two welcome commands are matched by identity on any screen, then
	 * the branches test which screen raised the command. Any exception or OutOfMemoryError is
	 * logged with the command label and screen class name and is not rethrown.
	 */
	public void commandAction(final Command c, final Displayable d)
	{
		final String uiErrorMessage = "CA ";
		final String uiDetailsMessage = "CA1 ";
		final String id = "ca";
		// These labels only feed the error log: "n" marks a null command or screen, and "n1" or
		// "n2" a missing class or class name.
		final String cmdId = (c == null) ? "n" : c.getLabel();
		final String screenId = (d == null) ? "n" : (d.getClass() == null) ? "n1" :
				(d.getClass().getName() == null ? "n2" : d.getClass().getName());
		try
		{
			if (c == registerCommand)
			{
				final String pin = AppException.stripControlChars(pinField.getString()); // Clean pin
				if (!isValidPin(pin))
				{
					showMessage("Warning!", "You must enter the drizzle PIN you got during sign up. Sign up or log in at at www.drizzle.example to get your PIN", welcomeForm);
					return;
				}
				// The progress canvas is shown before the task is scheduled with no delay, so the
				// task starts with progress already on screen.
				final AlertCanvas alert = new AlertCanvas(this, null, welcomeForm, "Registering...", "");
				final ActionTask task = new ActionTask(pin, this, welcomeForm, alert);
				this.show(alert);
				this.midlet.timer.schedule(task, 0);

				return;
			}

			else if (c == exitWelcomeCommand)
			{
				exit();
				return;
			}

			else if (d == contactForm)
			{
				if (c == contactSaveCommand)
				{
					final String email = emailField.getString();
					final String name = nameField.getString();
					final String phone = phoneField.getString();

					// In a list whose listMode is 2, an email address is required even if a phone
					// number is given.
					if (contactTarget != null && contactTarget.listMode == 2 &&
							email.length() == 0)
					{
						showAlert(new Alert("Error", "Email Required", null, AlertType.ERROR), contactForm);
						return;
					}

					// An email is checked only when it is present. Without one, both phone and
					// name are needed: name "Ann" with phone "555" passes, a blank phone fails
					// with the first message, and a blank name fails with the second.
					if (email.length() > 0 && !AppException.isValidEmail(email))
					{
						showAlert(new Alert("Error", "Invalid Email Address", null, AlertType.ERROR), contactForm);
						return;
					}

					if (email.length() == 0)
					{
						if (phone.length() == 0)
						{
							showAlert(new Alert("Error", "Email or Phone Required", null, AlertType.ERROR), contactForm);
							return;
						}
						else if (name.length() == 0)
						{
							showAlert(new Alert("Error", "Name or Email Required", null, AlertType.ERROR), contactForm);
							return;
						}
					}
					// A contact whose record id is -1, or no contact at all, is saved as a new record.
					// Otherwise the existing record is updated in place, with the phone number
					// kept in its phone field.
					final boolean isNew = contact == null || contact.recordId == -1;
					if (isNew)
					{
						contact = new Contact(name, email, phone);
						try
						{
							contactStore.saveContact(contact, true);
						}
						catch (Exception ex)
						{
							// Save failures keep the user on the form with an error alert, and no
							// list is updated.
							log.logError("scife", ex);
							showAlert(new Alert("Error", "Contact Not Saved", null, AlertType.ERROR), contactForm);
							return;
						}
						catch (OutOfMemoryError oom)
						{
							log.logError("snc", FMain.oomError);
							showAlert(new Alert("Error", "Contact Not Saved", null, AlertType.ERROR), contactForm);
							return;
						}
					}
					else
					{
						contact.setName(name);
						contact.setAddress(email);
						contact.phone = phone;
						contactStore.updateContact(contact);
					}
					// Without a target list, a contacts list is created and the saved contact is
					// selected in it, instead of returning to a screen.
					if (contactTarget == null)
					{
						contactTarget = ContactListScreen.createContacts(this);
						contactTarget.handleSelection(contact);
						return;
					}
					else
					{
						// The list is shown first, then a new contact is inserted in sort order,
						// or an edited one is selected again.
						show(contactTarget);
						if (isNew)
						{
							contactTarget.insertItemSorted(contact);
						}
						else
						{
							contactTarget.handleSelection(contact);
						}
						return;
					}
				}
				else if (c == contactCancelCommand)
				{
					show(returnScreen);
					return;
				}
				return;
			}

			else if (d == logForm)
			{
				if (c == logNextCommand)
				{
					// At the last entry Next does nothing, and at entry 0 Previous does nothing.
					// Both then fall through to the return below.
					if (logIndex < logEntries.size() - 1)
					{
						++logIndex;
						updateLogText();
						return;
					}
				}
				else if (c == logPrevCommand)
				{
					if (logIndex > 0)
					{
						--logIndex;
						updateLogText();
						return;
					}
				}
				else if (c == logBackCommand)
				{
					show(getMainView());
					return;
				}
				else if (c == logSendStatusCommand)
				{
					try
					{
						final Canvas nextScreen = getMainView();
						// The status report is sized to the main view, which the progress canvas
						// returns to.
						final String statusLog = this.midlet.buildLogReport(nextScreen.getWidth(), nextScreen.getHeight());
						final AlertCanvas processScreen = new AlertCanvas(this, nextScreen, nextScreen, "Sending Log", "");
						final ActionTask task = ActionTask.forLog(this.midlet.host, this.settings.getPort(),
								this.midlet.getSendLogPath(), "[STATUS] \n" + statusLog, processScreen);
						// The task waits 100 ms, while show() runs at once, so the progress canvas
						// is usually up before sending begins.
						this.midlet.timer.schedule(task, 100);
						show(processScreen);
					}
					catch (Exception ex)
					{
						log.logError(id, ex);
					}
					return;
				}
				return;
			}

			else if (findForm != null && d == findForm)
			{
				if (c == findCommand)
				{
					// Item 0 is the search TextField that showFindContact appends.
					final TextField targetField = (TextField)findForm.get(0);
					final String contactName = targetField.getString();
					final AlertCanvas processScreen = new AlertCanvas(this, findForm, findForm, "Updating Contacts", "");
					this.show(processScreen);
					// The typed name and the target list go to a background task, which the
					// progress canvas covers.
					final ActionTask updateTask = new ActionTask(this, processScreen, this.findTarget, contactName, true);
					this.midlet.timer.schedule(updateTask, 0);
					this.show(processScreen);
					return;
				}
				else if (c == findCancelCommand)
				{
					show(findTarget);
					return;
				}
				return;
			}

			else if (pendingDialog != null && d == pendingDialog)
			{
				// The dialog state is cleared after the action runs, so an action that opens a new
				// dialog has its new state wiped here.
				// A CANCEL-type command runs the primary action and an OK-type command runs the
				// secondary one. Any other type only dismisses the dialog, because the state is
				// cleared below in every case.
				if (c.getCommandType() == Command.CANCEL  && primaryAction != null)
				{
					this.primaryAction.run();
				}
				else if (c.getCommandType() == Command.OK && secondaryAction != null)
				{
					this.secondaryAction.run();
				}
				this.pendingDialog = null;
				this.primaryAction = null;
				this.secondaryAction = null;
				return;
			}

			else if (d == helpList)
			{
				// SELECT_COMMAND comes from the implicit list itself; Read does the same through
				// its menu.
				if (c == List.SELECT_COMMAND || c == readCommand)
				{
					final int selected = helpList.getSelectedIndex();
					// The list rows match helpTopics by index, because createHelpList appends the
					// titles in array order.
					final String selTopic = helpTopics[selected][0];

					boolean showedMessage = false;
					// canOpenForum is false here (CallScreen opens the browser), so the forum
					// topic shows its text like any other topic.
					if (selTopic.startsWith("Go to Drizzle Forum"))
					{
						showedMessage = canOpenForum();

					}
					if (!showedMessage)
					{
						showMessage(helpTopics[selected][0], helpTopics[selected][1], helpList);
					}
					return;
				}
				else if (c == helpBackCommand)
				{
					show(getMainView());
					return;
				}
				else if (c == helpLogCommand)
				{
					showLog();
					return;
				}
				return;
			}

			else if (settingsForm != null && d == settingsForm)
			{

				// Only Save writes settings. Back, or any other command, returns to the main view
				// without changes.
				if (c == saveCommand)
				{

					// Set the time offset
					int timeRow;			if (timeIndex != -1
							&& (timeRow = timeChoice.getSelectedIndex()) >= 0
							&& timeRow < timeChoice.size())
					{
						// Each row in the time list is 30 minutes apart, so moving the selection
						// by n rows shifts the stored time offset by n * 30 minutes. For example,
						// going from row 10 to row 12 adds 60.
						final int diff = (timeRow - timeIndex) * 30;
						// Adds the change to the stored offset, not to zero, so saving again
						// without moving the selection adds nothing.
						settings.setTimeOffset((settings.getTimeOffset() + diff));
					}



					// Set the font format  that we just selected
					int fontRow;			if (fontIndex != -1
							&& (fontRow = fontChoice.getSelectedIndex()) >= 0
							&& fontRow < fontChoice.size())
					{
						// Row 0 sets Small, row 1 Medium and row 2 Large. Any other row writes
						// nothing.
						switch(fontRow)
						{
							case 0:	// Set Font to Small
								settings.setFontMode(Font.SIZE_SMALL);
								break;
							case 1:	// Set Font to Medium
								settings.setFontMode(Font.SIZE_MEDIUM);
								break;
							case 2:	// Set Font to Large
								settings.setFontMode(Font.SIZE_LARGE);
								break;
						}
					}
				}
				show(getMainView());
				return;
			}

			else if (upgradeForm != null && d == upgradeForm)
			{
				// Row 0 shows the upgrade notice instead of the main view. Row 1 just closes. Row
				// 2 exists only for notices that were not advised, and it records minVersion so
				// that notices up to that version stay silent.
				if (upgradeChoice != null)
				{
					switch (upgradeChoice.getSelectedIndex())
					{
						case 0:
							// Upgrade now
							showUpgradeNotice(getMainView());
							return;
						case 1:
							// Remind me later
							break;
						case 2:
							// Ignore
							settings.setIgnoredVersion(minVersion);
							break;
					}
				}
				show(getMainView());
				return;
			}

			else if (composeBox != null && d == composeBox)
			{
				if (c == sendMessageCommand)
				{
					// An empty body asks first. Back reopens the compose box, while Send runs the
					// pending task with pendingCommand set, so run() can send when invoked.
					final int len = composeBox.size();
					if (len == 0)
					{
						pendingCommand = sendMessageCommand;
						final ActionTask doOpPending = new ActionTask(8, this, null, new Object[]{this});
						// Return to the compose box if the user cancels the send
						final ActionTask cancel = new ActionTask(6, this, composeBox, null);
						showDialog("Send Message?", "Send Empty Message?", cancel, doOpPending, backCommand, sendCommand);
						return;
					}
					else
					{
						this.sendComposedMessage();
						return;
					}
				}
				else if (c == insertCommand)
				{
					show(insertList);
					return;
				}
				else if (c == composeBackCommand)
				{
					// A non-empty draft needs confirming: Back returns to the compose box and
					// Discard opens the message view. An empty draft closes at once.
					if (composeBox.size() > 0)
					{
						showConfirm("Cancel", "Discard Message?", composeBox, messageView, backCommand, discardCommand);
					}
					else
					{
						show(messageView);
					}
					return;
				}
				return;
			}

			else if (insertList != null && d == insertList)
			{
				if (c == List.SELECT_COMMAND || c == selectCommand)
				{
					// The chosen phrase goes in at the caret. Both Select and Back end by showing
					// the compose box again.
					final int sel = insertList.getSelectedIndex();
					final String ins = insertList.getString(sel);

					if (composeBox != null)
					{
						composeBox.insert(ins, composeBox.getCaretPosition());
					}
				}
				show(composeBox);
				return;
			}


			else if (registerForm != null && d == registerForm)
			{
				if (c == submitCommand)
				{
					// Non-digits are stripped first, so "(555) 123" is checked as "555123". The
					// checks run in order phone, email, password, and the first failure stops with
					// its own alert.
					String phoneNumber = AppException.digitsOnly(phoneField.getString());
					String email = emailField.getString();
					String password = passwordField.getString();

					if (phoneNumber.length() == 0)
					{
						showAlert(new Alert("Error", "Phone Number Required", null, AlertType.ERROR), registerForm);
						return;
					}
					if (phoneNumber.length() > 0 && !AppException.isPhoneNumber(phoneNumber))
					{
						showAlert(new Alert("Error", "Invalid Phone Number", null, AlertType.ERROR), registerForm);
						return;
					}
					if (email.length() == 0)
					{
						showAlert(new Alert("Error", "Email Required", null, AlertType.ERROR), registerForm);
						return;
					}
					if (email.length() > 0 && !AppException.isValidEmail(email))
					{
						showAlert(new Alert("Error", "Invalid Email Address", null, AlertType.ERROR), registerForm);
						return;
					}
					if (password.length() == 0)
					{
						showAlert(new Alert("Error", "Password Required", null, AlertType.ERROR), registerForm);
						return;
					}

					// A missing fm-partner property is sent as an empty string.
					String fmPartner = midlet.getAppProperty("fm-partner");
					if (fmPartner == null)
					{
						fmPartner = "";
					}

					final AlertCanvas loggingIn = new AlertCanvas(this, registerForm, registerForm, "Registering...", "");

					// Operation 11 receives its four values in this order: phone digits, email,
					// password, partner.
					final ActionTask task = new ActionTask(11, this, loggingIn,
							new Object[]
									{
											phoneNumber, email, password, fmPartner
									});
					this.show(loggingIn);
					this.midlet.timer.schedule(task, 0);

					return;
				}
				else if (c == registerCancelCommand)
				{
					exit();
					return;
				}
				return;
			}


			// Not handled. Delegate to listener:
			final CommandListener listenerCopy;
			// The listener is read under the lock but called outside it, so another thread can
			// replace it without waiting for this call.
			synchronized (listenerLock)
			{
				listenerCopy = this.listener;
			}
			if (listenerCopy != null)
			{
				listenerCopy.commandAction(c, d);
				return;
			}
		}
		catch (Exception ex)
		{
			log.logError(uiErrorMessage + cmdId + ", " + screenId, ex);
		}
		catch (OutOfMemoryError ex)
		{
			// Logs the shared oomError object rather than the caught error.
			log.logError(uiDetailsMessage + cmdId + ", " + screenId, FMain.oomError);
		}
	}

	/**
	 * The notice returns to the given screen when Ok is chosen.
	 */
	public void showUpgradeNotice(final Displayable next)
	{
		showMessage("Upgrade",  "To upgrade drizzle, go to www.drizzle.example in your cell phone's browser, log in to your account then click the 'Download' link", next);
	}

	/**
	 * A one-button notice: Ok runs a task that shows next, and no CANCEL command is added.
	 */
	public final void showMessage(final String title, final String text, final Displayable next)
	{
		showConfirm(title, text, null, next, null, okCommand);
	}

	/**
	 * Each button gets an ActionTask of kind 6 aimed at its screen: the cancel command goes to
	 * cancel and the ok command goes to ok.
	 */
	public final void showConfirm(final String title, final String text,
			final Displayable cancel, final Displayable ok, final Command cancelCommand, final Command okCommand)
	{
		final ActionTask cancelTask = new ActionTask(6, this, cancel, null);
		final ActionTask okTask = new ActionTask(6, this, ok, null);
		showDialog(title, text, cancelTask, okTask, cancelCommand, okCommand);
	}

	// The dialog is async: the primary action runs when a cancel-type command is chosen,
	// the secondary action when an ok-type command is chosen.

	public final void showDialog(final String title, final String text, final Runnable primaryAction, final Runnable secondaryAction,
			final Command primaryCommand, final Command secondaryCommand)
	{

		// A new dialog overwrites the state of any earlier dialog that was never answered, so only
		// the latest dialog's actions can run.
		this.pendingDialog = new AlertCanvas(this, "CS", title, text);
		this.secondaryAction = secondaryAction;
		this.primaryAction = primaryAction;
		if (primaryCommand != null)
		{
			this.pendingDialog.addCommand(primaryCommand);
		}
		if (secondaryCommand != null)
		{
			this.pendingDialog.addCommand(secondaryCommand);
		}
		this.show(this.pendingDialog);
	}

	/**
	 * Resends the last error report after 100 ms, reusing the task that reportError built.
	 */
	public final void resendReport()
	{
		if (this.pendingReport != null)
		{
			this.midlet.timer.schedule(this.pendingReport, 100);
		}
	}

	/**
	 * The list is cleared and rebuilt from the current local time on every call. With no calendar
	 * it stays empty, getSelectedIndex returns -1, and Save skips the time change.
	 */
	public final void refreshSettings()
	{
		Calendar cal;
		for (int ii = timeChoice.size() - 1; ii >= 0; --ii)
		{
			timeChoice.delete(ii);
		}

		if ((cal = AppException.localCalendar(settings)) != null)
		{

			this.timeIndex = fillTimeChoices(timeChoice, cal);
		}
		show(settingsForm);
	}

	/**
	 * Builds 48 rows 30 minutes apart and returns the index of the row for the current time, or -1
	 * if none matched. At 3:47pm the rows run from 3:17am to 2:47am, and 3:47pm is row 25: 12.5
	 * hours, or 25 steps, after the first row.
	 */
	private static int fillTimeChoices(final ChoiceGroup timeChoice, final Calendar cal)
	{
		final int numTimes = 48; // 24 * 60 / 30
		int selectedIndex = -1;

		int localHour = cal.get(Calendar.HOUR);
		// Calendar.HOUR counts 0 to 11; the rows count 1 to 12.
		if (localHour == 0)
		{
			localHour = 12;
		}
		int localMinute = cal.get(Calendar.MINUTE);
		boolean localAM = cal.get(Calendar.AM_PM) == Calendar.AM;
		// The rows keep the current minute in 30-minute steps, so at 3:47 they run 3:17, 3:47,
		// 4:17 and so on, and the current time has its own row, which is selected.
		if (localMinute >= 30)
		{
			localMinute -= 30;
		}
		// The first row lies 12 hours or more back, in the other half of the day; the AM/PM flag
		// flips each time the hour reaches 12.
		boolean curAM = !localAM;

		for (int ii = 0; ii < numTimes; ++ii)
		{
			final StringBuffer fmtHour = new StringBuffer(8);
			if (localHour < 10)
			{
				fmtHour.append(' ');
			}
			fmtHour.append(localHour);
			fmtHour.append(':');
			if (localMinute < 10)
			{
				fmtHour.append('0');
			}
			fmtHour.append(localMinute);
			if (curAM)
			{
				fmtHour.append("am");
			}
			else
			{
				fmtHour.append("pm");
			}

			timeChoice.append(fmtHour.toString(), null);
			// localHour % 12 turns 12 back into 0 to match Calendar.HOUR, and the AM/PM flag must
			// match as well.
			if (localHour % 12 == cal.get(Calendar.HOUR) && localMinute == cal.get(Calendar.MINUTE) && curAM == localAM)
			{
				selectedIndex = timeChoice.size() - 1;
				timeChoice.setSelectedIndex(selectedIndex, true);
			}

			localMinute += 30;
			if (localMinute >= 60)
			{
				localMinute %= 60;
				// Passing 11:xx into 12:xx flips AM/PM, because 12 starts the other half of the
				// day.
				++localHour;
				if (localHour == 12)
				{
					curAM = !curAM;
				}
			}
			// After 12:xx comes 1:xx: hour 13 becomes 1.
			if (localHour > 12)
			{
				localHour %= 12;
			}
		}

		return selectedIndex;
	}

	public final void setExternalListener(final CommandListener listener)
	{
		synchronized (listenerLock)
		{
			this.listener = listener;
		}
	}

	/**
	 * Serializes the message with the account identity, then hands it to the midlet's send queue
	 * with the given progress canvas.
	 */
	public final void sendMail(long uid, String sender, Contact[] to, Contact[] cc, Contact[] bcc, String subject, String body,
			Vector attachments, int operation, AlertCanvas progress)
	{
		this.midlet.scheduleSend(AppException.serializeRecord(this.midlet.getIdentity(), uid, sender, to, cc, bcc, subject, body,
				attachments, operation), progress);
	}

	/**
	 * Shuts down in order: the message loader, the controller timer and both worker threads, then
	 * destroyApp and notifyDestroyed. A MIDletStateChangeException is ignored, so the app still
	 * ends.
	 */
	public final void exit()
	{
		if (this.messageStore != null)
		{
			this.messageStore.closeLoader();
		}
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		if (this.keyRepeater != null)
		{
			this.keyRepeater.shutdown();
		}
		if (this.repainter != null)
		{
			this.repainter.shutdown();
		}
		try
		{
			this.midlet.destroyApp(true);
		}
		catch (MIDletStateChangeException mscex)
		{
		}

		this.midlet.notifyDestroyed();
	}

	/**
	 * The report reads "[ERROR] <version>: <details>: <exception class> <message>", and it ends
	 * after the second colon when ex is null. It is kept in pendingReport, and the dialog offers
	 * Send Error, which runs ActionTask(15), or Exit.
	 */
	public final void reportError(final String title, final String message, final String details, final Exception ex)
	{
		final StringBuffer logText = new StringBuffer();
		logText.append("[ERROR] ");
		logText.append(midlet.getAppVersion());
		logText.append(": ");
		logText.append(details);
		logText.append(": ");
		if (ex != null)
		{
			logText.append(ex.getClass());
			logText.append(" ");
			logText.append(ex.getMessage());
		}

		this.pendingReport = ActionTask.forLog(this.midlet.host, this.settings.getPort(),
				this.midlet.getSendLogPath(), logText.toString(), AlertCanvas.getInstance());
		this.showRetry(title, message, sendErrorCommand, new ActionTask(15, UiController.this));
	}

	/**
	 * The resender is the primary action, so resendCommand must be CANCEL-type to run it. Exit, an
	 * OK-type command, runs ActionTask(14).
	 */
	public final void showRetry(String title, String message, Command resendCommand, Runnable resender)
	{
		this.showDialog(title, message, resender, new ActionTask(14, UiController.this), resendCommand, exitCommand);
	}

	/**
	 * If the store rejects the folders, the error is logged and the repaint is skipped.
	 */
	public final void saveFolders(Vector folders)
	{
		try
		{
			messageStore.addItems(folders);
		}
		catch (Exception ex)
		{
			log.logError("hnm", ex);
			return;
		}
		this.repaintMain();
	}

	/**
	 * Repaints only when a MailListScreen is the current screen; any other screen is left alone.
	 */
	public final void repaintMain()
	{
		if (display != null)
		{
			Displayable top = display.getCurrent();
			if (top instanceof MailListScreen)
			{
				final MailListScreen mls = (MailListScreen)top;
				mls.repaint();
			}
		}

	}

	/**
	 * If the store already holds the selected message, it loads and shows it right away. Otherwise
	 * a progress canvas is shown and a background task loads it. A loading error shows a message
	 * that returns to the main view.
	 */
	public final void loadMessage(Displayable returnTo)
	{
		final MessageScreen view = getMessageView();
		final Object[] contents;
		if ((contents = messageStore.openSelected()) == null)
		{
			final AlertCanvas alert = new AlertCanvas(this, view, returnTo, "Loading Message", "");
			show(alert);
			final ActionTask task = new ActionTask(this, view,
					getMainView(), alert);
			this.midlet.timer.schedule(task, 0);
			return;
		}

		try
		{
			view.loadMessage(contents);
			show(view);
		}
		catch (Exception ex)
		{
			showMessage("Error", "Error loading message", getMainView());
			return;
		}
	}

	public final void openContactPicker()
	{
		ContactListScreen.createRecipients(this, new MailComposer(this));
	}

	/**
	 * Saves the message through the contact store. Storage-full and I/O failures go to the caller.
	 */
	private void storeRecord(final MailMessage msg)
			throws RecordStoreFullException, IOException
	{
		contactStore.saveMessage(msg);
	}

	public final void writeState(final DataOutputStream out) throws IOException
	{
		contactStore.writeTo(out);
	}

	/**
	 * Returns whatever count contactStore.readRecords reports for the records it read.
	 */
	public final int readState(final DataInputStream in) throws IOException
	{
		return contactStore.readRecords(in);
	}

	/**
	 * Writes two UTF strings: the MIDlet-1 property, or "" if it is missing, followed by the app
	 * version.
	 */
	public final void writeSettings(final DataOutputStream out) throws IOException
	{
		final String midletEntry = midlet.getAppProperty("MIDlet-1");
		out.writeUTF((midletEntry != null) ? midletEntry : "");
		out.writeUTF(midlet.getAppVersion());
	}

	/**
	 * Writes a single false flag. It is public and not final, so a subclass can write more.
	 */
	public void writeFlags(final DataOutputStream out) throws IOException
	{
		out.writeBoolean(false);
	}

	/** Whether an option (1: calls) is offered; CallScreen overrides it. */
	public boolean offersOption(final int option) {
		return false;
	}

	/**
	 * Returns the bytes read: 1 for the flag alone, or 6 when an upgrade is present (flag, advised
	 * flag, 4-byte int). The notice appears only when the minimum version is above the ignored
	 * version.
	 */
	public final int readSettings(final DataInputStream in) throws IOException
	{
		int size = 0;

		// Check for required upgrades:
		final boolean hasUpgrade = in.readBoolean();
		++size;
		if (hasUpgrade)
		{
			boolean advised = in.readBoolean();
			++size;
			int minVer = in.readInt();
			size += 4;
			if (minVer > settings.getIgnoredVersion())
			{
				showUpgrade(minVer, advised);
			}
		}

		return size;
	}

	/**
	 * Replaces labels and returns the bytes consumed: 4 for the count plus, per label, 2 for the
	 * length prefix and its UTF bytes. Labels "a" and "bc" give 4 + 3 + 4 = 11. A count of zero or
	 * less leaves labels null.
	 */
	public final int readLabels(final DataInputStream in) throws IOException
	{
		int bytesRead = 0;

		int numLabels = in.readInt();
		bytesRead += 4;
		labels = (numLabels > 0) ? new Vector() : null;
		byte[] skipBuffer = null;
		for (int ii = 0; ii < numLabels; ++ii)
		{
			// Peek at the UTF length prefix to count the bytes this label takes
			in.mark(2);
			int byteLength = in.readUnsignedShort() + 2;
			in.reset();
			String label = in.readUTF();
			// Index ii always equals the current size, so this appends.
			labels.insertElementAt(label, ii);
			bytesRead += byteLength;
		}
		return bytesRead;
	}

	/**
	 * Replaces any earlier compose box. The subject becomes the box title, the body is capped at
	 * 250 characters, and the message and operation are kept for sendComposedMessage.
	 */
	public final void composeReply(final MailMessage msg, final String subjText, final String bodyText, final int operation)
	{
		// Operations 1 and 3 add a "Re: " prefix to the title.
		final String prefix = (operation == 1 || operation == 3) ? "Re: " : "";
		composeBox = new TextBox(prefix + subjText, "", 250, getInputMode());
		AppException.setTextSafely(composeBox, bodyText);
		composeArgs = new Object[]{ msg, AppException.cachedInteger(operation)};
		composeBox.addCommand(sendMessageCommand);
		composeBox.addCommand(insertCommand);
		composeBox.addCommand(composeBackCommand);
		show(composeBox);
	}

	/**
	 * Stores the message before sending, and a storage failure is only logged, so sending still
	 * goes ahead. The reply goes out with no recipients or subject, just the typed body and the
	 * operation.
	 */
	private void sendComposedMessage()
	{
		final MailMessage msg = (MailMessage)composeArgs[0];
		final Integer operation = (Integer)composeArgs[1];
		// Copies exactly the box's current length, so an empty box sends an empty body.
		final char[] content = new char[composeBox.size()];
		composeBox.getChars(content);

		try
		{
			this.storeRecord(msg);
		}
		catch (Exception ex)
		{
			log.logError("cA", ex, false);
		}

		final MailListScreen nextView = this.getMainView();
		final AlertCanvas status = new AlertCanvas(this, nextView, composeBox, "Sending Message", "");
		this.sendMail(msg.uniqueId, "", Contact.EMPTY, Contact.EMPTY, Contact.EMPTY, "", new String(content), null, operation.intValue(), status);
		this.show(status);
		return;
	}

	/**
	 * Builds a fresh form for each notice. Without the Ignore row, when advised is true, index 2
	 * is never selected, so the version cannot be silenced.
	 */
	private void showUpgrade(int minVer, boolean advised)
	{
		minVersion = minVer;
		upgradeForm = new Form("Upgrade drizzle!");
		upgradeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		upgradeChoice.append("Upgrade", null);
		upgradeChoice.append("Remind me later", null);
		if (!advised)
		{
			upgradeChoice.append("Ignore", null);
		}
		upgradeChoice.setSelectedIndex(0, true);
		upgradeForm.append(new StringItem("", "There is a new version of drizzle.  Select 'Upgrade' " +
				"below to get it now!"));
		upgradeForm.append(upgradeChoice);
		upgradeForm.append(new StringItem("", "Some phones work better if you first delete drizzle " +
				"and then install it by logging in to www.drizzle.example from your phone's browser."));
		upgradeForm.addCommand(okUpgradeCommand);
		upgradeForm.setCommandListener(this);
		show(upgradeForm);
	}

	private static List createInsertList(CommandListener listener)
	{
		List result = new List("Insert", List.IMPLICIT);
		result.addCommand(selectCommand);
		result.addCommand(listBackCommand);
		result.setCommandListener(listener);


		result.append("Yes", null);
		result.append("No", null);
		result.append("Call me.", null);
		result.append("Where are you?", null);
		result.append("I'll call later.", null);
		result.append("On my way.", null);
		result.append("I'll be there soon.", null);
		result.append("Thank you.", null);
		result.append("I'm busy now.", null);
		result.append("How do I get there?", null);

		return result;
	}

	/**
	 * The list that opened the editor is both the return screen and the list that the saved
	 * contact goes into.
	 */
	public final void editContact(ContactListScreen parent, Contact contact)
	{
		showContactForm(parent, parent, contact);
	}

	/**
	 * The text fills the email field of a new contact, with name and phone blank.
	 */
	public final void newContactWithText(Displayable parent, ContactListScreen grandparent, String text)
	{
		showContactForm(parent, grandparent, new Contact("", text, ""));
	}

	/**
	 * Empties the form and adds three new fields on each call, so earlier field objects are
	 * dropped. The title says "New Contact" only when no contact is passed.
	 */
	public void showContactForm(final Displayable parent, final ContactListScreen contactTarget, final Contact contact)
	{
		for (int ii = contactForm.size() - 1; ii >= 0; --ii)
		{
			contactForm.delete(ii);
		}
		contactForm.setTitle((contact == null) ? "New Contact" : "Edit Contact");

		returnScreen = parent;
		this.contactTarget = contactTarget;
		this.contact = contact;

		String address = "";
		String name = "";
		String phone = "";

		if (this.contact != null)
		{
			address = contact.address;
			name = contact.displayName;
			phone = contact.phone;
			// A record id of -2 marks a prefilled template. Its fields are copied into the form, but
			// it is then treated as a new contact so that saving creates a record.
			if (this.contact.recordId == -2)
			{
				this.contact = null;
			}
		}

		nameField = new TextField("Name", "", 100, getInputMode());
		AppException.setTextSafely(nameField, name);

		emailField = new TextField("Email", "", 100, javax.microedition.lcdui.TextField.EMAILADDR);
		AppException.setTextSafely(emailField, address);

		phoneField = new TextField("Phone #", "", 100, javax.microedition.lcdui.TextField.PHONENUMBER);
		AppException.setTextSafely(phoneField, phone);

		contactForm.append(nameField);
		contactForm.append(emailField);
		contactForm.append(phoneField);
		show(contactForm);
	}

	/**
	 * Replaces the shared phone and email fields, so a contact form built earlier no longer reads
	 * from them.
	 */
	public final void showRegisterForm()
	{
		for (int ii = registerForm.size() - 1; ii >= 0; --ii)
		{
			registerForm.delete(ii);
		}
		registerForm.setTitle("drizzle");

		phoneField = new TextField("Phone #", "", 100, javax.microedition.lcdui.TextField.PHONENUMBER);
		emailField = new TextField("Email", "", 100, javax.microedition.lcdui.TextField.EMAILADDR);
		passwordField = new TextField("Password", "", 100, javax.microedition.lcdui.TextField.PASSWORD);
		registerForm.append(loginHint);
		registerForm.append(phoneField);
		registerForm.append(emailField);
		registerForm.append(passwordField);
		registerForm.append(termsText);
		show(registerForm);
	}

	/**
	 * Opens recipient picking with a composer already holding the invitation subject and body. The
	 * -1L and 7 go to MailComposer unchanged.
	 */
	public final void inviteFriend()
	{
		ContactListScreen.createRecipients(this,
				new MailComposer(this,
						"Check out Drizzle!",
						"Hi!\r\n\r\nI want to let you know about a cool free service called Drizzle which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.",
						-1L, 7));
	}

	/**
	 * Builds a new find form on each call; show() attaches this controller as its listener.
	 */
	public final void showFindContact(ContactListScreen contactTarget)
	{
		this.findForm = new Form("Find Contact");
		this.findTarget = contactTarget;
		final TextField targetField = new TextField("Find", "", 40, getInputMode());
		this.findForm.append(targetField);
		this.findForm.addCommand(findCommand);
		this.findForm.addCommand(findCancelCommand);
		this.show(this.findForm);
	}

	/**
	 * Returns false here. It is public and not final, so a subclass can override it.
	 */
	public boolean canOpenForum()
	{
		return false;
	}

	/**
	 * Copies the current log lines and starts at the first entry, so lines logged later show up
	 * only after the log is reopened.
	 */
	private void showLog()
	{
		logIndex = 0;
		Vector logs;
		final LogStore sink = AppException.logStore;
		logEntries.removeAllElements();
		if (sink != null)
		{
			logs = sink.logs;
			for (int ii = 0; ii < logs.size(); ++ii)
			{
				logEntries.addElement(logs.elementAt(ii));
			}
		}
		updateLogText();
		show(logForm);
	}

	/**
	 * Shows "Entry 2 of 5" and two spaces before the entry text, or "No Logs" when the snapshot is
	 * empty.
	 */
	private void updateLogText()
	{
		String bodyText;
		if (logIndex >= 0 && logIndex < logEntries.size())
		{
			final String body = (String)logEntries.elementAt(logIndex);
			final String headText = "Entry " + (logIndex + 1) + " of " + logEntries.size();
			bodyText = headText + "  " + body;
		}
		else
		{
			bodyText = "No Logs";
		}
		logText.setText(bodyText);
	}

	/**
	 * Accepts only 6 or 10 characters, each an ASCII digit or letter: "ab12cd" passes, while
	 * "ab-12c" and a 7-character pin fail.
	 */
	private static boolean isValidPin(final String pin)
	{
		if (pin == null)
		{
			return false;
		}
		final int len;
		if ((len = pin.length()) != 10 && len != 6)
		{
			return false;
		}
		for (int ii = 0; ii < len; ++ii)
		{
			final char curChar;
			if (((curChar = pin.charAt(ii)) < '0' || curChar > '9') &&
					(curChar < 'A' || curChar > 'Z') &&
					(curChar < 'a' || curChar > 'z'))
			{
				return false;
			}
		}
		return true;
	}

	public final void showHelp()
	{
		show(helpList);
	}

	/**
	 * Each row is {title, text}. The help list shows the titles in this order, and the forum check
	 * matches the title prefix.
	 */
	public final static String[][] helpTopics = new String[][]
	{
		{
			"In the inbox",
			"Press Center Button to read the selected message\n" +
			"Press Left to jump to the top\n" +
			"Press Right to toggle between viewing email, news, or both\n" +
			"Press * to multi select the current message"
		},
		{
			"When reading a message",
			"Press Left to read the previous message\n" +
			"Press Right to read the next message\n" +
			"Press 0 to toggle viewing the full header at any time\n" +
			"Press 1 to reply to the current message\n" +
			"Press 2 to reply-all to the current message\n" +
			"Press 3 to forward the current message\n" +
			"Press 4 to delete the current message"
		},
		{
			"Power Tips",
			"Keypad letters filter the inbox by sender and subject\n" +
			"Use Select to select multiple messages\n" +
			"To delete all messages, use Select All and then Delete\n" +
			"To deselect all selected messages and clear the current filter, use Clear\n" +
			"To check for new messages, use Refresh"
		},
		{
			"Managing drizzle account",
			"To manage your drizzle account, log in to mydrizzle at http://www.drizzle.example\n" +
			"From mydrizzle you can change your personal information, add new email accounts, subscribe to news and other RSS feeds, and more!"
		},
		{
			"Go to Drizzle Forum",
			"Exit drizzle and open up http://forum.drizzle.example/m in your phone's web browser"
		},
		{
			"Technical Support",
			"Visit Drizzle Forums on your phone at http://forum.drizzle.example/m\n" +
			"Visit the drizzle FAQ at http://www.drizzle.example/faq.jsp\n"
		}
	};


	/**
	 * Builds the implicit help list, one row per topic title in helpTopics order.
	 */
	private static List createHelpList(final CommandListener listener, final Command helpBack)
	{
		List helpList = new List("Help", List.IMPLICIT);
		for (int ii = 0; ii < helpTopics.length; ++ii)
		{
			helpList.append(helpTopics[ii][0], null);
		}
		helpList.addCommand(helpBack);
		helpList.addCommand(readCommand);
		helpList.addCommand(helpLogCommand);
		helpList.setCommandListener(listener);
		return helpList;
	}

	/**
	 * Passes the controller timer itself to the task and schedules the test after 500 ms on that
	 * timer.
	 */
	public final void scheduleNetworkTest()
	{
		final ActionTask task = new ActionTask(this, timer, this.midlet.host, this.settings.getPort(), AlertCanvas.newState());
		timer.schedule(task, 500);
	}

	/**
	 * Shows the welcome note with the network-test message, then starts its updater task at once
	 * on the midlet's timer.
	 */
	public final void scheduleWelcome(final Displayable returnForm)
	{
		final String welcome = "Welcome to drizzle!";
		final String message = "Testing network connection.  Please be patient, " +
				"this can take a few minutes.\n\nVisit www.drizzle.example to add email, " +
				"news, blogs, contacts and more to your account.";
		final AlertCanvas note = new AlertCanvas(this, returnForm, null, welcome, message);
		this.show(note);
		final ActionTask updater = new ActionTask(this, note);
		this.midlet.timer.schedule(updater, 0);
	}

	/**
	 * Reads and clears pendingCommand first, so a second run does nothing.
	 */
	public final void run()
	{
		Command pending = this.pendingCommand;
		this.pendingCommand = null;
		if (pending == sendMessageCommand)
		{
			this.sendComposedMessage();
		}
	}

	/**
	 * Like every field initializer, it is set before the constructor body runs, even though it is
	 * declared here.
	 */
	public final Object listenerLock = new Object();

	public Vector labels = null;

	/**
	 * Returns "" when no labels were read or the list is empty.
	 */
	public final String getFirstLabel()
	{
		if (labels != null && labels.size() > 0)
		{
			return (String)labels.elementAt(0);
		}
		else
		{
			return "";
		}
	}
}
