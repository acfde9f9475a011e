/*
 * Stand-in, not part of the product: starts the stand-in servers of stubs/ on one local HTTP
 * port, for runs and tests on this machine. The suite's jad points fm-hd and fm-hps at it.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class Servers {
	public static final int PORT = 8180;

	public final HttpServer http;
	public final CaServer ca = new CaServer();
	public final ReportReceiver reports = new ReportReceiver();
	public final MailServer mail = new MailServer();

	private Servers(HttpServer http) {
		this.http = http;
	}

	/** Starts the servers on 127.0.0.1 at the given port (0 picks a free one). */
	public static Servers start(int port) throws IOException {
		Servers servers = new Servers(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		servers.http.createContext("/ca.do", servers.ca);
		servers.http.createContext("/ar.do", servers.reports);
		servers.http.createContext("/", servers.mail);
		servers.http.start();
		return servers;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Servers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		servers.ca.addFeedItem("News", "Welcome", "Feed items come from this server's store.", "");
		MailServer.User demo = servers.mail.addUser("5550100", "demo@example.com", "demo");
		servers.mail.addMail(demo, "welcome@example.com", "Mail server", "Welcome", "Sign in with phone 5550100, demo@example.com, password demo. Mail sent to demo@example.com lands here.");
		System.out.println("stand-in servers on http://127.0.0.1:" + servers.port());
	}
}
