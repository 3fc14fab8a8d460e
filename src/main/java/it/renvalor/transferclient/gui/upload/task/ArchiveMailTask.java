/*
 * Runs a CODI mail archiving job that needs the account password entered by the user on each run.
 * execute opens a password prompt and blocks the calling thread until the prompt's callback
 * answers. It then either archives mail over SFTP or reports that no password was given. Before
 * archiving, each configured folder without an end date gets today's local midnight. doFinal
 * rounds the end dates to midnight, stores them as the next start dates and saves the CODI_EMAIL
 * profile.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.mail.MailClientFactory;
import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.EmailSftpTransferStrategyConfig;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveMailTask implements UploadTask {

    private String profileName;
    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Lock and wait object shared by the prompt callback and the waiting thread; it guards
     * password and passwordAnswered.
     */
    private Object waitForPassword = new Object();
    private String password;
    /**
     * Kept apart from password because a cancelled prompt answers with null, which must still end
     * the wait.
     */
    private boolean passwordAnswered;

    public ArchiveMailTask(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public void execute(Properties properties, EventNotifier notifier) {
        // The callback may run on another thread. It stores the password (null when the prompt is
        // cancelled) and wakes the waiting thread under the same lock. The same instance serves
        // every scheduled run, so the answer is reset first.
        synchronized (waitForPassword) {
            password = null;
            passwordAnswered = false;
        }
        askForPassword(properties, password -> {
            synchronized (waitForPassword) {
                this.password = password;
                passwordAnswered = true;
                waitForPassword.notifyAll();
            }
        });
        try {
            synchronized (waitForPassword){
                // The loop also absorbs spurious wakeups.
                while (!passwordAnswered) {
                    waitForPassword.wait();
                }
            }
            // password is read outside the lock, but only after the wait loop has taken the lock
            // the callback wrote it under, so the written value is visible here.
            startArchiveMail(password, properties, notifier);
        } catch (InterruptedException e) {
            // When interrupted while waiting, the job is not started and no job events are sent.
            log.log(Level.SEVERE, "interrupted", e);
        }
    }

    private void startArchiveMail(String password, Properties properties, EventNotifier notifier) {
        notifier.notifyEvent(new JobStartEvent());
        // Without a password the job is reported as failed instead of run. Then, and when the mails
        // could not be downloaded, it ends without a JobEndEvent so that doFinal does not move the
        // from-dates past the mails left unread.
        if (password != null) {
            Collection<String> mailFolderList = properties.getListProperty(Property.MAIL_FOLDER_LIST, Collections.emptyList());
            Map<String, String> endDateProperties = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
            // Existing end dates are kept. For example, with the system zone at UTC, a run at
            // 142200000 ms stores 86400000 for a folder that had no end date.
            StreamSupport.stream(mailFolderList).forEach(item -> {
                if (!endDateProperties.containsKey(item)) {
                    Instant endSyncDate = new Date().toInstant();
                    ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
                    long dateTo = Date.from(endDateAtMidNight.toInstant()).getTime();
                    endDateProperties.put(item, "" + dateTo);
                }
            });
            PropertiesHelper.putMapProperty(properties, Property.MAIL_FOLDER_TO_DATE, endDateProperties);
            // A one-element array, because the lambda can only capture effectively final locals;
            // the |= keeps it true once any DownloadMailMessagesFailed passes through.
            boolean[] downloadFailed = { false };
            EventNotifier jobNotifier = EventNotifier.from(ev -> {
                downloadFailed[0] |= ev instanceof DownloadMailMessagesFailed;
                notifier.notifyEvent(ev);
            });
            // Fully qualified because this class has the same simple name. Both the strategy
            // config and the job get jobNotifier, so a failure event from either one is seen.
            new it.renvalor.transferclient.transfer.tasks.ArchiveMailTask(properties, new MailClientFactory(), new EmailSftpTransferStrategyConfig(jobNotifier), jobNotifier).doJob(password);
            if (downloadFailed[0]) {
                return;
            }
        } else {
            notifier.notifyEvent(new DownloadMailMessagesFailed(new IllegalArgumentException("Archiviazione non eseguita perchè non è stata inserita la password dell'account PEC")));
            return;
        }
        notifier.notifyEvent(new JobEndEvent());
    }

    private void askForPassword(Properties properties, Consumer<String> consumer) {
        // The answer comes back through consumer. execute waits until the consumer is called, so
        // if it were never called, execute would wait forever.
        Dialogs.askForAccountPassword(properties, consumer);
    }

    @Override
    public void doFinal(Properties properties) {
        System.out.println("do final called");
        Map<String, String> endDateProperties = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
        // Each end date is rounded down to local midnight; a value that cannot be parsed is logged
        // and carried over unchanged.
        for (Map.Entry<String, String> e : endDateProperties.entrySet()) {
            try {
                Instant endSyncDate = new Date(Long.parseLong(e.getValue())).toInstant();
                ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
                long newValue = Date.from(endDateAtMidNight.toInstant()).getTime();
                e.setValue("" + newValue);
            } catch (Throwable e1) {
                log.log(Level.SEVERE, "unable to update end sync date", e1);
            }
        }
        // The to-dates become MAIL_FOLDER_FROM_DATE and are saved to the CODI_EMAIL profile file,
        // so the profile holds the new start dates rather than this run's end dates.
        properties.removeUserProperty(Property.MAIL_FOLDER_TO_DATE);
        PropertiesHelper.putMapProperty(properties, Property.MAIL_FOLDER_FROM_DATE, endDateProperties);
        properties.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.CODI_EMAIL, profileName));
    }

    @Override
    public Path getOutputLogFile(Properties properties) {
        // The name is the current epoch millis, an underscore and the profile name, placed in the
        // CODI_EMAIL log folder.
        return ProfileType.CODI_EMAIL.getLogFolder().resolve(System.currentTimeMillis() + "_" + profileName + ".log");
    }
}
