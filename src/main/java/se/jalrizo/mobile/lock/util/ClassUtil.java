package se.jalrizo.mobile.lock.util;

/**
 * Utility used to parse classes and extract information from their names.
 * 
 */

public class ClassUtil {

	/**
	 * Strips package information from a full (or package-less) class name.
	 */
	public static String getClassName(String fullClassName) {
		// With no dot, lastIndexOf returns -1, so the whole name is returned.
		return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
	}
	
	/**
	 * Strips package information from the class name of a class.
	 */
	public static String getClassName(Class clazz) {
		return getClassName(clazz.getName());
	}
	
	/**
	 * Get the class name, without package information, for any object.
	 * 
	 * @param object
	 * @return the class name without package
	 */
	public static String getClassName(Object object) {
		return getClassName(object.getClass());
	}
	
}
