/*
 * Wraps an OutputStream and reports bytes written for a named file to a TransferMonitor while mail
 * messages are saved. It reports zero on construction, the running count at each crossed 1024-byte
 * boundary, and the full expected size on close, whatever was counted.
 */
package it.renvalor.mail;

import it.renvalor.transferclient.transfer.TransferMonitor;

import java.io.IOException;
import java.io.OutputStream;

public class TransferMonitorOutput extends OutputStream {

    private static final int THRESHOLD = 1024;

    private OutputStream out;
    private TransferMonitor monitor;
    private long count = 0;
    private long fileSizeInBytes;
    private String fileName;
    private long lastThresholdHit = 0;

    public TransferMonitorOutput(OutputStream out, String fileName, long fileSizeInBytes, TransferMonitor monitor) {
        this.out = out;
        this.fileSizeInBytes = fileSizeInBytes;
        this.monitor = monitor;
        this.fileName = fileName;
        this.monitor.progress(fileName, 0, fileSizeInBytes);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // super.write sends each byte through write(int) to the wrapped stream, then the whole len
        // is counted at once; single-byte writes made directly are not counted.
        super.write(b, off, len);
        addBytesAndNotify(len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    private void addBytesAndNotify(int length) {
        addBytesToCount(length);
        notifyIfThresholdHit();
    }

    private void addBytesToCount(int length) {
        count += length;
    }

    private void notifyIfThresholdHit() {
        // Reports at most once per call: writes of 1000 and then 100 bytes reach 1100, and since
        // 1100/1024 = 1 > 0, progress goes out with 1100 and lastThresholdHit becomes 1.
        if (count / THRESHOLD > lastThresholdHit) {
            lastThresholdHit = count / THRESHOLD;
            monitor.progress(fileName, count, fileSizeInBytes);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The wrapped stream is closed before the final report, so if its close throws, the
        // full-size report is skipped.
        out.close();
        monitor.progress(fileName, fileSizeInBytes, fileSizeInBytes);
    }
}
