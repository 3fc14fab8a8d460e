package it.renvalor.transferclient.properties;

import it.renvalor.transferclient.compat.Collectors;
import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.exception.MissingPropertyException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesHelper {
	private final static Logger log = Logger.getLogger(PropertiesHelper.class.getName());

	public static <T> Set<T> loadInstancesOf(Properties properties, Class<T> clazz,Property property) throws MissingPropertyException {
		return loadInstancesOf(properties, clazz, property,null,null);
	}
	/**
	 * Loads a set of classes from a string defined in property
	 * 
	 * @param <T>        class type to return
	 * @param clazz      the base class
	 * @param property   the property name
	 * @param ctorTypes  the constructor types to call
	 * @param ctorParams the constructor params to call
	 * @return the initialized classes
	 * @throws MissingPropertyException 
	 */
	public static <T> Set<T> loadInstancesOf(Properties properties, Class<T> clazz, Property property, Class<?>[] ctorTypes, Object[] ctorParams) throws MissingPropertyException {

		// The value is a ';'-separated list of class names. Each class needs a public constructor
		// matching ctorTypes, and a null ctorTypes selects the no-argument constructor.
		String [] classes=properties.getPropertyOrThrow(property).split(";");
		
		
		Set<T> result = StreamSupport.stream(classes).map(c -> {
			try {
				return clazz.cast(Class.forName(c).getConstructor(ctorTypes).newInstance(ctorParams));
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				log.log(Level.SEVERE, "unable to init class: " + c,e);
				// One class that cannot be created aborts the whole load.
				throw new RuntimeException(e);
			}

		}).collect(Collectors.toSet());
		return result;
	}
	
	public static Map<String, String> loadMapProperty(Properties props, Property propertyName) {
		// Entries without "->" are skipped. "a->b;c->d" gives {a=b, c=d}, and "a->b->c" keeps only
		// b as the value.
		String[] properties = props.getProperty(propertyName, "").split(";");
		return StreamSupport.stream(properties)
								.filter(p->p.contains("->"))
								.collect(Collectors.toMap(k->k.split("->")[0], k->k.split("->")[1]));
	}
	
	public static void putMapProperty(Properties props, Property propertyName, Map<String, String> value) {
		// The inverse of loadMapProperty. Keys or values containing ';' or "->" do not round-trip.
		props.putUserProperty(propertyName, StreamSupport.stream(value.entrySet()).map(e->e.getKey()+"->"+e.getValue()).collect(Collectors.joining(";")));
	}
	


}
