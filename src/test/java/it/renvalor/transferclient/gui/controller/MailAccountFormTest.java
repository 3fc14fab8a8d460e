/*
 * Drives the mail profile form against a local IMAP server that has INBOX and a Fatture folder. A
 * profile for ACCOUNT is written with /INBOX selected and encrypted and with a stored end date.
 * The form then loads its FXML and fetches the folder tree. The test checks the tree and the
 * end-date column, changes the selections, and saves twice: a blank account name must write no
 * profile, while ACCOUNT must store both folders, no encrypted folder, and the same end date.
 */
package it.renvalor.transferclient.gui.controller;

import static it.renvalor.mail.MailTestSupport.ACCOUNT;
import static it.renvalor.mail.MailTestSupport.PASSWORD;
import static it.renvalor.mail.MailTestSupport.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.renvalor.mail.MailTestSupport;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.mail.LocalMailServer;

/** The mail profile form (settings_mail_account) against the local IMAP server. Needs a display. */
class MailAccountFormTest {

	static {
		// Runs once when the class loads, before the test starts any server.
		MailTestSupport.init();
	}

	private static <T> T onFx(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	void formLoadsTheFolderTreeAndSavesTheChosenFolders() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test of this JVM
		}
		Platform.setImplicitExit(false);
		try (LocalMailServer mail = new LocalMailServer(0, ACCOUNT, PASSWORD)) {
			// Fatture gets a message, so the tree is expected to list it after INBOX.
			mail.deliver("Fatture", LocalMailServer.mail("a@local.test", "x"), day(-1, 9));
			java.util.Properties profile = MailTestSupport.mailProfile(mail, "/INBOX", day(-3, 0));
			profile.setProperty("encrypted_mail_folder_list", "/INBOX");
			profile.setProperty("aes_key", "00112233445566778899aabbccddeeff");
			// The end is stored as the midnight after the last day taken.
			profile.setProperty("mail_folder_to_date_sync", "/INBOX->" + day(-1, 0).getTime());
			Path file = ProfileHelper.getProfileFile(ProfileType.CODI_EMAIL, ACCOUNT);
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				profile.store(out, "");
			}
			MailAccountController form = new MailAccountController(ProfileType.CODI_EMAIL, ACCOUNT);
			onFx(() -> {
				FXMLLoader loader = new FXMLLoader();
				loader.setController(form);
				Parent root = loader.load(getClass().getResourceAsStream("/resources/layout/settings_mail_account.fxml"));
				new Stage().setScene(new Scene(root));
				// The folder load runs in the background, so the tree root is polled below instead
				// of read here.
				form.loadMailFolders(null);
				return null;
			});
			TreeItem<String> root = null;
			// Polls up to 100 times at 100 ms, about 10 seconds. If the root never appears it
			// stays null and the test fails at the next line.
			for (int i = 0; i < 100 && root == null; i++) {
				Thread.sleep(100);
				root = onFx(() -> form.folderTable.getRoot());
			}
			List<TreeItem<String>> folders = root.getChildren();
			assertEquals(List.of("INBOX", "Fatture"), folders.stream().map(TreeItem::getValue).collect(Collectors.toList()));

			// The end date is stored as the midnight starting yesterday, and the column shows the
			// last day taken, the day before it. With today the 10th, the stored value is the 9th
			// at 00:00 and the column shows the 8th.
			assertEquals(LocalDate.now().minusDays(2), onFx(() -> form.toDateColumn.getCellData(folders.get(0))).toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDate());

			ActionEvent save = new ActionEvent(form.folderTable, null);
			// Selects Fatture, turns encryption off for INBOX, and makes a first save with a blank
			// account name.
			onFx(() -> {
				((SimpleBooleanProperty) form.folderColumn.getCellObservableValue(folders.get(1))).set(true);
				((SimpleBooleanProperty) form.encryptionColumn.getCellObservableValue(folders.get(0))).set(false);
				form.usernameField.setText(" ");
				form.saveAccountAndShowFolders(save);
				return null;
			});
			// An empty account name is refused; it would become the profile file's name.
			assertFalse(ProfileHelper.getProfileNames(ProfileType.CODI_EMAIL).contains(""));
			// A second save with the real name must store the selection and leave the stored end
			// date for INBOX unchanged.
			onFx(() -> {
				form.usernameField.setText(ACCOUNT);
				form.saveAccountAndShowFolders(save);
				return null;
			});
			java.util.Properties saved = ProfileHelper.loadProfile(ProfileType.CODI_EMAIL, ACCOUNT);
			assertEquals(Set.of("/INBOX", "/Fatture"), Set.of(saved.getProperty("mail_folder_list").split(";")));
			assertNull(saved.getProperty("encrypted_mail_folder_list"));
			assertEquals("/INBOX->" + day(-1, 0).getTime(), saved.getProperty("mail_folder_to_date_sync"));
		} finally {
			// Hides every window, including the stage made for the form. The list is copied first
			// because hiding a window changes Window.getWindows.
			onFx(() -> {
				new ArrayList<>(Window.getWindows()).forEach(Window::hide);
				return null;
			});
		}
	}
}
