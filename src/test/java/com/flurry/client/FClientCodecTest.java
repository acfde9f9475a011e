/*
 * Tests the client's reply decoding. One test builds gzip members by hand around
 * java.util.zip.Deflater output, at several levels and with every optional header field, and
 * checks that DeflateDecoder restores the input. The other drives the client against a local
 * server whose replies are uncompressed. It then makes the server answer with an unknown user,
 * with an unknown tag and not at all, and checks the title of each alert.
 */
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

/** The reply codec: the gzip decoder, and replies read uncompressed, with server errors, unknown tags and no server. */
public class FClientCodecTest {
	/** A reply as NetworkTask reads it: 5 bytes (flag, length), then a gzip member with the given header flags. */
	private static byte[] reply(byte[] plain, int level, int flags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Flag 1 marks the reply as packed; the four length bytes stay zero because the test hands
		// DeflateDecoder an output array of the right size itself.
		out.write(new byte[] {1, 0, 0, 0, 0}, 0, 5);
		// Gzip header: magic 1f 8b, method 8 (deflate), the flags, four time bytes, the
		// extra-flags byte and the OS byte; each set flag adds its field below, in gzip order.
		out.write(new byte[] {0x1f, (byte) 0x8b, 8, (byte) flags, 1, 2, 3, 4, 0, 3}, 0, 10);
		if ((flags & 4) != 0) out.write(new byte[] {5, 0, 'x', 'x', 'x', 'x', 'x'}, 0, 7);
		if ((flags & 8) != 0) out.write(new byte[] {'a', '.', 't', 0}, 0, 4);
		if ((flags & 16) != 0) out.write(new byte[] {'h', 'i', 0}, 0, 3);
		if ((flags & 2) != 0) out.write(new byte[] {9, 9}, 0, 2);
		// nowrap true gives raw deflate data without a zlib header, which is what a gzip member
		// holds.
		Deflater d = new Deflater(level, true);
		d.setInput(plain);
		d.finish();
		byte[] buf = new byte[plain.length + 1024];
		out.write(buf, 0, d.deflate(buf));
		CRC32 crc = new CRC32();
		crc.update(plain);
		// Gzip trailer: the CRC-32 of the input, then its length, each as four bytes
		// little-endian.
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
		FClientDriver d = new FClientDriver();
		CaServer.User alice = d.ca.addUser("alice1", "secret1", "5551234", "alice@example.com");
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
		d.ca.addMail("alice@mail.example", "Carol", "carol@example.com", "First", "one");
		// Replies then carry flag byte 0 and are read straight from offset 5.
		d.ca.compress = false;
		d.start(alice);
		d.star('1');
		assertEquals(Arrays.asList("Carol|First"), d.rows());
		d.ca.users.clear(); // the server no longer knows this user
		d.star('5');
		ContentScreen alert = d.await(ContentScreen.class, 22);
		assertEquals("Server Error", FClientDriver.get(alert, "title"));
		assertEquals("Unknown user, please log in again", ((String[]) FClientDriver.get(alert, "contents"))[0]);
		d.servers.http.removeContext("/ca.do"); // a reply with a tag the client does not know
		d.servers.http.createContext("/ca.do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] reply = {0, 0, 0, 0, 8, 0, 0, 0, 99, 0, 0, 0, 0};
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		d.star('5');
		alert = d.another(alert);
		assertEquals("Unexpected Error", FClientDriver.get(alert, "title"));
		d.servers.stop();
		d.star('5');
		alert = d.another(alert);
		assertEquals("Network Error", FClientDriver.get(alert, "title"));
	}
}
