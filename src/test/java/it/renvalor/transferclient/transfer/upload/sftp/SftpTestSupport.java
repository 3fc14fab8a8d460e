package it.renvalor.transferclient.transfer.upload.sftp;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

/** Shared setup of the SFTP job tests, against the local SFTP stand-in. */
public final class SftpTestSupport {

	private SftpTestSupport() {
	}

	/** The archive server settings as the server form writes them, plus port and host-key policy. */
	public static Properties localServerSettings(int port, String user, String password) {
		Properties p = new Properties();
		p.putUserProperty(Property.SSH_HOST, "127.0.0.1");
		p.putUserProperty(Property.SSH_USER, user);
		p.putUserProperty(Property.SSH_PASSWORD, password);
		p.putUserProperty(Property.SSH_PORT, port);
		p.putUserProperty(Property.SSH_CLIENT_CONFIG, "StrictHostKeyChecking->no");
		return p;
	}
}
