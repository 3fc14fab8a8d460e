/*
 * Encodes a TimeStampedData structure as a SEQUENCE of the version, the content as an octet
 * string, and the temporal evidence, in that order.
 */
package it.soltaria.jades.dts.tsd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

public class TimeStampedData extends ASN1Object {

    private DERInteger version;
    private CMSProcessable content;
    private TSDEvidence temporalEvidence;

    public TimeStampedData(CMSProcessable content, TSDEvidence temporalEvidence) {
        // The version is fixed at 1 for every instance.
        this.version = new ASN1Integer(1L);
        this.content = content;
        this.temporalEvidence = temporalEvidence;
    }

    /**
     * Writes the whole content into memory; null content yields an empty octet string rather than
     * being left out.
     */
    private ASN1Object getContentDERObject() throws CMSException {

        final ByteArrayOutputStream contentStream = new ByteArrayOutputStream();

        if (content != null) {
            try {
                content.write(contentStream);
            } catch (final IOException e) {
                throw new CMSException("Error creating content data.", e);
            }

        }

        return new BEROctetString(contentStream.toByteArray());

    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Each call writes the content again, so file-backed content must still exist whenever
        // encoding runs.
        try {
            ASN1EncodableVector tsdStructure = new ASN1EncodableVector();

            tsdStructure.add(version);
            tsdStructure.add(getContentDERObject());
            tsdStructure.add(temporalEvidence);

            return new DERSequence(tsdStructure);
        } catch (CMSException e) {
            // A content read failure is rethrown unchecked with its cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
