/*
 * Drives FMain's compose paths against the test servers. Each test seeds mail for the one user,
 * starts the app, waits until the first mail is selected, opens a mail or starts a new one, sends
 * it, and polls the server until the sent mail is recorded. The checks cover recipients, subject
 * prefixes, the kind the server records for each send, canned text, the forwarded body and
 * attachment, and delivery into another user's mailbox.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import host.Host;
import server.MailServer;
import unnamed.ContactListScreen;
import unnamed.MailComposer;
import unnamed.MailListScreen;
import unnamed.MessageScreen;
import unnamed.UiController;

/** Reply, reply all (with canned text), forward and a new mail (Write Email) from FMain's mail list, sent to the stand-in server. */
public class FMainComposeTest extends FMainBase {
	private Host start() throws Exception {
		Host h = startMe();
		UiController ui = ((FMain) h.midlet).controller;
		// The sleep sits in the loop's update clause, so the condition is tested first, and the
		// deadline assert fails the test after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !ui.messageStore.hasSelection(); Thread.sleep(50)) {
			assertTrue("mail arrives", System.currentTimeMillis() < end);
		}
		return h;
	}

	/** Waits for the n-th sent mail; under the server's lock, so the send (delivery included) has finished. */
	private MailServer.Mail awaitSent(int n) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; sentCount() < n; Thread.sleep(50)) {
			assertTrue("mail sent", System.currentTimeMillis() < end);
		}
		// The list is zero-based, so the n-th mail sits at n - 1.
		return me.sent.get(n - 1);
	}

	private int sentCount() {
		synchronized (servers.mail) {
			return me.sent.size();
		}
	}

	@Test
	public void replySendsAnswerToSender() throws Exception {
		servers.mail.addMail(me, "bob@example.com", "Bob", "Lunch", "Shall we?");
		Host h = start();
		open(h);
		// Reply asks only for the body; the recipient and the "Re: " subject come from the opened
		// mail.
		h.command("Reply");
		TextBox box = (TextBox) h.await(TextBox.class, 2000);
		box.setString("Sure");
		h.command("Send");
		MailServer.Mail sent = awaitSent(1);
		assertEquals("[bob@example.com]", sent.to.toString());
		assertEquals("Re: Lunch", sent.subject);
		assertEquals("Sure", sent.body);
		assertEquals(1, sent.kind);
		// After a send, the app goes back to the mail list.
		h.await(MailListScreen.class, 5000);
	}

	private void open(Host h) throws Exception {
		// Key codes are asked of the current canvas, and FIRE on the list opens the selected mail.
		h.key(((Canvas) h.current()).getKeyCode(Canvas.FIRE));
		h.await(MessageScreen.class, 10000);
	}

	@Test
	public void replyAllWithCannedTextAnswersEveryone() throws Exception {
		MailServer.Mail m = servers.mail.addMail(me, "bob@example.com", "Bob", "Plans", "Who comes?");
		m.to.add("carol@example.com");
		m.cc.add("dave@example.com");
		Host h = start();
		open(h);
		// The 2 key on the message screen starts a reply to all, as the "Re: " title shows.
		h.key(Canvas.KEY_NUM2);
		TextBox box = (TextBox) h.await(TextBox.class, 2000);
		assertEquals("Re: Plans", box.getTitle());
		h.command("Insert");
		javax.microedition.lcdui.List insert = (javax.microedition.lcdui.List) h.await(javax.microedition.lcdui.List.class, 2000);
		// Index 7 of the Insert list is the canned "Thank you." text, which replaces the body.
		insert.setSelectedIndex(7, true);
		h.command("Select");
		assertEquals("Thank you.", ((TextBox) h.await(TextBox.class, 2000)).getString());
		h.command("Send");
		MailServer.Mail sent = awaitSent(1);
		// The original sender and the other To recipient go in To, and the original Cc stays in
		// Cc.
		assertEquals("[bob@example.com, carol@example.com]", sent.to.toString());
		assertEquals("[dave@example.com]", sent.cc.toString());
		assertEquals(3, sent.kind);
	}

	@Test
	public void forwardGoesToPickedContactWithOriginal() throws Exception {
		servers.mail.addMail(me, "bob@example.com", "Bob", "Photos", "See attached.").attach("a.txt", "text/plain", "hi".getBytes());
		servers.mail.addContact(me, "Eve", "eve@example.com", "");
		Host h = start();
		open(h);
		h.command("Forward");
		ContactListScreen picker = (ContactListScreen) h.await(ContactListScreen.class, 10000);
		// The picker's first row opens a new-contact form (as the contacts test shows), so DOWN
		// moves onto the seeded contact before FIRE picks it.
		h.key(picker.getKeyCode(Canvas.DOWN));
		h.key(picker.getKeyCode(Canvas.FIRE));
		h.command("Next");
		MailComposer composer = (MailComposer) h.await(MailComposer.class, 2000);
		// Composer item 3 is the subject field.
		assertEquals("Fwd: Photos", ((TextField) composer.get(3)).getString());
		h.command("Send");
		MailServer.Mail sent = awaitSent(1);
		assertEquals("[eve@example.com]", sent.to.toString());
		assertEquals(5, sent.kind);
		// The forward carries both the original body and its attachment.
		assertTrue(sent.body.contains("See attached."));
		assertEquals("a.txt", sent.attachments.get(0).name);
	}

	@Test
	public void writeEmailToNewRecipientIsDelivered() throws Exception {
		// A second server user is added so that delivery can be checked in its mailbox.
		MailServer.User friend = servers.mail.addUser("5550111", "friend@example.com", "pw");
		servers.mail.addMail(me, "bob@example.com", "Bob", "Hi", "Hello");
		Host h = start();
		h.command("Write Email");
		h.await(ContactListScreen.class, 10000);
		// FIRE on the picker's first row opens the new-contact form, and field 1 takes the
		// address.
		h.key(((Canvas) h.current()).getKeyCode(Canvas.FIRE));
		Form form = (Form) h.await(Form.class, 2000);
		((TextField) form.get(1)).setString("friend@example.com");
		h.command("Save");
		// Save returns to the picker, and Next opens the composer addressed to the new contact.
		h.await(ContactListScreen.class, 2000);
		h.command("Next");
		MailComposer composer = (MailComposer) h.await(MailComposer.class, 2000);
		((TextField) composer.get(3)).setString("Hello there");
		((TextField) composer.get(4)).setString("How are you?");
		h.command("Send");
		MailServer.Mail sent = awaitSent(1);
		assertEquals("[friend@example.com]", sent.to.toString());
		assertEquals("Hello there", sent.subject);
		// Reading the recipient's mailbox shows the mail was delivered, not just sent.
		assertEquals("How are you?", friend.mailbox.get(0).body);
	}
}
