package org.zeroturnaround.jrebel.integration.gwt.cbp;

import com.google.gwt.dev.javac.CompiledClass;
import com.google.gwt.dev.javac.asm.CollectClassData;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

public class TypeOracleMediatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod m;

    // TypeOracleMediator.TypeData is named, not loaded: a class loaded while this processor runs
    // is not processed itself. Where it is absent the CompiledClass signature is used, and each
    // branch imports the package that holds JRealClassType for that layout.
    try {
      m = ctClass.getDeclaredMethod("createType",
          cp.get(new String[] { "com.google.gwt.dev.javac.TypeOracleMediator$TypeData", CollectClassData.class.getName(), CollectClassData.class.getName() }));
      cp.importPackage("com.google.gwt.dev.javac.typemodel");

    } catch (NotFoundException e) {
      // Fallback when TypeOracleMediator.TypeData is not available
      m = ctClass.getDeclaredMethod("createType", cp.get(new String[] { CompiledClass.class.getName(), CollectClassData.class.getName(), CollectClassData.class.getName() }));
      cp.importPackage("com.google.gwt.core.ext.typeinfo");
    }

    // Reuse the already known type instance instead of the newly created one
    m.insertAfter("Object old = binaryMapper.get(((" + TypeDataInterface.class.getName() + ")$1).getInternalName());" + //
        "if (old != null) {" + //
        "  " + ClassLoadHelper.class.getName() + ".copyFieldValues($_, old);" + //
        "  resolved.remove(old);" + //
        "  $_ = (JRealClassType)old;" + //
        "}");

  }
}
