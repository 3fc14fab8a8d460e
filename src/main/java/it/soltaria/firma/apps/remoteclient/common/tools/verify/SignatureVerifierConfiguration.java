/*
 * Holds the trust-list country, CRL download mode and OCSP switch that SignatureVerifier reads in
 * its constructor. Instances come only from Builder, whose with methods write directly into one
 * instance that build then returns.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.verify;

public class SignatureVerifierConfiguration {

    private String tslCountry;

    public static Builder builder() {
        return SignatureVerifierConfiguration.Builder.getInstance();
    }

    public enum CrlDownload {
        NEVER,
        ALWAYS,
        WHEN_OLD
    }
    /**
     * Defaults are no TSL country, WHEN_OLD CRL download and OCSP enabled.
     */
    private CrlDownload crlDownload = CrlDownload.WHEN_OLD;
    private boolean useOcsp = true;

    private SignatureVerifierConfiguration() {
    }

    public String getTslCountry() {
        return tslCountry;
    }

    public CrlDownload getCrlDownload() {
        return crlDownload;
    }

    public boolean useOcsp() {
        return useOcsp;
    }

    public static class Builder {

        private SignatureVerifierConfiguration instance = new SignatureVerifierConfiguration();

        public static Builder getInstance() {
            return new Builder();
        }

        private Builder() {
        }

        /**
         * Returns the same object on every call, so with calls made after build also change
         * configurations already handed out.
         */
        public SignatureVerifierConfiguration build() {
            return instance;
        }

        public Builder withTslCountry(String tslCountry) {
            instance.tslCountry = tslCountry;
            return this;
        }

        public Builder withCrlDownload(CrlDownload when) {
            instance.crlDownload = when;
            return this;
        }

        public Builder withOcsp(boolean value) {
            instance.useOcsp = value;
            return this;
        }

    }
}
