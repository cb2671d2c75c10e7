// Stand-in for the ETL engine that loads the component.
package org.aldetec.exception;

import java.util.ArrayList;

/**
 * The problems that a configuration check found.
 */
public class ConfigurationStatus extends ArrayList<String> {
}
