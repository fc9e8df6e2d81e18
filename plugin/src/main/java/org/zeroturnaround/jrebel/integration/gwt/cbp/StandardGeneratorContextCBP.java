/*
 * Instruments each findType call inside tryCreate. While ClassLoadHelper reports that classes are
 * being regenerated, a found type older than the regeneration start time is returned as null, so
 * tryCreate treats it as absent. The first replacement reads the time through JRealClassType,
 * resolved from the imported typeinfo package. If that snippet does not compile, a second snippet
 * reads the time through GetLastModifiedInterface instead. The logger field is added before
 * instrumenting because both snippets log through jrLogger.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

public class StandardGeneratorContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The typeinfo import makes JRealClassType resolvable in the first snippet; without it that
    // snippet fails to compile.
    cp.importPackage("com.google.gwt.core.ext.typeinfo");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    addLogger(ctClass);
    // Check the time of generated file
    CtMethod m = ctClass.getDeclaredMethod("tryCreate");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // body is built per matched call; calls not named findType are left alone.
        String body = null;
        if ("findType".equals(m.getMethodName())) {
          try {
            // With a regeneration start of 1000, a type modified at 900 becomes null, while one at
            // 1000 is kept because the test is strict. When regeneration is off, every result
            // passes through.
            body = "{ " + "$_ = $proceed($$);" + "if (" + ClassLoadHelper.class.getName() + ".isRegenerateClasses()"
                + " && $_ instanceof JRealClassType){" + //
                "  JRealClassType jct = (JRealClassType)$_;"+
                "  if (jct.getLastModifiedTime() < " + ClassLoadHelper.class.getName() + ".getRegenerateStartTimestamp()" + "){" + //
                "    $_ = null;" + //
                "    if (jrLogger.isDebugEnabled()) {" + //
                "      jrLogger.debug(\"Out of date jct \"+ jct +\" new \"+ new java.util.Date(jct.getLastModifiedTime()) + \" vs \" + new java.util.Date(" + ClassLoadHelper.class.getName() + ".getRegenerateStartTimestamp()));" + //
                "    }" + //
                "  }" + //
                "}" + //
                "}";
            // replace compiles the snippet immediately, so a layout without the JRealClassType
            // members throws here and lands in the catch below.
            m.replace(body);
          } catch (Exception e) {
            // This variant works on any result that implements GetLastModifiedInterface and
            // applies the same strict time comparison. It logs before nulling $_, so the message
            // still shows the old value.
            body = "{ $_ = $proceed($$);" + "if (" //
                + ClassLoadHelper.class.getName() //
                + ".isRegenerateClasses()" + " && $_ instanceof " + GetLastModifiedInterface.class.getName() + ") {" + //
                "if (((" + GetLastModifiedInterface.class.getName() + ")$_).getLastModifiedTime() < " + //
                ClassLoadHelper.class.getName() + ".getRegenerateStartTimestamp()) {" + //
                "  if (jrLogger.isDebugEnabled()) {" + //
                "    jrLogger.debug(\"Out of date \"+ $_ +\" new \"+" + //
                "      new java.util.Date(((" + GetLastModifiedInterface.class.getName() + ")$_).getLastModifiedTime()) + \" vs \" " + //
                "      + new java.util.Date(" + ClassLoadHelper.class.getName() + ".getRegenerateStartTimestamp()));" + //
                "  }" + //
                "  $_ = null;" + //
                "}" + //
                "}" + //
                "}";
            m.replace(body);
          }
        }
      }
    });
  }
}
