/*
 * Sends debug-level and higher output from loggers under the it package to the console.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Log4jStaticInit {
	Log4jStaticInit() {

	}

	public static void initl4j() {
		Properties localSettings = new Properties();
		localSettings.setProperty("log4j.logger.it", "debug, CONSOLE");
		localSettings.setProperty("log4j.appender.CONSOLE",
				"org.apache.log4j.ConsoleAppender");
		localSettings.setProperty("log4j.appender.CONSOLE.layout",
				"org.apache.log4j.PatternLayout");
		// Each line carries the date, the thread name padded to 9, the level, the last logger-name
		// segment, the NDC and the message.
		localSettings
				.setProperty(
						"log4j.appender.CONSOLE.layout.ConversionPattern",
						"%d [%-9t] %-5p %-16c{1} %x- %m%n");
		PropertyConfigurator.configure(localSettings);
	}
}
