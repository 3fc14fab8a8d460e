package it.renvalor.transferclient.gui.unlock;

import it.renvalor.transferclient.Preferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sistema semplice per lo sblocco di funzionalita' basato sulla presenza di un
 * file contenente il livello di funzionalita' attuale. Il file persiste tra
 * avvii dell'applicazione.
 */
public enum FeatureLevel {
	SFTP, CODI;

	/**
	 * Case is ignored when matching, and any other text, null included, gives an empty result.
	 */
	public static Optional<FeatureLevel> fromPassword(String password) {
		if ("zzcodi".equalsIgnoreCase(password)) {
			return Optional.of(CODI);
		} else if ("sftp".equalsIgnoreCase(password)) {
			return Optional.of(SFTP);
		}
		return Optional.empty();
	}

	/**
	 * Ottiene il livello di funzionalita' attualmente sbloccato, se presente.
	 */
	public static Optional<FeatureLevel> getCurrent() {
		try {
			// The file must hold exactly a constant name, with no extra whitespace or newline.
			// Otherwise, or if the file is missing, valueOf or the read throws and the result is
			// "nothing unlocked".
			return Optional.ofNullable(FeatureLevel
					.valueOf(new String(Files.readAllBytes(Paths.get(Preferences.getAppPrivateFolder(), "features")))));
		} catch (Exception e) {
			Logger.getLogger("FeatureHandler").log(Level.INFO, "impossibile legger eil livello di feature", e);
			return Optional.empty();
		}
	}

	/**
	 * utilizzato per salvare sul disco il livello di feature sbloccate
	 */
	public void saveLevel() throws IOException {
		Path fileToWrite = Paths.get(Preferences.getAppPrivateFolder(), "features");
		Files.createDirectories(fileToWrite.getParent());
		// Writes the bare name() so that getCurrent can read it back. It replaces any level saved
		// before.
		Files.write(fileToWrite, this.name().getBytes());
	}
}
