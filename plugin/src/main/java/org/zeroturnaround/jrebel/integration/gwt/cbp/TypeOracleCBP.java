package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

/**
 * When a type of a known name is created again, the type oracle keeps the object it already had
 * and gives it the new object's (fresh) state, which the updater then fills in.
 */
public class TypeOracleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source name JRealClassType without its package.
    cp.importPackage("com.google.gwt.dev.javac.typemodel");
    // This runs before addNewType's own body. For a known name held by another object, return
    // skips that body, so allTypes keeps the old object. keepType runs on whichever object stays.
    ctClass.getDeclaredMethod("addNewType").insertBefore(
        "JRealClassType jrOld = (JRealClassType) allTypes.get($1.getQualifiedSourceName());" +
        "if (jrOld != null && jrOld != $1) {" +
        "  " + ClassLoadHelper.class.getName() + ".copyFieldValues($1, jrOld);" +
        "  ((" + JPackageInterface.class.getName() + ") jrOld.getPackage()).keepType(jrOld);" +
        "  recentTypes.add(jrOld);" +
        "  return;" +
        "}" +
        "((" + JPackageInterface.class.getName() + ") $1.getPackage()).keepType($1);");
  }
}
