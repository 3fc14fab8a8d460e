/*
 * Shows one upload job as it runs: on load it submits the UploadTask to the shared scheduler, with
 * an EventNotifier that feeds this controller, a file log observer and SignalJobEndToTask. Each
 * event reaching onEvent is moved to the FX thread, printed as a timestamped line through
 * EventPrinter, and then passed by reflection to the handleEvent overload for its exact class.
 * Transfer start events add a progress row whose controller stays in a map until the file's end
 * event or the job's end. A report with failed e-mails offers a retry that swaps in a
 * SendReportTask and resubmits it, and State switches the stop and index buttons between running
 * and idle.
 */
package it.renvalor.transferclient.gui.controller;

import com.jcraft.jsch.JulLogger;
import com.jcraft.jsch.JSch;

import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.EndDecypherEvent;
import it.renvalor.transferclient.event.ErrorDecypherEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferProgressEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.event.observer.EventPrinter;
import it.renvalor.transferclient.event.observer.EventPrinterListener;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.upload.JobScheduler;
import it.renvalor.transferclient.gui.upload.SignalJobEndToTask;
import it.renvalor.transferclient.gui.upload.task.SendReportTask;
import it.renvalor.transferclient.gui.upload.task.UploadTask;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.model.EmailTransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.Report;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.mail.Message;
import javax.mail.MessagingException;

public class UploadController implements Initializable, TransferEventObserver, EventPrinterListener {

    private enum State {
        WORKING,
        IDLE;
    }

    @FXML
    Button indexButton;
    @FXML
    Button stopButton;
    @FXML
    ScrollPane scrollPane;
    @FXML
    VBox vBox;
    @FXML
    Label appNameLabel;
    /**
     * Keyed by the file name carried by the transfer events; only files with an entry here receive
     * progress updates.
     */
    private Map<String, FileProgressController> transferControllers = new HashMap<>();
    private Logger log = Logger.getLogger(UploadController.class.getName());
    private ScheduledExecutorService executor = JobScheduler.getScheduler();
    private Properties properties;
    private UploadTask task;
    private EventPrinter eventPrinter;
    /**
     * Handle to the most recently submitted job, used by stopProcessing to cancel it.
     */
    private Future<?> currentJob;

    public UploadController(Properties properties, UploadTask task) {
        super();

        this.properties = properties;
        this.task = task;
        this.eventPrinter = new EventPrinter(this);
    }

    @FXML
    public void goToActions(ActionEvent event) throws IOException {
        FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible means the hidden stop button takes no space in the layout.
        stopButton.managedProperty().bind(stopButton.visibleProperty());
        // Setting IDLE before the null check leaves the buttons usable if the method returns early
        // without starting a job.
        setState(State.IDLE);
        if (properties == null) {
            Dialogs.error("Fatal properties = null");
            log.severe("Fatal properties = null");
            return;
        }

        // Boolean.valueOf accepts "true" in any case; any other value or a missing property leaves
        // JSch logging untouched.
        properties.ifProperty(Property.JSCH_DEBUG, (value) -> {
            if (Boolean.valueOf(value)) {
                JSch.setLogger(new JulLogger());
            }
        });

        // Binding both the maximum and the current scroll value to the content height keeps the
        // view at the bottom as lines and rows are added.
        scrollPane.vmaxProperty().bind(vBox.heightProperty());
        scrollPane.vvalueProperty().bind(vBox.heightProperty());
        setState(State.WORKING);
        // The job runs on a scheduler thread, and its events come back through onEvent from that
        // thread, not the FX thread.
        currentJob = executor.submit(() -> {
            task.execute(properties, EventNotifier.from(this, new FileLogEventObserver(task.getOutputLogFile(properties)),
                    new SignalJobEndToTask(task, properties)));
        });
    }

    @Override
    public void onEvent(Event ev) {
        log.finest("Received event: " + ev);

        // Printing and every handler touch the scene graph, so they are deferred to the FX thread.
        Platform.runLater(() -> {
            eventPrinter.printEvent(ev);

            try {
                // dispatch to the handleEvent overload matching the event's runtime type
                Method m = this.getClass().getDeclaredMethod("handleEvent", new Class[]{ev.getClass()});
                m.invoke(this, ev);
            } catch (NoSuchMethodException e) {
                log.warning("no handler found for event : " + ev);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Unexpected error during event handle", e);
            }
        });
    }

    @FXML
    public void openAbout(ActionEvent event) throws IOException {
        FxUtils.openAbout(UploadController.class);
    }

    @FXML
    public void startProcessing(ActionEvent event) {

    }

    @FXML
    public void stopProcessing(ActionEvent event) {
        // cancel(true) interrupts the running job, but the buttons return to idle at once, whether
        // or not the job actually reacts to the interrupt.
        currentJob.cancel(true);
        setState(State.IDLE);
    }

    /**
     * Adds one line to the log area; it changes the scene graph, so it must run on the FX thread,
     * as it does when reached from onEvent.
     */
    public void appendText(String text, String style) {
        Text t = new Text();
        t.setStyle(style);

        // prefix il testo con la data
        text = String.format(new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss]:").format(new Date()) + " %s", text);
        t.setText(text);

        TextFlow textFlow = new TextFlow(t);
        vBox.getChildren().add(textFlow);
    }

    private void appendTransfer(FileTransferStartEvent ev) {
        // Each start event inflates a fresh row, and storing its controller under the file name
        // replaces any earlier row registered for the same name.
        FXMLLoader loader = new FXMLLoader(UploadController.class.getResource("/resources/layout/fileprogress.fxml"));
        try {
            Parent root = loader.load();
            transferControllers.put(ev.getFile(), loader.getController());
            updateTransfer(ev.getFile(), 0, ev.getSize());
            FileProgressController c = transferControllers.get(ev.getFile());
            c.updateProgress(0, ev.getSize());
            vBox.getChildren().add(root);
        } catch (IOException e) {
            log.log(Level.SEVERE, "inflating error", e);
        }
    }

    private void endTransfer(FileTransferEndEvent ev) {
        // Only the map entry is removed: the row stays on screen, but later progress events for
        // that file are ignored.
        transferControllers.remove(ev.getFile());
    }

    /**
     * Replacing the task field means the next retry and the output log file path both come from
     * the SendReportTask; the report path reaches that task through the volatile REPORT_TO_SEND
     * property.
     */
    private void retrySendReport(Report<?> report) throws IOException {
        setState(State.WORKING);
        properties.ifProperty(Property.JSCH_DEBUG, (value) -> {
            if (Boolean.valueOf(value)) {
                JSch.setLogger(new JulLogger());
            }
        });

        this.task = new SendReportTask(report);
        properties.putVolatile(Property.REPORT_TO_SEND, report.getReportPath().toString());

        currentJob = executor.submit(() -> {
            task.execute(properties, EventNotifier.from(this, new FileLogEventObserver(task.getOutputLogFile(properties)),
                    new SignalJobEndToTask(task, properties)));
        });
    }

    private void setState(State state) {
        switch (state) {
            case WORKING:
                stopButton.setVisible(true);
                indexButton.setDisable(true);
                break;
            case IDLE:
                stopButton.setVisible(false);
                indexButton.setDisable(false);
                break;
        }
    }

    private void updateTransfer(FileTransferProgressEvent ev) {
        updateTransfer(ev.getFile(), ev.getProgress(), ev.getSize());
    }

    /**
     * Events for files with no registered row are dropped, e.g. progress arriving after the file's
     * end event or after the job has ended.
     */
    private void updateTransfer(String file, long progress, long size) {
        if (transferControllers.containsKey(file)) {
            FileProgressController c = transferControllers.get(file);
            c.updateProgress(progress, size);
        }
    }

    protected void handleEvent(DownloadMailMessagesFailed ev) {
        setState(State.IDLE);
    }

    protected void handleEvent(EndDecypherEvent ev) {
        try {
            Desktop.getDesktop().open(ev.getDestination());
        } catch (IOException e) {
            eventPrinter.printEvent(new ErrorDecypherEvent(ev.getDestination(), e.getMessage()));
        }
    }

    protected void handleEvent(FileTransferEndEvent ev) {
        endTransfer(ev);
    }

    protected void handleEvent(FileTransferProgressEvent ev) {
        updateTransfer(ev);
    }

    protected void handleEvent(FileTransferStartEvent ev) {
        appendTransfer(ev);
    }

    /**
     * Clearing the map stops updates to all rows from the finished job, while the rows themselves
     * stay visible.
     */
    protected void handleEvent(JobEndEvent ev) {
        transferControllers.clear();
        setState(State.IDLE);
    }

    /**
     * Lists one line per failed EmailTransferElement, formatted as short localized date-time,
     * dash, subject; the date is the received date or, when that is missing, the sent date. Failed
     * elements of other types are skipped in the list but still counted in the header text.
     */
    protected void handleEvent(ReportEvent ev) throws MessagingException {
        if (ev.getReport().getFailed().size() > 0) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Errore!");
            alert.setHeaderText("Errore durante l'archiviazione di alcune e-mail PEC");
            alert.setContentText(String.format("Ci sono %1$d e-mail PEC non inviate", ev.getReport().getFailed().size()));

            Label label = new Label("E-mail PEC non inviate:");
            StringBuilder sb = new StringBuilder();
            DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.getDefault());
            for (Object failed : ev.getReport().getFailed()) {
                if (!(failed instanceof EmailTransferElement)) {
                    continue;
                }
                EmailTransferElement el = (EmailTransferElement) failed;
                try {
                    Message m = el.toMessage();
                    Date date = m.getReceivedDate() == null ? m.getSentDate() : m.getReceivedDate();

                    if (date != null) {
                        LocalDateTime localDate = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                        sb.append(localDate.format(formatter) + " - " + m.getSubject() + "\n");
                    } else {
                        sb.append("Data non disponibile - " + m.getSubject() + "\n");
                    }
                } catch (IOException | MessagingException e) {
                    log.log(Level.SEVERE, "impossibile caricare l'email", e);
                    sb.append("Impossibile caricare la mail\n");
                }
            }

            TextArea textArea = new TextArea(sb.toString());
            textArea.setEditable(false);
            textArea.setWrapText(true);

            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(textArea, Priority.ALWAYS);
            GridPane.setHgrow(textArea, Priority.ALWAYS);

            GridPane expContent = new GridPane();
            expContent.setMaxWidth(Double.MAX_VALUE);
            expContent.add(label, 0, 0);
            expContent.add(textArea, 0, 1);

            alert.getDialogPane().setExpandableContent(expContent);

            // The default buttons are replaced so that only the retry button carries OK_DONE,
            // which the result check below relies on.
            alert.getButtonTypes().clear();
            alert.getButtonTypes().add(new ButtonType("Riprova", ButtonBar.ButtonData.OK_DONE));
            alert.getButtonTypes().add(ButtonType.CANCEL);

            // Blocks until the alert closes; only the retry button starts retrySendReport, while
            // Cancel or closing the window does nothing.
            Optional<ButtonType> result = alert.showAndWait();
            result.ifPresent((e) -> {
                System.out.println(e);
                if (ButtonBar.ButtonData.OK_DONE.equals(e.getButtonData())) {
                    try {
                        System.out.println("retrying");
                        this.retrySendReport(ev.getReport());
                    } catch (IOException e1) {
                        Dialogs.error("Impossibile rinviare i files", e1);
                    }
                }
            });
        } else {
            // The count shown is the size of the report's transferred list.
            Dialogs.info("Files archiviati con successo", String.format("Sono state archiviate %1$d email", ev.getReport().getTransferred().size()));
        }
    }
}
