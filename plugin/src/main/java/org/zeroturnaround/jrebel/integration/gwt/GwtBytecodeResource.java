/*
 * Serves the bytecode of one class from a shared map of compiled classes as a JRebel resource,
 * keyed by a path. Each read looks the path up in the map again, so bytes and timestamp follow the
 * newest compiled class, and the last class found is kept when the entry disappears. toURL wraps
 * the same data in a custom URL whose connection streams getBytes, giving a URL view of bytecode
 * held in memory.
 */
package org.zeroturnaround.jrebel.integration.gwt;

import com.google.gwt.dev.javac.CompiledClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Resource describing bytecode changes in compiling classloader.
 */
public class GwtBytecodeResource implements Resource {
  protected final Logger log = LoggerFactory.getLogger(GwtPlugin.PRODUCT_PREFIX);

  private static final String JRBYTECODE_URL_PREFIX = "jrbytecode:";

  private final String path;

  /**
   * Volatile, so a class cached by one thread is seen by other threads reading the resource.
   */
  private volatile CompiledClass compiledClass;
  private volatile Map<String, CompiledClass> sources;

  public GwtBytecodeResource(String path, Map<String, CompiledClass> sources) {
    this.path = path;
    this.sources = sources;
    // Resolves the entry once up front so that compiledClass holds a value before the first read.
    getCompiledClass(); // set initial value
  }

  /**
   * A newer map entry always replaces the cached class; when the map no longer has the path, the
   * previously cached class is returned.
   */
  private CompiledClass getCompiledClass() {
    CompiledClass newCompiledClass = sources.get(path);
    if (newCompiledClass != null) {
      compiledClass = newCompiledClass;
    }
    return compiledClass;
  }

  @Override
  public byte[] getBytes() {
    return getCompiledClass().getBytes();
  }

  @Override
  public long lastModified() {
    // The timestamp comes from the compilation unit, not from the compiled class.
    return getCompiledClass().getUnit().getLastModified();
  }

  @Override
  public String toString() {
    return JRBYTECODE_URL_PREFIX + path;
  }

  public URL toURL() {
    try {
      // Passing a custom stream handler to the URL constructor needs a permission when a security
      // manager is present, so the URL is built with the manager bypassed; the handler ties the
      // URL to this resource.
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedExceptionAction<URL>() {
        public URL run() throws MalformedURLException {
          // The URL text only names the class, so path com/x/Foo gives jrbytecode:com/x/Foo.class;
          // the content always comes from the handler.
          return new URL(null, JRBYTECODE_URL_PREFIX + path + ".class", new BytecodeURLStreamHandler());
        }
      });
    }
    catch (SecurityController.PrivilegedActionException e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }
  /**
   * URL stream handler uses resource for returning content
   */
  private class BytecodeURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) {
      return new BytecodeURLConnection(u);
    }
  }

  /**
   * Connection uses resource for returning content.
   */
  private class BytecodeURLConnection extends URLConnection {
    protected BytecodeURLConnection(URL url) {
      super(url);
    }

    @Override
    public void connect() throws IOException {
      // nothing to do
    }

    @Override
    public InputStream getInputStream() {
      // Each call fetches the bytes again, so a stream opened after a recompile sees the new
      // class.
      return new ByteArrayInputStream(getBytes());
    }

    @Override
    public int getContentLength() {
      // The length is found by loading the bytes again, not from a cached value.
      return getBytes().length;
    }
  }
}
