/*
 * Stand-in for the Vserv analytics server (www.vserv.mobi), which can't be had
 * here. It answers /market/analytic/track.php on loopback: a request with an
 * empty uId gets a new numeric user id (1, 2, 3, ...) in X-VSER-ANALYTIC-ID,
 * one with a uId gets that id back; it prints each request's query on a line.
 * The emulator reaches it as its HTTP proxy (-Dhttp.proxyHost, -Dhttp.proxyPort).
 *
 * Run it from its source: java stubs/AnalyticsServer.java [port, 8089 if none]
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

public class AnalyticsServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		AtomicInteger lastUserId = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/market/analytic/track.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println(query);
			String userId = "";
			for (String param : String.valueOf(query).split("&"))
				if (param.startsWith("uId="))
					userId = param.substring(4);
			if (userId.isEmpty())
				userId = String.valueOf(lastUserId.incrementAndGet());
			exchange.getResponseHeaders().set("X-VSER-ANALYTIC-ID", userId);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("analytics stand-in on 127.0.0.1:" + port);
	}
}
