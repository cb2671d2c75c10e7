// Stand-in for the ETL engine that loads the component.
package org.aldetec.util.string;

public class StringUtils {

public static boolean isEmpty(CharSequence value) {
	return value == null || value.length() == 0;
}
}
