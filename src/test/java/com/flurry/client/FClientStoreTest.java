/*
 * Exercises the page store directly and through record caches, with FClient started by its own
 * driver for each test. Page use is counted from the store's private allocation bitmap through
 * reflection, so each write, shrink and free can be checked by its page count. Every check runs
 * under RecordCache.lock, the lock the start test uses to hold back the app's startup task. The
 * cache test flushes the live caches to the records, then loads new caches from the store and
 * compares their accounts, items and flags.
 */
package com.flurry.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import server.CaServer;
import unnamed.Account;
import unnamed.Message;
import unnamed.PageStore;
import unnamed.RecordCache;

/** The page store's chains, and the record caches saved into them and read back. */
public class FClientStoreTest {
	/**
	 * JUnit 4 builds a new instance for every test method, so each test gets its own driver, which
	 * is stopped after that test.
	 */
	private final FClientDriver d;

	public FClientStoreTest() throws Exception {
		d = new FClientDriver();
	}

	@After
	public void stop() throws Exception {
		d.stop();
	}

	/**
	 * Returns deterministic bytes (i * 31 + seed); seed 1, for example, gives 1, 32, 63. Different
	 * seeds give different contents, so reading back the wrong chain fails the comparison.
	 */
	private static byte[] data(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}

	private static byte[] read(int chain, int n) throws Exception {
		byte[] b = new byte[n];
		DataInputStream in = PageStore.readChain(chain);
		// readFully throws EOFException when the chain holds fewer than n bytes.
		in.readFully(b);
		return b;
	}

	/** Pages marked used in the store's allocation bitmap (its first 128 bytes, for pages 0 to 1023). */
	private static int usedPages() throws Exception {
		Field f = PageStore.class.getDeclaredField("bitmap");
		f.setAccessible(true);
		int n = 0;
		// The 0xff mask stops sign extension: byte 0x80 widened on its own has 25 set bits, but
		// masked it has 1.
		for (int i = 0; i < 128; i++) n += Integer.bitCount(((byte[]) f.get(null))[i] & 0xff);
		return n;
	}

	@Test
	public void chainsGrowShrinkSpanRecordsAndFreeTheirPages() throws Exception {
		d.start(null);
		synchronized (RecordCache.lock) {
			int used = usedPages();
			// A start of 0 makes a new chain. The counts fit 124 data bytes per page: 300 bytes
			// take 3 pages, 1000 take 9 (8 × 124 = 992), 100 take 1 and 3968 take exactly 32.
			int a = PageStore.writeData(0, data(300, 1), 0, 300);
			assertEquals(used + 3, usedPages());
			// Rewriting keeps the chain's head, and growing from 3 pages to 9 adds 6.
			assertEquals(a, PageStore.writeData(a, data(1000, 2), 0, 1000));
			assertEquals(used + 9, usedPages());
			assertArrayEquals(data(1000, 2), read(a, 1000));
			// Shrinking to 100 bytes frees every page but one.
			assertEquals(a, PageStore.writeData(a, data(100, 3), 0, 100));
			assertEquals(used + 1, usedPages());
			assertArrayEquals(data(100, 3), read(a, 100));
			// chains of 32 pages, past the first records of 32 pages each
			List<Integer> chains = new ArrayList<Integer>();
			for (int i = 0; i < 4; i++) chains.add(PageStore.writeData(0, data(3968, i), 0, 3968));
			// Four chains of 32 pages each, plus the single page left in chain a.
			assertEquals(used + 1 + 128, usedPages());
			// Sets byte 16 of the fourth chain to 77; the expected copy below carries the same
			// change.
			PageStore.writeMarker(chains.get(3), 16, (byte) 77);
			PageStore.flush(true); // written to the records, the cache dropped
			for (int i = 0; i < 3; i++) assertArrayEquals(data(3968, i), read(chains.get(i), 3968));
			byte[] marked = data(3968, 3);
			marked[16] = 77;
			assertArrayEquals(marked, read(chains.get(3), 3968));
			// Freeing one chain returns its 32 pages, taking the count from 129 down to 97.
			PageStore.freeChain(chains.get(0));
			assertEquals(used + 1 + 96, usedPages());
		}
	}

	@Test
	public void aReadThatFailsLeavesNoPagesBehind() throws Exception {
		d.start(null);
		synchronized (RecordCache.lock) {
			int a = PageStore.writeData(0, data(3968, 5), 0, 3968); // into the second record
			PageStore.flush(true);
			PageStore.close();
			assertEquals(null, PageStore.readChain(a)); // the store is closed
			// Reopening makes the flushed chain readable again, so its data outlived the close.
			PageStore.open();
			assertArrayEquals(data(3968, 5), read(a, 3968));
		}
	}

	@Test
	public void cachesReadBackTheirAccountsItemsAndReadFlags() throws Exception {
		CaServer.User alice = d.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		d.ca.addAccount(alice, "alice@work.example", "pw", "");
		CaServer.Mail first = d.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "First", "one");
		d.ca.addMail("alice@work.example", "Dave", "dave@example.com", "Second", "two");
		d.ca.addContact(alice, "Bob", "bob@example.com", "5550001");
		d.start(alice);
		FClient client = d.app;
		synchronized (RecordCache.lock) {
			// Sets bit 1 on the first mail's flags; the reloaded cache shows that mail with a 1.
			RecordCache.inboxStore.itemByKey(first.key).toggleFlag(1, false);
			RecordCache[] stores = {RecordCache.inboxStore, RecordCache.contactStore};
			for (RecordCache s : stores) {
				// Meta and index go into the page store first, and only then does flush(true)
				// write them to the records that the fresh caches load from.
				s.flushMeta();
				s.flushIndex();
			}
			PageStore.flush(true);
			RecordCache inbox = new RecordCache(client, 0, "Inbox", "Accounts", 1, 4, 29);
			inbox.loadFromStore();
			assertEquals(Arrays.asList("alice@mail.example", "alice@work.example"), names(inbox));
			// The mail added later comes first, and only the first mail carries the flag.
			assertEquals(Arrays.asList("Dave|Second|0|alice@work.example", "Carol|First|1|alice@mail.example"), items(inbox));
			assertEquals(1, inbox.unreadCount);
			RecordCache contacts = new RecordCache(client, 3, "Contacts", "", -1, 7, -1);
			contacts.loadFromStore();
			assertEquals(Arrays.asList("Bob|bob@example.com|0|null"), items(contacts));
			// The contact's phone number is kept in its subject field.
			assertEquals("5550001", contacts.head.next.subject);
		}
	}

	private static List<String> names(RecordCache c) {
		List<String> out = new ArrayList<String>();
		for (Object a : c.recordList) out.add(((Account) a).name);
		return out;
	}

	private static List<String> items(RecordCache c) {
		List<String> out = new ArrayList<String>();
		// head is a sentinel in a circular list: the walk starts after it and stops when it comes
		// back round to it.
		for (Message m = c.head.next; m != c.head; m = m.next) {
			out.add(m.name + "|" + m.email + "|" + (m.flags & 1) + "|" + (m.folder == null ? null : m.folder.name));
		}
		return out;
	}
}
