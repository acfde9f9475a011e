/*
 * Reads mail in FMain end to end. Each test starts a mail server with one account and adds its
 * mail, starts the MIDlet for that account and waits for the mail list. It then opens the newest
 * message with FIRE and drives the view through Host commands and keys. The view lays out its text
 * only when painted, so every check of charBuffer, charCount or markers is preceded by paint. The
 * servers field and, in one test, the web field are set by the test and read by the @After method
 * to shut both down.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import server.MailServer;
import server.Servers;
import unnamed.AlertCanvas;
import unnamed.MailComposer;
import unnamed.MailListScreen;
import unnamed.MessageScreen;
import unnamed.UiController;

/** Reading a message in FMain: pages, links, next and previous, against the stand-in mail server. */
public class FMainReadTest {
	private Servers servers;
	/**
	 * Only the link test creates this server, so stop checks it for null before stopping it.
	 */
	private HttpServer web;

	@After
	public void stop() {
		servers.stop();
		if (web != null) {
			web.stop(0);
		}
	}

	/** The text at the start of the view, once painted. */
	static String shown(Host h, MessageScreen view) {
		try {
			// Painting is what lays out the text, so without it charBuffer can still hold the text
			// of an earlier page.
			paint(h);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// At most 30 chars come back, so the substring(0, 20) and substring(0, 24) calls in the
		// test need a page whose text is at least that long.
		return new String(view.charBuffer, 0, Math.min(view.charCount, 30));
	}

	@Test
	public void textAttachmentPagesAndImageAttachment() throws Exception {
		servers = Servers.start(0);
		MailServer.User u = servers.mail.addUser("5550100", "ann@example.com", "pw");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 803; i++) {
			text.append(String.format("line %04d\n", i));
		}
		// The viewer must show this 400x300 picture inside the view's width and height, which the
		// check after View pic.png asserts.
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		servers.mail.addMail(u, "carl@example.com", "Carl", "Files", "See attached.")
				.attach("notes.txt", "text/plain", text.toString().getBytes(StandardCharsets.UTF_8))
				.attach("pic.png", "image/png", png.toByteArray());
		Host h = FMainBase.start(servers.port(), u.pin);
		UiController ui = ((FMain) h.midlet).controller;
		h.await(MailListScreen.class, 10000);
		// FIRE only opens a message once the store holds it, so the test waits for the single item
		// first.
		h.until(() -> ui.messageStore.items.size() == 1, 10000);
		h.key(((Canvas) h.current()).getKeyCode(Canvas.FIRE));
		MessageScreen view = (MessageScreen) h.await(MessageScreen.class, 5000);

		h.command("View notes.txt");
		// Viewing an attachment keeps the same MessageScreen but clears its message.
		h.until(() -> h.current() == view && view.message == null, 5000);
		assertEquals("Next Page\nline 0000\n", shown(h, view).substring(0, 20));
		// FIRE follows the selected link, here Next Page, to the second page.
		h.key(view.getKeyCode(Canvas.FIRE));
		// Both totalLength > 0 and the missing "Next" prefix are required, so the first page is
		// not mistaken for the new one.
		h.until(() -> h.current() == view && view.totalLength > 0 && !shown(h, view).startsWith("Next"), 5000);
		assertEquals("Previous Page\nline 0800\n", shown(h, view).substring(0, 24));
		paint(h); // the short page is read whole: its links at the start and at the end, once
		// Painting a second time must not add the links again: Previous Page at the start and the
		// one at the end give exactly 2.
		assertEquals(2, view.markers.size());
		h.key(Canvas.KEY_NUM3); // forwards a message, not a page
		assertEquals(view, h.current());
		// An empty log shows that none of these steps logged an error.
		assertEquals("[]", ui.settings.logs.toString());
		// FIRE on the selected Previous Page link returns to the first page.
		h.key(view.getKeyCode(Canvas.FIRE));
		h.until(() -> h.current() == view && shown(h, view).startsWith("Next"), 5000);
		h.command("Back");
		// Back leaves the attachment, and the message is set again.
		h.until(() -> h.current() == view && view.message != null, 5000);

		h.command("View pic.png");
		// The image opens in an AlertCanvas in browser mode, and data[1] is only set once the
		// image is loaded.
		h.until(() -> h.current() instanceof AlertCanvas && ((AlertCanvas) h.current()).mode == AlertCanvas.MODE_BROWSER
				&& ((AlertCanvas) h.current()).data[1] != null, 5000);
		Image shownImage = (Image) ((AlertCanvas) h.current()).data[1];
		assertTrue(shownImage.getWidth() <= view.getWidth() && shownImage.getHeight() <= view.getHeight());
		h.command("Back");
		assertEquals(view, h.current());
		assertEquals("[]", ui.settings.logs.toString());
	}

	/** What the device does on each repaint: paints the screen, which lays out the text. */
	static void paint(Host h) throws Exception {
		h.flush();
		// MessageScreen reaches this cast as well, so it has to be an AlertCanvas.
		AlertCanvas c = (AlertCanvas) h.current();
		// The canvas paints into an off-screen image of its own size, just as a device repaint
		// would.
		c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
	}

	/** Holds DOWN until the condition holds: the view scrolls and selects the links it passes. */
	static void scrollUntil(Host h, java.util.function.BooleanSupplier condition) throws Exception {
		int down = ((Canvas) h.current()).getKeyCode(Canvas.DOWN);
		// The key stays pressed while the loop polls, and the finally block releases it even on a
		// timeout.
		h.display().keyPressed(down);
		try {
			h.until(() -> {
				try {
					// Links are selected during layout, so each poll repaints before it tests the
					// condition.
					paint(h);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return condition.getAsBoolean();
			}, 5000);
		} finally {
			h.display().keyReleased(down);
			h.flush();
		}
	}

	static boolean hasCommand(Host h, String label) throws Exception {
		return h.commands().stream().anyMatch(c -> c.getLabel().equals(label));
	}

	@Test
	public void readMoreLinksAndNextPrevious() throws Exception {
		servers = Servers.start(0);
		// Port 0 gives a free port, which is read back below to build the link in the Headline
		// mail.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.start();
		web.createContext("/page.txt", ex -> {
			byte[] text = "Plain page text".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, text.length);
			ex.getResponseBody().write(text);
			ex.close();
		});
		MailServer.User u = servers.mail.addUser("5550100", "ann@example.com", "pw");
		// The dates 1000, 2000 and 3000 order the list Long one, Headline, Mail, so the first FIRE
		// opens Long one.
		servers.mail.addMail(u, "carl@example.com", "Carl", "Mail", "Please write to dora@example.com or call 555 0199.").date = 1000;
		String link = "http://127.0.0.1:" + web.getAddress().getPort() + "/page.txt";
		// The chained assignment sets flags, so the date of this second mail is set through the
		// mailbox at index 1.
		servers.mail.addMail(u, "news@example.com", "News", "Headline", "Story text. More at " + link).flags = 2;
		u.mailbox.get(1).date = 2000;
		StringBuilder longBody = new StringBuilder();
		// "wordN " tokens are added until the body reaches 8000 chars, which takes two Read More
		// steps to load in full.
		for (int i = 0; longBody.length() < 8000; i++) {
			longBody.append("word").append(i).append(' ');
		}
		servers.mail.addMail(u, "long@example.com", "Long", "Long one", longBody.toString()).date = 3000;

		Host h = FMainBase.start(servers.port(), u.pin);
		UiController ui = ((FMain) h.midlet).controller;
		h.await(MailListScreen.class, 10000);
		h.until(() -> ui.messageStore.items.size() == 3, 10000);

		h.key(((Canvas) h.current()).getKeyCode(Canvas.FIRE));
		MessageScreen view = (MessageScreen) h.await(MessageScreen.class, 5000);
		assertEquals("Long one", view.message.subject);
		// Each Read More must grow rawData past the next threshold, 2048 and then 6142 bytes, and
		// after the second the command is gone.
		for (int held : new int[] {2048, 2048 + 4094}) {
			assertTrue(hasCommand(h, "Read More"));
			h.command("Read More");
			h.until(() -> h.current() == view && view.rawData.length > held, 5000);
		}
		assertTrue(!hasCommand(h, "Read More"));
		// rawData holds two UTF strings and then a body prefixed by an unsigned short length.
		DataInputStream blob = new DataInputStream(new ByteArrayInputStream(view.rawData));
		blob.readUTF();
		blob.readUTF();
		byte[] body = new byte[blob.readUnsignedShort()];
		blob.readFully(body);
		// Runs of spaces are collapsed before comparing, so only the words and their order have to
		// match.
		assertEquals(longBody.toString().trim(), new String(body, StandardCharsets.UTF_8).replaceAll(" +", " ").trim());

		// RIGHT moves one message down the list (Long one to Headline) and LEFT moves back up.
		h.key(view.getKeyCode(Canvas.RIGHT));
		h.until(() -> h.current() == view && "Headline".equals(view.message.subject), 5000);
		h.key(view.getKeyCode(Canvas.LEFT));
		h.until(() -> h.current() == view && "Long one".equals(view.message.subject), 5000);
		h.key(view.getKeyCode(Canvas.RIGHT));
		h.until(() -> h.current() == view && "Headline".equals(view.message.subject), 5000);
		assertEquals(1, view.markers.size());
		// The view scrolls down until the URL is selected, and FIRE then opens the page in the
		// same view.
		scrollUntil(h, () -> view.selectedMarker == 0);
		h.key(view.getKeyCode(Canvas.FIRE));
		h.until(() -> h.current() == view && view.message == null, 5000);
		paint(h);
		// The served text must come back in full, apart from surrounding whitespace.
		assertEquals("Plain page text", new String(view.charBuffer, 0, view.charCount).trim());
		h.command("Back");

		h.until(() -> h.current() == view && "Headline".equals(view.message.subject), 5000);
		h.key(view.getKeyCode(Canvas.RIGHT));
		h.until(() -> h.current() == view && "Mail".equals(view.message.subject), 5000);
		// This body has a single marker, and once scrolling selects it the address commands
		// appear.
		assertEquals(1, view.markers.size());
		scrollUntil(h, () -> view.selectedMarker == 0);
		assertTrue(hasCommand(h, "Compose To"));
		// Save Address opens a Form whose email field holds the selected address.
		h.command("Save Address");
		h.await(Form.class, 2000);
		assertEquals("dora@example.com", ui.emailField.getString());
		h.command("Cancel");
		assertEquals(view, h.current());
		h.command("Compose To");
		MailComposer composer = (MailComposer) h.await(MailComposer.class, 2000);
		// The composer's first item names the recipient.
		assertTrue(((StringItem) composer.get(0)).getText().contains("dora@example.com"));
		assertEquals("[]", ui.settings.logs.toString());
	}
}
