package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class PluginStartGwt25Test {

  @Test
  public void pluginStartsOnGwt25AndProcessesTheClassesOnlyItHolds() throws Exception {
    assertEquals("2.5.x", StatisticsCollectorFactory.getInstance().getFrameworkItem("gwt"));
    PluginStartTest.assertProcessedCleanly("com.google.gwt.dev.javac.CompiledClass",
        "com.google.gwt.dev.javac.TypeOracleMediator",
        "com.google.gwt.dev.javac.TypeOracleMediator$TypeData");
  }
}
