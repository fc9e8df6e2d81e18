package org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The Builder makes a JrDeobfuscator that knows the RequestFactory interfaces it was loaded for,
 * carries them over on merge, and keeps its operation map writable for rescans.
 */
public class DeobfuscatorBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source use short names of classes in these packages.
    cp.importPackage("com.google.web.bindery.requestfactory.vm.impl");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("com.google.web.bindery.requestfactory.vm.impl.Deobfuscator".equals(e.getClassName())) {
          e.replace("$_ = new JrDeobfuscator();");
        }
      }
    });
    // $1 is load's first argument, recorded as the single factory class.
    ctClass.getDeclaredMethod("load").insertAfter(
        "if ($_.d instanceof JrDeobfuscator) {" +
        "  ((JrDeobfuscator) $_.d).addFactoryClasses(java.util.Collections.singletonList($1));" +
        "}");
    ctClass.getDeclaredMethod("merge").insertAfter(
        "if (d instanceof JrDeobfuscator && $1 instanceof JrDeobfuscator) {" +
        "  ((JrDeobfuscator) d).addFactoryClasses(((JrDeobfuscator) $1).getFactoryClasses());" +
        "}");
    // build() seals the maps through synthetic accessors, so the sealed operation map is replaced
    // afterwards by a writable copy
    ctClass.getDeclaredMethod("build").insertAfter(
        "if ($_ instanceof JrDeobfuscator) {" +
        "  java.util.Map ops = (java.util.Map) ReflectionUtil.getFieldValue(Deobfuscator.class, $_, \"operationData\");" +
        "  ClassReflectionUtil.setDeclaredFieldValue($_, \"operationData\", new java.util.HashMap(ops));" +
        "}");
  }
}
