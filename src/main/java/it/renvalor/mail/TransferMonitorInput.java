/*
 * Wraps an InputStream and reports read progress for a named file to a TransferMonitor. It reports
 * zero on construction, the running byte count each time another 1024-byte boundary is crossed,
 * and the full size on close.
 */
package it.renvalor.mail;

import it.renvalor.transferclient.transfer.TransferMonitor;

import java.io.IOException;
import java.io.InputStream;

public class TransferMonitorInput extends InputStream{

    private static final int THRESHOLD = 1024;

    private InputStream in;
    private TransferMonitor monitor;
    private long count = 0;
    private long fileSizeInBytes;
    private String fileName;
    private long lastThresholdHit = 0;

    public TransferMonitorInput(InputStream in, String fileName, long fileSizeInBytes, TransferMonitor monitor) {
        this.in = in;
        this.fileSizeInBytes = fileSizeInBytes;
        this.monitor = monitor;
        this.fileName = fileName;
        this.monitor.progress(fileName, 0, fileSizeInBytes);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // super.read fills the array through read(), one byte at a time from the wrapped stream;
        // only bytes read through this array method are counted.
        int result = super.read(b, off, len);
        if (result > 0) {
            addBytesAndNotify(result);
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    private void addBytesAndNotify(int length) {
        addBytesToCount(length);
        notifyIfThresholdHit();
    }

    private void addBytesToCount(int length) {
        count += length;
    }

    private void notifyIfThresholdHit() {
        // Integer division counts whole KiB: reads of 600 and then 600 bytes make count 1200, and
        // since 1200/1024 = 1 > 0 there is one report of 1200. A single 5000-byte read reports
        // once and moves the mark to 4.
        if (count / THRESHOLD > lastThresholdHit) {
            lastThresholdHit = count / THRESHOLD;
            monitor.progress(fileName, count, fileSizeInBytes);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        in.close();
        monitor.progress(fileName, fileSizeInBytes, fileSizeInBytes);
    }
}
