/*
 * Keeps an ordered list of factory class names and, for a given Driver, returns the first factory
 * that accepts it. getInstance lazily creates and then reuses one registry, so names must be added
 * through addFactory before getFactory can find anything. Each lookup loads each listed class by
 * reflection and calls its static no-argument getFactoryInstance method.
 */
package it.soltaria.jades.reg;

import it.soltaria.jades.cms.ISignMessageFactory;
import it.soltaria.jades.crypto.Driver;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class SecurityRegistry {
	
	private List<String> factoriesName = new ArrayList<String>();
	private static SecurityRegistry instance;
	
	private SecurityRegistry(){
		
	}
	
	public static SecurityRegistry getInstance(){
		if(instance == null){
			instance = new SecurityRegistry();
		}
		
		return instance;
	}
	
	public void addFactory(String factory){
		// Names are kept in insertion order, which is the order getFactory tries them; duplicates
		// are kept.
		factoriesName.add(factory);
	}
	
	/**
	 * The first name in list order whose factory accepts the driver wins. If one class fails to
	 * load or invoke, the search stops with GeneralSecurityException instead of trying the next
	 * name. An empty list, or no match, ends in IllegalStateException.
	 */
	public ISignMessageFactory getFactory(Driver d) throws GeneralSecurityException{
		
		// try to found the factory
		for(String f : factoriesName){
			// A factory is fetched again on every lookup; the registry caches no instances.
			ISignMessageFactory fact = getFactoryInstance(f);
			if(fact.canHandle(d)){
				return fact;
			}
		}
		
		throw new IllegalStateException("No Factory found to handle: " + d.getClass().getName());
	}
	
	/*
	 * Use the build-in getFactoryInstance() method
	 */
	private ISignMessageFactory getFactoryInstance(String factName) throws GeneralSecurityException{
		// Invoking with a null target works only if getFactoryInstance is static. Any reflection
		// or cast error is wrapped in a GeneralSecurityException with the cause attached.
		try{
			
			// Retrieve the class
			Class<?> factClass = Class.forName(factName);
			
			// Retrieve the method
			Method intanceM = factClass.getMethod("getFactoryInstance", null);
			
			// Invoke the method
			ISignMessageFactory factory = (ISignMessageFactory)intanceM.invoke(null, null);
			
			// return the factory
			return factory;
		}catch(Exception e){
			throw new GeneralSecurityException("Error generating ISignMessageFactory instance", e);
		}
	}
	
}
