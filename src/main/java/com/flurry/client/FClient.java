/*
 * Runs the MIDlet lifecycle for a mail and feed client. startApp shows a splash, opens the page
 * store under RecordCache.lock and queues event 4. initialize builds five record caches, restores
 * or saves persisted settings, reads descriptor properties and creates the screens, then shows
 * either the home screen or a welcome form. Background work runs as NetworkTask objects on two
 * Timers, and shutdown and logout queue tasks when isSessionActive reports unsent work but
 * otherwise finish at once. Under memory pressure it drops cached item screens, trims the
 * back-stack and flushes the page cache, and a small byte reserve is given up on OutOfMemoryError.
 */
package com.flurry.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.Account;
import unnamed.EventLog;
import unnamed.FolderScreen;
import unnamed.NetworkTask;
import unnamed.AppUtils;
import unnamed.RecordCache;
import unnamed.ContentScreen;
import unnamed.Message;
import unnamed.MailboxScreen;
import unnamed.PageStore;
import unnamed.FormScreen;
import unnamed.PromptScreen;
import unnamed.BaseScreen;

public class FClient extends MIDlet {
	// Memory handling
	public static final long memoryBudget = 2*Runtime.getRuntime().totalMemory()/10+20000;
	/**
	 * Released by handleOutOfMemory to free about 2000 bytes before recovery, and allocated again
	 * only once free memory is back above budget.
	 */
	private static byte[] memoryReserve = new byte[2*1000];

	// Timers used for background tasks
	public final Timer eventTimer = new Timer();
	/**
	 * Each Timer runs its tasks one at a time on its own thread, so tasks on one timer run in
	 * queue order while the two timers can run tasks in parallel.
	 */
	public final Timer delayedTimer = new Timer();

	// The main screen and the current screen
	public volatile FolderScreen homeScreen;
	/**
	 * Last screen passed to setScreen; volatile so other threads, such as the one in
	 * handleOutOfMemory, see the latest value.
	 */
	private volatile BaseScreen currentScreen;

	// Item bookkeeping
	private Vector unreadItems = new Vector();
	/**
	 * Items whose loader screen is cached: addPendingItem adds them to unreadItems,
	 * handleItemAction moves opened ones to readItems, and reclaimMemory clears loaders from both;
	 * every access synchronizes on unreadItems.
	 */
	private Vector readItems = new Vector();

	// Time bookkeeping
	public long syncTimestamp = 0;
	public long lastFetchTime = 0;
	public long contactsRefreshTime = 0;

	// Push details
	public String sessionHost = "";
	/**
	 * When false, initialize shows the home screen without queuing event 2.
	 */
	public boolean syncEnabled = true;
	public boolean clockEnabled = true;

	// Login status
	public volatile boolean defaultAccountChanged = false;
	/**
	 * While defaultAccountChanged is true, isSessionActive reports pending work and writeSettings
	 * sends defaultAccountId as tag 40.
	 */
	public volatile long defaultAccountId = 0;

	// Update status
	public volatile boolean updateAvailable = false;
	public volatile int storedVersion = 0;
	public volatile boolean isForced = false;

	// Identity information
	public volatile String ident = "";
	/**
	 * Sent as the ltu and ltt query parameters on every link built by appendLink.
	 */
	public volatile long linkUserId = 0;
	public volatile String linkTag = "";
	public volatile boolean identified = false;

	// Feature-enablement flags
	public volatile boolean cameraSupported = true;
	public volatile boolean optOut = false;
	public volatile boolean preload = true;
	public boolean dataCollection = false;

	// Application state
	public volatile boolean running = false;
	private volatile boolean initialized = false;
	/**
	 * Result of the latest PageStore.open call, checked in initialize before settings are saved.
	 */
	private volatile boolean storeValid;
	// Set by exit() when destroyApp's thread is to stop waiting in shutdown().
	private boolean exited = false;

	// Entry point and exit point of the app
	protected void startApp() {
		// initialized only becomes true once initialize finishes, so the splash and event 4 repeat
		// on any start before that and are skipped on later resumes.
		EventLog.startSession(this, "YOUR_API_KEY");
		running = true;
		boolean splashShown = false;

		try {
			if (initialized == false) {
				splashShown = true;
				showSplash();
			}
			// The store is opened under the shared lock; if open does not leave it open, the store
			// is deleted and opened once more from scratch.
			synchronized (RecordCache.lock) {
				PageStore.client = this;
				storeValid = PageStore.open();
				if (PageStore.isOpen() == false) {
					PageStore.deleteStore();
					storeValid = PageStore.open();
				}
			}
			if (splashShown) {
				scheduleEvent(4, null);
			}
		} catch (Throwable ex) {
			AppUtils.logErrorWithTag(34, "Error starting Zephyra", ex);
			// On failure, a screen left from an earlier run stays up; otherwise the log screen
			// replaces the splash.
			if (splashShown == false && currentScreen != null) {
				// A screen is already showing; leave it
			} else {
				showMain();
			}
		}
	}

	/**
	 * Needs currentScreen already set, because its width seeds AppUtils. The body runs once, but
	 * the final screen choice runs on every call: identified users go home, with event 2 queued
	 * when sync is on, and everyone else gets the welcome form.
	 */
	public final void initialize() throws IOException {
		if (initialized == false) {
			AppUtils.initialize(currentScreen.getWidth());

			// The caches are built before the store is read, because loadState fills their maxTime
			// and records.
			RecordCache.inboxStore = new RecordCache(this, 0, "Inbox", "Accounts", 1, 4, 29);
			RecordCache.feedStore = new RecordCache(this, 1, "Feeds", "Feeds", 2, 5, 30);
			RecordCache.mobStore = new RecordCache(this, 2, "Mobs", "Mobs", 3, 6, 31);
			RecordCache.contactStore = new RecordCache(this, 3, "Contacts", "", -1, 7, -1);
			RecordCache.adStore = new RecordCache(this, 4, "Ads", "", -1, 10, -1);

			synchronized (RecordCache.lock) {
				// loadState reads past the stored flag, so this descriptor value is the one kept.
				dataCollection = "1".equals(getAppProperty("fm-dc"));

				if (PageStore.isOpen()) {
					if (storeValid == false) {
						try {
							// A failed load discards the whole store and reopens it empty; fields
							// already read before the failure keep their loaded values.
							loadState();
						} catch (Exception ex) {
							AppUtils.logError(19, ex);
							PageStore.close();
							PageStore.deleteStore();
							storeValid = PageStore.open();
						}
					}

					if (storeValid) {
						// An absent or empty ident leaves the user unidentified, which sends the
						// final step of initialize to the welcome form.
						ident = getAppProperty("ident");
						if (ident == null || ident.length() <= 0) {
							identified = false;
							ident = "";
						} else {
							identified = true;
						}

						cameraSupported = AppUtils.supportsVideoSnapshot();
						// fm-km holds comma-separated integers for style, menu, action and
						// optionally back, so "1,-6,-5,-7" sets all four keys; a missing property
						// gives "0,0,0,0". Fewer than three entries throw an index exception, and
						// a non-number throws NumberFormatException, out of initialize.
						String moddedKeyMaps = getPropertyOrDefault("fm-km", "0,0,0,0");
						String[] keyMapArray = AppUtils.splitString(moddedKeyMaps, ',');
						BaseScreen.defaultStyle = Integer.parseInt(keyMapArray[0]);
						BaseScreen.menuKey = Integer.parseInt(keyMapArray[1]);
						BaseScreen.actionKey = Integer.parseInt(keyMapArray[2]);
						if (keyMapArray.length > 3) {
							BaseScreen.backKey = Integer.parseInt(keyMapArray[3]);
						}
						// Persists the settings just loaded or defaulted, then queues event 20 on
						// eventTimer.
						saveState();
						scheduleEvent(20, null);
					}
				}
			}

			// Compared with the version restored by loadState; a fresh store leaves storedVersion
			// at 0, so the first run records the descriptor version and clears updateAvailable.
			int storeVersion = AppUtils.parseVersionNumber(getPropertyOrDefault("MIDlet-Version", ""));
			// storedVersion only rises; when the descriptor version is lower than the stored one,
			// updateAvailable keeps its stored value.
			if (storeVersion >= storedVersion) {
				storedVersion = storeVersion;
				updateAvailable = false;
			}

			// Runs after the caches exist, since each MailboxScreen is bound to a cache.
			createScreens();
			initialized = true;
		}

		if (identified) {
			setScreen(homeScreen);
			if (syncEnabled) {
				// scheduleAndShow replaces the home screen with the task's progress screen at
				// once.
				scheduleAndShow(2, null);
			}
		} else {
			setScreen(FormScreen.newWelcome(this));
		}
	}

	protected void pauseApp() {
		running = false;
		// Flushes and closes the page store; startApp reopens it on resume.
		flushStore();
		EventLog.pauseSession();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		// running is already false, so shutdown may block this platform thread until exit() wakes
		// it once the queued tasks finish.
		shutdown();
		EventLog.endSession();
	}

	/**
	 * Used by pause and exit; holding the shared lock keeps cache writes from overlapping the
	 * close.
	 */
	private static void flushStore() {
		synchronized (RecordCache.lock) {
			PageStore.flush(false);
			PageStore.close();
		}
	}

	// Helpers for determining and performing shutdown
	public final boolean isSessionActive() {
		// Pending work means unsent key maps, an unsent default account, or work that a cache
		// reports against syncTimestamp; the first two are what writeSettings sends.
		if (BaseScreen.keyMapChanged || defaultAccountChanged || RecordCache.hasPendingWork(syncTimestamp)) {
			return true;
		}
		return false;
	}

	public final void shutdown() {
		try {
			// The splash covers the UI while final tasks run; events 16 and 21 both go on
			// delayedTimer, so 21 runs only after 16 has finished.
			showSplash();
			if (isSessionActive()) {
				scheduleDelayed(16, "");
				scheduleDelayed(21, null);
				// When the app is still running, this returns at once and the queued tasks finish
				// in the background.
				if (running == false) {
					synchronized (RecordCache.lock) {
						// The wait must sit inside the lock's monitor. destroyApp sets running to
						// false first, so this thread blocks until exit() has run after the queued
						// tasks finish; an exit that ran before this point has set exited already.
						while (exited == false) {
							RecordCache.lock.wait();
						}
					}
				}
			} else {
				exit();
			}
		} catch (Throwable ex) {
			AppUtils.logError(38, ex);
		}
	}

	public final void exit() {
		// Cancelling stops further tasks; a task already running on either timer is not
		// interrupted.
		eventTimer.cancel();
		delayedTimer.cancel();
		flushStore();
		// While running, the app ends itself through notifyDestroyed. During destroyApp it only
		// releases the thread waiting in shutdown, and destroyApp then ends the session.
		if (running) {
			EventLog.endSession();
			notifyDestroyed();
		} else {
			synchronized (RecordCache.lock) {
				exited = true;
				RecordCache.lock.notifyAll();
			}
		}
	}

	public final void logout() {
		EventLog.logEvent("Logout");
		// With pending work, events 16 and 19 go on delayedTimer behind a Logging Out progress
		// screen; otherwise the session is reset here.
		if (isSessionActive()) {
			scheduleAndShow(16, "Logging Out");
			scheduleDelayed(19, null);
		} else {
			resetSession();
		}
	}

	/**
	 * Clears identity and sync times and empties four caches, then saves the cleared state and
	 * queues event 20, the same pair initialize uses after loading.
	 */
	public final void resetSession() {
		ident = "";
		linkUserId = 0;
		linkTag = "";
		identified = false;
		defaultAccountId = 0;
		lastFetchTime = 0;
		contactsRefreshTime = 0;
		syncTimestamp = 0;
		RecordCache.inboxStore.clearAll();
		RecordCache.feedStore.clearAll();
		RecordCache.mobStore.clearAll();
		RecordCache.contactStore.clearAll();
		// adStore is not cleared here.
		RecordCache.contactStore.clearPending();
		saveState();
		scheduleEvent(20, null);
		setScreen(FormScreen.newWelcome(this));
	}

	// Utilities for building related URLs
	public final String getPropertyOrDefault(String key, String dflt) {
		String prop = getAppProperty(key);
		if (prop == null || prop.length() == 0) {
			prop = dflt;
		}
		return prop;
	}

	public final String getVersion() {
		return getPropertyOrDefault("MIDlet-Version", "NV");
	}

	private void appendHost(StringBuffer out, String port) {
		out.append("http://");
		out.append(getPropertyOrDefault("fm-hd", "mobile.example"));
		if (port.length() != 0 && "NP".equals(port) == false) {
			out.append(':');
			out.append(port);
		}
	}

	public final void appendLink(StringBuffer out, String path, String text) {
		// Produces a link of the form <l 5 host/mobile/path?ltu=id&ltt=tag>text</l>.
		out.append("<l 5 ");
		appendHost(out, sessionHost);
		out.append("/mobile/");
		out.append(path);
		out.append("?ltu=");
		out.append(linkUserId);
		out.append("&ltt=");
		out.append(linkTag);
		out.append('>');
		out.append(text);
		out.append("</l>");
	}

	/**
	 * Uses the port passed in, whereas appendLink and showUpdateDialog pass sessionHost as the
	 * port.
	 */
	public final String buildUrl(String port) {
		StringBuffer urlText = new StringBuffer();
		appendHost(urlText, port);
		urlText.append("/ca.do");
		return urlText.toString();
	}

	// Routines for changing the current screen
	public final BaseScreen getCurrentScreen() {
		return currentScreen;
	}

	public final void setScreen(BaseScreen screen) {
		// A full-screen screen with no back link records the current screen as its back link, so
		// goBack returns there; screens that already have a link keep it.
		if (screen.fullscreen && screen.previousScreen == null) {
			screen.previousScreen = currentScreen;
		}
		currentScreen = screen;
		Display.getDisplay(this).setCurrent(screen);
	}

	public final void goBack() {
		// Does nothing when the current screen has no back link.
		if (currentScreen.previousScreen != null) {
			setScreen(currentScreen.previousScreen);
		}
	}

	public final void scheduleDelayed(int eventId, Object loader) {
		// A delay of 0 runs the task as soon as this timer's thread is free, after any tasks
		// queued before it.
		delayedTimer.schedule(new NetworkTask(eventId, this, loader), 0);
	}

	public final void scheduleEvent(int eventId, Object loader) {
		eventTimer.schedule(new NetworkTask(eventId, this, loader), 0);
	}

	public final void scheduleAndShow(int eventId, Object loader) {
		NetworkTask task = new NetworkTask(eventId, this, loader);
		setScreen(task.progressScreen);
		delayedTimer.schedule(task, 0);
	}

	public final void showTimedDialog(String message, int timeout) {
		ContentScreen browser = ContentScreen.openBrowsing(this, message, timeout, 20000);
		scheduleAndShow(11, browser);
	}

	public final void openPlatformUrl(String text) {
		if (text.length() > 0) {
			try {
				// platformRequest returns true when the MIDlet must exit before the request can be
				// handled; the user is then asked to confirm, with actions 11 and 61 on the two
				// buttons.
				boolean exiting = platformRequest(text);
				if (exiting) {
					currentScreen.showConfirm("Zephyra needs to exit to continue this action", "Exit", 11, "Cancel", 61);
				}
			} catch (ConnectionNotFoundException ex) {
				AppUtils.logErrorWithTag(25, text, ex);
				currentScreen.showMessage("Your phone does not support this operation");
			}
		}
	}

	// Utility methods for showing common screens
	public final void showSplash() {
		setScreen(PromptScreen.createSplash(this));
		// Yields after switching screens so other threads can run before the caller continues.
		Thread.yield();
	}

	public final void showMain() {
		setScreen(ContentScreen.openLogs(this));
	}

	public final void showInfo(String title, String text) {
		setScreen(ContentScreen.openSingleText(this, title, text));
	}

	public final void editContact(String title, Message message, BaseScreen parent) {
		EventLog.logEvent("Edit Contact");
		setScreen(FormScreen.newContactEditor(this, title, message, parent));
	}

	public final void openMessage(int mode, Message recipient, boolean reply) {
		// Does nothing when the inbox cache has no records. Otherwise it opens a compose form
		// whose only recipient is the one given, and a reply also fires action 71 on the new form.
		if (RecordCache.inboxStore.recordList.size() > 0) {
			Vector uids = new Vector();
			if (recipient != null) {
				uids.addElement(recipient);
			}

			FormScreen msgScreen = FormScreen.newCompose(this, mode, null, uids, new Vector(), new Message());
			setScreen(msgScreen);
			if (reply) {
				msgScreen.handleAction(71, null);
			}
		}
	}

	public final void showUpdateDialog() {
		// Builds link markup: a download link to host/ident.jad?o=t, a Remind Me Later link
		// carrying action 54 and, unless the update is forced, an Ignore link carrying action 60.
		StringBuffer text = new StringBuffer();
		text.append("A new version of Zephyra is available.  Open the link below to automatically download the newest version.");
		text.append("\n<l 5 ");
		appendHost(text, sessionHost);
		text.append('/');
		text.append(ident);
		text.append(".jad?o=t");
		text.append('>');
		text.append("Download");
		text.append("</l>\n<l 1 ");
		text.append(54);
		text.append('>');
		text.append("Remind Me Later");
		text.append("</l>\n");
		if (isForced == false) {
			text.append("<l 1 ");
			text.append(60);
			text.append('>');
			text.append("Ignore");
			text.append("</l>");
		}
		setScreen(ContentScreen.openSingleText(this, "Update", text.toString()));
	}

	// Utility method for dispatching other UI interactions and notifications
	public final void showAccount(Account account) {
		// Reuses the MailboxScreen of the account's cache, filtered to this account.
		MailboxScreen listener = account.store.listener;
		listener.setFilter(account);
		setScreen(listener);
	}

	public final void handleItemAction(Message item, int action) {
		ContentScreen loader = item.loader;
		// Action 45 opens the item and sets flag 1 the first time. With no cached loader, the item
		// goes to event 3 with the action and two constants. With a loader, action 45 shows it and
		// moves the item to readItems, and other actions go to the loader.
		if (action == 45 && item.isFlagSet(1) == false) {
			item.toggleFlag(1, true);
		}

		if (loader == null) {
			scheduleAndShow(3, new Object[]{item, new Integer(action), AppUtils.zero, AppUtils.tenThousand});
			return;
		}

		if (action == 45) {
			synchronized (unreadItems) {
				unreadItems.removeElement(item);
				readItems.addElement(item);
			}
			// Status 0 and 1 choose which event is logged; other statuses log nothing.
			int itemType = item.getStatus();
			if (itemType == 0) {
				EventLog.logEvent("Read Email");
			} else if (itemType == 1) {
				EventLog.logEvent("Read Feed Item");
			}
			setScreen(loader);
		} else {
			loader.handleAction(action, null);
		}
	}

	public final void addPendingItem(Message item, ContentScreen loader) {
		synchronized (unreadItems) {
			// The loader is set inside the lock so reclaimMemory cannot clear it between these two
			// steps.
			item.loader = loader;
			unreadItems.addElement(item);
		}
	}

	public final void reloadAll() {
		// New screens are created before homeScreen is shown, and both item lists are emptied, so
		// reclaimMemory no longer sees the old entries.
		createScreens();
		RecordCache.inboxStore.clearLoaders();
		RecordCache.feedStore.clearLoaders();
		synchronized (unreadItems) {
			unreadItems.removeAllElements();
			readItems.removeAllElements();
		}
		setScreen(homeScreen);
	}

	public final void openAdjacent(Message item, boolean forward) {
		MailboxScreen listener = item.folder.store.listener;
		if (forward) {
			listener.moveDown();
		} else {
			listener.moveUp();
		}

		// After the selection moves, the new item is opened as with action 45; if the selection is
		// empty or still on the same item, nothing opens.
		Message selected = listener.selectedContact();
		if (selected != null && selected != item) {
			handleItemAction(selected, 45);
		}
	}

	public final Account defaultAccount() {
		Account account = RecordCache.inboxStore.entryByKey(defaultAccountId);
		// Falls back to the first record when defaultAccountId has no matching account.
		if (account == null) {
			account = RecordCache.inboxStore.firstRecord();
		}
		return account;
	}

	private void createScreens() {
		// Each of the first three caches gets a fresh MailboxScreen as its listener; the contact
		// and ad caches get none.
		homeScreen = new FolderScreen(this);
		RecordCache.inboxStore.listener = new MailboxScreen(this, RecordCache.inboxStore);
		RecordCache.feedStore.listener = new MailboxScreen(this, RecordCache.feedStore);
		RecordCache.mobStore.listener = new MailboxScreen(this, RecordCache.mobStore);
	}

	// RMS load/save routines
	private void loadState() throws Exception {
		// Reads the settings chain in exactly the order saveState writes it. Version 2 data adds a
		// marker long at both ends and backKey, and older data has neither. A marker mismatch
		// throws, and initialize answers by rebuilding the store.
		DataInputStream in;
		int ver;

		synchronized (RecordCache.lock) {
			in = PageStore.readChain(9); // STORE_SETTINGS
			ver = in.readUnsignedShort();
			if (ver >= 2 && 14598366L != in.readLong()) {
				throw new IOException("bm1");
			}
			syncTimestamp = in.readLong();
			lastFetchTime = in.readLong();
			contactsRefreshTime = in.readLong();
			syncEnabled = in.readBoolean();
			clockEnabled = in.readBoolean();
			defaultAccountChanged = in.readBoolean();
			defaultAccountId = in.readLong();
			sessionHost = in.readUTF();
			updateAvailable = in.readBoolean();
			storedVersion = in.readInt();
			isForced = in.readBoolean();
			ident = in.readUTF();
			linkUserId = in.readLong();
			linkTag = in.readUTF();
			identified = in.readBoolean();
			cameraSupported = in.readBoolean();
			optOut = in.readBoolean();
			AppUtils.timeOffsetMinutes = in.readShort();
			AppUtils.timeOffsetMillis = in.readLong();
			preload = in.readBoolean();
			in.readBoolean(); // stored dataCollection flag, not restored
			BaseScreen.defaultStyle = in.readByte();
			BaseScreen.menuKey = in.readInt();
			BaseScreen.actionKey = in.readInt();
			if (ver >= 2) {
				BaseScreen.backKey = in.readInt();
			}
			BaseScreen.keyMapChanged = in.readBoolean();
			RecordCache.inboxStore.maxTime = in.readLong();
			RecordCache.feedStore.maxTime = in.readLong();
			RecordCache.mobStore.maxTime = in.readLong();
			RecordCache.adStore.maxTime = in.readLong();
			if (ver >= 2 && 14598366L != in.readLong()) {
				throw new IOException("bm2");
			}
		}

		// Each cache then loads its own records, after its maxTime has been restored.
		RecordCache.inboxStore.loadFromStore();
		RecordCache.feedStore.loadFromStore();
		RecordCache.mobStore.loadFromStore();
		RecordCache.contactStore.loadFromStore();
		RecordCache.adStore.loadFromStore();
	}

	/**
	 * Always writes format version 2; a failure is logged, not thrown, so callers carry on with
	 * the unsaved state in memory.
	 */
	public final void saveState() {
		try {
			synchronized (RecordCache.lock) {
				DataOutputStream out = PageStore.beginWrite();
				out.writeShort(2);
				out.writeLong(14598366L);
				out.writeLong(syncTimestamp);
				out.writeLong(lastFetchTime);
				out.writeLong(contactsRefreshTime);
				out.writeBoolean(syncEnabled);
				out.writeBoolean(clockEnabled);
				out.writeBoolean(defaultAccountChanged);
				out.writeLong(defaultAccountId);
				out.writeUTF(sessionHost);
				out.writeBoolean(updateAvailable);
				out.writeInt(storedVersion);
				out.writeBoolean(isForced);
				out.writeUTF(ident);
				out.writeLong(linkUserId);
				out.writeUTF(linkTag);
				out.writeBoolean(identified);
				out.writeBoolean(cameraSupported);
				out.writeBoolean(optOut);
				out.writeShort(AppUtils.timeOffsetMinutes);
				out.writeLong(AppUtils.timeOffsetMillis);
				out.writeBoolean(preload);
				out.writeBoolean(dataCollection);
				out.writeByte(BaseScreen.defaultStyle);
				out.writeInt(BaseScreen.menuKey);
				out.writeInt(BaseScreen.actionKey);
				out.writeInt(BaseScreen.backKey);
				out.writeBoolean(BaseScreen.keyMapChanged);
				out.writeLong(RecordCache.inboxStore.maxTime);
				out.writeLong(RecordCache.feedStore.maxTime);
				out.writeLong(RecordCache.mobStore.maxTime);
				out.writeLong(RecordCache.adStore.maxTime);
				out.writeLong(14598366L);
				PageStore.commitWrite(9); // STORE_SETTINGS
			}
		} catch (Exception ex) {
			AppUtils.logError(22, ex);
		}
	}

	/**
	 * Writes only changed settings as tagged records: tag 39 with the key fm-km and a string such
	 * as "0,-6,-5,-7", and tag 40 with the default account id. Nothing is written when neither
	 * flag is set, and the flags are not cleared here.
	 */
	public final void writeSettings(DataOutputStream out) throws IOException {
		if (BaseScreen.keyMapChanged) {
			StringBuffer keyMaps = new StringBuffer();
			keyMaps.append(BaseScreen.defaultStyle).append(',');
			keyMaps.append(BaseScreen.menuKey).append(',');
			keyMaps.append(BaseScreen.actionKey).append(',');
			keyMaps.append(BaseScreen.backKey);
			out.writeInt(39);
			out.writeUTF("fm-km");
			out.writeUTF(keyMaps.toString());
		}

		if (defaultAccountChanged) {
			out.writeInt(40);
			out.writeLong(defaultAccountId);
		}
	}

	// Flag that the current version is functionally obsolete
	public final void setUpdateAvailable(boolean refresh) {
		// Refreshes the home screen only on a real change, so homeScreen must already exist.
		if (updateAvailable != refresh) {
			updateAvailable = refresh;
			homeScreen.refresh();
		}
	}

	// Memory handling
	public static void freeStorage(int bytesNeeded) throws RecordStoreException {
		// evictItems returns the bytes still needed, so the loop ends once that reaches zero or
		// below. If the largest cache is empty, all three are, and the exception reports the
		// shortfall.
		while (bytesNeeded > 0) {
			// Evicts from whichever of the three caches holds the most items; ties go to the
			// earlier one. contactStore and adStore are never evicted here.
			RecordCache cache = pickLarger(pickLarger(RecordCache.inboxStore, RecordCache.feedStore), RecordCache.mobStore);
			if (cache.itemsByKey.size() == 0) {
				throw new RecordStoreFullException(new StringBuffer("fSS ").append(bytesNeeded).toString());
			}
			bytesNeeded = cache.evictItems(bytesNeeded);
		}
	}

	private static RecordCache pickLarger(RecordCache first, RecordCache second) {
		if (first.itemsByKey.size() < second.itemsByKey.size()) {
			return second;
		}
		return first;
	}

	public final void releaseMemory() {
		reclaimMemory(memoryBudget);
	}

	/**
	 * Frees memory in a fixed order while it stays under budget. Read items go oldest first while
	 * more than three remain or no unread ones exist, then unread items newest first, then one
	 * id-23 back-stack screen per pass, and last the page cache, after which it stops. With 5 read
	 * and 2 unread items, it drops two read, then both unread, then the last three read.
	 */
	public final void reclaimMemory(long budget) {
		// Drop screens and UI state associated with messages
		synchronized (unreadItems) {
			while (isMemoryShort(budget)) {
				Message item = null;
				int readCount = readItems.size();
				int unreadCount = unreadItems.size();
				if (readCount > 3 || (readCount > 0 && unreadCount == 0)) {
					item = (Message) readItems.firstElement();
					readItems.removeElementAt(0);
				} else if (unreadCount > 0) {
					item = (Message) unreadItems.lastElement();
					unreadItems.removeElementAt(unreadCount - 1);
				}
				if (item != null) {
					item.loader = null;
				} else {
					boolean removed = false;
					BaseScreen current = currentScreen;
					while (current.previousScreen != null) {
						// In a run of id-23 screens, only the one furthest back is unlinked on
						// each pass, and memory is checked again before the next one.
						if (current.previousScreen.screenId == 23 && current.previousScreen.previousScreen.screenId != 23) {
							current.previousScreen = current.previousScreen.previousScreen;
							removed = true;
							break;
						}
						current = current.previousScreen;
					}
					if (removed == false) {
						// Then kill the page cache
						PageStore.flush(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Drops the reserve first so that logging and reclaiming have room; a second OutOfMemoryError
	 * during recovery counts as low memory. The reserve is rebuilt only when free memory is back
	 * above budget.
	 */
	public final void handleOutOfMemory(OutOfMemoryError error) {
		boolean memoryLow = false;

		try {
			memoryReserve = null;
			System.gc();
			AppUtils.logErrorWithTag(32, Long.toString(Runtime.getRuntime().freeMemory()), error);

			reclaimMemory(memoryBudget);
			if (isMemoryShort(memoryBudget)) {
				memoryLow = true;
			}
		} catch (OutOfMemoryError e2) {
			memoryLow = true;
		}

		if (memoryLow) {
			// Show a warning if it looks like we're running out of memory
			currentScreen.showMessage("Warning: Zephyra is running low on memory.");
		} else {
			// Otherwise restore the memory reserve
			memoryReserve = new byte[2*1000];
			memoryReserve[0] = 0;
		}
	}

	/**
	 * Reports a shortage only if free memory is still under budget after a garbage collection; the
	 * first check skips the collection when memory is plentiful.
	 */
	private static boolean isMemoryShort(long budget) {
		if (Runtime.getRuntime().freeMemory() < budget) {
			// Run the GC and try again
			System.gc();
			if (Runtime.getRuntime().freeMemory() < budget) {
				return true;
			}
		}
		return false;
	}
	
}
