/*
 * Holds one claimed signer attribute as a pair of attribute kind and text value, both replaceable
 * through setters after construction.
 */
package it.soltaria.jades.cms.cfg;

public class ClaimedAttributeCfg {
	
	/**
	 * The four attribute kinds a claimed attribute can carry.
	 */
	public enum ClaimedAttributeType {		
		GIVENNAME, SURNAME, COUNTRY, ORGANIZATION		
	}

	private ClaimedAttributeType claimedAttributeType;
	private String value;
	
	/**
	 * @param attributeType
	 * @param value
	 */
	public ClaimedAttributeCfg(ClaimedAttributeType attributeType, String value) {
		this.claimedAttributeType = attributeType;
		this.value = value;
	}

	public ClaimedAttributeType getClaimedAttributeType() {
		return claimedAttributeType;
	}

	public void setClaimedAttributeType(ClaimedAttributeType signAttr) {
		this.claimedAttributeType = signAttr;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	 

}
