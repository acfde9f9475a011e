package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.CaServer;
import unnamed.Account;
import unnamed.AppUtils;
import unnamed.BaseScreen;
import unnamed.ContentScreen;
import unnamed.FormScreen;
import unnamed.MailboxScreen;
import unnamed.Message;
import unnamed.RecordCache;

/** The rules the jobs rest on: item flags 1, 16 and 64 and their sync; the order of the lists; memory reclaim. */
public class FClientItemsTest extends FClientBase {
	/**
	 * The server's copies; their keys are the keys the client stores them under.
	 */
	private CaServer.Mail first, second;

	@Before
	public void seed() throws Exception {
		first = d.ca.addMail("alice@mail.example", "Bob", "bob@example.com", "First", "One");
		second = d.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "Second", "Two");
	}

	/**
	 * The client's copy of a mail, by the server's key; null once the store has dropped it.
	 */
	private Message item(CaServer.Mail mail) {
		return RecordCache.inboxStore.itemByKey(mail.key);
	}

	@Test
	public void markReadAndUnreadCountsAndSyncs() throws Exception {
		d.start(alice);
		d.star('1');
		d.await(MailboxScreen.class, 10);
		assertEquals(2, RecordCache.inboxStore.unreadCount);
		// *9 toggles the read state of the selected mail; flag 64 stays set beside 1 until the
		// change has been synced.
		d.star('9'); // the newest, Second
		assertEquals(1 | 64, item(second).flags);
		assertEquals(1, RecordCache.inboxStore.unreadCount);
		// The account folder's refCount follows the unread mail: with Second read, only First
		// counts.
		assertEquals(1, item(second).folder.refCount);
		// The server's read flag and flags back to 1 show the sync ran; the second *9 then undoes
		// it by the same path, ending at flags 0.
		d.until(() -> second.read && item(second).flags == 1);
		d.star('9');
		assertEquals(2, RecordCache.inboxStore.unreadCount);
		d.until(() -> !second.read && item(second).flags == 0);
		// First was never selected, so the toggles touch only the selected mail.
		assertFalse(first.read);
	}

	@Test
	public void aReadFlagNotSyncedYetIsSentAfterARestart() throws Exception {
		d.start(alice);
		d.star('1');
		d.await(MailboxScreen.class, 10);
		d.star('9');
		// The pending change then lives only in the stores the first run left, and the new run
		// must find and send it.
		d.restart(alice); // before the sync a second later
		d.until(() -> second.read && item(second).flags == 1);
		assertEquals(1, RecordCache.inboxStore.unreadCount);
	}

	@Test
	public void deletedMailIsHiddenThenRemovedOnTheServersEcho() throws Exception {
		d.start(alice);
		d.star('1');
		MailboxScreen inbox = d.await(MailboxScreen.class, 10);
		d.star('7');
		d.choose("Delete");
		Message deleted = item(second);
		// The deleted mail stays in the store, flagged 16 and unsynced, but is hidden from the
		// list, so the selection moves on to First.
		assertEquals(16 | 64, deleted.flags);
		// Second was unread, so the delete lowers the count from 2 to 1; its later removal must
		// not lower it again.
		assertEquals(1, RecordCache.inboxStore.unreadCount);
		assertEquals(item(first), inbox.selectedContact());
		// The mail leaves the store only once the server's reply no longer lists it.
		d.until(() -> item(second) == null);
		assertFalse(d.ca.mailboxes.get("alice@mail.example").contains(second));
		assertEquals(1, RecordCache.inboxStore.unreadCount);
	}

	@Test
	public void anAccountIndexCountsNoDeletedMail() throws Exception {
		d.start(alice);
		d.star('1');
		d.await(MailboxScreen.class, 10);
		d.star('7');
		d.choose("Delete");
		// Taken before the handler is swapped, to write the same account id into the hand-built
		// reply.
		long account = item(first).folder.id;
		d.servers.http.removeContext("/ca.do"); // before the server hears of the delete, it sends the account list
		d.servers.http.createContext("/ca.do", ex -> {
			ex.getRequestBody().close();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			// The body is framed below as a false boolean, the body's length and the body, so the
			// content length is 5 plus the body size: 1 byte for the boolean and 4 for the int.
			o.writeInt(14);
			o.writeShort(1);
			o.writeLong(account);
			o.writeByte(0);
			o.writeUTF("alice@mail.example");
			o.writeInt(0);
			ex.sendResponseHeaders(200, 5 + b.size());
			DataOutputStream out = new DataOutputStream(ex.getResponseBody());
			out.writeBoolean(false);
			out.writeInt(b.size());
			b.writeTo(out);
			ex.close();
		});
		// The folder object before the sync; the reply's account list must replace it.
		Account before = item(first).folder;
		d.star('5');
		d.until(() -> item(first).folder != before);
		assertEquals(1, item(first).folder.refCount); // First alone: Second is deleted
	}

	@Test
	public void listsStayInOrderWhenAnItemIsSortedAgain() throws Exception {
		CaServer.Entry older = d.ca.addAd("Older", "http://a.example/");
		CaServer.Entry newer = d.ca.addAd("Newer", "http://b.example/");
		d.ca.addContact(alice, "Bob", "bob@example.com", "");
		CaServer.Entry cathy = d.ca.addContact(alice, "Cathy", "cathy@example.com", "");
		d.ca.addUser("carol", "pw", "5550200", "carol@example.com");
		d.ca.addUser("carl", "pw", "5550300", "carl@example.com");
		d.start(alice);
		synchronized (d.ca) {
			// Raised above the newer ad's date, so the next sync sorts the existing item again
			// instead of adding it.
			older.date = newer.date + 1; // the older ad comes again, now the newest
		}
		d.star('5');
		d.until(() -> RecordCache.adStore.head.next.key == older.key);
		// The newer ad comes right after, so the moved item was unlinked from its old place, not
		// left there twice.
		assertEquals(newer.key, (long) RecordCache.adStore.head.next.next.key);
		d.star('4');
		d.await(MailboxScreen.class, 10);
		assertEquals(Arrays.asList("Bob|bob@example.com", "Cathy|cathy@example.com"), d.rows());
		synchronized (d.ca) {
			// Changed under the same lock that until reads the server's state with.
			cathy.name = "Al"; // renamed elsewhere: Cathy now sorts first
		}
		d.choose("Refresh Contacts");
		d.until(() -> RecordCache.contactStore.findByEmail("cathy@example.com").name.equals("Al"));
		d.await(MailboxScreen.class, 10); // back from the refresh's progress screen
		assertEquals(Arrays.asList("Al|cathy@example.com", "Bob|bob@example.com"), d.rows());
		assertEquals("Al <cathy@example.com>", RecordCache.contactStore.head.next.getDisplayName()); // the row's label
		d.choose("Find Contacts");
		d.await(FormScreen.class, 39);
		d.type("car");
		d.h.command("Find");
		d.await(MailboxScreen.class, 13); // carol, carl
		// DOWN moves from carol to carl, the second user found.
		d.game(Canvas.DOWN);
		d.h.command("Keep");
		d.await(MailboxScreen.class, 10);
		assertEquals(Arrays.asList("Al|cathy@example.com", "Bob|bob@example.com", "carl|carl@example.com"), d.rows());
		d.game(Canvas.DOWN);
		d.game(Canvas.DOWN);
		// Two DOWNs reach carl, the third row, and FIRE opens his action popup.
		d.game(Canvas.FIRE);
		d.choose("Edit");
		d.await(FormScreen.class, 30);
		d.type("Aaron"); // carl now sorts first
		d.h.command("Save");
		d.await(MailboxScreen.class, 10);
		// The renamed item moves from the bottom of the list to the top.
		assertEquals(Arrays.asList("Aaron|carl@example.com", "Al|cathy@example.com", "Bob|bob@example.com"), d.rows());
	}

	@Test
	public void reclaimDropsCachedMessagesAndBrowsingScreens() throws Exception {
		// Page A links to page B, so browsing leaves a chain of page screens behind the URL form.
		d.ca.addPage("http://a.example/", "A", "<l 2 http://b.example/>B</l>");
		d.ca.addPage("http://b.example/", "B", "Page B");
		d.start(alice);
		d.star('1');
		d.await(MailboxScreen.class, 10);
		d.game(Canvas.FIRE);
		d.await(ContentScreen.class, 20);
		// Opening Second keeps its body in a loader on the item.
		assertNotNull(item(second).loader);
		d.star('0');
		d.choose("Browse URL");
		FormScreen url = d.await(FormScreen.class, 38);
		d.type("http://a.example/");
		d.h.command("Go");
		BaseScreen pageA = d.await(ContentScreen.class, 23);
		d.game(Canvas.DOWN);
		d.game(Canvas.FIRE);
		d.until(() -> d.screen().screenId == 23 && d.screen() != pageA);
		BaseScreen pageB = d.screen();
		// Memory stays short, so all that can go goes. (Requests reclaim too, by the heap's real state.)
		d.app.reclaimMemory(Long.MAX_VALUE);
		assertNull(item(second).loader);
		// Page A's screen was dropped from the back chain: page B now goes straight back to the
		// URL form.
		assertEquals(url, pageB.previousScreen);
		d.star('1');
		// With its loader gone, Second's body has to be fetched from the server again.
		d.game(Canvas.FIRE); // fetched again
		d.await(ContentScreen.class, 20);
		assertNotNull(item(second).loader);
	}

	@Test
	public void runningOutOfMemoryInARequestIsReportedAndSurvived() throws Exception {
		d.start(alice);
		d.servers.http.removeContext("/ca.do");
		d.servers.http.createContext("/ca.do", ex -> { // a reply too large to unpack
			ex.getRequestBody().close();
			ex.sendResponseHeaders(200, 5);
			DataOutputStream out = new DataOutputStream(ex.getResponseBody());
			// A header of true and a length of Integer.MAX_VALUE with no body after; the content
			// length 5 covers just the boolean and the int.
			out.writeBoolean(true);
			out.writeInt(Integer.MAX_VALUE);
			ex.close();
		});
		d.star('5');
		d.until(() -> d.screen().screenId == 22);
		// The failed request ends on screen 22 with the error as its title.
		assertEquals("Out of Memory", FClientDriver.get(d.screen(), "title"));
		assertTrue(AppUtils.getLogText().contains("\n32-"));
		d.h.command("Back");
		// The app still takes keys after Back, so the failure left no job stuck.
		d.star('4'); // still answers keys
		d.await(MailboxScreen.class, 10);
	}
}
