package com.flurry.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import host.Host;
import server.CaServer;
import server.Servers;
import unnamed.BaseScreen;
import unnamed.ContentScreen;
import unnamed.FolderScreen;
import unnamed.FormScreen;
import unnamed.Item;
import unnamed.ListRow;
import unnamed.MailboxScreen;
import unnamed.PageStore;
import unnamed.PopupMenu;
import unnamed.RecordCache;

/** Test helper: FClient against the stand-in servers, driven as a user does, through keys and menus. */
final class FClientUser {
	final Servers servers;
	final CaServer ca;
	Host h;
	private static FClient last;

	/** Starts the stand-in servers; seed ca, then launch. */
	FClientUser() throws Exception {
		servers = Servers.start(0);
		ca = servers.ca;
	}

	/** Starts FClient with the given ident ("" shows Welcome). */
	FClientUser launch(String ident) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("fm-hps", Integer.toString(servers.port()));
		p.put("ident", ident);
		if (last != null) { // the FClient of an earlier test in this JVM runs no more tasks
			last.eventTimer.cancel();
			last.delayedTimer.cancel();
		}
		synchronized (RecordCache.lock) { // a new emulator has new, empty record stores: the page store starts again
			if (PageStore.isOpen()) {
				PageStore.close();
				PageStore.deleteStore();
			}
		}
		h = Host.start("com.flurry.client.FClient", p);
		last = (FClient) h.midlet;
		return this;
	}

	BaseScreen screen(int id, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			BaseScreen s = (BaseScreen) h.await(BaseScreen.class, Math.max(1, end - System.currentTimeMillis()));
			if (s.screenId == id) return s;
			if (System.currentTimeMillis() > end) assertEquals("screen id of " + s, id, s.screenId);
			Thread.sleep(50);
		}
	}

	/** Waits until a ContentScreen other than the given one is shown. */
	Object await(Object old, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Object s = h.await(ContentScreen.class, Math.max(1, end - System.currentTimeMillis()));
			if (s != old) return s;
			if (System.currentTimeMillis() > end) throw new AssertionError("still " + s);
			Thread.sleep(50);
		}
	}

	void key(int gameAction) throws Exception {
		h.key(((Canvas) h.current()).getKeyCode(gameAction));
	}

	/** Types text into the focused text row of a form: FIRE, the text box, Done. */
	void type(String text) throws Exception {
		key(Canvas.FIRE);
		((TextBox) h.await(TextBox.class, 2000)).setString(text);
		h.command("Done");
		h.await(FormScreen.class, 2000);
	}

	/** Opens the screen's menu and picks the items along the path, with UP/DOWN/RIGHT and FIRE. */
	void menu(String... path) throws Exception {
		h.command("Menu");
		pick(path);
	}

	/** Picks in the open popup (menu, confirm or message) the items along the path. */
	void pick(String... path) throws Exception {
		for (String label : path) {
			PopupMenu m = open();
			Item[] items = (Item[]) get(m, "items");
			int type = (Integer) get(m, "type");
			for (int i = 0; i <= items.length; i++) {
				Item sel = items[(Integer) get(m, "selectedIndex")];
				if (sel != null && label.equals(sel.key)) break;
				if (i == items.length) throw new AssertionError("no item " + label);
				key(type == 4 ? Canvas.RIGHT : Canvas.DOWN);
			}
			key(Canvas.FIRE);
		}
	}

	/** The innermost visible popup of the current screen, or null. */
	PopupMenu open() throws Exception {
		PopupMenu m = (PopupMenu) get(h.current(), "menu");
		while (m != null) {
			Item[] items = (Item[]) get(m, "items");
			int i = (Integer) get(m, "selectedIndex");
			if (items == null || i >= items.length || items[i] == null || items[i].kind == null || !items[i].kind.visible) break;
			m = items[i].kind;
		}
		return m == null || !m.visible ? null : m;
	}

	/** The text of the open message or confirm popup. */
	String popupText() throws Exception {
		PopupMenu m = open();
		return m == null ? null : ((ListRow) get(m, "tabBar")).note;
	}

	/** Paints the current screen (which lays it out) on the event thread. */
	void paint() throws Exception {
		final BaseScreen c = (BaseScreen) h.current();
		final Image img = Image.createImage(c.getWidth(), c.getHeight());
		Display.getDisplay(h.midlet).callSerially(new Runnable() {
			public void run() {
				c.paint(img.getGraphics());
			}
		});
		h.flush();
	}

	/** The text of each row the current screen shows (its current tab, its expanded folders). */
	List<String> rows() throws Exception {
		paint();
		List<String> out = new ArrayList<String>();
		Object s = h.current();
		Vector<?> rows;
		if (s instanceof FolderScreen) {
			rows = (Vector<?>) get(s, "items");
			Vector<?> subs = (Vector<?>) get(s, "subItems");
			for (int i = 0; i < rows.size(); i++) {
				out.add(text((ListRow) rows.elementAt(i)));
				for (Object r : (Vector<?>) subs.elementAt(i)) out.add(" " + text((ListRow) r));
			}
			return out;
		}
		if (s instanceof MailboxScreen) {
			rows = ((Vector<?>[]) get(s, "tabItems"))[(Integer) get(s, "tabIndex")];
		} else {
			rows = (Vector<?>) get(s, "items");
		}
		for (Object r : rows) out.add(text((ListRow) r));
		return out;
	}

	static String text(ListRow r) {
		if (r.item != null) return r.item.name + "|" + r.item.email;
		if (r.detail != null) return r.detail.name;
		return r.title != null ? r.title : r.note;
	}

	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
