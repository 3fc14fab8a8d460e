/*
 * Supplies a predicate that keeps only non-null values, for example in stream filters.
 */
package it.renvalor.transferclient.utils;

import java.util.function.Predicate;

public class Predicates {
	public static <T> Predicate<? super T> nonNull() {
		return t -> t != null;
	}
}
