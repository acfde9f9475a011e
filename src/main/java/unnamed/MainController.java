/*
 * Drives the client's screens. It builds the forms, lists and text boxes up front or on first use,
 * shows each one through showScreen, and is the command listener for all of them. commandAction
 * first matches the two global commands, then picks a branch by which screen sent the command.
 * Anything no branch claims goes to the last shown screen that is itself a CommandListener.
 * Network work such as registration, sending and loading runs as MessageTask objects scheduled on
 * the midlet's timer behind a ProgressScreen. Prompts go through showDialog, which stores two
 * runnables in fields; commandAction runs one of them by command type and then clears them.
 */
package unnamed;

import com.mivelix.FMain;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

/**
 * Central hub for the application.  Responsible for UI operations
 * and state.
 */
public final class MainController implements CommandListener {

  /**
   * Shared logger; handlers below report caught failures through it under short tags together with
   * the Throwable.
   */
  public static final AppUtil logger = AppUtil.forTag("SC");

  private static final Command exitCommand = makeActionCommand("Exit");
  /**
   * Built with makeCommand, so it is CANCEL-typed; offered in a retry dialog, it selects the
   * primary runnable.
   */
  public static final Command tryAgainCommand = makeCommand("Try Again");

  /**
   * Builds every long-lived screen up front, while the message viewer and mailbox view wait for
   * first use. settings must be non-null because its bodyFont is read here. A null config leaves
   * account null, which exitApp checks. Most forms get no listener yet, because showScreen
   * attaches this controller when each one is displayed.
   */
  public MainController(Display display, FMain midlet,
      Config config,
      RecordCache storage, RecordLogStore settings) {
    // Create instances of components and canvases.
    this.display = display;
    this.midlet = midlet;
    fallbackListener = null;
    currentScreen = null;

    this.account =
        config == null ? null : new FileListModel(this, config);
    this.settings = settings;

    this.settingsForm = new Form("Settings");
    this.settingsForm.addCommand(saveCommand);
    this.settingsForm.addCommand(settingsBackCommand);
    this.settingsForm.setCommandListener(this);

    this.timeChoice = new ChoiceGroup("Set Time:", Choice.EXCLUSIVE);
    this.fontChoice = new ChoiceGroup("Set Font:", Choice.EXCLUSIVE);

    this.fontChoice.append("Small", null);
    this.fontChoice.append("Medium", null);
    this.fontChoice.append("Large", null);
    // Preselects the radio button for the stored body font. SIZE_SMALL gives 0, SIZE_MEDIUM gives
    // 1, and any other size gives 2. The Save handler maps these indexes back to sizes the same
    // way.
    int currentFont = this.settings.bodyFont.getSize();
    this.fontChoice.setSelectedIndex(
        currentFont == Font.SIZE_SMALL ? 0 : (
            currentFont == Font.SIZE_MEDIUM ? 1 : 2), true);

    this.settingsForm.append(this.fontChoice);
    // timeChoice stays empty until refreshTimeChoices fills it just before the settings form is
    // shown.
    this.settingsForm.append(this.timeChoice);

    // One reply list serves every message box; the chosen row's text is inserted into whichever
    // box is current.
    this.cannedReplies = makeReplyList(this);

    this.storage = storage;

    this.signupText = new StringItem("",
        "Sign up at www.skymail.example on your computer to get your skymail PIN.");
    this.pinField = new TextField("Your skymail PIN:", "", 25, TextField.ANY);
    this.welcomeForm = new Form("Welcome to skymail!");
    this.welcomeForm.append(this.signupText);
    this.welcomeForm.append(this.pinField);
    this.welcomeForm.addCommand(exitAppCommand);
    this.welcomeForm.addCommand(welcomeOkCommand);

    this.logForm = new Form("Log");
    this.logEntryText = new StringItem("", "");
    this.logForm.append(this.logEntryText);
    // logEntries is a private copy that showLogs refills, so paging works on a snapshot taken when
    // the log screen opens.
    this.logEntries = new Vector();
    this.logForm.addCommand(logBackCommand);
    this.logForm.addCommand(nextLogCommand);
    this.logForm.addCommand(previousLogCommand);
    this.logForm.addCommand(sendStatusCommand);

    this.contactForm = new Form("New Contact");
    this.contactForm.addCommand(saveContactCommand);
    this.contactForm.addCommand(cancelContactCommand);

    this.registerInfoText = new StringItem("", "Log in or sign up for skymail");
    this.termsText = new StringItem("",
        "By clicking \"Submit\", you agree and consent to the terms and conditions of use.  Full terms and conditions can be found at http://www.skymail.example/terms.jsp");
    this.registerForm = new Form("skymail");
    this.registerForm.addCommand(submitCommand);
    this.registerForm.addCommand(cancelRegisterCommand);

    // Help rows follow the order of HelpContent.helpTopics, so a selected row index reads its
    // title and text back from the same topic.
    this.helpList = makeHelpList(this, helpBackCommand);
  }

  /**
   * Returns the given stream wrapped in a new StreamWrapper; callers get the wrapper rather than
   * the original stream.
   */
  public static InputStream wrapInputStream(InputStream inputStream)
      throws IOException {
    return new StreamWrapper(inputStream);
  }

  /**
   * Creates the viewer over account on first use and returns that same instance afterwards.
   */
  private MessageViewer getMessageViewer() {
    if (this.messageViewer == null) {
      this.messageViewer = new MessageViewer(this.account, this);
    }

    return this.messageViewer;
  }

  /**
   * Same lazy pattern for the mailbox screen, which many handlers use as the screen to return to.
   */
  public final MailboxScreen getMainView() {
    if (this.mainView == null) {
      this.mainView = new MailboxScreen(this);
    }

    return this.mainView;
  }

  /**
   * Every screen change in this class goes through showAlert, either directly or through this
   * method with no alert.
   */
  public final synchronized void showScreen(Displayable screen) {
    showAlert(null, screen);
  }

  /**
   * Records the screen as current, passes it to DialogCanvas, and makes this controller its
   * listener, replacing any listener set elsewhere. A screen that also implements CommandListener
   * becomes the fallback for commands that commandAction does not claim. A screen that does not
   * implement it leaves the previous fallback in place. With an alert, the display shows the alert
   * first and then the screen.
   */
  private synchronized void showAlert(Alert alert, Displayable screen) {
    this.currentScreen = screen;
    DialogCanvas.setCurrent(this.currentScreen);
    screen.setCommandListener(this);
    if (screen instanceof CommandListener) {
      this.fallbackListener = (CommandListener)screen;
    }

    if (alert != null) {
      this.display.setCurrent(alert, screen);
    }
    else {
      this.display.setCurrent(screen);
    }
  }

  /**
   * The welcome Ok and Exit commands are matched before the sending screen is checked. After that,
   * each branch is chosen by the identity of the displayable and ends with return, so only
   * commands from other screens reach the fallback listener. Any Throwable is caught, printed and
   * logged, so a failing handler leaves the current screen in place instead of throwing out to the
   * platform.
   */
  public final void commandAction(Command command, Displayable displayable) {
    try {
      if (command == welcomeOkCommand) {
        // Get the PIN
        String input, normalizedPin;
        input = this.pinField.getString();
        // The PIN is normalized before it is validated, and that same normalized string is what
        // the registration task receives.
        normalizedPin = AppUtil.normalizePin(input);
        if (!isValidPin(normalizedPin)) {
          showMessage("Warning!",
              "You must enter the skymail PIN you got during sign up. Sign up or log in at at www.skymail.example to get your PIN", this.welcomeForm);
          return;
        }
        
        // Start registration
        ProgressScreen progressScreen = new ProgressScreen(this,
            null, this.welcomeForm, "Registering...", "");
        MessageTask task = new MessageTask(normalizedPin, this,
            this.welcomeForm, progressScreen);
        showScreen(progressScreen);
        // Registration runs on the midlet's timer thread with no delay, after the progress screen
        // is already current, so the command callback returns at once.
        this.midlet.timer.schedule(task, 0L);

        return;
      }
      else if (command == exitAppCommand) {
        exitApp();
        return;
      }
      else if (displayable == contactForm) {
        // Check name / email / phone fields
        if (command == saveContactCommand) {
          String email = this.emailField.getString();
          String name = this.nameField.getString();
          String phone = this.phoneField.getString();
          // Checks run in order, and the first failure leaves the form open behind an error alert.
          // A contact book of kind 2 needs an email; other kinds accept a contact without one.
          // Example: name "Ann", email empty, phone "555" passes. The same entry with an empty
          // name fails on the name check.
          if (this.editingContacts != null &&
              this.editingContacts.kind == 2 &&
              email.length() == 0) {
            showAlert(new Alert("Error", "Email Required",
                null, AlertType.ERROR), this.contactForm);
            return;
          }
          if (email.length() > 0 && !AppUtil.isValidEmail(email)) {
            showAlert(new Alert("Error", "Invalid Email Address",
                null, AlertType.ERROR), this.contactForm);
            return;
          }
          if (email.length() == 0) {
            if (phone.length() == 0) {
              showAlert(new Alert("Error", "Email or Phone Required",
                  null, AlertType.ERROR), this.contactForm);
              return;
            }
            if (name.length() == 0) {
              showAlert(new Alert("Error", "Name or Email Required",
                  null, AlertType.ERROR), this.contactForm);
              return;
            }
          }

          // Chooses between add and update. After a successful add, editingContact holds the newly
          // built object, and that object is what the contact book is given below.
          boolean created = this.editingContact == null ||
              this.editingContact.recordId == -1;
          if (created) {
            this.editingContact = new Contact(name, email, phone);

            // A failed add is logged and shown, and the form stays open so nothing is shown as
            // saved.
            try {
              this.storage.add(this.editingContact, true);
            }
            catch (Throwable error) {
              logger.log("scife", error);
              showAlert(new Alert("Error", "Contact Not Saved",
                  null, AlertType.ERROR), this.contactForm);
              return;
            }
          }
          else {
            // An existing contact is changed in place before storage.touch. Unlike the add branch,
            // a failure here is not caught locally and falls to commandAction's outer catch.
            this.editingContact.setName(name);
            this.editingContact.setAddress(email);
            this.editingContact.phone = phone;
            this.storage.touch(this.editingContact);
          }

          // With no contact book to return to, one is created and given the contact; this path
          // returns without calling showScreen itself.
          if (this.editingContacts == null) {
            this.editingContacts = ContactBook.create(this);
            this.editingContacts.setContact(this.editingContact);
            return;
          }

          showScreen(this.editingContacts);
          // A new contact is passed to showContact, an edited one to setContact.
          if (created) {
            this.editingContacts.showContact(this.editingContact);
          }
          else {
            this.editingContacts.setContact(this.editingContact);
          }

          return;
        }
        else if (command == cancelContactCommand) {
          // Cancel goes to the screen recorded by showContactForm. When the form was opened
          // through openNewContact, that screen can differ from the contact book.
          showScreen(this.contactReturnScreen);
          return;
        }
        return;
      }
      else if (displayable == this.logForm) {
        if (command == nextLogCommand) {
          // Next and Previous keep logIndex within 0..size-1 and do nothing at either end.
          // Example: with 3 entries, Next at index 2 leaves the text unchanged.
          if (this.logIndex < this.logEntries.size() - 1) {
            ++this.logIndex;
            updateLogText();
          }
          return;
        }
        else if (command == previousLogCommand) {
          if (this.logIndex > 0) {
            --this.logIndex;
            updateLogText();
          }
          return;
        }
        else if (command == logBackCommand) {
          showScreen(getMainView());
          return;
        }
        else if (command == sendStatusCommand) {
          try {
            MailboxScreen previous = getMainView();
            // The diagnostics take the mailbox view's width and height. The log task is scheduled
            // 100 ms ahead, and the progress screen is shown right after scheduling.
            String msg = this.midlet.buildDiagnostics(previous.getWidth(),
                previous.getHeight());
            ProgressScreen progressScreen = new ProgressScreen(this, previous,
                previous, "Sending Log", "");
            MessageTask task = MessageTask.newLogEntry(this.midlet.host, this.settings.owner,
                this.midlet.getLogPath(), "[STATUS] \n" + msg,
                progressScreen);
            this.midlet.timer.schedule(task, 100L);
            showScreen(progressScreen);
          }
          catch (Throwable t) {
            logger.log("ca", t);
          }
          return;
        }
        return;
      }
      else if (this.findForm != null && displayable == this.findForm) {
        if (command == findCommand) {
          // Item 0 is the filter field that showFindForm appended as the form's only item.
          TextField field = (TextField)this.findForm.get(0);
          String query = field.getString();
          ProgressScreen progressScreen = new ProgressScreen(this,
              this.findForm, this.findForm, "Updating Contacts", "");
          showScreen(progressScreen);
          // The query goes to a task together with contactsTarget, the contact book that opened
          // the find form.
          MessageTask task = new MessageTask(this, progressScreen,
              this.contactsTarget, query, true);
          this.midlet.timer.schedule(task, 0L);
          showScreen(progressScreen);
          return;
        }
        else if (command == cancelFindCommand) {
          showScreen(this.contactsTarget);
          return;
        }
        return;
      }
      else if (this.dialog != null && displayable == this.dialog) {
        // Only the command type matters, so any CANCEL-typed or OK-typed command on the dialog
        // picks a runnable. Commands of other types run nothing, but the dialog state below is
        // still cleared.
        int type = command.getCommandType();
        // The first runnable given to showDialog answers a cancel-type
        // command, the second an ok-type one.
        if (type == Command.CANCEL && this.primaryAction != null) {
          this.primaryAction.run();
        }
        else if (type == Command.OK && this.secondaryAction != null) {
          this.secondaryAction.run();
        }

        // Cleared after the runnable returns, so each dialog's runnables fire at most once and
        // later commands no longer match this branch.
        this.dialog = null;
        this.primaryAction = null;
        this.secondaryAction = null;

        return;
      }
      else if (displayable == this.helpList) {
        if (command == List.SELECT_COMMAND || command == readCommand) {
          // The selected row indexes helpTopics directly. This holds because makeHelpList appended
          // one row per topic, in the same order.
          int topic = this.helpList.getSelectedIndex();
          String title = HelpContent.helpTopics[topic][0];
          boolean action = false;
          // hasForum returns false, so a topic with the forum title also falls through and shows
          // its text in a message that returns to the help list.
          if (title.startsWith("Go to Flurry Forum")) {
            action = hasForum();
          }

          if (!action) {
            showMessage(HelpContent.helpTopics[topic][0],
                HelpContent.helpTopics[topic][1],
                this.helpList);
          }

          return;
        }
        else if (command == helpBackCommand) {
          showScreen(getMainView());
          return;
        }
        else if (command == logCommand) {
          showLogs();
          return;
        }
        return;
      }
      else if (this.settingsForm != null && displayable == this.settingsForm) {
        // Any command from the settings form, Back included, ends on the mailbox view; only Save
        // applies the changes.
        if (command == saveCommand) {
          // Check time changes
          int time = -1;
          // A currentTimeIndex of -1 means refreshTimeChoices found no row for the current time,
          // so the time is left unchanged. Otherwise each row is 30 minutes apart, and the row
          // distance becomes a minute offset added to settings.capacity. Example: with the current
          // row at 25, choosing row 27 adds 2 * 30 = 60 minutes, and choosing row 23 adds -60.
          if (this.currentTimeIndex != -1) {
            time = this.timeChoice.getSelectedIndex();
            if (time >= 0 && time < this.timeChoice.size()) {
              int offset = time - this.currentTimeIndex;
              int minutes = offset * 30;
              this.settings.setCapacity(minutes + this.settings.capacity);
            }
          }

          int fontIdx = -1;
          if (this.fontIndex != -1) {
            fontIdx = this.fontChoice.getSelectedIndex();
            if (fontIdx >= 0 && fontIdx < this.fontChoice.size()) {
              // Maps the row back to a font size, mirroring the constructor's preselection; the
              // choice has exactly three rows, 0 to 2.
              switch (fontIdx) {
                case 0:
                  this.settings.setMode(Font.SIZE_SMALL);
                  break;
                case 1:
                  this.settings.setMode(Font.SIZE_MEDIUM);
                  break;
                case 2:
                  this.settings.setMode(Font.SIZE_LARGE);
                  break;
              }
            }
          }
        }

        // Return to the main view
        showScreen(getMainView());
        return;
      }
      else if (this.upgradeForm != null && displayable == this.upgradeForm) {
        // Row 0 is Upgrade and row 1 is Remind; row 2, Ignore, exists only when the upgrade is not
        // required. Ignore passes latestVersion to setPageCount, and readVersionInfo shows the
        // form only for a version above settings.pageCount. Remind stores nothing.
        if (this.upgradeChoice != null) {
          int choice = this.upgradeChoice.getSelectedIndex();
          switch (choice) {
            case 0:
              // Show upgrade instructions.
              showUpgradeNotice(getMainView());
              return;
            case 1:
              // Remind later.
              break;
            case 2:
              // Ignore.
              this.settings.setPageCount(this.latestVersion);
              break;
          }
        }

        // Always switch to the mailbox after choosing ignore, remind, etc.
        showScreen(getMainView());
        return;
      }
      else if (this.messageBox != null && displayable == this.messageBox) {
        if (command == sendMessageCommand) {
          // size() counts the characters in the box, so 0 means nothing has been typed.
          int length = this.messageBox.size();
          // An empty message asks first. In that dialog, Back runs task 6 with the text box and
          // Send runs task 8, which runs the callback that sends it.
          if (length == 0) {
            MessageTask task = new MessageTask(8,
                this, null, new Object[] {new Runnable() {
                  public void run() {
                    sendMessage();
                  }
                }});
            showDialog("Send Message?",
                "Send Empty Message?",
                new MessageTask(6, this, this.messageBox, null),
                task, dialogBackCommand, sendCommand);
          }
          else {
            // Send message
            sendMessage();
          }

          return;
        }
        else if (command == insertCommand) {
          showScreen(this.cannedReplies);
          return;
        }
        else if (command == messageBackCommand) {
          // With text present, Back asks first: the dialog's Back returns to the box, and Discard
          // shows the message viewer. With an empty box it goes straight to the viewer.
          if (this.messageBox.size() > 0) {
            showConfirm("Cancel", "Discard Message?",
                this.messageBox, this.messageViewer,
                dialogBackCommand, discardCommand);
          }
          else {
            showScreen(this.messageViewer);
          }

          return;
        }
        return;
      }
      else if (this.cannedReplies != null &&
               displayable == this.cannedReplies) {
        // Selecting a reply inserts its text at the caret. Back, or any other command, returns to
        // the box without inserting.
        if (command == List.SELECT_COMMAND || command == selectCommand) {
          int choice = this.cannedReplies.getSelectedIndex();
          String text = this.cannedReplies.getString(choice);
          if (this.messageBox != null) {
            this.messageBox.insert(text, this.messageBox.getCaretPosition());
          }
        }

        showScreen(this.messageBox);
        return;
      }
      else if (this.emailForm !=null && displayable == this.emailForm) {
        // The three fields are read by position, which relies on openEmailForm appending To,
        // Subject and Body in that order; sendEmail reads them the same way.
        TextField toField = (TextField)this.emailForm.get(0);

        TextField subjectField = (TextField)this.emailForm.get(1);

        TextField bodyField = (TextField)this.emailForm.get(2);

        // emailArgs[0] is the screen to return to, as openEmailForm stored it.
        Displayable back = (Displayable)this.emailArgs[0];

        if (command == sendEmailCommand) {
          String email = toField.getString();
          // The To address is checked with AppUtil.isValidEmail before anything is sent; a failure
          // keeps the form open behind an alert.
          if (!AppUtil.isValidEmail(email)) {
            showAlert(new Alert("Error", "Invalid Email Address",
                null, AlertType.ERROR), this.emailForm);
            return;
          }

          String bodyText = bodyField.getString();
          // A null or empty body asks first: the dialog's Back returns to the form, and Send calls
          // sendEmail.
          if (bodyText == null || bodyText.length() == 0) {
            MessageTask task = new MessageTask(8,
                this, null, new Object[] {new Runnable() {
                  public void run() {
                    sendEmail();
                  }
                }});
            showDialog("Send Message?",
                "Send Empty Message?",
                new MessageTask(6, this, this.emailForm, null),
                task, dialogBackCommand, sendCommand);
          }
          else {
            sendEmail();
          }

          return;
        }
        else if (command == emailBackCommand) {
          // Leaving asks for confirmation when any of the three fields holds text; when all are
          // empty it goes straight back.
          if (bodyField.getString().length() > 0 ||
              toField.getString().length() > 0 ||
              subjectField.getString().length() > 0) {
            showConfirm("Cancel", "Discard Message?",
                this.emailForm, back, dialogBackCommand, discardCommand);
          }
          else {
            showScreen(back);
          }

          return;
        }
        return;
      }
      else if (this.registerForm != null && displayable == this.registerForm) {
        if (command == submitCommand) {
          // The phone is normalized before it is checked and sent. Checks stop at the first
          // failure, in the order phone, email, password. Each length > 0 test is already implied
          // by the check before it.
          String phone = AppUtil.normalizePhone(this.phoneField.getString());
          String email = this.emailField.getString();
          String password = this.passwordField.getString();
          if (phone.length() == 0) {
            showAlert(new Alert("Error", "Phone Number Required",
                null, AlertType.ERROR), this.registerForm);
            return;
          }
          if (phone.length() > 0 && !AppUtil.isValidPhone(phone)) {
            showAlert(new Alert("Error", "Invalid Phone Number",
                null, AlertType.ERROR), this.registerForm);
            return;
          }
          if (email.length() == 0) {
            showAlert(new Alert("Error", "Email Required",
                null, AlertType.ERROR), this.registerForm);
            return;
          }
          if (email.length() > 0 && !AppUtil.isValidEmail(email)) {
            showAlert(new Alert("Error", "Invalid Email Address",
                null, AlertType.ERROR), this.registerForm);
            return;
          }
          if (password.length() == 0) {
            showAlert(new Alert("Error", "Password Required",
                null, AlertType.ERROR), this.registerForm);
            return;
          }

          // The partner value comes from an application property; when it is absent, an empty
          // string is sent.
          String partner = this.midlet.getAppProperty("fm-partner");
          if (partner == null) {
            partner = "";
          }

          ProgressScreen progress = new ProgressScreen(this,
              this.registerForm, this.registerForm, "Registering...", "");
          // Task 11 takes its arguments in the order phone, email, password, partner; this array
          // and the task must agree on that order.
          MessageTask task = new MessageTask(11,
              this, progress,
              new Object[] {phone, email, password, partner});
          showScreen(progress);
          this.midlet.timer.schedule(task, 0L);
          return;
        }
        else if (command == cancelRegisterCommand) {
          exitApp();
          return;
        }
        return;
      }

      // Commands from any other screen go to the last shown screen that implements
      // CommandListener, or are dropped if no such screen has been shown.
      if (this.fallbackListener == null) {
        return;
      }

      this.fallbackListener.commandAction(command, displayable);
    }
    catch (Throwable t) {
      // The log tag joins CA, the command label, a comma and the screen's class name, so the log
      // shows which command on which screen failed.
      t.printStackTrace();
      logger.log(
          new StringBuffer("CA").append(command.getLabel()).append(", ").
            append(displayable.getClass().getName()).toString(), t);
    }
  }

  /**
   * Shows the upgrade instructions as a message whose Ok returns to returnTo.
   */
  private void showUpgradeNotice(Displayable returnTo) {
    showMessage("Upgrade",
"To upgrade skymail, go to www.skymail.example in your cell phone's browser, log in to your account then click the 'Download' link",
        returnTo);
  }

  public static boolean isEnabled() {
    return false;
  }

  /**
   * Input constraint shared by the name, filter, subject and body fields and by the message box,
   * so changing it changes all of them.
   */
  public static int getInputFlags() {
    return TextField.ANY;
  }

  /**
   * commandAction inserts the selected row's own string, so rows can be added or reordered here
   * without any other change.
   */
  private static List makeReplyList(CommandListener listener) {
    List replyList = new List("Insert", List.IMPLICIT);
    replyList.addCommand(selectCommand);
    replyList.addCommand(listBackCommand);
    replyList.setCommandListener(listener);
    replyList.append("Yes", null);
    replyList.append("No", null);
    replyList.append("Call me.", null);
    replyList.append("Where are you?", null);
    replyList.append("I'll call later.", null);
    replyList.append("On my way.", null);
    replyList.append("I'll be there soon.", null);
    replyList.append("Thank you.", null);
    replyList.append("I'm busy now.", null);
    replyList.append("How do I get there?", null);

    return replyList;
  }

  /**
   * A contact opened from a contact book returns to that same book on Cancel.
   */
  public final void openContact(ContactBook contacts, Contact contact) {
    showContactForm(contacts, contacts, contact);
  }

  /**
   * Builds a Contact with only the address set and lets showContactForm pick the title and save
   * mode from its recordId.
   */
  public final void openNewContact(Displayable returnScreen,
      ContactBook contacts, String address) {
    showContactForm(returnScreen, contacts,
        new Contact("", address, ""));
  }

  private void showContactForm(Displayable returnScreen,
      ContactBook contacts, Contact contact) {
    // Clear out all fields
    for (int clearIndex = this.contactForm.size() - 1; clearIndex >= 0;
        --clearIndex) {
      // Deleting from the last index downward keeps the remaining indexes valid while the form
      // shrinks.
      this.contactForm.delete(clearIndex);
    }

    // Contacts at -1 (never stored) and -2 (prefilled) are saved as new ones.
    this.contactForm.setTitle(contact == null || contact.recordId == -1 ||
        contact.recordId == -2 ? "New Contact" : "Edit Contact");

    // These three fields are the state the Save and Cancel handlers read, so they are set before
    // the form is shown.
    this.contactReturnScreen = returnScreen;
    this.editingContacts = contacts; // Used for return navigation
    this.editingContact = contact;

    String email = "", name = "", phone = "";
    if (this.editingContact != null) {
      email = this.editingContact.address;
      name = this.editingContact.name;
      phone = this.editingContact.phone;

      // A contact marked -2 is saved as a new one
      if (this.editingContact.recordId == -2) {
        this.editingContact = null;
      }
    }

    // Fresh fields are built each time, so text from the previous contact does not carry over.
    // emailField and phoneField are shared with showRegisterForm, so each handler reads whichever
    // form built them last.
    this.nameField = new TextField("Name", "", 100, getInputFlags());
    AppUtil.fillText(this.nameField, name);
    this.emailField = new TextField("Email", "", 100, TextField.EMAILADDR);
    AppUtil.fillText(this.emailField, email);
    this.phoneField = new TextField("Phone #", "", 100, TextField.PHONENUMBER);
    AppUtil.fillText(this.phoneField, phone);

    this.contactForm.append(this.nameField);
    this.contactForm.append(this.emailField);
    this.contactForm.append(this.phoneField);

    showScreen(this.contactForm);
  }

  /**
   * Rebuilds the registration form with empty phone, email and password fields. These replace the
   * emailField and phoneField the contact form uses, so each form's handler expects its own form
   * to have been built most recently.
   */
  public final void showRegisterForm() {
    // Clear out all fields
    for (int clearIndex = this.registerForm.size() - 1; clearIndex >= 0;
        --clearIndex) {
      this.registerForm.delete(clearIndex);
    }

    this.registerForm.setTitle("skymail");

    this.phoneField = new TextField("Phone #", "", 100, TextField.PHONENUMBER);
    this.emailField = new TextField("Email", "", 100, TextField.EMAILADDR);
    this.passwordField = new TextField("Password", "", 100, TextField.PASSWORD);

    this.registerForm.append(this.registerInfoText);
    this.registerForm.append(this.phoneField);
    this.registerForm.append(this.emailField);
    this.registerForm.append(this.passwordField);
    this.registerForm.append(this.termsText);

    showScreen(this.registerForm);
  }

  /**
   * Opens the contact picker with a compose form prefilled with an invitation subject and body.
   */
  public final void sendInvite() {
    ContactBook.openPicker(this,
      new ComposeForm(this, "Check out skymail!",
          "Hi!\r\n\r\n" +
          "I want to let you know about a cool free service called " +
          "skymail, which lets me get my email and news on my cell " +
          "phone.  Check it out - I think you'd like it.",
          -1L, 7));
  }

  /**
   * Builds a new find form on each call and remembers which contact book to search and to return
   * to on Cancel.
   */
  public final void showFindForm(ContactBook contacts) {
    this.findForm = new Form("Find Contact");
    this.contactsTarget = contacts;
    TextField filterField = new TextField("Find", "", 40, getInputFlags());
    this.findForm.append(filterField);
    this.findForm.addCommand(findCommand);
    this.findForm.addCommand(cancelFindCommand);
    showScreen(this.findForm);
  }
  
  private static boolean hasForum() {
    return false;
  }

  /**
   * Starts again at the first entry and copies the current log entries. A missing log store leaves
   * the list empty, so the form shows No Logs.
   */
  private void showLogs() {
    this.logIndex = 0;

    RecordLogStore store = AppUtil.logStore;
    this.logEntries.removeAllElements();
    if (store != null) {
      Vector logs = store.logs;
      for (int entryIndex = 0; entryIndex < logs.size(); ++entryIndex) {
        this.logEntries.addElement(logs.elementAt(entryIndex));
      }
    }

    updateLogText();

    showScreen(this.logForm);
  }

  /**
   * Shows one entry with its 1-based position. Example: index 0 of 3 entries gives "Entry 1 of 3
   * " followed by the entry text. An index outside the list, which covers any index on an empty
   * list, shows No Logs.
   */
  private void updateLogText() {
    String text = "No Logs";
    if (this.logIndex >= 0 && this.logIndex < this.logEntries.size()) {
      String entry = (String)this.logEntries.elementAt(this.logIndex);
      text = new StringBuffer("Entry ").append(this.logIndex + 1).
          append(" of ").append(this.logEntries.size()).append("  ").
              append(entry).toString();
    }

    this.logEntryText.setText(text);
  }

  /**
   * Accepts exactly 6 or 10 characters, each an ASCII digit or a letter of either case. Example:
   * "ab12CD" passes; "ab12C" fails on length and "ab-12C" on the hyphen. null fails.
   */
  private static boolean isValidPin(String pin) {
    if (pin == null) return false;
    int length = pin.length();
    // Check length
    if (length != 10 && length != 6) return false;
    // Check chars
    for (int i = 0; i < length; ++i) {
      char ch = pin.charAt(i);
      if ((ch < '0' || ch > '9') &&
          (ch < 'A' || ch > 'Z') &&
          (ch < 'a' || ch > 'z')) {
        return false;
      }
    }

    return true;
  }

  public final void showHelp() {
    showScreen(this.helpList);
  }

  /**
   * Adds Back, Read and Log. Selecting a row or pressing Read opens the topic, and Log opens the
   * log viewer.
   */
  private static List makeHelpList(CommandListener listener, Command backCommand) {
    List helpList = new List("Help", List.IMPLICIT);
    for (int i = 0; i < HelpContent.helpTopics.length; i++) {
      helpList.append(HelpContent.helpTopics[i][0], null);
    }

    helpList.addCommand(backCommand);
    helpList.addCommand(readCommand);
    helpList.addCommand(logCommand);
    helpList.setCommandListener(listener);

    return helpList;
  }

  /**
   * Shows the welcome progress screen, hands it next, and schedules the network test task with no
   * delay.
   */
  public final void startNetworkTest(Displayable next) {
    ProgressScreen progressScreen = new ProgressScreen(this, next, null,
        "Welcome to skymail!",
        "Testing network connection.  Please be patient, this can take a few minutes.\n\nVisit www.skymail.example to add email, news, blogs, contacts and more to your account.");
    showScreen(progressScreen);
    MessageTask task = new MessageTask(this, progressScreen);
    this.midlet.timer.schedule(task, 0L);
  }

  /**
   * Last error report built by logError, kept so retryErrorReport can schedule it later; each
   * logError call replaces it.
   */
  private MessageTask errorReport = null;

  public final void logError(String title, String message,
      String type, Throwable error) {
    // The report is "[ERROR] ", the app version, ": ", the type and ": ", then the error's class
    // and message when there is an error. Appending a Class adds a "class " prefix, e.g. "class
    // java.io.IOException timeout".
    StringBuffer buffer = new StringBuffer();
    buffer.append("[ERROR] ");
    buffer.append(this.midlet.getAppVersion());
    buffer.append(": ");
    buffer.append(type);
    buffer.append(": ");
    if (error != null) {
      buffer.append(error.getClass());
      buffer.append(" ");
      buffer.append(error.getMessage());
    }
    // The report is only built and stored here. The dialog's Send Error choice, being
    // CANCEL-typed, runs task 15, and Exit runs task 14.
    this.errorReport =
        MessageTask.newLogEntry(this.midlet.host, this.settings.owner,
        this.midlet.getLogPath(), buffer.toString(), ProgressScreen.getInstance());
    showRetryDialog(title, message, sendErrorCommand,
        new MessageTask(15, this));
  }

  private static final Command sendErrorCommand = makeCommand("Send Error");

  /**
   * The given command should be cancel-typed, as makeCommand builds it, so that it runs
   * primaryAction. Exit is ok-typed and runs task 14.
   */
  public final void showRetryDialog(String title, String message,
      Command command, Runnable primaryAction) {
    showDialog(title, message, primaryAction,
        new MessageTask(14, this),
        command, exitCommand);
  }

  /**
   * Schedules the stored report 100 ms ahead; does nothing if logError has never run.
   */
  public final void retryErrorReport() {
    if (this.errorReport != null) {
      this.midlet.timer.schedule(this.errorReport, 100L);
    }
  }

  // ----

  public final void sendEntries(Vector entries) {
    try {
      // If adding the entries fails, the error is logged and the mailbox is not repainted.
      this.account.addLoaded(entries);
    }
    catch (Exception e) {
      logger.log("hnm", e);
      return;
    }

    repaintMain();
  }

  /**
   * Repaints only when the mailbox is the current screen; any other screen, or none, is left
   * alone.
   */
  public final void repaintMain() {
    if (this.display != null) {
      Displayable back = this.display.getCurrent();
      if (back instanceof MailboxScreen) {
        ((MailboxScreen)back).repaint();
      }
    }
  }

  /**
   * Non-null arguments from openSelected are loaded straight into the viewer, and a load failure
   * shows an error message that returns to the mailbox. null instead shows a progress screen and
   * schedules a MessageTask with the viewer and the mailbox.
   */
  public final void loadMessage(Displayable returnTo) {
    MessageViewer viewer = getMessageViewer();
    Object[] args = this.account.openSelected();
    if (args == null) {
      ProgressScreen progressScreen = new ProgressScreen(this,
          viewer, returnTo, "Loading Message", "");
      showScreen(progressScreen);
      MessageTask task = new MessageTask(this, viewer, getMainView(),
          progressScreen);
      this.midlet.timer.schedule(task, 0L);
    }
    else {
      try {
        viewer.load(args);
        showScreen(viewer);
      }
      catch (Exception error) {
        showMessage("Error", "Error loading message", getMainView());
      }
    }
  }

  /**
   * The message box's Back, Send and Insert; in MIDP a lower priority value ranks a command
   * higher, so Send is offered first.
   */
  public static final Command messageBackCommand =
      new Command("Back", Command.BACK, 3);

  public static final Command sendMessageCommand =
      new Command("Send", Command.SCREEN, 1);

  public static final Command insertCommand =
      new Command("Insert", Command.SCREEN, 2);

  public final void openContactPicker() {
    ContactBook.openPicker(this, new ComposeForm(this));
  }

  /**
   * Builds a new email form on each call. emailArgs pairs the return screen with the label for
   * kind, which sendEmail later casts to Integer.
   */
  public final void openEmailForm(String title, Displayable back,
      String to, String subject, String text, int kind) {
    this.emailForm = new Form(title);
    this.emailArgs = new Object[] {back, AppUtil.labelFor(kind)};

    TextField toField = new TextField("To:", "", 75, TextField.EMAILADDR);
    int flags = getInputFlags();
    TextField subjectField = new TextField("Subject:", "", 75, flags);
    TextField bodyField = new TextField("Body:", "", 250, flags);
    AppUtil.configureField(bodyField);

    AppUtil.fillText(toField, to);
    AppUtil.fillText(subjectField, subject);
    AppUtil.fillText(bodyField, text);

    this.emailForm.append(toField);
    this.emailForm.append(subjectField);
    this.emailForm.append(bodyField);
    this.emailForm.addCommand(sendEmailCommand);
    this.emailForm.addCommand(emailBackCommand);

    showScreen(this.emailForm);
  }

  /**
   * Stores the message being answered through storage.addRequest; it can throw when the record
   * store is full.
   */
  private void saveRecord(MessageHeader message)
      throws RecordStoreFullException, IOException {
    this.storage.addRequest(message);
  }

  public final void writeStorage(DataOutputStream output) throws IOException {
    this.storage.serialize(output);
  }

  /**
   * Reading is left to RecordCache, and the count that deserialize reports is returned unchanged.
   */
  public final int readStorage(DataInputStream input) throws IOException {
    return this.storage.deserialize(input);
  }

  /**
   * Writes two UTF strings, the MIDlet-1 attribute (empty when absent) and then the app version; a
   * reader must take them in that order.
   */
  public final void writeAppInfo(DataOutputStream output) throws IOException {
    String name = this.midlet.getAppProperty("MIDlet-1");
    output.writeUTF(name == null ? "" : name);
    String version = this.midlet.getAppVersion();
    output.writeUTF(version);
  }
  
  /**
   * Reads a flag and, if it is set, a required flag and a 4-byte version, then returns the bytes
   * consumed: 1 without an upgrade, and 1 + 1 + 4 = 6 with one. The form is shown only for a
   * version above settings.pageCount; e.g. version 7 against a stored 5 prompts, while 5 does not.
   */
  public final int readVersionInfo(DataInputStream input) throws IOException {
    int read = 0;
    
    boolean upgrade = input.readBoolean();
    ++read;

    if (upgrade) {
      boolean required = input.readBoolean();
      ++read;
      
      int version = input.readInt();
      read += 4;
      
      if (version > this.settings.pageCount) {
        showUpgradeForm(version, required);
      }
    }
    return read;
  }

  /**
   * Kinds 1 and 3 prefix the title with "Re: ", and the box holds at most 250 characters.
   * messageArgs pairs the original message with the kind's label for sendMessage.
   */
  public final void openMessageBox(MessageHeader message,
      String subject, String text, int kind) {
    this.messageBox =
        new TextBox((kind == 1 ||
            kind == 3 ? "Re: " : "") + subject,
        "", 250, getInputFlags());

    AppUtil.fillText(this.messageBox, text);

    this.messageArgs = new Object[] {message, AppUtil.labelFor(kind)};

    this.messageBox.addCommand(sendMessageCommand);
    this.messageBox.addCommand(insertCommand);
    this.messageBox.addCommand(messageBackCommand);

    showScreen(this.messageBox);
  }

  /**
   * Copies the box text, then stores the original message; a storage failure is only logged, so
   * the send still happens. The request carries the message's uid as its identifier and empty
   * recipient lists, and its progress screen is given the mailbox and the box.
   */
  private void sendMessage() {
    MessageHeader message = (MessageHeader)this.messageArgs[0];
    Integer kind = (Integer)this.messageArgs[1];

    char[] chars = new char[this.messageBox.size()];
    this.messageBox.getChars(chars);

    try {
      saveRecord(message);
    }
    catch (Exception error) {
      logger.log("cA", error, false);
    }

    MailboxScreen previous = getMainView();
    ProgressScreen progressScreen = new ProgressScreen(this,
        previous, this.messageBox, "Sending Message", "");

    sendRequest(message.uid,
        Contact.EMPTY, Contact.EMPTY, Contact.EMPTY,
        "", new String(chars), null,
        kind.intValue(), progressScreen);

    showScreen(progressScreen);
  }

  public static final Command sendEmailCommand =
      new Command("Send", Command.OK, 1);

  public static final Command emailBackCommand =
      new Command("Back", Command.EXIT, 1);

  /**
   * Reads the form by field position, as commandAction does, and builds one recipient from the To
   * address. It sends with identifier -1, where replies carry the original message's uid.
   */
  private void sendEmail() {
    TextField toField = (TextField)this.emailForm.get(0);

    TextField subjectField = (TextField)this.emailForm.get(1);

    TextField bodyField = (TextField)this.emailForm.get(2);

    Displayable back = (Displayable)this.emailArgs[0];
    Integer kind = (Integer)this.emailArgs[1];

    String email = toField.getString();
    String subject = subjectField.getString();
    String text = bodyField.getString();

    Contact to = new Contact("", email, "");

    ProgressScreen progressScreen = new ProgressScreen(this,
        back, this.emailForm, "Sending Message", "");

    sendRequest(-1L, new Contact[] {to},
        Contact.EMPTY, Contact.EMPTY,
        subject, text, null,
        kind.intValue(), progressScreen);

    showScreen(progressScreen);
  }

  public static final Command upgradeOkCommand =
      new Command("Ok", Command.OK, 1);
  /**
   * Set by showUpgradeForm; latestVersion is what the Ignore choice passes to setPageCount.
   */
  public volatile Form upgradeForm;
  public volatile ChoiceGroup upgradeChoice;
  public volatile int latestVersion = 0;

  /**
   * Builds the prompt with Upgrade preselected; a required upgrade leaves out Ignore, so only
   * Upgrade or Remind remain. Its listener is set here and again by showScreen.
   */
  private void showUpgradeForm(int version, boolean required) {
    this.latestVersion = version;
    this.upgradeForm = new Form("Upgrade skymail!");
    this.upgradeChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
    this.upgradeChoice.append("Upgrade", null);
    this.upgradeChoice.append("Remind me later", null);
    if (!required) {
      this.upgradeChoice.append("Ignore", null);
    }
    this.upgradeChoice.setSelectedIndex(0, true);

    StringItem info = new StringItem("",
        "There is a new version of skymail.  Select 'Upgrade' below to get it now!");
    this.upgradeForm.append(info);
    this.upgradeForm.append(this.upgradeChoice);
    StringItem message = new StringItem("",
        "Some phones work better if you first delete skymail and then install it by logging in to www.skymail.example from your phone's browser.");
    this.upgradeForm.append(message);
    this.upgradeForm.addCommand(upgradeOkCommand);
    this.upgradeForm.setCommandListener(this);
    showScreen(this.upgradeForm);
  }

  // ----

  public final FileListModel account;

  public MailboxScreen mainView;
  public MessageViewer messageViewer;
  /**
   * Whatever showAlert displayed last.
   */
  public Displayable currentScreen;

  // Application state
  public final RecordLogStore settings;
  public final RecordCache storage;
  public final Display display;
  public final FMain midlet;
  public CommandListener fallbackListener;

  // ----

  public static final Command saveCommand =
      new Command("Save", Command.SCREEN, 1);
  public static final Command settingsBackCommand =
      new Command("Back", Command.BACK, 3);
  private static final Command nextLogCommand =
      new Command("Next", Command.SCREEN, 2);
  private static final Command previousLogCommand =
      new Command("Previous", Command.SCREEN, 3);

  private static final Command sendStatusCommand =
      new Command("Send Status", Command.SCREEN, 4);

  /**
   * The current dialog and its two runnables; showDialog sets all three, and commandAction clears
   * them after the first command.
   */
  public volatile DialogCanvas dialog = null;
  private volatile Runnable secondaryAction = null;
  private volatile Runnable primaryAction = null;

  public static final Command cancelCommand = makeCommand("Cancel");
  public static final Command dialogBackCommand = makeCommand("Back");

  /**
   * Every command made here is CANCEL-typed with priority 1, so on a dialog it selects the primary
   * runnable.
   */
  private static Command makeCommand(String label) {
    return new Command(label, Command.CANCEL, 1);
  }

  public static final Command okCommand = makeActionCommand("Ok");
  public static final Command continueCommand = makeActionCommand("Continue");
  public static final Command discardCommand = makeActionCommand("Discard");
  public static final Command deleteCommand = makeActionCommand("Delete");
  public static final Command sendCommand = makeActionCommand("Send");

  /**
   * OK-typed with priority 1, so on a dialog these select the secondary runnable.
   */
  private static Command makeActionCommand(String label) {
    return new Command(label, Command.OK, 1);
  }

  public final Form settingsForm;
  public final ChoiceGroup timeChoice;
  public final ChoiceGroup fontChoice;

  public final TextField pinField;

  public final StringItem signupText;

  public final Form welcomeForm;
  public final Form logForm;
  private final StringItem logEntryText;
  private final Vector logEntries;
  /**
   * Points into logEntries; showLogs resets it to 0.
   */
  private int logIndex;
  /**
   * Row of the current time as found by refreshTimeChoices, or -1 when no row matched.
   */
  private volatile int currentTimeIndex;
  private volatile int fontIndex;

  public final Form contactForm;
  public TextField emailField;
  public TextField nameField;
  public TextField phoneField;
  public static final Command saveContactCommand =
      new Command("Save", Command.OK, 1);

  public static final Command cancelContactCommand =
      new Command("Cancel", Command.EXIT, 1);

  public static final Command welcomeOkCommand =
      new Command("Ok", Command.OK, 1);

  public static final Command exitAppCommand =
      new Command("Exit", Command.EXIT, 1);

  private static final Command logBackCommand =
      new Command("Back", Command.BACK, 1);

  private volatile Form emailForm;
  /**
   * [0] the return screen, [1] the kind's label, which sendEmail casts to Integer.
   */
  private volatile Object[] emailArgs;

  public static final Command selectCommand =
      new Command("Select", Command.SCREEN, 1);
  public static final Command listBackCommand =
      new Command("Back", Command.BACK, 2);

  private final List cannedReplies;
  public volatile TextBox messageBox;
  /**
   * [0] the MessageHeader being answered, [1] the kind's label, which sendMessage casts to
   * Integer.
   */
  public volatile Object[] messageArgs;

  /**
   * Builds the request with the midlet's identity and passes it, together with the progress
   * screen, to the midlet's sendMessage.
   */
  public final void sendRequest(long ident,
      Contact[] to, Contact[] cc, Contact[] bcc,
      String subject, String text, Vector attachments,
      int kind, ProgressScreen progressScreen) {
    this.midlet.sendMessage(AppUtil.buildRequest(this.midlet.getIdent(),
        ident, to, cc, bcc, subject, text, attachments, kind),
        progressScreen);
  }

  // Account creation fields.

  public final Form registerForm;
  public final StringItem registerInfoText;
  public final StringItem termsText;

  public static final Command submitCommand =
      new Command("Submit", Command.OK, 1);

  public TextField passwordField;

  public static final Command cancelRegisterCommand =
      new Command("Cancel", Command.EXIT, 2);

  private static final Command findCommand = new Command("Find", Command.OK, 1);
  private static final Command cancelFindCommand = new Command("Cancel", Command.EXIT, 1);

  /**
   * Set by showFindForm; contactsTarget is both the book that is searched and the screen Cancel
   * returns to.
   */
  private volatile Form findForm;
  private volatile ContactBook contactsTarget;

  public static final Command readCommand =
      new Command("Read", Command.SCREEN, 1);
  public static final Command logCommand =
      new Command("Log", Command.SCREEN, 2);
  public static final Command helpBackCommand =
      new Command("Back", Command.BACK, 3);
  private final List helpList;

  /** Used for returning from the contact editor */
  public Displayable contactReturnScreen;
  public ContactBook editingContacts;
  public Contact editingContact;

  /**
   * Closes the account store first when there is one, then calls destroyApp(true). A
   * MIDletStateChangeException from destroyApp is ignored, so notifyDestroyed still runs.
   */
  public final void exitApp() {
    if (this.account != null) {
      this.account.closeStore();
    }

    try {
      this.midlet.destroyApp(true);
    }
    catch (MIDletStateChangeException error) {}

    this.midlet.notifyDestroyed();
  }
  
  /**
   * A message box has only Ok, which is ok-typed, so it returns to returnTo.
   */
  public final void showMessage(String title, String text,
      Displayable returnTo) {
    showConfirm(title, text, null, returnTo, null, okCommand);
  }

  /**
   * Because of the runnable mapping in commandAction, the cancel command goes to cancelScreen and
   * the ok command to okScreen.
   */
  public final void showConfirm(String title, String text,
    Displayable cancelScreen, Displayable okScreen,
    Command cancel, Command ok) {
  showDialog(title, text,
      new MessageTask(6, this, cancelScreen, null),
      new MessageTask(6, this, okScreen, null),
      cancel, ok);
}

  /**
   * Builds a new DialogCanvas on each call and replaces any pending runnables, so only the latest
   * dialog's actions can run. Either command may be null, as showMessage passes for cancel; the
   * dialog then offers only the other one.
   */
  public final void showDialog(String tag, String text,
      Runnable primaryAction, Runnable secondaryAction,
      Command cancel, Command ok) {
    this.dialog = new DialogCanvas(this, "CS", tag, text);
    this.secondaryAction = secondaryAction;
    this.primaryAction = primaryAction;

    if (cancel != null) {
      this.dialog.addCommand(cancel);
    }
    if (ok != null) {
      this.dialog.addCommand(ok);
    }

    showScreen(this.dialog);
  }

  /**
   * Rebuilds the time list from the settings' calendar, then shows the form. It must run before
   * the settings Save, so that currentTimeIndex matches the rows on screen.
   */
  public final void refreshTimeChoices() {
    // Clear
    for (int i = this.timeChoice.size() - 1; i >= 0; --i) {
      this.timeChoice.delete(i);
    }

    Calendar c = AppUtil.calendarFor(this.settings);
    this.currentTimeIndex = fillTimeChoices(this.timeChoice, c);

    showScreen(this.settingsForm);
  }

  /** @return index of current time */
  private static int fillTimeChoices(ChoiceGroup choice, Calendar c) {
    // Set the value for current time
    int currentIndex = -1;
    // Calendar.HOUR is 0 to 11; the list shows 0 as 12.
    int currentHour = c.get(Calendar.HOUR);
    int currentMinute = c.get(Calendar.MINUTE);
    boolean amSet = c.get(Calendar.AM_PM) == Calendar.AM;
    // Labels use a 12-hour clock, so hour 0 shows as 12. The minute stays at the current minute
    // within its half hour, so 14:47 gives rows at :17 and :47 rather than on the hour.
    int hour = currentHour == 0 ? 12 : currentHour;
    int minute = currentMinute;
    if (minute >= 30) {
      minute -= 30;
    }
    // The list starts at the current half hour of the opposite am/pm and runs 48 rows of 30
    // minutes, which covers 24 hours and puts the current time halfway down. Example: at 2:47pm
    // the rows begin " 2:17am", " 2:47am", and the matching " 2:47pm" is row 25.
    boolean am = !amSet;
    final int items = 48; // 24 * 2 = 48
    for (int index = 0; index < items; ++index) {
      StringBuffer buffer = new StringBuffer(8);
      if (hour < 10) {
        buffer.append(' ');
      }
      buffer.append(hour);
      buffer.append(':');
      if (minute < 10) {
        buffer.append('0');
      }
      buffer.append(minute);
      if (am) {
        buffer.append("am");
      }
      else {
        buffer.append("pm");
      }
      choice.append(buffer.toString(), null);
      // hour % 12 turns the label 12 back into 0 so it compares with Calendar.HOUR. A row matches
      // only if minute and am/pm agree as well, which happens once in the 24 hours.
      if (hour % 12 == currentHour && minute == currentMinute &&
          am == amSet) {
        currentIndex = choice.size() - 1;
        choice.setSelectedIndex(currentIndex, true);
      }

      minute += 30;
      if (minute >= 60) {
        minute = minute % 60;
        ++hour;
        // am/pm switches as the hour reaches 12, so 11:30am is followed by 12:00pm.
        if (hour == 12) {
          am = !am;
        }
      }
      // Twelve stays as 12, and 13 wraps to 1.
      if (hour > 12) {
        hour = hour % 12;
      }
    }

    // -1 only when no row matched the current time.
    return currentIndex;
  }
}
