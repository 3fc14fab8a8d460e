/*
 * Stand-in for it.metaware.signa.tsp.MessageImprint (outside library, not served by any registry):
 * the hash algorithm OID and hashed message of an RFC 3161 request. Only the members RFCClient calls.
 */
package it.metaware.signa.tsp;

public class MessageImprint {

	private String hashAlgorithm;
	private byte[] hashedMessage;

	public void setHashAlgorithm(String oid) {
		this.hashAlgorithm = oid;
	}

	public void setHashedMessage(byte[] hashedMessage) {
		this.hashedMessage = hashedMessage;
	}

	String getHashAlgorithm() {
		return hashAlgorithm;
	}

	byte[] getHashedMessage() {
		return hashedMessage;
	}
}
