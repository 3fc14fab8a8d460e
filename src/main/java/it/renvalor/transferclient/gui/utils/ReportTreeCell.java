/*
 * Tree cell that draws items holding a MailArchiveReport as a row with a summary label and retry
 * and delete buttons, which are visible only while the cell is selected. Every other item is drawn
 * like the default tree cell. The cell follows its current TreeItem through a weak listener on
 * treeItemProperty and redraws whenever that item's graphic changes. Retry loads the parent
 * profile, merges the archive server settings and opens the upload view. Delete removes the report
 * and its tree node after confirmation.
 */
package it.renvalor.transferclient.gui.utils;

import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.controller.UploadController;
import it.renvalor.transferclient.gui.upload.task.SendReportTask;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.MailArchiveReport;
import it.renvalor.transferclient.report.Report;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ReportTreeCell<T> extends TreeCell<T> {
	
	private HBox hbox;
	
	/**
	 * This is weak so the cell does not keep a discarded TreeItem alive. It is used only to detach
	 * the graphic listener from the previous item.
	 */
	private WeakReference<TreeItem<T>> treeItemRef;

	private DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.getDefault());
	
	private InvalidationListener treeItemGraphicListener = observable -> updateDisplay(getItem(), isEmpty());

	private InvalidationListener treeItemListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			// The listener is detached from the previous item before it is attached to the new
			// one. Otherwise an old item whose graphic changes would still redraw this cell.
			TreeItem<T> oldTreeItem = treeItemRef == null ? null : treeItemRef.get();
			if (oldTreeItem != null) {
				oldTreeItem.graphicProperty().removeListener(weakTreeItemGraphicListener);
			}
			TreeItem<T> newTreeItem = getTreeItem();
			if (newTreeItem != null) {
				newTreeItem.graphicProperty().addListener(weakTreeItemGraphicListener);
				treeItemRef = new WeakReference<TreeItem<T>>(newTreeItem);
			}
		}
	};
	
	// need to hold strong refs here to prevent gc of listeners
	private WeakInvalidationListener weakTreeItemGraphicListener = new WeakInvalidationListener(treeItemGraphicListener);
	private WeakInvalidationListener weakTreeItemListener = new WeakInvalidationListener(treeItemListener);
	private Button deleteButton;
	private Button retryButton;


	public ReportTreeCell() {
		treeItemProperty().addListener(weakTreeItemListener);
		// The property listener fires only on later changes, so an item that is already present at
		// construction is hooked here directly.
		if (getTreeItem() != null) {
			getTreeItem().graphicProperty().addListener(weakTreeItemGraphicListener);
		}
	}

	private void updateDisplay(T item, boolean empty) {
		// Empty or null items clear the text, the graphic and the cached HBox, so a reused cell
		// shows nothing left over.
		if (item == null || empty) {
			hbox = null;
			setText(null);
			setGraphic(null);
		} else {
			// update the graphic if one is set in the TreeItem
			TreeItem<T> treeItem = getTreeItem();
			// Report rows replace the text with a composite graphic. The buttons and their
			// handlers are rebuilt on every update, while the HBox is reused as long as the cell
			// keeps showing content.
			if (treeItem.getValue() != null && treeItem.getValue() instanceof MailArchiveReport) {
				@SuppressWarnings({"rawtypes", "unchecked"})
				Report report = ((Report)treeItem.getValue());
				if (hbox == null) {
					hbox = new HBox(3d);
					hbox.setSpacing(10);
				}
				retryButton = new Button("Ritenta");
				// Visibility matches the selection when the row is built, and updateSelected keeps
				// it in step afterwards.
				retryButton.setVisible(isSelected());
				retryButton.setOnAction(event -> {
					try {
						// The parent tree node's value is used as the profile name, so report
						// items are expected to sit directly under a profile node.
						String profile = getTreeItem().getParent().getValue().toString();
						if (profile == null) {
							throw new IOException("Profile null");
						}
						Properties properties = new Properties(ProfileHelper.loadProfile(ProfileType.CODI_EMAIL, profile));
						properties.putUserProperty(Property.REPORT_TO_SEND, report.getReportPath().toString());
                        // Server settings are merged only when the profile names an archive
                        // server. If loading fails, the catch below shows the error and the
                        // upload view does not open.
                        String server = properties.getProperty(Property.ARCHIVE_SERVER);
                        if (server != null) {
                            properties.putAllVolatile(ArchiveServerHelper.loadServerSettings(
                                    ArchiveServerType.fromProfileType(ProfileType.CODI_EMAIL),
                                    server));
                        }
						// The upload view replaces the whole content of the window holding this
						// tree, and it runs a SendReportTask for this report.
						FxUtils.loadScene(retryButton.getScene(), "/resources/layout/upload.fxml",
								new UploadController(properties, new SendReportTask(report)));
					} catch (IOException e1) {
						Dialogs.error("Invio delle e-mail PEC non riuscito", e1);
					}
				});
				LocalDateTime localDate = LocalDateTime.ofInstant(report.getDate().toInstant(), ZoneId.systemDefault());
				Label label = new Label("Archiviazione del " + localDate.format(formatter) + " - " + report.getFailed().size() + " email non archiviate");
				HBox.setHgrow(label, Priority.ALWAYS);
				label.setMaxWidth(Double.MAX_VALUE);
				deleteButton = new Button("Elimina");
				deleteButton.setVisible(isSelected());
				deleteButton.setOnAction(event -> {
					Optional<ButtonType> result = Dialogs.confirm("Cancellazione log", "Cancella il log di archiviazione?");
					if (result.get() == ButtonType.OK) {
						try {
							report.delete();
							// The tree node is removed only after the report has been deleted. If
							// delete throws, the node stays and an error dialog is shown.
							if (getTreeItem().getParent() != null) {
								getTreeItem().getParent().getChildren().remove(getTreeItem());
							}
							Dialogs.info("Report eliminato", "Log di archiviazione cancellato con successo"); 
						} catch (IOException e) {
							Dialogs.error("Impossibile cancellare il log", e); 
						}
					}
				});
				// Binding the label's preferred height to the retry button's height keeps the text
				// the same height as the buttons.
				label.prefHeightProperty().bind(retryButton.heightProperty());
				hbox.getChildren().setAll(label, retryButton, deleteButton);
				setGraphic(hbox);
				setText(null);				
			} else {
				// These branches match default tree cell rendering. A Node item and a TreeItem
				// graphic are shown side by side in the HBox. Otherwise the graphic sits next to
				// the item's text, or the item is shown alone.
				Node graphic = treeItem == null ? null : treeItem.getGraphic();
				if (graphic != null) {
					if (item instanceof Node) {
						setText(null);
						// the item is a Node, and the graphic exists, so
						// we must insert both into an HBox and present that
						// to the user
						if (hbox == null) {
							hbox = new HBox(3.0);
							hbox.setSpacing(10);
						}
						hbox.getChildren().setAll(graphic, (Node) item);
						setGraphic(hbox);
					} else {
						hbox = null;
						// The graphic is non-null, so we show it alongside
						// the text representation of the item
						setText(item.toString());
						setGraphic(graphic);
					}
				} else {
					hbox = null;
					// The graphic is null, so the only thing we show is
					// the display of the item, be it a Node or otherwise.
					if (item instanceof Node) {
						setText(null);
						setGraphic((Node) item);
					} else {
						setText(item.toString());
						setGraphic(null);
					}
				}
			}
		}
	}

	
	@Override
	public void updateSelected(boolean selected) {
		super.updateSelected(selected);
		// The buttons are null until a report row has been drawn, and they always belong to the
		// last report row this cell drew.
		if (retryButton != null) {
			retryButton.setVisible(selected);
		}
		if (deleteButton != null) {
			deleteButton.setVisible(selected);
		}
	}

	/**
	 * Display is rebuilt only after the superclass has stored the new item and empty state,
	 * because updateDisplay reads getTreeItem and isSelected.
	 */
	@Override public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		updateDisplay(item, empty);
	}
}
