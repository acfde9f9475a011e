package com.flurry.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import host.Host;
import server.CaServer;
import server.Servers;
import unnamed.AppUtils;
import unnamed.BaseScreen;
import unnamed.ContentScreen;
import unnamed.FolderScreen;
import unnamed.FormScreen;
import unnamed.Item;
import unnamed.ListRow;
import unnamed.MailboxScreen;
import unnamed.PageStore;
import unnamed.PopupMenu;
import unnamed.PromptScreen;
import unnamed.RecordCache;

/** Drives FClient in the emulator against the stand-in servers, as a user does: keys, commands, menus. */
final class FClientDriver {
	final Servers servers;
	final CaServer ca;
	Host h;
	FClient app;

	/** Starts the stand-in servers; seed ca, then start FClient. */
	FClientDriver() throws Exception {
		servers = Servers.start(0);
		ca = servers.ca;
	}

	/**
	 * Starts FClient as the given user (the ident a login leaves) and waits until its startup refresh is done;
	 * with null, without an ident, until Welcome shows.
	 */
	FClientDriver start(CaServer.User user) throws Exception {
		return launch(false, user);
	}

	/** Ends the run as the device pausing it does, then starts FClient again on the stores it left. */
	FClientDriver restart(CaServer.User user) throws Exception {
		idle();
		MIDletBridge.getMIDletAccess(app).pauseApp();
		app.eventTimer.cancel();
		app.delayedTimer.cancel();
		((Vector<?>) field(RecordCache.class, "pendingKeys").get(null)).removeAllElements(); // as in a new VM
		field(RecordCache.class, "flushScheduled").setBoolean(null, false);
		field(BaseScreen.class, "clockTask").set(null, null);
		return launch(true, user);
	}

	private FClientDriver launch(boolean keepStores, CaServer.User user) throws Exception {
		Map<String, String> overrides = new HashMap<String, String>();
		overrides.put("fm-hps", Integer.toString(servers.port()));
		overrides.put("ident", user == null ? "" : user.ident);
		h = keepStores ? Host.restart("com.flurry.client.FClient", overrides)
				: Host.start("com.flurry.client.FClient", overrides);
		app = (FClient) h.midlet;
		if (user == null) {
			await(FormScreen.class, 37);
			return this;
		}
		until(() -> app.lastFetchTime > 0 && !(h.current() instanceof PromptScreen));
		idle(); // the startup task has queued the refresh,
		idle(); // and the refresh has run: no progress screen comes up after this
		until(() -> !(h.current() instanceof PromptScreen) && synced());
		return this;
	}

	/** Ends this run: stops FClient's timers, drops its page store and the statics a new VM would not have. */
	void stop() throws Exception {
		if (app != null) {
			app.eventTimer.cancel();
			app.delayedTimer.cancel();
		}
		PageStore.close();
		PageStore.deleteStore();
		((Vector<?>) field(RecordCache.class, "pendingKeys").get(null)).removeAllElements();
		field(RecordCache.class, "flushScheduled").setBoolean(null, false);
		field(BaseScreen.class, "clockTask").set(null, null); // its timer is cancelled: it never runs
		BaseScreen.keyMapChanged = false;
		servers.stop();
	}

	/**
	 * Waits until the condition holds once the emulator has shown what is queued. It reads the stand-in
	 * server's state under its lock; a condition that throws (state read while FClient changes it) is retried.
	 */
	void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		RuntimeException last = null;
		while (true) {
			if (MIDletBridge.getCurrentMIDlet() == app) {
				h.flush();
			}
			try {
				synchronized (ca) {
					if (condition.getAsBoolean()) {
						break;
					}
				}
				last = null;
			} catch (RuntimeException e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) {
				AssertionError e = new AssertionError("timed out on " + h.current() + (h.current() instanceof BaseScreen ? " " + screen().screenId + " " + get(screen(), "title") : "") + "; log: " + AppUtils.getLogText());
				e.initCause(last);
				throw e;
			}
			Thread.sleep(20);
		}
		if (MIDletBridge.getCurrentMIDlet() == app && h.current() instanceof Canvas) {
			((Canvas) h.current()).serviceRepaints(); // lists and pages lay out as they paint
		}
	}

	/** Waits until both of FClient's timers have run what is queued on them. */
	void idle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(2);
		for (Timer timer : new Timer[] {app.eventTimer, app.delayedTimer}) {
			timer.schedule(new TimerTask() {
				public void run() {
					done.countDown();
				}
			}, 0);
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	BaseScreen screen() {
		return (BaseScreen) h.current();
	}

	/**
	 * Waits until a screen of the type and id shows, and the task that showed it has ended (what a task does
	 * after its screen is up, such as taking the time of its sync, is done before the test goes on).
	 */
	<T> T await(Class<T> type, int screenId) throws Exception {
		until(() -> type.isInstance(h.current()) && ((BaseScreen) h.current()).screenId == screenId);
		idle();
		until(() -> type.isInstance(h.current()) && ((BaseScreen) h.current()).screenId == screenId && synced());
		return type.cast(h.current());
	}

	/** The clock has passed the last sync's time: what the user changes now is newer and goes with the next one. */
	private boolean synced() {
		return AppUtils.getClockTime() > app.syncTimestamp;
	}

	/** Waits until a page other than the given one shows (the next page, message or alert). */
	ContentScreen another(ContentScreen old) throws Exception {
		until(() -> h.current() instanceof ContentScreen && h.current() != old);
		return (ContentScreen) h.current();
	}

	/** Opens the page at url through Browse URL and moves onto its first link. */
	ContentScreen browse(String url) throws Exception {
		choose("Browse URL");
		await(FormScreen.class, 38);
		type(url);
		h.command("Go");
		ContentScreen page = await(ContentScreen.class, 23);
		game(Canvas.DOWN);
		return page;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	void game(int action) throws InterruptedException {
		h.key(((Canvas) h.current()).getKeyCode(action));
	}

	/** A '*' shortcut: '*' then the key. */
	void star(char key) throws InterruptedException {
		h.key('*');
		h.key(key);
	}

	/** Types into the focused text row of a form: FIRE, the text box, Done, back on the form. */
	void type(String text) throws Exception {
		game(Canvas.FIRE);
		until(() -> h.current() instanceof TextBox);
		((TextBox) h.current()).setString(text);
		h.command("Done");
		until(() -> h.current() instanceof FormScreen);
	}

	/** Types the texts into the focused text row of a form and the rows below it, one each. */
	void fill(String... texts) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) {
				game(Canvas.DOWN);
			}
			type(texts[i]);
		}
	}

	/**
	 * Picks the entries along the labels in the screen's popup (opened with Menu when none is up), walking
	 * to each label (RIGHT in a row of tabs, else DOWN), then FIRE.
	 */
	void choose(String... labels) throws Exception {
		if (popup() == null) {
			h.command("Menu");
		}
		for (String label : labels) {
			PopupMenu menu = popup();
			assertNotNull("no popup for " + label, menu);
			Item[] items = (Item[]) get(menu, "items");
			for (int i = 0; items[(Integer) get(menu, "selectedIndex")] == null || !label.equals(items[(Integer) get(menu, "selectedIndex")].label); i++) {
				assertTrue("no " + label + " in the menu", i < items.length);
				game((Integer) get(menu, "type") == 4 ? Canvas.RIGHT : Canvas.DOWN);
			}
			game(Canvas.FIRE);
		}
	}

	/** The innermost visible popup of the current screen, or null. */
	PopupMenu popup() throws Exception {
		PopupMenu m = (PopupMenu) get(h.current(), "menu");
		while (m != null) {
			Item[] items = (Item[]) get(m, "items");
			int i = (Integer) get(m, "selectedIndex");
			if (items == null || i >= items.length || items[i] == null || items[i].submenu == null || !items[i].submenu.visible) break;
			m = items[i].submenu;
		}
		return m == null || !m.visible ? null : m;
	}

	/** The text of the open message or confirm popup. */
	String popupText() throws Exception {
		PopupMenu m = popup();
		return m == null ? null : ((ListRow) get(m, "tabBar")).note;
	}

	/** Moves the focus of the current form down to the row with the given title. */
	void focus(String title) throws Exception {
		FormScreen form = (FormScreen) h.current();
		Vector<?> rows = (Vector<?>) field(FormScreen.class, "items").get(form);
		Field focus = field(FormScreen.class, "focusIndex");
		for (int i = 0; !title.equals(((ListRow) rows.elementAt(focus.getInt(form))).title); i++) {
			assertTrue("no row " + title, i < rows.size() * 3);
			game(Canvas.DOWN);
		}
	}

	/** The text of each row the current screen shows (its current tab, its expanded folders), laid out by a paint. */
	List<String> rows() throws Exception {
		final BaseScreen c = screen();
		final Image img = Image.createImage(c.getWidth(), c.getHeight());
		Display.getDisplay(h.midlet).callSerially(new Runnable() {
			public void run() {
				c.paint(img.getGraphics());
			}
		});
		h.flush();
		List<String> out = new ArrayList<String>();
		Vector<?> rows;
		if (c instanceof FolderScreen) {
			rows = (Vector<?>) get(c, "items");
			Vector<?> subs = (Vector<?>) get(c, "subItems");
			for (int i = 0; i < rows.size(); i++) {
				out.add(text((ListRow) rows.elementAt(i)));
				for (Object r : (Vector<?>) subs.elementAt(i)) out.add(" " + text((ListRow) r));
			}
			return out;
		}
		if (c instanceof MailboxScreen) {
			rows = ((Vector<?>[]) get(c, "tabItems"))[(Integer) get(c, "tabIndex")];
		} else {
			rows = (Vector<?>) get(c, "items");
		}
		for (Object r : rows) out.add(text((ListRow) r));
		return out;
	}

	static String text(ListRow r) {
		if (r.message != null) return r.message.name + "|" + r.message.email;
		if (r.account != null) return r.account.name;
		return r.title != null ? r.title : r.note;
	}

	/** The value of a field the object's class or a superclass declares. */
	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return field(c, name).get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
