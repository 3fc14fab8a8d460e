/*
 * Runs the DH jobs against a local web service and a local IMAP server. Before each test a fresh
 * service starts on a free port with one account. A "Web Services" DH server file pointing at it
 * is saved under SERVER, and each test's profile names that server. run merges profile and server
 * settings and executes the task on the JobScheduler, waiting for it to end. Assertions then read
 * the files the service stored, the monitoring folder the task keeps, and the download folder.
 * Events go to a CopyOnWriteArrayList because the job thread adds to it.
 */
package it.renvalor.transferclient.gui.upload.task;

import static it.renvalor.mail.MailTestSupport.ACCOUNT;
import static it.renvalor.mail.MailTestSupport.PASSWORD;
import static it.renvalor.mail.MailTestSupport.SENDER;
import static it.renvalor.mail.MailTestSupport.day;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.renvalor.mail.MailTestSupport;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferFailedEvent;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.JobScheduler;
import it.renvalor.transferclient.gui.upload.SignalJobEndToTask;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.DhMailReportHandler;
import it.renvalor.transferclient.transfer.download.ImportResultErrorExctractor;
import it.renvalor.transferclient.utils.Crypto;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fatel.FatelWsStandIn;
import stubs.mail.LocalMailServer;

/**
 * The DH jobs of the desktop program on a "Web Services" archive server, as the program joins them
 * (profile and server files, the task classes on the job scheduler), against the local stand-ins
 * of the web service and of IMAP.
 */
class WsTasksTest {

	static {
		// Runs once when the class loads, before any instance or test.
		MailTestSupport.init();
	}

	/**
	 * The one server description written by startService and named by every profile.
	 */
	private static final String SERVER = "hub-locale";

	/**
	 * Not static, so each test gets a fresh folder and a fresh service store.
	 */
	@TempDir
	Path tmp;
	FatelWsStandIn service;
	Path stored;
	final List<Event> events = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startService() throws Exception {
		// One account; its received files end up under service/dh, which stored points to.
		service = new FatelWsStandIn(0, tmp.resolve("service"), Map.of("dh", "segreta"));
		stored = tmp.resolve("service").resolve("dh");
		// As ArchiveServerSettingsController.saveServerAndBack writes a "Web Services" server
		Properties server = new Properties();
		server.putUserProperty(Property.WS_URL, service.getUrl());
		server.putUserProperty(Property.WS_USERNAME, "dh");
		server.putUserProperty(Property.WS_PASSWORD, "segreta");
		// Rewritten before each test because the service's port, and so its URL, changes.
		server.saveUserProperties(ArchiveServerHelper.getServerFile(ArchiveServerType.DH, SERVER));
	}

	@AfterEach
	void stopService() {
		service.close();
	}

	/** As AccountControlsController.startArchive and UploadController.initialize. */
	private void run(ProfileType type, String name, UploadTask task) throws Exception {
		Properties p = new Properties(ProfileHelper.loadProfile(type, name));
		p.putAllVolatile(ArchiveServerHelper.loadServerSettings(type.getArchiveServerType(), p.getProperty(Property.ARCHIVE_SERVER)));
		// Same sequence as in SftpJobsTest, except the log path is not kept.
		JobScheduler.getScheduler().submit(() -> task.execute(p, EventNotifier.from(events::add,
				new FileLogEventObserver(task.getOutputLogFile(p)), new SignalJobEndToTask(task, p)))).get(60, TimeUnit.SECONDS);
	}

	private List<String> errors() {
		// A failed mail download counts as an error too, reported by its exception's toString.
		return events.stream().filter(e -> e instanceof ErrorEvent || e instanceof TransferFailedEvent || e instanceof DownloadMailMessagesFailed)
				.map(e -> e instanceof ErrorEvent ? ((ErrorEvent) e).getError() : e instanceof TransferFailedEvent
						? ((TransferFailedEvent) e).getError() : ((DownloadMailMessagesFailed) e).getException().toString())
				.collect(Collectors.toList());
	}

	@Test
	void dhFolderSendsInvoicesToTheServiceAndALaterRunFetchesTheOutcomes() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("emesse"));
		Path dl = Files.createDirectories(tmp.resolve("esiti"));
		// A plain XML and a p7m invoice, each with its descriptor, to check that both kinds are
		// sent.
		byte[] xml = "<FatturaElettronica>1</FatturaElettronica>".getBytes();
		byte[] p7m = "p7m IT01234567890_00002".getBytes();
		Files.write(src.resolve("IT01234567890_00001.xml"), xml);
		Files.writeString(src.resolve("IT01234567890_00001.xml.descriptor"), "<descrittore/>");
		Files.write(src.resolve("IT01234567890_00002.xml.p7m"), p7m);
		Files.writeString(src.resolve("IT01234567890_00002.xml.p7m.descriptor"), "<descrittore/>");
		// As DigitalHubAccountSettingsController.onSave writes it
		Properties profile = new Properties();
		profile.putUserProperty(Property.ARCHIVE_SERVER, SERVER);
		profile.putUserProperty(Property.DIRECTORY_LIST, src.toString());
		profile.putUserProperty(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER, dl.toString());
		profile.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.DH_ARCHIVE, "fatture_ws"));

		run(ProfileType.DH_ARCHIVE, "fatture_ws", new ArchiveAndDownloadDhFileTask("fatture_ws"));

		assertEquals(List.of(), errors());
		// The service keeps the invoice bytes unchanged under the invoice's name.
		assertArrayEquals(xml, Files.readAllBytes(stored.resolve("IT01234567890_00001.xml")));
		assertArrayEquals(p7m, Files.readAllBytes(stored.resolve("IT01234567890_00002.xml.p7m")));
		// The monitoring folder sits under the DH server folder, in a subfolder named by the key
		// derived from the service URL plus ":dh".
		Path monitor = ArchiveServerType.DH.getArchiveServerFolder().resolve(Crypto.aes128HexKeyFromString(service.getUrl() + ":dh"))
				.resolve("monitoring");
		// One placeholder per sent invoice, named like the invoice; descriptors get none.
		assertEquals(Set.of("IT01234567890_00001.xml", "IT01234567890_00002.xml.p7m"), Set.of(monitor.toFile().list()));
		// Nothing is downloaded by the run that sends.
		assertEquals(0, dl.toFile().list().length);

		// the outcomes are asked for once the placeholders are 30 minutes old
		for (File placeholder : monitor.toFile().listFiles()) {
			// Moved back 31 minutes, one past the 30-minute threshold, so the next run asks for
			// the outcomes.
			Files.setLastModifiedTime(placeholder.toPath(), FileTime.fromMillis(System.currentTimeMillis() - 31 * 60 * 1000));
		}
		run(ProfileType.DH_ARCHIVE, "fatture_ws", new ArchiveAndDownloadDhFileTask("fatture_ws"));

		assertEquals(List.of(), errors());
		// Placeholders are removed once their outcomes are fetched.
		assertEquals(0, monitor.toFile().list().length);
		List<String> ok = new ArrayList<>();
		// Each outcome is saved as the invoice name plus ".xml", and holds one success entry.
		new ImportResultErrorExctractor(dl.resolve("IT01234567890_00001.xml.xml")).success(ok::add);
		new ImportResultErrorExctractor(dl.resolve("IT01234567890_00002.xml.p7m.xml")).success(ok::add);
		assertEquals(2, ok.size());
	}

	@Test
	void dhMailSendsReceiptPairsAndZipsToTheService() throws Exception {
		// The mail server is closed as soon as the job ends.
		try (LocalMailServer mail = new LocalMailServer(0, ACCOUNT, PASSWORD)) {
			// A receipt for IT01 and a mail with a zip attachment, delivered to "Fatture" on the
			// previous day.
			mail.deliver("Fatture", LocalMailServer.receiptMail(SENDER, "IT01", false), day(-1, 9));
			mail.deliver("Fatture", MailTestSupport.mailWithFiles(SENDER, "IT02.zip"), day(-1, 10));
			// The profile reads "/Fatture" from three days back, so both mails fall in range.
			java.util.Properties profile = MailTestSupport.mailProfile(mail, "/Fatture", day(-3, 0));
			profile.setProperty(Property.ARCHIVE_SERVER.toString(), SERVER);
			Path file = ProfileHelper.getProfileFile(ProfileType.DH_EMAIL, ACCOUNT);
			Files.createDirectories(file.getParent());
			// Stored as a plain properties file at the path the program looks up for the account.
			try (OutputStream out = Files.newOutputStream(file)) {
				profile.store(out, "");
			}

			// RecoverReportTask wraps the mail archive task with the DH mail report handler.
			run(ProfileType.DH_EMAIL, ACCOUNT, new RecoverReportTask(new DhMailReportHandler(), ACCOUNT, new ArchiveDhMailTask(ACCOUNT)));
		}

		assertEquals(List.of(), errors());
		// The receipt arrives as a p7m plus its descriptor; the zip arrives under its own name.
		assertEquals("p7m IT01", Files.readString(stored.resolve("IT01.xml.p7m")));
		assertEquals("<MetadatiInvioFile>IT01</MetadatiInvioFile>", Files.readString(stored.resolve("IT01.xml.p7m.descriptor")));
		assertEquals("IT02.zip", Files.readString(stored.resolve("IT02.zip")));
		// No report is left for the account after the run.
		assertEquals(Collections.emptySet(), new DhMailReportHandler().getReports(ACCOUNT));
	}
}
