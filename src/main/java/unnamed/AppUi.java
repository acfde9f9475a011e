/*
 * Acts as the MIDlet's central screen controller: it builds the welcome/PIN, settings, contact,
 * account, log, help, upgrade and quick-reply screens, and it is the CommandListener for every
 * screen it shows. commandAction first matches the welcome commands by identity, then matches the
 * displayable against each owned screen in turn, and hands anything left over to the listener
 * stored by setListener, which is guarded by lock. Slow work is wrapped in SyncTask objects
 * scheduled on midlet.taskTimer while a StatusScreen is on display. Confirmation dialogs keep two
 * Runnables that are chosen by command type. Some methods also read or write parts of the config
 * streams and return how many bytes they consumed.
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
import javax.microedition.lcdui.Choice;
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

public class AppUi implements CommandListener, Runnable {

    /**
     * Shared logger for every error path in this class, including the catch-all at the end of
     * commandAction.
     */
    public static final MailUtil log = MailUtil.forTag("SC");

    /**
     * Log-upload task built by reportError and kept so resendErrorLog can schedule it again; null
     * until reportError has run once.
     */
    private SyncTask errorTask = null;

    /**
     * The command type, not the label, decides what a dialog does: OK-type commands run
     * secondaryAction and CANCEL-type commands run primaryAction (see the statusScreen branch of
     * commandAction).
     */
    private static final Command exitCommand = newOkCommand("Exit");
    public static final Command tryAgainCommand = newCancelCommand("Try Again");
    private static final Command sendErrorCommand = newCancelCommand("Send Error");

    public final Form settingsForm;
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 3);
    public final ChoiceGroup timeChoice;
    /**
     * Index of the time slot that matched the device clock when the list was last filled, or -1.
     * Save applies a time offset only when this is not -1.
     */
    private volatile int timeBaseIndex;
    public final ChoiceGroup fontChoice;
    /**
     * Set from the host font in the constructor. The -1 guard in the save branch is there for the
     * case where this was never set.
     */
    private volatile int fontIndex;

    /**
     * The dialog currently opened by showConfirm. Any command on it runs at most one action, then
     * this and both actions are cleared.
     */
    public volatile StatusScreen statusScreen;
    /**
     * Runs when an OK-type command is chosen on statusScreen.
     */
    private volatile Runnable secondaryAction;
    /**
     * Runs when a CANCEL-type command is chosen on statusScreen.
     */
    private volatile Runnable primaryAction;

    public static final Command cancelCommand = newCancelCommand("Cancel");
    public static final Command backDialogCommand = newCancelCommand("Back");

    public static final Command okCommand = newOkCommand("Ok");
    public static final Command continueCommand = newOkCommand("Continue");
    public static final Command discardCommand = newOkCommand("Discard");
    public static final Command deleteCommand = newOkCommand("Delete");
    public static final Command sendCommand = newOkCommand("Send");

    public static final Command okUpgradeCommand = new Command("Ok", Command.OK, 1);
    public volatile Form upgradeForm;
    public volatile ChoiceGroup upgradeChoice;
    /**
     * Version number offered by the upgrade form; passed to host.ignoreVersion when the user picks
     * Ignore.
     */
    public volatile int upgradeType;

    public static final Command sendMessageCommand = new Command("Send", Command.SCREEN, 1);
    public static final Command insertCommand = new Command("Insert", Command.SCREEN, 2);
    public static final Command backMessageCommand = new Command("Back", Command.BACK, 3);
    /**
     * Command waiting for run() to carry it out; set only before the empty-message confirmation
     * and cleared by run().
     */
    public volatile Command pendingCommand;

    public volatile TextBox messageBox;
    /**
     * Two elements set by showReply: the MailMessage being answered and its reply type as an
     * Integer; sendComposed casts both.
     */
    public volatile Object[] messageData;

    public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    public static final Command backContactCommand = new Command("Back", Command.BACK, 2);
    /**
     * Canned phrases list; choosing one inserts its text at the caret of messageBox.
     */
    private final List insertList;

    public static final Command okSettingsCommand = new Command("Ok", Command.OK, 1);
    public static final Command exitWelcomeCommand = new Command("Exit", Command.EXIT, 1);

    private static final Command logBackCommand = new Command("Back", Command.BACK, 1);
    private static final Command logNextCommand = new Command("Next", Command.SCREEN, 2);
    private static final Command logPrevCommand = new Command("Previous", Command.SCREEN, 3);
    private static final Command sendStatusCommand = new Command("Send Status", Command.SCREEN, 4);

    public static final Command saveContactCommand = new Command("Save", Command.OK, 1);
    public static final Command cancelContactCommand = new Command("Cancel", Command.EXIT, 1);

    public static final Command submitCommand = new Command("Submit", Command.OK, 1);
    public static final Command cancelAccountCommand = new Command("Cancel", Command.EXIT, 2);

    private static final Command findCommand = new Command("Find", Command.OK, 1);
    private static final Command cancelFindCommand = new Command("Cancel", Command.EXIT, 1);
    /**
     * Rebuilt by each showFindContact call, so commandAction compares against the latest instance
     * only.
     */
    private volatile Form findForm;
    /**
     * Picker that receives the search results, and the screen Cancel returns to.
     */
    private volatile ContactPickerScreen findTarget;

    public static final Command readCommand = new Command("Read", Command.SCREEN, 1);
    public static final Command logCommand = new Command("Log", Command.SCREEN, 2);
    public static final Command helpBackCommand = new Command("Back", Command.BACK, 3);

    private final List helpList;

    /**
     * Guards only commandListener; readers copy the reference under it and call the listener
     * outside it.
     */
    public final Object lock;
    /**
     * Fallback target for commands on screens this class does not own. showAlert sets it whenever
     * the shown displayable is itself a CommandListener.
     */
    public CommandListener commandListener;

    public final Display display;
    public final FMain midlet;

    public final ItemStore itemStore;
    public final Host host;
    public final Config config;

    public Menu menu;
    public MenuScreen menuScreen;

    public final StringItem welcomeText;
    public final TextField pinField;
    public final Form welcomeForm;

    public final Form logForm;
    public final Form contactForm;
    /**
     * emailField and phoneField are shared by contactForm and accountForm. Each show method
     * replaces them, so the save and submit branches read the fields of whichever form was built
     * last.
     */
    public TextField emailField;
    public TextField nameField;
    public TextField phoneField;
    /**
     * Screen shown when contact editing is cancelled.
     */
    public Displayable returnDisplay;
    public ContactPickerScreen returnTarget;
    /**
     * Contact being edited. Null, or an id of -1, makes a save create a new contact instead of
     * updating.
     */
    public Contact editContact;

    public final Form accountForm;
    public final StringItem signUpText;
    public final StringItem termsText;
    public TextField passwordField;

    public volatile Loader loader;
    public volatile Loader loaderWide;
    /**
     * Cancelled and set to null by shutdown; scheduleStatusCheck schedules on it.
     */
    public volatile Timer timer;

    /**
     * Names read by readEntries; null when the stream held no entries.
     */
    public Vector names;

    private final StringItem logText;
    private final Vector logEntries;
    /**
     * Position in logEntries; the Next/Previous handlers keep it within 0..size-1.
     */
    private int logIndex;

    /**
     * Each row is {title, body}; the title is the help list label and the dialog title.
     * commandAction recognises the forum row by its title prefix, so renaming it bypasses
     * shouldOpenForum.
     */
    public static final String helpTopics[][] = new String[][] {
        {
            "In the inbox",
            "Press Center Button to read the selected message\nPress Left to jump to the top\nPress Right to toggle between viewing email, news, or both\nPress * to multi select the current message"
        },
        {
            "When reading a message",
            "Press Left to read the previous message\nPress Right to read the next message\nPress 0 to toggle viewing the full header at any time\nPress 1 to reply to the current message\nPress 2 to reply-all to the current message\nPress 3 to forward the current message\nPress 4 to delete the current message"
        },
        {
            "Power Tips",
            "Keypad letters filter the inbox by sender and subject\nUse Select to select multiple messages\nTo delete all messages, use Select All and then Delete\nTo deselect all selected messages and clear the current filter, use Clear\nTo check for new messages, use Refresh"
        },
        {
            "Managing quillo account",
            "To manage your quillo account, log in to myquillo at http://www.quillo.example\nFrom myquillo you can change your personal information, add new email accounts, subscribe to news and other RSS feeds, and more!"
        },
        {
            "Go to Quillo Forum",
            "Exit quillo and open up http://forum.quillo.example/m in your phone's web browser"
        },
        {
            "Technical Support",
            "Visit Quillo Forums on your phone at http://forum.quillo.example/m\nVisit the quillo FAQ at http://www.quillo.example/faq.jsp\n"
        },
    };

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    private static Command newCancelCommand(String name) {
        // CANCEL type means that, in a dialog, this command triggers primaryAction.
        return new Command(name, Command.CANCEL, 1);
    }

    private static Command newOkCommand(String name) {
        // OK type means that, in a dialog, this command triggers secondaryAction.
        return new Command(name, Command.OK, 1);
    }

    /**
     * Builds every fixed screen up front and starts both loader threads at once; shutdown stops
     * them. When tempConfig is null there is no itemStore.
     */
    public AppUi(Display display, FMain midlet, Config tempConfig, Config config, Host host) {
        // The lock must exist before anything can call setListener.
        this.lock = new Object();
        this.statusScreen = null;
        this.fontIndex = -1;
        this.timeBaseIndex = -1;

        this.display = display;
        this.midlet = midlet;
        commandListener = null;
        this.timer = new Timer();

        // Two loader threads that differ only in their boolean flag; both run until shutdown stops
        // them.
        loader = new Loader(display, false);
        loader.start();
        loaderWide = new Loader(display, true);
        loaderWide.start();

        // Null when tempConfig is null; shutdown checks for this before closing the store.
        this.itemStore = (tempConfig == null) ? null : new ItemStore(this, tempConfig);
        this.host = host;

        settingsForm = new Form("Settings");
        settingsForm.addCommand(saveCommand);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);

        timeChoice = new ChoiceGroup("Set Time:", ChoiceGroup.EXCLUSIVE);
        fontChoice = new ChoiceGroup("Set Font:", ChoiceGroup.EXCLUSIVE);
        fontChoice.append("Small", null);
        fontChoice.append("Medium", null);
        fontChoice.append("Large", null);
        // host is assigned just above, and it must be set before this call. Small maps to 0,
        // Medium to 1 and any other size to 2, matching the switch in the save branch.
        int fontSize = this.host.getFont().getSize();
        fontIndex = (fontSize == Font.SIZE_SMALL) ? 0 : (fontSize == Font.SIZE_MEDIUM ? 1 : 2);
        fontChoice.setSelectedIndex(fontIndex, true);
        settingsForm.append(fontChoice);
        settingsForm.append(timeChoice);

        this.insertList = createInsertList(this);

        this.config = config;

        welcomeText = new StringItem("", "Sign up at www.quillo.example on your computer to get your quillo PIN.");
        pinField = new TextField("Your quillo PIN:", "", 25, TextField.ANY);

        // The welcome form gets no listener here; showAlert installs this one when the form is
        // shown.
        welcomeForm = new Form("Welcome to quillo!");
        welcomeForm.append(welcomeText);
        welcomeForm.append(pinField);

        welcomeForm.addCommand(exitWelcomeCommand);
        welcomeForm.addCommand(okSettingsCommand);

        logForm = new Form("Log");
        logText = new StringItem("", "");
        logForm.append(logText);
        logEntries = new Vector();
        logForm.addCommand(logBackCommand);
        logForm.addCommand(logNextCommand);
        logForm.addCommand(logPrevCommand);
        logForm.addCommand(sendStatusCommand);

        contactForm = new Form("New Contact");
        contactForm.addCommand(saveContactCommand);
        contactForm.addCommand(cancelContactCommand);

        signUpText = new StringItem("", "Log in or sign up for quillo");
        termsText = new StringItem("", "By clicking \"Submit\", you agree and consent to the terms and conditions of use.  Full terms and conditions can be found at http://www.quillo.example/terms.jsp");

        accountForm = new Form("quillo");
        accountForm.addCommand(submitCommand);
        accountForm.addCommand(cancelAccountCommand);

        helpList = createHelpList(this, helpBackCommand);
    }

    public static InputStream wrapStream(InputStream in) throws IOException {
        // Returns a WrappedInputStream around the given stream.
        return new WrappedInputStream(in);
    }

    /**
     * Created lazily on first use and then reused, so every caller shares one MenuScreen bound to
     * itemStore.
     */
    public MenuScreen getMessageView() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(itemStore, this);
        }
        return menuScreen;
    }

    /**
     * Created lazily and reused; most Back and completion paths return to this Menu.
     */
    public Menu getSettingsView() {
        if (menu == null) {
            menu = new Menu(this);
        }
        return menu;
    }

    // ------------------------------------------------------------------------
    // Observe and display
    // ------------------------------------------------------------------------

    public final void show(Displayable current) {
        showAlert(null, current);
    }

    /**
     * Records the screen with StatusScreen, routes its commands through commandAction, and, when
     * the screen is itself a CommandListener, makes it the fallback so unmatched commands reach
     * it. With an alert, the alert is shown first and current is shown after it is dismissed.
     */
    public final void showAlert(Alert a, Displayable current) {
        StatusScreen.setCurrentDisplay(current);
        current.setCommandListener(this);
        if (current instanceof CommandListener) {
            setListener((CommandListener) current);
        }
        if (a != null) {
            display.setCurrent(a, current);
        }
        else {
            display.setCurrent(current);
        }
    }

    /**
     * Empty hook; nothing here calls it.
     */
    public void onDisplayChanged(Displayable current) {
        // Does nothing here
    }

    /**
     * Branch order matters. The two welcome commands match by identity on any screen; every other
     * branch matches the displayable, and the final else forwards to the fallback listener. Every
     * Exception and OutOfMemoryError is logged and swallowed, so no command failure propagates to
     * the platform.
     */
    public void commandAction(Command command, Displayable displayable) {

        // Labels used only in the error logs below; "n" marks a null command or displayable.
        String commandName = (command == null) ? "n" : command.getLabel();
        String displayableName = (displayable == null) ? "n" : (displayable.getClass() == null ? "n1" : (displayable.getClass().getName() == null ? "n2" : displayable.getClass().getName()));

        try {

            if (command == okSettingsCommand) {
                String pin = MailUtil.normalizePin(pinField.getString());
                // isValidCode accepts only 6 or 10 ASCII letters and digits after normalizePin;
                // anything else keeps the welcome form with a warning.
                if (!isValidCode(pin)) {
                    showMessage("Warning!", "You must enter the quillo PIN you got during sign up. Sign up or log in at at www.quillo.example to get your PIN", welcomeForm);
                }
                else {
                    StatusScreen wait = new StatusScreen(this, null, welcomeForm, "Registering...", "");
                    Runnable task = new SyncTask(pin, this, welcomeForm, wait);
                    // The wait screen is shown before the task is scheduled, so the task starts
                    // with progress already visible.
                    show(wait);
                    midlet.taskTimer.schedule(task, 0);
                }

            }

            else if (command == exitWelcomeCommand) {
                shutdown();
            }

            else if (displayable == contactForm) {
                if (command == saveContactCommand) {
                    String email = emailField.getString();
                    String name = nameField.getString();
                    String phone = phoneField.getString();
                    // Checks run in this order. Picker mode 2 requires an email; a non-empty email
                    // must be valid; email or phone is required; email or name is required.
                    // Example: name "Ann", no email, phone "555" passes outside mode 2, while
                    // empty email and phone fails the third check.
                    if (returnTarget != null && returnTarget.pickerMode == 2 && email.length() == 0) {
                        showAlert(new Alert("Error", "Email Required", null, AlertType.ERROR), contactForm);
                    }
                    else if ((email.length() > 0 && !MailUtil.isValidEmail(email))) {
                        showAlert(new Alert("Error", "Invalid Email Address", null, AlertType.ERROR), contactForm);
                    }
                    else if (email.length() == 0 && phone.length() == 0) {
                        showAlert(new Alert("Error", "Email or Phone Required", null, AlertType.ERROR), contactForm);
                    }
                    else if (email.length() == 0 && name.length() == 0) {
                        showAlert(new Alert("Error", "Name or Email Required", null, AlertType.ERROR), contactForm);
                    }
                    else {
                        // An add failure returns at once and leaves contactForm on screen with an
                        // error alert; an update has no such catch here.
                        boolean add = editContact == null || editContact.id == -1;
                        if (add) {
                            editContact = new Contact(name, email, phone);
                            try {
                                config.addContact(editContact, true);
                            }
                            catch (Exception e) {
                                log.error("scife", e);
                                showAlert(new Alert("Error", "Contact Not Saved", null, AlertType.ERROR), contactForm);
                                return;
                            }
                            catch (OutOfMemoryError e) {
                                log.error("snc", FMain.memoryError);
                                showAlert(new Alert("Error", "Contact Not Saved", null, AlertType.ERROR), contactForm);
                                return;
                            }
                        }
                        else {
                            editContact.setName(name);
                            editContact.setEmail(email);
                            editContact.phone = phone;
                            config.updateContact(editContact);
                        }
                        // Without a picker to return to, a contacts picker is opened and the
                        // contact is added there. Otherwise the picker is shown first, then
                        // receives the contact: insertItem when new, addItem when edited.
                        if (returnTarget == null) {
                            returnTarget = ContactPickerScreen.openContacts(this);
                            returnTarget.addItem(editContact);
                        }
                        else {
                            show(returnTarget);
                            if (add) {
                                returnTarget.insertItem(editContact);
                            }
                            else {
                                returnTarget.addItem(editContact);
                            }
                        }
                    }
                }
                else if (command == cancelContactCommand) {
                    show(returnDisplay);
                }
            }

            else if (displayable == logForm) {
                if (command == logNextCommand) {
                    // With no entries size()-1 is -1, so Next does nothing and the text stays "No
                    // Logs".
                    if (logIndex < logEntries.size() - 1) {
                        logIndex++;
                        updateLogEntry();
                    }
                }
                else if (command == logPrevCommand) {
                    if (logIndex > 0) {
                        logIndex--;
                        updateLogEntry();
                    }
                }
                else if (command == logBackCommand) {
                    show(getSettingsView());
                }
                else if (command == sendStatusCommand) {
                    try {
                        // The Menu canvas supplies the screen size reported in the status text.
                        Canvas c = getSettingsView();
                        String status = midlet.getStatus(c.getWidth(), c.getHeight());
                        StatusScreen wait = new StatusScreen(this, c, c, "Sending Log", "");
                        // The upload text is the "[STATUS]" header followed by midlet.getStatus
                        // output; the task starts after 100 ms, and any failure here is only
                        // logged.
                        Runnable task = SyncTask.createLogUpload(midlet.session, host.getUserId(), midlet.getClientId(), new StringBuffer().append("[STATUS] \n").append(status).toString(), wait);
                        midlet.taskTimer.schedule(task, 100);
                        show(wait);
                    }
                    catch (Exception e) {
                        log.error("ca", e);
                    }
                }
            }
            else if (findForm != null && displayable == findForm) {
                if (command == findCommand) {
                    // Item 0 is the only item showFindContact appends: the search TextField.
                    TextField tf = (TextField) findForm.get(0);
                    String find = tf.getString();
                    StatusScreen wait = new StatusScreen(this, findForm, findForm, "Updating Contacts", "");
                    show(wait);
                    Runnable task = new SyncTask(this, wait, findTarget, find, true);
                    midlet.taskTimer.schedule(task, 0);
                    show(wait);
                }
                else if (command == cancelFindCommand) {
                    show(findTarget);
                }
            }

            else if (statusScreen != null && displayable == statusScreen) {
                // CANCEL runs primaryAction and OK runs secondaryAction; any other type runs
                // nothing. The dialog state is cleared in every case, so a dialog handles a single
                // command.
                int type = command.getCommandType();
                Runnable action = null;
                if (type == Command.CANCEL && primaryAction != null) {
                    action = primaryAction;
                    action.run();
                }
                else if (type == Command.OK && secondaryAction != null) {
                    action = secondaryAction;
                    action.run();
                }
                statusScreen = null;
                primaryAction = null;
                secondaryAction = null;
            }

            else if (displayable == helpList) {
                // List.SELECT_COMMAND is what an IMPLICIT list sends when an item is chosen
                // directly; Read does the same job from the menu.
                if (command == List.SELECT_COMMAND || command == readCommand) {
                    int selected = helpList.getSelectedIndex();
                    boolean handled = false;
                    // shouldOpenForum returns false here, so the forum row falls through to a
                    // plain message unless it is overridden.
                    if (helpTopics[selected][0].startsWith("Go to Quillo Forum")) {
                        handled = shouldOpenForum();
                    }
                    if (!handled) {
                        showMessage(helpTopics[selected][0], helpTopics[selected][1], helpList);
                    }
                }
                else if (command == helpBackCommand) {
                    show(getSettingsView());
                }
                else if (command == logCommand) {
                    showLog();
                }
            }
            else if (settingsForm != null && displayable == settingsForm) {
                if (command == saveCommand) {

                    // Each slot is 30 apart, so the offset moves by 30 per slot of difference from
                    // the clock's slot. Example: base 25, picked 24 gives delta -1 and adds -30 to
                    // host's current offset.
                    if (timeBaseIndex != -1) {
                        int index = timeChoice.getSelectedIndex();
                        if (index >= 0 && index < timeChoice.size()) {
                            int delta = index - timeBaseIndex;
                            int newDelay = (30 * delta) + host.getTimeOffset();
                            host.setTimeOffset(newDelay);
                        }
                    }

                    // Indexes map to sizes in the same order as the constructor's mapping.
                    if (fontIndex != -1) {
                        int index = fontChoice.getSelectedIndex();
                        if (index >= 0 && index < fontChoice.size()) {
                            switch (index) {
                                case 0:
                                    host.setFontSize(Font.SIZE_SMALL);
                                    break;
                                case 1:
                                    host.setFontSize(Font.SIZE_MEDIUM);
                                    break;
                                case 2:
                                    host.setFontSize(Font.SIZE_LARGE);
                                    break;
                            }
                        }
                    }
                }
                // Reached for Back as well as Save, so Back discards the selections and returns to
                // the Menu.
                show(getSettingsView());
            }
            else if (upgradeForm != null && displayable == upgradeForm) {
                if (upgradeChoice != null) {
                    // Index 0 (Upgrade) shows the upgrade instructions and returns early; 1
                    // (Remind me later) does nothing; 2 (Ignore), present only when the version
                    // was not already ignored, records the version.
                    switch (upgradeChoice.getSelectedIndex()) {
                        case 0:
                            showUpgradeNotice(getSettingsView());
                            return;
                        case 2:
                            host.ignoreVersion(upgradeType);
                            break;
                    }
                }
                show(getSettingsView());
            }
            else if (messageBox != null && displayable == messageBox) {
                if (command == sendMessageCommand) {
                    int size = messageBox.size();
                    // For an empty message, pendingCommand is set so that run() will send.
                    // backDialogCommand is CANCEL-type and so picks primary, returning to
                    // messageBox; sendCommand is OK-type and picks secondary.
                    if (size == 0) {

                        // message is empty, confirm send
                        this.pendingCommand = sendMessageCommand;
                        Runnable secondary = new SyncTask(8, this, null, new Object[] { this });
                        Runnable primary = new SyncTask(6, this, messageBox, null);
                        showConfirm("Send Message?", "Send Empty Message?", primary, secondary, backDialogCommand, sendCommand);
                    }
                    else {
                        sendComposed();
                    }
                }
                else if (command == insertCommand) {
                    show(insertList);
                }
                else if (command == backMessageCommand) {
                    if (messageBox.size() > 0) {
                        // backDialogCommand (CANCEL) pairs with messageBox and discardCommand (OK)
                        // pairs with menuScreen, matching the primary and secondary roles in
                        // showDialog.
                        showDialog("Cancel", "Discard Message?", messageBox, menuScreen, backDialogCommand, discardCommand);
                    }
                    else {
                        show(menuScreen);
                    }
                }
            }
            else if (insertList != null && displayable == insertList) {
                // Back, or any other command, skips the insert and simply returns to messageBox.
                if (command == List.SELECT_COMMAND || command == selectCommand) {
                    int selected = insertList.getSelectedIndex();
                    String text = insertList.getString(selected);
                    if (messageBox != null) {
                        messageBox.insert(text, messageBox.getCaretPosition());
                    }
                }
                show(messageBox);
            }
            else if (accountForm != null && displayable == accountForm) {
                if (command == submitCommand) {
                    // The phone is normalised before checking. Checks run in order: phone required
                    // and valid, email required and valid, password required; the first failure
                    // raises an alert and keeps the form.
                    String phone = MailUtil.normalizePhone(phoneField.getString());
                    String email = emailField.getString();
                    String pass = passwordField.getString();
                    if (phone.length() == 0) {
                        showAlert(new Alert("Error", "Phone Number Required", null, AlertType.ERROR), accountForm);
                    }
                    else if (phone.length() > 0 && !MailUtil.isValidPhone(phone)) {
                        showAlert(new Alert("Error", "Invalid Phone Number", null, AlertType.ERROR), accountForm);
                    }
                    else if (email.length() == 0) {
                        showAlert(new Alert("Error", "Email Required", null, AlertType.ERROR), accountForm);
                    }
                    else if (email.length() > 0 && !MailUtil.isValidEmail(email)) {
                        showAlert(new Alert("Error", "Invalid Email Address", null, AlertType.ERROR), accountForm);
                    }
                    else if (pass.length() == 0) {
                        showAlert(new Alert("Error", "Password Required", null, AlertType.ERROR), accountForm);
                    }
                    else {
                        // Missing JAD property becomes an empty string, so the task always
                        // receives four non-null strings.
                        String partner = midlet.getAppProperty("fm-partner");
                        if (partner == null) {
                            partner = "";
                        }
                        StatusScreen wait = new StatusScreen(this, accountForm, accountForm, "Registering...", "");
                        Runnable task = new SyncTask(11, this, wait, new Object[] { phone, email, pass, partner });
                        show(wait);
                        midlet.taskTimer.schedule(task, 0);
                    }
                }
                else if (command == cancelAccountCommand) {
                    shutdown();
                }
            }
            else {
                CommandListener listener;
                // The reference is copied under lock and the call is made outside it, so the
                // listener can call setListener without holding lock.
                synchronized (lock) {
                    listener = commandListener;
                }
                if (listener != null) {
                    listener.commandAction(command, displayable);
                }
            }

        }
        catch (Exception e) {
            // The log names the command label and the displayable class, so a failure can be
            // traced to its screen.
            log.error("CA " + commandName + ", " + displayableName, e);
        }
        catch (OutOfMemoryError o) {
            log.error("CA1 " + commandName + ", " + displayableName, FMain.memoryError);
        }
    }

    public void showUpgradeNotice(Displayable current) {
        showMessage("Upgrade", "To upgrade quillo, go to www.quillo.example in your cell phone's browser, log in to your account then click the 'Download' link", current);
    }

    /**
     * Only an OK command is added, so the one possible action is the secondary task built for
     * current.
     */
    public final void showMessage(String title, String message, Displayable current) {
        showDialog(title, message, null, current, null, okCommand);
    }

    /**
     * Wraps each displayable in a type-6 SyncTask: primary becomes the CANCEL-type action and
     * secondary the OK-type action.
     */
    public final void showDialog(String title, String message, Displayable primary, Displayable secondary, Command backCommand, Command continueCommand) {
        showConfirm(title, message,
            new SyncTask(6, this, primary, null),
            new SyncTask(6, this, secondary, null),
            backCommand, continueCommand);
    }

    /**
     * Overwrites any previous dialog and its actions. Both commands are added as given, and which
     * action each triggers depends only on its type, not on its parameter slot.
     */
    public final void showConfirm(String title, String message, Runnable primary, Runnable secondary, Command continueCommand, Command backCommand) {
        statusScreen = new StatusScreen(this, "CS", title, message);
        secondaryAction = secondary;
        primaryAction = primary;
        if (continueCommand != null) {
            statusScreen.addCommand(continueCommand);
        }
        if (backCommand != null) {
            statusScreen.addCommand(backCommand);
        }
        show(statusScreen);
    }

    // ------------------------------------------------------------------------
    // Show the settings screen
    // ------------------------------------------------------------------------

    public final void refreshTimeChoices() {
        // Deletes from the end so indexes stay valid. If no calendar is available the list stays
        // empty, no index can be selected, and saving skips the time change.
        for (int i = timeChoice.size() - 1; i >= 0; i--) {
            timeChoice.delete(i);
        }
        Calendar now;
        if ((now = MailUtil.getCalendar(host)) != null) {
            timeBaseIndex = fillTimeChoices(timeChoice, now);
        }
        show(settingsForm);
    }

    /**
     * Lists 48 half-hour slots, a full day, starting at the current hour with the current minute
     * kept in 30-minute steps, and returns the index of the slot matching the clock's exact time.
     */
    public static int fillTimeChoices(ChoiceGroup timeChoice, Calendar cal) {
        // The current time always appears again 24 slots after a first slot that carries the
        // inverted flag, so with a valid calendar this ends as 24 (minute under 30) or 25 (minute
        // 30 or more).
        int selected = -1;
        int hour = cal.get(Calendar.HOUR);
        int min = cal.get(Calendar.MINUTE);
        boolean am = cal.get(Calendar.AM_PM) == Calendar.AM;
        // Calendar.HOUR gives 0 for twelve o'clock, which the list shows as 12.
        if (hour == 0) {
            hour = 12;
        }
        if (min >= 30) {
            min -= 30;
        }
        // The AM/PM flag starts inverted, so at 9:10 AM the first slot reads " 9:10pm"; the same
        // flag drives the match test below.
        boolean nextAm = !am;

        String time;
        for (int i = 0; i < 48; i++) {
            StringBuffer sb = new StringBuffer(8);
            if (hour < 10) {
                sb.append(' ');
            }
            sb.append(hour);
            sb.append(':');
            if (min < 10) {
                sb.append('0');
            }
            sb.append(min);
            if (nextAm) {
                sb.append("am");
            }
            else {
                sb.append("pm");
            }
            time = sb.toString();
            timeChoice.append(time, null);
            // hour%12 turns a 12 back into 0, so it can equal Calendar.HOUR. Example: at 9:40 AM
            // the list starts at " 9:10pm" and " 9:40am" matches at index 25.
            if (hour % 12 == (cal.get(Calendar.HOUR))) {
                // A match needs the exact minute, which every slot keeps in 30-minute steps.
                if (min == cal.get(Calendar.MINUTE) && nextAm == am) {
                    selected = timeChoice.size() - 1;
                    timeChoice.setSelectedIndex(selected, true);
                }
            }
            min += 30;
            if (min >= 60) {
                min %= 60;
                hour++;
                // The AM/PM flag flips as the hour reaches 12, so 11:30am is followed by 12:00pm.
                if (hour == 12) {
                    nextAm = !nextAm;
                }
            }
            // Hours roll over only past 12, so after 12:30 the next label is 1:00.
            if (hour > 12) {
                hour %= 12;
            }
        }
        return selected;
    }

    // ------------------------------------------------------------------------
    // Control
    // ------------------------------------------------------------------------

    public final void setListener(CommandListener listener) {
        // Only writer of commandListener; showAlert calls it each time a listener screen is shown.
        synchronized (lock) {
            this.commandListener = listener;
        }
    }

    public final void submitRequest(long replyToPostId, String fromEmail, Contact[] to, Contact[] cc, Contact[] bcc, String subject, String message, Vector attachments, int forwardReply, StatusScreen wait) {
        // MailUtil builds the request bytes from the account and message fields; the midlet sends
        // them and reports progress on wait.
        byte[] request = MailUtil.buildRequest(midlet.getAccount(), replyToPostId, fromEmail, to, cc, bcc, subject, message, attachments, forwardReply);
        midlet.sendRequest(request, wait);
    }

    /**
     * Releases resources in order: item store loader, timer, loader threads, and then
     * destroyApp(true), whose state-change exception is ignored, followed by notifyDestroyed.
     * After this, timer is null.
     */
    public final void shutdown() {
        if (itemStore != null) {
            itemStore.closeLoader();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (loader != null) {
            loader.stop();
        }
        if (loaderWide != null) {
            loaderWide.stop();
        }
        try {
            midlet.destroyApp(true);
        }
        catch (MIDletStateChangeException e) { }
        midlet.notifyDestroyed();
    }

    public final void reportError(String title, String message, String what, Exception e) {
        // Text is "[ERROR] <version>: <what>: <exception class> <message>"; with a null exception
        // it ends at "<what>: ".
        StringBuffer log = new StringBuffer();
        log.append("[ERROR] ");
        log.append(midlet.getAppVersion());
        log.append(": ");
        log.append(what);
        log.append(": ");
        if (e != null) {
            log.append(e.getClass());
            log.append(" ");
            log.append(e.getMessage());
        }
        // The upload is built here but not scheduled; the Send Error path is expected to go
        // through resendErrorLog.
        errorTask = SyncTask.createLogUpload(midlet.session, host.getUserId(),
            midlet.getClientId(), log.toString(), StatusScreen.getSilent());
        // sendErrorCommand is CANCEL-type and runs the type-15 task; the Exit command from
        // showFatal is OK-type.
        showFatal(title, message, sendErrorCommand,
            new SyncTask(15, this));
    }

    public final void showFatal(String title, String message, Command backCommand, Runnable backAction) {
        // exitCommand is OK-type and so always maps to the type-14 task; backAction runs only when
        // backCommand is CANCEL-type, as sendErrorCommand and tryAgainCommand are.
        showConfirm(title, message, backAction, new SyncTask(14, this), backCommand, exitCommand);
    }

    public final void resendErrorLog() {
        // Does nothing until reportError has built a task; otherwise schedules the same task again
        // after 100 ms.
        if (errorTask != null) {
            midlet.taskTimer.schedule(errorTask, 100);
        }
    }

    public final void storeMessages(Vector messages) {
        try {
            // On failure the error is logged and the repaint is skipped.
            itemStore.addItems(messages);
        }
        catch (Exception e) {
            log.error("hnm", e);
            return;
        }
        repaintMessageView();
    }

    public final void repaintMessageView() {
        if (display != null) {
            Displayable current = display.getCurrent();
            // Only a Menu on screen is repainted; any other current screen is left alone.
            if (current instanceof Menu) {
                ((Menu) current).repaint();
            }
        }
    }

    public final void openMessage(Displayable current) {
        MenuScreen menu = getMessageView();
        // A null result means the message is not available yet, so a wait screen is shown and a
        // task is scheduled. Otherwise it is shown at once, and a failure leads to an error dialog
        // that returns to the Menu.
        Object[] openedMessage = itemStore.openSelected();
        if (openedMessage == null) {
            StatusScreen wait = new StatusScreen(this, menu, current, "Loading Message", "");
            show(wait);
            Runnable task = new SyncTask(this, menu, getSettingsView(), wait);
            midlet.taskTimer.schedule(task, 0);
        }
        else {
            try {
                menu.setMessage(openedMessage);
                show(menu);
            }
            catch (Exception e) {
                showMessage("Error", "Error loading message", getSettingsView());
            }
        }
    }

    public final void openContactPicker() {
        // Opens the picker for a fresh MailComposer.
        ContactPickerScreen.openForCompose(this, new MailComposer(this));
    }

    public final void saveMessage(MailMessage message) throws RecordStoreFullException, IOException {
        config.saveMessage(message);
    }

    public final void writeConfig(DataOutputStream out) throws IOException {
        config.write(out);
    }

    public final int readConfig(DataInputStream in) throws IOException {
        return config.read(in);
    }

    public final void writeHeader(DataOutputStream out) throws IOException {
        // Writes two UTF strings; a missing MIDlet-1 property is written as an empty string so the
        // layout stays fixed.
        String jadUrl = midlet.getAppProperty("MIDlet-1");
        out.writeUTF((jadUrl == null) ? "" : jadUrl);
        out.writeUTF(midlet.getAppVersion());
    }

    public void writeDefault(DataOutputStream out) throws IOException {
        // Writes the one-byte settings block that readSettings reads as "no upgrade".
        out.writeBoolean(false);
    }

    /**
     * Layout: boolean hasUpgrade, then, only when true, boolean ignore and int version. Returns 1
     * or 6 bytes. The form appears only for a version newer than host.getVersion().
     */
    public final int readSettings(DataInputStream in) throws IOException {
        boolean hasUpgrade = in.readBoolean();
        int bytes = 1;
        if (hasUpgrade) {
            boolean ignore = in.readBoolean();
            bytes++;
            int upgradeVersion = in.readInt();
            bytes += 4;
            if (upgradeVersion > host.getVersion()) {
                showUpgradeForm(upgradeVersion, ignore);
            }
        }
        return bytes;
    }

    /**
     * Layout: int count, then count modified-UTF strings. Each string starts with a 2-byte
     * unsigned length, peeked with mark/reset, so the underlying stream must support mark.
     * Example: "ab" and "xyz" give 4 + 4 + 5 = 13 bytes.
     */
    public final int readEntries(DataInputStream in) throws IOException {
        int bytes = 0;
        int count = in.readInt();
        bytes += 4;
        // A count of 0 or less leaves names null, and the loop does not run.
        names = (count > 0) ? new Vector(count) : null;
        String name = null;
        int streamLength;
        for (int i = 0; i < count; i++) {
            in.mark(2);
            streamLength = in.readUnsignedShort() + 2;
            in.reset();
            name = in.readUTF();
            // Inserting at i, which equals the current size, appends in stream order.
            names.insertElementAt(name, i);
            bytes += streamLength;
        }
        return bytes;
    }

    public final void showReply(MailMessage message, String subject, String text, int replyType) {
        // Reply types 1 and 3 get a "Re: " title prefix. The box holds at most 250 characters.
        String prefix = (replyType == 1 || replyType == 3) ? "Re: " : "";
        messageBox = new TextBox(prefix + subject, "", 250, getInputMode());
        MailUtil.setText(messageBox, text);
        // sendComposed later reads this pair back.
        messageData = new Object[] { message, MailUtil.toInteger(replyType) };
        messageBox.addCommand(sendMessageCommand);
        messageBox.addCommand(insertCommand);
        messageBox.addCommand(backMessageCommand);
        show(messageBox);
    }

    /**
     * Hook that always answers false here; meant to be overridden.
     */
    public boolean matchesOption(int option) {
        return false;
    }

    /**
     * Input mode used for the free-text fields built in this class.
     */
    public int getInputMode() {
        return TextField.ANY;
    }

    private void sendComposed() {
        // Relies on showReply having filled messageData and messageBox.
        MailMessage message = (MailMessage) messageData[0];
        Integer replyType = (Integer) messageData[1];
        char[] data = new char[messageBox.size()];
        messageBox.getChars(data);
        // A save failure is logged and the send still goes ahead.
        try {
            saveMessage(message);
        }
        catch (Exception e) {
            log.error("cA", e, false);
        }

        // Sends only the typed text with the original message id and reply type; sender,
        // recipients, subject and attachments are left empty.
        long id = message.id;
        String from = "";
        Contact[] to = Contact.EMPTY;
        Contact[] cc = to;
        Contact[] bcc = to;
        String subject = "";
        String messageStr = new String(data);
        Vector attachments = null;

        Menu menu = getSettingsView();
        StatusScreen wait = new StatusScreen(this, menu, messageBox, "Sending Message", "");
        submitRequest(id, from, to, cc, bcc, subject, messageStr, attachments, replyType.intValue(), wait);
        show(wait);
    }

    private void showUpgradeForm(int version, boolean ignore) {
        // Form is rebuilt on each call; upgradeType keeps the version for the Ignore choice.
        this.upgradeType = version;
        upgradeForm = new Form("Upgrade quillo!");
        upgradeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        upgradeChoice.append("Upgrade", null);
        upgradeChoice.append("Remind me later", null);
        // The Ignore choice is left out when the version is already ignored, so only index 2 ever
        // means Ignore.
        if (!ignore) {
            upgradeChoice.append("Ignore", null);
        }
        upgradeChoice.setSelectedIndex(0, true);
        upgradeForm.append(new StringItem("", "There is a new version of quillo.  Select 'Upgrade' below to get it now!"));
        upgradeForm.append(upgradeChoice);
        upgradeForm.append(new StringItem("", "Some phones work better if you first delete quillo and then install it by logging in to www.quillo.example from your phone's browser."));
        upgradeForm.addCommand(okUpgradeCommand);
        upgradeForm.setCommandListener(this);
        show(upgradeForm);
    }

    public static List createInsertList(CommandListener listener) {
        // IMPLICIT, so choosing an item sends List.SELECT_COMMAND to the listener.
        List ui = new List("Insert", Choice.IMPLICIT);
        ui.addCommand(selectCommand);
        ui.addCommand(backContactCommand);
        ui.setCommandListener(listener);
        ui.append("Yes", null);
        ui.append("No", null);
        ui.append("Call me.", null);
        ui.append("Where are you?", null);
        ui.append("I'll call later.", null);
        ui.append("On my way.", null);
        ui.append("I'll be there soon.", null);
        ui.append("Thank you.", null);
        ui.append("I'm busy now.", null);
        ui.append("How do I get there?", null);
        return ui;
    }

    public final void showContactEditor(ContactPickerScreen returnDisplay, Contact contact) {
        // The same picker serves as both the cancel destination and the save target.
        showContactForm(returnDisplay, returnDisplay, contact);
    }

    public final void showNewContact(Displayable returnDisplay, ContactPickerScreen returnTarget, String nameOrNumber) {
        // The given text fills the second Contact field, which the form shows as Email, as the
        // constructor call in the save branch shows.
        showContactForm(returnDisplay, returnTarget, new Contact("", nameOrNumber, ""));
    }

    /**
     * Clears and refills contactForm and records where a save or cancel should go. The three
     * fields are recreated each time and replace the shared fields.
     */
    public final void showContactForm(Displayable returnDisplay, ContactPickerScreen returnTarget, Contact contact) {
        for (int i = contactForm.size() - 1; i >= 0; i--) {
            contactForm.delete(i);
        }
        String title = contact == null ? "New Contact" : "Edit Contact";
        contactForm.setTitle(title);
        this.returnDisplay = returnDisplay;
        this.returnTarget = returnTarget;
        this.editContact = contact;

        String email = "";
        String name = "";
        String phone = "";

        if (editContact != null) {
            email = editContact.email;
            name = editContact.name;
            phone = editContact.phone;
            // An id of -2 clears editContact while keeping its values in the fields, so the save
            // branch takes the add path.
            if (editContact.id == -2) {
                // saved as a new contact
                editContact = null;
            }
        }

        nameField = new TextField("Name", "", 100, getInputMode());
        MailUtil.setText(nameField, name);
        emailField = new TextField("Email", "", 100, TextField.EMAILADDR);
        MailUtil.setText(emailField, email);
        phoneField = new TextField("Phone #", "", 100, TextField.PHONENUMBER);
        MailUtil.setText(phoneField, phone);

        contactForm.append(nameField);
        contactForm.append(emailField);
        contactForm.append(phoneField);
        show(contactForm);
    }

    /**
     * Rebuilds the account form and replaces the shared phoneField and emailField, which the
     * submit branch reads.
     */
    public final void showAccountForm() {
        for (int i = accountForm.size() - 1; i >= 0; i--) {
            accountForm.delete(i);
        }
        String title = "quillo";
        accountForm.setTitle(title);
        phoneField = new TextField("Phone #", "", 100, TextField.PHONENUMBER);
        emailField = new TextField("Email", "", 100, TextField.EMAILADDR);
        passwordField = new TextField("Password", "", 100, TextField.PASSWORD);
        accountForm.append(signUpText);
        accountForm.append(phoneField);
        accountForm.append(emailField);
        accountForm.append(passwordField);
        accountForm.append(termsText);
        show(accountForm);
    }

    public final void inviteFriend() {
        // The composer starts with a fixed subject and body; the picker then collects recipients.
        MailComposer composer = new MailComposer(this, "Check out Quillo!", "Hi!\r\n\r\nI want to let you know about a cool free service called Quillo which lets me get my email and news on my cell phone.  Check it out - I think you'd like it.", -1L, 7);
        ContactPickerScreen.openForCompose(this, composer);
    }

    public final void showFindContact(ContactPickerScreen returnTarget) {
        // A new form on each call; commandAction reads its first item as the search text.
        this.findForm = new Form("Find Contact");
        this.findTarget = returnTarget;
        TextField findField = new TextField("Find", "", 40, getInputMode());
        findForm.append(findField);
        findForm.addCommand(findCommand);
        findForm.addCommand(cancelFindCommand);
        show(findForm);
    }

    /**
     * Hook that returns false, so the forum help row shows its text.
     */
    public boolean shouldOpenForum() {
        return false;
    }

    /**
     * Copies the entries of MailUtil.activeHost, which may differ from this.host, so later log
     * additions do not change the open viewer; it always starts at the first entry.
     */
    public final void showLog() {
        logIndex = 0;
        Host host = MailUtil.activeHost;
        logEntries.removeAllElements();
        if (host != null) {
            Vector entries = host.entries;
            for (int i = 0; i < entries.size(); i++) {
                logEntries.addElement(entries.elementAt(i));
            }
        }
        updateLogEntry();
        show(logForm);
    }

    private void updateLogEntry() {
        String text;
        // Example: index 0 of 3 entries shows "Entry 1 of 3  " followed by the entry; an empty
        // list shows "No Logs".
        if (logIndex >= 0 && logIndex < logEntries.size()) {
            String entry = (String) logEntries.elementAt(logIndex);
            String index = "Entry " + (logIndex + 1) + " of " + logEntries.size();
            text = index + "  " + entry;
        }
        else {
            text = "No Logs";
        }
        logText.setText(text);
    }

    public static boolean isValidCode(String code) {
        // Null returns false. Example: "abc123" passes, while "abc-12" fails on the hyphen and
        // "abc12" fails on length.
        if (!(code == null)) {
            char c;
            int len = code.length();
            if (len == 10 || len == 6) { // PIN is 6 or 10 letters and digits
                for (int i = 0; i < len; i++) {
                    c = code.charAt(i);
                    if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empty hook; nothing here calls it.
     */
    public void onMessage(String alert, Displayable current) {
    }

    public final void showHelp() {
        show(helpList);
    }

    public static List createHelpList(CommandListener listener, Command back) {
        // One row per helpTopics title, in array order, so a selected index maps directly into
        // helpTopics.
        List ui = new List("Help", Choice.IMPLICIT);
        for (int i = 0; i < helpTopics.length; i++) {
            ui.append(helpTopics[i][0], null);
        }
        ui.addCommand(back);
        ui.addCommand(readCommand);
        ui.addCommand(logCommand);
        ui.setCommandListener(listener);
        return ui;
    }

    public final void scheduleStatusCheck() {
        // Runs after 500 ms on this class's own timer rather than the midlet task timer, and the
        // task is given that timer.
        SyncTask task = new SyncTask(this, timer, midlet.session, host.getUserId(), StatusScreen.getActive());
        timer.schedule(task, 500);
    }

    public final void showWelcome(Displayable home) {
        // The wait screen has home as its first screen argument and null as the second.
        StatusScreen wait = new StatusScreen(this, home, null, "Welcome to quillo!", "Testing network connection.  Please be patient, this can take a few minutes.\n\nVisit www.quillo.example to add email, news, blogs, contacts and more to your account.");
        show(wait);
        Runnable task = new SyncTask(this, wait);
        midlet.taskTimer.schedule(task, 0);
    }

    /**
     * Reads and clears pendingCommand before acting, so a second run() does nothing.
     */
    public void run() {
        Command command = this.pendingCommand;
        this.pendingCommand = null;
        if (command == sendMessageCommand) {
            sendComposed();
        }
    }

    public final String firstLogLine() {
        // Returns the first name from readEntries, or an empty string when none were read.
        if (names != null && names.size() > 0) {
            return (String) names.elementAt(0);
        }
        else {
            return "";
        }
    }
}
