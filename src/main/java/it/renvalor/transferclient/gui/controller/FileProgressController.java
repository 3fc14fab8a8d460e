package it.renvalor.transferclient.gui.controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * One progress row of the upload screen, for one file. UploadController calls updateProgress from
 * any thread; the row changes on the FX thread.
 */
public class FileProgressController {

	@FXML
	ProgressBar progressBar;

	@FXML
	Label progressLabel;

	public void updateProgress(long progress, long size) {
		// A size of 0 or less is unknown: the bar shows an indeterminate state.
		double value = size > 0 ? (double) progress / (double) size : ProgressBar.INDETERMINATE_PROGRESS;
		String text = size > 0 ? String.format("%d%% (%d / %d byte)", progress * 100 / size, progress, size) : progress + " byte";
		Platform.runLater(() -> {
			progressBar.setProgress(value);
			progressLabel.setText(text);
		});
	}
}
