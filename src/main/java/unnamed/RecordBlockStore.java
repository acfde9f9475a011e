package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final public class RecordBlockStore extends RecordCacheBase {
	private final byte[] blockBuffer;

	public RecordBlockStore(RecordStoreHandle h, LogStore s, int[] p) throws RecordStoreException {
		super(h, s, 512, p[3], 4, p[6]);
		blockBuffer = new byte[512];
	}

	/**
	 * Writes each sector of r into its own 512-byte record, reusing blockBuffer for every sector.
	 * An id below 1 means the sector has no record yet. The store is opened on the first sector
	 * only, so an empty sector list never opens it.
	 */
	public final synchronized void writeBlocks(Object[] r, BlockLoader c) {
		synchronized(RecordCacheBase.LOCK) {
			boolean o = false;
			try {
				int[] threadIds = MailMessage.getBlockIds(r);
				for (int i = 0; i < threadIds.length; i++) {
					MailMessage.writeChunk(r, blockBuffer, i);
					if(!o) {
						o = true;
						openStore();
					}
					if (threadIds[i] < 1) {
						try {
							int hash = recordStore.addRecord(blockBuffer, 0, 512);
							// The new record id is written back into r.sectors, so the next call
							// overwrites this record instead of adding another.
							threadIds[i] = hash;
						} catch (RecordStoreFullException e) {
							// store is full: overwrite an allocated existing record instead
							threadIds[i] = allocator.popLast();
							// A second allocate is tried only when c.dropOldest() reports spare
							// blocks; an id still at or below 0 ends the write.
							if (threadIds[i] < 1) {
								int v = c.dropOldest();
								if (v > 0) {
									threadIds[i] = allocator.popLast();
								}
							}
							if (threadIds[i] <= 0) {
								throw AppException.wrap(logger, "bsrFCK=" + threadIds[i], null, false);
							}
							try {
								recordStore.setRecord(threadIds[i], blockBuffer, 0, 512);
							} catch (RecordStoreException e2) {
								throw AppException.wrap(logger, "bsr_rsfe=" + threadIds[i], e2, false);
							}
						} catch (RecordStoreException e) {
							throw AppException.wrap(logger, "bar=" + threadIds[i], e, false);
						}
					} else {
						try {
							recordStore.setRecord(threadIds[i], blockBuffer, 0, 512);
						} catch (RecordStoreException e) {
							throw AppException.wrap(logger, "bsr=" + threadIds[i], e, false);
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
				if (o) {
					closeStore();
				}
			}
		}
	}

	public final synchronized void freeBlocks(int[] bb) {
		allocator.pushAll(bb);
	}

	public final synchronized void freeBlocks(MailMessage h) {
		allocator.pushAll(h.blockIds);
	}

	/**
	 * Returns null when there are no ids. Ids at or below 0 are skipped, so ids {4, 0, 9} give 2
	 * blocks, 1024 bytes. Progress is still reported against every id.
	 */
	public final synchronized byte[] readBlocks(MailMessage h, AlertCanvas p) throws RecordStoreException, IOException {
		int[] threadIds = h.blockIds;
		int x = threadIds.length;
		if(x == 0) {
			return null;
		}
		Vector vB = new Vector(x);
		synchronized(RecordCacheBase.LOCK) {
			try {
				openStore();
				for (int i = 0; i < x; i++) {
					if(threadIds[i] > 0) {
						readRecord(threadIds[i]);
						// Each record is copied out of the shared buffer field before the next
						// readRecord call.
						byte[] b = new byte[buffer.length];
						System.arraycopy(buffer, 0, b, 0, buffer.length);
						vB.addElement(b);
						AlertCanvas.updateProgress(p, i, x);
					}
				}
			} finally {
				closeStore();
			}
		}
		byte[] block = new byte[vB.size() * 512];
		for(int i=0; i<vB.size(); i++) {
			byte[] bb = (byte[]) vB.elementAt(i);
			System.arraycopy(bb, 0, block, i * 512, bb.length);
		}
		return block;
	}

	public final String getName() {
		return "EBS";
	}
}
