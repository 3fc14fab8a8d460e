/*
 * Runs the web-service jobs against a local service that starts on a free port before each test
 * and closes after it. The service keeps uploads under tmp/service/<user> and is set up with user
 * dh and password segreta. Each test builds Properties as properties() does, with the server
 * values as volatile entries. It then drives WsClientFactory clients, TransferController with the
 * WS strategy configs, or DownloadFromWsTask. Every event from these jobs goes into the shared
 * events list through notifier, and the outcome test filters that list for ErrorEvent texts.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.fatel.ws.FatelWsException;
import it.renvalor.fatel.ws.FatelWsFactory;
import it.renvalor.fatel.ws.soap.FatelwV1SoapBindingStub;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.TransferController;
import it.renvalor.transferclient.transfer.config.IssuedReceiptWsTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.ReceiptWsTransferStrategyConfig;
import it.renvalor.transferclient.transfer.download.ImportResultErrorExctractor;
import it.renvalor.transferclient.transfer.tasks.DownloadFromWsTask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fatel.FatelWsStandIn;

/**
 * DH jobs over the web service, against the local stand-in of the service.
 */
class WsJobsTest {

	/** The engine's default factory logs every request and reply whole; 1 MiB blocks need not fill the test log. */
	private static final Logger STUB_LOG = Logger.getLogger(FatelwV1SoapBindingStub.class.getName());

	@TempDir
	Path tmp;
	/**
	 * Created again for each test; getUrl gives the address to put in WS_URL.
	 */
	private FatelWsStandIn service;
	/**
	 * Every event raised by any job in the current test, in order.
	 */
	private final List<Event> events = new ArrayList<>();
	private final EventNotifier notifier = EventNotifier.from(events::add);

	@BeforeEach
	void startService() throws Exception {
		STUB_LOG.setLevel(Level.WARNING);
		// Port 0 lets the system pick a free port; the map gives the account the service accepts.
		service = new FatelWsStandIn(0, tmp.resolve("service"), Map.of("dh", "segreta"));
	}

	@AfterEach
	void stopService() {
		service.close();
	}

	/** As the program joins them: the profile as user layer, the server file as volatile values. */
	private Properties properties(String password) {
		// Server values keyed by each Property's string form, as the server file would hold them.
		java.util.Properties server = new java.util.Properties();
		server.setProperty(Property.WS_URL.toString(), service.getUrl());
		server.setProperty(Property.WS_USERNAME.toString(), "dh");
		server.setProperty(Property.WS_PASSWORD.toString(), password);
		// An empty java.util.Properties serves as the user layer, so only the volatile server
		// values are set.
		Properties properties = new Properties(new java.util.Properties());
		properties.putAllVolatile(server);
		return properties;
	}

	/**
	 * Builds exactly size bytes: the 24-byte head, "x" filler, then the 24-byte tail, so the body
	 * is a comment inside one element; e.g. size 100 gives 24 + 52 + 24 bytes. Sizes below 48 let
	 * the tail overwrite the head, and sizes below 24 throw.
	 */
	private static byte[] invoice(int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 'x');
		byte[] head = "<FatturaElettronica><!--".getBytes(StandardCharsets.US_ASCII);
		byte[] tail = "--></FatturaElettronica>".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(head, 0, bytes, 0, head.length);
		System.arraycopy(tail, 0, bytes, size - tail.length, tail.length);
		return bytes;
	}

	@Test
	void connectionTestPassesAndFailsWithAWrongPassword() throws Exception {
		// Connecting with the right password must not throw.
		new WsClientFactory().getDownloadClient(properties("segreta"), notifier).connect();

		assertThrows(FatelWsException.class, () -> new WsClientFactory().getDownloadClient(properties("sbagliata"), notifier).connect());
	}

	@Test
	void issuedInvoicesGoUpInBlocksAndTheirOutcomesComeBack() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("fatture"));
		Path out = Files.createDirectories(tmp.resolve("esiti"));
		Path monitor = tmp.resolve("monitoring");
		// 1536 KiB is more than one 1 MiB block, so the upload has to be split.
		byte[] invoice = invoice(1536 * 1024);
		Files.write(dir.resolve("IT01234567890_00001.xml"), invoice);
		Files.write(dir.resolve("IT01234567890_00001.xml.descriptor"), "<descrittore/>".getBytes(StandardCharsets.UTF_8));
		// A zip whose single entry holds only an opening tag; it is stored as is, and its outcome
		// later comes back as an error naming that entry.
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new ZipEntry("IT01234567890_00002.xml"));
			zip.write("<FatturaElettronica>".getBytes(StandardCharsets.UTF_8));
		}
		Files.write(dir.resolve("fatture.zip"), zipBytes.toByteArray());
		Properties properties = properties("segreta");
		properties.putUserProperty(Property.DIRECTORY_LIST, dir.toString());
		properties.putUserProperty(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER, out.toString());
		// The monitoring folder receives a placeholder for each sent file, which the later
		// download runs consume.
		properties.putVolatile(Property.ASYNC_WS_MONITOR_FILE_DIR, monitor.toString());

		new TransferController(properties, new IssuedReceiptWsTransferStrategyConfig(notifier), notifier).doJob();

		Path stored = tmp.resolve("service").resolve("dh");
		// The service must hold the invoice byte for byte, which shows the blocks were joined in
		// order.
		assertArrayEquals(invoice, Files.readAllBytes(stored.resolve("IT01234567890_00001.xml")));
		assertArrayEquals(zipBytes.toByteArray(), Files.readAllBytes(stored.resolve("fatture.zip")));
		assertTrue(Files.exists(dir.resolve("sent").resolve("IT01234567890_00001.xml")));
		assertTrue(Files.exists(monitor.resolve("fatture.zip")));

		// placeholders younger than 30 minutes wait for a later run
		new DownloadFromWsTask(new WsClientFactory(), properties, notifier).run();
		// Nothing is downloaded yet, because every placeholder is still younger than 30 minutes.
		assertEquals(0, out.toFile().list().length);

		try (Stream<Path> placeholders = Files.list(monitor)) {
			for (Path p : (Iterable<Path>) placeholders::iterator) {
				// Moves each placeholder's modification time back 31 minutes, past the 30-minute
				// wait.
				Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis() - 31 * 60 * 1000));
			}
		}
		// Drops the events of the earlier runs, so only the second download's errors are counted.
		events.clear();
		new DownloadFromWsTask(new WsClientFactory(), properties, notifier).run();

		// Each placeholder is removed once its outcome has been handled.
		assertEquals(0, monitor.toFile().list().length);
		List<String> successes = new ArrayList<>();
		// The invoice's outcome is saved under its name plus ".xml" and must report one success.
		new ImportResultErrorExctractor(out.resolve("IT01234567890_00001.xml.xml")).success(successes::add);
		assertEquals(1, successes.size());
		List<String> errors = new ArrayList<>();
		events.stream().filter(e -> e instanceof ErrorEvent).forEach(e -> errors.add(((ErrorEvent) e).getError()));
		// The bad zip entry gives exactly one error, and it names that entry.
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("IT01234567890_00002.xml"));
	}

	@Test
	void receivedReceiptsAndTheirZipsReachTheService() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("ricevute"));
		// Small bodies: 300 bytes for the signed invoice and 200 for the zip.
		byte[] signed = invoice(300);
		byte[] zip = invoice(200);
		Files.write(dir.resolve("IT01234567890_00005.xml.p7m"), signed);
		Files.write(dir.resolve("IT01234567890_00005_MT_001.xml"), "<MT/>".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("ricevute.zip"), zip);
		Properties properties = properties("segreta");
		properties.putUserProperty(Property.DIRECTORY_LIST, dir.toString());

		new TransferController(properties, new ReceiptWsTransferStrategyConfig(notifier), notifier).doJob();

		Path stored = tmp.resolve("service").resolve("dh");
		assertArrayEquals(signed, Files.readAllBytes(stored.resolve("IT01234567890_00005.xml.p7m")));
		// The _MT_001.xml file is uploaded as the descriptor of the p7m, stored under the p7m name
		// plus ".descriptor".
		assertArrayEquals("<MT/>".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(stored.resolve("IT01234567890_00005.xml.p7m.descriptor")));
		assertArrayEquals(zip, Files.readAllBytes(stored.resolve("ricevute.zip")));
	}

	@Test
	void anExpiredTokenIsRenewedAndTheUploadRestartsFromTheFirstBlock() throws Exception {
		// The client is built directly, outside TransferController, so the test controls when the
		// token is lost.
		IssuedReceiptsFatelWsClient client = new IssuedReceiptsFatelWsClient(new FatelWsFactory(false), properties("segreta"), notifier);
		Path first = Files.write(tmp.resolve("IT01234567890_00003.xml"), invoice(100));
		// A 2 MiB invoice, so the upload after the token loss spans several blocks.
		Path second = Files.write(tmp.resolve("IT01234567890_00004.xml"), invoice(2 * 1024 * 1024));
		Path descriptor = Files.write(tmp.resolve("d.descriptor"), "<descrittore/>".getBytes(StandardCharsets.UTF_8));
		client.send(first, descriptor);
		// the service forgets the token (code 100 from now on); the client keeps it
		client.disconnect();

		// This send meets the expired token and has to renew it and restart; a stored file equal
		// to the source byte for byte shows no block was lost or doubled.
		client.send(second, descriptor);

		assertArrayEquals(Files.readAllBytes(second), Files.readAllBytes(tmp.resolve("service").resolve("dh").resolve(second.getFileName())));
	}
}
