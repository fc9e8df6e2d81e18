/*
 * Checks GWT dev-mode compilation with the plug-in in place: client sources compile with their
 * JSNI, a changed unit is recompiled in place while the TypeOracle keeps the same JClassType
 * objects, and CompiledClass keeps its unmodified serialVersionUID. Each test builds a fresh
 * DevModeFixture.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;

import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.dev.javac.CompilationUnit;
import com.google.gwt.dev.javac.CompiledClass;

import org.junit.Test;
import org.zeroturnaround.jrebel.integration.gwt.cbp.CompilationStateInterface;

/** Dev mode on GWT 2.7.0; DevModeGwt25Test runs the same on GWT 2.5.1. */
public class DevModeTest {

  @Test
  public void compilesClientCodeOnThisJre() throws Exception {
    DevModeFixture client = new DevModeFixture();
    CompilationUnit unit = client.unit(DevModeFixture.TYPE);
    assertNotNull(unit);
    assertFalse(unit.isError());
    // The fixture's answer() returns 41 in its JSNI body; the JSNI text is the failure message.
    assertTrue(DevModeFixture.jsni(unit), DevModeFixture.jsni(unit).contains("41"));
  }

  @Test
  public void recompilesAChangedUnitInPlaceAndKeepsTheTypeOraclesTypes() throws Exception {
    DevModeFixture client = new DevModeFixture();
    // The cast succeeds only when the loaded CompilationState class implements
    // CompilationStateInterface.
    CompilationStateInterface state = (CompilationStateInterface) client.state;
    TypeOracle oracle = (TypeOracle) client.state.getClass().getMethod("getTypeOracle").invoke(client.state);
    JClassType before = oracle.findType(DevModeFixture.TYPE);
    assertNotNull(before);

    client.changeSource();
    // changeSource dates Hello 5 seconds ahead, so the unit counts as changed; its new JSNI body
    // returns 42.
    assertTrue(state.recompileChangedUnit(client.unit(DevModeFixture.TYPE), client.logger));
    assertTrue(DevModeFixture.jsni(client.unit(DevModeFixture.TYPE)).contains("42"));

    // The same JClassType object now has extra(), so the oracle was updated in place, not
    // replaced.
    assertSame(before, oracle.findType(DevModeFixture.TYPE));
    assertNotNull(before.findMethod("extra", new JType[0]));
    assertSame(before, oracle.getPackage("com.example.client").findType("Hello"));

    // False for a unit already recompiled, an unchanged library unit, and null.
    assertFalse(state.recompileChangedUnit(client.unit(DevModeFixture.TYPE), client.logger));
    assertFalse(state.recompileChangedUnit(client.unit("com.google.gwt.core.client.JavaScriptObject"), client.logger));
    assertFalse(state.recompileChangedUnit(null, client.logger));
  }

  @Test
  public void compiledClassKeepsTheSerialVersionUidOfTheUnchangedClass() throws Exception {
    // serialver runs in a separate process without this JVM's arguments, so it reports the UID of
    // the class file as shipped; ObjectStreamClass computes it from the class loaded here, and the
    // two must match.
    String jar = new File(CompiledClass.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process serialver = new ProcessBuilder(System.getProperty("java.home") + "/bin/serialver", "-classpath", jar,
        CompiledClass.class.getName()).redirectErrorStream(true).start();
    String unchanged = new String(serialver.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    long withPlugin = ObjectStreamClass.lookup(CompiledClass.class).getSerialVersionUID();
    assertTrue(unchanged + " vs " + withPlugin, unchanged.contains("serialVersionUID = " + withPlugin + "L;"));
  }
}
