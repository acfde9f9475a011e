/*
 * Stand-in, not part of the product: the app server that FClient POSTs its tagged requests to
 * (http://<fm-hd>[:port]/ca.do). It keeps users, email accounts and their mailboxes, feeds, mobs,
 * ads, pages, contacts and what the client sends (settings, logs, removed accounts, contact
 * changes, sent mail, contact searches), and computes every reply record from the request and
 * that state. Keys, ids and dates all come from one clock that never repeats a value, so "newer
 * than what the client has" is one comparison.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Serves each POST by reading the whole body, running one Exchange over it and wrapping the tag
 * stream it writes behind a compressed flag and its unpacked length, gzipping it when compress is
 * set. Exchange.run reads int tags until the input runs out and dispatches each one; an unknown
 * tag writes a 500 error and skips the rest of the request, and the stream always ends with tag 0.
 * A tag 3 ident, login (35) or signup (36) sets the user that later tags in the same request act
 * on, and most handlers write nothing while it is unset. Tag 24 sets the since time that a later
 * 17 or mob refresh compares keys against, so tag order within a request matters. answer and the
 * seeding methods are synchronized, so requests and seeding take turns on the shared maps and
 * lists.
 */
public final class CaServer implements HttpHandler {
	public static final class User {
		public final long id = stamp();
		public final String name, password, phone, email;
		public final String ident = Long.toString(id, 36) + Long.toString((long) (Math.random() * (1L << 40)), 36);
		public final String linkTag = Long.toString((long) (Math.random() * (1L << 40)), 36);
		public long defaultAccount;
		public String version = "";
		public final List<Account> accounts = new ArrayList<>();
		public final List<Long> removedAccounts = new ArrayList<>();
		public final Set<Long> left = new HashSet<>(); // feeds and mobs the user removed
		public final Map<Long, Entry> contacts = new LinkedHashMap<>();
		public final List<Long> deletedContacts = new ArrayList<>();
		public final Map<String, String> settings = new HashMap<>();
		public final List<Mail> sent = new ArrayList<>();
		public final List<String> searches = new ArrayList<>();

		User(String name, String password, String phone, String email) {
			this.name = name;
			this.password = password;
			this.phone = phone;
			this.email = email;
		}
	}

	public static final class Account {
		public final long id = stamp();
		public final String address, password, login;

		Account(String address, String password, String login) {
			this.address = address;
			this.password = password;
			this.login = login;
		}
	}

	public static final class Attachment {
		public final String name, type;
		public final byte[] data;

		public Attachment(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}

		int kind() { // 1 is shown as an image (reply 34), 2 as a text page, 0 is not fetched
			return type.startsWith("image/") ? 1 : type.startsWith("text/") ? 2 : 0;
		}
	}

	public static final class Mail {
		public final long key = stamp();
		public final long date = key;
		public String fromName = "", fromEmail = "", subject = "", body = "";
		public String[] to = {}, cc = {}, bcc = {}, replyTo = {}; // name, email pairs
		public List<Attachment> attachments = new ArrayList<>();
		public int mode = 1;
		public long source;
		public boolean read;

		Mail copy() { // a delivered copy: own key and read state, Bcc hidden
			Mail m = new Mail();
			m.fromName = fromName;
			m.fromEmail = fromEmail;
			m.subject = subject;
			m.body = body;
			m.to = to;
			m.cc = cc;
			m.replyTo = replyTo;
			m.attachments = attachments;
			return m;
		}
	}

	/** A contact, feed item, mob post or ad: name, email and subject as the client's item holds them. */
	public static final class Entry {
		public long key = stamp();
		public long date = key;
		public byte flags;
		public String name = "", email = "", subject = "", body = "", link = "";
		public long replyTo;
	}

	/** A feed (kind 1) or mob (kind 2). Every user has every channel until removing it. */
	public static final class Channel {
		public final long id = stamp();
		public final int kind;
		public final String name;
		public final List<Entry> items = new ArrayList<>();

		Channel(int kind, String name) {
			this.kind = kind;
			this.name = name;
		}
	}

	private static long lastStamp;

	static synchronized long stamp() {
		return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, List<Mail>> mailboxes = new HashMap<>(); // by lower-case address
	public final List<Channel> channels = new ArrayList<>();
	public final List<Entry> ads = new ArrayList<>();
	public final Map<String, String[]> pages = new HashMap<>(); // url -> title, body
	public final List<String> logs = new ArrayList<>();
	/** The newest client version (e.g. "1.1.0"); null means the version the client runs. */
	public volatile String latestVersion;
	public volatile boolean forcedUpdate;
	public volatile boolean compress = true;

	// ---- seeding, for tests and main ----

	public synchronized User addUser(String name, String password, String phone, String email) {
		User u = new User(name, password, phone, email);
		users.put(name.toLowerCase(), u);
		return u;
	}

	public synchronized Account addAccount(User user, String address, String password, String login) {
		Account a = new Account(address, password, login);
		user.accounts.add(a);
		return a;
	}

	/** Puts a mail into the mailbox of toAddress, which the accounts with that address read. */
	public synchronized Mail addMail(String toAddress, String fromName, String fromEmail, String subject, String body) {
		Mail m = new Mail();
		m.fromName = fromName;
		m.fromEmail = fromEmail;
		m.to = new String[] {"", toAddress};
		m.subject = subject;
		m.body = body;
		mailbox(toAddress).add(m);
		return m;
	}

	public synchronized Entry addFeedItem(String feed, String title, String body, String link) {
		Channel c = channel(1, feed); // made first: its id must be older than its items' keys
		Entry e = new Entry();
		e.name = feed;
		e.email = title;
		e.body = body;
		e.link = link;
		c.items.add(e);
		return e;
	}

	public synchronized Entry addMobPost(String mob, String poster, String text) {
		Channel c = channel(2, mob);
		Entry e = new Entry();
		e.name = poster;
		e.email = text;
		c.items.add(e);
		return e;
	}

	public synchronized Entry addContact(User user, String name, String email, String phone) {
		Entry e = new Entry();
		e.name = name;
		e.email = email;
		e.subject = phone;
		user.contacts.put(e.key, e);
		return e;
	}

	public synchronized Entry addAd(String text, String url) {
		Entry e = new Entry();
		e.email = text;
		e.subject = url;
		ads.add(e);
		return e;
	}

	/** A page the browse request (28) shows; body is in the client's markup. */
	public synchronized void addPage(String url, String title, String body) {
		pages.put(url, new String[] {title, body});
	}

	private List<Mail> mailbox(String address) {
		return mailboxes.computeIfAbsent(address.toLowerCase(), k -> new ArrayList<>());
	}

	private Channel channel(int kind, String name) {
		for (Channel c : channels) {
			if (c.kind == kind && c.name.equals(name)) return c;
		}
		Channel c = new Channel(kind, name);
		channels.add(c);
		return c;
	}

	// ---- HTTP ----

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			byte[] reply = answer(body);
			ex.sendResponseHeaders(200, reply.length);
			OutputStream os = ex.getResponseBody();
			os.write(reply);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** The reply: boolean compressed, int unpacked length, then the tag stream (gzip when compressed). */
	synchronized byte[] answer(byte[] request) throws IOException {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		new Exchange(new DataInputStream(new ByteArrayInputStream(request)), new DataOutputStream(tags)).run();
		byte[] plain = tags.toByteArray();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		out.writeBoolean(compress);
		out.writeInt(plain.length);
		if (compress) {
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(plain);
			gz.finish();
		} else {
			out.write(plain);
		}
		return reply.toByteArray();
	}

	// ---- one request ----

	private final class Exchange {
		final DataInputStream in;
		final DataOutputStream out;
		User user;
		long since; // the client's last fetch time (request 24)

		Exchange(DataInputStream in, DataOutputStream out) {
			this.in = in;
			this.out = out;
		}

		void run() throws IOException {
			while (in.available() > 0) {
				int tag = in.readInt();
				switch (tag) {
					case 3: {
						String ident = in.readUTF();
						in.readBoolean();
						for (User u : users.values()) {
							if (u.ident.equals(ident)) user = u;
						}
						if (user == null && ident.length() > 0) error("Unknown user, please log in again");
						break;
					}
					case 20:
						for (int n = in.readShort(); n > 0; n--) {
							logs.add((user == null ? "" : user.name + ": ") + in.readUTF());
						}
						break;
					case 39: {
						String key = in.readUTF(), value = in.readUTF();
						if (user != null) {
							user.settings.put(key, value);
							out.writeInt(39);
						}
						break;
					}
					case 40: {
						long id = in.readLong();
						if (user != null) {
							user.defaultAccount = id;
							out.writeInt(40);
						}
						break;
					}
					case 29: case 30: case 31:
						removeAccounts(tag);
						break;
					case 22:
						contactDelta();
						break;
					case 35:
						login(in.readUTF(), in.readUTF());
						break;
					case 36:
						signup();
						break;
					case 24:
						since = in.readLong();
						if (user == null) break;
						out.writeInt(24);
						out.writeLong(stamp());
						out.writeLong(user.id);
						out.writeUTF(user.linkTag);
						break;
					case 43:
						flags();
						break;
					case 17:
						items(in.readBoolean(), in.readInt());
						break;
					case 18:
						channelItems(18, 1, in.readLong());
						break;
					case 13:
						channelItems(13, 2, in.readLong());
						break;
					case 41:
						ads(in.readLong());
						break;
					case 33: {
						in.readUTF();
						String version = in.readUTF();
						if (user != null) user.version = version;
						String latest = latestVersion;
						out.writeInt(33);
						out.writeBoolean(forcedUpdate);
						out.writeInt(Math.max(versionNumber(version), latest == null ? 0 : versionNumber(latest)));
						break;
					}
					case 21:
						in.readShort();
						contacts();
						break;
					case 19:
						message(in.readBoolean(), in.readLong(), in.readInt(), in.readInt());
						break;
					case 26:
						send();
						break;
					case 27:
						post(in.readLong(), in.readLong(), in.readUTF());
						break;
					case 28:
						browse(in.readUTF(), in.readInt(), in.readInt());
						in.readInt(); // screen width and content height: pages are not laid out here
						in.readInt();
						break;
					case 32:
						addAccount(in.readUTF(), in.readUTF(), in.readUTF());
						break;
					case 38:
						find(in.readUTF());
						break;
					default:
						error("Unknown request " + tag);
						in.skip(in.available());
				}
			}
			out.writeInt(0);
		}

		void error(String text) throws IOException {
			out.writeInt(500);
			out.writeUTF(text);
		}

		void login(String name, String password) throws IOException {
			User u = users.get(name.toLowerCase());
			out.writeInt(37);
			out.writeBoolean(u != null && u.password.equals(password));
			if (u != null && u.password.equals(password)) {
				user = u;
				out.writeUTF(u.ident);
				out.writeLong(u.id);
			} else {
				user = null;
				out.writeUTF("Invalid username or password");
			}
		}

		void signup() throws IOException {
			String name = in.readUTF(), password = in.readUTF(), phone = in.readUTF(), email = in.readUTF();
			in.readUTF(); // partner
			String version = in.readUTF();
			out.writeInt(37);
			out.writeBoolean(!users.containsKey(name.toLowerCase()));
			if (users.containsKey(name.toLowerCase())) {
				out.writeUTF("The username " + name + " is already in use");
				return;
			}
			user = addUser(name, password, phone, email);
			user.version = version;
			out.writeUTF(user.ident);
			out.writeLong(user.id);
		}

		void removeAccounts(int tag) throws IOException {
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				Long id = in.readLong();
				if (user == null) continue;
				user.removedAccounts.add(id);
				if (tag == 29) user.accounts.removeIf(a -> a.id == id);
				else user.left.add(id);
			}
			if (user != null) out.writeInt(tag);
		}

		void contactDelta() throws IOException {
			for (byte op; (op = in.readByte()) != -1; ) {
				if (op == 2) {
					long key = in.readLong();
					if (user != null && user.contacts.remove(key) != null) user.deletedContacts.add(key);
					continue;
				}
				int slot = in.readUnsignedShort();
				Entry e = new Entry();
				long key = in.readLong();
				in.readLong(); // account id: contacts have none
				e.flags = (byte) (in.readByte() & ~(64 | 128));
				e.date = in.readLong();
				e.name = in.readUTF();
				e.email = in.readUTF();
				e.subject = in.readUTF();
				if (user == null) continue;
				if (key != 0) {
					e.key = key;
				} else {
					out.writeInt(23);
					out.writeShort(slot);
					out.writeLong(e.key);
				}
				user.contacts.put(e.key, e);
			}
			if (user != null) out.writeInt(22);
		}

		/** Request 43: the client's flag changes; the reply holds the flags the server now has. */
		void flags() throws IOException {
			int n = in.readUnsignedShort();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			for (int i = 0; i < n; i++) {
				long key = in.readLong();
				byte f = in.readByte();
				Mail m = user == null ? null : mail(key);
				if (m != null && (f & 16) == 0) {
					m.read = (f & 1) != 0;
				} else if (m != null) {
					for (Account a : user.accounts) mailbox(a.address).remove(m);
				}
				o.writeLong(key);
				o.writeByte(m == null || (f & 16) != 0 ? 16 : m.read ? 1 : 0);
			}
			if (user == null) return;
			out.writeInt(43);
			out.writeShort(n);
			out.write(b.toByteArray());
		}

		Mail mail(long key) {
			for (Account a : user.accounts) {
				for (Mail m : mailbox(a.address)) {
					if (m.key == key) return m;
				}
			}
			return null;
		}

		/**
		 * Request 17: on a refresh the account lists, default account, mob posts and inbox news newer than the
		 * client's last fetch; on a preload the pages of unread mail.
		 */
		void items(boolean refresh, int budget) throws IOException {
			if (user == null) return;
			if (refresh) {
				out.writeInt(25);
				out.writeLong(user.defaultAccount);
				out.writeInt(14);
				out.writeShort(user.accounts.size());
				for (Account a : user.accounts) writeAccount(a.id, 0, a.address);
				for (int kind = 1; kind <= 2; kind++) {
					List<Channel> list = channels(kind);
					out.writeInt(kind == 1 ? 15 : 16);
					out.writeShort(list.size());
					for (Channel c : list) writeAccount(c.id, kind, c.name);
				}
				channelItems(13, 2, since); // the client asks for mob posts (13) only after it posts
			}
			List<Object[]> news = new ArrayList<>();
			List<Mail> unread = new ArrayList<>();
			for (Account a : user.accounts) {
				for (Mail m : mailbox(a.address)) {
					if (m.key > since || a.id > since) news.add(new Object[] {m, a});
					if (!m.read) unread.add(m);
				}
			}
			out.writeInt(17);
			out.writeShort(news.size());
			for (Object[] o : news) {
				Mail m = (Mail) o[0];
				writeItem(m.key, ((Account) o[1]).id, m.read ? 1 : 0, m.date,
						m.fromName.length() > 0 ? m.fromName : m.fromEmail, m.subject, "");
			}
			if (refresh && budget > 0 && unread.size() > 0) {
				out.writeInt(44);
			}
			unread.sort((x, y) -> Long.compare(y.date, x.date));
			for (int i = 0; !refresh && i < unread.size() && budget > 0; i++) {
				budget -= mailPage(unread.get(i), 0, Math.min(budget, 10000));
			}
		}

		List<Channel> channels(int kind) {
			List<Channel> list = new ArrayList<>();
			for (Channel c : channels) {
				if (c.kind == kind && !user.left.contains(c.id)) list.add(c);
			}
			return list;
		}

		/** Feed items newer than the client's largest key (18), or mob posts newer than its latest date or last fetch (13). */
		void channelItems(int tag, int kind, long newest) throws IOException {
			if (user == null) return;
			List<Entry> list = new ArrayList<>();
			for (Channel c : channels(kind)) {
				for (Entry e : c.items) {
					if (e.key > newest || c.id > newest) list.add(e);
				}
			}
			out.writeInt(tag);
			out.writeShort(list.size());
			for (Entry e : list) writeItem(e.key, channelOf(e).id, e.flags, e.date, e.name, e.email, e.subject);
		}

		Channel channelOf(Entry e) {
			for (Channel c : channels) {
				if (c.items.contains(e)) return c;
			}
			return null;
		}

		void ads(long newest) throws IOException {
			List<Entry> list = new ArrayList<>();
			for (Entry e : ads) {
				if (e.date > newest) list.add(e);
			}
			out.writeInt(41);
			out.writeShort(list.size());
			for (Entry e : list) writeItem(e.key, 0, e.flags, e.date, e.name, e.email, e.subject);
		}

		void contacts() throws IOException {
			if (user == null) return;
			out.writeInt(21);
			out.writeShort(user.contacts.size());
			for (Entry e : user.contacts.values()) writeItem(e.key, 0, e.flags | 128, e.date, e.name, e.email, e.subject);
		}

		void writeAccount(long id, int kind, String name) throws IOException {
			out.writeLong(id);
			out.writeByte(kind);
			out.writeUTF(name);
		}

		void writeItem(long key, long account, int flags, long date, String name, String email, String subject) throws IOException {
			out.writeLong(key);
			out.writeLong(account);
			out.writeByte(flags);
			out.writeLong(date);
			out.writeUTF(name);
			out.writeUTF(email);
			out.writeUTF(subject);
		}

		/** Writes total, offset and extent of the page from offset of at most max characters; returns the page. */
		String page(String text, int offset, int max) throws IOException {
			offset = Math.max(0, Math.min(offset, text.length()));
			int extent = Math.min(max > 0 ? max : text.length(), text.length() - offset);
			out.writeInt(text.length());
			out.writeInt(offset);
			out.writeInt(extent);
			return text.substring(offset, offset + extent);
		}

		/** Request 19: a page of a mail or feed item. */
		void message(boolean feed, long key, int offset, int max) throws IOException {
			if (user == null) return;
			if (!feed) {
				Mail m = mail(key);
				if (m == null) error("This message is no longer on the server");
				else mailPage(m, offset, max);
				return;
			}
			Entry e = null;
			for (Channel c : channels) {
				for (Entry x : c.items) {
					if (x.key == key) e = x;
				}
			}
			if (e == null) {
				error("This post is no longer on the server");
				return;
			}
			out.writeInt(19);
			out.writeBoolean(true);
			out.writeLong(key);
			String body = page(e.body, offset, max);
			out.writeUTF(e.link);
			out.writeUTF(escape(body));
			out.writeShort(0);
		}

		int mailPage(Mail m, int offset, int max) throws IOException {
			out.writeInt(19);
			out.writeBoolean(false);
			out.writeLong(m.key);
			String body = page(m.body, offset, max);
			out.writeUTF(m.fromName);
			out.writeUTF(m.fromEmail);
			for (String[] pairs : new String[][] {m.to, m.cc, m.bcc, m.replyTo}) {
				out.writeShort(pairs.length / 2);
				for (String s : pairs) out.writeUTF(s);
			}
			out.writeUTF(escape(body));
			out.writeShort(m.attachments.size());
			for (Attachment a : m.attachments) {
				out.writeByte(a.kind());
				out.writeUTF(a.name);
				out.writeUTF("(" + (a.data.length + 1023) / 1024 + " KB)");
			}
			return body.length();
		}

		String[] addresses() throws IOException {
			String[] pairs = new String[in.readShort() * 2];
			for (int i = 0; i < pairs.length; i++) pairs[i] = in.readUTF();
			return pairs;
		}

		/** Request 26: stores the mail as sent and delivers a copy to each recipient this server knows. */
		void send() throws IOException {
			Mail m = new Mail();
			m.mode = in.readByte();
			if (m.mode >= 2 && m.mode <= 4) m.source = in.readLong();
			long from = in.readLong();
			m.to = addresses();
			m.cc = addresses();
			m.bcc = addresses();
			m.subject = in.readUTF();
			m.body = in.readUTF();
			for (int n = in.readShort(); n > 0; n--) {
				String name = in.readUTF(), type = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				m.attachments.add(new Attachment(name, type, data));
			}
			if (user == null) return;
			Account account = null;
			for (Account a : user.accounts) {
				if (a.id == from || account == null) account = a;
			}
			if (account == null) {
				error("Add an email account to send mail");
				return;
			}
			m.fromName = user.name;
			m.fromEmail = account.address;
			Mail original = m.mode == 2 || m.mode == 3 ? mail(m.source) : null;
			if (original != null) {
				m.body += "\n\n----- Original Message -----\nFrom: " + original.fromName + " <" + original.fromEmail
						+ ">\nSubject: " + original.subject + "\n\n" + (m.mode == 2 ? "> " + original.body.replace("\n", "\n> ") : original.body);
				if (m.mode == 3) m.attachments.addAll(original.attachments);
			}
			for (Channel c : m.mode == 4 ? channels : new ArrayList<Channel>()) {
				for (Entry e : c.items) {
					if (e.key == m.source) m.body += "\n\n" + e.email + "\n" + e.body + (e.link.length() > 0 ? "\n" + e.link : "");
				}
			}
			if (m.mode == 5) m.body += "\n\n" + user.name + " invites you to read your email, feeds and contacts on your phone.";
			user.sent.add(m);
			Set<String> done = new HashSet<>();
			for (String[] pairs : new String[][] {m.to, m.cc, m.bcc}) {
				for (int i = 1; i < pairs.length; i += 2) {
					String to = pairs[i].toLowerCase();
					if (known(to) && done.add(to)) mailbox(to).add(m.copy());
				}
			}
		}

		boolean known(String address) {
			for (User u : users.values()) {
				if (u.email.equalsIgnoreCase(address)) return true;
				for (Account a : u.accounts) {
					if (a.address.equalsIgnoreCase(address)) return true;
				}
			}
			return mailboxes.containsKey(address);
		}

		/** Request 27 (posts to a mob); the reply to the 13 that follows holds the new posts. */
		void post(long mob, long replyTo, String text) {
			for (Channel c : user == null ? new ArrayList<Channel>() : channels(2)) {
				if (c.id == mob) {
					Entry e = addMobPost(c.name, user.name, text);
					e.replyTo = replyTo;
				}
			}
		}

		/** Request 28: a mail attachment (eatt:KEY#INDEX), or a stored page or feed item link. */
		void browse(String url, int offset, int max) throws IOException {
			String title = null, body = null;
			if (url.startsWith("eatt:") && url.indexOf('#') > 5 && user != null) {
				int hash = url.indexOf('#');
				Mail m = mail(Long.parseLong(url.substring(5, hash)));
				int index = Integer.parseInt(url.substring(hash + 1));
				Attachment a = m == null || index < 0 || index >= m.attachments.size() ? null : m.attachments.get(index);
				if (a != null && a.kind() == 1) {
					out.writeInt(34);
					out.writeInt(a.data.length);
					out.write(a.data);
					return;
				}
				if (a != null && a.kind() == 2) {
					title = a.name;
					body = escape(new String(a.data, "UTF-8"));
				}
			} else if (pages.containsKey(url)) {
				title = pages.get(url)[0];
				body = pages.get(url)[1];
			} else {
				for (Channel c : channels) {
					for (Entry e : c.items) {
						if (url.length() > 0 && url.equals(e.link)) {
							title = e.email;
							body = escape(e.body);
						}
					}
				}
			}
			out.writeInt(28);
			out.writeBoolean(body != null);
			if (body == null) {
				out.writeUTF("Page not found: " + url);
				return;
			}
			out.writeUTF(url);
			out.writeUTF(title);
			out.writeUTF(page(body, offset, max));
		}

		void addAccount(String address, String password, String login) throws IOException {
			if (user == null) return;
			out.writeInt(32);
			for (Account a : user.accounts) {
				if (a.address.equalsIgnoreCase(address)) {
					out.writeBoolean(false);
					out.writeUTF(address + " has already been added");
					return;
				}
			}
			Account a = CaServer.this.addAccount(user, address, password, login);
			out.writeBoolean(true);
			writeAccount(a.id, 0, a.address);
		}

		/** Request 38: users whose name, email or phone holds the query. */
		void find(String query) throws IOException {
			if (user == null) return;
			user.searches.add(query);
			String q = query.toLowerCase();
			List<User> found = new ArrayList<>();
			for (User u : users.values()) {
				if (u != user && (u.name.toLowerCase().contains(q) || u.email.toLowerCase().contains(q) || u.phone.contains(q))) found.add(u);
			}
			out.writeInt(38);
			out.writeShort(found.size());
			for (User u : found) writeItem(u.id, 0, 0, stamp(), u.name, u.email, u.phone);
		}
	}

	/** Plain text for the client's markup: '{' makes the next character literal. */
	static String escape(String text) {
		return text.replace("{", "{{").replace("<", "{<");
	}

	/** The client's own reading of a version: the digits with the dots left out ("1.2.3" is 123). */
	static int versionNumber(String version) {
		int n = 0;
		for (char c : version.toCharArray()) {
			if (c != '.') n = n * 10 + c - '0';
		}
		return n;
	}
}
