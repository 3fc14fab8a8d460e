/*
 * Stands in for the PKBox client library's Envelope (outside code no registry serves): signs data
 * with a signer of the PKBox (see PKBox) locally, in the mode asked for:
 *   mode 1  CAdES-BES attached CMS (SHA-256 with RSA, signing-certificate-v2, the signer's chain);
 *   mode 4  PDF signature (PAdES: Adobe.PPKLite / ETSI.CAdES.detached, an incremental update).
 * Encoding 1 (binary output) is the only one. Only the members PKBoxSignRunnable calls.
 */
package it.pkbox.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class Envelope {

    static final int BINARY = 1;
    static final int MODE_CMS = 1;
    static final int MODE_PDF = 4;

    private final PKBox pkBox;

    public Envelope(PKBox pkBox) {
        this.pkBox = pkBox;
    }

    public void sign(InputStream data, int dataLen, String signer, String pin, int encoding, int mode, OutputStream out)
            throws PKBoxException, InvalidDataException, InvalidEncodingException, InvalidModeException,
            InvalidPinException, InvalidSignerException, IOException {
        if (encoding != BINARY) {
            throw new InvalidEncodingException("Codifica non gestita: " + encoding);
        }
        if (mode != MODE_CMS && mode != MODE_PDF) {
            throw new InvalidModeException("Modalita' di firma non gestita: " + mode);
        }
        byte[] content = read(data, dataLen);
        KeyStore.PrivateKeyEntry key = pkBox.getSigner(signer, pin);
        if (mode == MODE_CMS) {
            out.write(cms(key, content, true));
            return;
        }
        try (PDDocument doc = PDDocument.load(content)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(signer);
            signature.setSignDate(Calendar.getInstance());
            doc.addSignature(signature, toSign -> {
                try {
                    return cms(key, toSign.readAllBytes(), false);
                } catch (PKBoxException e) {
                    throw new IOException(e);
                }
            });
            doc.saveIncremental(out);
        } catch (IOException e) {
            throw new InvalidDataException("PDF non firmabile: " + e.getMessage(), e);
        }
    }

    static byte[] read(InputStream data, int dataLen) throws InvalidDataException, IOException {
        byte[] content = data.readNBytes(dataLen);
        if (content.length != dataLen) {
            throw new InvalidDataException("Dati piu' corti della lunghezza indicata: " + content.length + " < " + dataLen);
        }
        return content;
    }

    private static byte[] cms(KeyStore.PrivateKeyEntry key, byte[] content, boolean attached) throws PKBoxException {
        try {
            X509Certificate cert = (X509Certificate) key.getCertificate();
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(
                    new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))))));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivateKey()), cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
            return gen.generate(new CMSProcessableByteArray(content), attached).getEncoded();
        } catch (Exception e) {
            throw new PKBoxException("Firma non riuscita: " + e, e);
        }
    }
}
