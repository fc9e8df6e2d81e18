/*
 * Instruments addAllClassPathEntries so that each URL array it gets from getURLs also carries the
 * JRebel URLs for the same receiver. Each toURI result in that method is logged at debug level and
 * left unchanged. The logger field is added before instrumenting because the injected code refers
 * to jrLogger.
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceOracleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GWT\");", ctClass));
  }

  @SuppressWarnings("null")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use URL, Integration, IntegrationFactory and
    // ResourceUtil by simple name.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    addLogger(ctClass);
    // Add REBEL entries to classpath oracle (ResourceFactory)
    CtMethod m = ctClass.getDeclaredMethod("addAllClassPathEntries");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m)
            throws CannotCompileException {
          // Every call named getURLs inside the method is matched, whatever its receiver.
          if ("getURLs".equals(m.getMethodName())) { // hacky
            // getRebelURLs gets the receiver $0. When it returns null, the original array is
            // returned unchanged. Otherwise the two arrays go to ResourceUtil.concat, with the
            // rebel URLs as the first argument.
            m.replace(
                "{ " + 
                "URL[] result = $proceed($$); "+
                "Integration integration = IntegrationFactory.getInstance();"+ 
                "URL[] urls = integration.getRebelURLs($0);"+
                "if (urls != null) {"+
                "  result = ResourceUtil.concat(urls, result);"+
                "}"+
                "$_ = result;"+
                "}");
          } else 
            if ("toURI".equals(m.getMethodName())) {
              // The URI value is passed through as it is; only a debug line is added.
              m.replace(
                  "{ " +
                  "  $_ = $proceed($$);" +
                  "jrLogger.debug(\"JNSI roots : {}\", $_);" +
                  "}");                
          }
              }
       });


      
  }
}
