/*
 * Formats and parses two-digit-year yyMMddHHmmss times in GMT for JDesign's verification time.
 */
package it.soltaria.jades.cms.jdesign;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DeSignTimeDFYY extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public DeSignTimeDFYY()
	{
		super("yyMMddHHmmss");
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
