package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes SerializabilityUtil clear its caches for a class when that class is reloaded.
 */
public class SerializabilityUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Order matters here. addLogger comes first because the added methods use jrLogger.
   * implementReloadListener comes before the fields so that new SerializabilityUtil() is a
   * ClassEventListener.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.google.gwt.user.server.rpc.impl");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");

    // make it reload when any of the classes in hierarchy is reloaded 
    // class SerializabilityUtil implements ClassEventListener
    addLogger(ctClass);
    implementReloadListener(cp, ctClass);    
    // The class needs a no-argument constructor that this initializer can reach.
    ctClass.addField(CtField.make("private static final ClassEventListener listener = new SerializabilityUtil();", ctClass));
    // This initializer depends on listener, so the field must be added after it. The strong
    // listener field keeps the wrapped instance reachable.
    ctClass.addField(CtField.make("private static final ClassEventListener oneListener = WeakUtil.weakCEL(listener);", ctClass));
    CtMethod m = ctClass.getDeclaredMethod("getSerializationSignature");
    // Before each signature is computed, registers for the argument's class and checks it for
    // reload, so stale cache entries are cleared first. For String[][] the listener is registered
    // on String.
    m.insertBefore("{"+
        "Class c = $1;" + 
        // Arrays are tracked through their component type
        "while (c.isArray())"+ 
        "  c = c.getComponentType();"+
        // Registers a weakly referenced listener
        "ReloaderFactory.getInstance().addClassReloadListener(c, oneListener);"+        
        "ReloaderFactory.getInstance().checkAndReload(c);" +
        "}");
  }
  
  private void implementReloadListener(ClassPool cp,CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // The value returned is ClassEventListener.PRIORITY_WEB.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_WEB; }", ctClass));
    // Matching is by substring of the name, so reloading a.Foo also removes a.FooBar and
    // a.Foo$Inner. Removing through the iterator avoids ConcurrentModificationException. Cache
    // keys are cast to Class.
    ctClass.addMethod(CtNewMethod.make(
          "private void removeClassFromCache(Class klass, Map cache) {" +
          "  String toMatch = klass.getName();"+
          "  for (Iterator it = cache.keySet().iterator(); it.hasNext(); ) {"+
          "    Class c = (Class) it.next();"+
          "    if (c.getName().indexOf(toMatch) >= 0) {"+
          "      jrLogger.trace(\"Removing \" + c.getName() + \" from cache\");"+
          "      it.remove();"+
          "    }"+
          "  }"+
          "}", ctClass));
    // The classCRC32Cache monitor is held while all three caches are pruned.
    ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class clazz) {"+
          // when class changes its serialization signature changes so it needs to be removed
          "  jrLogger.debug(\"Clear GWT serializer cache for {}\", clazz); "+
    	    " synchronized (classCRC32Cache) {"+
          "    removeClassFromCache(clazz, classCRC32Cache);"+
          "    removeClassFromCache(clazz, classSerializableFieldsCache);"+
          "    removeClassFromCache(clazz, classCustomSerializerCache);"+
    	    "	}"+
          "}", ctClass));
  }
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }
  

}
