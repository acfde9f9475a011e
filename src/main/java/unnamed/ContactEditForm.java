/*
 * Lets the user enter an email address and optional name for a recipient, either prefilled from a
 * Contact or blank. Save validates the address, then either finds or stores a new contact and
 * inserts it into the ContactListScreen, or updates the edited contact in place; Cancel returns to
 * the screen shown before. A Contact whose recordId is -2 fills the fields but is saved as new.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for adding a new recipient or editing an existing one. It hands the result back to a
 * ContactListScreen.
 */
public final class ContactEditForm extends Form implements CommandListener {
  /**
   * Logger tagged "NCS"; lookup and save failures are only logged here, never shown to the user.
   */
  private static final AppException log = AppException.create("NCS");

  /**
   * Shared by every instance; commandAction tells them apart by identity.
   */
  public static final Command saveCommand = new Command("Save", Command.OK, 1);
  public static final Command cancelCommand = new Command("Cancel", Command.EXIT, 1);

  public TextField emailField;
  public TextField nameField;

  private final ContactStore store;
  private final UiController navigator;
  public Displayable previousScreen;

  public ContactListScreen listener;
  /**
   * Null means Save creates a contact; otherwise Save changes this object and updates it in the
   * store.
   */
  public Contact editedContact;

  public ContactEditForm(final UiController navigator1,
      final Displayable previousScreen1, 
      final ContactListScreen listener1,
      final Contact editedContact1) {
    super(editedContact1 == null ? "New Contact" : "Edit Contact");
    navigator = navigator1;
    store = navigator.contactStore;
    previousScreen = previousScreen1;
    listener = listener1;
    editedContact = editedContact1;
    String email = "";
    String name = "";
    if (editedContact != null) {
      email = editedContact.address;
      name = editedContact.displayName;
      // A -2 record keeps its text in the fields but clears editedContact, so Save takes the
      // create path.
      if (editedContact.recordId == -2) {
        editedContact = null;
      }
    }
    // Both fields hold up to 100 characters and get their initial text through setTextSafely
    // rather than the constructor.
    emailField = new TextField("Email", "",
        100, TextField.EMAILADDR);
    AppException.setTextSafely(emailField, email);
    nameField = new TextField("Name (Opt.)", "",
        100, TextField.ANY);
    AppException.setTextSafely(nameField, name);
    append(emailField);
    append(nameField);
    addCommand(saveCommand);
    addCommand(cancelCommand);
  }

  public ContactEditForm(final UiController navigator1,
	      final Displayable previousScreen1, final ContactListScreen listener,
	      final String defaultEmail) {
	  // Wraps the email as an unnamed Contact with slot -2, so the form opens prefilled yet
	  // saves as new.
	  this(navigator1, previousScreen1, listener, newContact("", defaultEmail,
	      -2));
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
   *      javax.microedition.lcdui.Displayable)
   */
  public final void commandAction(final Command c, final Displayable s) {
    if (c == saveCommand) {
      final String email = emailField.getString();
      // An invalid address shows an alert over this form and saves nothing.
      if (!AppException.isValidEmail(email)) {
        final Alert errorAlert = new Alert("Error",
            "Invalid Email Address",
            null,
            AlertType.ERROR);
        navigator.showAlert(errorAlert, this);
        return;
      }
      final String name = nameField.getString();

      if (editedContact == null) {
        Contact savedContact = null;
        try {
          // If the lookup throws, the exception is only logged, and the contact falls back to an
          // unsaved Contact with slot -1.
          savedContact = store.findContact(new Contact(name, email, ""));
          // A new record is stored only when findContact returns no match, so an existing equal
          // contact is reused instead of stored again.
          if (savedContact == null) {
            store.saveContact(savedContact = new Contact(name, email, ""), true);
          }
        }
        catch (Exception e) {
          log.logError("scife", e);
        }

        if (savedContact == null) {
          savedContact = new Contact(name, email, "");
        }
        // The found, saved or fallback contact is inserted into the list in every case.
        listener.insertItemSorted(savedContact);
      } else {
        // An existing contact is changed in place and saved. insertItemSorted is not called for it.
        editedContact.setAddress(email);
        editedContact.setName(name);

        try {
          store.updateContact(editedContact);
        }
        catch (Exception e) {
          log.logError("scife", e);
        }
      }
      // The list screen is shown after Save even when storing failed; previousScreen is used only
      // by Cancel.
      navigator.show(listener);
    } else if (c == cancelCommand) {
      navigator.show(previousScreen);
    }
  }

  private static Contact newContact(final String name, final String email, final int slot) {
    final Contact c = new Contact(name, email, "");
    c.recordId = slot;
    return c;
  }
}
