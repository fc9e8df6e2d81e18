package org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The Builder makes a JrDeobfuscator that knows the RequestFactory interfaces it was loaded for,
 * carries them over on merge, and keeps its operation map writable for rescans.
 */
public class DeobfuscatorBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.web.bindery.requestfactory.vm.impl");
    ctClass.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("com.google.web.bindery.requestfactory.vm.impl.Deobfuscator".equals(e.getClassName())) {
          e.replace("$_ = new JrDeobfuscator();");
        }
      }
    });
    ctClass.getDeclaredMethod("load").insertAfter(
        "if ($_.d instanceof JrDeobfuscator) {" +
        "  ((JrDeobfuscator) $_.d).addFactoryClasses(java.util.Collections.singletonList($1));" +
        "}");
    ctClass.getDeclaredMethod("merge").insertAfter(
        "if (d instanceof JrDeobfuscator && $1 instanceof JrDeobfuscator) {" +
        "  ((JrDeobfuscator) d).addFactoryClasses(((JrDeobfuscator) $1).getFactoryClasses());" +
        "}");
    ctClass.getDeclaredMethod("build").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter() && "operationData".equals(f.getFieldName())) {
          f.replace("if (!($0 instanceof JrDeobfuscator)) {" +
              "  $proceed($$);" +
              "}");
        }
      }
    });
  }
}
