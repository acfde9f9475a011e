/*
 * Tests FMain's settings form, its saved state, the help and log screens and error reporting. It
 * uses the servers, me account and start helpers inherited from FMainBase. Uploads to the mail
 * server land in servers.mail.logs, which awaitLog polls. The exit test stops the MIDlet, empties
 * the server mailbox and restarts with Host.restart, so any mail and settings seen afterwards must
 * have been kept on the device.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import host.Host;
import unnamed.AlertCanvas;
import unnamed.MailListScreen;
import unnamed.UiController;

/** FMain's settings, help, log view, status and error reports, and exit with its state kept for the next start. */
public class FMainSettingsTest extends FMainBase {
	private UiController ui(Host h) {
		return ((FMain) h.midlet).controller;
	}

	private String[] awaitLog(int n) throws InterruptedException {
		// Polls every 50 ms for up to 10 s until at least n uploads have arrived.
		for (long end = System.currentTimeMillis() + 10000; servers.mail.logs.size() < n; Thread.sleep(50)) {
			assertTrue("log sent", System.currentTimeMillis() < end);
		}
		// n counts from 1, so awaitLog(1) returns the first upload.
		return servers.mail.logs.get(n - 1);
	}

	/** Minutes after midnight of a time row such as " 1:30pm". */
	private static int minutes(String row) {
		// Drops the two-letter am/pm suffix and splits what remains into hour and minute.
		String[] hm = row.trim().substring(0, row.trim().length() - 2).split(":");
		// Example: " 1:30pm" gives 1 % 12 * 60 + 30 + 720 = 810, and "12:00am" gives 0 because 12
		// % 12 is 0.
		return Integer.parseInt(hm[0]) % 12 * 60 + Integer.parseInt(hm[1]) + (row.endsWith("pm") ? 720 : 0);
	}

	/** The time rows are 30 minutes apart around the current time; run where it is 12 o'clock, the hour Calendar.HOUR calls 0. */
	@Test
	public void settingsSaveFontAndTimeOffset() throws Exception {
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// The offset moves local time into the 12 o'clock hour; with utcHour 15, for example, it
		// is -3 hours.
		TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
		Host h = startMe();
		h.command("Settings");
		Form form = (Form) h.await(Form.class, 2000);
		ChoiceGroup font = (ChoiceGroup) form.get(0), time = (ChoiceGroup) form.get(1);
		assertEquals(1, font.getSelectedIndex());
		// 48 rows cover 24 hours in steps of 30 minutes.
		assertEquals(48, time.size());
		for (int i = 1; i < 48; i++) {
			// Each row must be 30 minutes after the one before, with the step past midnight
			// wrapping through % 1440.
			assertEquals(time.getString(i), (minutes(time.getString(i - 1)) + 30) % 1440, minutes(time.getString(i)));
		}
		font.setSelectedIndex(2, true);
		// Moving the selection three rows back is 3 x 30 = 90 minutes earlier, which the check for
		// -90 below expects.
		time.setSelectedIndex(time.getSelectedIndex() - 3, true);
		h.command("Save");
		h.await(MailListScreen.class, 2000);
		// Font choice 2 maps to Font.SIZE_LARGE.
		assertEquals(Font.SIZE_LARGE, ui(h).settings.getPrimaryFont().getSize());
		assertEquals(-90, ui(h).settings.getTimeOffset());
	}

	@Test
	public void exitKeepsMailAndSettingsForNextStart() throws Exception {
		servers.mail.addMail(me, "bob@example.com", "Bob", "One", "1");
		servers.mail.addMail(me, "bob@example.com", "Bob", "Two", "2");
		Host h = startMe();
		for (long end = System.currentTimeMillis() + 10000; ui(h).messageStore.countVisible() < 2; Thread.sleep(50)) {
			assertTrue("mail arrives", System.currentTimeMillis() < end);
		}
		h.command("Settings");
		((ChoiceGroup) ((Form) h.await(Form.class, 2000)).get(0)).setSelectedIndex(0, true);
		h.command("Save");
		h.await(MailListScreen.class, 2000);
		h.command("Exit");
		// Exit drops the controller.
		assertTrue(((FMain) h.midlet).controller == null);

		// With the server mailbox empty, the two messages after the restart can only come from
		// storage on the device.
		me.mailbox.clear();
		h = Host.restart("com.mivelix.FMain", props(servers.port(), me.pin));
		h.await(MailListScreen.class, 10000);
		for (long end = System.currentTimeMillis() + 5000; ui(h).messageStore.countVisible() < 2; Thread.sleep(50)) {
			assertTrue("stored mail comes back", System.currentTimeMillis() < end);
		}
		assertEquals(Font.SIZE_SMALL, ui(h).settings.getPrimaryFont().getSize());
		h.command("Settings");
		assertEquals(0, ((ChoiceGroup) ((Form) h.await(Form.class, 2000)).get(0)).getSelectedIndex());
	}

	@Test
	public void helpTopicAndSendStatusFromLog() throws Exception {
		Host h = startMe();
		h.command("Help");
		List help = (List) h.await(List.class, 2000);
		help.setSelectedIndex(1, true);
		h.command("Read");
		AlertCanvas topic = (AlertCanvas) h.await(AlertCanvas.class, 2000);
		assertEquals("When reading a message", topic.data[0]);
		// A help topic's body is a char array in data[1].
		assertTrue(String.valueOf((char[]) topic.data[1]).contains("Press 1 to reply"));
		h.command("Ok");
		h.await(List.class, 2000);
		h.command("Log");
		h.command("Send Status");
		String[] sent = awaitLog(1);
		// Each upload is a String array holding the sender's pin and then the text.
		assertEquals(me.pin, sent[0]);
		assertTrue(sent[1], sent[1].startsWith("[STATUS] \nClV: "));
		h.await(MailListScreen.class, 5000);
	}

	@Test
	public void startErrorIsReportedWithSendError() throws Exception {
		String ident = "12345678901";
		Host h = start(servers.port(), ident);
		// The port setting fills in once the first start has finished its network test, and only
		// then is the restart made.
		for (long end = System.currentTimeMillis() + 5000; ui(h).settings.getPort().length() == 0; Thread.sleep(50)) {
			assertTrue("network tested", System.currentTimeMillis() < end);
		}
		// A restart with the same ident opens on an Error alert, and Send Error uploads it.
		h = Host.restart("com.mivelix.FMain", props(servers.port(), ident));
		AlertCanvas error = (AlertCanvas) h.await(AlertCanvas.class, 5000);
		assertEquals("Error", error.data[0]);
		h.command("Send Error");
		String[] sent = awaitLog(1);
		assertEquals(ident, sent[0]);
		assertTrue(sent[1], sent[1].startsWith("[ERROR] "));
	}
}
