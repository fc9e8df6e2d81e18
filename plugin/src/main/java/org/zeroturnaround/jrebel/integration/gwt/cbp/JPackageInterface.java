package org.zeroturnaround.jrebel.integration.gwt.cbp;

/**
 * Added to JPackage by JPackageCBP, so that TypeOracleCBP can tell it which type object now stands
 * for a qualified source name.
 */
public interface JPackageInterface {

  /**
   * The type must be a JRealClassType; any other object fails the cast in keepType.
   */
  void keepType(Object type);
}
