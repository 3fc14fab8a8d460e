/*
 * Judges a report time-stamp for validity, error messages and CAdES compliance. isValid replaces
 * errorMessages, the helper's only state, so getErrorMessages returns the report's messages plus
 * the reasons from the most recent isValid on this helper. Because DeSignMessageVerifier shares
 * one helper across decodes, calling isValid after each decode keeps those reasons current.
 */
package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeStampXmlHelper {

	/**
	 * The reasons from the most recent isValid call; the list is replaced, not appended to, on
	 * each call.
	 */
	private List<String> errorMessages = new ArrayList<String>();

	public TimeStampXmlHelper() {
		super();
	}

	/**
	 * The report's messages for the time-stamp, then those of the last isValid.
	 */
	public List<String> getErrorMessages(TimeStamp timeStampXml) throws GeneralSecurityException {
		List<String> messages = new ArrayList<String>(timeStampXml.getErrorMessage());
		messages.addAll(errorMessages);
		return messages;
	}

	public TimeStampInfo getTimeStampInfo(TimeStamp timeStampXml) throws GeneralSecurityException {
		return new TimeStampInfoW(timeStampXml);
	}

	public boolean isValid(TimeStamp timeStampXml, ICertVerifier certVerifier, Date vDate)
			throws GeneralSecurityException {
		errorMessages = new ArrayList<String>();
		// JDesign's negative verdict ends the check without adding a reason of its own; its
		// messages are already in the report.
		if (!timeStampXml.isValid()) {
			return false;
		}
		// The date must be known, and it must be no later than the TSA certificate's expiry date
		// or the verification date; a time-stamp dated after vDate is rejected.
		TimeStampInfo tsInfo = getTimeStampInfo(timeStampXml);
		// the TSA certificate must have been valid when the time-stamp was made
		if (tsInfo.getTimeStampDate() == null || tsInfo.getTimeStampDate().after(tsInfo.getExpiryDate())
				|| tsInfo.getTimeStampDate().after(vDate)) {
			errorMessages.add("Marca temporale non valida alla data: " + vDate);
			return false;
		}
		if (certVerifier != null) {
			try {
				// With a null verifier the TSA certificate is not checked; a
				// GeneralSecurityException becomes a recorded reason and a false result.
				certVerifier.checkTSCert(tsInfo.getCert());
			} catch (GeneralSecurityException e) {
				errorMessages.add("Certificato della TSA non valido: " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * A time-stamp alone is not a CAdES signature.
	 */
	public boolean isCadesCompliant(TimeStamp timeStampXml) {
		return false;
	}
}
