/*
 * Event marking the start of one file transfer, with the same name and size pair as
 * FileTransferEndEvent.
 */
package it.renvalor.transferclient.event;

public class FileTransferStartEvent implements Event {

    private long size;
    private String file;

    public FileTransferStartEvent(String src, long fileSize) {
        this.file = src;
        this.size = fileSize;
    }

    public long getSize() {
        return size;
    }

    public String getFile() {
        return file;
    }

}
