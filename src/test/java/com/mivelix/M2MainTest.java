/*
 * Tests M2Main's extra jobs: phone calls, opening links, the upgrade and forum links, the device
 * report and mailing a camera photo. Each test starts M2Main as me, waits for its main list, and
 * either checks h.platformRequests for the tel: and http URLs handed to the platform or checks the
 * account state on the mail server. key waits until the display worker has no task left, and press
 * keeps pressing until a command appears, so later steps see a screen that has settled. The @After
 * method exits the controller and clears the camera property that the photo test sets.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import host.Host;
import server.MailServer;
import unnamed.ActionMenu;
import unnamed.AlertCanvas;
import unnamed.ContactListScreen;
import unnamed.LinkActionScreen;
import unnamed.MailListScreen;
import unnamed.MessageScreen;
import unnamed.UiWorker;

/** M2Main's jobs: calls, links, the forum and upgrade, the device report and FotoMail, against the stand-in mail server. */
public class M2MainTest extends FMainBase {
	private Host h;

	@After
	public void stop() {
		if (h != null) {
			((FMain) h.midlet).controller.exit();
		}
		System.clearProperty("video.snapshot.encodings");
	}

	/** Starts M2Main as me and waits for its main list. */
	private MailListScreen start() throws Exception {
		h = Host.start("com.mivelix.M2Main", props(servers.port(), me.pin));
		// The main list is awaited as an ActionMenu and cast to MailListScreen, so it has to be
		// both.
		return (MailListScreen) h.await(ActionMenu.class, 10000);
	}

	/** Presses the key of a game action until the current screen offers the command. */
	private Command press(int gameAction, String label, int priority) throws Exception {
		// Commands are checked before each of up to 20 presses, so a command already offered
		// returns at once; the priority tells apart same-label commands such as Call at 1 and at
		// 2.
		for (int i = 0; i < 20; i++) {
			for (Command c : h.commands()) {
				if (c.getLabel().equals(label) && c.getPriority() == priority) {
					return c;
				}
			}
			key(gameAction);
		}
		throw new AssertionError("no " + label + " on " + h.current());
	}

	/** Presses the key of a game action and waits until the display worker has run the scroll it started. */
	private void key(int gameAction) throws Exception {
		h.key(((Canvas) h.current()).getKeyCode(gameAction));
		UiWorker worker = ((FMain) h.midlet).controller.keyRepeater;
		// Reflection reads the private lock and currentTask fields by name, so renaming them in
		// UiWorker breaks this helper.
		Field lock = UiWorker.class.getDeclaredField("lock"), task = UiWorker.class.getDeclaredField("currentTask");
		lock.setAccessible(true);
		task.setAccessible(true);
		for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(10)) {
			// currentTask is read while holding the worker's lock object, and a null value means
			// the scroll has run.
			synchronized (lock.get(worker)) {
				if (task.get(worker) == null) {
					return;
				}
			}
			assertTrue("display worker still busy", System.currentTimeMillis() < end);
		}
	}

	/** Waits until the condition holds, reading under the mail server's lock: its state as whole requests left it. */
	private void until(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
			// The condition runs while holding the servers.mail monitor, so it does not read state
			// that a request is partway through changing.
			synchronized (servers.mail) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}


	private MessageScreen openMessage(String body) throws Exception {
		servers.mail.addMail(me, "bob@example.com", "Bob", "Hello", body);
		MailListScreen list = start();
		until(() -> list.folder.countVisible() > 0);
		h.command("Read");
		// The message opens as a LinkActionScreen, cast to MessageScreen.
		return (MessageScreen) h.await(LinkActionScreen.class, 5000);
	}

	@Test
	public void callsAndOpensLinksOfAMessage() throws Exception {
		openMessage("Call me at 202-555-0123 or see www.example.org/x today.");
		// Pressing DOWN first selects the phone number (Call at priority 1), then the link (Go
		// to).
		h.command(press(Canvas.DOWN, "Call", 1));
		h.command(press(Canvas.DOWN, "Go to", 1));
		assertEquals("[tel:2025550123, http://www.example.org/x]", h.platformRequests.toString());
	}

	@Test
	public void callPhoneNumberBoxRefusesEmptyAndPrefixesLongNumbers() throws Exception {
		MessageScreen view = openMessage("Nothing to call here.");
		h.command(press(Canvas.DOWN, "Call", 2));
		TextBox box = (TextBox) h.current();
		assertEquals("Call Phone Number", box.getTitle());
		// A leading + is kept, while spaces, brackets and dashes are dropped.
		for (String number : new String[] {"+1 (202) 555-0123", "202 555 0123"}) {
			box.setString(number);
			h.command("Call");
		}
		assertEquals("[tel:+12025550123, tel:2025550123]", h.platformRequests.toString());
		h.command("Back");
		assertEquals(view, h.current());
		h.command(press(Canvas.DOWN, "Call", 2));
		// An empty box shows Invalid Phone Number and makes no request, so the count stays at 2.
		h.command("Call");
		assertEquals("Invalid Phone Number", new String((char[]) ((AlertCanvas) h.current()).data[1]));
		assertEquals(2, h.platformRequests.size());
	}

	@Test
	public void callsAContact() throws Exception {
		servers.mail.addContact(me, "Carol", "carol@example.com", "+44 20 7946 0958");
		start();
		h.command("Contacts");
		h.await(ContactListScreen.class, 5000);
		h.command(press(Canvas.DOWN, "Call", 2));
		// The contact's number is reduced to + and digits.
		assertEquals("[tel:+442079460958]", h.platformRequests.toString());
	}

	@Test
	public void opensTheJadLink() throws Exception {
		start();
		h.command("Mobile Web");
		assertEquals("[http://127.0.0.1:8180/m]", h.platformRequests.toString());
	}

	@Test
	public void opensTheUpgradeAndForumLinks() throws Exception {
		// The server's version, 1.1.0, is higher than the 1.0.0 the client reports as f.cv, and
		// the start then opens the Upgrade form.
		servers.mail.currentVersion = "1.1.0";
		start();
		assertEquals("Upgrade drizzle!", h.await(Form.class, 5000).getTitle());
		h.command("Ok");
		h.await(ActionMenu.class, 5000);
		h.command("Help");
		List help = (List) h.current();
		help.setSelectedIndex(4, true);
		assertEquals("Go to Drizzle Forum", help.getString(4));
		h.command("Read");
		// Ok on the upgrade form opened the first URL and the forum help entry the second, and the
		// help list stays current.
		assertEquals("[http://127.0.0.1/MailSuite.jad?o=t, http://forum.mailapp.example/m]", h.platformRequests.toString());
		assertEquals(help, h.current());
	}

	@Test
	public void reportsTheDeviceWithGetNewMessages() throws Exception {
		start();
		// The device map is filled when the client asks for new messages, which start triggers.
		until(() -> !me.device.isEmpty());
		assertEquals("1.0.0", me.device.get("f.cv"));
		assertEquals("131072", me.device.get("f.mds"));
		assertEquals("MicroEmulator-2.0", me.device.get("microedition.platform"));
		assertEquals("true", me.device.get("javax.microedition.media.control.VideoControl"));
		assertEquals("false", me.device.get("javax.bluetooth.LocalDevice"));
		// Six fixed keys plus one per FMain property name and one per M2Main class name.
		assertEquals(6 + FMain.propertyNames.length + M2Main.classNames.length, me.device.size());
	}

	@Test
	public void mailsAPhotoFromTheCamera() throws Exception {
		// Sets the emulated camera's snapshot encoding, 160x120 JPEG; stop clears it again.
		System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120");
		servers.mail.addContact(me, "Carol", "carol@example.com", "");
		start();
		h.command("FotoMail");
		h.command("Take Photo");
		Form preview = (Form) h.await(Form.class, 5000);
		assertTrue(preview.get(0) instanceof javax.microedition.lcdui.ImageItem);
		h.command("Send Photo");
		h.await(ContactListScreen.class, 5000);
		// DOWN selects Carol in the contact list before Add.
		h.key(((Canvas) h.current()).getKeyCode(Canvas.DOWN));
		h.command("Add");
		h.command("Next");
		h.command("Send");
		until(() -> !me.sent.isEmpty());
		MailServer.Mail sent = me.sent.get(0);
		assertEquals("[carol@example.com]", sent.to.toString());
		MailServer.Attachment photo = sent.attachments.get(0);
		assertEquals("photo1 image/jpeg", photo.name + " " + photo.mime);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the attachment is the camera's JPEG.
		assertEquals(0xFF, photo.data[0] & 0xFF);
		assertEquals(0xD8, photo.data[1] & 0xFF);
	}
}
