// Stand-in for the ETL engine that loads the component.
package org.aldetec.graph;

public interface OutputPortDirect extends OutputPort {
}
