/*
 * Drives FClient through its session-wide paths: browsing pages and their links, Settings and
 * custom soft keys, help and log upload, logout, exit, destroy, and the update notice. Each test
 * seeds Bob as alice's contact. deleteBob leaves a change the server has not had, which logout,
 * exit and destroyApp must each send before the session ends. Some tests read or replace statics
 * and fields of BaseScreen and FClient by reflection through FClientDriver.field.
 */
package com.flurry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import server.CaServer;
import unnamed.AppUtils;
import unnamed.BaseScreen;
import unnamed.ContentScreen;
import unnamed.FolderScreen;
import unnamed.FormScreen;
import unnamed.MailboxScreen;
import unnamed.PageStore;
import unnamed.PromptScreen;
import unnamed.RecordCache;

/** Web pages and links, settings and key maps, help, logout, exit and the update notice. */
public class FClientSessionTest extends FClientBase {
	/**
	 * Bob's key, looked for in the server's list of deleted contacts.
	 */
	private CaServer.Entry bob;

	@Before
	public void seed() throws Exception {
		bob = d.ca.addContact(alice, "Bob", "bob@example.com", "5550101");
	}

	@Test
	public void browseUrlShowsThePageWhoseLinksOpenInTheBrowser() throws Exception {
		d.ca.addPage("http://news.example/a", "News", "Top story\n<l 5 http://news.example/full>Full story</l>");
		d.start(alice);
		d.browse("http://news.example/a");
		d.game(Canvas.FIRE);
		// A link on a browsed page goes to the device as a platform request, not to another screen
		// of the app.
		assertEquals("[http://news.example/full]", d.h.platformRequests.toString());
	}

	@Test
	public void readMoreOpensTheFeedItemsPage() throws Exception {
		d.ca.addFeedItem("News", "Story", "The start of the story", "http://news.example/story");
		d.start(alice);
		d.star('2');
		d.await(MailboxScreen.class, 10);
		d.game(Canvas.FIRE);
		d.await(ContentScreen.class, 21);
		d.choose("Read More");
		// The page opened is the one the feed item links to.
		assertEquals("http://news.example/story", d.await(ContentScreen.class, 23).getUrl());
	}

	@Test
	public void settingsAreSavedAndTheCommandStyleUploaded() throws Exception {
		CaServer.Account work = d.ca.addAccount(alice, "alice@work.example", "pw", "");
		d.start(alice);
		d.choose("Settings");
		d.await(FormScreen.class, 31);
		d.focus("Send new emails from");
		d.game(Canvas.FIRE);
		// The popup lists the accounts; picking the work account makes it the sender for new mail.
		d.choose("alice@work.example");
		d.focus("Refresh on startup");
		d.game(Canvas.FIRE);
		d.focus("Native Commands");
		d.game(Canvas.FIRE);
		d.h.command("Save");
		d.await(FolderScreen.class, 1);
		assertTrue(d.h.commands().size() > 3); // each menu item is a command now
		d.star('5');
		// The server must hold the uploaded key-map setting and the work account as alice's
		// default.
		d.until(() -> "2,0,0,0".equals(alice.settings.get("fm-km")) && alice.defaultAccount == work.id);
		d.restart(alice);
		// Refresh on startup was toggled off, and the restarted run reads that saved value back.
		assertFalse(d.app.syncEnabled);
	}

	/** Turns the clock off, or on again, in Settings and saves. */
	private void toggleClock() throws Exception {
		d.choose("Settings");
		d.await(FormScreen.class, 31);
		d.focus("Enable clock");
		d.game(Canvas.FIRE);
		d.h.command("Save");
		d.await(FolderScreen.class, 1);
	}

	@Test
	public void theClockRunsAgainWhenItIsTurnedBackOn() throws Exception {
		d.start(alice);
		toggleClock(); // off
		// When the clock's next tick was due before it was turned off; waiting past it means
		// turning the clock on must schedule a new tick.
		long due = FClientDriver.field(BaseScreen.class, "nextTickTime").getLong(null);
		d.until(() -> AppUtils.getClockTime() > due);
		d.idle(); // the tick that was due has come and gone
		toggleClock(); // on
		Field visible = FClientDriver.field(BaseScreen.class, "clockVisible");
		// BooleanSupplier cannot throw the checked exception of a reflected read, so it is
		// wrapped.
		d.until(() -> {
			try {
				return visible.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		d.star('5'); // the saved settings go up: nothing is left pending when the run ends
		// The session ends once the upload is done, so no task runs on after the test.
		d.until(() -> !d.app.isSessionActive());
	}

	@Test
	public void softKeysAreMappedAndResetWithHashFiveTimes() throws Exception {
		d.start(alice);
		d.choose("Settings");
		d.await(FormScreen.class, 31);
		d.focus("Custom Soft Keys");
		d.game(Canvas.FIRE);
		String[] rows = {"Menu Key: ", "Command Key: ", "Back Key: "};
		int fire = d.screen().getKeyCode(Canvas.FIRE);
		// Menu key '1', Command key FIRE and Back key '7', set in the order of the rows.
		int[] keys = {'1', fire, '7'};
		for (int i = 0; i < rows.length; i++) {
			d.focus(rows[i]);
			d.game(Canvas.FIRE);
			d.choose("Set Key");
			d.await(PromptScreen.class, 64);
			d.h.key(keys[i]);
			d.await(FormScreen.class, 31);
		}
		// FIRE on the Back Key row, still focused, then Clear Key unsets it.
		d.game(Canvas.FIRE);
		d.choose("Clear Key");
		d.h.command("Save");
		// A command key on FIRE raises a confirm popup, whose Save is chosen.
		d.choose("Save"); // anyway, though the command key is FIRE
		d.await(FolderScreen.class, 1);
		// '1' has key code 49 and the cleared Back key is 0, so the line reads style 1, menu 49,
		// action FIRE, back 0.
		assertEquals("1,49," + fire + ",0", BaseScreen.defaultStyle + "," + BaseScreen.menuKey + "," + BaseScreen.actionKey + "," + BaseScreen.backKey);
		// With custom soft keys the screens carry no native commands.
		assertTrue(d.h.commands().isEmpty());
		d.h.key('1');
		// The custom menu key opens the menu popup.
		assertNotNull(FClientDriver.get(d.screen(), "menu"));
		d.h.key('1');
		for (int i = 0; i < 5; i++) {
			d.h.key('#');
		}
		d.h.key('3');
		d.await(FolderScreen.class, 1);
		// Five '#' then '3' reset the key map: the default style is 0 again, and the Menu command
		// is back.
		assertEquals(0, BaseScreen.defaultStyle);
		d.h.command("Menu");
	}

	@Test
	public void helpShowsTopicsTheLogViewerAndStatus() throws Exception {
		d.start(alice);
		d.star('*');
		d.await(FormScreen.class, 40);
		d.game(Canvas.FIRE);
		// FIRE opens the first help topic.
		assertEquals("About Zephyx", FClientDriver.get(d.await(ContentScreen.class, 22), "title"));
		d.h.command("Back");
		d.await(FormScreen.class, 40);
		d.servers.http.removeContext("/ca.do"); // a refresh that fails leaves a log line, and nothing else is pending
		d.star('5');
		d.await(ContentScreen.class, 22);
		// The handler goes back to CaServer itself, so the rest of the test reaches the normal
		// server.
		d.servers.http.createContext("/ca.do", d.ca);
		d.h.command("Back");
		d.star('*');
		d.await(FormScreen.class, 40);
		d.choose("Logs");
		d.await(ContentScreen.class, 24);
		// Opening the log viewer uploads nothing; only Send Logs does.
		assertTrue(d.ca.logs.toString(), d.ca.logs.isEmpty());
		d.choose("Send Logs");
		d.until(() -> d.ca.logs.size() > 0);
		d.await(ContentScreen.class, 24);
		d.h.command("Back");
		d.await(FormScreen.class, 40);
		d.choose("Status");
		d.await(FormScreen.class, 41);
		d.star('4');
		d.await(MailboxScreen.class, 10);
		d.star('*'); // a screen with its own help text shows it
		// The contacts list has help of its own, so *'*' shows it rather than the help form.
		assertEquals("Help", FClientDriver.get(d.await(ContentScreen.class, 22), "title"));
	}

	/** Deletes the contact Bob: a change the server has not had yet. */
	private void deleteBob() throws Exception {
		d.star('4');
		d.await(MailboxScreen.class, 10);
		d.game(Canvas.FIRE);
		d.choose("Delete");
		d.choose("Delete");
	}

	@Test
	public void logoutSendsPendingChangesThenShowsWelcome() throws Exception {
		d.start(alice);
		deleteBob();
		d.star('0');
		d.choose("Logout");
		d.await(FormScreen.class, 37);
		// Logout sent Bob's delete before clearing the ident and emptying the inbox store.
		assertTrue(alice.deletedContacts.contains(bob.key));
		assertEquals("", d.app.ident);
		assertEquals(0, RecordCache.inboxStore.recordList.size());
	}

	@Test
	public void exitSendsPendingChangesThenEndsTheMidlet() throws Exception {
		d.start(alice);
		deleteBob();
		d.star('#');
		d.until(() -> MIDletBridge.getCurrentMIDlet() != d.app);
		assertTrue(alice.deletedContacts.contains(bob.key));
		// Exit also closes the page store.
		assertFalse(PageStore.isOpen());
	}

	@Test
	public void destroyEndsEvenWhenTheExitTaskRanBeforeItWaits() throws Exception {
		d.start(alice);
		deleteBob();
		d.idle();
		// The device's timer thread outruns destroyApp: each task on delayedTimer ends as it is queued.
		d.app.delayedTimer.cancel();
		// This timer runs each task at once on the calling thread, so the exit task is done before
		// destroyApp starts to wait for it.
		FClientDriver.field(FClient.class, "delayedTimer").set(d.app, new Timer() {
			public void schedule(TimerTask task, long delay) {
				task.run();
			}
		});
		// A daemon thread, so a destroyApp that never returns fails the join's 10 seconds instead
		// of keeping the JVM alive.
		Thread destroy = new Thread(() -> d.app.destroyApp(true));
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(10000);
		assertFalse(destroy.isAlive());
		assertTrue(alice.deletedContacts.contains(bob.key));
	}

	@Test
	public void updateNoticeOffersTheDownloadAndCanBeIgnored() throws Exception {
		// A newer version on the server makes the app show the notice right after start.
		d.ca.latestVersion = "1.1.0";
		d.start(alice);
		d.await(ContentScreen.class, 22);
		d.game(Canvas.DOWN);
		d.game(Canvas.FIRE); // Download
		// The download link is built from the server's port and alice's ident.
		assertEquals("[http://127.0.0.1:" + d.servers.port() + "/" + alice.ident + ".jad?o=t]", d.h.platformRequests.toString());
		d.game(Canvas.DOWN);
		d.game(Canvas.FIRE); // Remind Me Later
		d.await(FolderScreen.class, 1);
		d.game(Canvas.FIRE); // the Update row
		d.await(ContentScreen.class, 22);
		// The reopened notice starts at its top: one DOWN reaches Download, two Remind Me Later,
		// three Ignore.
		for (int i = 0; i < 3; i++) {
			d.game(Canvas.DOWN);
		}
		d.game(Canvas.FIRE); // Ignore
		d.await(FolderScreen.class, 1);
		// Ignore drops the update, so updateAvailable is false.
		assertFalse(d.app.updateAvailable);
	}
}
