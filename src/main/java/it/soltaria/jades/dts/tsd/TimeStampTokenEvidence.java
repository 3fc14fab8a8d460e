/*
 * Collects time-stamp tokens, each optionally paired with a CRL, and encodes them as a SEQUENCE of
 * SEQUENCEs, with one inner SEQUENCE per add call in call order.
 */
package it.soltaria.jades.dts.tsd;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.tsp.TimeStampToken;

public class TimeStampTokenEvidence extends ASN1Object {

    /**
     * Grows with each add; an instance made with the empty constructor and never filled encodes as
     * an empty SEQUENCE.
     */
    private ASN1EncodableVector timeStampAndCrls = new ASN1EncodableVector();

    public TimeStampTokenEvidence() {

    }

    public TimeStampTokenEvidence(TimeStampToken token) throws IOException {

        add(token);
    }

    public TimeStampTokenEvidence(TimeStampToken token, CertificateList crl)
            throws IOException {

        add(token, crl);
    }

    public void add(TimeStampToken token) throws IOException {

        // The token is re-parsed from its encoding and loaded, so it is embedded as an ASN.1
        // object (a stream parser could be read only once). Only the first top-level object is read.
        final ASN1StreamParser asn1Stream = new ASN1StreamParser(
                token.getEncoded());

        final ASN1Encodable timeStampToken = asn1Stream.readObject().toASN1Primitive();

        timeStampAndCrls.add(new DERSequence(timeStampToken));
    }

    /**
     * Works like add(token), but the inner SEQUENCE holds the token followed by the CRL, in that
     * order.
     */
    public void add(TimeStampToken token, CertificateList crl)
            throws IOException {

        final ASN1StreamParser asn1Stream = new ASN1StreamParser(
                token.getEncoded());

        final ASN1EncodableVector sequenceVector = new ASN1EncodableVector();

        sequenceVector.add(asn1Stream.readObject().toASN1Primitive());

        sequenceVector.add(crl);

        timeStampAndCrls.add(new DERSequence(sequenceVector));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {

        // Built fresh on every call from the current vector, so later adds appear in later
        // encodings.
        return (new DERSequence(timeStampAndCrls)).toASN1Primitive();
    }

}
