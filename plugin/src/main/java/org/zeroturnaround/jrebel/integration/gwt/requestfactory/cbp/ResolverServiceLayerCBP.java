package org.zeroturnaround.jrebel.integration.gwt.requestfactory.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.requestfactory.JrResolverServiceLayer;

public class ResolverServiceLayerCBP extends JavassistClassBytecodeProcessor {


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.web.bindery.requestfactory.vm.impl");
    cp.importPackage("org.zeroturnaround.jrebel.integration.gwt.requestfactory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    ctClass.addInterface(cp.get(JrResolverServiceLayer.class.getName()));
    CtMethod update = ctClass.getDeclaredMethod("updateDeobfuscator");
    update.insertBefore("ResolverServiceLayerUpdater.record($1, $2);");
    CtMethod m = ctClass.getDeclaredMethod("resolveDomainMethod");
    m.insertBefore("synchronized (com.google.web.bindery.requestfactory.server.ResolverServiceLayer.class)" +
      " { " +
      " if (ResolverServiceLayerUpdater.update()) { " +
      "   try { " +
      "     ResolverServiceLayerUpdater.lock();  " +
      "     deobfuscator = null; " +
      "     Iterator _it = ResolverServiceLayerUpdater.getRecords().iterator(); " +
      "     while (_it.hasNext()) { " +
      "       ResolverServiceLayerUpdater$Pair _pair = (ResolverServiceLayerUpdater$Pair)_it.next(); " +
      "       updateDeobfuscator(_pair.getRecordedClass(), _pair.getClassLoader()); " +
      "     } " +
      "   } finally { " +
      "     ResolverServiceLayerUpdater.unlock();  " +
      "   } " +
      " }" +
      "}");
    m = ctClass.getDeclaredMethod("resolveClientType");
    m.insertBefore("{ " +
      " if (deobfuscator instanceof JrDeobfuscator) " +
      "   ((JrDeobfuscator) deobfuscator).addProxyClass($0, $1, $2);" +
      "}");
  }

}
