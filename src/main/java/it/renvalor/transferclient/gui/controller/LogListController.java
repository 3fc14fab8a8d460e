/*
 * Lists log files from one or more directories in a table, one row per Path, with columns derived
 * from each file's name and contents. initialize binds the table to the shared logFiles list,
 * installs the cell value factories, makes the date column the descending sort key and then starts
 * asyncLoadLogs. That method scans the directories on a background thread and hands each matching
 * file to addLogFile, which adds it and re-sorts the table on the JavaFX application thread. The
 * report and state cells open the file with ReverseLineFileReader each time their value is
 * computed.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.LogTableCell;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.log.utils.ReverseLineFileReader;
import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class LogListController implements Initializable{
	
	/**
	 * Shared by the date cell factory and the date comparator, so the text shown in the date
	 * column can be parsed back for sorting.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	@FXML TableView<Path> table;
	@FXML TableColumn<Path, String> logReportColumn;
	@FXML TableColumn<Path, Path> actionsColumn;
	@FXML TableColumn<Path, String> logStateColumn;
	@FXML TableColumn<Path, String> logAccountColumn;
	@FXML TableColumn<Path, String> logDateColumn;
	
	/**
	 * Backing list of the table; it is only changed inside Platform.runLater, so every update runs
	 * on the JavaFX application thread.
	 */
	private ObservableList<Path> logFiles = FXCollections.observableArrayList();
	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Directories are scanned in order; an empty array leaves the table empty, and a directory
	 * that does not exist is skipped.
	 */
	private Path[] logDirs;
	
	public LogListController(Path... logDirs) {
		this.logDirs = logDirs;
	}
	
    @FXML
    public void back(ActionEvent event) throws IOException {
    	FxUtils.loadScene(((Node)event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
    }
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		table.setItems(logFiles);
		
		logReportColumn.setCellValueFactory(cellData -> {
			// Shows the first line the reader returns, with everything up to and including the
			// first ": " removed, so "INFO: done" becomes "done". A line that starts with ": "
			// (index 0) or has no separator is shown unchanged, and null is passed through.
			try (ReverseLineFileReader reader = new ReverseLineFileReader(cellData.getValue())) {
				String lastLine = reader.readLine();
				
				if(lastLine != null && lastLine.indexOf(": ") > 0) {
					lastLine = lastLine.substring(lastLine.indexOf(": ") + 2);
				}
				
				return new ReadOnlyStringWrapper(lastLine);
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to read file", e);
				return new ReadOnlyStringWrapper("impossibile leggere il file: " + cellData.getValue().toString());
			}
		});
		
		// File names are expected as "<epoch millis>_<account>.log". For example,
		// "1500000000000_acct_1.log" gives the account "acct_1".
		logAccountColumn.setCellValueFactory(cellData -> {
			return new ReadOnlyStringWrapper(cellData.getValue().getFileName().toString()
					.substring(cellData.getValue().getFileName().toString().indexOf("_") + 1,
					cellData.getValue().getFileName().toString().length()
					- ".log".length()));
		});
		
		// Sorting parses the shown strings back to dates because comparing "dd/MM/yyyy" text would
		// order rows by day first; two values that fail to parse compare as equal.
		logDateColumn.setComparator((value1, value2) -> {
			try {
				return LOG_DATE_FORMAT.parse(value1).compareTo(LOG_DATE_FORMAT.parse(value2));
			} catch (ParseException e) {
				return 0;
			}
		});
		logDateColumn.setCellValueFactory(cellData -> {
			// The part before the first "_" must be epoch milliseconds. Otherwise parseLong throws.
			Date date = new Date(Long.parseLong(cellData.getValue().getFileName().toString().substring(0, cellData.getValue().getFileName().toString().indexOf("_"))));
			return new ReadOnlyStringWrapper(String.format(LOG_DATE_FORMAT.format(date)));
		});
		
		logStateColumn.setCellValueFactory(cellData -> {
			// Reads lines until one starts with "-". The row reads Errore only if that line equals
			// the style string below exactly, and Successo otherwise, including when no such line
			// exists and line ends as null.
			try (ReverseLineFileReader reader = new ReverseLineFileReader(cellData.getValue())) {
				String line;
				while((line = reader.readLine()) != null){
					if(line.startsWith("-")) {
						break;
					}
				}	
				
				return new ReadOnlyStringWrapper("-fx-fill: #e60000;-fx-font-weight:bold;".equals(line) ? "Errore" : "Successo");
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to read file", e);
				return new ReadOnlyStringWrapper("impossibile leggere il file: " + cellData.getValue().toString());
			}
		});
				
		// The action cell receives the Path itself, so LogTableCell can act on the file.
		actionsColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
		actionsColumn.setCellFactory(column -> new LogTableCell());
		
		// Newest first; adding the column to the sort order lets table.sort() in addLogFile keep
		// that order as rows arrive.
		logDateColumn.setSortType(TableColumn.SortType.DESCENDING);
		table.getSortOrder().add(logDateColumn);
		
		asyncLoadLogs();
	}
	
	private void asyncLoadLogs() {
		/* do this asyncronously*/
		new Thread(() -> {
			// An IOException only ends the listing of its own directory; the loop goes on with the
			// next one.
			for(Path logDir: logDirs) {
				if(Files.exists(logDir)) {
					try (DirectoryStream<Path> dirStream =
							Files.newDirectoryStream(logDir,
									path -> {
										// Only regular files whose extension matches "log"
										// ignoring case are kept, which fits the account column
										// trimming four characters from the name.
										return Files.isRegularFile(path) &&
												Extensions.checkExtensionIgnoreCase(path.getFileName().toString(), "log");
									})) {
						dirStream.forEach(this::addLogFile);
					} catch (IOException e) {
						// Logged here, and the dialog is posted with runLater because this code
						// runs on the background thread.
						log.log(Level.SEVERE, "unable to load logs from directory: " + logDir, e);
						/* Show error dialog */
						Platform.runLater(() -> Dialogs.error("impossibile caricare i log dalla directory: " + logDir, e));
					}
				}
			}
		}).start();
	}
	
	private void addLogFile(Path p) {
		// Each file is added and the table re-sorted in its own runLater, so rows appear one by
		// one while scanning continues.
		Platform.runLater(() -> {
			logFiles.add(p);
			table.sort();
		});
	}

}
