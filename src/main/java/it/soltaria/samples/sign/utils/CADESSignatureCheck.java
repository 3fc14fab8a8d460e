/*
 * Checks whether a byte array carries a signature and whether its first signer is CAdES compliant,
 * returning 0, 1 or 2. Each call builds a fresh JDesign client, sets its skip flags, runs
 * verifyPKCS7Document on the content, parses the client's XML result with a ParserEsito document
 * builder and reads the cadesCompliant attribute of the first signer element.
 */
package it.soltaria.samples.sign.utils;

import it.metaware.JDesign.JDesign;
import it.soltaria.firma.apps.remoteclient.common.util.ParserEsito;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CADESSignatureCheck {
   private static Logger logger=Logger.getLogger(CADESSignatureCheck.class);
   /**
    * synchronized locks only on this instance, so only callers sharing one checker are serialized.
    * Any exception is caught and yields 0, including the NullPointerException raised when the XML
    * has no signer element or that element lacks a cadesCompliant attribute.
    */
   public synchronized int isSigned(final byte[] content, final String fileName) {
      int rc=0;
      try {
         JDesign localClient = new JDesign();
         localClient.disableLog();
         localClient.skipControlloCACRL(true);
         localClient.skipControlloCRLPKCS7(true);
         localClient.skipControlloCRLTS(true);
         localClient.skipControlloValiditaCertificato(true);
         localClient.skipControlloSigningCertificateAttr(false);
         localClient.setFlatOutput(true);
         localClient.verifyPKCS7Document(content, fileName,"");
         Document doc = null;
         DocumentBuilder db = ParserEsito.newDocumentBuilderFactory().newDocumentBuilder();
         InputSource is = new InputSource();
         is.setCharacterStream(new StringReader(localClient.getXMLResult()));
         doc =db.parse(is);

         // 2 = CAdES compliant signer, 1 = signed but not CAdES compliant
         rc=   doc.getElementsByTagName("signer")
         .item(0)
         .getAttributes()
         .getNamedItem("cadesCompliant")
         .getTextContent()
         .equalsIgnoreCase("true") ? 2:1;

      }
      catch (Exception e) {
          logger.error("Eccezione nella verifica delle firme preesistenti.");
        return 0;
      }
      return rc;
   }

}
