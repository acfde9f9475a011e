/*
 * Checks what FMain shows at startup against a local HTTP server that answers only the tn.do
 * network test. The handler holds each answer until the test has seen the "Welcome to drizzle!"
 * alert, so the alert cannot be replaced before it is checked. Started with no ident, the app ends
 * on a Form titled drizzle; with an ident it ends on the mail list and reports that identity.
 */
package com.mivelix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import unnamed.AlertCanvas;
import unnamed.MailListScreen;

/** FMain's start: the welcome network test, then the register form without an ident, the mail list with one. */
public class FMainStartTest {
	private HttpServer server;
	/**
	 * The field is volatile because a new latch is set for each start while the server's handler
	 * thread reads it.
	 */
	private volatile CountDownLatch welcomeSeen;

	/** Answers tn.do only, once the test saw the welcome, echoing the test number and text it received. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tn.do", ex -> {
			try {
				// The wait is capped at 5 s, after which the handler answers even if the latch was
				// not released.
				welcomeSeen.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			// The first int is read and ignored, then the next int and UTF string are echoed back
			// in the same order.
			in.readInt();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(in.readInt());
			data.writeUTF(in.readUTF());
			ex.sendResponseHeaders(200, out.size());
			ex.getResponseBody().write(out.toByteArray());
			ex.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Host start(String ident) throws Exception {
		// Each start gets a fresh latch, because a latch already counted down would not hold back
		// the next answer.
		welcomeSeen = new CountDownLatch(1);
		Host h = FMainBase.start(server.getAddress().getPort(), ident);
		assertEquals("Welcome to drizzle!", ((AlertCanvas) h.await(AlertCanvas.class, 2000)).data[0]);
		// Releases the network test answer only after the welcome alert has been checked.
		welcomeSeen.countDown();
		return h;
	}

	@Test
	public void startsOnRegisterFormWithoutIdentThenMailListWithIdent() throws Exception {
		Host h = start(null);
		assertEquals("drizzle", h.await(Form.class, 10000).getTitle());

		h = start("alice");
		h.await(MailListScreen.class, 10000);
		assertEquals("alice", ((FMain) h.midlet).getIdentity());
	}
}
