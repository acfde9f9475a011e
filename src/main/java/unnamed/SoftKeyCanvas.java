package unnamed;

import com.flurry.client.FClient;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen with a title bar, a scrollbar, a menu and soft keys that
 * dispatches menu actions to other screens or to the client.
 */
public abstract class SoftKeyCanvas extends Canvas implements CommandListener {

/**
 * The owning client.
 */
public final FClient client;
/**
 * The identifier for this screen.
 */
public final int screenId;
/**
 * True if the UI is implementing an alternative layout in full-screen
 * mode. In this mode, we must implement command handling from regular
 * keypresses.
 */
public final boolean fullScreen;
/**
 * True if the date-time stamp should appear at the bottom-right of
 * the screen on interactive use.
 */
public boolean showClock;

/**
 * True if the user hits the 'star' key, either by itself or followed
 * by another key. This is cleared when the user types anything else.
 */
private boolean starPressed = false;
/**
 * The number of consecutive presses of the hash key (#). 
 */
private int hashCount = 0;
/**
 * True while the prompt to reset the soft key mappings is shown.
 */
private boolean resetPrompt = false;

/**
 * The title icon.
 */
private static final Image icon = AppUtils.loadImage("/i.png");

/**
 * The heights of the title bar and the soft-key bar.
 */
public static final int TITLE_HEIGHT = Math.max(icon.getHeight() + 4, AppUtils.mediumBoldHeight),
	SOFTKEY_BAR_HEIGHT = AppUtils.mediumPlainHeight;

public static final Command MENU_COMMAND = new Command("Menu", Command.SCREEN, 1);
public static final Command CANCEL_COMMAND = new Command("Cancel", Command.SCREEN, 1);

/**
 * Flag to tell use if we need to re-layout at the next paint.
 */
private volatile boolean dirty = true;
/**
 * The main title of this screen.
 */
public String title;
/**
 * The offset where the content begins, as measured from the top of
 * the screen. Above it is the title.
 */
public int contentTop = TITLE_HEIGHT,
	// absolute scrolling value.
	scrollOffset = 0,
	contentHeight;
/**
 * The menu or dialog currently shown over this screen, or null.
 */
public PopupMenu menu;
public boolean active = false;
public SoftKeyCanvas parent;
/**
 * True if this screen can show the help dialog.
 */
public boolean canShowHelp = true;
/**
 * The help text to show. If this is null, then the built-in help
 * screen is displayed instead.
 *  
 * @see #canShowHelp
 */
public String helpText;
public boolean showMenuKey = true;

/**
 * The left soft label.
 */
private String leftSoftLabel;
/**
 * The phones native command instance for the left soft-key.
 */
private Command leftCommand;
/**
 * The menu action mapped to the left soft-key.
 */
private int leftAction;

/**
 * The menu item represent the 'go to' submenu.
 */
public static final Item GO_TO_ITEM = new Item("Go To", null,
	PopupMenu.createMenu(new Item[] {
		new Item("Inbox", "*1", null, 1),
		new Item("Feeds", "*2", null, 2),
		new Item("Compose", "*3", null, 4),
		new Item("Contacts", "*4", null, 5),
		new Item("Home", "*0", null, 6),
		new Item("Settings", 8)
	}), 0);
/**
 * The menu item represents a link to the help window.
 */
public static final Item HELP_ITEM = new Item("Help", "**", null,
	10);
public static final Item EXIT_ITEM = new Item("Exit Flurry", "*#",
	null, 11);

/**
 * True if the UI should default to full-screen mode.
 */
public static volatile boolean fullScreenDefault = false;
/**
 * The key codes of the menu key and the left soft key in full-screen
 * mode.
 */
public static int MENU_KEY_CODE = -7,
	ALT_KEY_CODE = -6;
public static boolean resetPending = false;

// clock helpers
private static volatile long nextClockTick;
private static volatile boolean clockVisible;
private static volatile RequestTask clockTask;
private static volatile String clockText;

/**
 * Called each time the date-timer timer fires to show or hide the
 * clock at the bottom-right of the display. 
 */
public static synchronized void tick(FClient client, RequestTask task) {
	// Only the task most recently stored in clockTask may act. Any older task that still fires is
	// ignored, so cancelled or replaced timers never show the clock or schedule again.
	if (task == clockTask && client.running && client.clockEnabled) {
		long now;
		if ((now = AppUtils.getClockTime()) >= nextClockTick) {
			Calendar c;
			// With no calendar for the current time, clock events are turned off and the session
			// is saved, so the clock stops rather than retrying.
			if ((c = AppUtils.toCalendar(now)) == null) {
				client.clockEnabled = false;
				client.saveState();
				return;
			}
			StringBuffer sb;
			AppUtils.appendTime(sb = new StringBuffer(8), c);
			clockText = sb.toString();
			// schedule the next tick at the start of the next minute
			int millisLeft = (60 - c.get(Calendar.SECOND)) * 1000 - c
					.get(Calendar.MILLISECOND);
			// The next tick falls on the start of the next minute. At 45 s and 300 ms past the
			// minute, millisLeft = (60 - 45) * 1000 - 300 = 14700 ms.
			nextClockTick = now + millisLeft;
			scheduleClock(client, millisLeft);
			clockVisible = true;
			((Canvas) client.getCurrentScreen()).repaint();
			return;
		}
		// The task fired before its deadline because startClock moved the deadline later, so wait
		// out the remaining time.
		scheduleClock(client, nextClockTick - now);
	}
}

/**
 * Starts (or resets) the three-second delay before showing the
 * date-time stamp, but only if this is allowed.
 * 
 * @see #showClock
 */
private static synchronized void startClock(FClient client) {
	if (client.clockEnabled && client.running) {
		long nextTick = AppUtils.getClockTime() + 3000L;
		// Reschedule only when the new deadline is earlier than the pending one. Otherwise the
		// pending task fires early and tick waits out the difference.
		if (clockTask == null || nextTick < nextClockTick) {
			if (clockTask != null)
				clockTask.cancel();
			scheduleClock(client, 3000L);
		}
		// The deadline is always pushed to three seconds from now, even when the existing task is
		// kept.
		nextClockTick = nextTick;
	}
	// immediately hide the clock, in either case
	clockVisible = false;
}

/**
 * Constructs a {@link RequestTask} instance for the duration
 * specified and stores it in the {@link #clockTask} field.
 */
private static void scheduleClock(FClient client, long delay) {
	// This replaces clockTask, which makes any previously scheduled task stale in tick.
	clockTask = new RequestTask(1, client, null);
	client.eventTimer.schedule(clockTask, delay);
}

/**
 * Constructor that uses the default full-screen mode.
 * 
 * @see #fullScreenDefault
 */
public SoftKeyCanvas(FClient client, int screenId) {
	this(client, screenId, fullScreenDefault);
}

/**
 * Constructor with an explicit full-screen mode.
 */
public SoftKeyCanvas(FClient client, int screenId, boolean fullScreen) {
	this.client = client;
	this.screenId = screenId;
	
	this.fullScreen = fullScreen;
	// In full-screen mode no commands are added. The menu and left soft key are driven by
	// MENU_KEY_CODE and ALT_KEY_CODE in keyPressed instead.
	if (this.fullScreen) {
		// always draw every pixel on the screen ourselves.
		setFullScreenMode(true);
	} else {
		// add the standard 'Menu' command that is removed while a
		// menu is shown.
		addCommand(MENU_COMMAND);
		setCommandListener(this);
	}
}

/**
 * Called by {@link #paint(Graphics)} to draw the content of this screen.
 */
abstract public void paintBody(Graphics g);

/**
 * Called by the {@link #keyPressed(int)} handler when a simple
 * game action is engaged and no menu is shown.
 * 
 * @see #gameActionOf(int)
 */
abstract public void handleGameKey(int gameAction);

/**
 * Called when the user opens the main menu, to add the items of this
 * screen.
 */
abstract public void fillMenu(Vector v);

/**
 * Restarts the clock delay whenever the screen is shown.
 * 
 * @see #startClock(FClient)
 */
public void showNotify() {
	try {
		startClock(client);
	} catch (Throwable thr) {
		AppUtils.logError(37, thr);
	}
}

/**
 * Called before {@link #paint(Graphics)} draws anything, when a
 * re-layout was requested.
 * 
 * @see #invalidate()
 */
public void layout() {}

/**
 * Instructs the canvas to perform a full re-layout upon the next paint.
 */
public final void invalidate() {
	dirty = true;
	repaint();
}

/**
 * Draws the title, the content, the scrollbar, the menu or the clock,
 * and in full-screen mode the soft key bar.
 */
public void paint(Graphics g) {
	try {
	// Layout runs before any drawing so that contentTop and contentHeight are current for the body
	// and the scrollbar. The flag is cleared first, so an invalidate made during layout still
	// lays out again on the next paint.
	if (dirty) {
		dirty = false;
		layout();
	}
	
	final int xOrig = g.getTranslateX(),
		yOrig = g.getTranslateY();
	final int w = getWidth(),
		h = getHeight(),
		viewHeight = viewHeight();
	// white backing
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, w, h);
	
	if (title != null) {
		// show title
		final int h2 = TITLE_HEIGHT - 1;
		g.drawImage(icon, 2, h2/2, Graphics.LEFT | Graphics.VCENTER);
		g.setColor(0x000000);
		g.setFont(AppUtils.mediumBoldFont);
		g.drawString(title, w/2, (h2 - AppUtils.mediumBoldHeight)/2, Graphics.TOP
				| Graphics.HCENTER);
		g.drawLine(0, h2, w, h2);
	}
	
	paintBody(g);
	// paintBody may leave the clip and translation changed. This resets the clip to the whole
	// screen, measured from the original origin.
	g.setClip(xOrig - g.getTranslateX(), yOrig - g.getTranslateY(), w, h);
	
	// scrollbar
	if (contentHeight > 0) {
		// Moves the origin to a 5-pixel column at the right edge, starting at contentTop.
		g.translate(w - 5 + xOrig - g.getTranslateX(), contentTop + yOrig
			- g.getTranslateY());
		final int rows = viewHeight - contentTop; 
		final int barTop;
		int barHeight;
		// When nothing is scrolled and everything fits, the bar fills the whole track in grey.
		if (scrollOffset == 0 && rows > contentHeight) {
			barTop = 0;
			barHeight = rows;
			// all content is visible.
			g.setColor(0x888888);
		} else {
			// The bar is scaled by rows/contentHeight. With rows 200, contentHeight 800 and
			// scrollOffset 200, barTop = 50 and barHeight = 400 * 200 / 800 - 50 = 50.
			barTop = scrollOffset * rows/contentHeight;
			barHeight = (scrollOffset + rows) * rows/contentHeight - barTop;
			// The bar is kept at least 5 pixels tall so it stays visible on very long content.
			if (barHeight < 5) {
				barHeight = 5;
			}
			// backing
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 5, contentHeight);
			g.setColor(0x40C040);
		}
		g.fillRect(0, barTop, 5, barHeight);
		// border
		g.setColor(0x000000);
		g.drawLine(0, 0, 0, rows);
	}
	
	// Restores the original origin before the menu, clock and soft keys are drawn.
	g.translate(xOrig - g.getTranslateX(), yOrig - g.getTranslateY());
	
	if (menu != null) {
		// show menu on top
		menu.paint(g, w, viewHeight);
		// restore origin
		g.translate(xOrig - g.getTranslateX(), yOrig - g.getTranslateY());
		g.setClip(0, 0, w, h);
	} else if (clockVisible && showClock) {
		// show time
		final int w2 = AppUtils.mediumPlainFont.stringWidth(clockText) + 6 + 1,
			h2 = AppUtils.mediumPlainFont.getBaselinePosition() + 5;
		final int x = w - 5 - w2,
			y = viewHeight() - h2;
		// backing
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w2, h2);
		// text and border
		g.setColor(0x000000);
		g.drawRect(x, y, w2, h2);
		g.setFont(AppUtils.mediumPlainFont);
		g.drawString(clockText, x + 4, y + 2, Graphics.TOP
				| Graphics.LEFT);
	}
	
	if (!fullScreen)
		return;
	
	// bottom 'soft keys'
	g.setColor(0x0070C0);
	g.fillRect(0, viewHeight, w, SOFTKEY_BAR_HEIGHT);
	g.setColor(0xFFFFFF);
	g.setFont(AppUtils.mediumPlainFont);
	// left soft key
	String label;
	// While a menu is shown, the left soft key always reads "Select", because ALT_KEY_CODE then
	// fires the selected item.
	if ((label = menu == null ? leftSoftLabel : "Select") != null) {
		g.drawString(label, 2, viewHeight, Graphics.TOP | Graphics.LEFT);
	}
	// menu key
	if (showMenuKey) {
		g.drawString(menu == null ? "Menu" : "Cancel", w - 1, viewHeight,
				Graphics.TOP | Graphics.RIGHT);
	}
	// star key, if pressed
	if (!starPressed)
		return;
		g.drawString("*", w/2, viewHeight, Graphics.TOP | Graphics.HCENTER);
	} catch (Exception e) {
		AppUtils.logError(31, e);
	} catch (OutOfMemoryError e) {
		client.handleOutOfMemory(e);
	}
}

/**
 * Forces a selected object to be visible if the content is off-screen.
 * 
 * @param start The start of the desired view window.
 * @param end The end of the desired view window.
 */
public final void ensureVisible(int start, int end) {
	final int visibleHeight = visibleHeight();
	if (start < scrollOffset) {
		// scroll up to the top of the selection
		scrollOffset = start;
	} else if (end > scrollOffset + visibleHeight) {
		// scroll down to align the bottom of the selection with the
		// bottom of the view.
		scrollOffset = end - visibleHeight;
	}
	// The maximum scroll is clamped after the selection is adjusted.
	if (scrollOffset > contentHeight - visibleHeight) {
		scrollOffset = contentHeight - visibleHeight;
	}
	// This check comes last so that content shorter than the view ends at 0. With contentHeight
	// 100 and visibleHeight 150, the clamp above gives -50, which becomes 0.
	if (scrollOffset < 0)
		scrollOffset = 0;
}

/**
 * Gets the number of pixels on the screen available to the actual
 * content of this screen.
 */
public final int viewHeight() {
	return getHeight() - (fullScreen ? SOFTKEY_BAR_HEIGHT : 0);
}

/**
 * Gets the number of pixels on the screen eligable for list data.
 */
public final int visibleHeight() {
	return viewHeight() - contentTop;
}

/**
 * Gets the content offset of the bottom of the visible viewport.
 * 
 * @see #viewHeight()
 */
public final int scrollEnd() {
	return scrollOffset + visibleHeight();
}

/**
 * Shows a message confirming the removal of the given message or post.
 */
public final void confirmDeleteMessage(Message item) {
	final int kind = item.getStatus();
	StringBuffer question = new StringBuffer();
	question.append("Delete").append(' ');
	if (kind == 0) {
		question.append("message");
	} else if (kind == 3) {
		if (item.hasName()) {
			question.append(item.name);
		} else {
			question.append(item.email);
		}
	} else {
		question.append("post");
	}
	question.append('?');
	showDialog(question.toString(), "Delete", 16,
			"Cancel", 33);
}

/**
 * Shows a message confirming the removal of the given account.
 */
public final void confirmLeaveOrDelete(Account account) {
	int type = account.store.type;
	StringBuffer question = new StringBuffer();
	String action = type == 2 ? "Leave" : "Delete";
	question.append(action).append(' ');
	question.append(account.name).append('?');
	showDialog(question.toString(), action, 16,
			"Cancel", 33);
}

/**
 * Shows a message to the user that will stay on the screen until the
 * user presses the only visible button.
 */
public final void showMessage(String msg) {
	showSingleButton(msg, "Ok", 27);
}

/**
 * Main menu helper that creates a single-button menu and then
 * immediately shows it.
 * 
 * @see #showMenu(PopupMenu)
 */
public final void showSingleButton(String message, String label,
		int action) {
	showMenu(PopupMenu.createTabs(message, new Item[] {
		new Item(label, action)
	}));
}

/**
 * Shows a two-button menu directly from any point in the UI control
 * hierarchy.
 * 
 * @param message The main message text to show to the user.
 * @param label1 the label of the first button.
 * @param action1 the action code of the first button.
 * @param label2 the label of the second button.
 * @param action2 the action code of the second button.
 */
public final void showDialog(String message, String label1, int action1,
		String label2, int action2) {
	showMenu(PopupMenu.createTabs(message, new Item[] {
		new Item(label1, action1),
		new Item(label2, action2)
	}));
}

// main menu helpers

/**
 * Fills out the list of menu items for this screen and adds the help
 * and exit actions.
 */
private void showMainMenu() {
	// add content before wrapping in the default options
	final Vector options = new Vector();
	fillMenu(options);
	// separator before the default options
	if (options.size() > 0) {
		options.addElement(null);
	}
	// help
	if (canShowHelp)
		options.addElement(HELP_ITEM);
	// exit
	options.addElement(EXIT_ITEM);
	// show as dialog
	showMenu(PopupMenu.createList(options));
}

/**
 * Immediately shows the given menu.
 * 
 * @see #showSingleButton(String, String, int)
 * @see #showDialog(String, String, int, String, int)
 */
public final void showMenu(PopupMenu menu) {
	// While a menu is set, keys go to the menu rather than to handleGameKey.
	this.menu = menu;
	this.menu.visible = true;
	if (fullScreen) {
		// no operation: always painting buttons and whatnot 
	} else {
		removeCommand(MENU_COMMAND);
		removeCommand(leftCommand);
		addCommand(CANCEL_COMMAND);
	}
	repaint();
}

/**
 * Closes the menu and switches the commands of the device back to the
 * top menu.
 */
private void dismissMenu() {
	if (menu != null) {
		menu.close();
		menu = null;	
	}
	
	// Puts back the commands that showMenu removed. The left command returns only if one was set.
	if (!fullScreen) {
		removeCommand(CANCEL_COMMAND);
		if (leftCommand != null)
			addCommand(leftCommand);
		addCommand(MENU_COMMAND);
	}
}

public final void setLeftSoftKey(String label, int action) {
	// The action is stored in both modes. Only the way the label is shown differs.
	leftAction = action;
	if (fullScreen) {
		leftSoftLabel = label;
	} else {
		// A null label leaves no left command, so dismissMenu does not add the old one back.
		if (leftCommand != null) {
			removeCommand(leftCommand);
			leftCommand = null;
		}
		if (label != null) {
			leftCommand = new Command(label, Command.SCREEN, 0);
			addCommand(leftCommand);
		}
	}
}

public void commandAction(Command c, Displayable d) {
	try {
		// whenever any operation happens, if the clock is supposed
		// to show, that 3-second timer should start all over...
		startClock(client);
		
		// Any command cancels a pending star shortcut.
		starPressed = false;
		if (c == MENU_COMMAND) {
			showMainMenu();
		} else if (c == CANCEL_COMMAND) {
			dismissMenu();
		} else if (c == leftCommand) {
			performAction(leftAction, null);
		}
		repaint();
	} catch (Exception e) {
		AppUtils.logErrorWithTag(33, c.getLabel(), e);
	} catch (OutOfMemoryError e) {
		client.handleOutOfMemory(e);
	}
}

public final int gameActionOf(int key) {
	try {
		// Unknown key codes map to 0, which matches no game action.
		return getGameAction(key);
	} catch (IllegalArgumentException e) {
		// invalid key code.
		return 0;
	}
}

public final String keyName(int key) {
	// A key code of 0 is shown as "None". Codes the device cannot name fall back to "KEY" plus the
	// code.
	if (key == 0) {
		return "None";
	}
	try {
		return getKeyName(key);
	} catch (IllegalArgumentException e) {
		return "KEY" + key;
	}
}

public void keyRepeated(int key) {
	// no repeats during the reset prompt, for '#' or when disabled.
	if (resetPrompt || key == '#' || AppUtils.emulator) {
		return;	
	}
	keyPressed(key);
}

public void keyPressed(int key) {
	try {
		startClock(client);
		
		int action = 0;
		Object context = null;
		Item item = null;
		// count consecutive presses of '#'
		if (key == '#') {
			hashCount++;			
		} else {
			hashCount = 0;			
		}
		// While the reset prompt is shown, any key closes it, including the mapped soft keys. Only
		// '3' resets.
		if (resetPrompt) {
			if (key == '3') {
				// reset the soft key mappings to their defaults
				fullScreenDefault = false;
				// Both full-screen key codes become 0 and full-screen mode is turned off by
				// default, then the session is saved before the client resets.
				MENU_KEY_CODE = 0;
				ALT_KEY_CODE = 0;
				client.saveState();
				client.reloadAll();
			}
			resetPrompt = false;
			dismissMenu();
		} else if (hashCount == 5) {
			hashCount = 0;
			resetPrompt = true;
			// The prompt has no items, so it can only be closed through the resetPrompt branch.
			showMenu(PopupMenu.createTabs("Reset soft key mappings to " +
					"default?\nPress 3 to reset\n" +
					"Press any other key to cancel", new Item[] {
			}));
		} else if (fullScreen && key == MENU_KEY_CODE) {
			if (menu == null) {
				showMainMenu();
			} else {
				dismissMenu();
			}
		} else if (fullScreen && key == ALT_KEY_CODE) {
			if (menu == null) {
				action = leftAction;
			} else {
				item = menu.handleKey(this, Canvas.FIRE);
			}
		} else if (starPressed) {
			// the user pressed the 'star' key and then another key.
			// Do the corresponding action.
			starPressed = false;
			// These shortcuts match the "*" key hints shown on GO_TO_ITEM, HELP_ITEM and
			// EXIT_ITEM.
			switch(key) {
			case '#':// exit
				action = 11;
				break;
			case '*':// help
				action = 10;
				break;
			case '0':// home
				action = 6;
				break;
			case '1':// inbox
				action = 1;
				break;
			case '2':// feeds
				action = 2;
				break;
			case '3':// compose
				action = 4;
				break;
			case '4':// contacts
				action = 5;
				break;
			case '5':
				action = 7;
				break;
			case '6':
				action = 13;
				break;
			case '7':
				action = 57;
				break;
			case '8':
				action = 81;
				break;
			case '9':
				action = 12;
				break;
			// Keys without a shortcut and without one of these game actions leave action at 0. The
			// star is still cleared.
			default:
				// other special keys
				switch (gameActionOf(key)) {
				case UP:
					action = 35;
					break;
				case LEFT:
					action = 19;
					break;
				case RIGHT:
					action = 18;
					break;
				case DOWN:
					action = 36;
					break;
				default:
					break;
				}
				break;
		}
		} else if (key == '*') {
			// star key press, waits for the next key
			starPressed = true;
		} else {
			int gameAction = gameActionOf(key);
			if (menu == null) {
				handleGameKey(gameAction);
			} else {
				item = menu.handleKey(this, gameAction);
				// The menu can hide itself while handling a key. In that case its commands are
				// restored here.
				if (!menu.visible) {
					dismissMenu();
				}
			}
		}
		
		if (item != null) {
			action = item.action;
			context = item.data;
		}
		// An action of 0 means nothing to do. The menu is dismissed before the action runs, so the
		// commands are restored before the screen changes.
		if (action != 0) {
			dismissMenu();
			performAction(action, context);
		}
		
		repaint();
	} catch (Exception e) {
		AppUtils.logErrorWithTag(23, keyName(key), e);
	} catch (OutOfMemoryError e) {
		client.handleOutOfMemory(e);
	}
}

public void performAction(int action, Object param) {
   SoftKeyCanvas next = null;
   
   switch (action) {
   case 1:// inbox
      next = SyncStore.inbox.listener;
      break;
   case 2:// feeds
	   next = SyncStore.feeds.listener;
	   break;
   case 3:
	   next = SyncStore.mobs.listener;
	   break;
   case 4:// compose
	   // param is the item's data. It is null when the action comes from the left soft key.
	   client.openMessage(1, (Message) param, false);
	   return;
   case 5:// contacts
	   // A new contacts screen is built on every visit, replacing the one held by SyncStore.contacts.
	   SyncStore.contacts.listener = new TabbedListScreen(client, SyncStore.contacts);
	   next = SyncStore.contacts.listener;
	   break;
   case 6:// home
	   client.setScreen(client.homeScreen);
	   return;
   case 7:
	   client.scheduleAndShow(2, null);
	   return;
   case 8:// settings
	   next = ComposeForm.settings(client);
	   break;
   case 9:
	   handleGameKey(FIRE);
	   return;
   case 10:// help
	   if (canShowHelp) {
		   if (helpText == null) {
			   next = ComposeForm.help(client);
		   } else {
			   next = MessageView.openText(client, "Help", helpText);
		   }
	   } else {
		   // When help is not allowed, the current screen is kept.
		   return;
	   }
	   break;
   case 11:// exit
	   client.showSplash();
	   client.scheduleEvent(6, null);
	   return;
   case 24:
	   client.openMessage(5, (Message) param, false);
	   return;
   case 28:
	   client.showMain();
	   return;
   case 29:
	   next = ComposeForm.forAccount(client);
	   break;
   case 30:
	  StringBuffer sb = new StringBuffer();
	  sb.append("To find or add feeds, please visit our web site at ");
	  client.appendLink(sb, "feeds.do",
		  "http://www.flurry.com/feeds.do");
	  next = MessageView.openText(client, "Add Feed", sb.toString());
	  break;
   case 51:
	   client.openPlatformUrl((String) param);
	   return;
   case 54:
	   client.goBack();
	   return;
   case 58:
	   // The item data is the screen to switch to.
	   next = (SoftKeyCanvas) param;
	   break;
   case 61:
	   client.openPlatformUrl("");
	   return;
   case 68:
	   client.logout();
	   return;
   case 81:
	   next = ComposeForm.status(client);
	   break;
   case 83:
	  sb = new StringBuffer();
	  sb.append("To manage SMS text alerts for new email, please ");
	  client.appendLink(sb, "members/email/loadSmsNotifyPolicy.do",
		  "visit our web site");
	  sb.append('.');
	  next = MessageView.openText(client, "SMS Alerts", sb.toString());
	  break;
   default:
	   // Unknown actions leave the current screen unchanged.
	   return;
   }
   
   Display.getDisplay(client).setCurrent(next);
}
}
