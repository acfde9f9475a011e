/*
 * Stores variable-length byte chains in a record store named "a", split into 128-byte pages that
 * are grouped 32 to a 4096-byte record, with a bitmap in record 1 tracking which pages are taken.
 * Records are loaded on demand into pageCache by getPage, edited in memory and marked dirty, and
 * only written back by flush. Callers open first, then either read a chain with readChain or write
 * one with beginWrite followed by commitWrite (or call writeData directly), and pass the returned
 * start page to later calls. All buffers and state are static and shared between calls.
 */
package unnamed;

import com.flurry.client.FClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// Each record holds 32 pages of 128 bytes: 2 bytes next page, 2 bytes chain length, 124 bytes data.
// Record 1 holds the page allocation bitmap.
public final class PageStore
{
  public static FClient client;

  /**
   * Header laid into pages 1 to 12 of a new store: next page 0 and chain length 1, so each is a
   * one-page chain.
   */
  private static final byte[] template = new byte[] { 0, 0, 0, 1, 0, 0 };
  
  /**
   * Index is record id minus one, and page p lives in entry p >> 5; entry 0 is the bitmap array
   * itself, so pages 0 to 31 share its bytes.
   */
  private static byte[][] pageCache = new byte[32][]; // record cache
  private static final boolean[] dirty = new boolean[32]; // record dirty flags
  private static final byte[] bitmap = new byte[32 * 1024 / 8]; // page allocation bitmap, stored as the first record
  /**
   * 31 pages of 128 bytes, 3968 bytes, caps how much one chain may carry in writeData.
   */
  private static final byte[] readBuffer = new byte[31 * 128]; // temporary read buffer
  private static final DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(readBuffer)); // temporary wrapper
  private static final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream(readBuffer.length); // temporary write buffer
  private static final DataOutputStream writeStream = new DataOutputStream(writeBuffer); // temporary OutputStream
  /**
   * Filled in allocation order, so entry k is the k-th page appended past the old chain.
   */
  private static final int[] newPages = new int[32]; // pages newly allocated by writeData
  
  private static RecordStore store = null;
  /**
   * Bitmap byte where the free-page scan starts; markFree resets it to 0.
   */
  private static int searchHint = 0;
  /**
   * Number of records in the store, and so the count of pageCache entries that flush walks.
   */
  private static int recordCount;

  public static boolean isOpen()
  { return (store != null); }
  
  public static int getUsedSize()
  { try { return store.getSize(); } catch (final RecordStoreException rex) { return -1; } }
  
  public static int getAvailableSize()
  { try { return store.getSizeAvailable(); } catch (final RecordStoreException rex) { return -1; } }

  /**
   * Returns true only when a new, empty store had to be set up; on any error the store is closed
   * and false returned.
   */
  public static boolean open() {
	  boolean created = false;
	  if (store == null) {
	      try {
	          pageCache[0] = bitmap;
	          store = RecordStore.openRecordStore("a", true);
	          recordCount = store.getNumRecords();
	          if (recordCount == 0) {
	              created = true;
	              markUsed(0);
	              // Pages 1 to 12 are reserved and get the template header, while page 0 is taken
	              // because its bytes are the bitmap.
	              for (int j = 1; j <= 12; j++) {
	                  markUsed(j);
	                  System.arraycopy(template, 0, bitmap, j << 7, template.length);
	              }
	              store.addRecord(pageCache[0], 0, 4096);
	              recordCount++;
	          } else if (store.getRecordSize(1) != 4096) {
	              store.deleteRecord(1);
	              AppUtils.logAndThrow(4, null, null);
	          } else {
	              store.getRecord(1, pageCache[0], 0);
	          }
	      } catch (final Exception ex) {
	          AppUtils.logError(3, ex);
	          close();
	      }
	  }
	  return created;
  }
 
  
  /**
   * Writes back each dirty record as record i + 1; with freePages, drops cached records other than
   * the bitmap so getPage reloads them.
   */
  public static void flush(final boolean freePages)
  {
    if (store != null)
      try
      {
        for (int i = 0; i < recordCount; i++)
        {
          if (dirty[i])
          {
            store.setRecord(i + 1, pageCache[i], 0, 4096);
            dirty[i] = false;
          }
          if ((freePages) && (i > 0))
            pageCache[i] = null;
        }
      }
      catch (final Exception ex)
      {
        AppUtils.logError(5, ex);
      }
  }

  /**
   * Dirty records are not written here, so call flush first to keep in-memory changes.
   */
  public static void close()
  {
    if (store != null)
    {
      try { store.closeRecordStore(); } catch (final Exception ex) { AppUtils.logError(6, ex); }
      store = null;
    }
  }

  /**
   * Acts only when the store is closed, then resets the bitmap, cache and scan hint so a later
   * open builds a new store.
   */
  public static void deleteStore() {
	if (store == null) {
	     try {
	         RecordStore.deleteRecordStore("a");
	         for (int i = 0; i < 4096; i++)
	             bitmap[i] = 0;
	         for (int i = 0; i < 32; i++) {
	             pageCache[i] = null;
	     		 dirty[i] = false;
	         } searchHint = 0;
	      } catch (RecordStoreException ex) {
	         AppUtils.logError(7, ex);
	     }
	}
  }

  /**
   * Copies the 124 data bytes of each page into readBuffer until a zero link. The returned stream
   * is shared, so the next readChain overwrites what it reads. Returns null on failure.
   */
  public static DataInputStream readChain(int startPage) {
      try {
          int offset = 0;
          int page = startPage;
          while (page > 0) {
              // Page 37, for example, is record entry 1 at offset (37 & 31) << 7 = 640.
              int pageOffset = (page & 0x1f) << 7;
              byte[] buffer = getPage(page, false);
              System.arraycopy(buffer, pageOffset + 4, readBuffer, offset, 124);
              page = (buffer[pageOffset] & 0xff) << 8 | buffer[pageOffset + 1] & 0xff;
              offset += 124;
          }
          readStream.reset();
          return readStream;
      } catch (Exception ex) {
          AppUtils.logError(8, ex);
          return null;
      }
  }
  
  public static DataOutputStream beginWrite() {
	  writeBuffer.reset();
	  return writeStream;
  }
  
  /**
   * Writes whatever was put into the stream from beginWrite since the last reset, returning the
   * chain's start page, or 0 on failure.
   */
  public static int commitWrite(final int startPage) {
	  byte[] data = writeBuffer.toByteArray();
	  return writeData(startPage, data, 0, data.length);
  }
  
  public static int writeData(int startPage, final byte[] data, int dataOffset, int bytes) {
	  if (bytes > readBuffer.length) AppUtils.logAndThrow(12, Integer.toString(bytes), null);
	  try {
		  int page = startPage;
		  // Pages needed at 124 data bytes each; 300 bytes gives 1 + 299 / 124 = 3.
		  int newPageCount = 1 + (bytes - 1) / 124;
		  int oldPageCount = 0;
		  
		  // count existing pages
		  if (page != 0) {
			  int offset = (page & 0x1F) << 7;
			  byte[] bytes0 = getPage(page, false);
			  // The chain length is kept in the header of every page, so the first page gives the
			  // old size.
			  oldPageCount = ((bytes0[offset + 2]) & 0xFF) << 8;
			  oldPageCount |= (bytes0[offset + 3]) & 0xFF;
		  }
		  if (newPageCount > oldPageCount) {
			  int neededPages = newPageCount - oldPageCount;
			  int added = 0;
			  try {
				  while (added < neededPages) {
					  while ((bitmap[searchHint] == -1) && (searchHint < 128)) searchHint++;
					  boolean done = false;
					  if (searchHint < 128) {
						  done = true;
						  int bitmapByte = bitmap[searchHint] & 0xFF;
						  int bit = 0;
						  while ((bit < 7) && (((bitmapByte >> bit) & 1) != 0)) bit++;
						  // Page number is bitmap byte times 8 plus bit, so byte 2 bit 5 gives
						  // page 21.
						  int index = (searchHint << 3) | bit;
						  newPages[added] = index;
						  bitmap[searchHint] = (byte)(bitmapByte | (1 << bit));
						  // A page past the last record needs a new record; its id must be
						  // recordCount + 1 so record ids keep matching page >> 5.
						  if (((index >> 5) + 1) > recordCount) {
							  if (store.getSizeAvailable() < 4096) {
								  done = false;
							  } else {
								  try {
									  byte[] emptyPage = new byte[1024*4];
									  int id = store.addRecord(emptyPage, 0, 4096);
									  if (id != (recordCount + 1)) throw new RecordStoreException("aNB " + recordCount + " != " + id);
									  pageCache[recordCount] = emptyPage;
									  recordCount++;
								  } catch (RecordStoreFullException ignored) {
									  done = false;
								  }
							  }
						  }
					  }
					  if (done) {
						  added++;
						  continue;
					  }
					  // When no page could be found, asks for storage to be freed for the
					  // remaining pages and tries again.
					  FClient.freeStorage(neededPages - added);
				  }
				  dirty[0] = true;
			  } catch (RecordStoreException ex) {
				  // Releases the pages taken so far before passing the error to the outer handler,
				  // which returns 0.
				  int i = added - 1;
				  while (i >= 0) {
					  markFree(newPages[i]);
					  i--;
				  }
				  throw ex;
			  }
			  // A fresh chain starts at the first allocated page, and that number is returned.
			  if (page == 0) page = startPage = newPages[0];
		  }
		  
		  // write the data
		  byte[] bytes0 = null;
		  int offset = 0;
		  for (int i = 0; i < newPageCount; i++) {
			  bytes0 = getPage(page, true);
			  offset = (page & 0x1F) << 7;
			  int limit = 124;
			  if (bytes < limit) limit = bytes;
			  System.arraycopy(data, dataOffset, bytes0, offset + 4, limit);
			  dataOffset += limit;
			  bytes -= limit;
			  // Inside the old chain the existing links are followed; past it, links go to new
			  // pages, e.g. old 2 and new 4 gives i=1 to newPages[0] and i=3 to 0.
			  if ((i + 1) < oldPageCount) page = ((bytes0[offset]) & 0xff) << 8 | (bytes0[offset + 1]) & 0xff;
			  else {
				  if ((i + 1) == newPageCount) page = 0;
				  else page = newPages[i - oldPageCount + 1]; 
				  // link to the next page, or terminate the chain
				  bytes0[offset] = (byte)(page >> 8);
				  bytes0[offset + 1] = (byte)page;
			  }
			  // Every page gets the new chain length, not only the first.
			  bytes0[offset + 2] = (byte)(newPageCount >> 8);
			  bytes0[offset + 3] = (byte)newPageCount;
		  }
		  // After the loop, page still holds the old link of the last written page; old 5 and new
		  // 2 cuts after page two and frees the old third to fifth.
		  if (newPageCount < oldPageCount) {
			  // cut the chain here and free the remaining old pages
			  bytes0[offset] = 0;
			  bytes0[offset + 1] = 0;
			  freeChain(page);
		  }
		  return startPage;
      } catch (RecordStoreException ex) {
    	AppUtils.logError(9, ex);
    	return 0;
      }
  }

  public static void writeMarker(final int page, int unused, final byte marker)
  {
    try {
      final byte bytes[] = getPage(page, true);
      final int offset = ((page & 0x1F) << 7);
      // Sets the 17th data byte of the page and marks its record dirty.
      bytes[offset + 4 + 16] = marker;
    } catch (RecordStoreException ex) {
    	AppUtils.logError(10, ex);
    }
  }

  /**
   * Clears the bit of each page along the links until a zero link, then marks the bitmap record
   * dirty.
   */
  public static void freeChain(int page)
  {
    try
    {
      while (page != 0) {
        markFree(page);
        final byte buffer[] = getPage(page, false);
        final int offset = ((page & 0x1F) << 7);
        page = ((buffer[offset]) & 0xFF) << 8 | (buffer[offset + 1]) & 0xff;
      }
      dirty[0] = true;
    }
    catch (final RecordStoreException ex) { AppUtils.logError(11, ex); }
  }

  /**
   * Loads record page >> 5 into the cache on first use; markDirty makes flush write it back.
   */
  private static byte[] getPage(final int page, final boolean markDirty) throws RecordStoreException
  {
    final int record = page >> 5;
    byte buffer[] = pageCache[record];
    if (buffer == null)
    {
      buffer = new byte[1024*4];
      // Cached only once read, so a failed read leaves nothing behind.
      store.getRecord(record + 1, buffer, 0);
      pageCache[record] = buffer;
    }
    if (markDirty)
      dirty[record] = true;
    return buffer;
  }

  private static void markUsed(final int page) { bitmap[(page >> 3)] |= (1 << (page & 0x7)); }

  private static void markFree(final int page)
  {
    bitmap[(page >> 3)] &= (~(1 << (page & 0x7)));
    // Restarts the scan so freed low pages are found again.
    searchHint = 0;
  }

}
