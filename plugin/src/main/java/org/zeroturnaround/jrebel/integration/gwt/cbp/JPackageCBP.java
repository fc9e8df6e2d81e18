package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * A package keeps the type object it already holds under a simple name when a recompiled type of
 * that name registers itself, and answers getType for qualified source names, nested types
 * included, with the object that the type oracle keeps (see TypeOracleCBP).
 */
public class JPackageCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.gwt.dev.javac.typemodel");
    // Keyed by qualified source name. A later keepType for the same name replaces the earlier
    // object.
    ctClass.addField(CtField.make("private final java.util.Map jrTypes = new java.util.HashMap();", ctClass));
    ctClass.addInterface(cp.get(JPackageInterface.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void keepType(Object type) {" +
        "  jrTypes.put(((JRealClassType) type).getQualifiedSourceName(), type);" +
        "}", ctClass));
    // A type whose simple name is already present is dropped without touching types.
    ctClass.getDeclaredMethod("addType").insertBefore(
        "if (types.get($1.getSimpleSourceName()) != null) {" +
        "  return;" +
        "}");
    // Checked before the original lookup, so a kept type wins over whatever the original getType
    // would find.
    ctClass.getDeclaredMethod("getType").insertBefore(
        "Object jrType = jrTypes.get($1);" +
        "if (jrType != null) {" +
        "  return (JClassType) jrType;" +
        "}");
  }
}
