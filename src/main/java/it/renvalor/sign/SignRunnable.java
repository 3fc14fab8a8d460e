/*
 * Contract for a Runnable that signs a block of files and reports outcomes per label.
 */
package it.renvalor.sign;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public interface SignRunnable extends Runnable {
    /**
     * Interface fields are static, so these totals are shared by all instances and threads.
     */
    AtomicLong TIME_HASH = new AtomicLong(0);
    AtomicLong TIME_CALL = new AtomicLong(0);

    int getThreadID();

    void setProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword);

    HashMap<String, String> getEsiti();

    File getOutFile(String label);

    String getEsito(String label);

    void setSignMode(SignMode signMode);
}
