/*
 * Event marking the end of one file transfer, holding the file name as a string and its size.
 */
package it.renvalor.transferclient.event;

public class FileTransferEndEvent implements Event {

    private long size;
    private String file;

    public FileTransferEndEvent(String src, long fileSize) {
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
