package it.renvalor.transferclient.gui.upload;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Utility static class utilizzata dal programma per schedulare i job tramite
 * una ScheduledExecutorService a thread singolo.
 *
 */
public class JobScheduler {
	/**
	 * One thread only, so all scheduled jobs run one after another and a long job delays the rest.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public static ScheduledExecutorService getScheduler() {
		return scheduler;
	}
}
