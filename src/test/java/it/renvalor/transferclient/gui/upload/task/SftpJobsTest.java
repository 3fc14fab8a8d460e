/*
 * Runs the archive jobs end to end. Each test saves profile files where the program reads them. It
 * runs an UploadTask on the shared JobScheduler with properties built from the profile plus its
 * server settings, then checks the collected events, the files under the SFTP home and the local
 * source folders. The SFTP server and the two server files, one per archive server type, are
 * created once for the class and shared. Each test therefore uses its own subfolder of tmp and its
 * own profile name. The scheduling test reads SchedulerHandler's private map by reflection and
 * aborts its jobs before returning.
 */
package it.renvalor.transferclient.gui.upload.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.transferclient.Preferences;
import it.renvalor.transferclient.decrypt.DecryptionController;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferCompletedEvent;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.event.TransferFailedEvent;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.JobScheduler;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.gui.upload.SignalJobEndToTask;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.ImportResultErrorExctractor;
import it.renvalor.transferclient.transfer.upload.sftp.SftpTestSupport;
import it.renvalor.transferclient.utils.Crypto;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.sftp.LocalSftpServer;

/**
 * The archive jobs as the desktop program joins them (profile and server files, the task classes,
 * TransferController), against the local SFTP stand-in. The data folder is the one of this JVM
 * (ProfileType reads it once).
 */
class SftpJobsTest {

	/**
	 * Used by the server and by both server files, so either profile type logs in with the same
	 * account.
	 */
	private static final String USER = "arch";
	private static final String PASSWORD = "s3cret";

	/**
	 * Static, so one folder serves the whole class and the server's root stays in place across
	 * tests.
	 */
	@TempDir
	static Path tmp;
	static LocalSftpServer server;
	/**
	 * The user's root on the server's disk; remote() reads it directly, so assertions see exactly
	 * what was uploaded.
	 */
	static Path home;

	/**
	 * JUnit makes a new instance per test by default, so each test starts with an empty list
	 * unless it clears it itself.
	 */
	private final List<Event> events = new ArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// Left untouched when already set, so a folder chosen earlier in the same JVM keeps being
		// used for every profile and server file.
		if (System.getProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY) == null) {
			System.setProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY, Files.createTempDirectory("dh-data").toString());
		}
		// Port 0 lets the server take a free port; getPort hands the real one to the server files
		// below.
		server = new LocalSftpServer(0, tmp.resolve("sftp"), USER, PASSWORD);
		home = tmp.resolve("sftp").resolve(USER);
		// The descriptions "srv-codi" and "srv-dh" are what the profiles put in ARCHIVE_SERVER to
		// pick these files.
		saveServer(ArchiveServerType.CODI, "srv-codi", PASSWORD);
		saveServer(ArchiveServerType.DH, "srv-dh", PASSWORD);
	}

	@AfterAll
	static void stop() throws IOException {
		server.close();
	}

	/** As the server form saves it; port and host key policy are the keys a manual run adds. */
	private static void saveServer(ArchiveServerType type, String description, String password) {
		// The target file is derived from the type and description, so a profile finds it only if
		// its ARCHIVE_SERVER equals the description.
		SftpTestSupport.localServerSettings(server.getPort(), USER, password)
				.saveUserProperties(ArchiveServerHelper.getServerFile(type, description));
	}

	/** As AccountControlsController.startArchive: profile plus its server as volatile values. */
	private static Properties runProperties(ProfileType type, String name) throws IOException {
		Properties p = new Properties(ProfileHelper.loadProfile(type, name));
		// The server file is located through the profile type's archive server type and the
		// profile's ARCHIVE_SERVER value.
		p.putAllVolatile(ArchiveServerHelper.loadServerSettings(type.getArchiveServerType(), p.getProperty(Property.ARCHIVE_SERVER)));
		return p;
	}

	/** As UploadController.initialize: on the job scheduler, with the log file and end signal. */
	private Path run(ProfileType type, String name, UploadTask task, TransferEventObserver extra) throws Exception {
		Properties properties = runProperties(type, name);
		// Computed before the run and returned, so a test can check the log's folder and its last
		// line.
		Path log = task.getOutputLogFile(properties);
		// Events go to the list, the test's extra observer, the file log and the end signal; get
		// blocks for up to 60 seconds, and a task exception or a timeout fails the test.
		JobScheduler.getScheduler().submit(() -> task.execute(properties, EventNotifier.from(events::add, extra,
				new FileLogEventObserver(log), new SignalJobEndToTask(task, properties)))).get(60, TimeUnit.SECONDS);
		return log;
	}

	private static Path write(Path file, String text) throws IOException {
		// Creates missing parent folders; an existing file is overwritten.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/** Remote file name -> path, under a remote folder of the home. */
	private static Map<String, Path> remote(String folder) throws IOException {
		// Walks recursively and keys by bare file name, so "TO_WORK/x/a.zip" becomes "a.zip"; two
		// files with the same name make toMap throw, and a missing folder makes walk throw.
		try (Stream<Path> s = Files.walk(home.resolve(folder))) {
			return s.filter(Files::isRegularFile).collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p));
		}
	}

	/**
	 * Messages of ErrorEvent and TransferFailedEvent only; an empty list means the run reported no
	 * failure.
	 */
	private List<String> errors() {
		return events.stream().filter(e -> e instanceof ErrorEvent || e instanceof TransferFailedEvent)
				.map(e -> e instanceof ErrorEvent ? ((ErrorEvent) e).getError() : ((TransferFailedEvent) e).getError())
				.collect(Collectors.toList());
	}

	@Test
	void codiFolderArchiveRunsAndEncryptsMarkedFolder() throws Exception {
		Path plain = tmp.resolve("codi/plain");
		Path secret = tmp.resolve("codi/secret");
		// The whole block1 folder is expected to travel as a single remote file whose name starts
		// with "block1@", and to leave the source folder.
		write(plain.resolve("block1/evidenze.seq"), "seq");
		write(plain.resolve("block1/p1.pdf"), "%PDF-1 p1");
		write(plain.resolve("s.pdf"), "%PDF-1 s");
		write(plain.resolve("s.pdf.xml"), "<doc/>");
		write(plain.resolve("a.zip"), "zip");
		// Kept to compare with the decrypted copy byte for byte.
		byte[] original = "%PDF-1 riservato".getBytes();
		Files.createDirectories(secret);
		Files.write(secret.resolve("e.pdf"), original);
		write(secret.resolve("e.pdf.xml"), "<doc/>");

		// As ArchiveAccountSettingsController.onSave writes it
		Properties profile = new Properties();
		profile.putUserProperty(Property.ARCHIVE_SERVER, "srv-codi");
		// Both folders in one semicolon-separated list; only the second is also listed as
		// encrypted.
		profile.putUserProperty(Property.DIRECTORY_LIST, plain + ";" + secret);
		profile.putUserProperty(Property.ENCRYPTED_DIRS, secret.toString());
		// The key is derived from the password, and the same password is later given to
		// DecryptionController.
		profile.putUserProperty(Property.AES_KEY, Crypto.aes128HexKeyFromString("la password"));
		profile.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.CODI_ARCHIVE, "studio_rossi"));
		// Confirms the saved file is found again by profile name before the run relies on it.
		assertTrue(ProfileHelper.getProfileNames(ProfileType.CODI_ARCHIVE).contains("studio_rossi"));

		// The no-op observer leaves the run as the program performs it.
		Path log = run(ProfileType.CODI_ARCHIVE, "studio_rossi", new ArchiveFileTask("studio_rossi"), e -> {});

		assertEquals(List.of(), errors());
		Map<String, Path> sent = remote("TO_WORK");
		// Loose files of both source folders, the encrypted one included, arrive under their own
		// names.
		assertTrue(sent.keySet().containsAll(Set.of("a.zip", "s.pdf", "s.pdf.xml", "e.pdf", "e.pdf.xml")), sent.toString());
		assertTrue(sent.keySet().stream().anyMatch(n -> n.startsWith("block1@")), sent.toString());
		// Sent files move into a "sent" subfolder of their own source folder.
		assertTrue(Files.exists(plain.resolve("sent/a.zip")) && Files.exists(plain.resolve("sent/s.pdf"))
				&& Files.exists(secret.resolve("sent/e.pdf")) && !Files.exists(plain.resolve("block1")));

		// job 6: the archived copy decrypts with the folder's password
		assertFalse(new String(Files.readAllBytes(sent.get("e.pdf"))).contains("riservato"));
		Path clear = tmp.resolve("e-clear.pdf");
		new DecryptionController(EventNotifier.from()).doJob(sent.get("e.pdf").toFile(), clear.toFile(), "la password");
		assertArrayEquals(original, Files.readAllBytes(clear));

		// job 7: the log of the run, in the profile type's log folder, ends with the outcome
		assertEquals(ProfileType.CODI_ARCHIVE.getLogFolder(), log.getParent());
		assertTrue(Files.readString(log).trim().endsWith("Archiviazione effettuata con successo"), Files.readString(log));
	}

	@Test
	void stoppedRunLeavesNothingCommittedAndTheNextRunSendsIt() throws Exception {
		// Two zips, each holding a single PDF; the folder is also marked encrypted.
		Path dir = tmp.resolve("codi/zips");
		for (String z : List.of("z1", "z2")) {
			Files.createDirectories(dir);
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve(z + ".zip")))) {
				out.putNextEntry(new ZipEntry(z + ".pdf"));
				out.write("%PDF-1 in zip".getBytes());
			}
		}
		Properties profile = new Properties();
		profile.putUserProperty(Property.ARCHIVE_SERVER, "srv-codi");
		profile.putUserProperty(Property.DIRECTORY_LIST, dir.toString());
		profile.putUserProperty(Property.ENCRYPTED_DIRS, dir.toString());
		profile.putUserProperty(Property.AES_KEY, Crypto.aes128HexKeyFromString("pw"));
		profile.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.CODI_ARCHIVE, "zips"));

		// "stop" after the first file: UploadController cancels the job, which interrupts it
		run(ProfileType.CODI_ARCHIVE, "zips", new ArchiveFileTask("zips"), e -> {
			// The observer is called on the thread that delivers the event, so the first completed
			// transfer sets the interrupt flag of the job thread.
			if (e instanceof TransferCompletedEvent) Thread.currentThread().interrupt();
		});
		// The && keeps remote() from throwing when the interrupted run never created TO_WORK.
		assertFalse(Files.exists(home.resolve("TO_WORK")) && remote("TO_WORK").containsKey("z1.zip"));
		// No "sent" folder means no local file was moved either.
		assertFalse(Files.exists(dir.resolve("sent")));

		// Cleared so errors() only reports the second run.
		events.clear();
		run(ProfileType.CODI_ARCHIVE, "zips", new ArchiveFileTask("zips"), e -> {});
		assertEquals(List.of(), errors());
		assertTrue(remote("TO_WORK").keySet().containsAll(Set.of("z1.zip", "z2.zip")));
		assertTrue(Files.exists(dir.resolve("sent/z1.zip")) && Files.exists(dir.resolve("sent/z2.zip")));
	}

	@Test
	void dhFolderUploadsIssuedInvoicesAndDownloadsOutcomes() throws Exception {
		Path src = tmp.resolve("dh/emesse");
		// Created up front as the download target of the outcomes.
		Path dl = Files.createDirectories(tmp.resolve("dh/esiti"));
		write(src.resolve("IT01234567890_00001.xml"), "<FatturaElettronica/>");
		write(src.resolve("IT01234567890_00001.xml.descriptor"), "descrittore");
		write(src.resolve("lotto.zip"), "zip");
		// An outcome file already waiting in the server's "out" folder, with one OK and one KO
		// document.
		write(home.resolve("out/esito_1.xml"), "<esiti><documento><nome>IT01234567890_00001.xml</nome><esito>OK</esito></documento>"
				+ "<documento><nome>IT01234567890_00002.xml</nome><esito>KO</esito><descrizione>Fattura duplicata</descrizione>"
				+ "<codiceErrore>00404</codiceErrore></documento></esiti>");

		// As DigitalHubAccountSettingsController.onSave writes it
		Properties profile = new Properties();
		profile.putUserProperty(Property.ARCHIVE_SERVER, "srv-dh");
		profile.putUserProperty(Property.DIRECTORY_LIST, src.toString());
		profile.putUserProperty(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER, dl.toString());
		profile.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.DH_ARCHIVE, "fatture_spa"));

		// One task both uploads the folder and downloads the outcomes.
		run(ProfileType.DH_ARCHIVE, "fatture_spa", new ArchiveAndDownloadDhFileTask("fatture_spa"), e -> {});

		assertEquals(List.of(), errors());
		assertTrue(remote("in").keySet().containsAll(Set.of("IT01234567890_00001.xml", "IT01234567890_00001.xml.descriptor", "lotto.zip")));
		assertTrue(Files.exists(src.resolve("sent/IT01234567890_00001.xml.descriptor")) && Files.exists(src.resolve("sent/lotto.zip")));
		// The outcome is moved on the server from "out" to "downloaded"; "out" still exists but is
		// empty, so its map is empty.
		assertEquals(Set.of("esito_1.xml"), remote("downloaded").keySet());
		assertEquals(Map.of(), remote("out"));

		// job 5: the import results of the downloaded outcome
		List<String> errors = new ArrayList<>();
		List<String> ok = new ArrayList<>();
		// The extractor splits the outcome: the OK document goes to success, the KO one to errors,
		// whose text carries the description and error code.
		new ImportResultErrorExctractor(dl.resolve("esito_1.xml")).errors(errors::add).success(ok::add);
		assertEquals(1, ok.size());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("Fattura duplicata") && errors.get(0).contains("00404"), errors.get(0));
	}

	/** The job SchedulerHandler keeps for a profile. */
	@SuppressWarnings("unchecked")
	private static ScheduledFuture<?> scheduled(ProfileType type, String name) throws ReflectiveOperationException {
		// scheduleMap is read by reflection; get(null) works because the field is static, and the
		// map is keyed by profile type, then profile name.
		Field field = SchedulerHandler.class.getDeclaredField("scheduleMap");
		field.setAccessible(true);
		return (ScheduledFuture<?>) ((Map<ProfileType, Map<String, Future<?>>>) field.get(null)).get(type).get(name);
	}

	@Test
	void schedulesDailyTimeAndHourlyRate() throws Exception {
		Properties dh = new Properties();
		dh.putUserProperty(Property.ARCHIVE_SERVER, "srv-dh");
		// Four hours between runs on the DH profile.
		dh.putUserProperty(Property.SCHEDULE_HOURLY_RATE, 4);
		dh.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.DH_ARCHIVE, "orario"));
		Properties codi = new Properties();
		codi.putUserProperty(Property.ARCHIVE_SERVER, "srv-codi");
		LocalTime at = LocalTime.now().plusHours(2);
		// Hour and minute without padding, so 14:07 is saved as "14:7"; seconds are dropped.
		codi.putUserProperty(Property.SCHEDULE_TIME, at.getHour() + ":" + at.getMinute());
		codi.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.CODI_ARCHIVE, "giornaliero"));

		// Each reschedule reads the saved profile and registers its job in scheduleMap.
		SchedulerHandler.reschedule(ProfileType.DH_ARCHIVE, "orario");
		SchedulerHandler.reschedule(ProfileType.CODI_ARCHIVE, "giornaliero");

		ScheduledFuture<?> hourly = scheduled(ProfileType.DH_ARCHIVE, "orario");
		ScheduledFuture<?> daily = scheduled(ProfileType.CODI_ARCHIVE, "giornaliero");
		// The hourly job is a one-shot delay, the daily one a periodic task.
		assertFalse(((RunnableScheduledFuture<?>) hourly).isPeriodic());
		assertTrue(((RunnableScheduledFuture<?>) daily).isPeriodic());
		assertEquals(4 * 60, hourly.getDelay(TimeUnit.MINUTES), 1);
		// The tolerance of 2 covers the dropped seconds: at 10:15:40 the time saved is "12:15",
		// the delay is about 119.3 minutes, and getDelay truncates it to 119.
		assertEquals(2 * 60, daily.getDelay(TimeUnit.MINUTES), 2);
		// Aborted so neither job fires later in the same JVM.
		SchedulerHandler.abortTask(ProfileType.DH_ARCHIVE, "orario");
		SchedulerHandler.abortTask(ProfileType.CODI_ARCHIVE, "giornaliero");
	}
}
