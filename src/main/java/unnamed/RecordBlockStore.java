package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final public class RecordBlockStore extends RecordCacheBase {
	private final byte[] blockBuffer;

	public RecordBlockStore(RecordStoreHandle handle, LogStore log, int[] limits) throws RecordStoreException {
		super(handle, log, 512, limits[3], 4, limits[6]);
		blockBuffer = new byte[512];
	}

	/**
	 * Writes each sector of entry into its own 512-byte record, reusing blockBuffer for every sector.
	 * An id below 1 means the sector has no record yet. The store is opened on the first sector
	 * only, so an empty sector list never opens it.
	 */
	public final synchronized void writeBlocks(Object[] entry, BlockLoader loader) {
		synchronized(RecordCacheBase.LOCK) {
			boolean opened = false;
			try {
				int[] blockIds = MailMessage.getBlockIds(entry);
				for (int i = 0; i < blockIds.length; i++) {
					MailMessage.writeChunk(entry, blockBuffer, i);
					if(!opened) {
						opened = true;
						openStore();
					}
					if (blockIds[i] < 1) {
						try {
							// The new record id is written back into the entry's block ids, so the next
							// call overwrites this record instead of adding another.
							blockIds[i] = recordStore.addRecord(blockBuffer, 0, 512);
						} catch (RecordStoreFullException e) {
							// store is full: overwrite an allocated existing record instead
							blockIds[i] = allocator.popLast();
							// A second allocate is tried only when loader.dropOldest() reports spare
							// blocks; an id still at or below 0 ends the write.
							if (blockIds[i] < 1) {
								if (loader.dropOldest() > 0) {
									blockIds[i] = allocator.popLast();
								}
							}
							if (blockIds[i] <= 0) {
								throw AppException.wrap(logger, "bsrFCK=" + blockIds[i], null, false);
							}
							try {
								recordStore.setRecord(blockIds[i], blockBuffer, 0, 512);
							} catch (RecordStoreException e2) {
								throw AppException.wrap(logger, "bsr_rsfe=" + blockIds[i], e2, false);
							}
						} catch (RecordStoreException e) {
							throw AppException.wrap(logger, "bar=" + blockIds[i], e, false);
						}
					} else {
						try {
							recordStore.setRecord(blockIds[i], blockBuffer, 0, 512);
						} catch (RecordStoreException e) {
							throw AppException.wrap(logger, "bsr=" + blockIds[i], e, false);
						}
					}
					AppException.yieldThread();
				}
			} catch(Throwable t) {
				// Every failure, including the wrapped ones above, is wrapped again under "sb".
				throw AppException.wrap(logger, "sb", t, false);
			}
			finally {
				// Only close what this call opened.
				if (opened) {
					closeStore();
				}
			}
		}
	}

	public final synchronized void freeBlocks(int[] blockIds) {
		allocator.pushAll(blockIds);
	}

	public final synchronized void freeBlocks(MailMessage message) {
		allocator.pushAll(message.blockIds);
	}

	/**
	 * Returns null when there are no ids. Ids at or below 0 are skipped, so ids {4, 0, 9} give 2
	 * blocks, 1024 bytes. Progress is still reported against every id.
	 */
	public final synchronized byte[] readBlocks(MailMessage message, AlertCanvas progress) throws RecordStoreException, IOException {
		int[] blockIds = message.blockIds;
		int count = blockIds.length;
		if(count == 0) {
			return null;
		}
		Vector blocks = new Vector(count);
		synchronized(RecordCacheBase.LOCK) {
			try {
				openStore();
				for (int i = 0; i < count; i++) {
					if(blockIds[i] > 0) {
						readRecord(blockIds[i]);
						// Each record is copied out of the shared buffer field before the next
						// readRecord call.
						byte[] b = new byte[buffer.length];
						System.arraycopy(buffer, 0, b, 0, buffer.length);
						blocks.addElement(b);
						AlertCanvas.updateProgress(progress, i, count);
					}
				}
			} finally {
				closeStore();
			}
		}
		byte[] block = new byte[blocks.size() * 512];
		for(int i=0; i<blocks.size(); i++) {
			byte[] bb = (byte[]) blocks.elementAt(i);
			System.arraycopy(bb, 0, block, i * 512, bb.length);
		}
		return block;
	}

	public final String getName() {
		return "EBS";
	}
}
