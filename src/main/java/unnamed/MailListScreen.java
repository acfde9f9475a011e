/*
 * Draws a scrollable message list with a header, alternating row bands, a scroll bar and a delayed
 * clock footer, and turns keys, pointer taps, swipes and menu commands into calls on the shared
 * ItemStore. Painting asks the store for one page around topIndex and writes the corrected top
 * index back, so scrolling only moves the store's cursor and repaints. Filter mode, text search
 * and marks interact: changing the filter clears search and marks, and the Clear command stays
 * while marks or a search are active. The screen is also the Runnable behind deletion and the
 * target of timer tasks scheduled when input arrives.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MailListScreen extends AlertCanvas implements CommandListener, Runnable {

	// === STATIC COMMANDS ===

	public static final Command readCommand = new Command("Read", Command.SCREEN, 1);
	public static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 2);
	public static final Command clearCommand = new Command("Clear", Command.SCREEN, 3);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	public static final Command selectAllCommand = new Command("Select All", Command.SCREEN, 5);

	private static final Command writeEmailCommand = new Command("Write Email", Command.SCREEN, 6);
	private static final Command settingsCommand = new Command("Settings", Command.SCREEN, 10);
	private static final Command exitCommand = new Command("Exit", Command.SCREEN, 12);

	/**
	 * Only these seven are added in a loop by the constructor; Clear is added and removed later as
	 * marks and searches come and go.
	 */
	private static final Command[] allCommands = {
			readCommand, selectAllCommand, deleteCommand,
			refreshCommand, writeEmailCommand, settingsCommand, exitCommand
	};

	private static final Command shareCommand = new Command("Share flurry", Command.SCREEN, 9);
	private static final Command contactsCommand = new Command("Contacts", Command.SCREEN, 7);
	private static final Command helpCommand = new Command("Help", Command.SCREEN, 11);

	// === INSTANCE FIELDS ===

	public final ItemStore folder;

	/**
	 * True on a two-colour display, where rows use black and white inversion instead of tinted
	 * bands.
	 */
	private final boolean monochrome;
	private final int senderWidth;
	private final int gapWidth;
	private final int subjectWidth;

	/**
	 * Read and written by paintBody, which replaces it with the page start the store returns, and
	 * used by pointer handling to turn the store cursor into a screen row.
	 */
	private volatile int topIndex;
	// -1 = all, 1 = mail, 2 = news
	private volatile int filterMode = -1;
	/**
	 * Updated by touch; the clock footer is drawn only once more than 2000 ms have passed since
	 * this time.
	 */
	private volatile long lastTouchTime;
	/**
	 * Y of the first list row from the last paint; it stays -1 until the first paint, so pointer
	 * taps before that are ignored.
	 */
	private int listTop = -1;

	/**
	 * Set by onDrag and consumed by the next pointer release, which then treats the gesture as a
	 * swipe rather than a tap.
	 */
	private boolean dragArmed = false;
	private int dragStartX = 0;
	private int dragStartY = 0;

	// === CONSTRUCTOR ===

	public MailListScreen(final UiController owner) {
		super(owner, "FS");

		try {
			// Runs an ActionTask for this screen first after 2 s and then every 30 s; any
			// exception from scheduling is swallowed so construction still finishes.
			super.owner.midlet.timer.scheduleAtFixedRate(new ActionTask(super.owner, this), 2000, 30000);
		} catch (Exception e) {
		}

		lastTouchTime = System.currentTimeMillis();

		monochrome = (owner.display.numColors() == 2);
		folder = owner.messageStore;

		// Column split, for example at width 240 with padding 2 and margin 6: sender 72, gap 2,
		// natural subject 148, used 224, leftover 240 - 232 = 8, so the subject column becomes
		// 156.
		senderWidth = width * 30 / 100;
		gapWidth = width * 1 / 100;
		int subjectNatural = width * 62 / 100;
		int usedWidth = padding + senderWidth + gapWidth + subjectNatural;
		int leftover = width - (usedWidth + margin + padding);
		subjectWidth = leftover > 0 ? subjectNatural + leftover : subjectNatural;

		topIndex = 0;

		for (int i = 0; i < allCommands.length; i++) {
			addCommand(allCommands[i]);
		}
		addCommand(shareCommand);
		addCommand(contactsCommand);
		addCommand(helpCommand);
	}

	// === LAYOUT ===

	@Override
	public final int getVisibleRows(int itemHeight) {
		// One row fewer than the base count, while paintBody then fetches one extra item.
		return super.getVisibleRows(itemHeight) - 1;
	}

	// === PAINTING ===

	public final void paintBody(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		Font font = owner.settings.getPrimaryFont();
		int itemH = font.getHeight();
		Font altFont = owner.settings.getSecondaryFont();
		int visibleRows = getVisibleRows(itemH);

		// The page array holds the row items at 0, the highlighted message at 1, the corrected top
		// index at 2, the filtered flag at 3, the scroll position at 4, the total count at 5 and
		// the current index at 6.
		Object[] page = folder.getPage(topIndex, visibleRows + 1);
		Vector items = (Vector) page[0];
		MailMessage active = (MailMessage) page[1];
		topIndex = ((Integer) page[2]).intValue();
		int scrollPos = ((Integer) page[4]).intValue();
		int totalCount = ((Integer) page[5]).intValue();
		int currentIndex = ((Integer) page[6]).intValue();
		boolean filtered = ((Boolean) page[3]).booleanValue();
		int headerH = 0;
		Object[] banners = AlertCanvas.getCurrent();
		// An active banner replaces the normal header; its bar height plus a one pixel rule
		// becomes the list top.
		if (banners != null) {
			headerH = AlertCanvas.paintBar(g, 0, width, banners, altFont);
			g.setColor(0x000000);
			g.drawLine(0, headerH, width, headerH);
			headerH++;
		} else {
			headerH = drawHeader(currentIndex, totalCount, g, 0, width, filtered, font, altFont);
		}

		listTop = headerH;

		// items
		drawItems(g, headerH, width, items, active, font, altFont);

		AppException.drawScrollBar(g, width - margin, listTop, margin, height - listTop, totalCount, scrollPos, visibleRows);

		// footer
		long elapsed = System.currentTimeMillis() - lastTouchTime;
		// The footer appears only after input has been idle for 2 s; touch schedules a task after
		// the same delay, and repaintActive redraws exactly this band of font height plus 4.
		if (elapsed > 2000) {
			String footerText = AppException.formatTime(owner.settings);
			if (footerText != null && footerText.length() > 0) {
				g.setFont(font);

				int textW = AppException.stringWidth(font, footerText);
				int barW = textW + 6;
				int barH = itemH + 4;
				int barX = width - margin - barW;
				int barY = height - barH;

				g.setColor(0xADD8E6);
				g.fillRect(barX, barY, barW, barH);
				g.setColor(0x000000);
				g.drawRect(barX, barY, barW, barH);

				g.setColor(0x000000);
				AppException.drawString(g, footerText, width - margin - barW + 3, (height + 2) - barH, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// === HEADER ===

	private int drawHeader(int position, int total, Graphics g, int y, int width, boolean filtered, Font font, Font altFont) {
		g.setColor(0xC3D9FF);
		g.fillRect(0, 0, width, altFont.getHeight());
		g.setFont(altFont);

		// Unfiltered lists show a two-colour brand word, filtered lists show the word Filtered in
		// its place.
		if (!filtered) {
			String brandLeft = "flurr";
			int brandLeftW = altFont.stringWidth(brandLeft);
			g.setColor(0x333399);
			AppException.drawString(g, brandLeft, 0 + padding, y, Graphics.TOP | Graphics.LEFT);

			String brandRight = "y";
			g.setColor(0xFF9900);
			AppException.drawString(g, brandRight, padding + brandLeftW, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
		} else {
			g.setColor(0x000000);
			AppException.drawString(g, "Filtered", 0 + padding, y, Graphics.TOP | Graphics.LEFT);
		}

		String modeText;
		switch (filterMode) {
			case 1:
				modeText = "mail";
				break;
			case 2:
				modeText = "news";
				break;
			default:
				modeText = "all";
				break;
		}

		g.setFont(font);
		int modeTextW = AppException.stringWidth(font, modeText);
		AppException.drawString(g, modeText, width / 2 - modeTextW / 2, y, Graphics.TOP | Graphics.LEFT);
		int modeUnderlineLeft = width / 2 - modeTextW / 2 - 2;
		int modeUnderlineRight = width / 2 + modeTextW / 2 + 2;

		// Shown as position/count, one-based, and right-aligned piece by piece: the count ends at
		// width minus padding, the slash ends at the count's left edge, and the position ends at
		// the slash's left edge.
		String positionText = Integer.toString(position + 1);
		// During a search the count is the filtered total from the page; otherwise it is the
		// store's count of headers for the current filter mode.
		String countText = Integer.toString(folder.hasFilters() ? total : folder.headers.countOfType(filterMode));
		int slashW = AppException.charWidth(altFont, '/');
		int countTextW = AppException.stringWidth(altFont, countText);
		int countRight = width - padding;
		AppException.drawString(g, positionText, countRight - slashW - countTextW, y, Graphics.TOP | Graphics.RIGHT);
		g.drawChar('/', countRight - countTextW, y, Graphics.TOP | Graphics.RIGHT);
		AppException.drawString(g, countText, countRight, y, Graphics.TOP | Graphics.RIGHT);

		int headerH = y + font.getHeight();
		int underlineRight = super.width;

		// The rule under the header is drawn in three segments, centre under the mode text, then
		// left and right, together spanning the full width.
		g.setColor(0);
		g.drawLine(modeUnderlineLeft, headerH, modeUnderlineRight, headerH);
		g.setColor(0);
		g.drawLine(0, headerH, modeUnderlineLeft, headerH);
		g.drawLine(modeUnderlineRight, headerH, underlineRight, headerH);

		headerH++;
		return headerH;
	}

	// === ITEM RENDERING ===

	private int drawItem(Graphics g, MailMessage item, int itemW, boolean marked, boolean selected,
						 int y, Font primary, Font secondary) {
		int h = primary.getHeight();
		// A highlighted row is drawn two lines high, so its subject can wrap onto a second line.
		int bandH = h;

		try {
			if (monochrome) {
				if (selected) {
					g.setColor(0x000000);
					bandH = h * 2;
				} else {
					g.setColor(0xFFFFFF);
				}
			} else {
				if (marked) {
					// A highlighted row whose item is not checked gets green; a checked item,
					// highlighted or not, gets orange.
					if (selected && (!selected || !item.selected)) {
						g.setColor(0xB5EDBC);
					} else {
						g.setColor(0xFFC514);
					}
					if (selected) {
						bandH = h * 2;
					}
				} else {
					// Unmarked read rows get a light blue tint, unread rows stay white.
					if (!item.isRead()) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0xE8EEF7);
					}
				}
			}

			g.fillRect(0, y, itemW, bandH);

			// Read items use the primary font and unread items the secondary one, so the
			// difference shows in the font.
			Font cellFont = item.isRead() ? primary : secondary;
			if (monochrome) {
				if (selected) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x000000);
				}
			}
			g.setFont(cellFont);

			int xPos = 0 + padding;
			if (!monochrome) {
				g.setColor(0x0000CC);
			}

			String senderName = item.getDisplayName();
			int senderDrawW = item.measureDisplayName(cellFont, senderWidth);

			AppException.drawTextLines(g, xPos, xPos, y, senderWidth, cellFont, h, selected,
					senderName, senderDrawW);

			xPos += senderWidth + padding + gapWidth;

			String subj = item.getSubjectOrDefault();
			// splitAt is how many subject characters fit the column; on a highlighted row the
			// trimmed rest is fitted and drawn on the second line.
			int splitAt = item.measureSubject(cellFont, subjectWidth);
			if (!monochrome) {
				g.setColor(0x000000);
			}
			AppException.drawSubstring(g, subj, 0, splitAt, xPos, y, Graphics.TOP | Graphics.LEFT);

			if (selected && splitAt >= 0 && splitAt < subj.length()) {
				String remainder = subj.substring(splitAt).trim();
				int splitAt2 = AppException.prefixFitLength(remainder, cellFont, subjectWidth);

				AppException.drawSubstring(g, remainder, 0, splitAt2, xPos, y + h, Graphics.TOP | Graphics.LEFT);
			}

		} catch (Exception e) {
			errorHandler.logError("dpe");
		}
		g.setColor(0xBBBBBB);
		g.drawLine(0, y + bandH - 1, itemW, y + bandH - 1);

		return y + bandH;
	}

	private void drawItems(Graphics g, int startY, int width, Vector items, MailMessage active, Font primary, Font secondary) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			MailMessage item = (MailMessage) items.elementAt(i);
			boolean highlighted = false;
			// Null entries are logged and skipped without taking vertical space.
			if (item == null) {
				errorHandler.logError("dmhN");
				continue;
			}
			if (active != null) {
				highlighted = item.equals(active);
			}
			// The highlighted row is always passed as marked, so it gets the marked colours and
			// the double height.
			startY = drawItem(g, item, width, (highlighted || item.selected), highlighted, startY, primary, secondary);
		}
	}

	// === INPUT HANDLING ===

	public final void onKeyPress(int keyCode, int action) {
		// Digit keys are handled in onKeyRelease, so press and release of digits are ignored
		// here.
		switch (keyCode) {
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				return;
		}

		// Holding up or down records the direction and starts the key repeater, which then calls
		// repeatUp or repeatDown; onKeyRelease stops it.
		if (action == Canvas.DOWN) {
			upHeld = false;
			downHeld = true;
		} else if (action == Canvas.UP) {
			downHeld = false;
			upHeld = true;
		}

		if (action == Canvas.DOWN || action == Canvas.UP) {
			owner.keyRepeater.setTask(this, upHeld);
		}
	}

	public final void onKeyRelease(int keyCode, int action) {
		int nextFilter;
		// Every release stops key repeat and clears both held flags before acting on the key.
		owner.keyRepeater.finishTask();
		upHeld = false;
		downHeld = false;

		switch (keyCode) {
			case Canvas.KEY_NUM1:
				owner.openContactPicker();
				return;
			// Keys 2 to 9 add their keypad letter group as a search filter, after clearing marks.
			case Canvas.KEY_NUM2:
				searchFor("abc");
				return;
			case Canvas.KEY_NUM3:
				searchFor("def");
				return;
			case Canvas.KEY_NUM4:
				searchFor("ghi");
				return;
			case Canvas.KEY_NUM5:
				searchFor("jkl");
				return;
			case Canvas.KEY_NUM6:
				searchFor("mno");
				return;
			case Canvas.KEY_NUM7:
				searchFor("pqrs");
				return;
			case Canvas.KEY_NUM8:
				searchFor("tuv");
				return;
			case Canvas.KEY_NUM9:
				searchFor("wxyz");
				return;
			case Canvas.KEY_NUM0:
				confirmDelete();
				return;
			case Canvas.KEY_STAR:
				toggleMark();
				return;
		}

		switch (action) {
			case Canvas.LEFT:
				// LEFT first tries to jump to the first item; only when that reports no move does
				// it cycle the filter all to news to mail to all.
				boolean selected = jumpToTop();
				if (!selected) {
					switch (filterMode) {
						case -1:
							nextFilter = 2;
							break;
						case 2:
							nextFilter = 1;
							break;
						case 1:
							nextFilter = -1;
							break;
						default:
							nextFilter = -1;
							break;
					}
					setFilter(nextFilter);
					changeFilter(filterMode);
				}
				break;
			case Canvas.RIGHT:
				// RIGHT cycles the other way, all to mail to news to all, without the jump to the
				// top.
				switch (filterMode) {
					case -1:
						nextFilter = 1;
						break;
					case 1:
						nextFilter = 2;
						break;
					case 2:
						nextFilter = -1;
						break;
					default:
						nextFilter = -1;
						break;
				}
				// setFilter stores the new mode on the screen and the store; changeFilter then
				// reads the stored mode back and resets search, marks and commands.
				setFilter(nextFilter);
				changeFilter(filterMode);
				return;
			case Canvas.FIRE:
				openSelected();
				return;
		}
	}

	public final void onPointerPress(int x, int y) {
		dragStartX = x;
		dragStartY = y;
	}

	public final void onDrag() {
		dragArmed = true;
	}

	public final void onPointerRelease(int x, int y) {
		boolean dragged = dragArmed;
		dragArmed = false;

		int w = width;
		int h = height;
		int right = w - margin;

		if (dragged) {
			int startY = dragStartY;
			dragStartX = 0;
			dragStartY = 0;

			// scroll list by swipe distance
			int swipeDistance = y - startY;
			boolean forward = true;

			if (swipeDistance < 0) {
				forward = false;
				swipeDistance = Math.abs(swipeDistance);
			}
			Font font = owner.settings.getPrimaryFont();
			int visibleRows = getVisibleRows(font.getHeight());
			// Swipe distance as a percentage of screen height, scaled to rows: on a 320 pixel
			// screen a 160 pixel swipe is 50, and with 8 visible rows gives 4 steps.
			int steps = swipeDistance * 100 / h;
			steps = steps * visibleRows / 100;
			for (int i = 0; i < steps; i++) {
				if (forward) {
					folder.moveNext();
				} else {
					folder.previousVisible();
				}
				repaint();
			}
			return;
		}

		// tap in the list: open the selected row or move the selection to the tapped row
		if (listTop >= 0 && y > listTop && y < h && x > 0 && x < right) {
			Font font = owner.settings.getPrimaryFont();
			int itemH = font.getHeight();
			// Guards the division below against a zero font height.
			if (itemH == 0) itemH = 1;

			int offsetY = y - listTop;
			int target = offsetY / itemH;
			int selectedIdx = folder.cursor;
			int selectedRow = selectedIdx - topIndex;

			// The highlighted row is two lines high, so taps below it are one line lower than
			// their row: with item height 20, list top 30 and the highlighted row at 1, a tap at y
			// 110 gives 80 / 20 = 4, corrected to row 3.
			if (target > selectedRow) {
				target--;
			}
			// Tapping the highlighted row opens it; tapping any other row moves the cursor there
			// one step at a time.
			if (selectedRow >= 0 && target == selectedRow) {
				openSelected();
				return;
			}

			int delta = target - selectedRow;
			boolean down = true;
			if (delta < 0) {
				down = false;
			}
			int iterations = Math.abs(delta);
			for (int i = 0; i < iterations; i++) {
				if (down) {
					folder.moveNext();
				} else {
					folder.previousVisible();
				}
			}

			if (iterations > 0) {
				repaint();
			}
			return;
		}
	}

	// === SELECTION AND MARKS ===

	private void openSelected() {
		if (folder.hasSelection()) {
			owner.loadMessage(this);
		}
	}

	private void toggleMark() {
		if (!folder.hasSelection()) {
			return;
		}
		folder.toggleMarked();
		// Clear is kept while any mark remains and is removed only when no search filter needs it
		// either.
		if (folder.anyMarked()) {
			addCommand(clearCommand);
		} else if (!folder.hasFilters()) {
			removeCommand(clearCommand);
		}
		repaint();
	}

	private void clearMarks() {
		if (!folder.hasFilters()) {
			removeCommand(clearCommand);
		}
		folder.unmarkAll();
		repaint();
	}

	private final boolean jumpToTop() {
		boolean advanced = folder.moveToFirst();
		if (advanced) {
			repaint();
		}
		return advanced;
	}

	private void pageDown() {
		folder.moveNext();
		repaint();
	}

	private void pageUp() {
		int previous = folder.previousVisible();
		UiWorker poller;
		// When previousVisible returns 0 the key repeater is stopped so a held key stops paging.
		if (previous == 0) {
			poller = owner.keyRepeater;
			if (poller != null) {
				poller.finishTask();
			}
		}
		repaint();
	}

	// === FILTER AND SEARCH ===

	private void selectAll() {
		if (!folder.hasSelection()) {
			return;
		}
		// Marks the items the current view shows and enables Clear; nothing happens without a
		// selected item.
		folder.markVisible();
		addCommand(clearCommand);
		repaint();
	}

	/**
	 * The news filter (2) hides Contacts and Write Email; every other value, including unknown
	 * ones, shows them.
	 */
	private void updateCommands(int filter) {
		switch (filter) {
			case -1:
			case 1:
			default:
				addCommand(contactsCommand);
				addCommand(writeEmailCommand);
				break;
			case 2:
				removeCommand(contactsCommand);
				removeCommand(writeEmailCommand);
				break;
		}
	}

	private void changeFilter(int newFilter) {
		// Search and marks are cleared before the store's filter id changes, so no stale mark or
		// search carries into the new list.
		clearSearch();
		clearMarks();
		updateCommands(newFilter);
		folder.setFilterId(newFilter);
		repaint();
		// serviceRepaints forces the repaint to finish before returning, so the new list shows at
		// once.
		serviceRepaints();
	}

	private void searchFor(String letters) {
		clearMarks();
		folder.addFilter(letters);
		addCommand(clearCommand);
		repaint();
		serviceRepaints();
	}

	private void clearSearch() {
		if (folder.hasFilters()) {
			folder.resetFilters();
			removeCommand(clearCommand);
			repaint();
			serviceRepaints();
		}
	}

	// === COMMANDS ===

	public void handleCommand(Command cmd) {
		if (cmd == helpCommand) {
			owner.showHelp();
		} else if (cmd == shareCommand) {
			owner.inviteFriend();
		} else if (cmd == contactsCommand) {
			ContactListScreen.createContacts(owner);
		} else if (cmd == readCommand) {
			openSelected();
		} else if (cmd == clearCommand) {
			clearSearch();
			clearMarks();
		} else if (cmd == exitCommand) {
			owner.exit();
		} else if (cmd == deleteCommand) {
			confirmDelete();
		} else if (cmd == refreshCommand) {
			reloadList();
		} else if (cmd == writeEmailCommand) {
			owner.openContactPicker();
		} else if (cmd == selectAllCommand) {
			selectAll();
		} else if (cmd == settingsCommand) {
			owner.refreshSettings();
		}
	}

	private void reloadList() {
		owner.scheduleNetworkTest();
	}

	private void confirmDelete() {
		// Both dialog tasks use action type 7 with this screen; the second also carries this
		// screen in its argument array.
		ActionTask ok = new ActionTask(7, owner, this, null);
		ActionTask cancel = new ActionTask(7, owner, this, new Object[]{this});
		owner.showDialog("Delete?", "Delete message(s)?", ok, cancel, UiController.cancelCommand, UiController.deleteCommand);
	}

	// === INTERNAL ===

	public final void run() {
		// Deletes the marked items, clears the marks, and drops the search if it now shows
		// nothing.
		folder.removeMarked();
		clearMarks();

		if (folder.countVisible() == 0) {
			clearSearch();
		}
	}

	/**
	 * A held key pages down here and never reports the end. repeatUp likewise pages up.
	 */
	public final boolean repeatDown() {
		touch();
		pageDown();
		return false;
	}

	public final boolean repeatUp() {
		touch();
		pageUp();
		return false;
	}

	/**
	 * Records input time to hide the footer and schedules a task 2 s later, the same delay
	 * paintBody waits before showing the footer again.
	 */
	private void touch() {
		lastTouchTime = System.currentTimeMillis();
		owner.midlet.timer.schedule(new ActionTask(owner, this), 2000);
	}

	// === TASK ARG HELPERS ===

	public static MailMessage unpackItem(Object[] args) {
		return (MailMessage) args[0];
	}

	/**
	 * Reads the byte data from slot 1 of an array built by packArgs.
	 */
	public static byte[] unpackBytes(Object[] args) {
		return (byte[]) args[1];
	}

	public static Object[] packArgs(MailMessage item, byte[] data) {
		return new Object[]{item, data};
	}

	private void setFilter(int filter) {
		touch();
		this.filterMode = filter;
		folder.filter = filter;
	}

	/**
	 * Repaints only the bottom band of font height plus 4, the area of the clock footer.
	 */
	public final void repaintActive() {
		int itemH = owner.settings.getPrimaryFont().getHeight();
		int bandH = itemH + 4;
		repaint(0, height - bandH, width, bandH);
	}
}
