/*
 * Stand-in, not part of the product: the mail server that FMain (and M2Main) POST their *.do
 * requests to (http://<fm-hd>[:port]/<name>.do; every name but ca.do). It keeps users with their
 * PINs, mailboxes with mail and attachments, server-side contacts, and what the client sends
 * (sent mail, logs and error reports, read marks, device reports), and computes every reply from
 * the request and that state. Replies the client unwraps are sent as
 * [u1 compressed][s4 unpacked length][payload, gzip when compressed]; they are compressed when the
 * request's report flag asks for the wrapped form. Bodies, pages and images: MailContent.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class MailServer implements HttpHandler {
	/** Contacts a phone holds (its store takes 6000 bytes of 240-byte records). */
	static final int PHONE_CONTACTS = 25;

	public static final class User {
		public final String pin, phone, email, password;
		public String partner = "", version = "";
		public final List<Mail> mailbox = new ArrayList<>();
		public final List<Mail> sent = new ArrayList<>();
		public final Map<String, Contact> contacts = new LinkedHashMap<>(); // by key()
		public final Map<String, String> device = new LinkedHashMap<>(); // M2Main's report pairs
		final List<Mail> pending = new ArrayList<>(); // entries of the last getNewMessages reply
		final Set<String> clientKnows = new HashSet<>(); // contact keys the phone holds

		User(String pin, String phone, String email, String password) {
			this.pin = pin;
			this.phone = phone;
			this.email = email;
			this.password = password;
		}
	}

	public static final class Mail {
		public final long uid;
		public long date = System.currentTimeMillis();
		/** 0x01 read, 0x02 news, 0x04 archived (no Forward); none of 2 and 4 = mail. */
		public int flags;
		public final String from, fromName, subject, body;
		public final List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
		public final List<Attachment> attachments = new ArrayList<>();
		public boolean delivered; // acknowledged by the client
		public int opens; // read marks from the client's seen list
		public int kind; // sent mail: the client's send kind
		public long replyTo = -1; // sent mail: the original's uid

		Mail(long uid, String from, String fromName, String subject, String body) {
			this.uid = uid;
			this.from = from;
			this.fromName = fromName;
			this.subject = subject;
			this.body = body;
		}

		public Mail attach(String name, String mime, byte[] data) {
			attachments.add(new Attachment(name, mime, data));
			return this;
		}
	}

	public static final class Attachment {
		public final String name, mime;
		public final byte[] data;

		public Attachment(String name, String mime, byte[] data) {
			this.name = name;
			this.mime = mime;
			this.data = data;
		}
	}

	public static final class Contact {
		public long timestamp = System.currentTimeMillis();
		public String name, email, phone;

		public Contact(String name, String email, String phone) {
			this.name = name;
			this.email = email;
			this.phone = phone;
		}

		String key() {
			return email.length() > 0 ? email.toLowerCase() : name + '\u0000' + phone;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>(); // by PIN
	/** Uploaded logs and reports: {pn, text}. */
	public final List<String[]> logs = Collections.synchronizedList(new ArrayList<>());
	/** The version getNewMessages offers an upgrade to (dotted, e.g. "1.2.0"); null: none. */
	public volatile String currentVersion;
	/** Whether the offered upgrade is required (the client then leaves out "Ignore"). */
	public volatile boolean upgradeRequired;
	/** Most entries in one getNewMessages reply; the client asks again for the rest. */
	public volatile int batchSize = 100;
	/** Whether getNewMessages asks a known user's client to check again (every 45 s). */
	public volatile boolean poll = true;
	private long nextUid = 1000;

	// ---- seeding ----

	/** Adds a user with the next free PIN (the identity its client uses after sol.do). */
	public synchronized User addUser(String phone, String email, String password) {
		String pin = Integer.toString(100001 + users.size());
		User u = new User(pin, phone, email, password);
		users.put(pin, u);
		return u;
	}

	/** Puts a new mail into the user's mailbox; add recipients, flags and attachments on it. */
	public synchronized Mail addMail(User u, String from, String fromName, String subject, String body) {
		Mail m = new Mail(nextUid++, from, fromName, subject, body);
		m.to.add(u.email);
		u.mailbox.add(m);
		return m;
	}

	public synchronized Contact addContact(User u, String name, String email, String phone) {
		Contact c = new Contact(name, email, phone);
		u.contacts.put(c.key(), c);
		return c;
	}

	public synchronized User user(String pin) {
		return users.get(pin);
	}

	// ---- HTTP ----

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] request = readAll(ex.getRequestBody());
			byte[] reply;
			if (name.equals("gu.do")) {
				reply = MailContent.page(this, request); // may fetch a web page: outside the lock
			} else {
				reply = answer(name, ex.getRequestURI().getQuery(), request);
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** The wrapped form: u1 compressed, s4 unpacked length, the payload (gzip when compressed). */
	static byte[] wrap(byte[] payload, boolean compress) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBoolean(compress);
		out.writeInt(payload.length);
		if (compress) {
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(payload);
			gz.finish();
		} else {
			out.write(payload);
		}
		return b.toByteArray();
	}

	/** Wraps the payload when the request asked for the wrapped form. */
	static byte[] reply(ByteArrayOutputStream payload, boolean wrapped) throws IOException {
		return wrapped ? wrap(payload.toByteArray(), true) : payload.toByteArray();
	}

	synchronized byte[] answer(String name, String query, byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		switch (name) {
			case "tn.do": { // s4 1, s4 echo, UTF text, UTF version, UTF identity
				in.readInt();
				out.writeInt(in.readInt());
				out.writeUTF(in.readUTF());
				return b.toByteArray();
			}
			case "sol.do":
				return register(in);
			case "rc.do": { // s2 9, UTF pin, UTF version, bool
				in.readShort();
				User u = users.get(in.readUTF());
				if (u != null) u.version = in.readUTF();
				return new byte[] {(byte) (u != null ? 1 : 2)};
			}
			case "getNewMessages.do":
				return newMessages(in);
			case "getMessage.do": { // s2 9, UTF identity, bool C, s8 uid
				in.readShort();
				User u = users.get(in.readUTF());
				boolean wrapped = in.readBoolean();
				Mail m = find(u, in.readLong());
				if (m == null) return null;
				byte[] blob = MailContent.blob(m);
				out.writeInt(blob.length);
				out.write(blob);
				return reply(b, wrapped);
			}
			case "gmm.do": { // s4 9, s4 1, UTF identity, s8 uid, bool C, s4 offset, s4 length, s4 links held
				in.readInt();
				in.readInt();
				User u = users.get(in.readUTF());
				Mail m = find(u, in.readLong());
				boolean wrapped = in.readBoolean();
				if (m == null) return null;
				MailContent.more(m, in.readInt(), in.readInt(), out);
				return reply(b, wrapped);
			}
			case "gi.do":
				return MailContent.image(this, in);
			case "contacts.do":
				return contacts(in);
			case "sendMessage.do":
				return send(in);
			case "sendLog.do": { // ?pn=<identity>; s4 1, UTF text
				in.readInt();
				String pn = query != null && query.startsWith("pn=") ? query.substring(3) : "";
				logs.add(new String[] {pn, in.readUTF()});
				return new byte[0];
			}
			default:
				return null;
		}
	}

	Mail find(User u, long uid) {
		if (u != null) {
			for (Mail m : u.mailbox) {
				if (m.uid == uid) return m;
			}
		}
		return null;
	}

	/** sol.do: logs in when phone, email and password match a user, signs up when neither is known. */
	private byte[] register(DataInputStream in) throws IOException {
		in.readInt();
		String phone = in.readUTF(), email = in.readUTF(), password = in.readUTF();
		String partner = in.readUTF(), version = in.readUTF();
		User found = null;
		for (User u : users.values()) {
			if (u.phone.equals(phone) || u.email.equalsIgnoreCase(email)) found = u;
		}
		if (found == null) {
			found = addUser(phone, email, password);
		} else if (!found.phone.equals(phone) || !found.email.equalsIgnoreCase(email) || !found.password.equals(password)) {
			return new byte[] {4};
		}
		found.partner = partner;
		found.version = version;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(1);
		out.writeUTF(found.pin);
		return b.toByteArray();
	}

	/** getNewMessages.do; the reply is always wrapped: s4 size, then size bytes. */
	private byte[] newMessages(DataInputStream in) throws IOException {
		in.readShort();
		User u = users.get(in.readUTF());
		boolean compress = in.readBoolean();
		in.readInt(); // received so far in this chain
		int level = in.readInt(); // entries of the previous reply the client saved
		for (int n = in.readUnsignedShort(); n > 0; n--) { // seen list: s2 open count, s8 uid
			int opens = in.readShort() & 7;
			Mail m = find(u, in.readLong());
			if (m != null) {
				m.opens += opens;
				m.flags |= 1;
			}
		}
		in.readBoolean(); // first check
		List<Contact> phoneList = readContacts(in);
		in.readUTF(); // MIDlet-1
		String version = in.readUTF();
		if (in.readBoolean()) { // M2Main's device report
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF(), value = in.readUTF();
				if (u != null) u.device.put(key, value);
			}
		}

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		writeContacts(out, u == null ? new ArrayList<>() : syncContacts(u, phoneList));
		int current = versionNumber(currentVersion);
		boolean upgrade = currentVersion != null && versionNumber(version) < current;
		out.writeBoolean(upgrade);
		if (upgrade) {
			out.writeBoolean(upgradeRequired);
			out.writeInt(current);
		}
		List<Mail> waiting = new ArrayList<>();
		if (u != null) {
			u.version = version;
			for (int i = 0; i < u.pending.size() && i < level; i++) u.pending.get(i).delivered = true;
			u.pending.clear();
			for (Mail m : u.mailbox) {
				if (!m.delivered) waiting.add(m);
			}
			out.writeInt(1); // labels: the account's address
			out.writeUTF(u.email);
		} else {
			out.writeInt(0);
		}
		int batch = Math.min(waiting.size(), Math.min(batchSize, 100));
		out.writeInt(waiting.size());
		out.writeInt(batch);
		out.writeBoolean(u != null && poll);
		for (int i = 0; i < batch; i++) {
			Mail m = waiting.get(i);
			u.pending.add(m);
			byte[] entry = MailContent.entry(m);
			out.writeInt(entry.length + 4);
			out.writeInt(0);
			out.write(entry);
		}
		ByteArrayOutputStream sized = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(sized);
		s.writeInt(b.size());
		b.writeTo(s);
		return wrap(sized.toByteArray(), compress);
	}

	/** "1.2.3" -> 10203; anything not numeric counts 0. */
	static int versionNumber(String v) {
		int n = 0, parts = 0;
		for (String p : (v == null ? "" : v).split("\\.")) {
			try {
				n = n * 100 + Integer.parseInt(p.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
			parts++;
		}
		for (; parts < 3; parts++) n *= 100;
		return n;
	}

	// ---- contacts: the sync state is s4 n, n x {s8 timestamp, UTF name, UTF email, UTF phone} ----

	static List<Contact> readContacts(DataInputStream in) throws IOException {
		List<Contact> list = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			long t = in.readLong();
			Contact c = new Contact(in.readUTF(), in.readUTF(), in.readUTF());
			c.timestamp = t;
			list.add(c);
		}
		return list;
	}

	static void writeContacts(DataOutputStream out, List<Contact> list) throws IOException {
		out.writeInt(list.size());
		for (Contact c : list) {
			out.writeLong(c.timestamp);
			out.writeUTF(c.name);
			out.writeUTF(c.email);
			out.writeUTF(c.phone);
		}
	}

	/**
	 * Merges the phone's list into the user's contacts: one the phone held before and no longer
	 * holds was removed there; the phone's copy is taken unless the server's is newer (the phone
	 * keeps the timestamps the server sent). Returns what the phone lacks: those the server holds
	 * newer, and contacts new on the server while the phone has room for them.
	 */
	private List<Contact> syncContacts(User u, List<Contact> phoneList) {
		Map<String, Contact> phone = new HashMap<>();
		for (Contact c : phoneList) phone.put(c.key(), c);
		for (String k : u.clientKnows) {
			if (!phone.containsKey(k)) u.contacts.remove(k);
		}
		List<Contact> news = new ArrayList<>();
		for (Contact c : phoneList) {
			Contact mine = u.contacts.get(c.key());
			if (mine != null && mine.timestamp > c.timestamp) news.add(mine);
			else u.contacts.put(c.key(), c);
		}
		int room = PHONE_CONTACTS - phoneList.size();
		for (Contact c : u.contacts.values()) {
			if (!phone.containsKey(c.key()) && !u.clientKnows.contains(c.key()) && room-- > 0) news.add(c);
		}
		u.clientKnows.clear();
		u.clientKnows.addAll(phone.keySet());
		for (Contact c : news) u.clientKnows.add(c.key());
		return news;
	}

	/** contacts.do: the sync state, then the user's list (query "") or the matches of the query. */
	private byte[] contacts(DataInputStream in) throws IOException {
		in.readShort();
		User u = users.get(in.readUTF());
		boolean wrapped = in.readBoolean();
		String query = in.readUTF().toLowerCase();
		int count = in.readInt();
		List<Contact> phoneList = readContacts(in);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		List<Contact> list = new ArrayList<>();
		if (u == null) {
			writeContacts(out, list);
		} else {
			writeContacts(out, syncContacts(u, phoneList));
			for (Contact c : u.contacts.values()) {
				if (list.size() < count && (c.name + '\u0000' + c.email + '\u0000' + c.phone).toLowerCase().contains(query)) list.add(c);
			}
			if (query.length() == 0) { // the phone replaces its list with this one
				u.clientKnows.clear();
				for (Contact c : list) u.clientKnows.add(c.key());
			}
		}
		writeContacts(out, list);
		return reply(b, wrapped);
	}

	// ---- sending ----

	/**
	 * sendMessage.do: s4 9, UTF identity, s4 kind, s8 original uid, UTF from, to/cc/bcc as s4 n +
	 * n UTF, UTF subject, UTF body, s4 n + n {UTF name, UTF mime, s4 len, bytes}. Replies resolve
	 * their recipients and subject from the original; a forward carries its body and attachments.
	 * Reply u1: 1 sent, 3 unknown account.
	 */
	private byte[] send(DataInputStream in) throws IOException {
		in.readInt();
		User u = users.get(in.readUTF());
		int kind = in.readInt();
		long uid = in.readLong();
		in.readUTF();
		List<String> to = readList(in), cc = readList(in), bcc = readList(in);
		String subject = in.readUTF(), body = in.readUTF();
		if (u == null) return new byte[] {3};
		Mail orig = find(u, uid);
		if (orig != null && (kind == 1 || kind == 3 || kind == 6)) {
			add(to, orig.from, u);
			if (kind == 3) {
				for (String a : orig.to) add(to, a, u);
				for (String a : orig.cc) add(cc, a, u);
			}
			if (subject.length() == 0 && kind != 6) subject = orig.subject.startsWith("Re: ") ? orig.subject : "Re: " + orig.subject;
		}
		if (orig != null && kind == 5) {
			body += "\n\n---------- Forwarded message ----------\nFrom: " + orig.from + "\nSubject: " + orig.subject + "\n\n" + orig.body;
		}
		Mail sent = new Mail(nextUid++, u.email, "", subject, body);
		sent.kind = kind;
		sent.replyTo = uid;
		sent.to.addAll(to);
		sent.cc.addAll(cc);
		sent.bcc.addAll(bcc);
		for (int n = in.readInt(); n > 0; n--) {
			String name = in.readUTF(), mime = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			sent.attach(name, mime, data);
		}
		if (orig != null && kind == 5) sent.attachments.addAll(orig.attachments);
		u.sent.add(sent);
		Set<User> local = new HashSet<>();
		for (List<String> l : Arrays.asList(to, cc, bcc)) {
			for (String a : l) {
				for (User r : users.values()) {
					if (r.email.equalsIgnoreCase(a)) local.add(r);
				}
			}
		}
		for (User r : local) {
			Mail m = addMail(r, u.email, "", subject, body);
			m.to.clear();
			m.to.addAll(to);
			m.cc.addAll(cc);
			m.attachments.addAll(sent.attachments);
		}
		return new byte[] {1};
	}

	private static void add(List<String> list, String address, User self) {
		for (String a : list) {
			if (a.equalsIgnoreCase(address)) return;
		}
		if (address.length() > 0 && !address.equalsIgnoreCase(self.email)) list.add(address);
	}

	private static List<String> readList(DataInputStream in) throws IOException {
		List<String> list = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) list.add(in.readUTF());
		return list;
	}
}
