package org.zeroturnaround.jrebel.integration.gwt;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.dev.javac.CompilationState;
import com.google.gwt.dev.javac.CompilationUnit;
import com.google.gwt.dev.util.log.PrintWriterTreeLogger;

/**
 * A client source folder on disk, loaded as a module with GWT's ModuleDefLoader and compiled into
 * a compilation state the way DevMode does it (GWT 2.7 and 2.5 differ only in signatures).
 */
public class DevModeFixture {
  public static final String TYPE = "com.example.client.Hello";

  public final TreeLogger logger = new PrintWriterTreeLogger();
  public final File root;
  public final File source;
  /** The class folder that a rebel.xml beside the module names, where one is written. */
  public final File classes;
  public CompilationState state;
  public Object module;

  public DevModeFixture() throws Exception {
    this(false);
  }

  /**
   * @param inRebelFolder the client sources lie only in a class folder that a rebel.xml names,
   *          not on the class path
   */
  public DevModeFixture(boolean inRebelFolder) throws Exception {
    this(inRebelFolder, "<inherits name='com.google.gwt.core.Core'/>");
  }

  /**
   * @param moduleBody what the module holds beside its client source path
   * @param files pairs of path and text of further files under the client source folder
   */
  public DevModeFixture(boolean inRebelFolder, String moduleBody, String... files) throws Exception {
    root = Files.createTempDirectory("client").toFile();
    // A sibling of root named "<root>-classes", so the class folder lies outside the module's
    // source tree.
    classes = new File(root.getPath() + "-classes");
    write("com/example/App.gwt.xml", "<module>" + moduleBody + "<source path='client'/></module>");
    // The files come in path and text pairs; an odd count throws on the last path.
    for (int i = 0; i < files.length; i += 2) {
      write(files[i], files[i + 1]);
    }
    String sources = "";
    if (inRebelFolder) {
      // The path is relative to root, so for root /tmp/client1 Hello.java is written to
      // /tmp/client1-classes/com/example/client/Hello.java and is absent from root.
      sources = "../" + classes.getName() + "/";
      writeRebelXml();
    }
    source = write(sources + "com/example/client/Hello.java", "package com.example.client;\n"
        + "public class Hello {\n"
        + "  public String greet() { return \"hello\"; }\n"
        + "  public native int answer() /*-{ return 41; }-*/;\n"
        + "}\n");
    // GWT scans the URLs of URLClassLoaders only, so the class path is listed here as well
    List<URL> urls = new ArrayList<URL>();
    // Root comes first so that com/example/App.gwt.xml is found there.
    urls.add(root.toURI().toURL());
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(new File(entry).toURI().toURL());
    }
    // The module lookup below goes through this context loader, so it must be set before
    // ModuleDefLoader is used.
    Thread.currentThread().setContextClassLoader(
        new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()));
    Class<?> loader = Class.forName("com.google.gwt.dev.cfg.ModuleDefLoader");
    try {
      // CompilerContext exists on GWT 2.7 only; on 2.5 the ClassNotFoundException selects the
      // older signatures below.
      Class<?> contextType = Class.forName("com.google.gwt.dev.CompilerContext");
      Class<?> builderType = Class.forName("com.google.gwt.dev.CompilerContext$Builder");
      Object builder = builderType.getConstructor().newInstance();
      Object context = builderType.getMethod("build").invoke(builder);
      module = loader.getMethod("loadFromClassPath", TreeLogger.class, contextType, String.class)
          .invoke(null, logger, context, "com.example.App");
      builderType.getMethod("module", module.getClass()).invoke(builder, module);
      // The context is built again because the first one was made before the module existed;
      // getCompilationState gets the one that carries the module.
      context = builderType.getMethod("build").invoke(builder);
      state = (CompilationState) module.getClass().getMethod("getCompilationState", TreeLogger.class, contextType)
          .invoke(module, logger, context);
    } catch (ClassNotFoundException gwt25) {
      module = loader.getMethod("loadFromClassPath", TreeLogger.class, String.class)
          .invoke(null, logger, "com.example.App");
      state = (CompilationState) module.getClass().getMethod("getCompilationState", TreeLogger.class)
          .invoke(module, logger);
    }
  }

  private void writeRebelXml() throws Exception {
    // The rebel.xml lies at root, which is on the class path, and names the absolute class folder.
    write("rebel.xml", "<application><classpath><dir name='" + classes + "'/></classpath></application>");
  }

  /**
   * Compiles the client sources into the class folder (Java 8 class files, which GWT 2.7 can
   * rewrite) and names that folder in a rebel.xml.
   */
  public void compileIntoRebelFolder() throws Exception {
    // The compile targets release 8, and the test class path lets client code compile against GWT.
    List<String> javac = new ArrayList<String>(Arrays.asList("--release", "8", "-d", classes.getPath(), "-cp",
        System.getProperty("java.class.path")));
    // Only the .java files directly in root's client folder are compiled; subfolders are not
    // walked.
    for (File file : new File(root, "com/example/client").listFiles((dir, name) -> name.endsWith(".java"))) {
      javac.add(file.getPath());
    }
    // A nonzero javac status means failure; the message lists the full argument list.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed: " + javac);
    }
    writeRebelXml();
  }

  public File write(String path, String text) throws Exception {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** Gives Hello a changed body, an extra method and a changed JSNI method, with a newer time. */
  public void changeSource() throws Exception {
    Files.write(source.toPath(), ("package com.example.client;\n"
        + "public class Hello {\n"
        + "  public String greet() { return \"hello again\"; }\n"
        + "  public int extra() { return 1; }\n"
        + "  public native int answer() /*-{ return 42; }-*/;\n"
        + "}\n").getBytes("UTF-8"));
    // The time is set 5 s ahead so the file counts as newer than the stamp taken at compile, even
    // where file times are coarse.
    source.setLastModified(System.currentTimeMillis() + 5000);
  }

  /**
   * This returns null when no unit has the name; callers pass that on unchecked.
   */
  public CompilationUnit unit(String typeName) {
    for (CompilationUnit unit : state.getCompilationUnits()) {
      if (unit.getTypeName().equals(typeName)) {
        return unit;
      }
    }
    return null;
  }

  /**
   * This concatenates the function() text of every JSNI method, reached by reflection with
   * setAccessible; a unit without native methods gives "".
   */
  public static String jsni(CompilationUnit unit) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (Object method : unit.getJsniMethods()) {
      Method function = method.getClass().getMethod("function");
      function.setAccessible(true);
      sb.append(function.invoke(method));
    }
    return sb.toString();
  }
}
