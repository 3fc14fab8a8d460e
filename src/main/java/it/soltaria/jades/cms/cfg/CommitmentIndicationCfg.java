/*
 * Collects commitment type indications in insertion order; the list starts empty, accepts
 * duplicates and is returned as the live list, so callers' changes affect this object.
 */
package it.soltaria.jades.cms.cfg;

import java.util.ArrayList;
import java.util.List;

public class CommitmentIndicationCfg {

	public enum CommitmentTypeIndicator {
		PROOF_OF_ORIGIN, PROOF_OF_RECEIPT, PROOF_OF_DELIVERY, PROOF_OF_SENDER, PROOF_OF_APPROVAL, PROOF_OF_CREATION
	}

	private List<CommitmentTypeIndicator> commitments = null;

	public CommitmentIndicationCfg() {
		commitments = new ArrayList<CommitmentTypeIndicator>();
	}

	public void addCommitment(CommitmentTypeIndicator commitment) {
		commitments.add(commitment);
	}

	public List<CommitmentTypeIndicator> getCommitments() {
		return commitments;
	}

}
