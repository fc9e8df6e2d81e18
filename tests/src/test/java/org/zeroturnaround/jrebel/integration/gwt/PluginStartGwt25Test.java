/*
 * Checks that on a classpath whose GWT the statistics report as 2.5.x, the plug-in processes the
 * listed GWT 2.5 classes with no ERROR in the log, through PluginStartTest's shared check.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class PluginStartGwt25Test {

  @Test
  public void pluginStartsOnGwt25AndProcessesTheClassesOnlyItHolds() throws Exception {
    // The version check runs first, so on any other GWT the test fails here before any class is
    // loaded.
    assertEquals("2.5.x", StatisticsCollectorFactory.getInstance().getFrameworkItem("gwt"));
    PluginStartTest.assertProcessedCleanly("com.google.gwt.dev.javac.CompiledClass",
        "com.google.gwt.dev.javac.TypeOracleMediator",
        "com.google.gwt.dev.javac.TypeOracleMediator$TypeData",
        // the targets of the processors written for this plug-in, as GWT 2.5.1 has them
        "com.google.gwt.dev.javac.JdtCompiler$JreIndex", "com.google.gwt.dev.javac.typemodel.JPackage",
        "com.google.gwt.dev.javac.typemodel.TypeOracle",
        "com.google.web.bindery.requestfactory.vm.impl.Deobfuscator$Builder",
        "com.google.web.bindery.requestfactory.server.ServiceLayerCache");
  }
}
