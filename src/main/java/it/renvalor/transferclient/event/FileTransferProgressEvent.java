/*
 * Progress event for one file transfer, holding the file name, the progress so far and the total
 * size, all set at construction.
 */
package it.renvalor.transferclient.event;

public class FileTransferProgressEvent implements Event {

    private long size;
    private String file;
    private long progress;

    /**
     * The arguments go name, progress, size; swapping the two longs still compiles.
     */
    public FileTransferProgressEvent(String src, long progress, long fileSize) {
        this.file = src;
        this.size = fileSize;
        this.progress = progress;
    }

    public long getSize() {
        return size;
    }

    public String getFile() {
        return file;
    }

    public long getProgress() {
        return progress;
    }
}
