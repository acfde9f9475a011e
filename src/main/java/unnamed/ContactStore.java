package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Contact store ("svbtc.rs"): one 240-byte record per contact, the record id kept in the
 * contact. Removed contacts are marked deleted and their ids reused. The sync state sent
 * to the server and read from its replies is a contact list: int n, then n times long
 * timestamp, name, email and phone.
 */
public final class ContactStore extends RecordCacheBase
{
	private Vector contacts;

	public ContactStore(final RecordStoreHandle handle, final LogStore settings, final int maxSize) throws RecordStoreException
	{
		super(handle, settings, 240, maxSize, 5, AppException.byteWidthFor(maxSize / 240));
	}

	/** Size of the free-list record for a store of maxSize bytes, in steps of ten ids. */
	public static int bufferSizeFor(final int maxSize)
	{
		final int n = maxSize / 240;
		final int step = 10 * AppException.byteWidthFor(n);
		return (n * AppException.byteWidthFor(n) + step - 1) / step * step;
	}

	/** Inserts c into v, sorted by lower-cased display string. */
	public static void addContact(final Vector v, final Contact c)
	{
		final String key = c.toDisplayString().toLowerCase();
		int i = 0;
		while (i < v.size() && key.compareTo(((Contact) v.elementAt(i)).toDisplayString().toLowerCase()) >= 0)
		{
			i++;
		}
		v.insertElementAt(c, i);
	}

	public final String getName()
	{
		return "CTS";
	}

	public final synchronized Vector getContacts()
	{
		if (contacts == null)
		{
			final Vector v = new Vector();
			synchronized (LOCK)
			{
				try
				{
					openStore();
					final int n = recordStore.getNumRecords();
					for (int id = 1; id <= n; id++)
					{
						readRecord(id);
						final Contact c = new Contact(reader);
						c.recordId = id;
						if (!c.isDeleted())
						{
							addContact(v, c);
						}
					}
				}
				catch (Exception e)
				{
					logger.logError("gc", e);
				}
				finally
				{
					closeStore();
				}
			}
			contacts = v;
		}
		return contacts;
	}

	/** Adds c as a new record and sets its record id. */
	public final synchronized void saveContact(final Contact c, final boolean sorted) throws RecordStoreException, IOException
	{
		getContacts();
		final byte[] data = c.toBytes();
		synchronized (LOCK)
		{
			try
			{
				openStore();
				final int[] free = findFreeSlots(1);
				if (free.length > 0)
				{
					c.recordId = free[0];
					recordStore.setRecord(c.recordId, data, 0, data.length);
				}
				else
				{
					c.recordId = recordStore.addRecord(data, 0, data.length);
				}
			}
			finally
			{
				closeStore();
			}
		}
		if (sorted)
		{
			addContact(contacts, c);
		}
		else
		{
			contacts.addElement(c);
		}
	}

	public final synchronized void updateContact(final Contact c) throws RecordStoreException, IOException
	{
		write(c);
		getContacts().removeElement(c);
		addContact(contacts, c);
	}

	public final synchronized void removeContact(final Contact c)
	{
		c.markDeleted();
		try
		{
			write(c);
			allocator.pushAndSave(c.recordId);
		}
		catch (Exception e)
		{
			logger.logError("rc", e);
		}
		getContacts().removeElement(c);
	}

	/** The stored contact with c's address (without one: with its name and phone), or null. */
	public final synchronized Contact findContact(final Contact c)
	{
		final Vector v = getContacts();
		for (int i = 0; i < v.size(); i++)
		{
			final Contact stored = (Contact) v.elementAt(i);
			if (stored.address.equalsIgnoreCase(c.address) && (c.address.length() > 0 || stored.displayName.equals(c.displayName) && stored.phone.equals(c.phone)))
			{
				return stored;
			}
		}
		return null;
	}

	/** Notes a call to the contact; the Call command (CallScreen) then dials its number. */
	public final void callContact(final Contact c)
	{
		logger.logError("cc", null, false);
	}

	/** Keeps the sender of a replied message as a contact unless its address is stored. */
	public final synchronized void saveMessage(final MailMessage m) throws IOException
	{
		final Contact c = new Contact(m.senderName, m.address, "");
		try
		{
			if (m.address.length() > 0 && findContact(c) == null && availableSlots(1, 0) > 0)
			{
				saveContact(c, true);
			}
		}
		catch (RecordStoreException e)
		{
			logger.logError("sm", e);
		}
	}

	/** Replaces the stored contacts with the list read from in. */
	public final synchronized void readFrom(final DataInputStream in, final AlertCanvas display)
	{
		try
		{
			final Vector v = getContacts();
			while (v.size() > 0)
			{
				removeContact((Contact) v.elementAt(0));
			}
			final int n = in.readInt();
			for (int i = 0; i < n; i++)
			{
				saveContact(readContact(in), true);
				AlertCanvas.updateProgress(display, i + 1, n);
			}
		}
		catch (Exception e)
		{
			logger.logError("rf", e);
		}
	}

	public final synchronized void writeTo(final DataOutputStream out) throws IOException
	{
		final Vector v = getContacts();
		out.writeInt(v.size());
		for (int i = 0; i < v.size(); i++)
		{
			final Contact c = (Contact) v.elementAt(i);
			out.writeLong(c.timestamp);
			out.writeUTF(c.displayName);
			out.writeUTF(c.address);
			out.writeUTF(c.phone);
		}
	}

	/** Stores or updates, by address, each contact of the list in; returns the bytes read. */
	public final synchronized int readRecords(final DataInputStream in) throws IOException
	{
		final int before = in.available();
		final int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			final Contact c = readContact(in);
			try
			{
				final Contact stored = findContact(c);
				if (stored == null)
				{
					saveContact(c, true);
				}
				else
				{
					stored.timestamp = c.timestamp;
					stored.setName(c.displayName);
					stored.phone = c.phone;
					updateContact(stored);
				}
			}
			catch (RecordStoreException e)
			{
				logger.logError("rr", e);
			}
		}
		return before - in.available();
	}

	private static Contact readContact(final DataInputStream in) throws IOException
	{
		final long timestamp = in.readLong();
		final Contact c = new Contact(in.readUTF(), in.readUTF(), in.readUTF());
		c.timestamp = timestamp;
		return c;
	}

	private void write(final Contact c) throws RecordStoreException, IOException
	{
		final byte[] data = c.toBytes();
		synchronized (LOCK)
		{
			try
			{
				openStore();
				recordStore.setRecord(c.recordId, data, 0, data.length);
			}
			finally
			{
				closeStore();
			}
		}
	}
}
