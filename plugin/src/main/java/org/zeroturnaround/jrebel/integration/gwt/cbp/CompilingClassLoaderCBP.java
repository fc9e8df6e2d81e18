/*
 * Uses Javassist to rewrite a GWT compiling class loader so that it also acts as a JRebel class
 * resource source, class identity filter and bytecode processor. It registers with the Integration
 * in its constructors and unregisters when clear runs. process applies the edits in a fixed order:
 * package imports, injected fields, interface methods, then instrumentation of findClass,
 * findClassBytes and getUnitForClassName. At runtime findClass first offers JRebel's reloadable
 * class, and the added process method asks findClassBytes for newer bytes. ClassLoadHelper's
 * defining flags keep that lookup out of classes currently being defined. Finally findClass and
 * process are wrapped so they run under the context loader captured at construction.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassIdentityFilterAdapter;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;
import org.zeroturnaround.jrebel.integration.gwt.GwtResourceReloader;

public class CompilingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final Logger log = LoggerFactory.getLogger("GWT");
  
  @Override
  public void process(ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    
    // These imports let the injected source strings use short names such as Logger, MiscUtil,
    // Resource, WeakReference, URL and CompiledClass.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.talnolio.javarebel.support.resource");
    cp.importPackage("com.google.gwt.dev.javac");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.net");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
    
    // These calls add the gwtResourceReloaderClass and jrCtx fields and the restoreContextLoader
    // method. They must run before any injected code that refers to them is compiled.
    setupReloader(ctClass);
    storeContextLoader(ctClass);
    
    // The interface methods are added before registerClassloader, because the code it injects
    // casts the loader to ClassResourceSource and ClassBytecodeProcessor.
    implementClassResourceSource(cp, ctClass);
    implementClassIdentityFilter(cp, ctClass);
    implementClassBytecodeProcessor(cp, ctClass);
    
    // register - unregister stuff
    registerClassloader(ctClass);
    
    // processScriptOnlyClassLoader inserts at the start of findClass after processClassLoading has
    // done so. Its scriptOnlyClasses check therefore runs ahead of the GwtResourceReloader name
    // check at runtime.
    processClassLoading(ctClass);
    processClassBytes(ctClass);
    processJsniLoading(ctClass);
    processScriptOnlyClassLoader(ctClass);

    // run these methods with the stored context class loader
    overrideContextLoader(ctClass, "findClass");
    // This is the process(ClassLoader, String, byte[]) method added by
    // implementClassBytecodeProcessor.
    overrideContextLoader(ctClass, "process");
  }

  /**
   * Inserts only into constructors that call super, not this(...). A constructor chain therefore
   * registers the loader exactly once. $0 is the loader itself, used as both the resource source
   * and the processor.
   */
  private void registerClassloader(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // register the loader as resource source and bytecode processor
    for (CtConstructor constructor : ctClass.getConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("Integration integration = IntegrationFactory.getInstance();"
            + "integration.registerClassLoader($0, (ClassResourceSource) $0);"
            + "integration.addIntegrationProcessor($0, (ClassBytecodeProcessor) $0);"
          );
      }
    }
    
    // TODO how does this interplay with caching rebels?
    ctClass.getDeclaredMethod("clear").insertBefore(
          "Integration integration = IntegrationFactory.getInstance();"
          + "integration.unregisterClassLoader($0);"
          + "integration.removeIntegrationProcessor((ClassBytecodeProcessor) $0);"
          + "integration.removeIntegrationProcessors($0);"
        );
  }

  /**
   * The field holds the GwtResourceReloader class as this loader's own code resolves it; findClass
   * returns it for that class name. setHost receives shellJavaScriptHost after the super
   * constructor has run.
   */
  private void setupReloader(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private Class gwtResourceReloaderClass = null;", ctClass));
    for (CtConstructor constructor : ctClass.getConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter(
          "gwtResourceReloaderClass = " + GwtResourceReloader.class.getName() + ".class;"
          + GwtResourceReloader.class.getName() + ".setHost(shellJavaScriptHost);"
        );
      }
    }
  }

  /**
   * matches returns true only when asked about this same loader and the class's compilation unit
   * is marked generated. A missing class or unit gives false, and any Throwable is logged and also
   * gives false.
   */
  private void implementClassIdentityFilter(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassIdentityFilter.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public boolean matches(ClassLoader cl, String className) {" + 
        "  try {" + 
        "    if (!$0.equals(cl)) return false;" + 
        "    String lookupClassName = canonicalizeClassName(className);" + 
        "    CompiledClass compiledClass = (CompiledClass) compilationState.getClassFileMap().get(lookupClassName);" + 
        "    return compiledClass != null && compiledClass.getUnit() != null && compiledClass.getUnit().isGenerated();" + 
        "  } catch (Throwable t) {" + 
        "    jrLogger.error(null, t);" + 
        "    return false;" + 
        "  }" + 
        "}", ctClass));
    
    // add the ClassIdentityFilterAdapter field

    ctClass.addField(CtField.make(
      "private static final Object jrClassIdentityFilterAdapterRef = " + 
          "new " + ClassIdentityFilterAdapter.class.getName() + "(" + ctClass.getName() + ".class);",
      ctClass));
  }
  
  /**
   * The original body is kept as __getUnitForClassName. The new body calls it with the same
   * arguments ($$). If compilationState reports that it recompiled the unit, it calls the copy
   * again so the caller gets the fresh unit.
   */
  private void processJsniLoading(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod origMethod = ctClass.getDeclaredMethod("getUnitForClassName");
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__getUnitForClassName", ctClass, null));
    origMethod.setBody(
        "{" + 
        "  CompilationUnit result = __getUnitForClassName($$);" + 
        "  if ((("+CompilationStateInterface.class.getName()+")compilationState).recompileChangedUnit(result, logger)) {" +
        "    result = __getUnitForClassName($$);" + 
        "  }" + 
        "  return result;" + 
        "}");
  }
  
  /**
   * Edits findClass in three steps: a short-circuit for the reloader class, defineClass wrapping,
   * and a JRebel lookup inserted at the line of the findClassBytes call.
   */
  private void processClassLoading(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod findClass = ctClass.getDeclaredMethod("findClass");
    
    // Returning the stored Class keeps GWT code in this loader on the same GwtResourceReloader
    // class that the constructor handed the host to.
    findClass.insertBefore("" +
        "if (\"" + GwtResourceReloader.class.getName() + "\".equals($1)) {" + 
        "  return gwtResourceReloaderClass;" + 
        "}");

    // Hack to find the linenumber of findClassBytes.
    final int[] atFindClassBytes = new int[1];
    // Records the source line of the findClassBytes call for the later insertAt. It also brackets
    // defineClass with enterDefining/exitDefining so that the added process method passes that
    // class's bytes through unchanged.
    findClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        if ("findClassBytes".equals(name)) {
          atFindClassBytes[0] = m.getLineNumber();
        } else if ("defineClass".equals(name)) {
          m.replace("{" +
              "  " + ClassLoadHelper.class.getName() + ".enterDefining($0, $1);" +
              "  try {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "  finally {" + 
              "    " + ClassLoadHelper.class.getName() + ".exitDefining($0, $1);" +
              "  }" +
              "}");
        }
      }
    });
    
    // unlock() must exist before the code inserted below, which calls it, is compiled.
    addUnlock(ctClass);

    // Check if we have toInject logic.
    try {
      // Whether the declared field toInject exists decides which of the two lookup blocks is
      // inserted.
      ctClass.getDeclaredField("toInject");
      // isInjectingClass works as a reentrancy flag. Only the outermost call drains toInject and
      // injects JSNI methods, once per unit thanks to alreadyInjected; nested calls only push
      // their unit. JSO interface classes push nothing.
      findClass.insertAt(atFindClassBytes[0], 
          "{" +
          "  boolean localInjection;" + 
          "   if (!isInjectingClass) {" + 
          "     localInjection = isInjectingClass = true;" + 
          "   } else {" + 
          "     localInjection = false;" + 
          "   }" + 
          "   try {" + 
          "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + 
          "    if (result != null) {" + 
          "      if (!classRewriter.isJsoIntf(className)) {" + 
          "         CompilationUnit unit = getUnitForClassName(canonicalizeClassName(className));" + 
          "         if (unit != null) {" + 
          "           toInject.push(unit);" + 
          "         }" + 
          "       }" + 
          "       if (localInjection && shellJavaScriptHost != null) {" + 
          "         while (toInject.size() > 0) {" + 
          "           CompilationUnit unit = (CompilationUnit)toInject.remove(0);" + 
          "           if (!alreadyInjected.contains(unit)) {" + 
          "             injectJsniMethods(unit);" + 
          "             alreadyInjected.add(unit);" + 
          "           }" + 
          "         }" + 
          "       }" + 
          "       unlock();" +
          "      return result;" + 
          "    }" + 
          "  } finally {" + 
          "     if (localInjection)" + 
          "      isInjectingClass = false;" + 
          "   } " + 
          "}");
    } catch (NotFoundException e) {
      // Loaders without toInject just return the reloadable class, releasing the lock first
      // through unlock().
      log.info("No toInject");
      // Logic for loaders without toInject.
      findClass.insertAt(atFindClassBytes[0], "" + 
        "{" + 
        "  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + 
        "  if (result != null) {" + 
        "    unlock();" +
        "    return result;" + 
        "  }" + 
        "}"
      );
    }
  }
  
  /**
   * unlock() releases loadLock when the class declares that field. Otherwise it does nothing, so
   * the injected findClass code can always call it.
   */
  private void addUnlock(CtClass ctClass) throws CannotCompileException {
    // Check if we have loadLock.
    try {
      ctClass.getDeclaredField("loadLock");
      ctClass.addMethod(CtNewMethod.make("private void unlock() {" +
            "  loadLock.unlock();" +
            "}", ctClass));
      log.info("Uses loadLock");
    } catch (Exception e) {
      ctClass.addMethod(CtNewMethod.make("private void unlock() {}", ctClass));
    }
  }

  /**
   * The added process method returns the input unchanged while this loader is defining the same
   * class. Otherwise it pushes the incoming bytes so that getBytes inside findClassBytes returns
   * them, and falls back to the input when findClassBytes gives null. The pop in finally keeps the
   * stack balanced on failure.
   */
  private void implementClassBytecodeProcessor(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String className, byte[] bytecode) {" + 
        "  if (" + ClassLoadHelper.class.getName() + ".isDefining(cl, className)) {" + 
        "    return bytecode;" + 
        "  }" +
        "  " + ClassLoadHelper.class.getName() + ".pushBytecode(bytecode);" +
        "  try {" +
        "    byte[] newBytes = findClassBytes(className);" +
        "    return newBytes != null ? newBytes : bytecode;" +
        "  } finally {" +
        "    " + ClassLoadHelper.class.getName()+".popBytecode();" +
        "  }" +
        "}", ctClass));
  }

  /**
   * A null result from findClassBytes then turns into a class-resource lookup. This happens only
   * when the class is absent from the class file map and its unit is neither super-source nor
   * generated.
   */
  private void processClassBytes(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod findClassBytes = ctClass.getDeclaredMethod("findClassBytes");

    // CompiledClass.getBytes() - prefer the bytecode pushed via ClassLoadHelper
    findClassBytes.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // When ClassLoadHelper has bytecode pushed by process, that is returned in place of the
        // compiled class's own bytes.
        if ("com.google.gwt.dev.javac.CompiledClass".equals(m.getClassName()) && "getBytes".equals(methodName)) {
          m.replace("{" +
            "  $_ = " + ClassLoadHelper.class.getName() + ".getByteCode();" +
            "  if ($_ == null)" +
            "    $_ = $proceed($$);" +
            "}");
        }

        // recompile changed units on lookup and look up again
        if ("get".equals(methodName)) {
          // Calls are matched by the name get only, and the result is treated as a CompiledClass.
          // When its unit is recompiled, the lookup is repeated so the new class is used.
          m.replace("$_ = $proceed($$);" +
              "if ($_ != null && (("+CompilationStateInterface.class.getName()+")compilationState).recompileChangedUnit((CompilationUnit)((CompiledClass)$_).getUnit(), logger)) {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });

    // No bytes found - fall back to the class resource
    findClassBytes.insertAfter(
        "if ($_ == null) {" +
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

  /**
   * getClassResource tries the stored context loader (or the thread's when that is gone), turning
   * a.b.C into a/b/C.class. If nothing is found but the class is in the compilation state, it
   * serves the bytes through GwtBytecodeResource. Errors are logged and give null.
   */
  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" + 
        "  try {" + 
        "    ClassLoader cl = (ClassLoader) jrCtx.get();" +
        "    if (cl == null)" +
        "      cl = Thread.currentThread().getContextClassLoader();" + 
        "    String name = className.replace('.', '/') + \".class\";" +
        "    URL url = cl.getResource(name);" + 
        "    if (url != null) {" + 
        "      return ResourceUtil.asResource(url);" + 
        "    }" + 
        "    String lookupClassName = canonicalizeClassName(className);" + 
        "    CompiledClass compiledClass = (CompiledClass) compilationState.getClassFileMap().get(lookupClassName);" + 
        "    if (compiledClass != null) {" + // we'll also try and find bytecode for current generated class via our Resource class
        "      return new org.zeroturnaround.jrebel.integration.gwt.GwtBytecodeResource(lookupClassName, compilationState.getClassFileMap());" + 
        "    }" + 
        "  }" + 
        "  catch (Throwable t) {" + 
        "    jrLogger.error(null, t);" + 
        "  }" + 
        "  return null;" + 
        "}", ctClass));
    
    // only rebel.xml is looked up as a local resource
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) { return null; }", ctClass));
    // Only the name rebel.xml is answered, from the thread's context loader; any other name gives
    // null.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" + 
        "   if (name.equals(\"rebel.xml\")) {" + 
        "    return ResourceUtil.asResources(Thread.currentThread().getContextClassLoader().getResources(name));" + 
        "  }" + 
        "  return null;" + 
        " }", ctClass));
  }

  /**
   * The reflective findLoadedClass handle is looked up once in the static initializer. If that
   * fails it stays null, invoke then throws, the catch swallows it, and findClass continues
   * normally.
   */
  private void processScriptOnlyClassLoader(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Add findLoadedClass support for loading dynamically added script only class files
    ctClass.addField(CtField.make("private static final java.lang.reflect.Method findLoadedClass;", ctClass));
    
    ctClass.getClassInitializer().insertAfter(""
      + "java.lang.reflect.Method temp = null;"
      + "try {"
      + "  temp = ClassLoader.class.getDeclaredMethod(\"findLoadedClass\", new Class[] { String.class });"
      + "  temp.setAccessible(true);"
      + "} catch (Exception e) {"
      + "}"
      + "findLoadedClass = temp;"
      );

    // For names in scriptOnlyClasses, a class already loaded by scriptOnlyClassLoader is returned
    // directly. A null result falls through to the usual lookup.
    ctClass.getDeclaredMethod("findClass").insertBefore(""
      + "if (scriptOnlyClasses.contains(className)) {"
      + "  try {"
      + "    Class klass = (Class) findLoadedClass.invoke(scriptOnlyClassLoader, new Object[] { className });"
      + "    if (klass != null)"
      + "      return klass;"
      + "  } catch (Exception e) {"
      + "  }"
      + "}"

      );
  }

  /**
   * Moves the method body to "__" + name, for example __findClass. The original becomes a wrapper
   * that sets the stored context loader, calls the copy and restores the previous loader in
   * finally, even when the copy throws.
   */
  private void overrideContextLoader(CtClass ctClass, String methodName) throws NotFoundException, CannotCompileException {
    CtMethod ctMethod = ctClass.getDeclaredMethod(methodName);

    String copyName = "__" + ctMethod.getName();
    ctClass.addMethod(CtNewMethod.copy(ctMethod, copyName, ctClass, null));
    
    ctMethod.setBody(
        "{" +
        "  ClassLoader old = MiscUtil.getContextClassLoader();" + 
        "  try {" + 
        "    restoreContextLoader();" + 
        "    return "+ copyName +"($$);" + 
        "  } finally {" + 
        "    MiscUtil.setContextClassLoader(old);" + 
        "  }" + 
        "}");
  }

  /**
   * jrCtx refers weakly to the context loader seen in the constructor, so it does not keep that
   * loader reachable. Once it is cleared, restoreContextLoader leaves the current context loader
   * as it is.
   */
  private void storeContextLoader(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private final WeakReference jrCtx;", ctClass));

    ctClass.addMethod(CtMethod.make("private void restoreContextLoader() {" + 
        "  ClassLoader cl = (ClassLoader) jrCtx.get();" + 
        "  if (cl != null) {" + 
        "    MiscUtil.setContextClassLoader(cl);" + 
        "  }" + 
        "}", ctClass));
    for (CtConstructor ctConstructor : ctClass.getConstructors()) {
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter(
            "jrCtx = new WeakReference(MiscUtil.getContextClassLoader());");
      }
    }
  }
}
