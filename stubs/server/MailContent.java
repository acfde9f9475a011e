/*
 * Stand-in, not part of the product: the content side of the stand-in mail server (MailServer):
 * mail entries and body blobs with their links, body continuations (gmm.do), pages of text
 * attachments, PDF attachments and web pages (gu.do), and images fitted to the screen (gi.do).
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

final class MailContent {
	/** Size of a full first body blob; the client offers Read More for one this long. */
	static final int BLOB = 2048;
	/** Largest entry record the client takes (its entry size, 2252, counts 4 more bytes). */
	static final int ENTRY = 2248;

	private MailContent() {
	}

	// ---- entries and bodies ----

	/** s8 uid, s8 date, u1 flags, UTF from, UTF name, UTF subject, then the blob (left out when too big). */
	static byte[] entry(MailServer.Mail m) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeLong(m.uid);
		out.writeLong(m.date);
		out.writeByte(m.flags);
		out.writeUTF(m.from);
		out.writeUTF(m.fromName);
		out.writeUTF(m.subject);
		byte[] blob = blob(m);
		if (b.size() + blob.length <= ENTRY) out.write(blob); // else the client asks getMessage.do
		return b.toByteArray();
	}

	/** A run of the body as the client holds it: bytes [start, end), then pad spaces. */
	private static final class Piece {
		int start, end, pad, padBefore;
		final List<int[]> links = new ArrayList<>();
	}

	/** Links of the body text: {type, start char, char length}; 1 e-mail, 2 phone, 3 URL. */
	static List<int[]> links(String text) {
		List<int[]> links = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
			int s = i;
			while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
			int e = i;
			while (s < e && "(<\"'[".indexOf(text.charAt(s)) >= 0) s++;
			while (e > s && ".,;:!?)>\"']".indexOf(text.charAt(e - 1)) >= 0) e--;
			String w = text.substring(s, e), lw = w.toLowerCase();
			int digits = w.replaceAll("[^0-9]", "").length();
			int type = w.indexOf('@') > 0 && w.lastIndexOf('.') > w.indexOf('@') ? 1
					: lw.startsWith("http://") || lw.startsWith("https://") || lw.startsWith("www.") ? 3
					: w.matches("\\+?[0-9().-]+") && digits >= 7 && digits <= 15 ? 2 : 0;
			if (type != 0) links.add(new int[] {type, s, e - s});
		}
		return links;
	}

	/**
	 * The piece of the body from byte start that fills room bytes, links costing linkCost bytes
	 * each: the whole rest when it fits, else cut at a character and padded to exactly room.
	 */
	private static Piece piece(byte[] body, int[] byteOf, List<int[]> links, int start, int room, int linkCost) {
		Piece p = new Piece();
		p.start = p.end = start;
		if (start >= body.length) return p;
		int all = count(byteOf, links, start, body.length);
		if (body.length - start + linkCost * all <= room) {
			p.end = body.length;
		} else {
			int upper = count(byteOf, links, start, boundary(body, start, start + room));
			p.end = boundary(body, start, start + room - linkCost * upper);
			p.pad = room - linkCost * count(byteOf, links, start, p.end) - (p.end - start);
		}
		for (int[] l : links) {
			if (byteOf[l[1]] >= start && byteOf[l[1] + l[2]] <= p.end) p.links.add(l);
		}
		return p;
	}

	private static int count(int[] byteOf, List<int[]> links, int start, int end) {
		int n = 0;
		for (int[] l : links) {
			if (byteOf[l[1]] >= start && byteOf[l[1] + l[2]] <= end) n++;
		}
		return n;
	}

	/** Where to cut at or before at (not before start): after a space, else at a character start. */
	private static int boundary(byte[] body, int start, int at) {
		at = Math.max(start, Math.min(at, body.length));
		for (int i = at; i > start && i > at - 80 && i < body.length; i--) {
			if (body[i - 1] == ' ' || body[i - 1] == '\n') return i; // the pad then falls between words
		}
		while (at > start && at < body.length && (body[at] & 0xC0) == 0x80) at--;
		return at;
	}

	/** byteOf[i] = UTF-8 bytes of the first i chars. */
	private static int[] byteOffsets(String text) {
		int[] byteOf = new int[text.length() + 1];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			byteOf[i + 1] = byteOf[i] + (c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isSurrogate(c) ? 2 : 3);
		}
		return byteOf;
	}

	private static void writePiece(DataOutputStream out, byte[] body, Piece p) throws IOException {
		out.writeShort(p.end - p.start + p.pad);
		out.write(body, p.start, p.end - p.start);
		for (int i = 0; i < p.pad; i++) out.write(' ');
	}

	private static void writeLinks(DataOutputStream out, Piece p) throws IOException {
		out.writeShort(2 + 7 * p.links.size());
		out.writeShort(p.links.size());
		for (int[] l : p.links) {
			out.writeByte(l[0]);
			out.writeInt(l[1] + p.padBefore);
			out.writeShort(l[2]);
		}
	}

	private static String join(List<String> list) {
		return String.join("\u0006", list);
	}

	private static byte[] utf(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	private static byte[][] parts(MailServer.Mail m) throws IOException {
		List<String> names = new ArrayList<>();
		for (MailServer.Attachment a : m.attachments) names.add(a.name);
		return new byte[][] {utf(join(m.to)), utf(join(m.cc)), utf(join(names))};
	}

	/** The first piece of the body: what fits in a blob beside its other parts. */
	private static Piece first(MailServer.Mail m, byte[][] parts) {
		int fixed = parts[0].length + parts[1].length + 2 + parts[2].length + 4;
		return piece(m.body.getBytes(StandardCharsets.UTF_8), byteOffsets(m.body), links(m.body), 0, BLOB - fixed, 7);
	}

	/** UTF to, UTF cc, u2 body length + body, UTF attachment names, u2 2+7n, s2 n, n links. */
	static byte[] blob(MailServer.Mail m) throws IOException {
		byte[][] parts = parts(m);
		Piece p = first(m, parts);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.write(parts[0]);
		out.write(parts[1]);
		writePiece(out, m.body.getBytes(StandardCharsets.UTF_8), p);
		out.write(parts[2]);
		writeLinks(out, p);
		return b.toByteArray();
	}

	/** gmm.do: the body after the offset bytes the client holds: s2 length + bytes, then the links. */
	static void more(MailServer.Mail m, int offset, int length, DataOutputStream out) throws IOException {
		byte[] body = m.body.getBytes(StandardCharsets.UTF_8);
		int[] byteOf = byteOffsets(m.body);
		List<int[]> links = links(m.body);
		Piece p = first(m, parts(m));
		int held = p.end + p.pad, pads = p.pad;
		while (held < offset && p.end < body.length) { // replay the pieces the client already holds
			p = piece(body, byteOf, links, p.end, length, 0);
			held += p.end - p.start + p.pad;
			pads += p.pad;
		}
		p = piece(body, byteOf, links, p.end, length, 0);
		p.padBefore = pads;
		writePiece(out, body, p);
		writeLinks(out, p);
	}

	// ---- gu.do: pages ----

	/**
	 * Request: s2 1, UTF identity, UTF url, s4 2, s4 offset, s4 size, bool C. A text attachment
	 * (att://uid/name) or web page is paged by characters, a PDF by its pages. Reply: bool true,
	 * UTF url, UTF title, s4 total, s4 start, s4 length, u2 + text with the page links the client
	 * marks ("Previous Page", "Next Page") at its start and end; or bool false, u2 + text.
	 */
	static byte[] page(MailServer server, byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		in.readShort();
		String ident = in.readUTF(), url = in.readUTF();
		in.readInt();
		int offset = in.readInt(), size = in.readInt();
		boolean wrapped = in.readBoolean();
		String title = url, error = null;
		List<String> units = null; // characters, or PDF pages
		String sep = "";
		if (url.startsWith("att://")) {
			int slash = url.indexOf('/', 6);
			MailServer.Attachment a = null;
			synchronized (server) {
				MailServer.Mail m = slash < 0 ? null : server.find(server.users.get(ident), Long.parseLong(url.substring(6, slash)));
				for (MailServer.Attachment x : m == null ? new ArrayList<MailServer.Attachment>() : m.attachments) {
					if (x.name.equals(url.substring(slash + 1))) a = x;
				}
			}
			if (a == null) {
				error = "Attachment not found";
			} else {
				title = a.name;
				boolean pdf = a.name.toLowerCase().endsWith(".pdf");
				units = pdf ? pdfPages(a.data) : chars(new String(a.data, StandardCharsets.UTF_8));
				sep = pdf ? "\n" : "";
			}
		} else {
			try {
				String[] page = fetch(url);
				title = page[0];
				units = chars(page[1]);
			} catch (Exception e) {
				error = "Page not available: " + e;
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		if (units == null) {
			out.writeBoolean(false);
			byte[] text = error.getBytes(StandardCharsets.UTF_8);
			out.writeShort(text.length);
			out.write(text);
		} else {
			int start = Math.max(0, Math.min(offset, units.size()));
			int end = Math.min(units.size(), start + Math.max(1, size));
			String marks = (start > 0 ? "Previous Page\n" : "") + (end < units.size() ? "Next Page\n" : "");
			byte[] text = (marks + String.join(sep, units.subList(start, end)) + "\n" + marks)
					.getBytes(StandardCharsets.UTF_8);
			out.writeBoolean(true);
			out.writeUTF(url);
			out.writeUTF(title);
			out.writeInt(units.size());
			out.writeInt(start);
			out.writeInt(end - start);
			out.writeShort(text.length);
			out.write(text);
		}
		return MailServer.reply(b, wrapped);
	}

	private static List<String> chars(String text) {
		List<String> units = new ArrayList<>(text.length());
		for (int i = 0; i < text.length(); i++) units.add(String.valueOf(text.charAt(i)));
		return units;
	}

	/** Fetches a web page: {title, text}; HTML loses its tags, scripts and styles. */
	private static String[] fetch(String url) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase();
		int cs = type.indexOf("charset=");
		String text = new String(MailServer.readAll(c.getInputStream()), cs < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(cs + 8).trim()));
		if (!type.contains("html")) return new String[] {url, text};
		String title = text.replaceAll("(?is).*<title[^>]*>(.*?)</title>.*", "$1").trim();
		text = text.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ").replaceAll("(?i)<(br|p|div|li|tr|h[1-6])\\b[^>]*>", "\n")
				.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&").replaceAll("[ \t\r]+", " ").replaceAll(" *\n[ \n]*", "\n").trim();
		return new String[] {title.length() == 0 || title.length() == text.length() ? url : title, text};
	}

	/** The text of each page of a PDF: the strings its content streams show, a line per text line. */
	static List<String> pdfPages(byte[] pdf) {
		String s = new String(pdf, StandardCharsets.ISO_8859_1);
		List<String> pages = new ArrayList<>();
		for (int i = s.indexOf("stream"); i >= 0; i = s.indexOf("stream", i + 6)) {
			if (i >= 3 && s.startsWith("end", i - 3)) continue;
			int start = i + 6;
			if (start < s.length() && s.charAt(start) == '\r') start++;
			if (start < s.length() && s.charAt(start) == '\n') start++;
			int end = s.indexOf("endstream", start);
			if (end < 0) break;
			byte[] data = Arrays.copyOfRange(pdf, start, end);
			String dict = s.substring(Math.max(0, s.lastIndexOf("obj", i)), i);
			if (dict.contains("/Subtype") || dict.contains("/Length1")) continue; // images, fonts
			if (dict.contains("/FlateDecode")) {
				try {
					Inflater inf = new Inflater();
					inf.setInput(data);
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					while (!inf.finished()) {
						int n = inf.inflate(buf);
						if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
						b.write(buf, 0, n);
					}
					data = b.toByteArray();
				} catch (Exception e) {
					continue;
				}
			}
			String content = new String(data, StandardCharsets.ISO_8859_1);
			if (content.contains("BT")) pages.add(pdfText(content));
			i = end;
		}
		return pages;
	}

	private static String pdfText(String c) {
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < c.length(); i++) {
			char ch = c.charAt(i);
			if (ch == '(') {
				for (int depth = 1; ++i < c.length(); ) {
					ch = c.charAt(i);
					if (ch == '\\' && i + 1 < c.length()) {
						char e = c.charAt(++i);
						if (e >= '0' && e <= '7') {
							int j = i;
							while (j < i + 3 && j < c.length() && c.charAt(j) >= '0' && c.charAt(j) <= '7') j++;
							t.append((char) Integer.parseInt(c.substring(i, j), 8));
							i = j - 1;
						} else {
							t.append(e == 'n' ? '\n' : e == 't' ? ' ' : e == 'r' ? '\n' : e);
						}
					} else if (ch == '(') {
						depth++;
						t.append(ch);
					} else if (ch == ')' && --depth == 0) {
						break;
					} else {
						t.append(ch);
					}
				}
			} else if ((c.startsWith("T*", i) || c.startsWith("Td", i) || c.startsWith("TD", i) || c.startsWith("ET", i) || ch == '\'')
					&& t.length() > 0 && t.charAt(t.length() - 1) != '\n') {
				t.append('\n');
			}
		}
		return t.toString().trim();
	}

	// ---- gi.do: images ----

	/**
	 * Request: s2 9, UTF identity, bool C, s8 uid, UTF name, bool color, s4 colors, s4 height,
	 * s4 width, s4 0. Reply: s4 size + image: the attachment shrunk to fit the screen (grey on a
	 * grey screen) as PNG, or its own bytes when it cannot be decoded here.
	 */
	static byte[] image(MailServer server, DataInputStream in) throws IOException {
		in.readShort();
		MailServer.User u = server.users.get(in.readUTF());
		boolean wrapped = in.readBoolean();
		MailServer.Mail m = server.find(u, in.readLong());
		String name = in.readUTF();
		boolean color = in.readBoolean();
		in.readInt();
		int height = in.readInt(), width = in.readInt();
		MailServer.Attachment a = null;
		for (MailServer.Attachment x : m == null ? new ArrayList<MailServer.Attachment>() : m.attachments) {
			if (x.name.equals(name)) a = x;
		}
		if (a == null) return null;
		byte[] data = a.data;
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img != null && width > 0 && height > 0) {
			double k = Math.min(1.0, Math.min(width / (double) img.getWidth(), height / (double) img.getHeight()));
			int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
			BufferedImage fit = new BufferedImage(w, h, color ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = fit.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(fit, "png", png);
			data = png.toByteArray();
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(data.length);
		out.write(data);
		return MailServer.reply(b, wrapped);
	}
}
