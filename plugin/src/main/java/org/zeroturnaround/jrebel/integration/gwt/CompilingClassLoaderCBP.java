/*
 * Rewrites a GWT compiling class loader with Javassist so that each instance registers with the
 * JRebel integration as both a class resource source and a bytecode processor. Its findClass asks
 * the integration for a reloadable class before looking up bytes, and its defineClass calls are
 * wrapped in ClassLoadHelper enter/exit markers. The added process method uses those markers to
 * pass bytes through unchanged while this loader is defining the class. Otherwise it hands the
 * incoming bytecode to findClassBytes through ClassLoadHelper, where the rewritten
 * CompiledClass.getBytes call picks it up.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * To make the combination of JRebel and GWT instrumented application work we have to adjust the compiling class loader
 * so that it loads classes from the plugin's reloading class loader.
 * 
 */
public class CompilingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * The package imports let the injected source strings use short names such as Integration,
   * ResourceUtil and CompilationUnit. implementClassResourceSource runs before processClassBytes
   * because the code inserted into findClassBytes calls getClassResource, which must already exist
   * on the class when Javassist compiles it.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.google.gwt.dev.javac");

    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Inserted after the body of every constructor, so registration happens on a built object;
      // the casts of $0 (this) compile because both interfaces were added just above.
      constructors[i].insertAfter("Integration integration = IntegrationFactory.getInstance();"                                                                                          +
                                  "integration.registerClassLoader($0, (ClassResourceSource) $0);"                                                  +
                                  "integration.addIntegrationProcessor($0, (ClassBytecodeProcessor) $0);"
      );
    }
    
    implementClassResourceSource(cp, ctClass);

    processClassLoading(ctClass);
    processClassBytes(cp, ctClass);
  }
  
  
  
  private void processClassLoading(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("findClass");

    // A one-element array lets the anonymous editor record the source line of the findClassBytes
    // call, so the reloadable-class lookup is inserted just before it.
    final int [] lineNumber = new int[1];  
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();  
        if ("findClassBytes".equals(name)) {
          lineNumber[0] = m.getLineNumber();
        }
        else if ("defineClass".equals(name)) {
          // The finally block makes exitDefining run even when defineClass throws, so isDefining
          // never stays set for that loader and class name.
          m.replace(
              "{  "
            + ClassLoadHelper.class.getName() + ".enterDefining($0, $1);"
            + "  try {"
            + "    $_ = $proceed($$);"
            + "  }"
            + "  finally {"
            + "    " + ClassLoadHelper.class.getName() + ".exitDefining($0, $1);"
            + "  }"
            + "}" 
          );
        }
      }
    });
    
    // Whether the field toInject exists selects which lookup is inserted.
    try {
      ctClass.getDeclaredField("toInject"); //JSNI
      // When a reloadable class is found it is returned early, after queueing its compilation unit
      // for JSNI injection; the isInjectingClass flag makes only the outermost call drain the
      // toInject queue, and nested calls just push.
      m.insertAt(lineNumber[0], 
        "{  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null){" +
        "    boolean localInjection;" +
        "     if (!isInjectingClass) {" +
        "       localInjection = isInjectingClass = true;" +
        "     } else {" +
        "       localInjection = false;" +
        "     }" +
        "     if (!classRewriter.isJsoIntf(className)) {" +
        "       CompilationUnit unit = getUnitForClassName(canonicalizeClassName(className));" +
        "       if (unit != null) {" +
        "         toInject.push(unit);" +
        "       }" +
        "     }" +
        "     if (localInjection) {" +
        "       try {" +
        "         while (toInject.size() > 0) {" +
        "           CompilationUnit unit = (CompilationUnit)toInject.remove(0);" +
        "           if (!alreadyInjected.contains(unit)) {" +
        "             injectJsniMethods(unit);" +
        "             alreadyInjected.add(unit);" +
        "           }" +
        "         }" +
        "       } finally {" +
        "         isInjectingClass = false;" +
        "       }" +
        "     }" +
        "     return result;" +
        "  }" +
        "}"
      );
    }
    catch (NotFoundException e) {
      // Without the JSNI field, a reloadable class found by the integration is simply returned
      // before any bytes are looked up.
      m.insertAt(lineNumber[0], 
          "{  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "  if (result != null){" +
          "    return result;" +
          "  }" +
          "}"
        );
    }
    
  }
  
  private void processClassBytes(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The added process method stores the incoming bytecode in ClassLoadHelper so findClassBytes
    // works on it instead of the compiled bytes, returns the original bytes if that yields null,
    // and clears the stored bytes in finally.
    ctClass.addMethod(CtNewMethod.make(
          "public byte[] process(ClassLoader cl, String className, byte[] bytecode) {"           +
          "  if (" + ClassLoadHelper.class.getName() + ".isDefining(cl, className))" +
          "    return bytecode;" +
          "  " + ClassLoadHelper.class.getName() + ".setByteCode(bytecode);" +  
          "  try {" +
          "    byte[] newBytes = findClassBytes(className);" +
          "    return newBytes != null ? newBytes : bytecode;" +
          "  }" +
          "  finally {" +
          "    " + ClassLoadHelper.class.getName() + ".setByteCode(null);" +
          "  }" +
          "}",
          ctClass));

    final CtMethod m = ctClass.getDeclaredMethod("findClassBytes");

    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only CompiledClass.getBytes is swapped; it falls back to the real bytes when no bytecode
        // was stored by process.
        if ("com.google.gwt.dev.javac.CompiledClass".equals(m.getClassName()) && "getBytes".equals(m.getMethodName())) {
          m.replace(
              "{  $_ = " + ClassLoadHelper.class.getName() + ".getByteCode();" +
              "  if ($_ == null)" +
              "    $_ = $proceed($$);" +
              "}"
            );
        }
      }
    });

    // In the fallback, null is still returned when GWT already has a compiled class for the name
    // or the unit is super-source or generated; only other classes are read from the context class
    // loader.
    cp.importPackage("com.google.gwt.dev.javac");

    // Falls back to the class resource when the compiling class loader has no bytes for the class
    m.insertAfter("if ($_ == null) {" +
          "  String lookupClassName = canonicalizeClassName(className);" +
          "  CompiledClass compiledClass = compilationState.getClassFileMap().get(lookupClassName);" +
          "  if (compiledClass != null)" +
          "    return null;" +
          "  CompilationUnit unit = getUnitForClassName(lookupClassName);" +
          "  if (unit != null && (unit.isSuperSource() || unit.isGenerated()))" +
          "    return null;" +
          "  Resource res = getClassResource(className);" +
          "  if (res != null)" +
          "    $_ = res.getBytes();" +
          "}");
  }
  
  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("java.net");
    
    // For example, com.foo.Bar is looked up as com/foo/Bar.class on the context class loader; any
    // Throwable is logged and null is returned.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  try {" +
        "    ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
        "    String name = className.replace('.', '/') + \".class\";" +
        "    URL url = cl.getResource(name);" +
        "    if (url != null)" +
        "      return ResourceUtil.asResource(url);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().error(t);" +
        "  }" +
        "  return null;" +
        "}"
        , ctClass));

    // Single local resources are never supplied.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        " return null; }"
        , ctClass));
    
    // Only rebel.xml is answered, with every match from the context class loader; any other name
    // gives null.
    ctClass.addMethod(CtNewMethod.make(
    "public Resource[] getLocalResources(String name) {" +
        "   if (name.equals(\"rebel.xml\")) {" +
        "    return ResourceUtil.asResources(Thread.currentThread().getContextClassLoader().getResources(name));" +
        "  }" +
        "  return null; }"
        , ctClass));
  }
}
