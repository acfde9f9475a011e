package com.mivelix;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import host.Host;
import server.MailServer;
import server.Servers;
import unnamed.MailListScreen;

/** Test base: the stand-in servers with one user, me, for each test, and FMain started against them. */
abstract class FMainBase {
	Servers servers;
	MailServer.User me;

	@Before
	public void startServers() throws Exception {
		servers = Servers.start(0);
		me = servers.mail.addUser("5550100", "me@example.com", "pw");
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	/** The jad overrides that point the suite at the port, as the user with the ident (none with null). */
	static Map<String, String> props(int port, String ident) {
		Map<String, String> props = new HashMap<String, String>();
		props.put("fm-hps", Integer.toString(port));
		if (ident != null) {
			props.put("ident", ident);
		}
		return props;
	}

	/** Starts FMain against the port as the user with the ident (none with null). */
	static Host start(int port, String ident) throws Exception {
		return Host.start("com.mivelix.FMain", props(port, ident));
	}

	/** Starts FMain as me and waits for its mail list. */
	Host startMe() throws Exception {
		Host h = start(servers.port(), me.pin);
		h.await(MailListScreen.class, 10000);
		return h;
	}
}
