/*
 * Tests the contacts list as alice would use it, through FClientDriver against CaServer. Each test
 * seeds one contact, Bob, starts the client and opens the list with the *4 shortcut. It then walks
 * the list's menus and checks both RecordCache.contactStore and what the server holds. Uploads run
 * on FClient's timers, so server-side results are polled with until after a *5 sync or a restart.
 */
package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.CaServer;
import unnamed.AppUtils;
import unnamed.ContentScreen;
import unnamed.FormScreen;
import unnamed.MailboxScreen;
import unnamed.Message;
import unnamed.RecordCache;

/** The contacts list (screen 10): edit, call, compose to, invite, delete, find and keep. */
public class FClientContactsTest extends FClientBase {
	/**
	 * Bob as the server keeps him; his key finds him in alice.contacts, the local store and the
	 * server's deleted list.
	 */
	private CaServer.Entry bob;

	@Before
	public void seed() throws Exception {
		// Runs before each test's start, so Bob is among the contacts FClient fetches in its
		// startup refresh.
		bob = d.ca.addContact(alice, "Bob", "bob@example.com", "(555) 010-1");
	}

	/** Opens the contacts list with *4 and the action popup of its first contact. */
	private MailboxScreen contacts() throws Exception {
		d.star('4');
		// await also waits for the task that showed the list to end, so the first row is ready for
		// the FIRE that opens its popup.
		return d.await(MailboxScreen.class, 10);
	}

	@Test
	public void editSavesTheContactAndUploadsIt() throws Exception {
		d.start(alice);
		contacts();
		d.game(Canvas.FIRE);
		d.choose("Edit");
		d.await(FormScreen.class, 30);
		d.type("Bobby");
		d.h.command("Save");
		d.await(MailboxScreen.class, 10);
		// *5 runs the sync that uploads the edit; until then polls the server's copy under its
		// lock until the new name shows.
		d.star('5');
		d.until(() -> alice.contacts.get(bob.key).name.equals("Bobby"));
	}

	@Test
	public void editOnAnEmptyListDoesNothing() throws Exception {
		// Removing Bob on the server before start leaves the fetched list empty, so Edit has no
		// contact to act on.
		alice.contacts.remove(bob.key);
		d.start(alice);
		MailboxScreen list = contacts();
		d.h.command("Edit");
		assertEquals(list, d.screen());
		// Edit must neither change the screen nor leave a log line for the edit job.
		assertFalse(AppUtils.getLogText().contains("33-Edit"));
	}

	@Test
	public void aNewContactGetsTheKeyTheServerGivesIt() throws Exception {
		d.start(alice);
		contacts();
		d.choose("New Contact");
		d.await(FormScreen.class, 30);
		d.fill("Dan", "dan@example.com");
		d.h.command("Save");
		d.await(MailboxScreen.class, 10);
		d.star('5');
		Message dan = RecordCache.contactStore.findByEmail("dan@example.com");
		// The new contact's key is 0 until the server's reply sets it; the same Message object
		// must then be found by key, so the store updates it in place rather than adding a second
		// item.
		d.until(() -> alice.contacts.size() == 2 && dan.key != 0);
		assertEquals("Dan", alice.contacts.get(dan.key).name);
		assertEquals(dan, RecordCache.contactStore.itemByKey(dan.key));
	}

	@Test
	public void refreshContactsTakesTheServersList() throws Exception {
		d.start(alice);
		// Both changes happen on the server after start, so only the Refresh Contacts step can
		// bring Eve in and drop Bob.
		d.ca.addContact(alice, "Eve", "eve@example.com", "");
		alice.contacts.remove(bob.key);
		contacts();
		d.choose("Refresh Contacts");
		d.until(() -> RecordCache.contactStore.head.next.name.equals("Eve"));
		// The store links its items in a ring from head: when head.next.next is head again, Eve is
		// the only item left.
		assertEquals(RecordCache.contactStore.head, RecordCache.contactStore.head.next.next);
		assertEquals(null, RecordCache.contactStore.itemByKey(bob.key));
	}

	@Test
	public void callHandsTheNumberToThePlatform() throws Exception {
		d.start(alice);
		contacts();
		d.game(Canvas.FIRE);
		d.choose("Call");
		// The number "(555) 010-1" goes out as a tel: request with its spaces, brackets and dash
		// dropped, giving "5550101".
		assertEquals("[tel:5550101]", d.h.platformRequests.toString());
	}

	@Test
	public void composeToAndInviteSendMailToTheContact() throws Exception {
		d.start(alice);
		contacts();
		d.game(Canvas.FIRE);
		d.choose("Compose");
		d.await(FormScreen.class, 32);
		d.fill("Lunch", "At noon?"); // the subject and the body
		d.h.command("Send");
		d.await(ContentScreen.class, 22); // Message Sent
		contacts();
		d.game(Canvas.FIRE);
		d.choose("Invite");
		d.await(FormScreen.class, 32);
		d.h.command("Send");
		// Sending with an empty body raises a confirm popup, whose Send entry is chosen here.
		d.choose("Send"); // with an empty body
		d.await(ContentScreen.class, 22);
		assertEquals("bob@example.com", alice.sent.get(0).to[1]);
		assertEquals("Lunch", alice.sent.get(0).subject);
		assertEquals(5, alice.sent.get(1).mode);
		assertEquals("bob@example.com", alice.sent.get(1).to[1]);
	}

	@Test
	public void deleteIsUploadedEvenAfterARestart() throws Exception {
		d.start(alice);
		contacts();
		d.game(Canvas.FIRE);
		d.choose("Delete");
		d.choose("Delete"); // confirmed
		// The delete empties the local store at once, before any sync.
		assertEquals(RecordCache.contactStore.head, RecordCache.contactStore.head.next);
		// Restarting before a sync means the delete can only reach the server from what the stores
		// kept across the run.
		d.restart(alice);
		d.until(() -> alice.deletedContacts.contains(bob.key));
		assertTrue(alice.contacts.isEmpty());
		assertEquals(RecordCache.contactStore.head, RecordCache.contactStore.head.next);
	}

	@Test
	public void findKeepsAFoundUserAsContact() throws Exception {
		d.ca.addUser("carol", "pw", "5550200", "carol@example.com");
		d.start(alice);
		contacts();
		d.choose("Find Contacts");
		// Kept to check that Find Again returns to this same form object.
		FormScreen find = d.await(FormScreen.class, 39);
		d.type("car");
		d.h.command("Find");
		d.await(MailboxScreen.class, 13);
		d.choose("Find Again");
		assertEquals(find, d.screen());
		d.h.command("Find");
		d.await(MailboxScreen.class, 13);
		d.h.command("Keep");
		MailboxScreen list = d.await(MailboxScreen.class, 10);
		// carol sorts after Bob, so she is the second item after head.
		assertEquals("carol", RecordCache.contactStore.head.next.next.name);
		d.star('5');
		d.until(() -> alice.contacts.size() == 2);
	}
}
