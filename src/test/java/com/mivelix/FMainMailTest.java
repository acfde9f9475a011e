package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import host.Host;
import server.MailServer;
import server.Servers;
import unnamed.AlertCanvas;
import unnamed.ItemStore;
import unnamed.MailMessage;
import unnamed.MailListScreen;
import unnamed.UiController;

/** FMain's start and mail-list jobs against the stand-in mail server. */
public class FMainMailTest {
	private Servers servers;

	@After
	public void stop() {
		if (servers != null) {
			servers.stop();
		}
	}

	static Host start(int port, String ident) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("fm-hps", Integer.toString(port));
		if (ident != null) {
			props.put("ident", ident);
		}
		return Host.start("com.mivelix.FMain", props);
	}

	/** A timer that runs tasks at once, keeping back those due in 45 s or more for the test to run. */
	static final class FastTimer extends Timer {
		final List<Long> delays = new CopyOnWriteArrayList<Long>();
		final List<TimerTask> held = new CopyOnWriteArrayList<TimerTask>();

		public void schedule(TimerTask task, long delay) {
			delays.add(delay);
			if (delay >= 45000) {
				held.add(task);
			} else {
				super.schedule(task, 10);
			}
		}
	}

	/** Starts FMain for a new user with the given mails and waits for its first check. */
	MailServer.User startWith(Host[] host, String... subjects) throws Exception {
		servers = Servers.start(0);
		MailServer.User u = servers.mail.addUser("5550100", "ann@example.com", "pw");
		for (int i = 0; i < subjects.length; i++) {
			servers.mail.addMail(u, "s" + i + "@example.com", "Sender " + i, subjects[i], "Body " + i).date = 1000000L * (i + 1);
		}
		Host h = host[0] = start(servers.port(), u.pin);
		h.await(MailListScreen.class, 10000);
		h.until(() -> !u.version.isEmpty() && ((FMain) h.midlet).controller.messageStore.items.size() == subjects.length, 10000);
		return u;
	}

	@Test
	public void refreshFetchesNewMailInBatchesAndChecksAgainWhenTheServerAsks() throws Exception {
		Host[] hs = new Host[1];
		MailServer.User u = startWith(hs);
		Host h = hs[0];
		UiController ui = ((FMain) h.midlet).controller;
		FastTimer timer = new FastTimer();
		ui.timer = timer;
		for (int i = 0; i < 3; i++) {
			servers.mail.addMail(u, "x@example.com", "X", "New " + i, "Text " + i).date = 1000000L * (i + 1);
		}
		servers.mail.batchSize = 2;
		h.command("Refresh");
		ItemStore store = ui.messageStore;
		h.until(() -> store.items.size() == 3 && timer.held.size() == 1, 10000);
		assertEquals("New 2", ((MailMessage) store.items.elementAt(0)).subject);
		assertEquals(Arrays.asList(500L, 4000L, 45000L), timer.delays);

		servers.mail.addMail(u, "y@example.com", "Y", "Later", "More").date = 5000000L;
		servers.mail.poll = false;
		timer.held.get(0).run();
		assertEquals(4, store.items.size());
		assertEquals("Later", ((MailMessage) store.items.elementAt(0)).subject);
		assertEquals(1, timer.held.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(u.mailbox.get(i).delivered);
		}
		h.until(() -> store.settings.getCount() == 4, 5000);
	}

	@Test
	public void networkTestFailsThenTryAgainReachesRegisterFormWhichSignsUp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Host h = start(port, null);
		h.until(() -> h.current() instanceof AlertCanvas && "Network Error".equals(((AlertCanvas) h.current()).data[0]), 10000);
		servers = Servers.start(port);
		h.command("Try Again");
		UiController ui = ((FMain) h.midlet).controller;
		assertEquals(ui.registerForm, h.await(Form.class, 10000));
		assertEquals(Integer.toString(port), ((FMain) h.midlet).logSender.getTag());

		ui.phoneField.setString("555-0123");
		ui.emailField.setString("bob@example.com");
		ui.passwordField.setString("secret");
		h.command("Submit");
		h.await(MailListScreen.class, 10000);
		MailServer.User bob = servers.mail.users.values().iterator().next();
		assertEquals("5550123", bob.phone);
		assertEquals(bob.pin, ((FMain) h.midlet).getIdentity());
		assertTrue(servers.mail.logs.isEmpty());
	}
}
