/*
 * Shared codes: digest algorithm names for TSA use, embedded font styles numbered 1 to 4, and PDF
 * certification levels from 0 for none up to 3.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

public class Constants {

	public static final String TSA_ALGHORITM_SHA1 = "SHA-1";
	public static final String TSA_ALGHORITM_SHA256 = "SHA-256";

	public static final int PDF_EMBEDDED_FONT_STYLE_BOLD = 1;
	public static final int PDF_EMBEDDED_FONT_STYLE_BOLDITALIC = 2;
	public static final int PDF_EMBEDDED_FONT_STYLE_ITALIC = 3;
	public static final int PDF_EMBEDDED_FONT_STYLE_UNDERLINE = 4;

	public static final int PDF_CERTIFICATION_FORM_FILLING = 1;
	public static final int PDF_CERTIFICATION_FORM_FILLING_AND_ANNOTATIONS = 2;
	public static final int PDF_CERTIFICATION_NO_CHANGES = 3;
	public static final int PDF_CERTIFICATION_NO_CERTIFICATION = 0;

}
