package it.soltaria.jades.tsp;

import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.TSClientFactory;
import it.soltaria.jades.dts.TimeStampException;
import it.soltaria.jades.dts.Token;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Implementa l'apposizione di un time-stamp su di un CAdES. La marca temporale
 * è inserita all'interno tra le unsigned attributes della signerInfo
 * 
 */
public class CADESTGenerator
{

  private final static Logger logger = Logger.getLogger(CADESTGenerator.class);

  private TSSignatureCfg cfg;

  private SignerInformationStore signInfoStore;

  /**
   * Crea un oggetto che si occuperà di aggiungere un time-stamp alla
   * signerInformation del cades
   * 
   * @param scfg
   *          Configurazione del time-stamping
   * @param siStore
   *          Informazioni sulla firma
   */
  public CADESTGenerator(TSSignatureCfg scfg, SignerInformationStore siStore)
  {
    // The same store is used both to pick the signer and to rebuild the signer set, so it must
    // come from the CAdES later passed to attachTimeStamp.
    cfg = scfg;
    signInfoStore = siStore;
  }

  /**
   * Restituisce la SignerInformation del Cades-T La selezione avviene in base
   * all'issuerDn ed al serial number
   * 
   * @return La SignerInformation da timestampare
   * @throws GeneralSecurityException
   */
  @SuppressWarnings("deprecation")
private SignerInformation getSignerInformation() throws GeneralSecurityException
  {
    // Costruisco il selector e recupero l'unico signer di interesse
    SignerId selector = new SignerId(new X500Name(
        this.cfg.getSignInfoIssuerDN()), this.cfg.getSignInfoSN());
    // Returns null when no signer matches both the configured issuer DN and serial number.
    return this.signInfoStore.get(selector);
  }

  /**
   * Ottiene una TimeStampToken relativamente al signer selezionato, ne
   * inserisce il valore in corrispondenza dell'OID id-aa-signatureTimeStampToken
   * e scrive il tutto sull'OutputStream
   * 
   * @param istream
   *          Cades da cui partire
   * @param ostream
   *          Cades timestamped
   * @throws GeneralSecurityException
   */
  @SuppressWarnings({ "rawtypes", "unchecked", "resource"})
public void attachTimeStamp(InputStream istream, OutputStream ostream)
      throws GeneralSecurityException
  {
    SignerInformation sinfo = this.getSignerInformation();
    byte[] sign = sinfo.getSignature();

    // Calcolo il digest della firma
    MessageDigest msgDigest = MessageDigest
        .getInstance(this.cfg.getTSServerCfg().getDigestAlgorithm());
    // The digest covers only the signature value bytes, so the time-stamp binds to that signature
    // rather than to the signed content. The algorithm comes from the server configuration.
    byte[] signDigest = msgDigest.digest(sign);

    // Recupero gli unsigned attributes esistenti
    AttributeTable unsignAttrs = sinfo.getUnsignedAttributes();
    // A signer with no unsigned attributes starts from an empty table, so the token becomes its
    // only unsigned attribute.
    Hashtable attrsT = unsignAttrs != null ? unsignAttrs.toHashtable() : null;
    if (attrsT == null) attrsT = new Hashtable();

    Client tsClient = null;
    // Creo il time stamp
    if (this.cfg != null)
    {
      try
      {
        tsClient = TSClientFactory.createClient(this.cfg.getTSServerCfg());
        Token tk = tsClient.getTSToken(signDigest);

        ASN1ObjectIdentifier cTypeOID = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
        // Mi faccio restituire la risposta
        ASN1StreamParser tspTokenParser = new ASN1StreamParser(tk
            .getTimestampResponse().getTimeStampToken().getEncoded());
        ASN1Encodable tspToken = tspTokenParser.readObject();
        // The token must parse as a sequence. Any other type makes the cast throw
        // ClassCastException, which none of the catch blocks below handle.
        BERSequence pr = (BERSequence) tspToken.toASN1Primitive();
        // The table is keyed by OID, so a token already stored under id-aa-signatureTimeStampToken
        // is replaced rather than added beside it.
        attrsT.put(cTypeOID, new Attribute(cTypeOID, new BERSet(pr)));
        sinfo = SignerInformation.replaceUnsignedAttributes(sinfo,
            new AttributeTable(attrsT));
        // The input is re-encoded to the output with only the signer set changed. The input must
        // be the same CAdES the store was read from.
        CMSSignedDataParser.replaceSigners(istream, replaceSignerInfo(
            signInfoStore, sinfo), ostream);
      } catch (MalformedURLException mue)
      {
        logger.error("Incorrect Timestamping server url");
        throw new GeneralSecurityException(mue);
      } catch (TimeStampException tse)
      {
        String msg = "Error requesting timestamp to server";
        logger.error(msg);
        throw new GeneralSecurityException(msg, tse);
      } catch (IOException ioe)
      {
        String msg = "Error requesting timestamp to server";
        logger.error(msg);
        throw new GeneralSecurityException(msg, ioe);
      } catch (CMSException ce)
      {
        String msg = "Error replacing signer info";
        logger.error(msg);
        throw new GeneralSecurityException(msg, ce);
      }
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private SignerInformationStore replaceSignerInfo(
      SignerInformationStore store, SignerInformation sinfo)
  {
    // Builds a new store in the original signer order, with the timestamped signer in the slot of
    // the matching one.
    Collection signers = store.getSigners();
    Collection newSigners = new ArrayList();

    for (Iterator it = signers.iterator(); it.hasNext();)
    {
      SignerInformation signerInfo = (SignerInformation) it.next();
      if (signerInfo.getSID().hashCode() == sinfo.getSID().hashCode())
      {
        newSigners.add(sinfo);
        continue;
      }
      newSigners.add(signerInfo);
    }

    return new SignerInformationStore(newSigners);
  }
}
