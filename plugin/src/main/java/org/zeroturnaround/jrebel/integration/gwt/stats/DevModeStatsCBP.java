/*
 * Injects a statistics report into the `main` method of a GWT dev mode launcher class. Each call
 * named `run` inside `main` is rewritten so that `VersionTracking.reportGwtDevmode` runs first and
 * the original call then proceeds. When the class's `options` field type has `isSuperDevMode`, the
 * report is wrapped in a check so it is skipped in super dev mode.
 */
package org.zeroturnaround.jrebel.integration.gwt.stats;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DevModeStatsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected source name classes from com.google.gwt.dev without package qualifiers
    // when Javassist compiles it.
    cp.importPackage("com.google.gwt.dev");

    final String reportCode = getReportCode(ctClass);

    ctClass.getDeclaredMethod("main").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("run".equals(m.getMethodName())) {
          // In a MethodCall replacement, $0 is the call's target, $$ its arguments and $_ its
          // result, so the report runs before every `run` call and the call itself keeps its
          // arguments and return value.
          m.replace("" + reportCode + "$_ = $proceed($$);");
        }
      }
    });
  }

  private String getReportCode(CtClass ctClass) throws NotFoundException {

    String code = VersionTracking.class.getName() + ".reportGwtDevmode($0.getClass());";

    // Where the options know about super dev mode, only report when not running in it.

    if (hasSuperGetter(ctClass)) {
      return "if (!$0.options.isSuperDevMode()) {" + code + "}";
    }

    return code;
  }

  private boolean hasSuperGetter(CtClass ctClass) throws NotFoundException {

    // Throws NotFoundException when the class declares no `options` field, which propagates out of
    // process.
    CtClass optionsClass = ctClass.getDeclaredField("options").getType();

    try {
      // The "()Z" descriptor matches only a no-argument method returning boolean, looked up on the
      // type and its supertypes.
      optionsClass.getMethod("isSuperDevMode", "()Z");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
