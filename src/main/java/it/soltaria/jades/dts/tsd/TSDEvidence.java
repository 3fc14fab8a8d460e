/*
 * Wraps a TimeStampTokenEvidence as an ASN.1 CHOICE alternative encoded under context tag [0].
 */
package it.soltaria.jades.dts.tsd;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

public class TSDEvidence extends ASN1Object implements ASN1Choice {
    private ASN1Encodable evidence;

    private int tag;

    /**
     * Accepts only TimeStampTokenEvidence; anything else, including null or an existing
     * TSDEvidence, throws IllegalArgumentException.
     */
    public static TSDEvidence getInstance(Object obj)
    {
        if (obj instanceof TimeStampTokenEvidence)
        {
            return new TSDEvidence((TimeStampTokenEvidence)obj);
        }
        throw new IllegalArgumentException("illegal object in getInstance");
    }

    private TSDEvidence(TimeStampTokenEvidence tstokenevidence)
    {
        this.tag = 0;
        this.evidence = tstokenevidence;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        // Passing false selects implicit tagging, so tag [0] replaces the evidence's own SEQUENCE
        // tag.
        return new DERTaggedObject(false, tag, evidence);
    }
}
