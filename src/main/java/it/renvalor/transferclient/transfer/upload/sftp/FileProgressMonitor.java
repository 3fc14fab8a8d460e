/*
 * Turns JSch transfer callbacks into start, progress and end events for one file at a time on the
 * given notifier.
 */
package it.renvalor.transferclient.transfer.upload.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferProgressEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;

public class FileProgressMonitor implements SftpProgressMonitor {

	/**
	 * Total size that JSch passes to init; it is echoed in every progress event and in the end
	 * event.
	 */
	private long max;
	private String src;
	private long progress = 0;
	private EventNotifier eventNotifier;

	public FileProgressMonitor(EventNotifier eventNotifier) {
		this.eventNotifier = eventNotifier;
	}

	@Override
	public void init(int op, String src, String dest, long max) {
		this.src = src;
		this.max = max;
		eventNotifier.notifyEvent(new FileTransferStartEvent(src, max));
	}

	@Override
	public boolean count(long count) {
		// The count argument is the size of each chunk, so the running sum gives the bytes sent so
		// far for the current file.
		progress += count;
		eventNotifier.notifyEvent(new FileTransferProgressEvent(src, progress, max));
		// Returning true tells JSch to keep transferring; this monitor never cancels.
		return true;
	}

	@Override
	public void end() {
		// The values are copied before the reset, and the fields are cleared, so the same instance
		// can track the next file.
		String file = src;
		long size = max;
		src = null;
		max = 0;
		progress = 0;
		eventNotifier.notifyEvent(new FileTransferEndEvent(file, size));
	}

}
