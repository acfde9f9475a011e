package com.flurry.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import server.CaServer;
import unnamed.ContentScreen;
import unnamed.DeflateDecoder;
import unnamed.FolderScreen;

/** The reply codec: the gzip decoder, and replies read uncompressed, with server errors, unknown tags and no server. */
public class FClientCodecTest {
	/** A reply as NetworkTask reads it: 5 bytes (flag, length), then a gzip member with the given header flags. */
	private static byte[] reply(byte[] plain, int level, int flags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {1, 0, 0, 0, 0}, 0, 5);
		out.write(new byte[] {0x1f, (byte) 0x8b, 8, (byte) flags, 1, 2, 3, 4, 0, 3}, 0, 10);
		if ((flags & 4) != 0) out.write(new byte[] {5, 0, 'x', 'x', 'x', 'x', 'x'}, 0, 7);
		if ((flags & 8) != 0) out.write(new byte[] {'a', '.', 't', 0}, 0, 4);
		if ((flags & 16) != 0) out.write(new byte[] {'h', 'i', 0}, 0, 3);
		if ((flags & 2) != 0) out.write(new byte[] {9, 9}, 0, 2);
		Deflater d = new Deflater(level, true);
		d.setInput(plain);
		d.finish();
		byte[] buf = new byte[plain.length + 1024];
		out.write(buf, 0, d.deflate(buf));
		CRC32 crc = new CRC32();
		crc.update(plain);
		for (long v : new long[] {crc.getValue(), plain.length}) {
			for (int i = 0; i < 4; i++) out.write((int) (v >> (8 * i)));
		}
		return out.toByteArray();
	}

	@Test
	public void inflatesStoredFixedAndDynamicBlocksAfterAnyHeader() throws Exception {
		Random r = new Random(7);
		StringBuilder text = new StringBuilder();
		while (text.length() < 70000) text.append("word").append(r.nextInt(500)).append(r.nextInt(9) == 0 ? "\n" : " ");
		byte[] big = text.toString().getBytes("UTF-8");
		byte[] small = "abcabcabcabd abcabcabc".getBytes("UTF-8");
		for (byte[] plain : Arrays.asList(big, small)) {
			for (int level : new int[] {0, 1, 9}) {
				for (int flags : new int[] {0, 4, 8 | 16, 2 | 4 | 8 | 16}) {
					byte[] out = new byte[plain.length];
					assertArrayEquals("level " + level + " flags " + flags, plain,
							new DeflateDecoder().inflate(reply(plain, level, flags), 5, out));
				}
			}
		}
	}

	@Test
	public void readsUncompressedRepliesServerErrorsAndUnknownTags() throws Exception {
		FClientUser u = new FClientUser();
		CaServer.User alice = u.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
		u.ca.addAccount(alice, "alice@mail.example", "pw", "");
		u.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "First", "one");
		u.ca.compress = false;
		u.launch(alice.ident);
		u.h.await(FolderScreen.class, 5000);
		u.h.key('*');
		u.h.key('1');
		assertEquals(Arrays.asList("Carol|First"), u.rows());
		u.ca.users.clear(); // the server no longer knows this user
		u.h.key('*');
		u.h.key('5');
		ContentScreen alert = (ContentScreen) u.h.await(ContentScreen.class, 5000);
		assertEquals("Server Error", FClientUser.get(alert, "title"));
		assertEquals("Unknown user, please log in again", ((String[]) FClientUser.get(alert, "contents"))[0]);
		u.servers.http.removeContext("/ca.do"); // a reply with a tag the client does not know
		u.servers.http.createContext("/ca.do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] reply = {0, 0, 0, 0, 8, 0, 0, 0, 99, 0, 0, 0, 0};
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		u.h.key('*');
		u.h.key('5');
		alert = (ContentScreen) u.await(alert, 5000);
		assertEquals("Unexpected Error", FClientUser.get(alert, "title"));
		u.servers.stop();
		u.h.key('*');
		u.h.key('5');
		alert = (ContentScreen) u.await(alert, 10000);
		assertEquals("Network Error", FClientUser.get(alert, "title"));
	}
}
