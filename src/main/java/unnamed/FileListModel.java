/*
 * Keeps a cursor over a vector of MessageHeader items, filtered by a type kind (the filter field)
 * and a list of text filters, and hands pages of the visible items to the caller. Navigation,
 * merge and removal methods move the cursor, and several end in fixCursor, which pulls it back
 * onto an item that passes matchesType. The Menu store built in the constructor gets applyFilter
 * calls when the kind or text filters change or when moveToNext nears the loaded end. It gets
 * refresh, track and load calls as items are removed, opened or added. Bodies come from the
 * AppUtil cache, and only loadCurrent fetches and caches missing ones.
 */
package unnamed;

import com.mivelix.FMain;

import java.util.Vector;

public final class FileListModel
{
   private final MainController   host;
   public final Config            source;
   public final Vector            items;
   private final Vector           filters;
   /**
    * Index into items of the selected entry, or -1 when nothing is selected; it counts hidden
    * entries too, not just visible rows.
    */
   public int                     cursor;
   /**
    * Starts from the source's count and is set by mergeItems; removals decrement it and addLoaded
    * increments it, so it can differ from items.size().
    */
   private int                    totalCount;
   /**
    * Set once a merged list's length equals totalCount; while false, moveToNext may ask the store
    * for more.
    */
   private boolean                allLoaded;
   private final Menu             store;
   /**
    * Armed by markVisible and cleared again by removeMarked.
    */
   private Boolean                autoLoad = FMain.FALSE_VALUE;
   /**
    * Kind passed to matchesType; hasFilterKind treats -1 as no kind set.
    */
   public int                     filter   = -1;
   private static final AppUtil   log      = AppUtil.getLogger("FSM");


   public FileListModel(MainController host, Config source)
   {
      this.host = host;
      this.source = source;
      items = new Vector();
      filters = new Vector();
      totalCount = this.source.getCount();
      allLoaded = false;
      cursor = -1;
      // The store gets a reference back to this model, then an initial applyFilter with -1, the
      // same value the filter field starts with.
      store = new Menu(host, this.source, this);
      store.applyFilter(-1);
   }

   /**
    * Returns { page items, selected item, window start, filtered flag,
    * skipped count, total count, cursor position within visible items }.
    */
   public synchronized final Object[] getPageWindow(int first, int pageSize)
   {
      try {
         int target = pageSize - 1;
         int size = items.size();
         int windowStart;
         if (cursor < 0) {
            windowStart = 0;
         } else if (cursor >= size) {
            if (size <= 0) {
               windowStart = 0;
               cursor = -1;
            } else {
               windowStart = cursor = 0;
            }
         } else if (cursor >= first) {
            // walk back from the cursor so that it ends up on the last row of the page
            windowStart = first;
            // If fewer than target visible items lie between first and the cursor, windowStart
            // stays at first. Example: pageSize 5 gives target 4; with first 0, cursor 10 and
            // every item visible, k runs 10, 9, 8, 7 and windowStart becomes 7, so the page holds
            // items 7 to 11 with the cursor on its fourth row. pageSize 1 gives target 0, which
            // ++matched never equals.
            int matched = 0;
            for (int k = cursor; k >= first; k--)
               if (((MessageHeader)items.elementAt(k)).matchesType(filter)
                     && ++matched == target) {
                  windowStart = k;
                  break;
               }
         } else {
            // A cursor before first starts the window at the cursor itself.
            windowStart = cursor;
         }

         Vector result = new Vector(pageSize);
         int cursorPos = -1;
         int visible = 0;
         int skipped = 0;
         // One pass over all items: cursorPos is the cursor's index among visible items, skipped
         // counts visible items before windowStart, result takes at most pageSize visible items
         // from windowStart on, and visible ends as the total visible count.
         for (int pos = 0; pos < size; pos++) {
            MessageHeader h = (MessageHeader) items.elementAt(pos);
            if (!h.matchesType(filter))
               continue;

            if (pos == cursor)
               cursorPos = visible;
            if (pos < windowStart)
               skipped++;
            else if (result.size() < pageSize)
               result.addElement(h);
            visible++;
         }

         MessageHeader sel = null;
         if (hasSelection())
            sel = (MessageHeader) items.elementAt(cursor);
         int resultTotal;
         // With a text filter or a type kind the total is the visible count; otherwise it is the
         // larger of the loaded size and totalCount, so a partly loaded list reports its full
         // length.
         if (hasFilters() || hasFilterKind())
            resultTotal = visible;
         else
            resultTotal = size > totalCount ? size : totalCount;

         return new Object[] { result, sel,
               AppUtil.formatInt(windowStart),
               new Boolean(hasFilters()), AppUtil.formatInt(skipped),
               AppUtil.formatInt(resultTotal),
               AppUtil.formatInt(cursorPos) };
      } catch (Throwable t) {
         // Any failure, including a ClassCastException from a non-MessageHeader element, is thrown
         // as whatever AppUtil.wrap builds from the tag and cause.
         throw AppUtil.wrap(log, "gfsi", t);
      }
   }

   public final synchronized int countVisible()
   {
      // Counts items passing the type kind only; text filters do not enter into it.
      int count = 0;
      for (int pos = 0; pos < items.size(); pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (h.matchesType(filter))
            count++;
      }
      return count;
   }

   public synchronized final void mergeItems(Vector list, int total)
   {
      // A negative total leaves totalCount unchanged.
      if (total >= 0)
         totalCount = total;
      if (list != null) {
         // Before any text filter is added, every merged header counts as shown.
         int firstLoad = filters.size() == 0 ? 1 : 0;
         int size = list.size();
         if (size > 0 && size == totalCount)
            allLoaded = true;
         for (int i = 0; i < size; i++) {
            MessageHeader h = (MessageHeader) list.elementAt(i);
            // Headers already flagged by an earlier merge or by addLoaded are skipped, so each is
            // handled once.
            if (h.flagged)
               continue;
            // Only headers already present in items are updated; the cursor index is bumped when
            // the match sits at or before it.
            int idx = AppUtil.indexOf(h, items);
            if (idx != -1) {
               if (idx <= cursor)
                  cursor++;
               boolean show = firstLoad != 0 || AppUtil.containsMatch(filters, h);
               h.pending = show;
               h.flagged = true;
            }
         }
      }
      fixCursor();
      host.repaintMain();
   }

   public final synchronized void applyKind(int kind)
   {
      boolean found = false;
      for (int pos = 0; pos < items.size(); pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         // The cursor drops to 0 when its item is not of the kind, and to -1 when no item is;
         // fixCursor then settles it against the filter field before the store is told the kind.
         if (kind == -1 || h.getType() == kind) {
            found = true;
         } else if (pos == cursor)
            cursor = 0;
      }
      if (!found)
         cursor = -1;
      fixCursor();
      store.applyFilter(kind);
   }

   public synchronized final void addFilter(String text)
   {
      filters.addElement(text);
      boolean hasVisible = false;
      boolean moveCursor = false;

      // Only items passing the type kind are checked; those matching none of the accumulated text
      // filters get pending cleared, and a hidden cursor item sets moveCursor.
      for (int pos = 0; pos < items.size(); pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (!h.matchesType(filter))
            continue;
         if (AppUtil.containsMatch(filters, h)) {
            hasVisible = true;
         } else {
            h.pending = false;
            if (pos == cursor)
               moveCursor = true;
         }
      }
      if (!hasVisible)
         cursor = -1;
      else if (moveCursor) {
         cursor = 0;
         // The cursor goes to the first item passing the type kind.
         for (int pos = 0; pos < items.size(); pos++)
            if (((MessageHeader) items.elementAt(pos)).matchesType(filter)) {
               cursor = pos;
               break;
            }
      }
      store.applyFilter(filter);
   }

   // Moves the cursor onto the nearest visible item, or -1 if there is none.
   private void fixCursor()
   {
      int size = items.size();
      if (size == 0) {
         cursor = -1;
         return;
      }

      // Clamp first, then search forward from the cursor and wrap to the start. Example: size 5
      // and cursor 7 clamp to 4; if item 4 fails matchesType, items 0 to 3 are tried in order.
      if (cursor >= size)
         cursor = size - 1;
      else if (cursor < 0)
         cursor = 0;

      boolean found = false;
      for (int k = cursor; k < size; k++) {
         MessageHeader h = (MessageHeader) items.elementAt(k);
         if (h.matchesType(filter)) {
            found = true;
            cursor = k;
            break;
         }
      }
      if (!found)
         for (int k = 0; k < cursor; k++) {
            MessageHeader h = (MessageHeader) items.elementAt(k);
            if (h.matchesType(filter)) {
               found = true;
               cursor = k;
               break;
            }
         }
      if (!found)
         cursor = -1;
   }

   public synchronized final void resetFilters()
   {
      // Clears every hidden mark that addFilter set before the filter list is emptied.
      for (int pos = 0; pos < items.size(); pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         h.pending = true;
      }
      cursor = 0;
      filters.removeAllElements();
   }

   public synchronized final int moveToPrevious()
   {
      // With no earlier item passing the type kind the cursor stays put; the return value is the
      // cursor either way.
      if (cursor > 0)
         for (int pos = cursor - 1; pos >= 0; pos--) {
            MessageHeader h = (MessageHeader) items.elementAt(pos);
            if (h.matchesType(filter)) {
               cursor = pos;
               break;
            }
         }
      return cursor;
   }

   public synchronized final boolean moveToFirstMatch()
   {
      // False when the cursor is at 0 or unset; otherwise true only if some earlier item passes
      // the type kind and the cursor jumped to the first one.
      if (cursor <= 0)
         return false;

      int original = cursor;
      int size = items.size();
      for (int pos = 0; pos < cursor && pos < size; pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (h.matchesType(filter)) {
            cursor = pos;
            break;
         }
      }
      return cursor != original;
   }

   public synchronized final int moveToNext()
   {
      int size = items.size();
      for (int pos = cursor + 1; pos < size; pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (h.matchesType(filter)) {
            cursor = pos;
            break;
         }
      }
      if (!allLoaded) {
         // request more items when few visible ones remain after the cursor
         int remaining = 0;
         // The count stops at 4, so loadMore fires only when exactly zero or three visible items
         // remain after the cursor. Example: five remaining count to 4 and load nothing; stepping
         // on until three remain triggers applyFilter, and again at zero.
         for (int pos = cursor + 1; pos < size; pos++) {
            MessageHeader h = (MessageHeader) items.elementAt(pos);
            if (h.matchesType(filter)) {
               remaining++;
               if (remaining > 3)
                  break;
            }
         }
         boolean loadMore = (remaining == 0 || remaining == 3);
         if (loadMore)
            store.applyFilter(filter);
      }
      return cursor;
   }

   public synchronized final boolean hasSelection()
   {
      return cursor != -1;
   }

   public synchronized final Object[] openSelected()
   {
      MessageHeader h = currentItem();
      if (h == null)
         return null;
      // Only a cached body is used; nothing is fetched here, and null comes back when the cache
      // has none.
      byte[] body = AppUtil.loadBody(h);
      if (body != null) {
         store.track(h);
         return MailboxScreen.packEntry(h, body);
      }
      return null;
   }

   private MessageHeader currentItem()
   {
      if (cursor < 0 || cursor >= items.size())
         return null;
      return (MessageHeader) items.elementAt(cursor);
   }

   public synchronized final Object[] loadCurrent(Progress p)
   {
      MessageHeader h = currentItem();
      if (h == null)
         return null;

      byte[] body = AppUtil.loadBody(h);
      if (body == null) {
         // Headers with no thread ids are fetched directly; others read from the source first and
         // fall back to fetching when that gives null or zero bytes. A 4096 buffer is reserved
         // through AppUtil before each fetch.
         if (h.threadIds.length == 0) {
            AppUtil.reserveBuffer(4096);
            body = FMain.fetchMessages(host.midlet, host, h, p);
         } else {
            body = source.readBody(h, p);
            if (body == null || body.length == 0) {
               AppUtil.reserveBuffer(4096);
               body = FMain.fetchMessages(host.midlet, host, h, p);
            }
         }
         // Only non-empty bodies are cached, but a zero-length body is still packed and returned
         // below.
         if (body != null && body.length > 0)
            AppUtil.saveBody(h, body);
      }
      if (body != null) {
         store.track(h);
         return MailboxScreen.packEntry(h, body);
      }
      return null;
   }

   public synchronized final void removeCurrent()
   {
      if (hasSelection()) {
         MessageHeader h = (MessageHeader) items.elementAt(cursor);
         // fixCursor after the removal moves the cursor onto a visible neighbour; the store is
         // refreshed with a one-element vector and FALSE.
         totalCount--;
         items.removeElementAt(cursor);
         fixCursor();
         AppUtil.discard(h);
         Vector removed = new Vector(1);
         removed.addElement(h);
         store.refresh(removed, FMain.FALSE_VALUE);
      }
   }

   public synchronized final int removeMarked()
   {
      if (hasSelection()) {
         // The current item is marked first so it is removed together with the others.
         MessageHeader h = (MessageHeader) items.elementAt(cursor);
         h.selected = true;
      }

      Vector removed = new Vector();
      // Walking backward keeps the indices of unvisited items valid as elements are removed; a
      // removal at or before the cursor steps it back to an earlier visible item through
      // moveToPrevious.
      for (int pos = items.size() - 1; pos >= 0; pos--) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (h.selected) {
            totalCount--;
            removed.addElement(h);
            items.removeElementAt(pos);
            AppUtil.discard(h);
            if (pos <= cursor)
               moveToPrevious();
         }
      }
      fixCursor();
      // The store gets every removed header and the autoLoad flag.
      store.refresh(removed, autoLoad);
      // After markVisible, the total is resynced to what remains loaded, once.
      if (autoLoad) {
         totalCount = items.size();
         autoLoad = FMain.FALSE_VALUE;
      }
      return cursor;
   }

   public synchronized final void addLoaded(Vector items)
   {
      // The parameter shadows the items field, so this.items below is the model's own list.
      store.load(items);
      int size = items.size();
      for (int i = 0; i < size; i++) {
         MessageItem item = (MessageItem) items.elementAt(i);
         MessageHeader h = item.header;
         int idx = AppUtil.indexOf(h, this.items);
         byte[] body = null;
         try {
            // A failing body load is logged and saveBody then receives null.
            body = item.loadBody();
         } catch (Throwable t) {
            log.log("om1", t, false);
         }
         AppUtil.saveBody(h, body);
         // totalCount grows for every loaded item, whether or not its header is already in items.
         totalCount++;
         if (idx != -1) {
            // Flagging makes mergeItems skip this header later; with no selection the cursor goes
            // to 0, and a match at or before a positive cursor advances it through moveToNext,
            // which may also ask the store for more.
            h.flagged = true;
            if (!hasFilters() || AppUtil.containsMatch(filters, h))
               h.pending = true;
            if (!hasSelection())
               cursor = 0;
            else {
               if (cursor > 0 && idx <= cursor)
                  moveToNext();
            }
         }
      }
   }

   public synchronized final boolean hasFilters()
   {
      return filters.size() > 0;
   }

   private synchronized boolean hasFilterKind()
   {
      return filter != -1;
   }

   public synchronized final boolean toggleCurrentMark()
   {
      if (hasSelection()) {
         MessageHeader h = (MessageHeader) items.elementAt(cursor);
         h.toggleSelected();
         // Returns the item's selection state after toggling, or false when nothing is selected.
         return h.selected;
      }
      return false;
   }

   public synchronized final void unmarkAll()
   {
      for (int pos = 0; pos < items.size(); pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         h.selected = false;
      }
   }

   public synchronized final boolean anyMarked()
   {
      for (int pos = 0; pos < items.size(); pos++)
         if (((MessageHeader) items.elementAt(pos)).selected)
            return true;
      return false;
   }

   public synchronized final void markVisible()
   {
      int size = items.size();
      for (int pos = 0; pos < size; pos++) {
         MessageHeader h = (MessageHeader) items.elementAt(pos);
         if (h.matchesType(filter))
            h.selected = true;
      }
      // Arms autoLoad so the next removeMarked passes TRUE to store.refresh.
      autoLoad = FMain.TRUE_VALUE;
   }

   public final void closeStore()
   {
      // Unlike the other public methods this one is not synchronized; it only closes the store.
      store.close();
   }
}
