/*
 * Base for a record store of fixed-size records, paired with a SlotTable of record ids.
 * countAvailable, loadRecord and describe each wrap store access in openStore and closeStore under
 * the static lock shared by all subclasses; readRecord fills the one reusable buffer that the
 * input stream reads. countAvailable derives how many more records fit, and allocateIds returns
 * that many -2 placeholder ids. getStoreName is called during this constructor, before subclass
 * constructors run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class RecordStoreCache {

	public final AppException log;

	public final int maxSize;
	public final int recordSize;
	private final int indexCount;
	public final RecordStoreHandle recordStore;
	public final SlotTable recordIndex;

	public final byte[] buffer;
	public final DataInputStream input;

	public RecordStoreCache(final RecordStoreHandle recordStore1,
			final LogStore storeManager, final int recordSize1,
			final int maxSize1, final int recordStoreOverhead1,
			final int indexCount1) throws RecordStoreException {
		recordStore = recordStore1;
		recordSize = recordSize1;
		indexCount = indexCount1;
		// maxSize holds 256 bytes of the given limit in reserve.
		maxSize = maxSize1 - 256;
		recordIndex = new SlotTable(storeManager,
				recordStoreOverhead1, indexCount, 1);
		buffer = new byte[recordSize];
		// This stream reads the record buffer, and readRecord rewinds it after each read.
		input = new DataInputStream(new ByteArrayInputStream(buffer));
		log = AppException.create(getStoreName());
	}

	public abstract String getStoreName();

	/**
	 * Static, so opens and closes of all stores are serialized together.
	 */
	public static final Object lock = new Object();

	/**
	 * Takes the smaller of the counts allowed by maxSize and by the space the store reports, after
	 * reserving 16 bytes per index entry, 256 bytes and bodySizeLimit. Example: recordSize 200,
	 * maxSize 10000, 4000 in use, 20000 available, 10 ids, limit 1000 gives 6000 / 200 = 30 and
	 * (20000 - 416 - 1000) / 200 = 92, so 30; 0 or less on either side gives 0.
	 */
	public final synchronized int countAvailable(final int usedIndexCount,
			final int bodySizeLimit) throws RecordStoreException {
		int currentSizeInUse = 0;
		int sizeAvailable = 0;
		synchronized (lock) {
			try {
				openStore();
				currentSizeInUse = recordStore.getSize();
				sizeAvailable = recordStore.getSizeAvailable();
			} finally {
				closeStore();
			}
		}
		int freeSize = maxSize - currentSizeInUse;
		int freeIndex = sizeAvailable
				- ((usedIndexCount * 16) + 256)
				- bodySizeLimit;
		int countBySize = freeSize / recordSize;
		int countByIndex = freeIndex / recordSize;
		if (countBySize > 0) {
			if (countByIndex > 0)
				return Math.min(countBySize, countByIndex);
			return 0;
		}
		return 0;
	}

	/**
	 * The requested count also serves as usedIndexCount; an empty array comes back when nothing
	 * fits.
	 */
	public final int[] allocateIds(final int count, final int bodySizeLimit)
			throws RecordStoreException {
		final int maxCount = countAvailable(count, bodySizeLimit);
		final int recordsToAllocate = Math.min(maxCount, count);
		int[] result = AppException.emptyIntArray;
		if (recordsToAllocate > 0) {
			result = new int[recordsToAllocate];
			for (int i = 0; i < result.length; i++) {
				result[i] = -2;
			}
		}

		return result;
	}

	public final int[] readIds(final int count) throws RecordStoreException {
		return recordIndex.popAndSave(count);
	}

	public final int[] readIdsFromCache(final int maxCount) {
		return recordIndex.popValues(maxCount);
	}

	public final void loadRecord(final int recordId) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException, IOException {
		synchronized (lock) {
			try {
				openStore();
				// Reads the record into the current buffer, with the store held open under the
				// shared lock.
				readRecord(recordId);
			} finally {
				closeStore();
			}
		}
	}

	/**
	 * Expects the store to be open, as loadRecord ensures; reset moves input back to its mark,
	 * initially the start of buffer.
	 */
	public final void readRecord(final int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException, IOException {
		recordStore.getRecord(recordId, buffer, 0);
		input.reset();
	}

	public final void clearIndex()
			throws RecordStoreException {
		recordIndex.clear();
	}

	public final void openStore() throws AppException {
		try {
			recordStore.open();
		} catch (final RecordStoreException exc) {
			throw AppException.wrap(log, "ors", exc);
		}
	}

	/**
	 * Exceptions from closing are logged and swallowed, so a close in a finally block does not
	 * replace the exception already in flight.
	 */
	public final void closeStore() {
		try {
			recordStore.close();
		} catch (final Exception exc) {
			log.logError("scr", exc);
		}
	}

	public String describe() throws RecordStoreFullException,
	        RecordStoreNotFoundException, RecordStoreException {
	    final StringBuffer sb = new StringBuffer();
	    sb.append(getStoreName()).append(": ");
	    sb.append("\n\tMx Sz: ").append(maxSize);
	    synchronized (lock) {
	      try {
	        openStore();
	        sb.append("\n\tC Sz: ").append(recordStore.getSize());
	        sb.append("\n\tSz Av: ").append(recordStore.getSizeAvailable());
	        sb.append("\n\t# Rs: ").append(recordStore.getNumRecords());
	      } finally {
	        closeStore();
	      }
	    }
	    sb.append("\n\tF LS: ").append(recordIndex.count);
	    return sb.toString();
	}

}
