/*
 * Declares one package-private conversion from any object to a Comparable value.
 */
package MTF;

interface MTFConverter {
	/**
	 * Returns the raw Comparable type, so comparing results is not type-checked.
	 */
	Comparable convert(Object toConvert);
}
