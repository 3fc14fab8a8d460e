/*
 * Formats and parses four-digit-year yyyyMMddHHmmss times in GMT, as read from report time-stamps.
 */
package it.soltaria.jades.cms.jdesign;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DeSignTimeDFYYYY extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public DeSignTimeDFYYYY()
	{
		super("yyyyMMddHHmmss");
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
