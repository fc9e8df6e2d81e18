/* Stand-in for the class-reloading host agent's SDK (not the real host): only what the GWT plugin calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

/**
 * Wraps URLs as Resources whose bytes are read from the URL's stream and whose time comes from the
 * file or connection; read failures give null bytes and time zero.
 */
public class ResourceUtil {
  public static Resource asResource(final URL url) {
    if (url == null) {
      return null;
    }
    return new Resource() {
      public byte[] getBytes() {
        try {
          return read(url.openStream());
        } catch (IOException e) {
          return null;
        }
      }

      public long lastModified() {
        try {
          if ("file".equals(url.getProtocol())) {
            return new File(url.toURI()).lastModified();
          }
          return url.openConnection().getLastModified();
        } catch (Exception e) {
          return 0;
        }
      }

      @Override
      public String toString() {
        return url.toString();
      }
    };
  }

  /** Reads the stream to its end and closes it. */
  public static byte[] read(InputStream stream) throws IOException {
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
  }

  public static Resource[] asResources(Enumeration<URL> urls) {
    List<Resource> result = new ArrayList<Resource>();
    while (urls != null && urls.hasMoreElements()) {
      result.add(asResource(urls.nextElement()));
    }
    return result.toArray(new Resource[0]);
  }

  public static URL[] concat(URL[] first, URL[] second) {
    URL[] result = new URL[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }
}
