/*
 * Progress event that holds two counts, both fixed in the constructor.
 */
package it.renvalor.transferclient.event;

public class DownloadMailMessageProgress implements Event {

    private long fileSize;
    private long progress;

    /**
     * Arguments come as progress first and then size, which is the reverse of the field order.
     */
    public DownloadMailMessageProgress(long progress, long fileSizeInBytes) {
        this.progress = progress;
        this.fileSize = fileSizeInBytes;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getProgress() {
        return progress;
    }
}
