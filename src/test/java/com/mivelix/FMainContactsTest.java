/*
 * Tests FMain's contact book through its screens. Opening Contacts syncs the server's contacts
 * into the app's contact store, which stored() reads back for comparison. New and Edit go through
 * the shared form helper, and Sync Contacts pushes local changes that the server must then show. A
 * long list is checked for painting after deletes, and Find More fetches a server contact that
 * Keep stores and Compose To addresses.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import host.Host;
import unnamed.Contact;
import unnamed.ContactListScreen;
import unnamed.MailComposer;

/** FMain's contact book against the stand-in server: sync, new, edit, delete, Find More, Compose To. */
public class FMainContactsTest extends FMainBase {
	/** Starts FMain on the mail list and opens Contacts, which syncs them on first use. */
	private Host openContacts() throws Exception {
		Host h = startMe();
		h.command("Contacts");
		h.await(ContactListScreen.class, 10000);
		return h;
	}

	private String stored(Host h) {
		// Lists each contact as name/address/phone, separated by spaces and trimmed, in store
		// order.
		Vector<?> v = ((FMain) h.midlet).controller.contactStore.getContacts();
		StringBuilder b = new StringBuilder();
		for (Object o : v) {
			Contact c = (Contact) o;
			b.append(c.displayName).append('/').append(c.address).append('/').append(c.phone).append(' ');
		}
		return b.toString().trim();
	}

	private void fill(Host h, String name, String email, String phone) throws Exception {
		// Form fields 0, 1 and 2 take the name, address and phone, and Save returns to the list.
		Form form = (Form) h.await(Form.class, 2000);
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(email);
		((TextField) form.get(2)).setString(phone);
		h.command("Save");
		h.await(ContactListScreen.class, 2000);
	}

	@Test
	public void syncNewEditDeleteAndSyncBack() throws Exception {
		servers.mail.addContact(me, "Ann", "ann@example.com", "5551");
		Host h = openContacts();
		assertEquals("Ann/ann@example.com/5551", stored(h));
		// The list canvas is kept for its key codes, which later presses reuse.
		Canvas list = (Canvas) h.current();
		// FIRE on the first row opens the New Contact form.
		h.key(list.getKeyCode(Canvas.FIRE));
		assertEquals("New Contact", h.current().getTitle());
		fill(h, "Bob", "bob@example.com", "5552");
		// Edit opens the contact just saved, so saving again replaces it rather than adding
		// another.
		h.command("Edit");
		assertEquals("Bob", ((TextField) ((Form) h.current()).get(0)).getString());
		fill(h, "Bobby", "bob@example.com", "5559");
		assertEquals("Ann/ann@example.com/5551 Bobby/bob@example.com/5559", stored(h));
		// UP moves onto the first contact; Delete removes it, and the sync that follows must
		// remove it from the server too.
		h.key(list.getKeyCode(Canvas.UP));
		h.command("Delete");
		h.command("Sync Contacts");
		h.await(ContactListScreen.class, 10000);
		// The server applies the sync on its own time, so this polls for up to five seconds.
		for (long end = System.currentTimeMillis() + 5000; me.contacts.containsKey("ann@example.com"); Thread.sleep(50)) {
			assertTrue("server drops Ann", System.currentTimeMillis() < end);
		}
		assertEquals("Bobby 5559", me.contacts.get("bob@example.com").name + " " + me.contacts.get("bob@example.com").phone);
		assertEquals("Bobby/bob@example.com/5559", stored(h));
	}

	/** A letter key after deleting from the end of a list longer than the screen: the list still paints, on the contact. */
	@Test
	public void letterKeyAfterDeletingFromTheEndOfALongList() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Only the first contact's name begins with A.
			servers.mail.addContact(me, (i == 0 ? "Ann " : "Max ") + i, "c" + i + "@example.com", "");
		}
		Host h = openContacts();
		Canvas list = (Canvas) h.current();
		// UP selects the last contact, so the six deletes remove contacts from the list's end.
		h.key(list.getKeyCode(Canvas.UP));
		for (int i = 0; i < 6; i++) {
			h.command("Delete");
		}
		// 2, the letter key for A to C, jumps to the one contact whose name starts with A;
		// painting after that must log nothing.
		h.key(Canvas.KEY_NUM2);
		FMainReadTest.paint(h);
		assertEquals("[]", ((FMain) h.midlet).controller.settings.logs.toString());
		h.command("Edit");
		assertEquals("Ann 0", ((TextField) ((Form) h.current()).get(0)).getString());
	}

	@Test
	public void findMoreKeepsServerContactAndComposesToIt() throws Exception {
		Host h = openContacts();
		// Added after the app's first sync, this contact can reach the app only through Find More.
		servers.mail.addContact(me, "Zed", "zed@example.com", "");
		h.command("Find More");
		Form find = (Form) h.await(Form.class, 2000);
		((TextField) find.get(0)).setString("zed");
		h.command("Find");
		h.await(ContactListScreen.class, 10000);
		// Keep stores the found contact, and Compose To opens the composer addressed to it, with
		// item 0 showing "Name <address>".
		h.command("Keep");
		h.command("Compose To");
		MailComposer composer = (MailComposer) h.await(MailComposer.class, 2000);
		assertEquals("Zed <zed@example.com>", ((StringItem) composer.get(0)).getText());
		((TextField) composer.get(4)).setString("Hi Zed");
		h.command("Send");
		// Polls the sent list until the mail shows up or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; me.sent.isEmpty(); Thread.sleep(50)) {
			assertTrue("mail sent", System.currentTimeMillis() < end);
		}
		assertEquals("[zed@example.com]", me.sent.get(0).to.toString());
	}
}
