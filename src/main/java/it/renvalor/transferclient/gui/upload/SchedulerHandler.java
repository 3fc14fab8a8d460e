package it.renvalor.transferclient.gui.upload;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.task.ArchiveAndDownloadDhFileTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveDhMailTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveFileTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveMailTask;
import it.renvalor.transferclient.gui.upload.task.RecoverReportTask;
import it.renvalor.transferclient.gui.upload.task.UploadTask;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.DhMailReportHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class per la gestione degli upload schedulati. Ogni profilo puo'
 * avere al massimo un upload schedulato.
 *
 */
public class SchedulerHandler {
	/**
	 * Repeat period for the daily schedule, counted in minutes.
	 */
	private static final int MINUTES_IN_DAY = 24 * 60;

	private static Logger log = Logger.getLogger(SchedulerHandler.class.getName());

	/**
	 * Mantieni traccia degli upload schedulati per nome profilo: Map {Tipo del
	 * Profilo -> Map {Nome del profilo -> task schedulato}}
	 */
	private static Map<ProfileType, Map<String, Future<?>>> scheduleMap = new HashMap<>();

	/**
	 * Schedula tutti i task per ogni profilo di ogni tipo
	 */
	public static void init() {
		// A failure for one profile, or for one profile type, is logged and the remaining profiles
		// are still scheduled.
		for (ProfileType type : ProfileType.values()) {
			try {
				for (String name : ProfileHelper.getProfileNames(type)) {
					try {
						reschedule(type, name);
					} catch (Exception e) {
						log.log(Level.SEVERE, "impossibile schedulare: " + type + " " + name, e);
					}
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "impossibile leggere i profili: " + type, e);
			}
		}
	}

	/**
	 * Rischedula il task specifico, ad esempio dopo che e' stato creato un profilo
	 * con i parametri di schedulazione o dopo che si sono cambiati
	 */
	public static void reschedule(ProfileType type, String name) throws IOException {

		// DH profiles keep an hourly rate (SCHEDULE_HOURLY_RATE) instead of a daily time.
		if (type == ProfileType.DH_EMAIL || type == ProfileType.DH_ARCHIVE) {
			scheduleAtNextTimeInterval(type, name);
			return;
		}

		// Cancelling first keeps a single schedule per profile. If SCHEDULE_TIME is absent, the
		// profile ends up with no schedule at all.
		abortTask(type, name);

		new Properties(ProfileHelper.loadProfile(type, name)).ifProperty(Property.SCHEDULE_TIME, value -> {

			/**
			 * Crea il task con la logica diversa a seconda del tipo di profilo e
			 * lancialo ad un tempo definito (schedule). Per ogni profilo tiene traccia
			 * dell'azione in corso con Map<NomeProfilo, Task>:
			 */
			UploadTask task;
			switch (type) {
			case CODI_EMAIL: {
				task = new RecoverReportTask(new CodiMailReportHandler(), name, new ArchiveMailTask(name));
				break;
			}
			case CODI_ARCHIVE: {
				task = new ArchiveFileTask(name);
				break;
			}
			case DH_EMAIL: {
				task = new RecoverReportTask(new DhMailReportHandler(), name, new ArchiveDhMailTask(name));
				break;
			}
			case DH_ARCHIVE: {
				task = new ArchiveAndDownloadDhFileTask(name);
				break;
			}
			// Not reachable with the four types handled above. A new ProfileType needs a case here
			// and in scheduleAtNextTimeInterval.
			default: {
				Dialogs.error("Profilo non gestito: " + type);
				log.severe("Profilo non gestito: " + type);
				throw new IllegalStateException("Profilo non gestito: " + type);
			}
			}

			// fai partire il task
			Future<?> scheduledTask = submitTask(value, task, type, name);
			if (!scheduleMap.containsKey(type)) {
				scheduleMap.put(type, new HashMap<>());
			}
			scheduleMap.get(type).put(name, scheduledTask);
		});
	}

	/**
	 * Crea il task e lo sottomette alla ScheduledExecutorService
	 * 
	 * @param time        : orario HH:mm in cui lanciare lo schedule
	 * @param task        : UploadTask implementato al momento in base al tipo di
	 *                    profilo
	 * @param type,profileName:  utilizzate per fare display di un log
	 */
	private static Future<?> submitTask(String time, UploadTask task, ProfileType type, String profileName) {

		// Expects "HH:mm", so "08:30" gives 8 and 30. A non-numeric part throws
		// NumberFormatException, and an hour outside 0-23 makes withHour throw.
		String[] hhmm = time.split(":");
		if (hhmm.length != 2) {
			throw new IllegalStateException("invalid time format: " + time);
		}

		int hours = Integer.parseInt(hhmm[0]);
		int minutes = Integer.parseInt(hhmm[1]);

		long minutesFromNow = calculateNextScheduleFromNow(hours, minutes);
		log.info("scheduling task for profile: " + type + " " + profileName + " in " + minutesFromNow + " minutes");

		// Every failure is caught inside the job. An exception escaping scheduleAtFixedRate would
		// stop all later daily runs, while a return skips only this run.
		return JobScheduler.getScheduler().scheduleAtFixedRate(() -> {
			// carica le proprieta' ad ogni esecuzione nel caso siano state cambiate tra un
			// avvio e l'altro
			Properties properties;
			try {
				properties = new Properties(ProfileHelper.loadProfile(type, profileName));
				properties.putAllVolatile(ArchiveServerHelper.loadServerSettings(type.getArchiveServerType(),
						properties.getPropertyOrThrow(Property.ARCHIVE_SERVER)));
			} catch (IOException e) {
				log.log(Level.SEVERE, "unexpected error", e);
				return;
			} catch (MissingPropertyException e) {
				log.log(Level.SEVERE, "nessun server di archiviazione", e);
				return;
			}

			// imposta gli observer: segnalazione di fine job al task e log su file
			EventNotifier notifier = EventNotifier.from(new TransferEventObserver[] {
					new SignalJobEndToTask(task, properties),
					new FileLogEventObserver(task.getOutputLogFile(properties)) });

			try {
				task.execute(properties, notifier);
			} catch (Exception e) {
				log.log(Level.SEVERE, "unexpected error", e);
				notifier.notifyEvent(new ErrorEvent("unexpected error: " + e.getMessage()));
			}
		}, minutesFromNow, MINUTES_IN_DAY, TimeUnit.MINUTES);
	}

	private static long calculateNextScheduleFromNow(int hours, int minutes) {
		LocalDateTime now = LocalDateTime.now();

		// Seconds are kept from now. At 10:15:40 with target 08:30, the time is 08:30:40, which is
		// earlier, so it moves to the next day: 1335 minutes.
		LocalDateTime time = now.withHour(hours).withMinute(minutes);

		if (time.isBefore(now)) {
			time = time.plus(1, ChronoUnit.DAYS);
		}

		// The result is truncated to whole minutes. A target in the current minute, not yet
		// passed, gives 0 and runs at once.
		return now.until(time, ChronoUnit.MINUTES);
	}

	/**
	 * Cancella tutta la schedulazione del task relativo al profilo e non piu'
	 * eseguire a cadenza regolare
	 */
	public static void abortTask(ProfileType type, String name) {
		// Does nothing when no task is recorded. cancel(true) also interrupts a run in progress.
		if (scheduleMap.containsKey(type) && scheduleMap.get(type).containsKey(name)) {
			log.info("deleting task for profile: " + type + " " + name);
			scheduleMap.get(type).get(name).cancel(true);
		}
	}

	/**
	 * Schedula un task all'ora successiva/prossima in base al parametro di numero
	 * di ore impostato come parametro
	 */
	public static void scheduleAtNextTimeInterval(ProfileType type, String name) throws IOException {
		// Uses cancel(false), so a run already executing is allowed to finish. If
		// SCHEDULE_HOURLY_RATE is absent, nothing new is scheduled.
		abortTaskIfNotRunning(type, name);

		new Properties(ProfileHelper.loadProfile(type, name)).ifIntProperty(Property.SCHEDULE_HOURLY_RATE, value -> {

			UploadTask task;
			switch (type) {
			case CODI_EMAIL: {
				task = new RecoverReportTask(new CodiMailReportHandler(), name, new ArchiveMailTask(name));
				break;
			}
			case CODI_ARCHIVE: {
				task = new ArchiveFileTask(name);
				break;
			}
			case DH_EMAIL: {
				task = new RecoverReportTask(new DhMailReportHandler(), name, new ArchiveDhMailTask(name));
				break;
			}
			case DH_ARCHIVE: {
				task = new ArchiveAndDownloadDhFileTask(name);
				break;
			}
			default: {
				Dialogs.error("Profilo non gestito: " + type);
				log.severe("Profilo non gestito: " + type);
				throw new IllegalStateException("Profilo non gestito: " + type);
			}
			}

			// Replaces any future stored for this profile, including a daily one set up by
			// reschedule.
			Future<?> scheduledTask = submitNextTaskWithinHours(value, task, type, name);
			if (!scheduleMap.containsKey(type)) {
				scheduleMap.put(type, new HashMap<>());
			}
			scheduleMap.get(type).put(name, scheduledTask);
		});
	}

	private static void abortTaskIfNotRunning(ProfileType type, String name) {
		if (scheduleMap.containsKey(type) && scheduleMap.get(type).containsKey(name)) {
			log.info("deleting task for profile: " + type + " " + name);
			scheduleMap.get(type).get(name).cancel(false);
		}
	}

	private static Future<?> submitNextTaskWithinHours(int value, UploadTask task, ProfileType type,
			String profileName) {

		log.info("scheduling task for profile: " + type + " " + profileName + " in " + value + " hours");
		// Runs once after the given hours and does not repeat. A further run needs another call to
		// this method.
		return JobScheduler.getScheduler().schedule(() -> {
			// carica le proprieta' ad ogni esecuzione nel caso siano state cambiate tra un
			// avvio e l'altro
			Properties properties;
			try {
				properties = new Properties(ProfileHelper.loadProfile(type, profileName));
				properties.putAllVolatile(ArchiveServerHelper.loadServerSettings(type.getArchiveServerType(),
						properties.getPropertyOrThrow(Property.ARCHIVE_SERVER)));
			} catch (IOException e) {
				log.log(Level.SEVERE, "unexpected error", e);
				return;
			} catch (MissingPropertyException e) {
				log.log(Level.SEVERE, "nessun server di archiviazione", e);
				return;
			}

			// imposta gli observer: segnalazione di fine job al task e log su file
			EventNotifier notifier = EventNotifier.from(new TransferEventObserver[] {
					new SignalJobEndToTask(task, properties),
					new FileLogEventObserver(task.getOutputLogFile(properties)) });

			try {
				task.execute(properties, notifier);
			} catch (Exception e) {
				log.log(Level.SEVERE, "unexpected error", e);
				notifier.notifyEvent(new ErrorEvent("unexpected error: " + e.getMessage()));
			}
		}, value, TimeUnit.HOURS);
	}
}
