/*
 * Unit-tests FMain's buffer sizing and layout and the record-store classes built on it:
 * BlockLoader with its header and body stores, the seen list inside LogStore, and ContactStore.
 * Persistence is shown by building a new object over the same record store names and reading the
 * data back. Each test uses its own name prefix (t1, t2, t4, t5, or t3 for contacts), so their
 * records stay apart. Messages are built by entry and body, whose bytes depend on uid, so loaded
 * bodies can be matched to their messages.
 */
package com.mivelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Host;
import unnamed.AppException;
import unnamed.BlockLoader;
import unnamed.Contact;
import unnamed.ContactStore;
import unnamed.LogStore;
import unnamed.MailMessage;
import unnamed.RecordBlockStore;
import unnamed.RecordStoreHandle;
import unnamed.SlotTable;

/** The rules FMain's jobs rest on: the buffer layout, the slot tables and the stores. */
public class FMainStoresTest {
	/** Record stores need a running MIDlet; this one only fails its network test. */
	@BeforeClass
	public static void emulator() throws Exception {
		// Record stores need a started MIDlet; port 1 and ident "x" start one, and the returned
		// Host is not kept.
		FMainBase.start(1, "x");
	}

	@Test
	public void bufferSizeTakesTheLargerValidPropertyElse128K() {
		// The larger of two valid values wins, an invalid second value is ignored, and non-numeric
		// or negative input falls back to 131072.
		assertEquals(300000, FMain.parseBufferSize("200000", "300000"));
		assertEquals(200000, FMain.parseBufferSize("200000", "x"));
		assertEquals(131072, FMain.parseBufferSize("abc", null));
		assertEquals(131072, FMain.parseBufferSize("-5", ""));
	}

	@Test
	public void bufferLayoutFitsTheDataSizeAndItsReservesCoverTheSlots() {
		for (int max : new int[] {12000, 131072, 1000000}) {
			int[] p = FMain.computeBufferLimits(max);
			// The checks derive a header count as p[4] / 200 and a block count as p[3] / 512, then
			// test the other entries against them.
			int headers = p[4] / 200, blocks = p[3] / 512;
			assertEquals(AppException.byteWidthFor(headers), p[5]);
			assertEquals(AppException.byteWidthFor(blocks), p[6]);
			// p[0] and p[1] have to hold one slot of the given byte width for every header and
			// every block, and p[2] one slot table per header.
			assertTrue(p[0] / p[5] >= headers);
			assertTrue(p[1] / p[6] >= blocks);
			assertTrue(p[2] / SlotTable.sizeForCount(p[6]) >= headers);
			// The reserves counted in this sum must fit inside max for each of the three sizes.
			assertTrue(3 * p[0] + p[1] + p[2] + p[3] + p[4] + p[7] + 756 + 512 <= max);
		}
		// At 5000 bytes, p[4] comes out as 0.
		assertEquals(0, FMain.computeBufferLimits(5000)[4]);
	}

	/** A fresh settings store and header and body stores over it, of a 12000-byte layout. */
	static BlockLoader headers(String name) throws Exception {
		return headers(name, 12000);
	}

	static BlockLoader headers(String name, int size) throws Exception {
		int[] p = FMain.computeBufferLimits(size);
		// One prefix names three record stores: name+"s.rs" for settings, name+"h.rs" for headers
		// and name+"b.rs" for bodies, so calling this again with the same name reopens them.
		LogStore log = new LogStore(new Timer(true), "127.0.0.1", "sendLog.do?pn=", name + "s.rs", p);
		return new BlockLoader(new RecordStoreHandle(name + "h.rs"), new RecordBlockStore(new RecordStoreHandle(name + "b.rs"), log, p), log, p);
	}

	static Object[] entry(long uid, int bodyLength) throws Exception {
		// The date is uid * 1000, so a higher uid is a newer message.
		return entry(uid, uid * 1000, 0, bodyLength);
	}

	static Object[] entry(long uid, long date, int flags, int bodyLength) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The layout is long uid, long date, a flags byte, three UTF strings, then the raw body,
		// and parseEntry is given the total length.
		out.writeLong(uid);
		out.writeLong(date);
		out.writeByte(flags);
		out.writeUTF("a" + uid + "@example.com");
		out.writeUTF("Sender " + uid);
		out.writeUTF("Subject " + uid);
		out.write(body(uid, bodyLength));
		return AppException.parseEntry(b.size(), b.toByteArray(), 0);
	}

	static byte[] body(long uid, int length) {
		byte[] body = new byte[length];
		for (int i = 0; i < length; i++) {
			// Bytes run from uid upward and wrap at the byte size, so bodies of different messages
			// differ.
			body[i] = (byte) (uid + i);
		}
		return body;
	}

	@Test
	public void headerStoreKeepsTheNewestMessagesWithBodiesReadFlagsAndDeletesAcrossReopening() throws Exception {
		BlockLoader store = headers("t1");
		// Fourteen 600-byte bodies stored one at a time into the 12000-byte layout: some but not
		// all of them must stay.
		for (long uid = 1; uid <= 14; uid++) {
			Vector v = new Vector();
			v.addElement(entry(uid, 600));
			store.storeItems(v);
		}
		int kept = store.getCount();
		assertTrue("kept " + kept, kept > 2 && kept < 14);

		store = headers("t1");
		assertEquals(kept, store.getCount());
		// loadPage(-1) returns every kept message, newest first, so index i holds uid 14 - i.
		Vector items = store.loadPage(-1);
		assertEquals(kept, items.size());
		int withBody = 0;
		for (int i = 0; i < kept; i++) {
			MailMessage m = (MailMessage) items.elementAt(i);
			assertEquals(14 - i, m.uniqueId);
			// loadBlob returns null for a message whose body was not kept, and at least one body
			// has to survive.
			byte[] blob = store.loadBlob(m, null);
			if (blob != null) {
				assertArrayEquals(body(m.uniqueId, 600), blob);
				withBody++;
			}
		}
		assertTrue(withBody > 0);
		assertEquals(kept, store.countOfType(1));

		MailMessage top = (MailMessage) items.elementAt(0);
		store.saveReadFlag(top);
		Vector gone = new Vector();
		gone.addElement(items.elementAt(1));
		// Removes uid 13; after reopening, uid 12 follows 14 and the read flag saved on 14 is
		// still set.
		store.removeItems(gone, FMain.boolFalse);
		store = headers("t1");
		assertEquals(kept - 1, store.getCount());
		items = store.loadPage(-1);
		assertEquals(14, ((MailMessage) items.elementAt(0)).uniqueId);
		assertTrue(((MailMessage) items.elementAt(0)).isRead());
		assertEquals(12, ((MailMessage) items.elementAt(1)).uniqueId);
		assertTrue(!((MailMessage) items.elementAt(1)).isRead());
	}

	@Test
	public void headerTablePagesByTwentyAndCachesEachMessageOnceWhenOneArrivesBetweenLoadedNews() throws Exception {
		BlockLoader store = headers("t4", 131072);
		Vector v = new Vector();
		// Uids 100-124 have dates 100-124, older than uids 5-2 at 5000-2000, giving 29 entries;
		// only uids 4 and 2 have flags 2.
		for (int uid = 100; uid < 125; uid++) {
			v.addElement(entry(uid, uid, 0, 10));
		}
		for (int uid = 5; uid >= 2; uid--) {
			v.addElement(entry(uid, uid * 1000, uid % 2 == 0 ? 2 : 0, 10));
		}
		store.storeItems(v);
		store = headers("t4", 131072);
		assertEquals(20, store.loadPage(-1).size());
		// The second loadPage(-1) grows the list to all 29 rather than returning the next page
		// alone.
		assertEquals(29, store.loadPage(-1).size());
		store = headers("t4", 131072);
		// A fresh store returns 2 entries from loadPage(2).
		assertEquals(2, store.loadPage(2).size());
		v.removeAllElements();
		// Uid 6 with date 3500 and flags 2 falls between uid 4 (4000) and uid 2 (2000).
		v.addElement(entry(6, 3500, 2, 10));
		store.storeItems(v);
		Vector news = store.loadPage(2);
		assertEquals(3, news.size());
		// The cached table holds 3 items, so the newly stored message was not cached twice.
		assertEquals(3, store.table.items.size());
		assertEquals(2, ((MailMessage) news.elementAt(2)).uniqueId);
	}

	@Test
	public void headerTableKeepsEachCachedMessageOnItsSlotWhenOneOfTheSameDateIsDeleted() throws Exception {
		BlockLoader store = headers("t5");
		Vector v = new Vector();
		for (int uid = 1; uid <= 3; uid++) {
			// All three entries share date 1000, so the date alone cannot tell their slots apart.
			v.addElement(entry(uid, 1000, 0, 10));
		}
		store.storeItems(v);
		store = headers("t5");
		Vector items = store.loadPage(-1);
		assertEquals(3, items.size());
		Vector gone = new Vector();
		gone.addElement(items.elementAt(1));
		store.removeItems(gone, FMain.boolFalse);
		assertEquals(2, store.loadPage(-1).size());
		assertEquals(2, store.table.items.size());
		// After the middle entry is deleted, the first and third entries sit on slots 0 and 1 in
		// their original order.
		assertEquals(items.elementAt(0), store.table.getItem(0));
		assertEquals(items.elementAt(2), store.table.getItem(1));
	}

	@Test
	public void seenListCountsOpensUpToSevenHoldsFiftyAndClears() throws Exception {
		int[] p = FMain.computeBufferLimits(12000);
		LogStore log = new LogStore(new Timer(true), "127.0.0.1", "sendLog.do?pn=", "t2s.rs", p);
		for (int i = 0; i < 9; i++) {
			// Nine opens of uid 77 are recorded, but the serialized count stops at 7.
			log.view.addOrIncrement(77L, SlotTable.FLAG_ADD);
		}
		for (long uid = 100; uid < 160; uid++) {
			// Sixty more uids make 61 distinct entries, and the list keeps 50 of them.
			log.view.addOrIncrement(uid, SlotTable.FLAG_ADD);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(log.view.serialize()));
		// Serialized as an unsigned short count, then a short count and a long uid per entry: 77
		// with 7 opens comes first, then 100 with 1.
		assertEquals(50, in.readUnsignedShort());
		assertEquals(7, in.readShort());
		assertEquals(77L, in.readLong());
		assertEquals(1, in.readShort());
		assertEquals(100L, in.readLong());
		log = new LogStore(new Timer(true), "127.0.0.1", "sendLog.do?pn=", "t2s.rs", p);
		assertEquals(50, log.view.count);
		log.view.clear();
		log = new LogStore(new Timer(true), "127.0.0.1", "sendLog.do?pn=", "t2s.rs", p);
		// After clear, a reopened list serializes to a count of 0 and nothing else.
		assertArrayEquals(new byte[2], log.view.serialize());
	}

	static ContactStore contacts(LogStore log) throws Exception {
		return new ContactStore(new RecordStoreHandle("t3c.rs"), log, 6000);
	}

	static String names(ContactStore store) {
		StringBuilder s = new StringBuilder();
		for (Object c : store.getContacts()) {
			s.append(((Contact) c).displayName).append(';');
		}
		return s.toString();
	}

	@Test
	public void contactStoreKeepsContactsSortedReusesRemovedRecordsAndMergesSyncState() throws Exception {
		int[] p = FMain.computeBufferLimits(12000);
		LogStore log = new LogStore(new Timer(true), "127.0.0.1", "sendLog.do?pn=", "t3s.rs", p);
		ContactStore store = contacts(log);
		Contact zed = new Contact("Zed", "zed@example.com", "");
		Contact amy = new Contact("amy", "amy@example.com", "555");
		Contact bob = new Contact("Bob", "bob@example.com", "");
		store.saveContact(zed, true);
		store.saveContact(amy, true);
		store.saveContact(bob, true);
		// Sorting ignores case, so amy comes before Bob; the reopened store's names are compared
		// against the current one's.
		assertEquals(names(store), "amy;Bob;Zed;", names(contacts(log)));
		// Bob's record id is kept, because the next saved contact must reuse it.
		int slot = bob.recordId;
		store.removeContact(bob);
		// After the rename to Cy, amy moves behind Bob's old place in the order.
		amy.setName("Cy");
		store.updateContact(amy);
		Contact dan = new Contact("Dan", "", "555 0101");
		store.saveContact(dan, true);
		assertEquals(slot, dan.recordId);
		store = contacts(log);
		assertEquals("Cy;Dan;Zed;", names(store));

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The sync input is an int count, then per contact a long and three UTF strings, then a
		// trailing int that must be left unread.
		out.writeInt(3);
		for (String[] c : new String[][] {{"Eve", "", "555 0102"}, {"Fay", "", "555 0103"}, {"Zed Z", "ZED@example.com", "9"}}) {
			out.writeLong(42);
			out.writeUTF(c[0]);
			out.writeUTF(c[1]);
			out.writeUTF(c[2]);
		}
		out.writeInt(12345);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		// readRecords returns the bytes it consumed, which is everything except the trailing
		// 4-byte int.
		assertEquals(b.size() - 4, store.readRecords(in));
		assertEquals(12345, in.readInt());
		// Zed Z, whose address differs from Zed's only in case, takes Zed's place, so the store
		// ends with five contacts rather than six.
		assertEquals("Cy;Dan;Eve;Fay;Zed Z;", names(contacts(log)));

		b.reset();
		store.writeTo(new DataOutputStream(b));
		in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		// writeTo starts with the contact count.
		assertEquals(5, in.readInt());
	}
}
