package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.CaServer;
import unnamed.ContentScreen;
import unnamed.FolderScreen;

/** FClient's compose, reply, send and photo jobs against the stand-in ca.do server. */
public class FClientComposeTest {
	private final FClientUser u;
	private final CaServer.User alice;

	@BeforeClass
	public static void camera() {
		System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240");
	}

	public FClientComposeTest() throws Exception {
		u = new FClientUser();
		alice = u.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
		u.ca.addAccount(alice, "alice@mail.example", "pw", "");
		u.ca.addContact(alice, "Bob", "bob@example.com", "5550001");
		u.ca.addContact(alice, "Carol", "carol@example.com", "");
		u.launch(alice.ident);
		u.h.await(FolderScreen.class, 5000);
	}

	@After
	public void stop() {
		u.servers.stop();
	}

	private void send() throws Exception {
		u.h.command("Send");
		assertEquals("Message Sent", FClientUser.get(u.h.await(ContentScreen.class, 5000), "title"));
	}

	@Test
	public void composesToAContactAndSends() throws Exception {
		u.h.key('*');
		u.h.key('3');
		u.screen(32, 2000); // focus on To
		u.key(Canvas.FIRE);
		u.screen(11, 2000);
		assertEquals(Arrays.asList("Bob|bob@example.com", "Carol|carol@example.com"), u.rows());
		u.key(Canvas.DOWN);
		u.key(Canvas.FIRE);
		u.h.command("Ok");
		u.screen(32, 2000);
		u.key(Canvas.DOWN); // Cc and Bcc are hidden
		u.type("Lunch");
		u.key(Canvas.DOWN);
		u.type("At noon?");
		send();
		CaServer.Mail m = alice.sent.get(0);
		assertEquals(Arrays.asList("Carol", "carol@example.com"), Arrays.asList(m.to));
		assertEquals("Lunch", m.subject);
		assertEquals("At noon?", m.body);
		assertEquals("alice@mail.example", m.fromEmail);
	}

	@Test
	public void repliesToAMail() throws Exception {
		CaServer.Mail mail = u.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Plans", "Are you free?");
		u.h.key('*');
		u.h.key('5'); // refresh
		u.h.await(FolderScreen.class, 5000);
		u.h.key('*');
		u.h.key('1');
		u.key(Canvas.FIRE);
		u.h.await(ContentScreen.class, 5000);
		u.menu("Reply");
		u.screen(32, 2000); // focus on the body
		u.type("Yes");
		send();
		CaServer.Mail m = alice.sent.get(0);
		assertEquals(2, m.mode);
		assertEquals(mail.key, m.source);
		assertEquals(Arrays.asList("Dave", "dave@example.com"), Arrays.asList(m.to));
		assertEquals("Re: Plans", m.subject);
		assertTrue(m.body, m.body.startsWith("Yes\n\n----- Original Message"));
	}

	@Test
	public void capturesAPhotoAndSendsIt() throws Exception {
		u.key(Canvas.DOWN); // from Inbox to Feeds
		u.key(Canvas.DOWN); // Compose
		u.key(Canvas.RIGHT);
		u.key(Canvas.DOWN);
		assertTrue(u.rows().contains(" Send Fotomail"));
		u.key(Canvas.FIRE); // compose, then the camera
		u.screen(80, 2000);
		u.h.command("Capture");
		u.screen(62, 5000);
		u.h.command("Attach");
		u.screen(32, 2000);
		assertTrue(u.rows().toString(), u.rows().contains("photo1.jpg (3k)"));
		u.key(Canvas.FIRE); // To
		u.screen(11, 2000);
		u.key(Canvas.FIRE);
		u.h.command("Ok");
		u.screen(32, 2000);
		u.key(Canvas.DOWN);
		u.type("Photo");
		u.h.command("Send");
		assertEquals("Send with empty body?", u.popupText());
		u.pick("Send");
		assertEquals("Message Sent", FClientUser.get(u.h.await(ContentScreen.class, 5000), "title"));
		CaServer.Mail m = alice.sent.get(0);
		assertEquals(Arrays.asList("Bob", "bob@example.com"), Arrays.asList(m.to));
		CaServer.Attachment a = m.attachments.get(0);
		assertEquals("photo1.jpg", a.name);
		assertEquals("image/jpeg", a.type);
		assertEquals(0xff, a.data[0] & 0xff);
		assertEquals(0xd8, a.data[1] & 0xff);
	}
}
