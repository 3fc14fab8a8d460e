/*
 * Produces CAdES signatures as DER-encoded CMS SignedData, using Bouncy Castle and keys and
 * certificates taken from a CryptoEngine. Callers hand over content with setInputByte,
 * setInputStream or setInputFile and a destination with setOutputStream, and only then call
 * encode. encode sends signing requests to sign. sign fills one shared Hashtable with signed
 * attributes through the add* helpers and builds a signer from the engine's key and certificate.
 * It then generates the SignedData, keeps the content digest in hash, and writes the result either
 * directly or through the CAdES-T timestamp path. The eContentTypeOID field is written by the
 * content-type step and read later by the content-hints step, so the order of those two calls
 * matters.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.cert.X509CertHelper;
import it.soltaria.jades.cms.cfg.ClaimedAttributeCfg;
import it.soltaria.jades.cms.cfg.CommitmentIndicationCfg;
import it.soltaria.jades.cms.cfg.SignerAttributesCfg;
import it.soltaria.jades.cms.cfg.SignerLocationCfg;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.TSClientFactory;
import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.jades.dts.TimeStampException;
import it.soltaria.jades.dts.Token;
import it.soltaria.jades.tsp.CADESTGenerator;
import it.soltaria.jades.tsp.TSSignatureCfg;
import it.soltaria.jades.utils.FileUtils;
import it.soltaria.jades.utils.OIDLookup;
import it.soltaria.jades.utils.URLConnectionUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Implementazione del generatore di firme CAdES
 */
public class CadesMessage implements ISignMessage, Serializable {

    /**
     * X.520 attribute type for a given name. addSignerAttribute uses it to label claimed
     * given-name values.
     */
    public static final ASN1ObjectIdentifier GIVENNAME = new ASN1ObjectIdentifier("2.5.4.42");
    /**
     * X.520 attribute type for a surname, used in the same way for claimed surname values.
     */
    public static final ASN1ObjectIdentifier SURNAME = new ASN1ObjectIdentifier("2.5.4.4");
    /**
     * Certificate extension OID for CRL distribution points. addCRLInRIA reads this extension from
     * certificates in the signing chain to find CRL download URLs.
     */
    public static final ASN1ObjectIdentifier CRL_DISTRIBUTION_POINT = new ASN1ObjectIdentifier("2.5.29.31");

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

    /** Logger */
    private static final Logger logger = Logger.getLogger( CadesMessage.class );

    /** Driver per la crittografia (provider e funzioni HSM) */
    protected CryptoEngine cryptoEngine;
  /** Certificati utilizzati */
  private X509Certificate[] certificates;
  /** Insieme di informazioni sulle firme delle buste */
  private SignatureInfo[] signInfos;
  /** Stream in input */
  protected InputStream istream;
  /** Dati in input */
  protected byte[] ibyte;
  /** Stream in output */
  protected OutputStream ostream;
  /** Algoritmo usato per la firma */
  private AlgorithmIdentifier signatureAlgorithm;
  /** Algoritmo usato per la cifratura */
  private AlgorithmIdentifier encryptionAlgorithm;
  /** OID dell'oggetto incapsulato */
  protected ASN1ObjectIdentifier eContentTypeOID;
  /** Indica se il messaggio dovrà essere firmato */
  private boolean signed;
  /** Indica se il messaggio dovrà essere cifrato */
  private boolean encrypted;

  /** File di input */
  protected File inFile;

    /**
     * Digest of the content as computed while generating the SignedData. It is filled by sign and
     * read through getHash, so it stays null until a signature has been produced.
     */
    private byte[] hash;

  /**
   * Costruttore della classe
   *
   * @param cryptoEngine Sistema crittografico
   */
  protected CadesMessage(CryptoEngine cryptoEngine) {
    // The engine is kept for the object's whole life and supplies the signing key, the signing
    // certificate and its chain on every sign call.
    this.cryptoEngine = cryptoEngine;
    // One-slot arrays whose slots start as null. In this class signInfos is never reassigned, so
    // getSignatureInfosNumber reports 1.
    certificates = new X509Certificate[1];
    signInfos = new SignatureInfo[1];
    signed = false;
    encrypted = false;
  }

  /**
   * Indica se il messaggio ?firmato
   *
   * @return True se il messaggio ?firmato
   */
  public boolean isSigned() {
    return signed;
  }

  /**
   * Indica se il messaggio ?cifrato
   *
   * @return True se il messaggio ?cifrato
   */
  public boolean isEncrypted() {
    return encrypted;
  }

  /**
   * Passa l'inputstream del messaggio che dovra` essere firmato, criptato
   * o firmato e criptato
   *
   * @param istream input stream
   */
  @Override
  public void setInputStream(InputStream istream) {
    this.istream = istream;
  }

  /**
   * Passa i byte del messaggio che dovra` essere firmato, criptato
   * o firmato e criptato
   *
   * @param content La stringa corrispondete al messaggio
   */
  @Override
  public void setInputByte(byte[] content) {
    this.ibyte = content;
  }

  /**
   * Passa il riferimento allo stream di output
   *
   * @param ostream output stream
   */
  @Override
  public void setOutputStream(OutputStream ostream) {
    this.ostream = ostream;
  }

  /**
   * Firma la CMS/CADES compreso timestamp
   *
   * @param cryptoDriver cfg driver
   * @throws GeneralSecurityException General Security Exception
   * @throws IOException IO Exception
   */
  @Override
  public void encode(CryptoDriver cryptoDriver)
          throws GeneralSecurityException, IOException {

    //verifica se l'oggetto passato è corretto
    signatureAlgorithm = cryptoDriver.getSignatureAlgorithm();
    // The driver's two algorithms alone decide the mode: a non-null signature algorithm means
    // sign, and a non-null encryption algorithm means encrypt. These flags are also what isSigned
    // and isEncrypted report afterwards.
    encryptionAlgorithm = cryptoDriver.getEncryptionAlgorithm();
    signed = signatureAlgorithm != null;
    encrypted = encryptionAlgorithm != null;


    // Encryption is refused whether or not it comes with signing, so the only path that produces
    // output is a signature algorithm with no encryption algorithm.
    if (signed && encrypted) {
      String msg = "Encrypt not yet implemented";
                logger.warn(msg);
      throw new UnsupportedOperationException(msg);
    } else if (signed) {
                // Signing writes to the stream given earlier through setOutputStream, so that
                // setter must have been called before encode.
                sign(cryptoDriver, ostream);
    } else if (encrypted) {
            String msg = "Encrypt not yet implemented";
            logger.warn(msg);
            throw new UnsupportedOperationException(msg);
    } else {
      // Reached when the driver supplies neither algorithm, and nothing is written in that case.
      throw new CMSSignException("Il messaggio deve essere firmato o crittografato");
    }
  }




  /**
   * Algoritmo utilizzato per la cifratura
   *
   * @return Algoritmo utilizzato per la cifratura
   * @see it.soltaria.jades.cms.ISignMessage#getEncryptionAlgorithm()
   */
  @Override
  public AlgorithmIdentifier getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  /**
   * Algoritmo utilizzato per la firma
   *
   * @return Algoritmo utilizzato per la firma
   * @see it.soltaria.jades.cms.ISignMessage#getSignatureAlgorithm()
   */
  @Override
  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Restituisce il certificato del firmatario
   *
   * @return Il certificato del firmatario
   * @see it.soltaria.jades.cms.ISignMessage#getCertificates()
   */
  @Override
  public X509Certificate[] getCertificates() {
    return certificates;
  }

  /**
   * Restituisce le informazioni sulle firme delle buste
   *
   * @return Le informazioni sulle firme delle buste
   * @see it.soltaria.jades.cms.ISignMessage#getSignatureInfos()
   */
  @Override
  public SignatureInfo[] getSignatureInfos() {
    return signInfos;
  }

  /**
   * Restituisce il numero di firme
   *
   * @return Il numero di firme
   * @see it.soltaria.jades.cms.ISignMessage#getSignatureInfosNumber()
   */
  @Override
  public int getSignatureInfosNumber() {
    // Guarded against null, although the constructor always creates the array.
    return signInfos!=null?signInfos.length:0;
  }
  /**
   * Restituisce l'eseimo SignatureInfo
   *
   * @param index numero dell'informazione
   * @return L'eseimo SignatureInfo
   * @see it.soltaria.jades.cms.ISignMessage#getSignatureInfo(int)
   */
  @Override
  public SignatureInfo getSignatureInfo(int index){
    // The index is not checked, so any value other than 0 raises ArrayIndexOutOfBoundsException on
    // the one-slot array.
    return signInfos[index];
  }

  /**
   * Firma il messaggio, utilizzando i dati passati un input, con il
   * CryptoDriver specificato e lo scrive sullo stream di output
   *
   * @param cryptoDriver Configurazione del sistema crittografico
   * @param os Stream dell'output
   * @throws GeneralSecurityException  General Security Exception
   */
  protected void sign(CryptoDriver cryptoDriver, OutputStream os) throws GeneralSecurityException {

        // tempFile stays null when the input is a byte array. It is non-null only when the input
        // was a stream, and in that case it is also the source for the content timestamp digest.
        File tempFile = null;
        Object content = null;


        // A stream takes precedence over bytes. With no stream the bytes from setInputByte are
        // wrapped in memory; otherwise the stream is first copied to a temporary file so its
        // content can be read more than once, by the signer and by the timestamp digest.
        if (istream == null) {
            content = new CMSProcessableByteArray(ibyte);
        }
        else {
            try {
                FileUtils fileUtils = new FileUtils();
                tempFile =  fileUtils.saveTempFile(istream);
                content = new CMSProcessableFile(tempFile);
            }
            catch (IOException ioe) {
                logger.error("Unable to save temporary file to sign", ioe);
                throw new GeneralSecurityException("Unable to save temporary file to sign", ioe);
            }
        }


        try {
        CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

        Hashtable<Object, Object> signAttrs = new Hashtable<Object, Object>();

        CMSAttributeTableGenerator attrsGen = null;

        // The signing certificate is needed both for the ESS certificate identifier and for the
        // content identifier, so it is fetched before the attributes are built.
        X509Certificate signCert = cryptoEngine.getSigningCertificate(cryptoDriver);
        ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance()
                .getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());


        // When the driver turns signed attributes off, attrsGen stays null and none of the add*
        // helpers run.
        if ( cryptoDriver.isAddSigningAttributes() ) {



            addSigningTime(cryptoDriver, signAttrs);

            // The digest algorithm of the signature selects the ESS form. SHA-1 gets a
            // SigningCertificate with an ESSCertID. Any other digest, for example SHA-256, gets a
            // SigningCertificateV2 whose ESSCertIDv2 carries that same digest OID and a
            // certificate hash computed with it.
            if (signAlgUtil.getDigestAlgorithm().getAlgorithm().getId().equals(OIWObjectIdentifiers.idSHA1.getId())) {
                ESSCertID essCert = generateESSCertD(signCert);

                addSigningCertificateAttribute(essCert, signAttrs);
            }
            else {
                ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];

                essCertV2[0] = generateESSCertDv2(signCert, signAlgUtil.getDigestAlgorithm().getAlgorithm());

                addSigningCertificateV2Attribute(essCertV2, signAttrs);
            }
            // Must run before addContentHints, because it sets eContentTypeOID and the hints
            // attribute copies that value.
            addContentTypeAttribute(signAttrs);
            addContentIdentifier(cryptoDriver, signCert, signAttrs);
            addContentHints(cryptoDriver, signAttrs);
            addCommitmentTypeIndication(cryptoDriver, signAttrs);
            addCRLInRIA(cryptoDriver, cryptoEngine, signAttrs);
            addSignerLocation(cryptoDriver, signAttrs);
            addSignerAttribute(cryptoDriver, signAttrs);
            // tempFile is passed so the content timestamp digests the same bytes that are being
            // signed. When it is null the helper falls back to ibyte.
            addContentTimestamp(cryptoDriver, tempFile, signAttrs);

            //AttributeTable
            AttributeTable signAttrsTable = new AttributeTable(signAttrs);
            // The collected attributes become the signed attributes of the signer info through
            // CadesSignAttributeGenerator.
            attrsGen = new CadesSignAttributeGenerator(signAttrsTable);
        }



        //add unsigned attributes
        final Hashtable<Object, Object> unsignAttrs = new Hashtable<Object, Object>();

        // The unsigned attribute table is built from an empty Hashtable, so the signer info starts
        // with no unsigned attributes. A CAdES-T timestamp, when configured, is attached later on
        // the already generated SignedData.
        AttributeTable unsignAttrsTable = new AttributeTable(unsignAttrs);

        CMSAttributeTableGenerator unsignedAttrTable = new SimpleAttributeTableGenerator(unsignAttrsTable);
        try {
            // The signature algorithm OID is turned into a JCA algorithm name, and
            // JcaContentSignerBuilder uses that name to sign with the engine's private key.
            String signatureIdentifier = OIDLookup
                    .findSignatureFromOID(signAlgUtil.getSignatureAlgorithm().getAlgorithm().toString());

            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureIdentifier).build(cryptoEngine.getSigningKey(cryptoDriver));
            DigestCalculatorProvider digestCalculatorBuilder = new JcaDigestCalculatorProviderBuilder()
                    .build();


            SignerInfoGenerator sigInfoBuilder = new JcaSignerInfoGeneratorBuilder(digestCalculatorBuilder)

                    .setSignedAttributeGenerator(attrsGen)
                    .setUnsignedAttributeGenerator(unsignedAttrTable)
                    .build(contentSigner, cryptoEngine.getSigningCertificate(cryptoDriver));


            signGen.addSignerInfoGenerator(sigInfoBuilder);


            // The signing certificate is embedded in the SignedData certificate set so a verifier
            // can find it without outside help.
            X509CertificateHolder holder = new X509CertificateHolder(cryptoEngine.getSigningCertificate(cryptoDriver).getEncoded());
            signGen.addCertificate(holder);

            // The second argument decides encapsulation: a detached driver leaves the content out
            // of the SignedData, and otherwise the content is embedded.
            CMSSignedData signedData = signGen.generate((CMSTypedData) content, cryptoDriver.isDetached()  ? false : true);

            // The generator maps digest algorithm OIDs to the digests it computed. The loop keeps
            // a byte[] value in hash, and if several are present the last one iterated wins.
            Map map = signGen.getGeneratedDigests();

            Iterator iterator = map.entrySet().iterator();
            while ( iterator.hasNext() ){
                Map.Entry entry = (Map.Entry)iterator.next();
                if ( entry.getValue() instanceof byte[] ){
                    hash =  (byte[])entry.getValue();
                }
            }

            // A configured timestamp server switches output to the CAdES-T path, which adds a
            // signature timestamp before writing. Without one, the plain encoding is written as it
            // is.
            if ( cryptoDriver.getTSServerCfg() != null ) {
                addCADESTTimestamp(signedData, cryptoDriver, os);
            } else {

                os.write(signedData.getEncoded());
            }

        } catch (CMSException ex) {
            final String msg = "Error generating signed message";
            logger.error(msg, ex);
            throw new GeneralSecurityException(msg, ex);
        } catch (IOException ioe) {
          final String msg = "Error writing signed message to outputstream";
          logger.error(msg, ioe);
          throw new GeneralSecurityException(msg, ioe);
        } catch (OperatorCreationException e) {
            final String msg = "Error generating signed message";
            logger.error(msg, e);
            throw new GeneralSecurityException(msg, e);
        }

        } finally {
    // il file temporaneo esiste solo se l'input era uno stream
    if (tempFile != null) {
      // Deleted whether signing succeeded or failed, because the finally block wraps all of the
      // attribute and generation steps.
      tempFile.delete();
      logger.debug(tempFile.getAbsolutePath());
    }
        }

    }


  /**
   * Returns the content digest from the most recent sign call, or null if signing has not
   * happened.
   */
  public byte[] getHash() {
        return hash;
    }

    /**
     * Aggiunge agli attributi firmati la marca temporale sul contenuto
     *
     * @param driver crypto driver
     * @param origFile file con il contenuto da marcare
     * @param sigAttrTable attributi firmati
     * @throws GeneralSecurityException General Security Exception
     */
    private void addContentTimestamp(CryptoDriver driver, File origFile,
            Hashtable<Object, Object> sigAttrTable) 
					throws GeneralSecurityException {
        // Does nothing unless the driver asks for a content timestamp, and also does nothing when
        // no timestamp server is configured.
        if ( !driver.isAddContentTimestamp() ) return;

      InputStream input = null;
        ByteArrayOutputStream baos = null;
        DigestInputStream dis = null;

        try {
            final TSServerCfg cfg = driver.getTSServerCfg();

            if (cfg != null) {
                // The content is digested with the algorithm named in the timestamp server
                // configuration, which can differ from the signature's digest algorithm.
                final MessageDigest msgDigest = MessageDigest.
                        getInstance(cfg.getDigestAlgorithm());

                // Reads the temporary file when the input was a stream, and otherwise the
                // in-memory bytes. The DigestInputStream updates msgDigest as the loop reads
                // 1024-byte chunks.
                input = origFile != null ? new FileInputStream(origFile) : new ByteArrayInputStream(ibyte);
                byte[] buffer = new byte[1024];
                int read = 0;
                dis = new DigestInputStream(input, msgDigest);

                baos = new ByteArrayOutputStream();

                while ((read = dis.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }

                // Reads the digest only after the loop has reached end of stream, so it covers
                // every byte of the content.
                byte[] contentDigest = msgDigest.digest();

                try {
                    final Client tsClient = TSClientFactory.createClient(cfg);

                    // Only the digest is sent to the timestamp server. The returned token is
                    // re-parsed as ASN.1 and stored as the content-timestamp signed attribute.
                    final Token token = tsClient.getTSToken(contentDigest);
                    final ASN1ObjectIdentifier cTimestampOID = PKCSObjectIdentifiers.id_aa_ets_contentTimestamp;

                    final ASN1StreamParser tspTokenParser
                            = new ASN1StreamParser(token.getTimestampResponse().
                                    getTimeStampToken().getEncoded());

                    sigAttrTable.put(cTimestampOID, new Attribute(cTimestampOID,
                            new BERSet(tspTokenParser.readObject().toASN1Primitive())));
                }
                catch (MalformedURLException mue) {
                    logger.error("Incorrect Timestamping server url");
                    throw new GeneralSecurityException(mue);
                }
                catch (TimeStampException tse) {
                    final String msg = "Error requesting timestamp to server";
                    logger.error(msg);
                    throw new GeneralSecurityException(msg, tse);
                } catch (IOException ioe) {
                    final String msg = "Error requesting timestamp to server";
                    logger.error(msg);
                    throw new GeneralSecurityException(msg, ioe);
                }
            }
        } catch (Exception e) {
            // Every failure, including the GeneralSecurityExceptions thrown just above, ends up
            // wrapped once more in a GeneralSecurityException with this message.
            throw new GeneralSecurityException("Error adding content timestamp", e);
        } finally {
            if ( input != null ) {
                try{
                    input.close();
                }
                catch(Exception e) {}
            }
            if ( dis != null ) {
                try {
                    dis.close();
                } catch(Exception e) {}
            }
            if ( baos != null ) {
                try {
                    baos.close();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Applica la marca temporale CADES-T ai SignerInfo e scrive il risultato
     * sullo stream di output
     *
     * @param sInfoStore SignerInfo
     * @param signedDataStream stream della SignedData
     * @param driver crypto driver
     * @param ostream outputStream
     * @throws GeneralSecurityException General Security Exception
     */
    protected void addCADESTTimestamp(SignerInformationStore sInfoStore, InputStream signedDataStream,
            Driver driver, OutputStream ostream) throws GeneralSecurityException {
        // Receives already signed data as an encoded stream together with its signer infos. The
        // stream is handed to CADESTGenerator, which attaches a signature timestamp and writes the
        // result to ostream.
        if ( driver.getTSServerCfg() == null ) {
            throw new GeneralSecurityException("No CADES-T configuration in driver");
        }

        TSSignatureCfg tsCfg = new TSSignatureCfg();
        tsCfg.setTSServerCfg(driver.getTSServerCfg());

        X509Certificate signCert = cryptoEngine.getSigningCertificate(driver);
        // The serial number and issuer DN of the signing certificate are given to the timestamp
        // configuration, so the generator can identify which signer info to timestamp.
        tsCfg.setSignInfoSN(signCert.getSerialNumber());
        tsCfg.setSignInfoIssuerDN(signCert.getIssuerDN().toString());

        try {
            final CADESTGenerator tsGenerator = new CADESTGenerator(tsCfg, sInfoStore);
            tsGenerator.attachTimeStamp(signedDataStream, ostream);
        } catch (NoClassDefFoundError e) {
            final String msg = "Module jades-dts or one of its dependencies not found";
            logger.error(msg);
            throw new GeneralSecurityException(msg, e);
        } finally {
          // The input stream is always closed here, so callers must not reuse it after this method
          // returns.
          if ( signedDataStream != null ) {
              try {
                signedDataStream.close();
              }
              catch(Exception e) {}
            }
        }
    }

    /**
     * Convenience overload: encodes the SignedData, wraps the bytes in a stream and delegates to
     * the stream-based overload. sign uses this overload when a timestamp server is configured.
     */
    protected void addCADESTTimestamp(CMSSignedData signedData,
                                      Driver driver, OutputStream ostream)
            throws GeneralSecurityException {
      if ( driver.getTSServerCfg() == null )  throw new GeneralSecurityException("No CADES-T configuration in driver");

      ByteArrayInputStream signedDataStream = null;
      try {
        SignerInformationStore siStore = signedData.getSignerInfos();

        byte[] signedDataEncoded = signedData.getEncoded();
        signedDataStream = new ByteArrayInputStream(signedDataEncoded);
        // Resetting a freshly created ByteArrayInputStream leaves it at position 0, so the whole
        // encoding is read.
        signedDataStream.reset();

        addCADESTTimestamp(siStore, signedDataStream, driver, ostream);

      } catch (IOException e) {
        String msg = "Error obtaining SignedData encoded to attach timestamp";

        throw new GeneralSecurityException(msg, e);
      } catch (NoClassDefFoundError e) {
        String msg = "Module jades-dts or one of its dependencies not found";

        throw new GeneralSecurityException(msg, e);
      } finally {
        if ( signedDataStream != null ) {
          try {
            signedDataStream.close();
          }
          catch(Exception e) {}
        }

      }
    }


    /**
     * aggiunge l'attributo contenente il tipo di content presente nel
     * firmatario, se non ? stato specificato nessun content type in input
     * viene automaticamente settato a "data"
     *
     * @param attrTable attributi firmati
     */
    protected void addContentTypeAttribute(
            Hashtable<Object, Object> attrTable) {
        // contentTypeOID is a local set to null just above, so this overload always stores
        // PKCSObjectIdentifiers.data in eContentTypeOID.
        ASN1ObjectIdentifier contentTypeOID = null;
        eContentTypeOID = contentTypeOID == null
                ? PKCSObjectIdentifiers.data : contentTypeOID;

        // This attribute is keyed by the string "contentType", while the other attributes are
        // keyed by their OIDs.
        attrTable.put("contentType", new Attribute(CMSAttributes.contentType,
                new BERSet(eContentTypeOID)));
    }

    /**
     * Same as the overload above, but with a content type given as a dotted OID string. A
     * malformed string makes ASN1ObjectIdentifier throw.
     */
    protected void addContentTypeAttribute(String contentTypeStr,
                                           Hashtable<Object, Object> attrTable) {
      // Overwrites eContentTypeOID, which addContentHints reads afterwards.
      eContentTypeOID = new ASN1ObjectIdentifier(contentTypeStr);

      attrTable.put("contentType", new Attribute(CMSAttributes.contentType,
                new BERSet(eContentTypeOID)));
    }


    /**
     * aggiunge la data della firma agli attributi
     *
     * @param driver cfg drivers
     * @param attrTable lista di attributi firmati in cui inserire la data
     */
    protected void addSigningTime(Driver driver, Hashtable<Object, Object> attrTable) {
        // The driver decides whether signing time is added at all. If so, a time already set on
        // the driver is used, and otherwise the current clock time.
        if ( driver.addSigningTime() ) {
            logger.trace("Adding signing time" );
            final Date signingTime = driver.getSigningTime() != null
                    ? driver.getSigningTime() : new Date();
            final Attribute attr = new Attribute(CMSAttributes.signingTime,
                    new DERSet(new Time(signingTime)));
            attrTable.put(CMSAttributes.signingTime, attr);
        }
    }

    protected ESSCertID generateESSCertD(X509Certificate cert) throws GeneralSecurityException {
        // ESSCertID always hashes the DER-encoded certificate with SHA-1 from the BC provider,
        // whatever the signature digest is.
        MessageDigest messageDigest = MessageDigest.getInstance(CMSSignedDataGenerator.DIGEST_SHA1, "BC");
        messageDigest.update(cert.getEncoded());
        byte[] certDigest = messageDigest.digest();

        // The issuer name is re-parsed from its DER encoding into a directoryName GeneralName.
        // Together with the serial number it forms the IssuerSerial that ties the attribute to
        // this exact certificate.
        ASN1StreamParser parser = new ASN1StreamParser(cert.getIssuerX500Principal().getEncoded());
        try {
            return new ESSCertID(certDigest,
                    new IssuerSerial(
                            new GeneralNames(
                                            new GeneralName(GeneralName.directoryName, parser.readObject().toASN1Primitive())
                                           ),
                            new ASN1Integer(cert.getSerialNumber())));
        }
        catch(IOException ioe) {
            throw new GeneralSecurityException("Error parsing IssuerDN", ioe);
        }
    }

    /**
     * Same structure as generateESSCertD, but both the certificate hash and the
     * AlgorithmIdentifier inside ESSCertIDv2 use the digest OID passed in. sign passes the
     * signature's digest OID here.
     */
    protected ESSCertIDv2 generateESSCertDv2(X509Certificate cert, DERObjectIdentifier digestOID)
            throws GeneralSecurityException {
        MessageDigest messageDigest = MessageDigest.getInstance(
                                                    digestOID.getId(), "BC");
        messageDigest.update(cert.getEncoded());
        byte[] certDigest = messageDigest.digest();

        ASN1StreamParser parser = new ASN1StreamParser(cert.getIssuerX500Principal().getEncoded());
        try {
            return new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOID.getId())), certDigest,
                    new IssuerSerial(
                            new GeneralNames(
                                    new GeneralName(GeneralName.directoryName, parser.readObject().toASN1Primitive())
                                           ),
                            new ASN1Integer(cert.getSerialNumber())));
        }
        catch(IOException ioe) {
            throw new GeneralSecurityException("Error parsing IssuerDN", ioe);
        }
    }



    /**
     * Wraps one ESSCertID in a SigningCertificate and stores it under its OID. A second call
     * replaces the first entry, because Hashtable keys are unique.
     */
    protected void addSigningCertificateAttribute(ESSCertID essCert, Hashtable<Object, Object> attrTable) {
        SigningCertificate signingCertificate = new SigningCertificate(essCert);

        attrTable.put(PKCSObjectIdentifiers.id_aa_signingCertificate,
                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                        new BERSet(signingCertificate)));
    }

    /**
     * Stores a SigningCertificateV2 built from the whole array. sign passes an array with a single
     * element.
     */
    protected void addSigningCertificateV2Attribute(ESSCertIDv2[] essCertV2, Hashtable<Object, Object> attrTable) {
        SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertV2);

        attrTable.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                        new BERSet(signingCertificateV2)));
    }

    /**
     * Adds the given certificate to the generator's certificate set as an X509CertificateHolder.
     * Encoding and CMS errors are turned into GeneralSecurityException.
     */
    protected void addCertStore(CMSSignedDataGenerator sDataGen, X509Certificate cert)
                                                        throws GeneralSecurityException {
        List<Object> certList = new ArrayList<Object>();
        certList.add(cert);

        try {
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            sDataGen.addCertificate(holder);
        } catch (CMSException ex) {
            final String msg = "Error adding certificates and/or CRLs to message";
            throw new GeneralSecurityException(msg, ex);
        } catch (IOException e) {
            final String msg = "Error adding certificates and/or CRLs to message";
            throw new GeneralSecurityException(msg, e);
        }
    }

    /**
     * getMatches with a null selector returns every certificate in the store. The certificate is
     * added to that collection, and a new JcaCertStore is built from it.
     */
    protected Store addCertToStore(Store origStore, X509Certificate cert)
                                                        throws GeneralSecurityException {

        Collection<Certificate> matches = origStore.getMatches(null);
        matches.add(cert);

        return  new JcaCertStore(matches);
    }

    /**
     * Builds an identifier string made of the subject CN, the hex of the subject key identifier
     * extension value, a generalized time string and a random long, joined by dashes. For example:
     * CN-04...-20XX...Z-123456789. A certificate with no subject key identifier contributes the
     * text "null" in that position.
     */
    protected ContentIdentifier generateContentIdentifier(X509Certificate cert) 
        throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();

        X509CertHelper certHelper = new X509CertHelper(cert);
        sb.append(certHelper.getSubjectCN()).append('-');
        // subject key identifier
        byte[] ski = cert.getExtensionValue("2.5.29.14");
        sb.append(ski != null ? new String(Hex.encode(ski)) : null).append('-');

        sb.append(new DERGeneralizedTime(new Date()).getTime()).append('-');

        // The seed is the current millisecond, so the random part is not guaranteed to differ
        // between calls made in the same millisecond.
        Random rand = new Random(System.currentTimeMillis());
        sb.append(rand.nextLong());

        // The string is turned into bytes with the platform default charset.
        ContentIdentifier ci = new ContentIdentifier(sb.toString().getBytes());

        return ci;
    }

    protected void addContentIdentifier(CryptoDriver driver,
                    X509Certificate cert, Hashtable<Object, Object> attrTable)
                            throws GeneralSecurityException {
        // Added only when the driver enables it. The identifier is regenerated on each call, so
        // every signature gets a new value.
        if ( !driver.isAddContentIdentifier() ) return;

        ContentIdentifier ci = generateContentIdentifier(cert);


        attrTable.put(PKCSObjectIdentifiers.id_aa_contentIdentifier,
                new Attribute(PKCSObjectIdentifiers.id_aa_contentIdentifier,
                        new BERSet(ci)));
    }


  protected void addContentHints(CryptoDriver driver, Hashtable<Object, Object> attrTable)
                                                        throws GeneralSecurityException {
    // The hint's content type follows eContentTypeOID, falling back to data if
    // addContentTypeAttribute has not run yet.
    if ( !driver.isAddContentHints() ) return;

    ASN1ObjectIdentifier contentType = eContentTypeOID != null
                                            ? eContentTypeOID : PKCSObjectIdentifiers.data;
    ContentHints hints = new ContentHints(contentType);

    attrTable.put(PKCSObjectIdentifiers.id_aa_contentHint,
                  new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, new BERSet(hints))
    );
  }

  protected void addCommitmentTypeIndication(CryptoDriver driver, Hashtable<Object, Object> attrTable)
                                                         throws GeneralSecurityException {
    // Skips the attribute when no commitment configuration exists or its list is empty, so an
    // empty set is never written.
    if (  driver.getCommitmentIndication() == null || //non configurato
          driver.getCommitmentIndication().getCommitments().size() < 1) return;

    List<CommitmentIndicationCfg.CommitmentTypeIndicator> ctiList = driver.getCommitmentIndication().getCommitments();
    // Array slot idx receives the OID for list entry idx, so the encoded order matches the
    // configured order.
    DERObjectIdentifier comTypeIndicatorArray[] = new DERObjectIdentifier[ctiList.size()];

    for (int idx = 0; idx < ctiList.size(); idx++) {
      switch(ctiList.get(idx)) {
        case PROOF_OF_APPROVAL :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfApproval;
          break;
        case PROOF_OF_CREATION :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfCreation;
          break;
        case PROOF_OF_DELIVERY :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfDelivery;
          break;
        case PROOF_OF_ORIGIN :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfOrigin;
          break;
        case PROOF_OF_RECEIPT :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfReceipt;
          break;
        case PROOF_OF_SENDER :
          comTypeIndicatorArray[idx] = PKCSObjectIdentifiers.id_cti_ets_proofOfSender;
          break;
        default :
          break;
      }
    }

    // All commitment type indications go into one commitment-type attribute as the elements of its
    // set.
    ASN1EncodableVector ctiVect = new ASN1EncodableVector();
    for (DERObjectIdentifier ctId : comTypeIndicatorArray) {
      ctiVect.add(new CommitmentTypeIndication(new ASN1ObjectIdentifier(ctId.getId())));
    }

    attrTable.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType,
                  new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType,
                                new BERSet(ctiVect)));
  }


  protected void addCRLInRIA(CryptoDriver driver,
                             CryptoEngine engine, Hashtable<Object, Object> attrTable)
                                                             throws GeneralSecurityException {
    // Adds a revocation-values signed attribute holding CRLs downloaded for the signing chain. It
    // runs only when the driver enables it and the engine returns a chain.
    if ( !driver.isAddCRLInRIA() ) return; //non abilitato

    final Certificate[] chain
            = engine.getSigningCertificateChain(driver);

    if ( chain != null ) {
            try {
                ASN1EncodableVector crlSequence = new ASN1EncodableVector();

                for (Certificate certificate : chain) {
                    byte[] crlOctet = ((X509Certificate)certificate)
                            .getExtensionValue(CRL_DISTRIBUTION_POINT.getId());

        // Certificates without a CRL distribution point extension contribute nothing.
        if ( crlOctet == null ) continue;

                    ASN1Object crlDP = X509ExtensionUtil.fromExtensionValue(crlOctet);
                    CRLDistPoint crldps = CRLDistPoint.getInstance(crlDP.toASN1Primitive());
                    // Only the first distribution point is read, and within it only names whose
                    // text starts with "http" are fetched. LDAP and other schemes are skipped.
                    GeneralNames gns = GeneralNames.getInstance(
                            crldps.getDistributionPoints()[0].getDistributionPoint().getName());

                    URLConnection conn = null;
                    URL url = null;
                    String uri = null;
                    for (int idx = 0; idx < gns.getNames().length; idx++) {
                        uri = gns.getNames()[idx].getName().toString();
                        if (uri.startsWith("http")) {
                            url = new URL(uri);

                            // The connection uses the driver's proxy and password settings.
                            conn = URLConnectionUtils.getConnection(
                                    url,
                                    driver.getProxyCfg(),driver.getPasswordAuth());

                            // The response body is parsed directly as a DER CertificateList. The
                            // stream is closed even when parsing fails.
                            InputStream crlIn = conn.getInputStream();
                            try {
                            ASN1StreamParser parser = new ASN1StreamParser(crlIn);
                            DERSequenceParser derSequence
                                    = (DERSequenceParser)parser.readObject();

                            logger.debug("derE: " + derSequence.getClass().getName());
                            CertificateList crl = CertificateList.getInstance(derSequence.toASN1Primitive());
                            crlSequence.add(crl);
                            } finally {
                                crlIn.close();
                            }

              if (logger.isTraceEnabled()) logger.trace("Adding CRL from: " + uri);
                        }
                    }
                }

                // If no certificate in the chain yields a CRL, the attribute is still added,
                // holding an empty sequence.
                ASN1EncodableVector revocationValues = new ASN1EncodableVector();
                logger.debug(String.format("Adding %s crls", crlSequence.size()));
                revocationValues.add(new DERSequence(crlSequence));

                attrTable.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                        new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                                new BERSet(revocationValues)));

            } catch (IOException ioe) {
                logger.debug("Error parsing CRLDPs", ioe);
            }
        }
    }


  protected void addSignerLocation(CryptoDriver driver, Hashtable<Object, Object> attrTable)
                                                        throws GeneralSecurityException {
    SignerLocationCfg cfg = driver.getSignerLocation();

    // The attribute is skipped when no location is configured or the configuration reports itself
    // as invalid.
    if ( cfg == null || !cfg.isValid() ) { //non viene settato nessun attributo;
      return; //nessun valore presente o valori errati
    }

    // Country and locality stay null when not configured, and SignerLocation receives them as
    // null.
    DERUTF8String countryName = null;
    if (cfg.getCountry() != null) {
      countryName = new DERUTF8String(cfg.getCountry());
    }

    DERUTF8String locationName = null;
    if (cfg.getLocation() != null) {
      locationName = new DERUTF8String(cfg.getLocation());
    }

    ASN1EncodableVector paVect = new ASN1EncodableVector();
    if (cfg.getPostalAddressStrings() != null) {
      List<String> addresses = cfg.getPostalAddressStrings();

      // At most six postal address lines are encoded. For example, with eight lines configured,
      // the first six are kept and the last two are dropped.
      for (int idx = 0; idx < addresses.size() && idx < 6; idx++) { //solo i primi 6 vengono considerati
        paVect.add(new DERUTF8String(addresses.get(idx)));
      }
    }

    // An empty address list still yields an empty DERSequence as the postal address.
    SignerLocation signerLocation = new SignerLocation(countryName, locationName, new DERSequence(paVect));

    attrTable.put(PKCSObjectIdentifiers.id_aa_ets_signerLocation,
                  new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerLocation,
                          new BERSet(signerLocation)));
  }


  protected void addSignerAttribute(CryptoDriver driver, Hashtable<Object, Object> attrTable)
                                                          throws GeneralSecurityException {
    SignerAttributesCfg cfg;

    // Needs a signer attributes configuration with a non-null claimed list. Otherwise no
    // signer-attribute entry is added.
    if ( driver.getSignerAttributesCfg() == null ) return; //non configurato

    cfg = driver.getSignerAttributesCfg();

    if ( cfg.getClaimedAttributes() != null) {
            ASN1EncodableVector claimedAttsVect = new ASN1EncodableVector();
            Attribute attr = null;

            for (int idx = 0; idx < cfg.getClaimedAttributes().size(); idx++) {

                ClaimedAttributeCfg claimed = cfg.getClaimedAttributes().get(idx);

                // The configured type selects the X.500 attribute type: given name, surname,
                // country or organization. Every value is encoded as a UTF8String.
                switch (claimed.getClaimedAttributeType()) {
                    case GIVENNAME:
                        attr = new Attribute(GIVENNAME, new BERSet(new DERUTF8String(claimed.getValue())));
                        break;
                    case SURNAME:
                        attr = new Attribute(SURNAME, new BERSet(new DERUTF8String(claimed.getValue())));
                        break;
                    case COUNTRY:
                        attr = new Attribute(X509ObjectIdentifiers.countryName,
                                new BERSet(new DERUTF8String(claimed.getValue())));
                        break;
                    case ORGANIZATION:
                        attr = new Attribute(X509ObjectIdentifiers.organization,
                                new BERSet(new DERUTF8String(claimed.getValue())));
                        break;
                    default:
                        break;
                }

                claimedAttsVect.add(attr);
            }

            // The claimed attributes are wrapped in context tag [0] inside a sequence, the shape
            // SignerAttribute.getInstance parses as claimed attributes.
            SignerAttribute signerAttribute = SignerAttribute.getInstance(
                    new DERSequence(new DERTaggedObject(0, new DERSequence(claimedAttsVect))));

            attrTable.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr,
                    new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr,
                            new BERSet(signerAttribute)));
        }

  }

  /**
   * Metodo per il calcolo dell'impronta di un file.
   *
   * @param filep7m file .p7m
   * @param algId algoritmo id
   * @return byte[]
   */
  public static byte[] getDigest(byte[] filep7m, AlgorithmIdentifier algId) {
    // Digests the whole array with the algorithm named by the OID in algId. An unknown algorithm,
    // or any other failure such as a null argument, prints to standard error and returns null
    // instead of throwing.
    MessageDigest messageDigest = null;

    try {
      messageDigest = MessageDigest.getInstance(algId.getAlgorithm().getId());
      messageDigest.update(filep7m);
    } catch ( NoSuchAlgorithmException nse ) {
      System.err.println("getDigest: " + nse);
      nse.printStackTrace();
      return null;
    } catch (Exception e) {
        System.err.println("getDigest: " + e);
        e.printStackTrace();
        return null;
    }

    return messageDigest.digest();
  }

  /**
   * Streams the input through SHA-1 in 10240-byte chunks and returns the 20-byte digest. Errors
   * print to standard error and return null.
   */
  public static byte[] getDigestSHA1(InputStream is) {
    MessageDigest messageDigest = null;

    try {
      messageDigest = MessageDigest.getInstance("SHA-1");

      byte[] buffer = new byte[10240];
      int nread = 0;

      while ((nread = is.read(buffer)) != -1) {
        messageDigest.update(buffer, 0, nread);
      }

    } catch ( NoSuchAlgorithmException nse ) {
      System.err.println("getDigestSHA1: " + nse);
      nse.printStackTrace();
      return null;
    } catch (Exception e) {
        System.err.println("getDigestSHA1: " + e);
        e.printStackTrace();
        return null;
    } finally {
      // The stream is closed in every case, so callers cannot read from it after this method.
      if (is != null) {
        try {
          is.close();
        } catch (IOException ioe) {}
      }
    }

    return messageDigest.digest();
  }

  /**
   * Inserisce il digest delle buste
   *
   * @param digest digest delle buste
   */
    @Override
    public void setSignedDigest(byte[] digest) {
    // Not supported by this class; any call throws.
    throw new UnsupportedOperationException("Operation not implemented");
  }

  /**
   * Restituisce il digest delle buste
   *
   * @param cryptoDriver Configurazione delle funzioni crittografiche
   * @return byte[] Digest delle buste
   */
    @Override
    public byte[] getDigestToEncrypt(Driver cryptoDriver) throws GeneralSecurityException {
    // Not supported by this class; any call throws.
    throw new UnsupportedOperationException("Operation not implemented");
  }

  /**
   * Chiude i flussi del messaggio
   */
  @Override
  public void close() {
  }

    /** Salva il nome del file dal quale i dati verranno letti */
    @Override
    public void setInputFile(File file) throws FileNotFoundException {
      // Records the file, then opens it at once and installs a buffered stream as the input.
      // Signing therefore goes through the temporary-file path. If the file cannot be opened,
      // inFile is already set but the input stream is not replaced.
      this.inFile = file;
      BufferedInputStream bis = null;
        FileInputStream fis = new FileInputStream(file);
        bis = new BufferedInputStream(fis);

        this.setInputStream(bis);
    }

    /** Restituisce il File letto */
    @Override
    public File getInputFile() {
        // Returns the file recorded by setInputFile, or null if the input came from bytes or a
        // stream.
        return inFile;
    }

}
