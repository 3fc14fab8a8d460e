/*
 * Keeps an ordered registry of algorithm descriptions, filled from the properties resource during
 * class initialization, and returns the first registered one that accepts a given signature
 * identifier.
 */
package it.soltaria.jades.alg;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Main factory class
 */
public class SignAlgorithmUtilFactory {
	static {
		PropsSignAlgorithmUtil.loadFroProps();
	}
	/**
	 * Declared without an initializer, so the instance created during the static block above is
	 * kept rather than reset.
	 */
	private static SignAlgorithmUtilFactory instance;
	private List<ISignAlgorithmUtil> signAlgUtilList = new ArrayList<ISignAlgorithmUtil>();
	
	private SignAlgorithmUtilFactory() {}
	
	public static SignAlgorithmUtilFactory getInstance() {
		if (instance == null) {
			instance = new SignAlgorithmUtilFactory();
		}
		return instance;
	}
	
	public void registerSignAlgorithmUtil(ISignAlgorithmUtil sau) {
		this.signAlgUtilList.add(sau);
	}
	
	public void removeSignAlgorithmUtil(ISignAlgorithmUtil sau) {
		this.signAlgUtilList.remove(sau);
	}
	
	/**
	 * The first match in registration order wins; null is returned when none matches.
	 */
	public ISignAlgorithmUtil getSignAlgorithmUtil(AlgorithmIdentifier signAID) {
		for (ISignAlgorithmUtil signAlgUtil : this.signAlgUtilList)
			if (signAlgUtil.canHandle(signAID))
				return signAlgUtil;
		
		return null;
	}
	
}
