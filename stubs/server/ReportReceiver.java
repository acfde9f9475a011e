/*
 * Stand-in, not part of the product: receives the usage reports that com.flurry.agent.Agent POSTs
 * to its report URL (path /ar.do), decodes each and keeps it. It answers 200 to a report it could
 * decode (Agent then drops the sessions it sent) and 400 to any other body.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class ReportReceiver implements HttpHandler {
	/** One upload: the header, device info (first upload only) and the session records it holds. */
	public static final class Report {
		public int version;
		public long time;
		public long buildId;
		public String deviceId;
		public long firstSessionStart;
		public boolean deviceInfo;
		public long totalMemory;
		public long storeFree;
		public final List<String> properties = new ArrayList<String>();
		public final List<Boolean> classes = new ArrayList<Boolean>();
		public final List<Session> sessions = new ArrayList<Session>();
	}

	/** One session's counters, as Agent.saveCounters encodes them. */
	public static final class Session {
		public long start;
		public long end;
		public long previousSessionStart;
		public int screens;
		public int canvases;
		public int timedCalls;
		public long totalTime;
		public long totalSize;
		public final short[] latency = new short[8];
		public final Map<Long, Integer> methods = new LinkedHashMap<Long, Integer>();
		/** id -> {count, total time} */
		public final Map<Long, int[]> timed = new LinkedHashMap<Long, int[]>();
		public final Map<Long, Integer> apis = new LinkedHashMap<Long, Integer>();
		public final Map<Long, Integer> exceptions = new LinkedHashMap<Long, Integer>();
		/** "id class: message" per logged exception */
		public final List<String> exceptionLog = new ArrayList<String>();
	}

	/** The reports received, in order. */
	public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		int code = 200;
		try {
			reports.add(decode(new DataInputStream(new ByteArrayInputStream(body.toByteArray()))));
		} catch (IOException e) {
			code = 400;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	static Report decode(DataInputStream in) throws IOException {
		Report r = new Report();
		r.version = in.readShort();
		r.time = in.readLong();
		r.buildId = in.readLong();
		r.deviceId = in.readUTF();
		r.firstSessionStart = in.readLong();
		int tag;
		while ((tag = in.readShort()) != 1) {
			if (tag == 2) {
				r.deviceInfo = true;
				r.totalMemory = in.readLong();
				r.storeFree = in.readLong();
				for (int n = in.readShort(); n > 0; n--) {
					r.properties.add(in.readUTF());
				}
				for (int n = in.readShort(); n > 0; n--) {
					r.classes.add(in.readBoolean());
				}
			} else if (tag == 3) {
				r.sessions.add(decodeSession(in));
			} else {
				throw new IOException("unknown record " + tag);
			}
		}
		if (in.available() > 0) {
			throw new IOException("bytes after the end");
		}
		return r;
	}

	private static Session decodeSession(DataInputStream in) throws IOException {
		Session s = new Session();
		s.start = in.readLong();
		s.end = in.readLong();
		s.previousSessionStart = in.readLong();
		s.screens = in.readInt();
		s.canvases = in.readInt();
		in.readInt();
		in.readLong();
		s.timedCalls = in.readInt();
		if (s.timedCalls > 0) {
			s.totalTime = in.readLong();
			s.totalSize = in.readLong();
			for (int i = 0; i < s.latency.length; i++) {
				s.latency[i] = in.readShort();
			}
		}
		readCounts(in, s.methods);
		for (int n = in.readShort(); n > 0; n--) {
			s.timed.put(in.readLong(), new int[] {in.readInt(), in.readInt()});
		}
		readCounts(in, s.apis);
		readCounts(in, s.exceptions);
		for (int n = in.readShort(); n > 0; n--) {
			s.exceptionLog.add(in.readLong() + " " + in.readUTF() + ": " + in.readUTF());
		}
		return s;
	}

	private static void readCounts(DataInputStream in, Map<Long, Integer> counts) throws IOException {
		for (int n = in.readShort(); n > 0; n--) {
			counts.put(in.readLong(), in.readInt());
		}
	}
}
