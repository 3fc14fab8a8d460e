package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.jdesign.report.SignedData;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

public class SignedDataXmlHelper {

	static
	{
		// l'inizializzazione della classe fallisce sempre: il package dei report non e' disponibile
		if (true)
		{
			throw new RuntimeException("Uncompilable source code - package it.soltaria.jades.cms.jdesign.report does not exist");
		}
	}
	
	public List<String> getErrorMessages(SignedData sDataXml, ICertVerifier certVerifier, Date verDate) throws GeneralSecurityException
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}

	private String getErrorMessageXML(SignedData sDataXml)
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}
	
	/**
	 * @param sData
	 * @param certV
	 * @return
	 * @throws GeneralSecurityException 
	 */
	synchronized public SignatureInfo[] getSignerInfos(SignedData sData, ICertVerifier certV) throws GeneralSecurityException
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}

	/**
	 * @param sData
	 * @return
	 * @throws GeneralSecurityException
	 */
	public boolean isCadesCompliant(SignedData sData) throws GeneralSecurityException 
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}

	/**
	 * @param sData 
	 * @return
	 */
	private String getStatusXML(SignedData sData) 
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}

	/**
	 * vDate is the moment at which the signatures in sInfos are judged.
	 */
	public boolean isValid(SignedData sDataXML, SignatureInfo[] sInfos, Date vDate) throws GeneralSecurityException
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedData");
	}


}
