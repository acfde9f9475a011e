/*
 * Drives the client's compose, reply, recipient-picker and photo flows through key presses and
 * commands, and checks each mail as the ca.do server records it in the user's sent list. The
 * constructor makes a fresh driver, user, mail account and two contacts for each test, because
 * JUnit builds a new instance per test method; stop tears the driver down afterwards. A camera
 * property set once per class makes a capture yield JPEG data.
 */
package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.CaServer;
import unnamed.CameraScreen;
import unnamed.ContentScreen;
import unnamed.FolderScreen;
import unnamed.FormScreen;
import unnamed.MailboxScreen;
import unnamed.PromptScreen;

/** FClient's compose, reply, send and photo jobs against the stand-in ca.do server. */
public class FClientComposeTest {
	private final FClientDriver d;
	private final CaServer.User alice;

	@BeforeClass
	public static void camera() {
		// Sets the MMAPI snapshot encodings property to a 320 by 240 JPEG before any test runs;
		// capturesAPhotoAndSendsIt then checks the attachment's first two bytes.
		System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240");
	}

	public FClientComposeTest() throws Exception {
		d = new FClientDriver();
		alice = d.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		d.ca.addContact(alice, "Bob", "bob@example.com", "5550001");
		// The second contact has no phone number; the picker shows both as name|email.
		d.ca.addContact(alice, "Carol", "carol@example.com", "");
		d.start(alice);
	}

	@After
	public void stop() throws Exception {
		d.stop();
	}

	private void send() throws Exception {
		// Sending has to end on a ContentScreen titled Message Sent; any other title fails the
		// test.
		d.h.command("Send");
		assertEquals("Message Sent", FClientDriver.get(d.await(ContentScreen.class, 22), "title"));
	}

	@Test
	public void composesToAContactAndSends() throws Exception {
		d.star('3');
		d.await(FormScreen.class, 32); // focus on To
		d.game(Canvas.FIRE);
		d.await(MailboxScreen.class, 11);
		assertEquals(Arrays.asList("Bob|bob@example.com", "Carol|carol@example.com"), d.rows());
		// DOWN, then FIRE, picks the second contact, so it alone becomes the To recipient.
		d.game(Canvas.DOWN);
		d.game(Canvas.FIRE);
		d.h.command("Ok");
		d.await(FormScreen.class, 32);
		d.game(Canvas.DOWN); // Cc and Bcc are hidden
		d.fill("Lunch", "At noon?");
		send();
		CaServer.Mail m = alice.sent.get(0);
		assertEquals(Arrays.asList("Carol", "carol@example.com"), Arrays.asList(m.to));
		assertEquals("Lunch", m.subject);
		assertEquals("At noon?", m.body);
		// The sender is the mail account added in the constructor.
		assertEquals("alice@mail.example", m.fromEmail);
	}

	/** Dave's mail "Plans" arrives; opens it and picks Reply, which shows the form with focus on the body. */
	private CaServer.Mail replyToPlans() throws Exception {
		CaServer.Mail mail = d.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Plans", "Are you free?");
		d.star('5'); // refresh
		d.await(FolderScreen.class, 1);
		d.star('1');
		d.game(Canvas.FIRE);
		d.await(ContentScreen.class, 20);
		d.choose("Reply");
		d.await(FormScreen.class, 32); // focus on the body
		return mail;
	}

	@Test
	public void repliesToAMail() throws Exception {
		CaServer.Mail mail = replyToPlans();
		d.type("Yes");
		send();
		CaServer.Mail m = alice.sent.get(0);
		// A reply is recorded with mode 2 and with the key of the mail it answers as its source.
		assertEquals(2, m.mode);
		assertEquals(mail.key, m.source);
		assertEquals(Arrays.asList("Dave", "dave@example.com"), Arrays.asList(m.to));
		assertEquals("Re: Plans", m.subject);
		// The typed text comes first, then a blank line and the quoted original.
		assertTrue(m.body, m.body.startsWith("Yes\n\n----- Original Message"));
	}

	@Test
	public void aContactMadeInTheRecipientChooserTakesItsPlaceInTheList() throws Exception {
		replyToPlans();
		d.game(Canvas.UP);
		d.game(Canvas.UP); // To
		d.game(Canvas.FIRE);
		d.await(MailboxScreen.class, 11);
		assertEquals(Arrays.asList("Dave|dave@example.com", "Bob|bob@example.com", "Carol|carol@example.com"), d.rows());
		d.choose("New Contact");
		d.await(FormScreen.class, 30);
		d.fill("Zed", "zed@example.com");
		d.h.command("Save");
		d.await(MailboxScreen.class, 11);
		// After Save, the picker shows the new contact after the three earlier rows.
		assertEquals(Arrays.asList("Dave|dave@example.com", "Bob|bob@example.com", "Carol|carol@example.com", "Zed|zed@example.com"), d.rows());
	}

	@Test
	public void capturesAPhotoAndSendsIt() throws Exception {
		d.game(Canvas.DOWN); // from Inbox to Feeds
		d.game(Canvas.DOWN); // Compose
		d.game(Canvas.RIGHT);
		d.game(Canvas.DOWN);
		assertTrue(d.rows().contains(" Send Fotomail"));
		d.game(Canvas.FIRE); // compose, then the camera
		d.await(CameraScreen.class, 80);
		d.h.command("Capture");
		d.await(PromptScreen.class, 62);
		d.h.command("Attach");
		d.await(FormScreen.class, 32);
		// The row shows the file name and its size in k.
		assertTrue(d.rows().toString(), d.rows().contains("photo1.jpg (3k)"));
		d.game(Canvas.FIRE); // To
		d.await(MailboxScreen.class, 11);
		d.game(Canvas.FIRE);
		d.h.command("Ok");
		d.await(FormScreen.class, 32);
		d.game(Canvas.DOWN);
		d.type("Photo");
		d.h.command("Send");
		// With the body left empty, Send first asks for confirmation; choosing Send in that popup
		// sends anyway.
		assertEquals("Send with empty body?", d.popupText());
		d.choose("Send");
		assertEquals("Message Sent", FClientDriver.get(d.await(ContentScreen.class, 22), "title"));
		CaServer.Mail m = alice.sent.get(0);
		assertEquals(Arrays.asList("Bob", "bob@example.com"), Arrays.asList(m.to));
		CaServer.Attachment a = m.attachments.get(0);
		assertEquals("photo1.jpg", a.name);
		assertEquals("image/jpeg", a.type);
		// The attachment begins with the JPEG start-of-image bytes ff d8.
		assertEquals(0xff, a.data[0] & 0xff);
		assertEquals(0xd8, a.data[1] & 0xff);
	}
}
