/*
 * Instruments getBundle so that a cached resource list older than the newest known resource is
 * thrown away. A prologue scans every resource, keeps the newest lastModified in an added local
 * variable time, and logs it. Each getResourceList result is then compared with time and replaced
 * with null when it is older. Two signatures of getBundle are handled by choosing where the
 * resources come from. The whole class is skipped when TreeLogger cannot be found in the pool, and
 * the caching policy is keyed on the same class.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  @SuppressWarnings("null")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // This probe decides whether to instrument at all. If TreeLogger is missing, the method
      // returns without touching the class.
      cp.get("com.google.gwt.core.ext.TreeLogger");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("GWT").info("Skip {} on {} gwt-dev.jar is probably missing", this.getClass().getName(),
          ctClass.getName());
      return;
    }
    cp.importPackage("java.util.Map");
    cp.importPackage("com.google.gwt.dev.resource");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The field must exist before insertBefore and instrument compile their code, since both refer
    // to jrLogger.
    addLogger(ctClass);
    // Recompile when any of the zips/jars/resources in the resourceMap are reloaded.
    CtMethod m = ctClass.getDeclaredMethod("getBundle");
    // When getBundle has no java.util.Map parameter, resources are read from its fifth parameter
    // ($5) through getResourcesOracle. Otherwise they are read from the resourceMap field. For
    // example, a signature without Map gives true, so the expression is
    // $5.getResourcesOracle().getResources().
    boolean isGWT27OrLater = !Arrays.asList(m.getParameterTypes()).contains(cp.get("java.util.Map"));
    // Declared on the method so that both the prologue and the replaced getResourceList calls
    // below can read time.
    m.addLocalVariable("time", CtClass.longType);
    String resourceMap = isGWT27OrLater ? "$5.getResourcesOracle().getResources()" : "resourceMap.values()";
    // For resources modified at 100, 250 and 180, time ends as 250 and newest is the second one.
    // Because the comparison is strict, a later resource with an equal time does not replace the
    // earlier one. An empty collection leaves time at 0 and newest as null.
    m.insertBefore("jrLogger.debug(\"getBundle, start with resourceMap of size \" + " + resourceMap + ".size());" + //
        "time = 0;" + //
        "Resource newest = null;" + //
        "for (java.util.Iterator it = " + resourceMap + ".iterator(); it.hasNext();) {" + //
        "  Resource r = (Resource) it.next();" + //
        "  if (r.getLastModified() > time) {" + //
        "    time = r.getLastModified();" + //
        "    newest = r;" + //
        "  }" + "}" + //
        "if (jrLogger.isDebugEnabled()) {" + //
        "  jrLogger.debug(\"getBundle, newest resource in resourceMap \" + newest + \" with date \"+new java.util.Date(time));" + //
        "}");
    m.insertAfter("jrLogger.debug(\"getBundle, done\");");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResourceList".equals(m.getMethodName())) {
          // The result is cast to GetLastModifiedInterface. With time 250, a list stamped 200
          // becomes null, while one stamped 250 is kept. A null result is passed through
          // untouched.
          m.replace("{ $_ = $proceed($$);" + "if ($_ != null) {" + "  long resourceTime = ((" + GetLastModifiedInterface.class.getName()
              + ")$_).getLastModifiedTime();" + "  if (time > resourceTime) {" + "    if (jrLogger.isDebugEnabled()) {" + //
              "      jrLogger.debug(\"getBundle, resource out of date : \" + new java.util.Date(resourceTime));" + //
              "    }" + "    $_ = null;" + "  }" + "}" + "}" //
          );
        } else if ("getResourceFactoryContext".equals(m.getMethodName())) {
          // Debug logging of locales and classes
          m.replace("{ " + //
              "$_ = $proceed($$);" + //
              "jrLogger.debug(\"getBundle, locales : \" + locales.size() + \" classes : \" + classes.size());" + //
              "}");
        }
      }
    });
  }



  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key is the same class that process probes for, so the cached result follows the
    // presence of gwt-dev.
    return CachingPolicy.keyOnClasses(cp, new String[] { "com.google.gwt.core.ext.TreeLogger" });
  }
}
