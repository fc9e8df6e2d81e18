package org.zeroturnaround.jrebel.integration.gwt.cbp;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * JreIndex reads the JRE packages from the jar that holds java/lang/Object.class. Where that class
 * does not come from a jar (a module image), the index is filled with the running JRE's packages.
 */
public class JreIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod readPackages = ctClass.getDeclaredMethod("readPackages");
    // The original body is kept as __readPackages, so the jar case still runs it.
    ctClass.addMethod(CtNewMethod.copy(readPackages, "__readPackages", ctClass, null));
    // A jar URL goes to the original reader. A null URL or any other protocol goes to jrePackages.
    readPackages.setBody("{" +
        "  java.net.URL url = ClassLoader.getSystemClassLoader().getResource(\"java/lang/Object.class\");" +
        "  if (url != null && \"jar\".equals(url.getProtocol())) {" +
        "    return __readPackages();" +
        "  }" +
        "  return " + JreIndexCBP.class.getName() + ".jrePackages();" +
        "}");
  }

  /**
   * The slashed names of the running JRE's packages and of their parents, as JreIndex keeps them.
   */
  public static Set<String> jrePackages() throws IOException {
    Set<String> packages = new HashSet<String>();
    // Each entry under /packages is named by a dotted package name.
    Path root = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/packages");
    DirectoryStream<Path> entries = Files.newDirectoryStream(root);
    try {
      for (Path entry : entries) {
        // For java.util.concurrent this adds java/util/concurrent, java/util and java. The loop
        // stops at a name with no slash, or at one already present, whose parents are then already
        // in the set.
        for (String pkg = entry.getFileName().toString().replace('.', '/'); packages.add(pkg)
            && pkg.indexOf('/') > 0; pkg = pkg.substring(0, pkg.lastIndexOf('/'))) {
          // parents are added too
        }
      }
    } finally {
      // Closed in finally, so the directory stream is released even if the loop throws.
      entries.close();
    }
    return packages;
  }
}
