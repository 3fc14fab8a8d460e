/*
 * Gathers claimed signer attributes into a list created lazily on the first add, so
 * getClaimedAttributes returns null until something has been added.
 */
package it.soltaria.jades.cms.cfg;

import java.util.ArrayList;
import java.util.List;

public class SignerAttributesCfg {
	
	private List<ClaimedAttributeCfg> claimedAttributes;

	public void addClaimedAttribute(ClaimedAttributeCfg claimedAttribute) {
		if (claimedAttributes==null) {
			claimedAttributes = new ArrayList<ClaimedAttributeCfg>();
		}
		claimedAttributes.add(claimedAttribute);
	}

	public List<ClaimedAttributeCfg> getClaimedAttributes() {
		return claimedAttributes;
	}
}
