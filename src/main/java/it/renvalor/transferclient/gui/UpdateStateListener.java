/*
 * Callbacks through which UpdateHandler reports an update check's result.
 */
package it.renvalor.transferclient.gui;

import java.net.URL;

public interface UpdateStateListener {

	void updateCheckError(Exception e);

	void updateAvailable(URL newClientUrl);

	void noUpdateAvailable();

}
