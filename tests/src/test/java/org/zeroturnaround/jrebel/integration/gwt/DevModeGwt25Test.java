package org.zeroturnaround.jrebel.integration.gwt;

/** The dev-mode jobs on GWT 2.5.1 (TypeOracleMediator layout). */
public class DevModeGwt25Test extends DevModeTest {
}
