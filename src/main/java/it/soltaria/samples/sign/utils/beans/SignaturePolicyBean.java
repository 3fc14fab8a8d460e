/*
 * Plain settings bean read by the two-argument PDFSignatureProfileBean constructor to configure a
 * PDF signer. Defaults are a visible box, no PDF/A and no timestamp, with empty strings for
 * reason, location, contact and the labels. Field name, font name, layout and timestamp settings
 * default to null, and font size and certification level to zero. Fields are package-private, so
 * classes in this package can also read them directly.
 */
package it.soltaria.samples.sign.utils.beans;

public class SignaturePolicyBean {
    /**
     * When true, signLayout is not read at all; when false, signLayout must hold five ;-separated
     * integers or signer setup stops at that point.
     */
    boolean hideSignatureBox = false;
    boolean pdfaConformance = false;

    boolean timestamp = false;
	/**
	 * Null by default, and then no field name is passed to the signer.
	 */
	String signatureFieldName;
	/**
	 * Left unset, these reach the signer as empty strings rather than null.
	 */
	String reason = "";
	String reasonLabel="";
	String location="";
	String locationLabel="";
	String signerLabel="";
	String dateLabel="";
	String contact="";
	/**
	 * Font name and size are passed on only when pdfaConformance is true.
	 */
	String embeddedFontName;
	/**
	 * The timestamp URL, user and password are used only to build a TimeStampCred when timestamp
	 * is true.
	 */
	String timeStampURL;
	
	String timeStampUser;
	String timeStampPassword;

	String signLayout;

	int embeddedFontSize;
	/**
	 * 0 is the unset value, and for it the profile bean skips setCertificationLevel.
	 */
	int certificationLevel=0;


    public String getContact() {
        return contact;
    }

    public void setContact(final String contact) {
        this.contact = contact;
    }


    public SignaturePolicyBean()
    {

    }

    public boolean isHideSignatureBox() {
        return hideSignatureBox;
    }

    public void setHideSignatureBox(final boolean hideSignatureBox) {
        this.hideSignatureBox = hideSignatureBox;
    }

    public boolean isPdfaConformance() {
        return pdfaConformance;
    }

    public void setPdfaConformance(final boolean pdfaConformance) {
        this.pdfaConformance = pdfaConformance;
    }

    public boolean isTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final boolean timestamp) {
        this.timestamp = timestamp;
    }

    public String getSignatureFieldName() {
        return signatureFieldName;
    }

    public void setSignatureFieldName(final String signatureFieldName) {
        this.signatureFieldName = signatureFieldName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public String getReasonLabel() {
        return reasonLabel;
    }

    public void setReasonLabel(final String reasonLabel) {
        this.reasonLabel = reasonLabel;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(final String locationLabel) {
        this.locationLabel = locationLabel;
    }

    public String getSignerLabel() {
        return signerLabel;
    }

    public void setSignerLabel(final String signerLabel) {
        this.signerLabel = signerLabel;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(final String dateLabel) {
        this.dateLabel = dateLabel;
    }


	public String getEmbeddedFontName() {
		return embeddedFontName;
	}


	public void setEmbeddedFontName(String embeddedFontName) {
		this.embeddedFontName = embeddedFontName;
	}


	public String getTimeStampURL() {
		return timeStampURL;
	}


	public void setTimeStampURL(String timeStampURL) {
		this.timeStampURL = timeStampURL;
	}


	public String getTimeStampUser() {
		return timeStampUser;
	}


	public void setTimeStampUser(String timeStampUser) {
		this.timeStampUser = timeStampUser;
	}


	public String getTimeStampPassword() {
		return timeStampPassword;
	}


	public void setTimeStampPassword(String timeStampPassword) {
		this.timeStampPassword = timeStampPassword;
	}


	public int getEmbeddedFontSize() {
		return embeddedFontSize;
	}


	public void setEmbeddedFontSize(int embeddedFontSize) {
		this.embeddedFontSize = embeddedFontSize;
	}


	public int getCertificationLevel() {
		return certificationLevel;
	}


	public void setCertificationLevel(int certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

    /**
     * Returns 1 whatever the bean's state.
     */
    public int isOnCluster() {
        return 1;
    }

	public String getSignLayout() {
		return signLayout;
	}

	/**
	 * Not validated here; a malformed value only surfaces when PDFSignatureProfileBean parses it.
	 */
	public void setSignLayout(final String signLayout) {
		this.signLayout = signLayout;
	}
}
