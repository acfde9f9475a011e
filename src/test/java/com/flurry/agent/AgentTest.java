/*
 * Runs a MIDlet that uses Agent inside an emulated host, with Agent pointed at a local report
 * receiver. The first launch has to send a device report and store state before the test adds
 * counted, timed, API and exception calls across a pause and a resume. Replacing Agent's static
 * instance with a new Agent by reflection then plays the next launch, whose report must carry that
 * one stored session with every count.
 */
package com.flurry.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import host.Host;
import server.ReportReceiver;
import server.Servers;

public class AgentTest {
	/** A MIDlet that uses Agent as the README shows. */
	public static class App extends MIDlet {
		protected void startApp() {
			Agent.doStartApp(this);
			// Every start passes a fresh Form through doScreenChanged, so the two starts within
			// one session give screens == 2.
			Display.getDisplay(this).setCurrent(Agent.doScreenChanged(new Form("App")));
		}

		protected void pauseApp() {
			Agent.doEndApp();
		}

		protected void destroyApp(boolean unconditional) {
			Agent.doEndApp();
		}
	}

	@Test
	public void sessionCountsArriveWithTheNextLaunch() throws Exception {
		// Port 0 lets the servers take a free port; servers.port() then gives the real one.
		Servers servers = Servers.start(0);
		try {
			ReportReceiver receiver = servers.reports;
			Host h = Host.start(AgentTest.App.class.getName(), Collections.singletonMap("agent-url",
					"http://127.0.0.1:" + servers.port() + "/ar.do"));
			MIDletAccess app = MIDletBridge.getMIDletAccess(h.midlet);
			await(receiver, 1);
			// the first report, with device info and no session yet, is stored as sent
			for (long end = System.currentTimeMillis() + 10000; storedState() == 0;) {
				// Polls every 20 ms, for up to 10 s, until Agent's record store holds a record.
				assertTrue("no stored state", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
			Agent.doCountMethod(7);
			Agent.doMethodTimed(8, System.currentTimeMillis());
			// A call for id 8 that started 1500 ms ago with size 500, giving the totalTime,
			// totalSize and latency bucket checked below.
			Agent.recordTiming(System.currentTimeMillis() - 1500, 500, 8);
			Agent.doAPIUsage(9);
			app.pauseApp();
			// resumed within 5 minutes: the same session goes on
			app.startApp();
			Agent.doCountMethod(7);
			Agent.doLogException(new IllegalStateException("bad"), 10);
			app.pauseApp();

			// the next launch: a fresh Agent reads the stored session and reports it
			Field instance = Agent.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// The new instance starts without the first Agent's in-memory state, so the second
			// report shows what was kept in the record store.
			instance.set(null, new Agent());
			app.startApp();
			await(receiver, 2);

			ReportReceiver.Report first = receiver.reports.get(0);
			ReportReceiver.Report next = receiver.reports.get(1);
			assertTrue(first.deviceInfo);
			assertEquals(0, first.sessions.size());
			assertFalse(next.deviceInfo);
			assertEquals(first.deviceId, next.deviceId);
			assertEquals(1, next.sessions.size());
			ReportReceiver.Session s = next.sessions.get(0);
			assertEquals(2, s.screens);
			// Method 7 was counted once before and once after the resume, hence 2.
			assertEquals(Integer.valueOf(2), s.methods.get(7L));
			assertEquals(1, s.timed.get(8L)[0]);
			// a call that took 1.5 s, in the 1000 to 3000 ms bucket
			assertEquals(1, s.timedCalls);
			assertTrue(s.totalTime >= 1500 && s.totalTime < 3000);
			assertEquals(500, s.totalSize);
			assertEquals(1, s.latency[4]);
			assertEquals(Integer.valueOf(1), s.apis.get(9L));
			assertEquals(Integer.valueOf(1), s.exceptions.get(10L));
			assertEquals("[10 java.lang.IllegalStateException: bad]", s.exceptionLog.toString());
		} finally {
			servers.stop();
		}
	}

	private static int storedState() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("flurry.agent", true);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	private static void await(ReportReceiver receiver, int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; receiver.reports.size() < count;) {
			assertTrue("reports: " + receiver.reports.size(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
