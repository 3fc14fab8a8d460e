package it.soltaria.jades.cms;

import java.security.GeneralSecurityException;

/**
 * Error while building a CMS signature.
 */
public class CMSSignException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public CMSSignException(String msg) {
		super(msg);
	}
}
