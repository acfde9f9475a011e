/*
 * Form for writing a mail: three recipient rows (To, CC, BCC), a subject field, a body field and
 * one row per attachment. setRecipients fills a recipient slot and its row, and addAttachment
 * collects files. commandAction sends everything through the controller's sendMail, opens a
 * recipient picker for CC or BCC, or returns to returnScreen. The uid and operation given at
 * construction go unchanged into sendMail.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Mail composer: To, CC and BCC lists, subject and body. Send hands the mail to the controller
 * (sendMessage.do); operation and uid name the mail it answers (-1 for none).
 */
public final class MailComposer extends Form implements CommandListener
{
	/**
	 * The commands are static, and commandAction tells them apart by identity, so every composer's
	 * handler matches the same objects.
	 */
	private static final Command sendCommand = new Command("Send", Command.OK, 1);
	private static final Command ccCommand = new Command("Add CC", Command.SCREEN, 2);
	private static final Command bccCommand = new Command("Add BCC", Command.SCREEN, 3);
	private static final Command backCommand = new Command("Back", Command.BACK, 4);

	/**
	 * Screen shown by Back; this class never assigns it, so whoever opens the composer has to set
	 * it.
	 */
	public Displayable returnScreen;

	private final UiController owner;
	private final long uid;
	private final int operation;
	/**
	 * Indexed by type minus one (0 To, 1 CC, 2 BCC), parallel to recipientItems; each slot starts
	 * as Contact.EMPTY, so Send passes a list even for a slot never filled.
	 */
	private final Contact[][] recipients = { Contact.EMPTY, Contact.EMPTY, Contact.EMPTY };
	private final StringItem[] recipientItems = { new StringItem("To:", ""), new StringItem("CC:", ""), new StringItem("BCC:", "") };
	private final TextField subjectField;
	private final TextField bodyField;
	/**
	 * Null until the first addAttachment, so a mail without files reaches sendMail with null.
	 */
	private Vector attachments;

	public MailComposer(final UiController owner)
	{
		// uid -1 and operation 0 mark a new mail that answers nothing.
		this(owner, "", "", -1L, 0);
	}

	public MailComposer(final UiController owner, final String subject, final String body, final long uid, final int operation)
	{
		super("Compose");
		this.owner = owner;
		this.uid = uid;
		this.operation = operation;
		for (int i = 0; i < recipientItems.length; i++)
		{
			append(recipientItems[i]);
		}
		subjectField = new TextField("Subject:", subject, 200, TextField.ANY);
		bodyField = new TextField("Message:", body, 2000, TextField.ANY);
		append(subjectField);
		append(bodyField);
		addCommand(sendCommand);
		addCommand(ccCommand);
		addCommand(bccCommand);
		addCommand(backCommand);
	}

	/** type 1 To, 2 CC, 3 BCC. */
	public final void setRecipients(final int type, final Contact[] list)
	{
		// A type outside 1 to 3 throws ArrayIndexOutOfBoundsException before the row changes; two
		// contacts give the row text "A, B", built from their display strings.
		recipients[type - 1] = list;
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < list.length; i++)
		{
			if (i > 0)
			{
				text.append(", ");
			}
			text.append(list[i].toDisplayString());
		}
		recipientItems[type - 1].setText(text.toString());
	}

	/** Attaches a file, sent with the mail as Object[] { name, mime type, data }. */
	public final void addAttachment(final String name, final String mime, final byte[] data)
	{
		if (attachments == null)
		{
			attachments = new Vector();
		}
		attachments.addElement(new Object[] { name, mime, data });
		append(new StringItem("Attachment:", name));
	}

	public final void commandAction(final Command c, final Displayable d)
	{
		if (c == sendCommand)
		{
			final AlertCanvas status = new AlertCanvas(owner, owner.getMainView(), this, "Sending Message", "");
			owner.sendMail(uid, "", recipients[0], recipients[1], recipients[2], subjectField.getString(),
					bodyField.getString(), attachments, operation, status);
			owner.show(status);
		}
		else if (c == ccCommand || c == bccCommand)
		{
			// CC opens the picker with type 2 and BCC with type 3, the values setRecipients
			// expects.
			owner.show(ContactListScreen.createRecipientPicker(owner, this, this, c == ccCommand ? 2 : 3));
		}
		else if (c == backCommand)
		{
			owner.show(returnScreen);
		}
	}
}
