/*
 * Checks FMain's mail list and checking jobs, with fresh test servers for each test. FastTimer
 * replaces the controller's timer: short delays run at once and long ones are held, so a test can
 * record every scheduled delay and run a held check on its own thread. startWith seeds a user and
 * mails, then waits for the first check. The tests cover batched refresh and retries, filters and
 * marks, delete and read flags, the upgrade notice, and recovery from a failed network test
 * through the register form.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import host.Host;
import server.MailServer;
import server.Servers;
import unnamed.AlertCanvas;
import unnamed.ItemStore;
import unnamed.MailMessage;
import unnamed.MessageScreen;
import unnamed.MailListScreen;
import unnamed.UiController;

/** FMain's start and mail-list jobs against the stand-in mail server. */
public class FMainMailTest {
	/**
	 * Null until a test starts servers, and again after the retry test stops them, which is why
	 * stop checks for null.
	 */
	private Servers servers;

	@After
	public void stop() {
		if (servers != null) {
			servers.stop();
		}
	}

	/** A timer that runs tasks at once, keeping back those due in holdFrom ms or more for the test to run. */
	static final class FastTimer extends Timer {
		/**
		 * Holds every requested delay in call order; the lists are copy-on-write because the app's
		 * threads add to them while the test reads.
		 */
		final List<Long> delays = new CopyOnWriteArrayList<Long>();
		final List<TimerTask> held = new CopyOnWriteArrayList<TimerTask>();
		final long holdFrom;

		FastTimer(long holdFrom) {
			this.holdFrom = holdFrom;
		}

		/**
		 * Only this overload is replaced. Any delay below holdFrom runs after 10 ms: with holdFrom
		 * 45000, for example, the 500 and 4000 delays run at once and the 45000 one is held.
		 */
		public void schedule(TimerTask task, long delay) {
			delays.add(delay);
			if (delay >= holdFrom) {
				held.add(task);
			} else {
				super.schedule(task, 10);
			}
		}
	}

	/** Starts FMain for a new user with the given mails and waits for its first check. */
	MailServer.User startWith(Host[] host, int[] flags, String... subjects) throws Exception {
		servers = Servers.start(0);
		MailServer.User u = servers.mail.addUser("5550100", "ann@example.com", "pw");
		for (int i = 0; i < subjects.length; i++) {
			// Dates grow by 1000000 per mail, so later subjects are newer; flags come from the
			// array, or are 0 without one.
			servers.mail.addMail(u, "s" + i + "@example.com", "Sender " + i, subjects[i], "Body " + i).date = 1000000L * (i + 1);
			u.mailbox.get(i).flags = flags == null ? 0 : flags[i];
		}
		// The array hands the Host back alongside the returned user.
		Host h = host[0] = FMainBase.start(servers.port(), u.pin);
		h.await(MailListScreen.class, 10000);
		// Waits until the server user's version is set and the list holds every seeded mail.
		h.until(() -> !u.version.isEmpty() && ((FMain) h.midlet).controller.messageStore.items.size() == subjects.length, 10000);
		return u;
	}

	@Test
	public void refreshFetchesNewMailInBatchesChecksAgainWhenAskedAndRetriesWhenUnreachable() throws Exception {
		Host[] hs = new Host[1];
		MailServer.User u = startWith(hs, null);
		Host h = hs[0];
		UiController ui = ((FMain) h.midlet).controller;
		FastTimer timer = new FastTimer(45000);
		ui.timer = timer;
		for (int i = 0; i < 3; i++) {
			servers.mail.addMail(u, "x@example.com", "X", "New " + i, "Text " + i).date = 1000000L * (i + 1);
		}
		// With batches of 2, the three new mails arrive in two fetches.
		servers.mail.batchSize = 2;
		h.command("Refresh");
		ItemStore store = ui.messageStore;
		h.until(() -> store.items.size() == 3 && timer.held.size() == 1, 10000);
		assertEquals("New 2", ((MailMessage) store.items.elementAt(0)).subject);
		// The 500 and 4000 delays ran at once, and 45000 is the held next check.
		assertEquals(Arrays.asList(500L, 4000L, 45000L), timer.delays);

		servers.mail.addMail(u, "y@example.com", "Y", "Later", "More").date = 5000000L;
		servers.mail.poll = false;
		// Running the held check on the test's thread makes it finish before the asserts; held
		// still has just one task, so the check held no new one.
		timer.held.get(0).run();
		assertEquals(4, store.items.size());
		assertEquals("Later", ((MailMessage) store.items.elementAt(0)).subject);
		assertEquals(1, timer.held.size());
		for (int i = 0; i < 3; i++) {
			// The server marks the first three mails as delivered.
			assertTrue(u.mailbox.get(i).delivered);
		}
		h.until(() -> store.headers.getCount() == 4, 5000);

		// With the servers stopped, Refresh fails: one 500 delay, then three 4000 retries before
		// the Network Error dialog.
		servers.stop();
		servers = null;
		timer.delays.clear();
		h.command("Refresh");
		h.until(() -> titled(h, "Network Error"), 5000);
		assertEquals(Arrays.asList(500L, 4000L, 4000L, 4000L), timer.delays);
	}

	/** Whether the current screen is a dialog with this title. */
	static boolean titled(Host h, String title) {
		// Reads the current screen on each call, because it can change between calls; data[0] is
		// the title.
		return h.current() instanceof AlertCanvas && ((AlertCanvas) h.current()).data != null && title.equals(((AlertCanvas) h.current()).data[0]);
	}

	static int gameKey(Host h, int action) {
		return ((Canvas) h.current()).getKeyCode(action);
	}

	/** Holds DOWN until the selection moves, as a user does. */
	static void down(Host h, ItemStore store) throws Exception {
		int from = store.cursor;
		// The test waits for the cursor to move rather than for a fixed time, and only then
		// releases DOWN; flush lets the release's work finish.
		h.display().keyPressed(gameKey(h, Canvas.DOWN));
		h.until(() -> store.cursor != from, 3000);
		h.display().keyReleased(gameKey(h, Canvas.DOWN));
		h.flush();
	}

	@Test
	public void mailListViewsMarksDeleteAndMarkRead() throws Exception {
		Host[] hs = new Host[1];
		// The flags of the four mails are 0, 2, 0 and 4.
		MailServer.User u = startWith(hs, new int[] {0, 2, 0, 4}, "Mail A", "News B", "Mail C", "Archived D");
		Host h = hs[0];
		UiController ui = ((FMain) h.midlet).controller;
		ItemStore store = ui.messageStore;
		assertEquals(-1, store.filter);
		int right = gameKey(h, Canvas.RIGHT);
		// The filter keys trace as follows: RIGHT takes -1 to 1 (two shown), RIGHT takes it to a
		// third filter (one shown), LEFT goes back to 1, and two more RIGHTs return to -1.
		h.key(right);
		assertEquals(1, store.filter);
		h.until(() -> store.countVisible() == 2, 5000);
		h.until(() -> {
			synchronized (store.headers) { // the worker stores the first check's mail under this lock
				return store.headers.getCount() == 4;
			}
		}, 5000);
		assertEquals(2, store.headers.countOfType(1));
		h.key(right);
		h.until(() -> store.countVisible() == 1 && "News B".equals(((MailMessage) store.items.elementAt(store.cursor)).subject), 5000);
		h.key(gameKey(h, Canvas.LEFT));
		assertEquals(1, store.filter);
		h.key(right);
		h.key(right);
		assertEquals(-1, store.filter);
		h.until(() -> store.countVisible() == 4, 5000);
		// LEFT with the filter at -1 moves the cursor to the top instead of changing the filter.
		h.key(gameKey(h, Canvas.LEFT));
		h.until(() -> store.cursor == 0, 5000);
		assertEquals(-1, store.filter);
		FMainReadTest.paint(h);
		// Keys 6 then 2 narrow the list to two mails, and Clear shows all four again.
		h.key(Canvas.KEY_NUM6);
		h.key(Canvas.KEY_NUM2);
		h.until(() -> store.countVisible() == 2, 5000);
		h.command("Clear");
		h.until(() -> store.countVisible() == 4, 5000);

		// STAR marks the current mail, two DOWNs move the cursor, and STAR marks a second one;
		// Clear is offered while any marks exist.
		h.key(Canvas.KEY_STAR);
		down(h, store);
		down(h, store);
		h.key(Canvas.KEY_STAR);
		assertTrue(h.commands().stream().anyMatch(c -> c.getLabel().equals("Clear")));
		h.command("Delete");
		h.command("Delete");
		h.until(() -> store.headers.getCount() == 2, 5000);
		// The two Deletes leave two mails, with the later-dated one first.
		assertEquals("Mail C", ((MailMessage) store.items.elementAt(0)).subject);
		assertEquals("Mail A", ((MailMessage) store.items.elementAt(1)).subject);

		h.command("Select All");
		assertTrue(store.anyMarked());
		h.command("Clear");
		assertTrue(!store.anyMarked());

		// The mail under the cursor becomes read when it is opened.
		MailMessage c = (MailMessage) store.items.elementAt(store.cursor);
		assertTrue(!c.isRead());
		h.key(gameKey(h, Canvas.FIRE));
		h.await(MessageScreen.class, 5000);
		assertTrue(c.isRead());
		// After the 4 key, Delete on the message screen removes the opened mail and returns to the
		// list.
		h.key(Canvas.KEY_NUM4);
		h.command("Delete");
		h.await(MailListScreen.class, 5000);
		assertEquals(1, store.items.size());
		h.until(() -> store.headers.getCount() == 1, 5000);
		// Refresh reports the read mail, after which the server's third mail must show one open
		// and have bit 1 set.
		h.command("Refresh");
		MailServer.Mail sent = u.mailbox.get(2);
		h.until(() -> {
			synchronized (servers.mail) { // the server sets opens, then the read flag, under this lock
				return sent.opens == 1;
			}
		}, 5000);
		assertEquals(1, sent.flags & 1);
		FMainReadTest.paint(h);
		assertEquals("[]", ui.settings.logs.toString());
	}

	/** Refresh, with the check run on the test's thread. */
	static void refresh(Host h, UiController ui) throws Exception {
		// holdFrom 0 holds every task, so the check runs only when it is run here; flush lets its
		// screen change settle.
		FastTimer timer = new FastTimer(0);
		ui.timer = timer;
		h.command("Refresh");
		timer.held.get(0).run();
		h.flush();
	}

	@Test
	public void upgradeNoticeOffersUpgradeRemindAndIgnore() throws Exception {
		servers = Servers.start(0);
		// When the server announces version 1.1.0, the app shows the upgrade form at start.
		servers.mail.currentVersion = "1.1.0";
		MailServer.User u = servers.mail.addUser("5550100", "ann@example.com", "pw");
		Host h = FMainBase.start(servers.port(), u.pin);
		UiController ui = ((FMain) h.midlet).controller;
		assertEquals("Upgrade drizzle!", h.await(Form.class, 10000).getTitle());
		assertEquals(3, ui.upgradeChoice.size());
		// Ok with the default choice shows the Upgrade dialog, and a second Ok returns to the
		// list.
		h.command("Ok");
		assertEquals("Upgrade", ((AlertCanvas) h.current()).data[0]);
		h.command("Ok");
		h.await(MailListScreen.class, 1000);

		refresh(h, ui);
		assertEquals(ui.upgradeForm, h.current());
		// Choice 1 reminds, so the next check shows the form again; choice 2 ignores, so the next
		// check does not.
		ui.upgradeChoice.setSelectedIndex(1, true);
		h.command("Ok");
		h.await(MailListScreen.class, 1000);
		refresh(h, ui);
		assertEquals(ui.upgradeForm, h.current());
		ui.upgradeChoice.setSelectedIndex(2, true);
		h.command("Ok");
		h.await(MailListScreen.class, 1000);
		refresh(h, ui);
		assertTrue(h.current() instanceof MailListScreen);

		// A required newer version brings the form back despite the ignore, this time with two
		// choices.
		servers.mail.currentVersion = "1.2.0";
		servers.mail.upgradeRequired = true;
		refresh(h, ui);
		assertEquals(ui.upgradeForm, h.current());
		assertEquals(2, ui.upgradeChoice.size());
		assertEquals("[]", ui.settings.logs.toString());
	}

	@Test
	public void networkTestFailsThenTryAgainReachesRegisterFormWhichLogsIn() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a free port with nothing listening, so
		// the first network test fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Host h = FMainBase.start(port, null);
		h.until(() -> titled(h, "Network Error"), 10000);
		// The servers start on that same port, so Try Again reaches them.
		servers = Servers.start(port);
		MailServer.User bob = servers.mail.addUser("5550123", "bob@example.com", "secret");
		servers.mail.addMail(bob, "ann@example.com", "Ann", "Hi", "Hello");
		h.command("Try Again");
		UiController ui = ((FMain) h.midlet).controller;
		assertEquals(ui.registerForm, h.await(Form.class, 10000));
		assertEquals(Integer.toString(port), ((FMain) h.midlet).settings.getPort());

		ui.phoneField.setString("555-0123");
		ui.emailField.setString("bob@example.com");
		// A wrong password gives an Error dialog, and Ok returns to the register form.
		ui.passwordField.setString("wrong");
		h.command("Submit");
		h.until(() -> titled(h, "Error"), 5000);
		h.command("Ok");
		assertEquals(ui.registerForm, h.current());
		ui.passwordField.setString("secret");
		h.command("Submit");
		h.await(MailListScreen.class, 10000);
		// After login the app's identity is the user's pin, and the seeded mail then arrives.
		assertEquals(bob.pin, ((FMain) h.midlet).getIdentity());
		h.until(() -> ui.messageStore.items.size() == 1, 5000);
	}
}
