/*
 * Covers login, signup, adding a mail account, and the mail, feed and mob-post jobs, each run
 * through FClientDriver against CaServer. The class builds its driver and user in its constructor;
 * JUnit makes one instance per test, so each test starts from a fresh server. The driver is
 * stopped after each test so the page store and statics do not carry over. Mail and accounts
 * seeded before start arrive with the startup refresh, and items added later appear only after an
 * explicit refresh.
 */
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
import unnamed.FormScreen;
import unnamed.MailboxScreen;

/** FClient's session and mail jobs against the stand-in ca.do server. */
public class FClientMailTest {
	/**
	 * One driver, and so one server, per test, since JUnit constructs the class anew for each test
	 * method.
	 */
	private final FClientDriver d;
	private final CaServer.User alice;

	public FClientMailTest() throws Exception {
		d = new FClientDriver();
		// alice exists only on the server: a test starts logged in as her with start(alice), or at
		// Welcome with start(null).
		alice = d.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
	}

	@After
	public void stop() throws Exception {
		d.stop();
	}

	@Test
	public void logsInFromWelcomeAfterAWrongPassword() throws Exception {
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		// Without an ident the client shows Welcome and makes no startup refresh.
		d.start(null);
		d.choose("Login");
		d.await(FormScreen.class, 35);
		// The user name goes into the focused row and the password into the row below it.
		d.fill("alice1", "wrong1");
		d.h.command("Login");
		ContentScreen alert = d.await(ContentScreen.class, 22);
		assertEquals("Invalid username or password", ((String[]) FClientDriver.get(alert, "contents"))[0]);
		// Back returns to the same login form with the focus still on the password row, so only
		// the password is typed again.
		d.h.command("Back");
		d.await(FormScreen.class, 35);
		d.type("secret1");
		d.h.command("Login");
		d.await(FolderScreen.class, 1);
		// rows() indents a folder's expanded subrows by one space, hence the leading space.
		assertTrue(d.rows().toString(), d.rows().contains(" alice@mail.example"));
		// The ident the server gave alice is now the app's.
		assertEquals(alice.ident, d.app.ident);
	}

	@Test
	public void signsUpFromWelcome() throws Exception {
		d.start(null);
		d.choose("Signup");
		d.await(FormScreen.class, 36);
		d.fill("bobby1", "secret2", "5559876", "bob@example.com");
		d.h.command("Signup");
		d.await(FolderScreen.class, 1);
		CaServer.User bob = d.ca.users.get("bobby1");
		assertEquals("bob@example.com", bob.email);
		assertEquals(bob.ident, d.app.ident);
	}

	@Test
	public void addsAnAccountAndListsIt() throws Exception {
		d.start(alice);
		d.game(Canvas.FIRE); // with no account the home screen starts on Add Account
		d.await(FormScreen.class, 34);
		d.fill("alice@mail.example", "pw");
		d.h.command("Add");
		assertEquals("Account added", FClientDriver.get(d.await(ContentScreen.class, 22), "title"));
		assertEquals("alice@mail.example", alice.accounts.get(0).address);
		d.star('0');
		assertTrue(d.rows().toString(), d.rows().contains(" alice@mail.example"));
		d.star('1');
		d.game(Canvas.RIGHT); // the accounts tab
		assertEquals(Arrays.asList("alice@mail.example"), d.rows());
		d.game(Canvas.FIRE); // that account's mail
		// The account's own view is empty, since no mail was seeded.
		assertEquals(Arrays.asList(), d.rows());
		d.choose("Show Accounts");
		assertEquals(Arrays.asList("alice@mail.example"), d.rows());
	}

	@Test
	public void refreshesTheInbox() throws Exception {
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		d.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "First", "one");
		d.start(alice);
		d.star('1');
		// The startup refresh already fetched First, so the inbox lists it without a wait.
		assertEquals(Arrays.asList("Carol|First"), d.rows());
		// Added after start, so it shows only after Refresh Inbox, at the top as the newest.
		d.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Second", "two");
		d.choose("Refresh Inbox");
		d.await(MailboxScreen.class, 10);
		assertEquals(Arrays.asList("Dave|Second", "Carol|First"), d.rows());
	}

	@Test
	public void readsMailPagesAndItemsAndAFeedItem() throws Exception {
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		d.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "Short", "Hello Alice");
		StringBuilder body = new StringBuilder();
		while (body.length() < 12000) body.append("word ").append(body.length()).append(' ');
		d.ca.addMail("alice@mail.example", "Dave", "dave@example.com", "Long", body + "THE END");
		d.ca.addFeedItem("News", "Headline", "Feed body text", "");
		d.start(alice);
		d.star('1');
		assertEquals(Arrays.asList("Dave|Long", "Carol|Short"), d.rows());
		d.game(Canvas.FIRE);
		ContentScreen page = d.await(ContentScreen.class, 20);
		assertEquals(0, page.offset);
		String first = ((String[]) FClientDriver.get(page, "contents"))[0];
		// The first page holds the start of the body and not its end.
		assertTrue(first.startsWith("word 5 ") && !first.contains("THE END"));
		d.h.key('*');
		d.game(Canvas.DOWN); // to the bottom, where the Next Page link is
		d.game(Canvas.FIRE);
		page = d.another(page);
		// The second page starts 10000 characters into the body, so the rest, with THE END, fits
		// on it.
		assertEquals(10000, page.offset);
		assertTrue(((String[]) FClientDriver.get(page, "contents"))[0].endsWith("THE END"));
		d.h.key('*');
		// *RIGHT moves to the next message in the list, Carol's Short.
		d.game(Canvas.RIGHT); // next message
		page = d.another(page);
		assertEquals("Hello Alice", ((String[]) FClientDriver.get(page, "contents"))[0]);
		d.h.key('*');
		d.game(Canvas.LEFT); // previous message
		page = d.another(page);
		assertTrue(((String[]) FClientDriver.get(page, "contents"))[0].startsWith("word 5 "));
		d.star('2');
		// *2 opens the feed list.
		assertEquals(Arrays.asList("News|Headline"), d.rows());
		d.game(Canvas.FIRE);
		page = d.another(page);
		// A feed item opens on screen 21, where mail opens on screen 20.
		assertEquals(21, page.screenId);
		assertEquals("Feed body text", ((String[]) FClientDriver.get(page, "contents"))[0]);
	}

	@Test
	public void refreshShowsTheMobPostsAndAPostReachesTheServer() throws Exception {
		d.ca.addPage("http://start.example/", "Start", "<l 1 3>Mobs</l>");
		d.start(alice);
		// Posted after start, so only the list's Refresh brings them in, newest first.
		CaServer.Entry first = d.ca.addMobPost("Hikers", "Carol", "Saturday at nine");
		d.ca.addMobPost("Hikers", "Dave", "I bring maps");
		d.browse("http://start.example/");
		d.game(Canvas.FIRE);
		d.await(MailboxScreen.class, 10);
		d.choose("Refresh");
		d.await(MailboxScreen.class, 10);
		assertEquals(Arrays.asList("Dave|I bring maps", "Carol|Saturday at nine"), d.rows());
		d.choose("Post");
		d.await(FormScreen.class, 33);
		d.type("See you there");
		d.h.command("Post");
		// The last channel on the server, where the posts above were made.
		CaServer.Channel hikers = d.ca.channels.get(d.ca.channels.size() - 1);
		d.until(() -> hikers.items.size() == 3);
		// The post carries the poster's user name in its name field.
		assertEquals("alice1|See you there", hikers.items.get(2).name + "|" + hikers.items.get(2).email);
		assertTrue(hikers.items.contains(first));
	}
}
