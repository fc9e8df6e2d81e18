package org.zeroturnaround.jrebel.integration.gwt.cbp;

/**
 * Added by GetLastModifiedCBP: the time at which the object was created.
 */
public interface GetLastModifiedInterface {

  /**
   * Milliseconds, in the units of System.currentTimeMillis.
   */
  long getLastModifiedTime();
}
