/*
 * Starts an HttpServer on the loopback address before each test and stops it after. It serves
 * update.xml, built from the field offered on each request, and setup.exe with fixed bytes.
 * UpdateCheckTask.checkForUpdates reads update_url; the test expects the installer URL when
 * version 18.13 is offered and an empty result when the running version is offered.
 * DownloadNewVersionTask.download saves the installer under user.home and reports progress through
 * a callback.
 */
package it.renvalor.transferclient.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The update check (UpdateHandler, UpdateController) and the download of the new version, against
 * an update server on 127.0.0.1 that update_url points at.
 */
class UpdateCheckTest {

	/**
	 * Fixed installer bytes; the download test compares both the saved file and the last progress
	 * values against them.
	 */
	private static final byte[] INSTALLER = "nuova versione".getBytes();

	private HttpServer server;
	private String base;
	/**
	 * Version written into update.xml; it is read on each request, so a test can change it between
	 * checks.
	 */
	private String offered;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 picks a free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The base URL ends in /updates/, which matches the two contexts below.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/";
		server.createContext("/updates/update.xml", ex -> send(ex, ("<update><version>" + offered
				+ "</version><windows><url>" + base + "setup.exe</url></windows></update>").getBytes()));
		server.createContext("/updates/setup.exe", ex -> send(ex, INSTALLER));
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
		// The exact body length is sent as the content length before the body is written.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	void onlyANewerVersionOffersItsInstaller() throws Exception {
		Properties properties = new Properties();
		properties.putUserProperty(Property.UPDATE_URL, base + "update.xml");
		offered = "18.13";
		assertEquals(Optional.of(new URL(base + "setup.exe")), new UpdateCheckTask().checkForUpdates(properties));
		offered = it.renvalor.transferclient.version.Version.get();
		assertEquals(Optional.empty(), new UpdateCheckTask().checkForUpdates(properties));
	}

	@Test
	void theNewVersionIsDownloadedUnderTheUserHome(@TempDir Path home) throws Exception {
		String userHome = System.getProperty("user.home");
		// user.home is JVM-wide, so it is pointed at the temp folder here and restored in finally.
		System.setProperty("user.home", home.toString());
		// Holds the last count and size passed to the progress callback; an array lets the lambda
		// write them.
		long[] last = new long[2];
		try {
			Path file = new DownloadNewVersionTask().download(new URL(base + "setup.exe"), (name, count, size) -> {
				last[0] = count;
				last[1] = size;
			});
			assertEquals(home.resolve("setup.exe"), file);
			assertArrayEquals(INSTALLER, Files.readAllBytes(file));
			// The last progress call must report count equal to size, both the installer length.
			assertArrayEquals(new long[] { INSTALLER.length, INSTALLER.length }, last);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
