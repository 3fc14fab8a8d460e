// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.moodlews.core;

/**
 * Stand-in for the Pollet helper library's login result (not served by any registry): the client
 * id and session key that an envelope can be built with.
 */
public interface LoginReturn {

	int getClient();

	String getSessionkey();
}
