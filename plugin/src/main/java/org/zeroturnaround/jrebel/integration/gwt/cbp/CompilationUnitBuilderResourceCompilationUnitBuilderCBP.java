/*
 * Rewrites the bytecode of a GWT compilation unit builder class so that each of its instances
 * registers its source resource for JSNI reloading. The `process` method adds a logger field and
 * then appends code to the end of every constructor. That code calls `ClassLoadHelper.putJsni`
 * only for resources whose location does not start with "jar".
 */
package org.zeroturnaround.jrebel.integration.gwt.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.gwt.ClassLoadHelper;

@SuppressWarnings("restriction")
public class CompilationUnitBuilderResourceCompilationUnitBuilderCBP extends JavassistClassBytecodeProcessor{
	
	/**
	 * Each instance gets its own logger, created with the "GWT" prefix.
	 */
	public void addLogger(CtClass c) throws CannotCompileException{
        c.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"GWT\");", c));
	}
	
	/**
	 * Makes every constructor register its non-jar resource for JSNI reloading.
	 */
	@SuppressWarnings("restriction")
	@Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass c) throws Exception {
        // These imports let the injected source use the short names `Logger` and `LoggerFactory`,
        // and the builder's own package types.
        classPool.importPackage("org.zeroturnaround.javarebel");
        classPool.importPackage("com.google.gwt.dev.javac");
        // The field has to exist before the constructors are compiled, because their appended code
        // refers to `jrLogger`.
        addLogger(c);
        CtConstructor[] constructors = c.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
        	// The code runs after the constructor body, so `resource` is already set. A
        	// "file:/src/A.java" location is registered, and a "jar:file:/lib.jar!/A.java"
        	// location is skipped.
        	constructors[i].insertAfter(
        	"if (!resource.getLocation().startsWith(\"jar\")) {" +
        	"  if (jrLogger.isTraceEnabled()) {" +
        	"    jrLogger.trace(\"Builder registered for \"+getResource().getLocation());" +
        	"  }" + 
        	"  " + ClassLoadHelper.class.getName() + ".putJsni(getTypeName(), getResource());" +
        	"}");
        }
	}
}
