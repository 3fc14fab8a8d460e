/*
 * Stand-in for it.metaware.signa.asn.Buffer (outside ASN.1 library, not served by any registry):
 * a growable byte buffer that an ASN.1 object is written into. Only the members RFCClient calls.
 */
package it.metaware.signa.asn;

import java.io.ByteArrayOutputStream;

public class Buffer extends ByteArrayOutputStream {

	public Buffer(int size) {
		super(size);
	}
}
