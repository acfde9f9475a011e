package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import server.CaServer;
import unnamed.ContentScreen;
import unnamed.FolderScreen;
import unnamed.MailboxScreen;

/** FClient's session and mail jobs against the stand-in ca.do server. */
public class FClientMailTest {
	private final FClientUser u;
	private final CaServer.User alice;

	public FClientMailTest() throws Exception {
		u = new FClientUser();
		alice = u.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
	}

	@After
	public void stop() {
		u.servers.stop();
	}

	@Test
	public void logsInFromWelcomeAfterAWrongPassword() throws Exception {
		u.ca.addAccount(alice, "alice@mail.example", "pw", "");
		u.launch("");
		u.screen(37, 5000);
		u.menu("Login");
		u.screen(35, 2000);
		u.type("alice1");
		u.key(Canvas.DOWN);
		u.type("wrong1");
		u.h.command("Login");
		ContentScreen alert = (ContentScreen) u.h.await(ContentScreen.class, 5000);
		assertEquals("Invalid username or password", ((String[]) FClientUser.get(alert, "contents"))[0]);
		u.h.command("Back");
		u.screen(35, 2000);
		u.type("secret1");
		u.h.command("Login");
		u.h.await(FolderScreen.class, 5000);
		assertTrue(u.rows().toString(), u.rows().contains(" alice@mail.example"));
		assertEquals(alice.ident, ((FClient) u.h.midlet).ident);
	}

	@Test
	public void signsUpFromWelcome() throws Exception {
		u.launch("");
		u.screen(37, 5000);
		u.menu("Signup");
		u.screen(36, 2000);
		for (String field : new String[] {"bobby1", "secret2", "5559876", "bob@example.com"}) {
			u.type(field);
			u.key(Canvas.DOWN);
		}
		u.h.command("Signup");
		u.h.await(FolderScreen.class, 5000);
		CaServer.User bob = u.ca.users.get("bobby1");
		assertEquals("bob@example.com", bob.email);
		assertEquals(bob.ident, ((FClient) u.h.midlet).ident);
	}

	@Test
	public void addsAnAccountAndListsIt() throws Exception {
		u.launch(alice.ident);
		u.h.await(FolderScreen.class, 5000);
		u.key(Canvas.FIRE); // with no account the home screen starts on Add Account
		u.screen(34, 2000);
		u.type("alice@mail.example");
		u.key(Canvas.DOWN);
		u.type("pw");
		u.h.command("Add");
		assertEquals("Account added", FClientUser.get(u.h.await(ContentScreen.class, 5000), "title"));
		assertEquals("alice@mail.example", alice.accounts.get(0).address);
		u.h.key('*');
		u.h.key('0');
		assertTrue(u.rows().toString(), u.rows().contains(" alice@mail.example"));
		u.h.key('*');
		u.h.key('1');
		u.key(Canvas.RIGHT); // the accounts tab
		assertEquals(Arrays.asList("alice@mail.example"), u.rows());
		u.key(Canvas.FIRE); // that account's mail
		assertEquals(Arrays.asList(), u.rows());
		u.menu("Show Accounts");
		assertEquals(Arrays.asList("alice@mail.example"), u.rows());
	}

	@Test
	public void refreshesTheInbox() throws Exception {
		u.ca.addAccount(alice, "alice@mail.example", "pw", "");
		u.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "First", "one");
		u.launch(alice.ident);
		u.h.await(FolderScreen.class, 5000);
		u.h.key('*');
		u.h.key('1');
		assertEquals(Arrays.asList("Carol|First"), u.rows());
		u.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Second", "two");
		u.menu("Refresh Inbox");
		u.h.await(MailboxScreen.class, 5000);
		assertEquals(Arrays.asList("Dave|Second", "Carol|First"), u.rows());
	}

	@Test
	public void readsMailPagesAndItemsAndAFeedItem() throws Exception {
		u.ca.addAccount(alice, "alice@mail.example", "pw", "");
		u.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "Short", "Hello Alice");
		StringBuilder body = new StringBuilder();
		while (body.length() < 12000) body.append("word ").append(body.length()).append(' ');
		u.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Long", body + "THE END");
		u.ca.addFeedItem("News", "Headline", "Feed body text", "");
		u.launch(alice.ident);
		u.h.await(FolderScreen.class, 5000);
		u.h.key('*');
		u.h.key('1');
		assertEquals(Arrays.asList("Dave|Long", "Carol|Short"), u.rows());
		u.key(Canvas.FIRE);
		ContentScreen page = (ContentScreen) u.h.await(ContentScreen.class, 5000);
		assertEquals(20, page.screenId);
		assertEquals(0, page.offset);
		String first = ((String[]) FClientUser.get(page, "contents"))[0];
		assertTrue(first.startsWith("word 5 ") && !first.contains("THE END"));
		u.h.key('*');
		u.key(Canvas.DOWN); // to the bottom, where the Next Page link is
		u.key(Canvas.FIRE);
		page = (ContentScreen) u.await(page, 5000);
		assertEquals(10000, page.offset);
		assertTrue(((String[]) FClientUser.get(page, "contents"))[0].endsWith("THE END"));
		u.h.key('*');
		u.key(Canvas.RIGHT); // next message
		page = (ContentScreen) u.await(page, 5000);
		assertEquals("Hello Alice", ((String[]) FClientUser.get(page, "contents"))[0]);
		u.h.key('*');
		u.key(Canvas.LEFT); // previous message
		page = (ContentScreen) u.await(page, 5000);
		assertTrue(((String[]) FClientUser.get(page, "contents"))[0].startsWith("word 5 "));
		u.h.key('*');
		u.h.key('2');
		assertEquals(Arrays.asList("News|Headline"), u.rows());
		u.key(Canvas.FIRE);
		page = (ContentScreen) u.await(page, 5000);
		assertEquals(21, page.screenId);
		assertEquals("Feed body text", ((String[]) FClientUser.get(page, "contents"))[0]);
	}
}
