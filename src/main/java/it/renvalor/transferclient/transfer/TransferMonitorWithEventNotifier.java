/*
 * Turns progress callbacks into start, progress and end events.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferProgressEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;

public class TransferMonitorWithEventNotifier implements TransferMonitor {

	private EventNotifier notifier;
	/**
	 * Once set, this flag is never cleared, so one monitor instance sends a start event only for
	 * the first zero count it receives.
	 */
	private boolean alreadyStarted = false;

	public TransferMonitorWithEventNotifier(EventNotifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public void progress(String fileName, long count, long fileSizeInBytes) {
		if (count == 0 && !alreadyStarted) {
			notifier.notifyEvent(new FileTransferStartEvent(fileName, fileSizeInBytes));
			alreadyStarted = true;
		}
		notifier.notifyEvent(new FileTransferProgressEvent(fileName, count, fileSizeInBytes));
		// The end event needs the count to equal the size exactly. For a zero-byte file, one call
		// with count 0 sends start, progress and end.
		if (count == fileSizeInBytes) {
			notifier.notifyEvent(new FileTransferEndEvent(fileName, fileSizeInBytes));
		}
	}

}
