package it.renvalor.transferclient.gui.upload;

import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.gui.upload.task.UploadTask;
import it.renvalor.transferclient.properties.Properties;

/**
 * Observer che, alla fine del job, invoca doFinal sul task con le proprieta'
 * del profilo.
 */
public class SignalJobEndToTask implements TransferEventObserver {

	private Properties properties;
	private UploadTask task;

	public SignalJobEndToTask(UploadTask task, Properties properties) {
		this.task = task;
		this.properties = properties;
	}

	@Override
	public void onEvent(Event ev) {
		// Only JobEndEvent triggers doFinal, which receives the properties loaded for that run.
		// Other events are ignored.
		if (ev instanceof JobEndEvent) {
			task.doFinal(properties);
		}
	}
}
