package com.flurry.client;

import org.junit.After;
import org.junit.Before;

import server.CaServer;

/** Test base: a driver with the stand-in servers and the user alice, with her mail account, for each test. */
abstract class FClientBase {
	FClientDriver d;
	CaServer.User alice;

	@Before
	public void seedAlice() throws Exception {
		d = new FClientDriver();
		alice = d.ca.addUser("alice", "secret", "5550100", "alice@example.com");
		d.ca.addAccount(alice, "alice@mail.example", "pw", "");
	}

	@After
	public void stopDriver() throws Exception {
		d.stop();
	}
}
