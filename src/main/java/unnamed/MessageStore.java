/*
 * Keeps fixed-size entries packed from the start of one stored byte record, and on load counts
 * them from the front. Depending on the constructor, an instance is a stack of ids, a list of
 * counter-and-key entries, a table of int lists addressed by id, a type list with per-type
 * counters, or the header list that drives the last two. In the header list each row holds a
 * message id. insertMessage and removeIndex keep the id-list table, the type list and the cache of
 * loaded headers in step row for row. Changes stay in memory until save or flush writes the buffer
 * back.
 */
package unnamed;

import com.mivelix.FMain;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class MessageStore {
   public final LogStore store;
   /**
    * Bytes per entry; every entry offset is a multiple of it.
    */
   public final int recordSize;
   public byte[] data;
   /**
    * Number of entries in use. Except in the id-addressed table, these are the first count entries
    * of data.
    */
   public int count;
   public final int recordId;
   /**
    * Reusable buffer for shifting entries. Only the type list and the header list have one; the
    * others allocate a buffer on each shift.
    */
   private final byte[] scratch;
   /**
    * Width in bytes of each value in an id-addressed list; 0 for the other kinds.
    */
   private final int valueSize;
   private final AppException log;
   private final BlockLoader headerSource;
   /**
    * Per-message block id lists, keyed by message id.
    */
   public final MessageStore idIndex;
   private final MessageStore typeList;
   /**
    * headers and headerRows are parallel: position p of headerRows holds the row index of the
    * cached header at position p of headers.
    */
   public final Vector headers;
   private final Vector headerRows;
   /**
    * Compared by reference in addOrUpdate and appendEntry, so only this exact instance selects the
    * counting mode.
    */
   public static final Short FLAG_SET;
   /**
    * Running counts for type 1, type 2 and both together; entries of any other type are counted in
    * none.
    */
   private int flagCount;
   private int linkCount;
   private int totalCount;

   // kind 0: per-id lists of ints, 1 and 2: plain lists, 3: typed list that keeps per-type counters
   public MessageStore(LogStore store, int recordId, int size, int kind) throws RecordStoreException {
      this.store = store;
      this.recordId = recordId;
      // Per-id lists need one length byte plus four values of size bytes each: a size of 3 gives 13 bytes.
      this.recordSize = kind == 0?recordSizeFor(size):size;
      this.data = this.store.getRecord(this.recordId);
      this.count = this.countRecords();
      String name = "UNKNOWN";
      byte[] buffer = null;
      switch(kind) {
      case 0:
         name = "BRL";
         this.valueSize = size;
         break;
      case 1:
         name = "FL";
         this.valueSize = 0;
         break;
      case 2:
         name = "MSL";
         this.valueSize = 0;
         break;
      case 3:
         name = "MTL";
         // The scratch buffer is the size of the loaded record; a shift uses it only when the tail
         // is strictly smaller.
         buffer = new byte[this.data.length];
         this.valueSize = 0;

         // Rebuilds the per-type counters from the stored types, since only data is written by
         // save.
         for(int index = 0; index < this.count; ++index) {
            int type = AppException.readBigEndian(this.recordSize, this.data, index * this.recordSize);
            this.adjustCounter(type, 1);
         }
         break;
      default:
         this.valueSize = 0;
      }

      this.scratch = buffer;
      this.log = AppException.create(name);
      // Only the header-list constructor fills these.
      this.headerSource = null;
      this.idIndex = null;
      this.typeList = null;
      this.headers = null;
      this.headerRows = null;
   }

   /**
    * The header list lives in record 2, its block id lists in record 6 and its type list in
    * record 9.
    */
   public MessageStore(LogStore store, BlockLoader headerSource, int recordSize, int idListSize, int typeListSize) throws RecordStoreException {
      this.store = store;
      this.recordId = 2;
      this.recordSize = recordSize;
      this.data = this.store.getRecord(this.recordId);
      this.count = this.countRecords();
      this.scratch = new byte[this.data.length];
      this.headerSource = headerSource;
      this.valueSize = 0;
      this.idIndex = new MessageStore(store, 6, idListSize, 0);
      this.typeList = new MessageStore(store, 9, typeListSize, 3);
      // Sized for the current row count plus room for 50 more before the vectors grow.
      this.headers = new Vector(this.count + 50);
      this.headerRows = new Vector(this.count + 50);
      this.log = AppException.create("SHL");
   }

   // counts leading records until the first empty one
   private int countRecords() {
      int total = 0;
      // The limit keeps only whole entries: 20 bytes with recordSize 3 give limit 18, so offsets 0
      // to 15 are checked and the last 2 bytes are ignored.
      int limit = this.data.length - (this.recordSize - 1);

      for(int offset = 0; offset < limit && AppException.anyNonZero(this.recordSize, this.data, offset); offset += this.recordSize) {
         ++total;
      }

      return total;
   }

   public final void save() throws RecordStoreException {
      this.store.saveRecord(this.data, this.recordId);
   }

   /**
    * Used only by flush, which opens the store before the call and closes it afterwards.
    */
   private void writeRecord() throws RecordStoreException {
      this.store.writeRecord(this.data, this.recordId);
   }

   /**
    * Ids are 1-based: id 1 maps to offset 0, and id 3 with 13-byte entries maps to 26.
    */
   private int offsetOf(int id) {
      return (id - 1) * this.recordSize;
   }

   // record layout: one length byte followed by that many values of valueSize bytes
   private int[] readIds(int id) {
      int offset;
      // An id whose entry would start before the buffer or run past its end gives an empty list
      // instead of an exception.
      if((offset = this.offsetOf(id)) >= 0 && offset <= this.data.length - this.recordSize && offset % this.recordSize == 0) {
         int length;
         if((length = this.data[offset] & 255) == 0) {
            return AppException.emptyIntArray;
         } else {
            int[] ids = new int[length];

            for(int i = 0; i < length; ++i) {
               ids[i] = AppException.readBigEndian(this.valueSize, this.data, offset + 1 + i * this.valueSize);
            }

            return ids;
         }
      } else {
         return AppException.emptyIntArray;
      }
   }

   /**
    * Writes the list into the id's own slot and doubles the buffer once if that slot starts past
    * the last whole entry. count is incremented on every call.
    */
   private void putIds(int id, int[] ids) {
      int offset = this.offsetOf(id);
      int length = this.data.length;
      if(offset > length - this.recordSize) {
         this.log.logError("InF");
         byte[] grown = new byte[length * 2];
         System.arraycopy(this.data, 0, grown, 0, length);
         this.data = grown;
      }

      encodeInts(this.data, ids, offset, this.valueSize);
      ++this.count;
   }

   /**
    * Zeroes the whole entry, so readIds then sees length 0 and returns an empty list. Ids of 0 or
    * below are ignored and return false.
    */
   private boolean removeRecord(int id) {
      if(id <= 0) {
         return false;
      } else {
         int offset = this.offsetOf(id);

         for(int i = 0; i < this.recordSize; ++i) {
            this.data[i + offset] = 0;
         }

         --this.count;
         return true;
      }
   }

   /**
    * Writes the value count as one byte, then each value big-endian in width bytes, and returns
    * the bytes written: three values of width 3 take 1 + 9 = 10.
    */
   private static int encodeInts(byte[] buffer, int[] values, int offset, int width) {
      int start = offset;
      buffer[offset++] = (byte)values.length;

      for(int i = 0; i < values.length; ++i) {
         AppException.writeBigEndian(values[i], width, buffer, offset);
         offset += width;
      }

      return offset - start;
   }

   public static int recordSizeFor(int valueCount) {
      return 1 + valueCount * 4;
   }

   /**
    * Empties the stack from the top and discards the ids.
    */
   public final void popAll() {
      this.popIds(this.count);
   }

   /**
    * Each stack entry is one big-endian id of recordSize bytes. The top entry is zeroed, so
    * countRecords still finds the end after a save. An empty stack returns -1, and a non-positive
    * top entry throws.
    */
   public final int popLast() {
      int current;
      if((current = this.count) <= 0) {
         return -1;
      } else {
         int offset = (current - 1) * this.recordSize;
         int id;
         if((id = AppException.readBigEndian(this.recordSize, this.data, offset)) <= 0) {
            throw new IllegalStateException("invFbIdx");
         } else {
            AppException.writeBigEndian(0, this.recordSize, this.data, offset);
            --this.count;
            return id;
         }
      }
   }

   /**
    * Clamps amount to the range 0 to count and pops that many, so ids come out top first: after
    * pushing 5, 8 and 9, popping 2 gives 9 then 8.
    */
   public final int[] popIds(int amount) {
      if(amount < 0) {
         amount = 0;
      }

      int available;
      if((available = this.count) < amount) {
         amount = available;
      }

      if(amount <= 0) {
         return AppException.emptyIntArray;
      } else {
         int[] ids = new int[amount];

         for(int i = 0; i < amount; ++i) {
            ids[i] = this.popLast();
         }

         return ids;
      }
   }

   public final int[] popIdsAndSave(int amount) throws RecordStoreException {
      int[] ids = this.popIds(amount);
      this.save();
      return ids;
   }

   /**
    * Ids below 1 are ignored; a zero id would write an all-zero entry, which countRecords treats
    * as the end. The buffer doubles when the next entry would not fully fit.
    */
   public final void pushId(int id) {
      if(id >= 1) {
         int offset;
         if((offset = this.count * this.recordSize) >= this.data.length - (this.recordSize - 1)) {
            byte[] grown = new byte[this.data.length * 2];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
         }

         AppException.writeBigEndian(id, this.recordSize, this.data, offset);
         ++this.count;
      }
   }

   public final void pushAll(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         this.pushId(ids[i]);
      }

   }

   public final void pushAndSave(int id) throws RecordStoreException {
      this.pushId(id);
      this.save();
   }

   /**
    * Linear scan over the used entries only.
    */
   public final boolean containsId(int id) {
      int total = this.count;

      for(int offset = 0; offset < total * this.recordSize; offset += this.recordSize) {
         if(id == AppException.readBigEndian(this.recordSize, this.data, offset)) {
            return true;
         }
      }

      return false;
   }

   // entry layout: a short counter followed by a long key
   public final synchronized void addOrUpdate(long key, Short mode) throws RecordStoreException {
      boolean found = false;

      for(int index = 0; index < this.count; ++index) {
         int offset;
         short value;
         if(key == AppException.readLong(this.data, (offset = index * this.recordSize) + 2)) {
            value = AppException.readShort(this.data, offset);
            if(mode == FLAG_SET) {
               // The counter rises only while its low three bits are below 7, so 6 becomes 7 and 7
               // stays 7.
               value = (value & 7) < 7?(short)(value + 1):value;
            } else {
               // Any other mode leaves the value as it was and logs.
               this.log.logError("ausF", null, false);
            }

            AppException.writeShort(value, this.data, offset);
            found = true;
            break;
         }
      }

      if(!found) {
         this.appendEntry(key, mode);
      }

      // Saves even when appendEntry dropped the entry because the buffer was full.
      this.save();
   }

   /**
    * Produces a two-byte count followed by the used entries: 3 entries of 10 bytes give 32 bytes.
    */
   public final synchronized byte[] serialize() throws IOException {
      int size = this.count * this.recordSize;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(2 + size);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(this.count);
      if(this.count > 0) {
         out.write(this.data, 0, size);
      }

      return bytes.toByteArray();
   }

   /**
    * Zeroes only the used bytes, and saves only when there was something to clear.
    */
   public final synchronized void clear() throws RecordStoreException {
      boolean hadEntries = this.count != 0;

      int size = this.count * this.recordSize;

      for(int i = 0; i < size; ++i) {
         this.data[i] = 0;
      }

      this.count = 0;
      if(hadEntries) {
         this.save();
      }

   }

   /**
    * The buffer never grows here; when the next offset is at or past its end, the entry is dropped
    * and logged. A new entry starts at 1 under FLAG_SET and at 0 otherwise.
    */
   private void appendEntry(long key, Short mode) {
      int offset;
      if((offset = this.count * this.recordSize) >= this.data.length) {
         this.log.logError("msl:admi");
      } else {
         short value = 0;
         if(mode == FLAG_SET) {
            value = 1;
         } else {
            this.log.logError("bamsF", null, false);
         }

         AppException.writeShort(value, this.data, offset);
         AppException.writeLong(key, this.data, offset + 2);
         ++this.count;
      }
   }

   /**
    * Inserts a type at a row by shifting everything after it one entry to the right, then counts
    * it. An index equal to count appends.
    */
   private synchronized void insertAt(int type, int index) {
      if(index < 0 || index > this.count) {
         throw new ArrayIndexOutOfBoundsException("MTL:bih");
      } else {
         int offset = index * this.recordSize;
         int length = this.data.length;
         if((this.count + 1) * this.recordSize > length) {
            this.log.logError("MTL:bimt");
            byte[] grown = new byte[length * 2];
            System.arraycopy(this.data, 0, grown, 0, length);
            this.data = grown;
         }

         // The length is taken after any growth, so the shift keeps every record up to the old end.
         int tail = this.data.length - this.recordSize - offset;
         byte[] buffer;
         // The shared scratch buffer is used only when the tail is strictly smaller than it;
         // otherwise a buffer of the tail's exact length is made.
         if(tail > 0 && this.scratch != null && tail < this.scratch.length) {
            buffer = this.scratch;
         } else {
            buffer = new byte[tail];
         }

         System.arraycopy(this.data, offset, buffer, 0, tail);
         AppException.writeBigEndian(type, this.recordSize, this.data, offset);
         System.arraycopy(buffer, 0, this.data, offset + this.recordSize, tail);
         ++this.count;
         this.adjustCounter(type, 1);
      }
   }

   /**
    * Shifts the entries after the row left by one, zeroes the freed last entry and lowers the
    * counter of the removed type. Negative rows return false.
    */
   private synchronized boolean removeAt(int index) {
      byte[] bytes = this.data;
      int used = this.count * this.recordSize;
      if(index < 0) {
         return false;
      } else {
         int offset = index * this.recordSize;
         int type = AppException.readBigEndian(this.recordSize, this.data, offset);
         if(offset + this.recordSize < used) {
            int tail = used - (offset + this.recordSize);
            byte[] buffer;
            if(tail > 0 && this.scratch != null && tail < this.scratch.length) {
               buffer = this.scratch;
            } else {
               buffer = new byte[tail];
            }

            System.arraycopy(this.data, offset + this.recordSize, buffer, 0, tail);
            System.arraycopy(buffer, 0, this.data, offset, tail);
         }

         for(int i = used - this.recordSize; i < used; ++i) {
            bytes[i] = 0;
         }

         --this.count;
         this.adjustCounter(type, -1);
         return true;
      }
   }

   // type -1 matches every entry
   private synchronized Vector rowsOfType(int type) {
      Vector result = new Vector();

      for(int i = 0; i < this.count; ++i) {
         if(type == -1 || AppException.readBigEndian(this.recordSize, this.data, i * this.recordSize) == type) {
            result.addElement(AppException.cachedInteger(i));
         }
      }

      return result;
   }

   /**
    * Types other than -1, 1 and 2 give 0.
    */
   private synchronized int getCounter(int type) {
      int value = 0;
      switch(type) {
      case -1:
         value = this.totalCount;
         break;
      case 1:
         value = this.flagCount;
         break;
      case 2:
         value = this.linkCount;
      }

      return value;
   }

   /**
    * Types 1 and 2 change their own counter and the total, -1 changes only the total, and any
    * other type changes nothing.
    */
   private synchronized void adjustCounter(int type, int delta) {
      switch(type) {
      case -1:
         break;
      case 1:
         this.flagCount += delta;
         break;
      case 2:
         this.linkCount += delta;
         break;
      default:
         return;
      }

      this.totalCount += delta;
   }

   /**
    * The argument is a message id, not a row.
    */
   public final synchronized int[] readIdsAt(int id) {
      return this.idIndex.readIds(id);
   }

   public final synchronized int idAt(int index) {
      if(index >= 0 && index < this.count) {
         return AppException.readBigEndian(this.recordSize, this.data, index * this.recordSize);
      } else {
         throw new ArrayIndexOutOfBoundsException("inI");
      }
   }

   /**
    * Puts a message id at a row and keeps the rest in step. Its block ids go to the id table, the
    * header goes into the sorted cache, and its type goes into the type list at the same row. Rows
    * outside 0 to count throw.
    */
   public final synchronized void insertMessage(MailMessage header, int index) {
      if(index >= 0 && index <= this.count) {
         int offset = index * this.recordSize;
         int length = this.data.length;
         // A positive id in the buffer's final entry would be pushed off by the shift, so the
         // buffer doubles first.
         int last = AppException.readBigEndian(this.recordSize, this.data, length - this.recordSize);
         if(last > 0) {
            this.log.logError("InF");
            byte[] grown = new byte[length * 2];
            System.arraycopy(this.data, 0, grown, 0, length);
            this.data = grown;
         }

         // Taken after any growth, so a full buffer's last record is shifted, not overwritten.
         int tail = this.data.length - this.recordSize - offset;
         byte[] buffer;
         if(tail > 0 && this.scratch != null && tail < this.scratch.length) {
            buffer = this.scratch;
         } else {
            buffer = new byte[tail];
         }

         System.arraycopy(this.data, offset, buffer, 0, tail);
         AppException.writeBigEndian(header.recordId, this.recordSize, this.data, offset);
         System.arraycopy(buffer, 0, this.data, offset + this.recordSize, tail);
         // The block ids go to the id index under the message id, not the row.
         this.idIndex.putIds(header.recordId, header.blockIds);
         int position = AppException.insertSorted(header, this.headers);
         this.headerRows.insertElementAt(AppException.cachedInteger(index), position);

         // Cached rows after the new header (headers and rows share the date order) move one row on.
         for(int i = position + 1; i < this.headerRows.size(); ++i) {
            int value = ((Integer)this.headerRows.elementAt(i)).intValue();
            Integer boxed = AppException.cachedInteger(value + 1);
            this.headerRows.setElementAt(boxed, i);
         }

         ++this.count;
         // The type list gets the same row, so row i means the same message in both lists.
         this.typeList.insertAt(header.getType(), index);
      } else {
         throw new ArrayIndexOutOfBoundsException("inI2");
      }
   }

   /**
    * Looks only at cached headers. At the first cached header with the same record id it reports
    * whether the unique id matches too, and uncached rows are never checked.
    */
   public final synchronized boolean contains(MailMessage header) throws Exception {
      int id = header.recordId;
      long uid = header.uniqueId;

      for(int i = 0; i < this.headers.size(); ++i) {
         MailMessage other;
         if((other = (MailMessage)this.headers.elementAt(i)).recordId == id) {
            if(other.uniqueId == uid) {
               return true;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Removes the first row holding the header's id. With no match, found stays -1 and removeIndex
    * returns false.
    */
   public final synchronized boolean removeMessage(MailMessage header) {
      int id = header.recordId;
      byte[] bytes = this.data;
      int found = -1;
      int total = this.count;

      for(int i = 0; found == -1 && i < total; ++i) {
         if(AppException.readBigEndian(this.recordSize, bytes, i * this.recordSize) == id) {
            found = i;
         }
      }

      return this.removeIndex(found);
   }

   /**
    * Writes the header list and the id table while holding RecordCacheBase.LOCK with the store
    * open, and closes the store even on failure. The type list is saved afterwards, outside that
    * lock.
    */
   public final synchronized void flush() throws RecordStoreException {
      synchronized(RecordCacheBase.LOCK) {
         try {
            this.store.openStore();
            this.writeRecord();
            this.idIndex.writeRecord();
         } finally {
            this.store.closeStore();
         }
      }

      this.typeList.save();
   }

   /**
    * Scans down from the last row for a positive id and returns -1 when there is none.
    */
   public final synchronized int lastValidIndex() {
      int total;
      if((total = this.count) == 0) {
         return -1;
      } else {
         for(int i = total - 1; i >= 0; --i) {
            if(this.idAt(i) > 0) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Negative rows return false, and rows at or past count make idAt throw.
    */
   public final synchronized boolean removeIndex(int index) {
      byte[] bytes = this.data;
      int used = this.count * this.recordSize;
      if(index < 0) {
         return false;
      } else {
         int offset = index * this.recordSize;
         // The id is read before the shift, so its id list can still be found and removed
         // afterwards.
         int id = this.idAt(index);
         if(offset + this.recordSize < used) {
            byte[] tail;
            System.arraycopy(this.data, offset + this.recordSize, tail = new byte[used - (offset + this.recordSize)], 0, tail.length);
            System.arraycopy(tail, 0, this.data, offset, tail.length);
         }

         for(int i = used - this.recordSize; i < used; ++i) {
            bytes[i] = 0;
         }

         this.idIndex.removeRecord(id);
         int position;
         if((position = this.headerRows.indexOf(AppException.cachedInteger(index))) != -1) {
            // The dropped header loses its id and block ids, so any reference still held to it no
            // longer points at a row.
            MailMessage header;
            (header = (MailMessage)this.headers.elementAt(position)).blockIds = AppException.emptyIntArray;
            header.recordId = -1;
            this.headers.removeElementAt(position);
            this.headerRows.removeElementAt(position);
         }

         // Cached rows after the removed one move up one row, whether or not it was cached; they
         // are found by row number, since rows of the same date are cached in the opposite order.
         for(int i = 0; i < this.headerRows.size(); ++i) {
            int value = ((Integer)this.headerRows.elementAt(i)).intValue();
            if(value > index) {
               Integer boxed = AppException.cachedInteger(value - 1);
               this.headerRows.setElementAt(boxed, i);
            }
         }

         --this.count;
         // The type list drops the same row, and its result is returned.
         return this.typeList.removeAt(index);
      }
   }

   public final synchronized MailMessage getMessage(int index) {
      if(index >= 0 && index < this.count) {
         return this.loadMessage(index, null);
      } else {
         throw new ArrayIndexOutOfBoundsException("inI3");
      }
   }

   /**
    * Clears the block ids of the row's cached header, if there is one.
    */
   public final synchronized void detachMessage(int index) {
      int position;
      if((position = this.headerRows.indexOf(AppException.cachedInteger(index))) != -1) {
         ((MailMessage)this.headers.elementAt(position)).blockIds = AppException.emptyIntArray;
      }

      // The row itself stays in place; only its block id list is cleared.
      this.idIndex.removeRecord(this.idAt(index));
   }

   // stops once limit headers had to be freshly loaded
   public final synchronized Vector getMessages(int limit, int type) {
      // Rows come from the type list in ascending order, so type -1 walks every row.
      Vector rows = this.typeList.rowsOfType(type);
      Vector result = new Vector();
      Object[] loaded = new Object[1];
      int loadedCount = 0;

      // Cached headers do not count toward limit: with limit 2 and rows 0 to 4 where only row 1 is
      // cached, rows 0, 1 and 2 are returned. A limit of 0 returns an empty list.
      for(int i = 0; i < rows.size() && i < this.count && loadedCount < limit; ++i) {
         int row = ((Integer)rows.elementAt(i)).intValue();
         MailMessage header = this.loadMessage(row, loaded);
         boolean fresh = ((Boolean)loaded[0]).booleanValue();
         if(header != null) {
            result.addElement(header);
            if(fresh) {
               ++loadedCount;
            }
         }
      }

      return result;
   }

   // out[0] receives whether the header had to be read from the source
   private synchronized MailMessage loadMessage(int index, Object[] out) {
      MailMessage header = null;
      Object spare = null;
      Integer boxed = AppException.cachedInteger(index);
      int position;
      Boolean fresh;
      // A row already in headerRows is served from the cache and reported as not fresh.
      if((position = this.headerRows.indexOf(boxed)) == -1) {
         int id = this.idAt(index);
         int[] ids = this.idIndex.readIds(id);
         // Rows whose id is below 1 throw instead of loading.
         if(id < 1) {
            throw AppException.wrap(this.log, (new StringBuffer()).append("blh.rId=").append(id).toString());
         }

         try {
            header = this.headerSource.load(id, ids);
            fresh = FMain.boolTrue;
            // A freshly loaded header joins the cache at its sorted position, and its row index
            // goes to the same position in headerRows.
            int insertAt = AppException.insertSorted(header, this.headers);
            this.headerRows.insertElementAt(boxed, insertAt);
         } catch (Throwable e) {
            // Any failure, including one from the cache insertion, is rethrown wrapped with the
            // id.
            throw AppException.wrap(this.log, (new StringBuffer()).append("blh=").append(id).toString(), e, false);
         }

         // Yields only after a fresh load, not on cache hits.
         AppException.yieldThread();
      } else {
         header = (MailMessage)this.headers.elementAt(position);
         fresh = FMain.boolFalse;
      }

      // out is optional; a null or empty array is skipped.
      if(out != null && out.length > 0) {
         out[0] = fresh;
      }

      return header;
   }

   /**
    * Asks the header source for the timestamp of the last row with a positive id. It returns 0
    * when there is no such row or the lookup fails, and logs the failure.
    */
   public final synchronized long lastTimestamp() {
      int index;
      if((index = this.lastValidIndex()) >= 0) {
         int id = this.idAt(index);

         try {
            return this.headerSource.timestampOf(id);
         } catch (Exception e) {
            this.log.logError("gdoOh", e);
         }
      }

      return 0L;
   }

   public final boolean isCached(int index) {
      return this.headerRows.contains(AppException.cachedInteger(index));
   }

   /**
    * -1 gives the total, and 1 or 2 give their own counts.
    */
   public final int counterOf(int type) {
      return this.typeList.getCounter(type);
   }

   static {
      // Built with new, so no other Short of value 1 is the same reference.
      FLAG_SET = new Short((short)1);
   }
}
