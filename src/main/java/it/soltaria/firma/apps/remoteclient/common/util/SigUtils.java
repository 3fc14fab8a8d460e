/*
 * Reads and writes the DocMDP certification permission of a PDF through PDFBox's low-level COS
 * objects. getMDPPermission follows the chain from the catalog's Perms entry to its DocMDP
 * signature, then to that signature's Reference entries, to find the /P value. setMDPPermission
 * builds the same chain on a signature and links the signature from the catalog, using the same
 * names the reader looks for.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Lettura e impostazione dei permessi DocMDP (firma di certificazione, valore /P 1..3).
 */
public class SigUtils {

	private static final COSName DOC_MDP = COSName.getPDFName("DocMDP");
	private static final COSName TRANSFORM_METHOD = COSName.getPDFName("TransformMethod");
	private static final COSName TRANSFORM_PARAMS = COSName.getPDFName("TransformParams");

	private SigUtils() {
	}

	/**
	 * @return il valore /P della firma di certificazione del documento (2 se non indicato),
	 *         0 se il documento non e' certificato
	 */
	public static int getMDPPermission(PDDocument doc) {
		// Each missing link in the chain yields 0, which means the document is not certified.
		COSDictionary perms = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
		if (perms == null)
			return 0;
		COSDictionary sig = perms.getCOSDictionary(DOC_MDP);
		if (sig == null)
			return 0;
		COSArray refs = sig.getCOSArray(COSName.getPDFName("Reference"));
		if (refs == null)
			return 0;
		for (int i = 0; i < refs.size(); i++) {
			COSBase base = refs.getObject(i);
			if (base instanceof COSDictionary) {
				COSDictionary ref = (COSDictionary) base;
				if (DOC_MDP.equals(ref.getCOSName(TRANSFORM_METHOD))) {
					COSDictionary params = ref.getCOSDictionary(TRANSFORM_PARAMS);
					if (params != null) {
						// A missing /P defaults to 2, and an out-of-range value is also read as 2:
						// /P 5 returns 2, while /P 3 returns 3.
						int p = params.getInt(COSName.P, 2);
						return (p < 1 || p > 3) ? 2 : p;
					}
				}
			}
		}
		// Reached when no Reference entry is a dictionary that uses the DocMDP transform and has
		// TransformParams.
		return 0;
	}

	/**
	 * Rende la firma una firma di certificazione con permesso /P (1 nessuna modifica, 2 moduli e
	 * firme, 3 anche annotazioni).
	 */
	public static void setMDPPermission(PDDocument doc, PDSignature signature, int accessPermissions) throws IOException {
		COSDictionary sigDict = signature.getCOSObject();

		COSDictionary params = new COSDictionary();
		params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
		params.setInt(COSName.P, accessPermissions);
		params.setName(COSName.V, "1.2");
		// Every new object is flagged for update so that an incremental save writes it out.
		params.setNeedToBeUpdated(true);

		COSDictionary ref = new COSDictionary();
		ref.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
		ref.setItem(TRANSFORM_METHOD, DOC_MDP);
		ref.setItem(COSName.DIGEST_METHOD, COSName.getPDFName("SHA1"));
		ref.setItem(TRANSFORM_PARAMS, params);
		ref.setNeedToBeUpdated(true);

		COSArray refs = new COSArray();
		refs.add(ref);
		refs.setNeedToBeUpdated(true);
		// Replaces any Reference array the signature already had.
		sigDict.setItem(COSName.getPDFName("Reference"), refs);

		COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
		COSDictionary perms = catalog.getCOSDictionary(COSName.PERMS);
		// Perms is created only when the catalog lacks it; an existing Perms keeps its other
		// entries.
		if (perms == null) {
			perms = new COSDictionary();
			catalog.setItem(COSName.PERMS, perms);
		}
		// Points Perms/DocMDP at the signature, replacing any earlier DocMDP entry; this is the
		// link getMDPPermission follows.
		perms.setItem(DOC_MDP, signature);
		perms.setNeedToBeUpdated(true);
		catalog.setNeedToBeUpdated(true);
	}
}
