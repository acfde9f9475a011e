package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Mail header store ("svbeh.rs"): one 200-byte record per stored header, listed newest first in
 * the SHL table of the settings store. Bodies go to the body block store; the last two bytes of a
 * header record hold the body length.
 */
public final class BlockLoader extends RecordCacheBase
{
	/** Headers loaded per refresh of the list. */
	private static final int PAGE = 20;

	public final SlotTable table;

	private final RecordBlockStore bodies;

	public BlockLoader(final RecordStoreHandle handle, final RecordBlockStore bodies, final LogStore settings, final int[] sizes) throws RecordStoreException
	{
		super(handle, settings, 200, sizes[4], 3, sizes[5]);
		this.bodies = bodies;
		this.table = new SlotTable(settings, this, sizes[5], sizes[6], sizes[5]);
	}

	public final String getName()
	{
		return "EHS";
	}

	public final synchronized MailMessage load(final int recordId, final int[] blockIds) throws Exception
	{
		loadRecord(recordId);
		return new MailMessage(reader, recordId, blockIds);
	}

	public final synchronized long timestampOf(final int recordId) throws Exception
	{
		loadRecord(recordId);
		return MailMessage.readDate(buffer);
	}

	public final int getCount()
	{
		return table.count;
	}

	public final int countOfType(final int kind)
	{
		return table.countOfType(kind);
	}

	/**
	 * Stores each entry (from MailMessage.createRecord): header record, body blocks and a table
	 * slot in date order. Returns the stored messages.
	 */
	public final synchronized Vector storeItems(final Vector entries) throws Exception
	{
		final Vector stored = new Vector(entries.size());
		for (int k = 0; k < entries.size(); k++)
		{
			final Object[] entry = (Object[]) entries.elementAt(k);
			final MailMessage m = MailMessage.getMessage(entry);
			while (allocator.count == 0 && table.count > 0 && availableSlots(1, 0) <= 0)
			{
				dropOldest();
			}
			final byte[] header = new byte[200];
			MailMessage.setSlotData(entry, header);
			final int bodyLength = MailMessage.getBodyLength(entry);
			AppException.writeShort((short) bodyLength, header, 198);
			final int[] ids = reserveBlocks(MailMessage.getBlockCount(entry));
			MailMessage.setBlockIds(entry, ids);
			if (ids.length > 0)
			{
				bodies.writeBlocks(entry, this);
			}
			int recordId;
			synchronized (LOCK)
			{
				try
				{
					openStore();
					final int[] free = findFreeSlots(1);
					if (free.length > 0)
					{
						recordId = free[0];
						recordStore.setRecord(recordId, header, 0, header.length);
					}
					else
					{
						recordId = recordStore.addRecord(header, 0, header.length);
					}
				}
				finally
				{
					closeStore();
				}
			}
			m.recordId = recordId;
			m.blockIds = ids;
			int slot = 0;
			while (slot < table.count && timestampOf(table.valueAt(slot)) > m.date)
			{
				slot++;
			}
			table.insertItem(m, slot);
			stored.addElement(m);
		}
		table.flush();
		bodies.resetAllocator();
		return stored;
	}

	/** Body block ids for n blocks: freed ones first, then new records; none when there is no room. */
	private int[] reserveBlocks(final int n) throws RecordStoreException
	{
		if (n <= 0)
		{
			return AppException.emptyIntArray;
		}
		int[] ids = bodies.findFreeSlots(n);
		if (ids.length < n)
		{
			ids = AppException.concatIntArrays(ids, bodies.reserveSlots(n - ids.length, 0));
		}
		if (ids.length < n)
		{
			bodies.freeBlocks(ids);
			return AppException.emptyIntArray;
		}
		return ids;
	}

	/** Removes the messages from the table and frees their header records and body blocks. */
	public final synchronized void removeItems(final Vector msgs, final Boolean all) throws RecordStoreException
	{
		for (int i = 0; i < msgs.size(); i++)
		{
			final MailMessage m = (MailMessage) msgs.elementAt(i);
			final int position = m.recordId;
			final int[] blocks = m.blockIds;
			if (position > 0 && table.removeItem(m))
			{
				bodies.freeBlocks(blocks);
				allocator.pushValue(position);
			}
		}
		table.flush();
		resetAllocator();
		bodies.resetAllocator();
	}

	public final synchronized Vector loadPage(final int kind)
	{
		return table.collectItems(PAGE, kind);
	}

	/** Stores the read flag of m in its header record. */
	public final synchronized void saveReadFlag(final MailMessage m) throws Exception
	{
		synchronized (LOCK)
		{
			try
			{
				openStore();
				readRecord(m.recordId);
				MailMessage.setReadFlag(buffer, true);
				recordStore.setRecord(m.recordId, buffer, 0, buffer.length);
			}
			finally
			{
				closeStore();
			}
		}
	}

	/** The stored body of m, cut to its length, or null when it has no blocks. */
	public final synchronized byte[] loadBlob(final MailMessage m, final AlertCanvas progress)
	{
		try
		{
			final byte[] blocks = bodies.readBlocks(m, progress);
			if (blocks == null)
			{
				return null;
			}
			loadRecord(m.recordId);
			final int len = AppException.readBigEndian(2, buffer, 198);
			final byte[] blob = new byte[Math.min(len, blocks.length)];
			System.arraycopy(blocks, 0, blob, 0, blob.length);
			return blob;
		}
		catch (Exception e)
		{
			logger.logError("lb", e);
			return null;
		}
	}

	/** Drops the oldest stored message; returns the number of body blocks freed. */
	public final synchronized int dropOldest() throws RecordStoreException
	{
		final int last = table.count - 1;
		if (last < 0)
		{
			return 0;
		}
		final int position = table.valueAt(last);
		final int[] blocks = table.readBlocks(position);
		table.removeIndex(last);
		bodies.freeBlocks(blocks);
		allocator.pushValue(position);
		table.flush();
		resetAllocator();
		return blocks.length;
	}
}
