package org.zeroturnaround.jrebel.integration.gwt;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Application classes compiled at run time into a folder that a class loader serves; compiling
 * again gives the class files a newer time, so the host reloads them.
 */
public class Sources {
  public final File dir;
  public final URLClassLoader loader;
  private long stamp;

  public Sources() throws Exception {
    dir = Files.createTempDirectory("app").toFile();
    loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, Sources.class.getClassLoader());
  }

  /** Pairs of binary name and source; a pair whose name starts with - is a javac option instead. */
  public void compile(String... namesAndSources) throws Exception {
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(dir.getPath());
    args.add("-cp");
    args.add(System.getProperty("java.class.path") + File.pathSeparator + dir);
    for (int i = 0; i < namesAndSources.length; i += 2) {
      if (namesAndSources[i].startsWith("-")) {
        args.add(namesAndSources[i]);
        continue;
      }
      File source = new File(dir, namesAndSources[i].replace('.', '/') + ".java");
      source.getParentFile().mkdirs();
      Files.write(source.toPath(), namesAndSources[i + 1].getBytes("UTF-8"));
      args.add(source.getPath());
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed: " + args);
    }
    stamp = Math.max(System.currentTimeMillis(), stamp + 1000);
    for (int i = 0; i < namesAndSources.length; i += 2) {
      new File(dir, namesAndSources[i].replace('.', '/') + ".class").setLastModified(stamp);
    }
  }

  public Class<?> load(String name) throws Exception {
    return loader.loadClass(name);
  }

  /** The host's reload of a class whose class file changed. */
  public boolean reload(Class<?> klass) {
    return ReloaderFactory.getInstance().checkAndReload(klass);
  }
}
