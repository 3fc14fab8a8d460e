package com.jcraft.jsch;

/**
 * JSch debug logger of the application: JSch messages go to java.util.logging, so they end in the
 * log configured by logging.properties.
 */
public class JSCHLogger extends JulLogger
{
}
