/*
 * Tests FMain's transport with JDK HttpServer instances on the loopback address. echoServer
 * answers tn.do requests by echoing the test number and text, optionally adding trailing bytes or
 * replying chunked, and logs each request's method and lengths. The port test lists a dead, a
 * wrong, a cut and a live port in fm-hps, then checks that the live one is kept and that the
 * failures appear in the log view. The codec test frames payloads as a flag byte, a length and the
 * data, plain or gzipped, and reads them back through WrappedInputStream.
 */
package com.mivelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import unnamed.MailListScreen;
import unnamed.WrappedInputStream;

/** FMain's transport: the network test over the fm-hps ports (and the log of what failed), the request framing, the wrapped reply codec. */
public class FMainProtocolTest {
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Filled from the servers' handler threads, hence the synchronized adds.
	 */
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stopServers() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
	}

	/** A tn.do server echoing the test number and text, plus the given trailing bytes; chunked (no Content-Length) when asked. */
	private int echoServer(final byte[] trailing, final boolean chunked) throws IOException {
		// Port 0 lets the system pick a free port, which is read back at the end.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tn.do", ex -> {
			byte[] body = readAll(ex.getRequestBody());
			// Each entry reads "METHOD type length=bytes read", the form the live check matches.
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
						+ ex.getRequestHeaders().getFirst("Content-Length") + "=" + body.length);
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			// The request body is an int 1 followed by the test number and text, which are echoed
			// back.
			assertEquals(1, in.readInt());
			data.writeInt(in.readInt());
			data.writeUTF(in.readUTF());
			data.write(trailing);
			// For the JDK server, a length of 0 means a chunked reply.
			ex.sendResponseHeaders(200, chunked ? 0 : out.size());
			ex.getResponseBody().write(out.toByteArray());
			ex.close();
		});
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	@Test
	public void networkTestSkipsDeadWrongAndCutPortsAndKeepsTheEchoingOne() throws Exception {
		int dead;
		// A port is taken and then freed, so nothing answers there.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		// This server echoes with one extra byte, and the app does not keep that port.
		int wrong = echoServer(new byte[] {0}, false);
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/tn.do", ex -> {
			ex.sendResponseHeaders(200, 4); // the test number alone, the text cut off
			ex.getResponseBody().write(new byte[4]);
			ex.close();
		});
		cut.start();
		servers.add(cut);
		int live = echoServer(new byte[0], true);
		Map<String, String> props = new HashMap<String, String>();
		// The ports are listed in the order they are tried, with the live one last.
		props.put("fm-hps", dead + "," + wrong + "," + cut.getAddress().getPort() + "," + live);
		props.put("ident", "alice");
		Host h = Host.start("com.mivelix.FMain", props);
		h.await(MailListScreen.class, 10000);
		assertEquals(Integer.toString(live), ((FMain) h.midlet).settings.getPort());
		// Only the wrong and live servers log requests; the dead port takes none, and the cut
		// server logs nothing.
		assertEquals(2, requests.size());
		// The backreference \1 requires the Content-Length to equal the number of bytes received.
		assertTrue(requests.get(1), requests.get(1).matches("POST application/octet-stream (\\d+)=\\1"));

		// the log view (Help, Log) pages through what went wrong on the way
		h.command("Help");
		h.command("Log");
		StringItem text = (StringItem) ((Form) h.current()).get(0);
		String entries = text.getText();
		assertTrue(entries, entries.startsWith("Entry 1 of "));
		h.command("Next");
		assertTrue(text.getText().startsWith("Entry 2 of "));
		// Gathers the text of up to 11 entries so the wrong port's entry can be searched for.
		for (int i = 0; i < 10; i++) {
			entries += text.getText();
			h.command("Next");
		}
		assertTrue(entries, entries.contains("p=" + wrong + ",bd="));
		h.command("Previous");
		h.command("Back");
		h.await(MailListScreen.class, 2000);
	}

	/**
	 * The frame is a flag byte, then the payload length as an int, then the packed bytes.
	 */
	private static byte[] wrap(int flag, byte[] payload, byte[] packed) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(flag);
		out.writeInt(payload.length);
		out.write(packed);
		return b.toByteArray();
	}

	private static byte[] read(byte[] reply) throws IOException {
		return readAll(new WrappedInputStream(new ByteArrayInputStream(reply)));
	}

	/**
	 * Reads one byte at a time until -1, so it is the single-byte read that gets tested.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) {
			b.write(c);
		}
		return b.toByteArray();
	}

	/** Text and random bytes, so gzip writes fixed, dynamic and stored blocks with long back references. */
	@Test
	public void wrappedRepliesArePlainOrGzip() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Random random = new Random(5);
		for (int i = 0; i < 3000; i++) {
			b.write(("line " + random.nextInt(50) + " of the mail body\n").getBytes("UTF-8"));
		}
		byte[] noise = new byte[40000];
		random.nextBytes(noise);
		b.write(noise);
		// toByteArray copies the stream first, so part of it can be written back onto itself.
		b.write(b.toByteArray(), 0, 5000);
		byte[] payload = b.toByteArray();

		// Flag 0 sends the payload as it is; flag 1 sends it gzipped.
		assertArrayEquals(payload, read(wrap(0, payload, payload)));
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(packed);
		gz.write(payload);
		gz.close();
		assertArrayEquals(payload, read(wrap(1, payload, packed.toByteArray())));
		// A tiny gzip stream, as an edge case.
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		gz = new GZIPOutputStream(small);
		gz.write("Hi".getBytes("UTF-8"));
		gz.close();
		assertArrayEquals("Hi".getBytes("UTF-8"), read(wrap(1, "Hi".getBytes("UTF-8"), small.toByteArray())));
	}
}
