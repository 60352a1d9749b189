package se.jalrizo.mobile.lock.util;

import java.util.Enumeration;
import java.util.Vector;

public class StringUtil {
	/**
	 * An empty aMatch would never advance the index past the match and would loop forever.
	 */
	public static String replace(String aString, String aMatch, String aReplacement) {
		StringBuffer aResult = new StringBuffer();
		int aIndex = 0;
		int aNextIndex = 0;
		int nMatchLen = aMatch.length();

		do {
			aNextIndex = aString.indexOf(aMatch, aIndex);
			aResult.append(aString.substring(aIndex, (aNextIndex == -1) ? aString.length() : aNextIndex));

			if (aNextIndex == -1) {
				aIndex = -1;
			} else {
				aResult.append(aReplacement);
				aIndex = aNextIndex + nMatchLen;
			}

		} while (aIndex != -1);

		return aResult.toString();
	}

	/**
	 * Pads a string with a specified value on the right or right-justifies it.
	 * 
	 * @param objectString
	 *            object whose string form is padded
	 * @param size
	 *            desired size of resulting string, negative if right-justified
	 * @param padding
	 *            string to pad with
	 * @return string of specified size padded on the right or
	 *         right-justified if a negative size was specified
	 */
	public static String pad(Object objectString, int size, String padding) {
		// Padding is repeated whole, so a multi-char padding yields a result longer than
		// abs(size).
		String str = new String();

		// The padNbr variable is equal to the absolute size to pad minus the
		// string size.
		int padNbr = Math.abs(size) - objectString.toString().length();
		// A string already at or above the target size is returned unchanged, never truncated.
		if (padNbr < 1) {
			return objectString.toString();
		}

		for (int i = 0; i < padNbr; i++) {
			str = str + padding;
		}

		if (size < 0) {
			return str + objectString;
		} else {
			return objectString + str;
		}
	}
	
    /*
     * Joins a vector by a separator, skipping null elements after the first
     */
    public static String join( Vector v, String by )
    {
        StringBuffer sb = new StringBuffer();
        
        // The inner loop drains the enumeration, so the outer loop runs once. A null first element
        // is still appended, as "null".
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
        	sb.append(e.nextElement() );
        	while ((e.hasMoreElements()) ) {
        		Object ne = e.nextElement();
        		if(ne != null){
            		sb.append(by); 
                	sb.append(ne); 
        			
        		}
        	}
		}
        return sb.toString();
    }

    public static String joinReverse(Vector v, String by )
    {
        StringBuffer sb = new StringBuffer();
        // Walks the vector from last to first; null elements are appended as "null".
        for (int i = v.size() - 1; i >= 0; ) {

            sb.append(v.elementAt(i--));
            while ((i >= 0) ) {
            	sb.append(by); 
                sb.append(v.elementAt(i--));
            }
		}
        return sb.toString();
    }


    public static String[] split(String str, char delimiter) {

		// Only the first token is not trimmed at its left edge, and the last token is not trimmed
		// at all.
		str = str.trim();
		
		if (str.length() == 0)
			return new String[0];

		int length = str.length();
		int tokenCount = 1;

		// A trailing delimiter does not add a token, so "a,b," gives two tokens.
		for (int i = 0; i < length; i++)
			if (delimiter == str.charAt(i))
				if (i != (length - 1))
					tokenCount++;

		String tokens[] = new String[tokenCount];

		int start = 0;
		int j = 0;

		for (int i = 0; i < length; i++) {
			if (delimiter == str.charAt(i)) {
				tokens[j++] = str.substring(start, i).trim();

				start = i + 1;
			}
		}

		// The last token follows the last delimiter, unless that delimiter ends the string.
		if (j < tokenCount)
			tokens[j++] = str.substring(start, length);

		return tokens;
	}  
    
	/**
	 * Only the searched text is lowercased, so pattern must already be lowercase to match.
	 */
	public static boolean contains(String strToLookIn, String pattern){
		boolean foundContains = false;
		if(strToLookIn != null)
			foundContains = strToLookIn.toLowerCase().indexOf( pattern ) != -1; 
			
		return foundContains;
		
	}  
    
	
	public static String limit(String s, int maxLength) {
		return s.substring(0, java.lang.Math.min(s.length(), maxLength));
	}	 

	/**
	 * Strips package information from a full (or package-less) class name.
	 */
	public static String getClassName(String fullClassName) {
		return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
	}
	
	/**
	 * Strips package information from the class name of a class.
	 */
	public static String getClassName(Class clazz) {
		return getClassName(clazz.getName());
	}	
}
