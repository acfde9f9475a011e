/*
 * Starts FClient with its ident property blank and checks the first two screens: prompt screen 63
 * while the test holds the record-cache lock, then form screen 37 once the lock is released.
 */
package com.flurry.client;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import host.Host;
import unnamed.BaseScreen;
import unnamed.FormScreen;
import unnamed.PromptScreen;
import unnamed.RecordCache;

public class FClientStartTest {
	@Test
	public void showsSplashThenWelcomeWithoutIdent() throws Exception {
		Host h;
		// Holding the stores' lock keeps the startup task (event 4) from passing the splash.
		synchronized (RecordCache.lock) {
			h = Host.start("com.flurry.client.FClient", Collections.singletonMap("ident", ""));
			assertEquals(63, ((PromptScreen) h.await(PromptScreen.class, 2000)).screenId);
		}
		// Once the lock is released, startup carries on past the splash screen, which is why this
		// wait is longer.
		BaseScreen welcome = (BaseScreen) h.await(FormScreen.class, 5000);
		assertEquals(37, welcome.screenId);
	}
}
