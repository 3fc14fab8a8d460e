/*
 * Stand-in for it.metaware.signa.tsp.TimeStampReq (outside library, not served by any registry):
 * DER-encodes an RFC 3161 TimeStampReq (version 1, message imprint, certReq; no policy, no nonce)
 * with BouncyCastle's TimeStampRequestGenerator. Only the members RFCClient calls.
 */
package it.metaware.signa.tsp;

import it.metaware.signa.asn.Buffer;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampReq {

	private MessageImprint messageImprint;
	private boolean certReq;

	public void setMessageImprint(MessageImprint messageImprint) {
		this.messageImprint = messageImprint;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	/** Writes the DER encoding of the request into the buffer. */
	public void wrapASN1(Buffer buffer) throws IOException {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(certReq);
		buffer.write(gen.generate(new ASN1ObjectIdentifier(messageImprint.getHashAlgorithm()),
				messageImprint.getHashedMessage()).getEncoded());
	}
}
