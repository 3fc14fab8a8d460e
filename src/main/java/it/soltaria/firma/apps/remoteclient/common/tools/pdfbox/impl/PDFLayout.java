/*
 * Collects, through protected setters, the settings for a visible PDF signature box: its page and
 * rectangle, reason, location and contact text with their labels, date format, font, an optional
 * image, a certification level and a PDF/A flag. Setters store values as given, without checks,
 * and only the page and rectangle have getters, which are package-private.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import java.io.File;

public class PDFLayout {
	/**
	 * The four box coordinates stay 0 until setPdfSignatureBoxLayout or
	 * setPdfSignatureBoxLayoutAndReason sets all four together with the page.
	 */
	protected int lly = 0;
	protected int urx= 0;
	protected int ury= 0;
	protected int llx = 0;
	/**
	 * Defaults to 0, the same value as Constants.PDF_CERTIFICATION_NO_CERTIFICATION.
	 */
	protected int certificationLevel = 0;
	protected String reason = null;
	protected String location = null;
	protected String locationLabel = null;
	protected String reasonLabel = null;
	protected String signerLabel = null;
	protected String dateLabel = null;
	/**
	 * The label fields start as null, but the date format and contact start as empty strings.
	 */
	protected String dateFormatString = "";
	protected String contact = "";
	/**
	 * Becomes true only in setPdfSignatureBoxImagePath, and nothing here sets it back to false.
	 */
	protected boolean insertImage = false;
	protected int isignPage = 0;
	protected String signatureFieldName = null;
	protected int fontStyle=5;
	protected int fontSize=5;
	protected String fontPath="";
	protected boolean pdfa = false;
	protected boolean imageTransparency = false;
	protected String imagePath = null;

	int getLly() {
		return this.lly;
	};

	int getUrx() {
		return this.urx;
	};

	int getUry() {
		return this.ury;
	};

	int getLlx() {
		return this.llx;
	};

	int getIsignPage() {
		return this.isignPage;
	};
	
	protected void setPdfSignatureCertificationLevel(int certificationLevel){
		this.certificationLevel = certificationLevel;
	}
	
	protected void setPdfSignatureBoxImagePath(String fullpath){
		this.imagePath = fullpath;
		// The existence check runs once, when this is called. If the file is missing, imagePath is
		// still stored but insertImage keeps its earlier value.
		if(new File(imagePath).exists())
			insertImage = true;
	}
	
	protected void setPdfSignatureBoxImageTransparency(){
		this.imageTransparency = true;
	}
	
	/**
	 * Replaces the page and all four coordinates on each call, like setPdfSignatureBoxLayout, and
	 * also sets reason and location.
	 */
	protected void setPdfSignatureBoxLayoutAndReason(int _iSignPage, int _llx , int _lly , int _urx , int _ury ,String _location,String _reason){
		this.isignPage=_iSignPage;
		this.llx = _llx;
		this.lly = _lly;
		this.urx = _urx;
		this.ury = _ury; 
		this.reason = _reason;
		this.location = _location;
	}
	
	protected void setPdfSignatureBoxLayout(int _iSignPage, int _llx , int _lly , int _urx , int _ury ){
		this.isignPage=_iSignPage;
		this.llx = _llx;
		this.lly = _lly;
		this.urx = _urx;
		this.ury = _ury; 
	}
	
	protected void setPdfSignatureReason( String reason){
		this.reason = reason;
	}
	
	protected void setPdfSignatureBoxReasonLabel(String reasonLabel){
		this.reasonLabel = reasonLabel;
	}
	
	protected void setPdfSignatureBoxSignedByLabel(String signedByLabel){
		this.signerLabel = signedByLabel;
	}
	
	protected void setPdfSignatureLocation(String location){
		this.location = location;
	}
	
	protected void setPdfSignatureBoxLocationLabel(String locationLabel){
		this.locationLabel = locationLabel;
	}
	
	protected void setPdfSignatureSignerContact(String contact){
		this.contact = contact;
	}
	
	protected void setPdfSignatureBoxDateLabel(String dateLabel){
		this.dateLabel = dateLabel;
	}
	
	protected void setPdfSignatureBoxFieldName(String name){
		this.signatureFieldName = name;
	}
	
	protected void setPdfSignatureBoxDateFormat(String dateFormatString){
		this.dateFormatString = dateFormatString;
	}
	
	protected void setPdfSignatureBoxFont(String fontPath){
		this.fontPath = fontPath;
	}
	
	protected void setPdfSignatureBoxFontSize(int fontSize){
		this.fontSize = fontSize;
	}
	
	protected void setPdfSignatureBoxFontStyle(int fontStyle){
		this.fontStyle = fontStyle;
	}
	
	protected void setPdfA(boolean PDFA){
		this.pdfa = PDFA;
	}
}
