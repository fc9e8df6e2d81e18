package org.zeroturnaround.jrebel.integration.gwt;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Application classes compiled at run time into a folder that a class loader serves and that a
 * rebel.xml in it names; compiling again gives the class files a newer time, so the host reloads
 * them before the next request that a server (embedded Jetty from gwt-dev) handles.
 */
public class Sources {
  public final File dir;
  public final URLClassLoader loader;
  private long stamp;

  public Sources() throws Exception {
    this(Files.createTempDirectory("app").toFile());
  }

  public Sources(File dir) throws Exception {
    this.dir = dir;
    dir.mkdirs();
    // Names dir as a classpath folder, so the host watches the class files in it.
    Files.write(new File(dir, "rebel.xml").toPath(),
        ("<application><classpath><dir name='" + dir + "'/></classpath></application>").getBytes("UTF-8"));
    // The parent is the test's loader, so GWT and servlet types are shared. Application classes
    // are found only in dir.
    loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, Sources.class.getClassLoader());
  }

  /** Pairs of binary name and source; a pair whose name starts with - is a javac option instead. */
  public void compile(String... namesAndSources) throws Exception {
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(dir.getPath());
    args.add("-cp");
    // Putting dir on the class path lets a partial compile refer to classes compiled earlier.
    args.add(System.getProperty("java.class.path") + File.pathSeparator + dir);
    // Steps two entries at a time. An option also consumes its partner slot, so it needs a
    // placeholder after it, as in "-proc:none", "".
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
    // Null streams send javac's output to the standard streams; any nonzero status counts as
    // failure.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed: " + args);
    }
    // The stamp strictly increases, so a compile in the same millisecond still looks newer. A last
    // stamp of 1000 with the clock at 1000 gives 1001.
    stamp = Math.max(System.currentTimeMillis(), stamp + 1);
    // Only the named top-level class files get the stamp. An option's entry names no existing
    // file, so nothing changes for it.
    for (int i = 0; i < namesAndSources.length; i += 2) {
      new File(dir, namesAndSources[i].replace('.', '/') + ".class").setLastModified(stamp);
    }
  }

  public Class<?> load(String name) throws Exception {
    return loader.loadClass(name);
  }

  /** Serves the servlet at / with the application's loader as the context's; returns the URL. */
  public String serve(HttpServlet servlet) throws Exception {
    ServletContextHandler context = new ServletContextHandler();
    // Also the context's loader, so application classes are resolved through it.
    context.setClassLoader(loader);
    context.addServlet(new ServletHolder(servlet), "/*");
    return start(context);
  }

  public static String start(ServletContextHandler context) throws Exception {
    // Port 0 takes a free port; the bound one is read back after start.
    Server server = new Server(0);
    server.setHandler(context);
    server.start();
    return "http://localhost:" + server.getConnectors()[0].getLocalPort() + "/";
  }

  /** A GET, or a POST of the JSON given; the body of the answer. */
  public static String request(String url, String json) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (json != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
    // Answers of 400 and above come from the error stream, so a failing call returns its body
    // instead of throwing.
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
