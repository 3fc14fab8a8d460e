/*
 * Contract for a scheduled job: execute runs it with events, doFinal finishes with the properties,
 * and getOutputLogFile names its log.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;

import java.nio.file.Path;

public interface UploadTask {
    void execute(Properties properties, EventNotifier notifier);

    void doFinal(Properties properties);

    Path getOutputLogFile(Properties properties);
}
