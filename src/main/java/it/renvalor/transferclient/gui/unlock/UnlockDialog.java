package it.renvalor.transferclient.gui.unlock;

import it.renvalor.transferclient.gui.Dialogs;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe utilizzata per lo sblocco di funzionalita'. Una volta sbloccata con
 * successo una funzionalita' viene eseguita l'azione indicata.
 *
 */
public class UnlockDialog {
	private Logger log = Logger.getLogger(getClass().getName());

	public void showAndRunOnSuccess(Runnable toRunOnSuccess) {

		// A password that matches no level does nothing: no action runs and no error is shown.
		Dialogs.input("Inserisci password di sblocco funzionalità", password -> checkPassword(password)
				.ifPresent(featureToUnlock -> {
					try {
						// The action runs only after the level is saved. If the write fails, the
						// action is skipped and an error dialog is shown.
						unlock(featureToUnlock);
						toRunOnSuccess.run();
					} catch (IOException e) {
						log.log(Level.SEVERE, "unable to unlock: " + featureToUnlock, e);
						Dialogs.error("Impossibile sbloccare le funzionalità avanzate", e);
					}
				}));
	}

	/**
	 * Salva su disco il livello di funzionalita' sbloccato
	 *
	 */
	private void unlock(FeatureLevel featureToUnlock) throws IOException {
		featureToUnlock.saveLevel();
	}

	/**
	 * Verifica la password e in caso positivo ritorna che tipo di funzionalita' e'
	 * stata abilitata
	 */
	private Optional<FeatureLevel> checkPassword(String password) {
		return FeatureLevel.fromPassword(password);
	}
}
