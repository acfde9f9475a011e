package com.flurry.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import host.Host;
import server.CaServer;
import server.Servers;
import unnamed.AppUtils;
import unnamed.BaseScreen;
import unnamed.FormScreen;
import unnamed.ListRow;
import unnamed.Item;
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

	FClientDriver() throws Exception {
		servers = Servers.start(0);
		ca = servers.ca;
	}

	/** Starts FClient as the given user (the ident a login leaves) and waits for the startup refresh. */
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
		return launch(true, user);
	}

	private FClientDriver launch(boolean keepStores, CaServer.User user) throws Exception {
		Map<String, String> overrides = new HashMap<String, String>();
		overrides.put("fm-hps", Integer.toString(servers.port()));
		overrides.put("ident", user.ident);
		h = keepStores ? Host.restart("com.flurry.client.FClient", overrides)
				: Host.start("com.flurry.client.FClient", overrides);
		app = (FClient) h.midlet;
		until(() -> app.lastFetchTime > 0 && !(h.current() instanceof PromptScreen));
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
		BaseScreen.showDebugInfo = false;
		servers.stop();
	}

	void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out on " + h.current() + " " + (h.current() instanceof BaseScreen ? screen().screenId + " " + field(BaseScreen.class, "title").get(screen()) : "") + "; log: " + AppUtils.getLogText(), System.currentTimeMillis() < end);
			if (MIDletBridge.getCurrentMIDlet() == app) {
				h.flush();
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
		assertTrue(done.await(8, TimeUnit.SECONDS));
	}

	BaseScreen screen() {
		return (BaseScreen) h.current();
	}

	<T> T await(Class<T> type, int screenId) throws Exception {
		until(() -> type.isInstance(h.current()) && ((BaseScreen) h.current()).screenId == screenId);
		return type.cast(h.current());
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

	/** Types into the text box a form opened and confirms it. */
	void type(String text) throws Exception {
		until(() -> h.current() instanceof TextBox);
		((TextBox) h.current()).setString(text);
		h.command("Done");
	}

	/** Picks the entries of the screen's popup (opened with Menu when none is up), walking down to each label. */
	void choose(String... labels) throws Exception {
		PopupMenu menu = (PopupMenu) field(BaseScreen.class, "menu").get(screen());
		if (menu == null) {
			h.command("Menu");
			menu = (PopupMenu) field(BaseScreen.class, "menu").get(screen());
		}
		for (String label : labels) {
			Item[] items = (Item[]) field(PopupMenu.class, "items").get(menu);
			Field selected = field(PopupMenu.class, "selectedIndex");
			for (int i = 0; items[selected.getInt(menu)] == null || !label.equals(items[selected.getInt(menu)].key); i++) {
				assertTrue("no " + label + " in the menu", i < items.length);
				game(Canvas.DOWN);
			}
			PopupMenu sub = items[selected.getInt(menu)].kind;
			game(Canvas.FIRE);
			menu = sub;
		}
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

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
