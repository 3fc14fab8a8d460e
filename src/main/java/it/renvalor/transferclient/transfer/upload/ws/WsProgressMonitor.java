/*
 * Turns the progress callbacks of a Fatel upload into start, progress and end transfer events for
 * one source path.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.fatel.ws.ProgressMonitor;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferProgressEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;

import java.nio.file.Path;

public class WsProgressMonitor implements ProgressMonitor {
    private EventNotifier eventNotifier;
    private String src;
    private boolean alreadyStarted = false;

    public WsProgressMonitor(Path src, EventNotifier eventNotifier) {
        this.eventNotifier = eventNotifier;
        this.src = src.toString();
    }

    @Override
    public void progress(long progress, long total) {
        // For the calls (0,100), (50,100) and (100,100), the events are start, progress 50, then
        // progress 100 followed by end. A repeated (0,100) after the start falls through to a
        // plain progress event. When total is 0, the first (0,0) call only sends start.
        if (progress == 0 && !this.alreadyStarted) {
            this.eventNotifier.notifyEvent(new FileTransferStartEvent(this.src, total));
            this.alreadyStarted = true;
        } else if (progress == total) {
            this.eventNotifier.notifyEvent(new FileTransferProgressEvent(this.src, progress, total));
            this.eventNotifier.notifyEvent(new FileTransferEndEvent(this.src, total));
        } else {
            this.eventNotifier.notifyEvent(new FileTransferProgressEvent(this.src, progress, total));
        }
    }
}
