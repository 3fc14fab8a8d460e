/*
 * Builds the signed-attribute table for a CMS signer from an optional preset table plus the
 * parameter map that Bouncy Castle passes on each call. Each call works on a copy of the preset,
 * so one generator can serve many signatures. Content type, signing time and message digest are
 * filled in only where the preset lacks them, so preset attributes always win over parameter
 * values.
 */
package it.soltaria.jades.cms;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSAttributeTableGenerator;

public class CadesSignAttributeGenerator implements CMSAttributeTableGenerator {

    public static final String SIGNING_TIME = "signingTime".intern();

    /**
     * Preset attributes keyed by attribute OID. Either constructor leaves this as an empty table
     * when given no preset, so it is never null.
     */
    private final Hashtable<DERObjectIdentifier, Attribute> table;

    public CadesSignAttributeGenerator() {
        this.table = new Hashtable<DERObjectIdentifier, Attribute>();
    }

    public CadesSignAttributeGenerator(AttributeTable attributeTable) {
        if(attributeTable != null)
            this.table = attributeTable.toHashtable();
        else
            this.table = new Hashtable<DERObjectIdentifier, Attribute>();
    }

    @SuppressWarnings("unchecked")
    protected Hashtable createStandardAttributeTable(Map<String, Object> parameters) {
        // Cloning keeps the preset table unchanged between calls, so attributes added for one
        // signature do not leak into the next.
        Hashtable<DERObjectIdentifier, Attribute> std = (Hashtable<DERObjectIdentifier, Attribute>)this.table.clone();

        // Content type is mandatory. With no preset attribute and no parameter key this throws; a
        // key mapped to null (a countersignature) adds no content type.
        if (!std.containsKey(CMSAttributes.contentType)) {
            if(!parameters.containsKey(CMSAttributeTableGenerator.CONTENT_TYPE)) {
                throw new IllegalArgumentException("ContentType signed attribute missing; its mandatory for CAdES signature");
            } else {
                DERObjectIdentifier cType = (DERObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE);
                if (cType != null) {
                    Attribute attr = new Attribute(CMSAttributes.contentType, new DERSet(cType));
                    std.put(attr.getAttrType(), attr);
                }
                std.remove(CONTENT_TYPE);
            }
        }

        // Only the presence of the "signingTime" key matters. Its mapped value is ignored and the
        // current clock time is used, so a key mapped to an old Date still yields "now".
        if(!std.containsKey(CMSAttributes.signingTime) && parameters.containsKey(SIGNING_TIME)) {
            Date signingTime = new Date();
            Attribute attr = new Attribute(CMSAttributes.signingTime , new DERSet(new Time(signingTime)));
            std.put(attr.getAttrType(), attr);
        }

        if (!std.containsKey(CMSAttributes.messageDigest)) {
            // The digest is read from the DIGEST parameter only when the preset table has no
            // messageDigest attribute.
            byte[] messageDigest = (byte[])parameters.get(CMSAttributeTableGenerator.DIGEST);
            Attribute attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(messageDigest)));
            std.put(attr.getAttrType(), attr);
        }

        return std;
    }

    @SuppressWarnings("unchecked")
    public AttributeTable getAttributes(Map parameters) {
        // Raw Hashtable is wrapped so callers get the Bouncy Castle AttributeTable the interface
        // requires.
        return new AttributeTable(createStandardAttributeTable(parameters));
    }
}
