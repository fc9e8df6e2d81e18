package org.zeroturnaround.jrebel.integration.gwt.cbp;

/**
 * Added by TypeOracleMediatorTypeDataCBP to the type data that TypeOracleMediator creates types
 * from.
 */
public interface TypeDataInterface {

  /**
   * The key that TypeOracleMediatorCBP looks up in binaryMapper to find an already known type.
   */
  String getInternalName();
}
