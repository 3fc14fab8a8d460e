/*
 * Turns the signed-data element of a JDesign report into SignatureInfo objects and derives
 * validity, error messages and CAdES compliance from it. getSignerInfos builds one SignatureInfoW
 * per top-level signer, whose constructor wraps the countersigners, and then runs the certificate
 * verifier down the whole tree. isValid and getErrorMessages judge those objects at a given date.
 * No results are kept between calls, so each call rebuilds the infos from the report.
 */
package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.jdesign.report.SignedData;
import it.soltaria.jades.cms.jdesign.report.Signer;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SignedDataXmlHelper {

	private static final Logger logger = Logger.getLogger(SignedDataXmlHelper.class);

	/**
	 * The report's messages, then for each signer not verified at verDate its name and messages.
	 */
	public List<String> getErrorMessages(SignedData sDataXml, ICertVerifier certVerifier, Date verDate) throws GeneralSecurityException
	{
		List<String> messages = new ArrayList<String>();
		String xmlMessage = getErrorMessageXML(sDataXml);
		// The joined report text is empty when neither the signed data nor any signer has
		// messages, and then it is left out.
		if (xmlMessage.length() > 0) {
			messages.add(xmlMessage);
		}
		for (SignatureInfo sInfo : getSignerInfos(sDataXml, certVerifier)) {
			// Only top-level signers are tested here, each at verDate.
			if (!sInfo.isVerified(verDate)) {
				messages.add(String.format("%s: %s", sInfo.getCName(), sInfo.getAllMessages()));
			}
		}
		return messages;
	}

	private String getErrorMessageXML(SignedData sDataXml)
	{
		List<String> messages = new ArrayList<String>(sDataXml.getErrorMessage());
		for (Signer signer : sDataXml.getSigner()) {
			messages.addAll(signer.getErrorMessage());
		}
		return String.join("; ", messages);
	}
	
	/**
	 * One SignatureInfo per signer, countersigners under their signer; each certificate (and
	 * each countersigner's) is checked with certV when one is given.
	 */
	synchronized public SignatureInfo[] getSignerInfos(SignedData sData, ICertVerifier certV) throws GeneralSecurityException
	{
		List<Signer> signers = sData.getSigner();
		// The array is sized to the signer count, so a report with no signers gives an empty
		// array.
		SignatureInfo[] sInfos = new SignatureInfo[signers.size()];
		for (int i = 0; i < sInfos.length; i++) {
			sInfos[i] = new SignatureInfoW(signers.get(i));
			if (certV != null) {
				checkCerts(sInfos[i], certV);
			}
		}
		return sInfos;
	}

	private void checkCerts(SignatureInfo sInfo, ICertVerifier certV)
	{
		// The signer is checked before its countersigners, descending to any depth.
		certV.checkCert(sInfo);
		for (SignatureInfo cs : sInfo.getCounterSigners()) {
			checkCerts(cs, certV);
		}
	}

	/**
	 * True when every signer carries the signing-certificate attribute.
	 */
	public boolean isCadesCompliant(SignedData sData) throws GeneralSecurityException 
	{
		// Starts false when there are no signers, so an envelope without signers is never
		// compliant; with two signers of which one lacks the attribute, the result is true & false
		// = false.
		boolean compliant = !sData.getSigner().isEmpty();
		for (Signer signer : sData.getSigner()) {
			compliant &= signer.isCadesCompliant();
		}
		return compliant;
	}

	/**
	 * @param sData 
	 * @return "OK" or the report's messages
	 */
	private String getStatusXML(SignedData sData) 
	{
		return sData.isValid() ? "OK" : getErrorMessageXML(sData);
	}

	public boolean isValid(SignedData sDataXML, SignatureInfo[] sInfos, Date vDate) throws GeneralSecurityException
	{
		logger.debug("JDesign status: " + getStatusXML(sDataXML));
		// Requires JDesign's own verdict and at least one signer, then ANDs in every signer and
		// countersigner at vDate.
		boolean valid = sDataXML.isValid() && sInfos.length > 0;
		for (SignatureInfo sInfo : sInfos) {
			valid &= isVerified(sInfo, vDate);
		}
		return valid;
	}

	private boolean isVerified(SignatureInfo sInfo, Date vDate)
	{
		// A countersigner that fails makes its whole signer fail.
		boolean verified = sInfo.isVerified(vDate);
		for (SignatureInfo cs : sInfo.getCounterSigners()) {
			verified &= isVerified(cs, vDate);
		}
		return verified;
	}


}
