// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

public enum Result {
	FINISHED_OK, ABORTED
}
