/*
 * Checks that the dog whistle MIDlet reports each start and exit to an HTTP server on loopback,
 * and that its screens still work when nothing answers. A JDK HttpServer queues each request's raw
 * query and replies with an X-VSER-ANALYTIC-ID header. The test then polls that queue and reads
 * the MIDlet's record store to compare what was sent with what was saved. The proxy properties are
 * JVM-wide, so each test sets them before calling the shared launch helper.
 */
package hello;

import static hello.WhistleCanvasIT.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

/** VservAgent's usage reports, sent through the emulator's HTTP proxy setting to a server on loopback. */
public class VservAgentIT {

	/**
	 * System properties stay set for the rest of the JVM, so each test points them at its own port
	 * before launching.
	 */
	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Passing false opens the store without creating it, so this throws while the store does not
	 * exist yet; record 1 is expected to hold the user id and record 2 the last session time.
	 */
	static String record(int id) throws Exception {
		return new String(RecordStore.openRecordStore("1_Dog Whistle", false).getRecord(id));
	}

	/**
	 * Up from the first menu row wraps round to Exit, and the same key that opens a whistle
	 * chooses it.
	 */
	static void exit() throws InterruptedException {
		toMenu();
		key(50);
		key(53);
		assertTrue(eventually(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
	}

	@Test
	public void startAndExitReportTheUserAndTheSessionTime() throws Exception {
		BlockingQueue<String> queries = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, read back through getAddress before proxying to
		// it.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/market/analytic/track.php", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// The test expects the MIDlet to save this id as record 1 and send it as uId=7 from
			// then on.
			exchange.getResponseHeaders().set("X-VSER-ANALYTIC-ID", "7");
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			proxyTo(server.getAddress().getPort());
			launch();
			String first = queries.poll(5, TimeUnit.SECONDS);
			// the headless emulator leaves the profile and configuration properties unset
			assertTrue(first, first.matches("propId=1&ua=MicroEmulator\\S*%20Profile%2F\\S*%20Configuration%2F\\S*"
					+ "&lc=\\w+&mn=Dog%20Whistle&mv=hello&vr=0.0.8&uId="));
			// The save may land after the request, and opening a store that is not there yet
			// throws, which counts here as not yet.
			assertTrue(eventually(() -> {
				try {
					return record(1).equals("7");
				} catch (Exception e) {
					return false;
				}
			}));

			exit();
			String end = queries.poll(5, TimeUnit.SECONDS);
			assertTrue(end, end.matches("propId=1&uId=7&st=\\d+"));
			// Skipping the four characters of "&st=" leaves the digits, so
			// "propId=1&uId=7&st=1234" gives "1234".
			String sessionTime = end.substring(end.indexOf("&st=") + 4);
			assertEquals(sessionTime, record(2));

			// Selecting on the launcher's list starts the MIDlet again, which must send the saved
			// id and the last session time.
			display().commandAction(List.SELECT_COMMAND, display().getCurrent());
			String next = queries.poll(5, TimeUnit.SECONDS);
			assertTrue(next, next.endsWith("&vr=0.0.8&uId=7&st=" + sessionTime));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void everyScreenWorksWithTheServerDown() throws Exception {
		// Binding and then closing leaves a loopback port with nothing listening, so every report
		// fails to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		proxyTo(closed.getLocalPort());
		launch();
		assertTrue(eventually(() -> shows(FRONT)));
		toMenu();
		key(53);
		key(53);
		// The first select opens row 0's play screen and the second starts it, which the PLAY icon
		// colour confirms.
		assertTrue(eventually(() -> shows(PLAY_BG) && pixel(ICON_X, ICON_Y) == PLAY));
		key(52);
		exit();
	}
}
