/*
 * Shows, for every CODI_EMAIL profile, a tree of its reports and each report's failed messages.
 * initialize fills a hidden root synchronously with one account node per profile that has reports,
 * then selects the first report of the first account in a later runLater. addReportsToTree turns
 * each failed EmailTransferElement into a leaf labelled with its date and subject, and finally
 * orders the account's reports by date.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.gui.utils.ReportTreeCell;
import it.renvalor.transferclient.model.EmailTransferElement;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.Report;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Control;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.mail.Message;
import javax.mail.MessagingException;

public class ReportHandlerController implements Initializable {

	@FXML TreeView<Object> reportsTreeView;
	
	private Logger log = Logger.getLogger(getClass().getName());
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// The root is only a container; hiding it makes the account nodes appear as top-level
		// entries.
		reportsTreeView.setRoot(new TreeItem<>("Root"));
		reportsTreeView.setShowRoot(false);
		reportsTreeView.setCellFactory(treeView -> new ReportTreeCell<>());
		
		try {
			for(String account: ProfileHelper.getProfileNames(ProfileType.CODI_EMAIL)) {
				// Null profile names are skipped, and a new CodiMailReportHandler is created for
				// each account.
				if(account != null) {
					addReportsToTree(account, new CodiMailReportHandler().getReports(account));
				}
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "Unable to load mail accounts", e);
			// Accounts added before the failure stay in the tree.
			Dialogs.error("Impossibile caricare gli account di e-mail impostati", e);
		}
		
		/* Select first element */
		Platform.runLater(() -> {
			// Runs after initialize returns; if there is no account, or the first account has no
			// child, get(0) throws and the failure is only logged.
			try {
				reportsTreeView
					.getSelectionModel()
					.select(reportsTreeView.getRoot().getChildren()
							.get(0)
							.getChildren()
							.get(0)
					);			
			} catch(Throwable e) {
				log.log(Level.SEVERE, "Impossibile selezionare il primo elemento della lista", e);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void addReportsToTree(String account, Set<Report<EmailTransferElement>> list) {
		// An account with no reports gets no node, so every account node has at least one report
		// child.
		if(list.size() == 0) return;
		
		TreeItem<Object> rootNode = reportsTreeView.getRoot();
		TreeItem<Object> accountNode = new TreeItem<>(account);
		accountNode.setExpanded(true);
		rootNode.getChildren().add(accountNode);
				
		for(Report<EmailTransferElement> report: list) {
			TreeItem<Object> reportNode = new TreeItem<>(report);
			accountNode.getChildren().add(reportNode);
			reportNode.setExpanded(false);
			
			DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.getDefault());
			
			for(EmailTransferElement el: report.getFailed()) {
				/* Convert date and add subject */
				try {
					Message m = el.toMessage();
					// The received date is preferred and the sent date is used when it is null; if
					// both are null the leaf gets the "Data non disponibile" text.
					Date date = m.getReceivedDate() == null ?
							m.getSentDate() :
							m.getReceivedDate();
					
					String leafText;
					
					if(date != null) {
						// Converted in the system time zone and printed in the default locale's
						// SHORT date-time style.
						LocalDateTime localDate = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
						leafText = localDate.format(formatter) + " - " + m.getSubject();
					} else {
						leafText = "Data non disponibile - " + m.getSubject();
					}
					
					TreeItem<Object> messageLeaf = new TreeItem<>(leafText);
					reportNode.getChildren().add(messageLeaf);
				} catch (MessagingException | IOException e) {
					log.log(Level.SEVERE, "unable to fetch email on gui WTF?", e);
				}
			}
		}
		
		// Ascending by report date, oldest first. The cast holds because every child of
		// accountNode was created above from a Report.
		accountNode.getChildren().sort(Comparator.comparingLong(item -> ((Report<EmailTransferElement>)item.getValue()).getDate().getTime()));
	}
	
	@FXML
	public void back(ActionEvent event) throws IOException {
		FxUtils.loadScene(((Control)event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
	}
}
