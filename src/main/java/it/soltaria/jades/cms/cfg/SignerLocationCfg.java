package it.soltaria.jades.cms.cfg;

import java.util.List;

/**
 * Signer location attribute: country, locality and up to six postal address lines.
 */
public class SignerLocationCfg {

	private String country;
	private String location;
	private List<String> postalAddressStrings;

	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }

	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }

	public List<String> getPostalAddressStrings() { return postalAddressStrings; }
	public void setPostalAddressStrings(List<String> postalAddressStrings) { this.postalAddressStrings = postalAddressStrings; }

	/** Valid when at least one of the values is set. */
	public boolean isValid() {
		return country != null || location != null
				|| (postalAddressStrings != null && !postalAddressStrings.isEmpty());
	}
}
