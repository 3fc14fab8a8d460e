package it.soltaria.jades.dts;

/** Shared setup of the time-stamp tests: the local TSA stand-in is started with user "tsuser", password "tspwd". */
public final class TimeStampTestSupport {

    private TimeStampTestSupport() {
    }

    /** Settings for the local TSA at the given address (RFC 3161 or form protocol). */
    public static TSServerCfg tsServerCfg(String url) {
        TSServerCfg cfg = new TSServerCfg();
        cfg.setServerUrl(url);
        cfg.setServerUsername("tsuser");
        cfg.setServerPassword("tspwd");
        return cfg;
    }
}
