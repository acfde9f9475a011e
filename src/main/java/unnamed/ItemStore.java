package unnamed;

import com.mivelix.FMain;

import java.util.Vector;

public final class ItemStore {

	private static final AppException log;

	private final UiController owner;

	public final BlockLoader headers;

	public final Vector items;

	private final Vector filters;

	public int cursor;

	public int filter;

	private int total;

	private boolean complete;

	private final UiWorker loader;

	private Boolean allMarked;

	/**
	 * The cursor starts at -1, meaning no selection, and the first fetch asks for all folders.
	 */
	public ItemStore(UiController owner, BlockLoader headers) {
		allMarked = FMain.boolFalse;
		filter = -1;
		this.owner = owner;
		this.headers = headers;
		items = new Vector();
		filters = new Vector();
		total = headers.getCount();
		complete = false;
		cursor = -1;
		loader = new UiWorker(owner, headers, this);
		loader.queueRefresh(-1);
	}

	/**
	 * Returns the page of visible items around the cursor: the items, the selected
	 * item, the start index, the filter flag, the number of visible items before
	 * the page, the item count and the cursor position among visible items.
	 */
	public synchronized Object[] getPage(int top, int size) {
		try {
			int lastRow = size - 1;
			int count = items.size();
			// With no cursor, or one past the end, the page starts at 0 and the cursor is reset to
			// the first item or to -1.
			if (cursor < 0) {
				top = 0;
			} else if (cursor >= count) {
				top = 0;
				if (count <= 0) {
					cursor = -1;
				} else {
					cursor = 0;
				}
			} else if (cursor >= top) {
				int seen = 0;
				int row = cursor;
				do {
					if (row < top) {
						break;
					}
					if (((MailMessage) items.elementAt(row)).matchesType(filter) && ++seen == lastRow) {
						top = row;
						break;
					}
					row--;
				} while (true);
			} else {
				top = cursor;
			}
			Vector page = new Vector(size);
			int current = -1;
			int visible = 0;
			int before = 0;
			int row = 0;
			do {
				if (row >= count) {
					break;
				}
				MailMessage message;
				if ((message = (MailMessage) items.elementAt(row)).matchesType(filter)) {
					if (row == cursor) {
						current = visible;
					}
					if (row < top) {
						before++;
					} else if (page.size() < size) {
						page.addElement(message);
					}
					visible++;
				}
				row++;
			} while (true);
			MailMessage selected = null;
			if (hasSelection()) {
				selected = (MailMessage) items.elementAt(cursor);
			}
			// With filters or a folder filter the total is the visible count; otherwise it is the
			// server total unless more items are already held.
			int totalCount = count;
			if (hasFilters() || hasFolder()) {
				totalCount = visible;
			} else if (count > total) {
				totalCount = count;
			} else {
				totalCount = total;
			}
			return new Object[] { page, selected, AppException.cachedInteger(top), new Boolean(hasFilters()),
					AppException.cachedInteger(before), AppException.cachedInteger(totalCount), AppException.cachedInteger(current) };
		} catch (Exception exception) {
			throw AppException.wrap(log, "gfsi", exception);
		}
	}

	/**
	 * Returns the number of items visible under the current filter.
	 */
	public synchronized int countVisible() {
		int i = 0;
		for (int j = 0; j < items.size(); j++) {
			if (((MailMessage) items.elementAt(j)).matchesType(filter)) {
				i++;
			}
		}
		return i;
	}

	/**
	 * @pre more items available
	 * @post items added to store
	 */
	public void mergeItems(Vector vector, int newTotal) {
		synchronized (this) {
			if (newTotal >= 0) {
				total = newTotal;
			}
			if (vector != null) {
				boolean unfiltered = filters.size() == 0;
				int count;
				if ((count = vector.size()) > 0 && count == total) {
					complete = true;
				}
				for (int l = 0; l < count; l++) {
					MailMessage mailmessage;
					// Items already marked were merged before and are skipped to avoid duplicates.
					if ((mailmessage = (MailMessage) vector.elementAt(l)).marked) {
						continue;
					}
					int index;
					if ((index = AppException.insertSorted(mailmessage, items)) != -1) {
						// An insert at or above the cursor shifts items down, so the cursor moves
						// too and stays on the same message.
						if (index <= cursor) {
							cursor++;
						}
						mailmessage.active = unfiltered || AppException.matchesFilter(filters, mailmessage);
						mailmessage.marked = true;
					}
				}

			}
			fixCursor();
		}
		// Called outside the lock so the owner does not run while the store is locked.
		owner.repaintMain();
	}

	/**
	 * Moves the cursor onto an item of the given folder and starts fetching its
	 * items.
	 */
	public synchronized void setFilterId(int type) {
		boolean found = false;
		for (int j = 0; j < items.size(); j++) {
			MailMessage mailmessage = (MailMessage) items.elementAt(j);
			if (type == -1 || mailmessage.getType() == type) {
				found = true;
			} else if (j == cursor) {
				cursor = 0;
			}
		}

		if (!found) {
			cursor = -1;
		}
		fixCursor();
		loader.queueRefresh(type);
	}

	/**
	 * @pre filter must be requested
	 * @post filter added to store and fetching of items is initiated
	 */
	public synchronized void addFilter(String text) {
		filters.addElement(text);
		boolean cursorHidden = false;
		boolean anyVisible = false;
		for (int i = 0; i < items.size(); i++) {
			MailMessage mailmessage;
			if ((mailmessage = (MailMessage) items.elementAt(i)).matchesType(filter)) {
				if (AppException.matchesFilter(filters, mailmessage)) {
					anyVisible = true;
				} else {
					mailmessage.active = false;
					if (i == cursor) {
						cursorHidden = true;
					}
				}
			}
		}

		// No visible match clears the selection; losing the current item moves the cursor to the
		// first visible item.
		if (!anyVisible) {
			cursor = -1;
		} else if (cursorHidden) {
			cursor = 0;
			for (int j = 0; j < items.size(); j++) {
				if (((MailMessage) items.elementAt(j)).matchesType(filter)) {
					cursor = j;
					break;
				}
			}

		}
		loader.queueRefresh(filter);
	}

	/**
	 * Keeps the cursor on a visible item: it is clamped into range, then moved forward, then back,
	 * and set to -1 only when nothing is visible.
	 */
	private void fixCursor() {
		int count;
		if ((count = items.size()) == 0) {
			cursor = -1;
			return;
		}
		if (cursor >= count) {
			cursor = count - 1;
		} else if (cursor < 0) {
			cursor = 0;
		}
		boolean found = false;
		for (int j = cursor; j < count; j++) {
			if (((MailMessage) items.elementAt(j)).matchesType(filter)) {
				found = true;
				cursor = j;
				break;
			}
		}

		if (!found) {
			for (int k = 0; k < cursor; k++) {
				if (((MailMessage) items.elementAt(k)).matchesType(filter)) {
					found = true;
					cursor = k;
					break;
				}
			}

		}
		if (!found) {
			cursor = -1;
		}
	}

	/**
	 * @pre clear filters
	 * @post filters cleared
	 */
	public synchronized void resetFilters() {
		for (int i = 0; i < items.size(); i++) {
			((MailMessage) items.elementAt(i)).active = true;
		}
		cursor = 0;
		filters.removeAllElements();
	}

	/**
	 * Moves the cursor to the previous visible item and returns the cursor.
	 */
	public synchronized int previousVisible() {
		if (cursor > 0) {
			for (int i = cursor - 1; i >= 0; i--) {
				if (((MailMessage) items.elementAt(i)).matchesType(filter)) {
					cursor = i;
					break;
				}
			}

		}
		return cursor;
	}

	public synchronized boolean moveToFirst() {
		if (cursor > 0) {
			int previous = cursor;
			int count = items.size();
			for (int k = 0; k < cursor && k < count; k++) {
				if (((MailMessage) items.elementAt(k)).matchesType(filter)) {
					cursor = k;
					break;
				}
			}

			if (cursor != previous) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the cursor to the next visible item, fetches more items when few are
	 * left after it, and returns the cursor.
	 */
	public synchronized int moveNext() {
		int count = items.size();
		for (int j = cursor + 1; j < count; j++) {
			if (((MailMessage) items.elementAt(j)).matchesType(filter)) {
				cursor = j;
				break;
			}
		}

		// More items are fetched when none or exactly three visible items follow the cursor; the
		// scan stops after four.
		if (!complete) {
			boolean fetch = false;
			int following = 0;
			int row = cursor + 1;
			do {
				if (row >= count) {
					break;
				}
				if (((MailMessage) items.elementAt(row)).matchesType(filter) && ++following > 3) {
					break;
				}
				row++;
			} while (true);
			// Fetching at three as well as at zero starts the next page before the list runs out.
			if (following == 0 || following == 3) {
				fetch = true;
			}
			if (fetch) {
				loader.queueRefresh(filter);
			}
		}
		return cursor;
	}

	public synchronized boolean hasSelection() {
		return cursor != -1;
	}

	/**
	 * @post view of the stored blob and mailmessage object of the current item is
	 *       returned
	 */
	public synchronized Object[] openSelected() {
		MailMessage mailmessage;
		if ((mailmessage = selectedItem()) == null) {
			return null;
		}
		byte blob[];
		if ((blob = AppException.getCachedBytes(mailmessage)) != null) {
			loader.queueMarkRead(mailmessage);
			return MailListScreen.packArgs(mailmessage, blob);
		} else {
			return null;
		}
	}

	private MailMessage selectedItem() {
		int i;
		if ((i = cursor) < 0) {
			return null;
		}
		if (i >= items.size()) {
			return null;
		}
		return (MailMessage) items.elementAt(i);
	}

	/**
	 * Returns the view of the current item, loading or downloading its blob when
	 * it is not stored yet.
	 */
	public Object[] fetchSelected(AlertCanvas status) {
		// The lock covers only the lookup, so the slow load or download runs without holding the
		// store.
		MailMessage mailmessage;
		byte blob[];
		synchronized (this) {
			if ((mailmessage = selectedItem()) == null) {
				return null;
			}
		}
		if ((blob = AppException.getCachedBytes(mailmessage)) == null) {
			// An item with no stored parts is downloaded at once; otherwise a missing or empty
			// stored blob also falls back to a download.
			if (mailmessage.blockIds.length == 0) {
				AppException.evictUntilFree(4096);
				blob = FMain.fetchMessage(owner, mailmessage, status);
			} else if ((blob = headers.loadBlob(mailmessage, status)) == null || blob.length == 0) {
				AppException.evictUntilFree(4096);
				blob = FMain.fetchMessage(owner, mailmessage, status);
			}
			if (blob != null && blob.length > 0) {
				AppException.cacheBytes(mailmessage, blob);
			}
		}
		if (blob != null) {
			loader.queueMarkRead(mailmessage);
			return MailListScreen.packArgs(mailmessage, blob);
		}
		return null;
	}

	/**
	 * @pre delete mail
	 * @post deletes mailmessage, deletes underlying blob
	 */
	public synchronized void deleteSelected() {
		if (hasSelection()) {
			MailMessage mailmessage = (MailMessage) items.elementAt(cursor);
			// The total drops by one so the page count stays consistent before the server delete
			// is confirmed.
			total--;
			items.removeElementAt(cursor);
			fixCursor();
			AppException.removeCached(mailmessage);
			Vector vector;
			(vector = new Vector(1)).addElement(mailmessage);
			loader.queueRemove(vector, FMain.boolFalse);
		}
	}

	/**
	 * Marks the current item, removes all marked items with their blobs and
	 * returns the cursor.
	 */
	public synchronized int removeMarked() {
		if (hasSelection()) {
			((MailMessage) items.elementAt(cursor)).selected = true;
		}
		Vector vector = new Vector();
		// Walks backwards so removing an element does not shift indices still to be visited.
		for (int i = items.size() - 1; i >= 0; i--) {
			MailMessage message;
			if ((message = (MailMessage) items.elementAt(i)).selected) {
				total--;
				vector.addElement(message);
				items.removeElementAt(i);
				AppException.removeCached(message);
				if (i <= cursor) {
					previousVisible();
				}
			}
		}

		fixCursor();
		loader.queueRemove(vector, allMarked);
		// When set, the total is reset to the number of items still held after the delete.
		if (allMarked) {
			total = items.size();
		}
		return cursor;
	}

	public synchronized void addItems(Vector vector) {
		loader.queueStore(vector);
		int count = vector.size();
		for (int k = 0; k < count; k++) {
			Object record[];
			MailMessage mailmessage = MailMessage.getMessage(record = (Object[]) vector.elementAt(k));
			int index = AppException.insertSorted(mailmessage, items);
			byte blob[] = null;
			try {
				blob = MailMessage.getBodyBytes(record);
			} catch (Exception exception) {
				log.logError("om1", exception, false);
				blob = null;
			} catch (OutOfMemoryError outofmemoryerror) {
				log.logError("om11", FMain.oomError, false);
				blob = null;
			}
			AppException.cacheBytes(mailmessage, blob);
			total++;
			// Every record counts toward the total, but only a newly inserted item is marked,
			// filtered and may move the cursor.
			if (index != -1) {
				mailmessage.marked = true;
				if (!hasFilters() || AppException.matchesFilter(filters, mailmessage)) {
					mailmessage.active = true;
				}
				if (!hasSelection()) {
					cursor = 0;
				} else if (cursor > 0) {
					if (index <= cursor) {
						moveNext();
					}
				}
			}
		}

	}

	/**
	 * @pre knowing if filters have been defined
	 * @post returns true if filters exists
	 */
	public synchronized boolean hasFilters() {
		return filters.size() > 0;
	}

	/**
	 * Returns true if a folder filter is set.
	 */
	private synchronized boolean hasFolder() {
		return filter != -1;
	}

	/**
	 * Toggles the mark of the current item and returns whether it is now marked.
	 */
	public synchronized boolean toggleMarked() {
		if (hasSelection()) {
			MailMessage mailmessage;
			(mailmessage = (MailMessage) items.elementAt(cursor)).toggleSelected();
			return mailmessage.selected;
		} else {
			return false;
		}
	}

	/**
	 * Unmarks all items.
	 */
	public synchronized void unmarkAll() {
		for (int i = 0; i < items.size(); i++) {
			((MailMessage) items.elementAt(i)).selected = false;
		}
	}

	/**
	 * @pre closing page, check if any selection is left
	 * @post return true if marks are left
	 */
	public synchronized boolean anyMarked() {
		for (int i = 0; i < items.size(); i++) {
			if (((MailMessage) items.elementAt(i)).selected) {
				return true;
			}
		}

		return false;
	}

	public synchronized void markVisible() {
		int count = items.size();
		for (int j = 0; j < count; j++) {
			MailMessage mailmessage;
			if ((mailmessage = (MailMessage) items.elementAt(j)).matchesType(filter)) {
				mailmessage.selected = true;
			}
		}

		// Selecting every visible item switches later deletes to the full-delete mode.
		allMarked = FMain.boolTrue;
	}

	public void closeLoader() {
		loader.stop();
	}

	static {
		log = AppException.create("FSM");
	}
}
