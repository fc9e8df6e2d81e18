/*
 * Rewrites GWT's CompilationState so it can recompile a single compilation unit on demand. process
 * adds a logger field, the CompilationStateInterface, a private compile helper and a private
 * getBuilder helper, and finally recompileChangedUnit, whose body calls both helpers. Each helper
 * is chosen by trying Javassist source for newer GWT signatures first. When that source fails to
 * compile against the loaded classes, it falls back to an older form.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

public class CompilationStateCBP extends JavassistClassBytecodeProcessor {

  /**
   * Logs on the plugin side while patching, for example which compile variant was chosen; the
   * patched class logs through its own jrLogger.
   */
  protected final Logger log = LoggerFactory.getLogger("GWT");

  /**
   * The field initializer names Logger and LoggerFactory without qualification, so it only
   * compiles after process has imported org.zeroturnaround.javarebel into the pool.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Resource,
    // CompilationUnit, TreeLogger, List and HashMap, so they must come before every make call.
    cp.importPackage("com.google.gwt.dev.resource");
    cp.importPackage("com.google.gwt.dev.javac");
    cp.importPackage("com.google.gwt.core.ext");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    addLogger(ctClass);

    // If assimilateUnits takes more than two parameters, the generated body passes true as a third
    // argument. getDeclaredMethod throws when assimilateUnits is absent, which fails the whole
    // process.
    boolean isGWT27OrLater = ctClass.getDeclaredMethod("assimilateUnits").getParameterTypes().length > 2;

    ctClass.addInterface(cp.get(CompilationStateInterface.class.getName()));

    // Both helpers must exist before recompileChangedUnit is made, because Javassist compiles its
    // body against the methods the class has at that moment.
    addCompileProxyMethod(cp, ctClass);
    addGetBuilderProxyMethod(cp, ctClass);

    // Recompiles only when the unit's timestamp differs from its resource's: 1000 against 2000
    // recompiles, while equal values return false. A null unit, no resource for the type name, or
    // any Throwable (which is logged) also gives false.
    ctClass.addMethod(CtNewMethod.make("public boolean recompileChangedUnit(CompilationUnit cu, TreeLogger logger) {"
          + "  try {"
          + "    if (cu == null) {"
          + "      return false;"
          + "    }"
          + "    Resource resource = (Resource)" + ClassLoadHelper.class.getName() + ".getJsni(cu.getTypeName());"
          + "    if (resource == null) {"
          + "      return false;"
          + "    }"
          + "    if (jrLogger.isDebugEnabled()) {"
          + "        jrLogger.debug(\"Checking on \" + resource.getLocation() );"
          + "    }"
          + "    if (cu.getLastModified() == resource.getLastModified()) {"
          + "      return false;"
          + "    }"
          + "    List builders = new ArrayList();"
          + "    builders.add(getBuilder(cu, resource));"
          + "    Collection resultUnits = compile(logger, builders);"
          + (isGWT27OrLater ? "    assimilateUnits(logger, resultUnits, true);" : "    assimilateUnits(logger, resultUnits);")
          + "    if (jrLogger.isDebugEnabled()) {"
          + "      for (Iterator it = resultUnits.iterator(); it.hasNext();) {"
          + "        CompilationUnit u = (CompilationUnit) it.next();"
          + "        jrLogger.debug(\"Reloaded \" + u.toString() + \" count : \" + u.getJsniMethods().size() + \" timestamp : \" + u.getLastModified());"
          + "      }"
          + "    }"
          + "    return true;"
          + "  }"
          + "  catch (Throwable e) {"
          + "    jrLogger.error(null, e);"
          + "    return false;"
          + "  }"
          + "}", ctClass));
  }

  /**
   * Tries the ResourceCompilationUnitBuilder constructor first and falls back to the static
   * CompilationUnitBuilder.create. If neither compiles, no getBuilder exists, and making
   * recompileChangedUnit then throws in process.
   */
  public void addGetBuilderProxyMethod(ClassPool cp, final CtClass ctClass) {
    try {
      ctClass.addMethod(CtNewMethod.make("private Object getBuilder(CompilationUnit cu, Resource resource) {" +
          "  return new CompilationUnitBuilder$ResourceCompilationUnitBuilder(cu.getTypeName(), resource);" +
          "}", ctClass));
    }
    catch (Exception e) {
      try {
        ctClass.addMethod(CtNewMethod.make("private Object getBuilder(CompilationUnit cu, Resource resource) {" +
            "  return CompilationUnitBuilder.create(resource);" +
            "}", ctClass));
      }
      catch (Exception e1) {
        // ignore
      }
    }
  }
  
  /**
   * A failed make throws before addMethod, so the class stays unchanged and the next variant can
   * add the same method name. The first variant that compiles is logged and kept.
   */
  public void addCompileProxyMethod(ClassPool cp, final CtClass ctClass) {

    // GWT 2.6 and higher
    try {
      ctClass.addMethod(CtNewMethod.make(
          "private Collection compile(TreeLogger logger, Collection builders) {" +
          "  Collection resultUnits = compileMoreLater.compile(logger, compilerContext, builders, new HashMap()," +
              "    com.google.gwt.dev.util.log.speedtracer.CompilerEventType.JDT_COMPILER_CSB_FROM_ORACLE);" +
          "  return resultUnits;" +
          "}", ctClass));
      log.info("Compile for 2.6+");
      return;
    }
    catch (Exception e) {
      // keep going
    }

    // GWT 2.4
    try {
      ctClass.addMethod(CtNewMethod.make(
          "private Collection compile(TreeLogger logger, Collection builders) {" +
          "  Collection resultUnits = compileMoreLater.compile(logger, builders, new HashMap()," +
              "    com.google.gwt.dev.util.log.speedtracer.CompilerEventType.JDT_COMPILER_CSB_FROM_ORACLE, false);" +
          "  return resultUnits;" +
          "}", ctClass));
      log.info("Compile for 2.4+");
      return;
    }
    catch (Exception e) {
      // keep going
    }

    // GWT 2.3
    try {
      ctClass.addMethod(CtNewMethod.make(
          "private Collection compile(TreeLogger logger, Collection builders) {" +
          "  Collection resultUnits = compileMoreLater.compile(logger, builders, new HashMap(), com.google.gwt.dev.util.log.speedtracer.CompilerEventType.JDT_COMPILER_CSB_FROM_ORACLE);" +
          "  return resultUnits;" +
          "}", ctClass));
      log.info("Compile for 2.3");
      return;
    }
    catch (Exception e) {
      // keep going
    }

    // GWT 2.1 and 2.2
    try {
      // A compile with these three arguments that returns void is passed on to the 2.0 variant
      // below, which hands in its own map and returns that map's values.
      CtMethod m = cp.getMethod("com.google.gwt.dev.javac.CompilationStateBuilder$CompileMoreLater", "compile");
      if (!CtClass.voidType.equals(m.getReturnType())) {
        ctClass.addMethod(CtNewMethod.make(
            "private Collection compile(TreeLogger logger, Collection builders) {" +
            "  Collection resultUnits = compileMoreLater.compile(logger, builders, new HashMap());" +
            "  return resultUnits;" +
            "}", ctClass));
        log.info("Compile for 2.1 or 2.2");
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // GWT 2.0
    try {
      ctClass.addMethod(CtNewMethod.make(
          "private Collection compile(TreeLogger logger, Collection builders) {" +
          "  HashMap resultUnits = new HashMap();" +
          "  compileMoreLater.compile(logger, builders, resultUnits);" +
          "  return resultUnits.values();" +
          "}", ctClass));
      log.info("Compile for 2.0");
      return;
    }
    catch (Exception e) {
      log.error("Older GWT then 2.0", e);
    }

  }
  
}
